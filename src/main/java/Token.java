/**
 * Abstract base for tokens: every subclass must supply draw and update. Kind codes below are byte
 * constants, so any new code must fit in -128..127.
 */
public abstract class Token {
    /**
     * Kind codes run from 0 up to 51 with no two constants sharing a value, but 8 and 16 are never
     * assigned, so any table indexed by these codes must allow for those two gaps.
     */
    public static final byte NONE = 0;
    public static final byte IDENT = 1;
    public static final byte NUMBER = 2;
    public static final byte STRING = 3;
    public static final byte ADD = 4;
    public static final byte SUB = 5;
    public static final byte MUL = 6;
    public static final byte DIV = 7;
    public static final byte MOD = 9;
    public static final byte AND = 10;
    public static final byte OR = 11;
    public static final byte XOR = 12;
    public static final byte NOT = 13;
    public static final byte LT = 14;
    public static final byte GT = 15;
    public static final byte LE = 17;
    public static final byte GE = 18;
    public static final byte EQ = 19;
    public static final byte NE = 20;
    public static final byte SHL = 21;
    public static final byte SHR = 22;
    public static final byte USHR = 23;
    public static final byte COMMA = 24;
    public static final byte SEMI = 25;
    public static final byte DOT = 26;
    public static final byte DO = 27;
    public static final byte IF = 28;
    public static final byte ELSE = 29;
    public static final byte GOTO = 30;
    public static final byte RETURN = 31;
    public static final byte SWITCH = 32;
    public static final byte CASE = 33;
    public static final byte DEFAULT = 34;
    public static final byte WHILE = 35;
    public static final byte FOR = 36;
    public static final byte BREAK = 37;
    public static final byte INT = 38;
    public static final byte LONG = 39;
    public static final byte FLOAT = 40;
    public static final byte LONG_TYPE = 41;
    public static final byte NULL = 42;
    public static final byte TRUE = 43;
    public static final byte FALSE = 44;
    public static final byte THIS = 45;
    public static final byte NEW = 46;
    public static final byte CLASS = 47;
    public static final byte BYTE = 48;
    public static final byte CHAR = 49;
    public static final byte ELSE_KW = 50;
    public static final byte GOTO_KW = 51;

    /**
     * A byte field, so any state value stored here must fit in -128..127.
     */
    public byte state;
    public int x;
    public int y;
    public int spawnX;
    public int spawnY;
    public int position;
    public int width;
    public int height;
    /**
     * All three offsets are bytes, so each one is limited to -128..127.
     */
    public byte poseOffsetX;
    public byte mirroredPoseOffsetX;
    public byte poseOffsetY;
    public short shortOne;
    public short shortTwo;
    public short shortThree;
    public short shortFour;
    /**
     * currentFrame and isEnabled are package-private, unlike the public fields around them, so
     * only classes in the same package can read or set them.
     */
    byte currentFrame;
    public short shortFive;
    public short shortSix;
    public boolean facingLeft;
    /**
     * Every new token starts with this false; the explicit initializer gives the same value Java
     * would use by default.
     */
    public boolean isDone = false;
    public byte caseKind;
    public byte qualifier;
    public int index;
    /**
     * Static, so one array is shared by every token of every subclass, and replacing it affects
     * them all. It stays null until some code assigns it.
     */
    public static byte[] frameSequence;
    public short shortSeven;
    /**
     * Any of the kind codes above fits here, since they are all byte values.
     */
    public byte kind;
    boolean isEnabled;

    public abstract void draw();
    public abstract void update();
}
