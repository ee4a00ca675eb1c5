/**
 * kind comes from the spawn row: 0 to 5, 6 to 13, 14 and 15 each take their own setup, step
 * and draw paths. state holds the current mode. update advances the mode one tick at a time, and
 * draw draws the result.
 */
public final class Player2 extends Token {

    /**
     * Shared by every instance. The constructor sets it only while it is still null, so only the
     * first GameScreen passed in is kept and later ones are ignored.
     */
    static GameScreen game;

    /**
     * Vertical speed for kind 15, shared by every instance. Modes 46 and 50 subtract it from y and
     * mode 47 adds it. Mode 46 sets it to 6 when it hands over to mode 47, so its value carries
     * across mode changes.
     */
    static byte bounceSpeed = 10;

    /**
     * Cache of frame rows per kind, indexed by kind. Each slot is filled once in setState and
     * then reused by every instance of that kind.
     */
    static byte[][][] frameTable = new byte[40][][];
    /**
     * While this is false, update and draw return at once, so the token neither animates nor
     * appears.
     */
    boolean active = true;

    /**
     * Drawn x. setState copies x into it, and each update that does not return recomputes it from
     * x plus a pose offset. y is not offset the same way.
     */
    int posX;

    int randomRange;

    /**
     * Used only by kind 15 in modes 46, 47 and 50. Each tick, x moves 5 to the left while this is
     * set and 5 to the right while movingRight is set. With both false, x does not change. The
     * wall checks always set exactly one of the two.
     */
    boolean movingLeft;

    boolean movingRight;

    int spareX;

    /**
     * Drawn y. update sets it to y with no pose offset, so poseOffsetY is not applied to it here.
     */
    int posY;

    int ticks;

    /**
     * Stays 127 until a level 20 path in update sets 0, 1 or 2, each time just before
     * MainCanvas.setState(53).
     */
    static byte stateCode = 127;

    /**
     * The bound passed to randomInt is fixed at 10. The instance does not keep game2 itself, only
     * the shared static field.
     */
    public Player2(GameScreen game2) {
        this.randomRange = game2.randomInt(10);
        if (Player2.game == null) {
            Player2.game = game2;
        }

    }

    /**
     * state is a spawn row of at least four entries: x, y, kind, and an enabled flag. The method
     * fills frameTable for the kind when needed and picks the starting mode. It writes state
     * directly instead of calling setMode, so index keeps whatever value it already had.
     */
    public void setState(short[] state) {
        this.x = this.posX = state[0];
        // y is the row's y plus game.offsetY. Kinds 14 and 15 take the offset back off below.
        this.y = this.posY = state[1] + Player2.game.offsetY;
        this.kind = (byte) state[2];
        // On level 9 facingLeft is forced false. update then uses mirroredPoseOffsetX for posX,
        // and draw gives kind 15 flip flag 1.
        if (Player2.game.level == 9) {
            this.facingLeft = false;
        }
        // Example: row {100, 50, 15, 1} with offsetY 20. y first becomes 70, then 50 again, and
        // kind 15 also moves x from 100 to 113.
        if ((this.kind == 14) || (this.kind == 15)) {
            this.y = this.posY = this.y - Player2.game.offsetY;
            if (this.kind == 15) {
                this.x = this.posX = this.x + 13;
            }
        }
        // Any nonzero fourth entry enables the token. Only 0 disables it.
        this.isEnabled = state[3] == 0 ? false : true;
        // The spawn point is recorded after the kind 14 and 15 adjustments, so it matches the
        // position the token starts from.
        this.spawnX = this.x;
        this.spawnY = (this.position = this.y);
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // The table is built only while its slot is null, so the first instance of a kind
                // builds it and later instances share the same arrays. Kinds 0 to 5 each get their
                // own copy of the same 21 rows. draw indexes these rows with currentFrame, which
                // must stay between 0 and 20.
                if (Player2.frameTable[this.kind] == null) {
                    Player2.frameTable[this.kind] = new byte[][] { { 66, 48, 13, 14 }, { 0, 45, 17, 17 }, { 0, 1, 21, 21 }, { 21, 1, 21, 21 }, { 92, 48, 13, 14 }, { 33, 45, 17, 17 }, { 84, 1, 21, 21 }, { 0, 23, 21, 21 }, { 105, 48, 13, 14 }, { 50, 44, 16, 18 }, { 22, 22, 20, 22 }, { 43, 22, 20, 22 }, { 79, 48, 13, 14 }, { 17, 44, 16, 18 }, { 42, 0, 20, 22 }, { 63, 0, 20, 22 }, { 116, 39, 9, 9 }, { 106, 22, 16, 16 }, { 63, 22, 21, 22 }, { 84, 22, 21, 22 }, { 105, 0, 22, 22 } };
                }
                switch (this.kind) {
                    case 0:
                        this.currentFrame = 0;
                        break;
                    case 1:
                        this.currentFrame = 4;
                        break;
                    case 2:
                        this.currentFrame = 8;
                    case 3:
                        this.currentFrame = 12;
                    case 4:
                    case 5:
                        this.currentFrame = 16;
                }
                // Mode 37 is handled by neither update nor draw for these kinds. The token stays
                // still and undrawn until setMode picks another mode.
                this.state = 37;
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                // The five rows are indexed by the frame that update picks from kind, 0 to 4.
                // Kinds 6 to 13 therefore each use only one row, and paired kinds use the same
                // one.
                if (Player2.frameTable[this.kind] == null) {
                    Player2.frameTable[this.kind] = new byte[][] { { 28, 0, 18, 32 }, { 0, 0, 28, 28 }, { 0, 32, 32, 18 }, { 32, 32, 28, 28 }, { 46, 0, 18, 32 } };
                }
                // Mode 38 is the only mode the kind 6 to 13 path can start in. Mode 41 must come
                // from setMode elsewhere.
                this.state = 38;
                break;
            case 14:
                if (Player2.frameTable[this.kind] == null) {
                    // Kind 14 has a single frame, and update only ever selects frame 0 for it.
                    Player2.frameTable[this.kind] = new byte[][] { { 0, 0, 10, 13 } };
                }
                this.state = 38;
                break;
            case 15:
                if (Player2.frameTable[this.kind] == null) {
                    // The eleven rows line up with the eleven offset rows in applyPose, so a pose
                    // number from 0 to 10 picks both a frame and its offsets.
                    Player2.frameTable[this.kind] = new byte[][] { { 0, 20, 12, 40 }, { 13, 21, 11, 37 }, { 25, 21, 10, 42 }, { 36, 1, 15, 46 }, { 51, 7, 31, 20 }, { 36, 48, 17, 19 }, { 0, 61, 19, 17 }, { 52, 28, 17, 19 }, { 54, 47, 19, 17 }, { 0, 0, 15, 20 }, { 16, 0, 15, 20 } };
                }
                // Kind 15 starts in mode 38. There it waits on pose 0 before jumping (mode 48),
                // falling (mode 47) and landing (mode 49).
                this.state = 38;
        }
    }

    /**
     * Resetting index to 0 makes each mode start at the first entry of its frame sequence and
     * makes the index-0 actions run once: setupChains, addEffect, and MainCanvas.setState(40).
     */
    public void setMode(byte mode) {
        this.index = 0;
        this.state = mode;
    }

    /**
     * newStance must be 0 to 20, one row per frame of kinds 0 to 5. Only the first three columns
     * are read. For example, stance 16 gives poseOffsetX -6, mirroredPoseOffsetX -6 and poseOffsetY -8.
     */
    public void applyStance(byte newStance) {
        // Width and height are fixed at 21 by 22 for every stance. Only the offsets change with
        // newStance.
        this.width = 21;
        this.height = 22;
        this.poseOffsetX = (this.mirroredPoseOffsetX = 0);
        byte[][] offsets = { { -4, -4, -5, -3 }, { -2, -2, -3, -2 }, { 0, 0, -1, 0 }, { 0, 0, -1, 0 }, { -4, -4, -5, -3 }, { -2, -2, -3, -2 }, { 0, 0, -1, 0 }, { 0, 0, -1, 0 }, { -4, -4, -5, -3 }, { -3, -2, -3, -1 }, { 0, -1, -1, 1 }, { 0, -1, -1, 1 }, { -4, -4, -5, -3 }, { -3, -2, -3, -1 }, { -1, 0, -1, 1 }, { -1, 0, -1, 1 }, { -6, -6, -8, -5 }, { -3, -2, -4, -2 }, { 0, 0, -1, 1 }, { 0, 0, -1, 1 }, { 0, 1, -1, 1 } };
        this.poseOffsetX = offsets[newStance][0];
        this.mirroredPoseOffsetX = offsets[newStance][1];
        this.poseOffsetY = offsets[newStance][2];
    }

    /**
     * newPose must be 0 to 10, one row per frame of kind 15. For example, pose 3 gives poseOffsetX
     * 8, mirroredPoseOffsetX -16 and poseOffsetY 6.
     */
    public void applyPose(byte newPose) {
        // Width and height are fixed at 23 by 40 for every pose. The wall test in update uses this
        // width, so kind 15 turns at the right edge once x reaches 329, because 329 plus 23 is
        // 352.
        this.width = 23;
        this.height = 40;
        this.poseOffsetX = (this.mirroredPoseOffsetX = 0);
        byte[][] offsets = { { 0, -11, 0, 0 }, { 1, -13, -3, 0 }, { 2, -15, 2, 0 }, { 8, -16, 6, 0 }, { 0, 8, -20, 0 }, { -6, 0, -21, 0 }, { -4, 0, -23, 0 }, { -6, 0, -21, 0 }, { -4, 0, -23, 0 }, { -8, 0, -20, 0 }, { -8, 0, -20, 0 } };
        this.poseOffsetX = offsets[newPose][0];
        this.mirroredPoseOffsetX = offsets[newPose][1];
        this.poseOffsetY = offsets[newPose][2];
    }

    /**
     * One animation tick. Every path that does not return ends by recomputing posX and posY from
     * x and y. The return paths leave the previous drawn position in place.
     */
    public void update() {
        if (!this.active) {
            return;
        }
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                // For kinds 0 to 5, only modes 0, 38, 39 and 41 change currentFrame. In any other
                // mode the frame stays as it was, but posX and posY are still refreshed at the
                // end.
                switch (this.state) {
                    case 0:
                        // Mode 0 shows the fourth frame of the kind's group of four, that is 3, 7,
                        // 11, 15 or 19.
                        switch (this.kind) {
                            case 0:
                                this.currentFrame = 3;
                                break;
                            case 1:
                                this.currentFrame = 7;
                                break;
                            case 2:
                                this.currentFrame = 11;
                                break;
                            case 3:
                                this.currentFrame = 15;
                                break;
                            case 4:
                            case 5:
                                this.currentFrame = 19;
                        }
                        // On level 20, selectedIndex can end mode 0 early. Counting from
                        // setMode(0), selectedIndex 0 ends it at the start of the third tick, when
                        // index is 2. selectedIndex 3 ends it at the start of the thirteenth tick,
                        // when index is 12. Both return before applyStance runs and before index
                        // advances.
                        if (this.game.level == 20) {
                            switch (this.game.selectedIndex) {
                                case 0:
                                    if (this.index == 2) {
                                        Player2.stateCode = 0;
                                        MainCanvas.setState((byte) 53);
                                        return;
                                    }
                                    break;
                                case 3:
                                    if (this.index >= 12) {
                                        Player2.stateCode = 2;
                                        // Frame 20 is set without applyStance, so the pose offsets
                                        // stay as the previous tick left them.
                                        this.currentFrame = 20;
                                        MainCanvas.setState((byte) 53);
                                        return;
                                    }
                            }
                        }
                        this.applyStance(this.currentFrame);
                        ++this.index;
                        // Outside level 20, onKeyAction(kind) is called on the twelfth tick, when
                        // index first reaches 12. Mode 0 is not left here, so it is called again
                        // on every later tick. On level 20 this path never calls it.
                        if ((this.game.level != 20) && (this.index >= 12)) {
                            this.game.player.onKeyAction(this.kind);
                        }
                        break;
                    case 38:
                        // Token.frameSequence is static and shared, so it is replaced on every tick here.
                        // After the three frames of this kind have played, the mode moves to 41.
                        switch (this.kind) {
                            case 0:
                                Token.frameSequence = new byte[] { 0, 1, 2 };
                                this.currentFrame = Token.frameSequence[this.index];
                                break;
                            case 1:
                                Token.frameSequence = new byte[] { 4, 5, 6 };
                                this.currentFrame = Token.frameSequence[this.index];
                                break;
                            case 2:
                                Token.frameSequence = new byte[] { 8, 9, 10 };
                                this.currentFrame = Token.frameSequence[this.index];
                                break;
                            case 3:
                                Token.frameSequence = new byte[] { 12, 13, 14 };
                                this.currentFrame = Token.frameSequence[this.index];
                                break;
                            case 4:
                            case 5:
                                Token.frameSequence = new byte[] { 16, 17, 18 };
                                this.currentFrame = Token.frameSequence[this.index];
                        }
                        this.applyStance(this.currentFrame);
                        // On level 20 with selectedIndex 2, the first tick of mode 38 sets
                        // stateCode 1 and returns. applyStance has already run, but index is not
                        // advanced and posX is not refreshed.
                        if (this.game.level == 20) {
                            switch (this.game.selectedIndex) {
                                case 2:
                                    if (this.index == 0) {
                                        Player2.stateCode = 1;
                                        MainCanvas.setState((byte) 53);
                                        return;
                                    }
                                    break;
                            }
                        }
                        // index is 0, 1 and 2 on the three ticks that read frameSequence, so the
                        // array is never read past its end before the switch to mode 41.
                        if (++this.index >= Token.frameSequence.length) {
                            this.setMode((byte) 41);
                        }
                        break;
                    // Holds frame 20 for ten ticks, then moves to mode 40. draw blinks this
                    // mode.
                    case 39:
                        this.currentFrame = 20;
                        if (++this.index >= 10) {
                            this.setMode((byte) 40);
                        }
                        break;
                    case 41:
                        // Mode 41 holds the last frame of the kind's three-frame sequence, that is
                        // 2, 6, 10, 14 or 18. index does not change and there is no way out of
                        // this mode here.
                        switch (this.kind) {
                            case 0:
                                this.currentFrame = 2;
                                break;
                            case 1:
                                this.currentFrame = 6;
                                break;
                            case 2:
                                this.currentFrame = 10;
                                break;
                            case 3:
                                this.currentFrame = 14;
                                break;
                            case 4:
                            case 5:
                                this.currentFrame = 18;
                        }
                        this.applyStance(this.currentFrame);
                        break;
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                // Only modes 38 and 41 do anything for kinds 6 to 13. Both pick the frame and
                // advance index, but only mode 41 drives the chains.
                switch (this.state) {
                    case 38:
                    case 41:
                        // Chains are driven only in mode 41, and only while the game is not
                        // finished. On the tick where index is 0, which setMode(41) guarantees on
                        // the first tick, setupChains runs once. Each later tick calls
                        // updateChains with one point, repeated six times, and two trailing bytes.
                        if (this.state == 41 && !this.game.finished) {
                            // Each kind uses its own point offset from x and y and its own
                            // trailing pair. For example, kind 6 sends (x + 4, y - 32) with 0 and
                            // -12, and kind 12 sends (x + 28, y - 9) with 12 and 0.
                            switch (this.kind) {
                                case 6:
                                    if (this.index == 0) {
                                        this.game.setupChains();
                                    }
                                    this.game.updateChains((short) (this.x + 4), (short) (this.y - 32), (short) (this.x + 4), (short) (this.y - 32), (short) (this.x + 4), (short) (this.y - 32), (short) (this.x + 4), (short) (this.y - 32), (short) (this.x + 4), (short) (this.y - 32), (short) (this.x + 4), (short) (this.y - 32), (byte) 0, (byte) -12);
                                    break;
                                case 7:
                                    if (this.index == 0) {
                                        this.game.setupChains();
                                    }
                                    this.game.updateChains((short) (this.x + 5), (short) (this.y - 21), (short) (this.x + 5), (short) (this.y - 21), (short) (this.x + 5), (short) (this.y - 21), (short) (this.x + 5), (short) (this.y - 21), (short) (this.x + 5), (short) (this.y - 21), (short) (this.x + 5), (short) (this.y - 21), (byte) -5, (byte) -5);
                                    break;
                                case 8:
                                    if (this.index == 0) {
                                        this.game.setupChains();
                                    }
                                    this.game.updateChains((short) (this.x + 4), (short) (this.y - 12), (short) (this.x + 4), (short) (this.y - 12), (short) (this.x + 4), (short) (this.y - 12), (short) (this.x + 4), (short) (this.y - 12), (short) (this.x + 4), (short) (this.y - 12), (short) (this.x + 4), (short) (this.y - 12), (byte) -12, (byte) 0);
                                    break;
                                case 9:
                                    if (this.index == 0) {
                                        this.game.setupChains();
                                    }
                                    this.game.updateChains((short) (this.x - 1), (short) (this.y - 11), (short) (this.x - 1), (short) (this.y - 11), (short) (this.x - 1), (short) (this.y - 11), (short) (this.x - 1), (short) (this.y - 11), (short) (this.x - 1), (short) (this.y - 11), (short) (this.x - 1), (short) (this.y - 11), (byte) -6, (byte) 6);
                                    break;
                                case 10:
                                    if (this.index == 0) {
                                        this.game.setupChains();
                                    }
                                    this.game.updateChains((short) (this.x + 1), (short) (this.y - 4), (short) (this.x + 1), (short) (this.y - 4), (short) (this.x + 1), (short) (this.y - 4), (short) (this.x + 1), (short) (this.y - 4), (short) (this.x + 1), (short) (this.y - 4), (short) (this.x + 1), (short) (this.y - 4), (byte) 0, (byte) 12);
                                    break;
                                case 11:
                                    if (this.index == 0) {
                                        this.game.setupChains();
                                    }
                                    this.game.updateChains((short) (this.x + 18), (short) (this.y - 1), (short) (this.x + 18), (short) (this.y - 1), (short) (this.x + 18), (short) (this.y - 1), (short) (this.x + 18), (short) (this.y - 1), (short) (this.x + 18), (short) (this.y - 1), (short) (this.x + 18), (short) (this.y - 1), (byte) 6, (byte) 6);
                                    break;
                                case 12:
                                    if (this.index == 0) {
                                        this.game.setupChains();
                                    }
                                    this.game.updateChains((short) (this.x + 28), (short) (this.y - 9), (short) (this.x + 28), (short) (this.y - 9), (short) (this.x + 28), (short) (this.y - 9), (short) (this.x + 28), (short) (this.y - 9), (short) (this.x + 28), (short) (this.y - 9), (short) (this.x + 28), (short) (this.y - 9), (byte) 12, (byte) 0);
                                    break;
                                case 13:
                                    if (this.index == 0) {
                                        this.game.setupChains();
                                    }
                                    this.game.updateChains((short) (this.x + 18), (short) (this.y - 28), (short) (this.x + 18), (short) (this.y - 28), (short) (this.x + 18), (short) (this.y - 28), (short) (this.x + 18), (short) (this.y - 28), (short) (this.x + 18), (short) (this.y - 28), (short) (this.x + 18), (short) (this.y - 28), (byte) 6, (byte) -6);
                            }
                        }
                        // Kinds 7 and 13, 8 and 12, and 9 and 11 share a frame. draw draws 11
                        // to 13 with flip flag 1, so each pair shows the same frame mirrored.
                        switch (this.kind) {
                            case 6:
                                this.currentFrame = 0;
                                break;
                            case 7:
                            case 13:
                                this.currentFrame = 1;
                                break;
                            case 8:
                            case 12:
                                this.currentFrame = 2;
                                break;
                            case 9:
                            case 11:
                                this.currentFrame = 3;
                                break;
                            case 10:
                                this.currentFrame = 4;
                        }
                        // index rises on every tick in both modes. In mode 38 it has no effect
                        // beyond moving index away from 0.
                        ++this.index;
                }
                break;
            case 14:
                switch (this.state) {
                    // Mode 38 only holds frame 0. index is untouched, so the token stays still
                    // until setMode picks another mode.
                    case 38:
                        this.currentFrame = 0;
                        break;
                    // After eight ticks the mode moves to 37 and 50 points go to the total picked
                    // by player.heroType. Any heroType other than 0, 1 or 2 adds nothing.
                    case 40:
                        ++this.index;
                        if (this.index >= 8) {
                            // Neither update nor draw handles mode 37 for kind 14. This branch is
                            // not reached again, so the 50 points are added once each time the
                            // token enters mode 40.
                            this.setMode((byte) 37);
                            switch (this.game.player.heroType) {
                                case 0:
                                    GameScreen.totalScoreA += 50;
                                    break;
                                case 1:
                                    GameScreen.totalScoreB += 50;
                                    break;
                                case 2:
                                    GameScreen.totalScoreC += 50;
                            }
                        }
                }
                break;
            case 15:
                switch (this.state) {
                    // Kind 15 holds pose 0 while index counts up. Counting from index 0, the
                    // twenty-first tick moves x to the fixed value 20 and starts mode 48.
                    case 38:
                        this.currentFrame = 0;
                        this.applyPose(this.currentFrame);
                        ++this.index;
                        if (this.index > 20) {
                            this.x = 20;
                            this.setMode((byte) 48);
                        }
                        break;
                    case 46:
                        Token.frameSequence = new byte[]{5, 5, 6, 6, 7, 7, 8, 8};
                        this.currentFrame = Token.frameSequence[this.index];
                        this.applyPose(this.currentFrame);
                        if (this.movingLeft) {
                            this.x -= 5;
                        }
                        if (this.movingRight) {
                            this.x += 5;
                        }
                        // The speed drops by one only on ticks where MainCanvas.tickCounter is a
                        // multiple of 3. For example, starting at 10, it takes seven such ticks to
                        // reach 3.
                        this.y -= Player2.bounceSpeed;
                        if (MainCanvas.tickCounter % 3 == 0) {
                            Player2.bounceSpeed--;
                        }
                        if (Player2.bounceSpeed <= 3) {
                            this.setMode((byte) 47);
                            // Falling in mode 47 starts at speed 6. The return skips the wall
                            // checks and the index step for this tick.
                            Player2.bounceSpeed = 6;
                            return;
                        }
                        // Hitting the left edge (0) or the right edge (x plus width reaching 352)
                        // reverses direction and toggles facingLeft, which mirrors the drawn frame.
                        if (this.x <= 0) {
                            this.movingLeft = false;
                            this.movingRight = true;
                            this.facingLeft = !this.facingLeft;
                        }
                        if (this.x + this.width >= 352) {
                            this.movingLeft = true;
                            this.movingRight = false;
                            this.facingLeft = !this.facingLeft;
                        }
                        // y 80 acts as the ceiling. The switch to falling keeps the current
                        // bounceSpeed instead of resetting it, so the fall starts at whatever
                        // speed the rise had.
                        if (this.y <= 80) {
                            this.setMode((byte) 47);
                        }
                        ++this.index;
                        if (this.index >= Token.frameSequence.length) {
                            this.index = 0;
                        }
                        break;
                    case 47:
                        Token.frameSequence = new byte[]{5, 5, 6, 6, 7, 7, 8, 8};
                        this.currentFrame = Token.frameSequence[this.index];
                        this.applyPose(this.currentFrame);
                        if (this.movingLeft) {
                            this.x -= 5;
                        }
                        if (this.movingRight) {
                            this.x += 5;
                        }
                        // The fall speed grows by one per tick while it is 20 or less, so it can
                        // reach 21. The next tick then sets it back to 20. For example, speed 6
                        // adds 6 to y and becomes 7.
                        this.y += Player2.bounceSpeed;
                        if (Player2.bounceSpeed <= 20) {
                            Player2.bounceSpeed++;
                        } else {
                            Player2.bounceSpeed = 20;
                        }
                        if (this.x <= 0) {
                            this.movingLeft = false;
                            this.movingRight = true;
                            this.facingLeft = !this.facingLeft;
                        }
                        if (this.x + this.width >= 352) {
                            this.movingLeft = true;
                            this.facingLeft = !this.facingLeft;
                            this.movingRight = false;
                        }
                        // y 300 is the floor. y is clamped to it, and the landing mode 49 starts,
                        // whose effect is placed at this same y.
                        if (this.y >= 300) {
                            this.y = 300;
                            this.setMode((byte) 49);
                            return;
                        }
                        ++this.index;
                        if (this.index >= Token.frameSequence.length) {
                            this.index = 0;
                        }
                        break;
                    case 48:
                        Token.frameSequence = new byte[]{1, 1, 2, 2, 3, 3, 4, 4};
                        this.currentFrame = Token.frameSequence[this.index];
                        // Both step arrays have eight entries, like the frame sequence, so index 0
                        // to 7 is valid for all three. In total, x gains 48 and y loses 48. For
                        // example, starting at x 20 from mode 38, x ends at 68 before mode 47
                        // starts the fall.
                        byte[] xSteps = { 0, 0, 0, 0, 8, 8, 16, 16 };
                        byte[] ySteps = { 0, 0, 0, 0, -8, -8, -16, -16 };
                        this.applyPose(this.currentFrame);
                        this.x += xSteps[this.index];
                        this.y += ySteps[this.index];
                        ++this.index;
                        if (this.index >= xSteps.length) {
                            this.setMode((byte) 47);
                        }
                        break;
                    case 49:
                        // Poses 9 and 10 alternate in runs of four, which makes 16 ticks of
                        // landing before mode 51.
                        Token.frameSequence = new byte[]{9, 9, 9, 9, 10, 10, 10, 10, 9, 9, 9, 9, 10, 10, 10, 10};
                        this.currentFrame = Token.frameSequence[this.index];
                        this.applyPose(this.currentFrame);
                        // The effect is added only on the first tick of the landing. It is placed
                        // at the current x and the floor height 300, and its other arguments are
                        // fixed.
                        if (this.index == 0) {
                            this.game.addEffect(this.x, 300, 9, 0, 30, 30, 100);
                        }
                        ++this.index;
                        if (this.index >= Token.frameSequence.length) {
                            this.setMode((byte) 51);
                        }
                        break;
                    case 50:
                        Token.frameSequence = new byte[]{1, 1, 2, 2, 3, 3, 4, 4};
                        this.currentFrame = Token.frameSequence[this.index];
                        this.applyPose(this.currentFrame);
                        if (this.movingLeft) {
                            this.x -= 5;
                        }
                        if (this.movingRight) {
                            this.x += 5;
                        }
                        // The rise loses one unit of speed per tick down to a floor of 5. At 5 the
                        // speed becomes 4, and the next tick sets it back to 5.
                        this.y -= Player2.bounceSpeed;
                        if (Player2.bounceSpeed >= 5) {
                            Player2.bounceSpeed--;
                        } else {
                            Player2.bounceSpeed = 5;
                        }
                        if (this.x <= 0) {
                            this.movingLeft = false;
                            this.movingRight = true;
                            this.facingLeft = !this.facingLeft;
                        }
                        if (this.x + this.width >= 352) {
                            this.movingLeft = true;
                            this.movingRight = false;
                            this.facingLeft = !this.facingLeft;
                        }
                        ++this.index;
                        if (this.index >= Token.frameSequence.length) {
                            // After the eight poses of mode 50, the rise goes on in mode 46, where
                            // index starts again at 0.
                            this.setMode((byte) 46);
                        }
                        break;
                    // State 40 is entered only on the first tick. currentFrame is set without
                    // applyPose, so the pose offsets stay as the last mode left them.
                    case 51:
                        this.currentFrame = 9;
                        if (this.index == 0) {
                            MainCanvas.setState((byte) 40);
                        }
                        // index keeps rising while frame 9 is held. Only its value of 0 matters,
                        // because it limits the state change to the first tick.
                        ++this.index;
                        break;
                }
                break;
        }
        // Only x gets a pose offset. For kinds 6 to 14 the offsets are whatever Token holds, since
        // neither applyStance nor applyPose runs for them.
        this.posX = this.x;
        this.posY = this.y;
        // The drawn x is moved by the pose offset chosen by mirroring. For example, x 100,
        // facingLeft true and poseOffsetX -4 give posX 104.
        this.posX += (this.facingLeft ? -this.poseOffsetX : -this.mirroredPoseOffsetX);
    }

    /**
     * rowSet picks one of three rows of ten entries. Any other rowSet passes null to drawNumber.
     */
    public void drawKeyDigit(byte digit, int x, int y, int arcW, int arcH, byte rowSet) {
        // Each row set has ten four-byte rows of equal size, with x stepping by that width. Set 0
        // is 9 by 11 at y 0, set 1 is 10 by 14 at y 12, and set 2 is 13 by 17 at y 27. The chosen
        // rows and digit go to game.drawNumber together with fixed arguments.
        byte[][] arr = null;
        switch (rowSet) {
            case 0:
                arr = new byte[][]{{0, 0, 9, 11}, {9, 0, 9, 11}, {18, 0, 9, 11}, {27, 0, 9, 11}, {36, 0, 9, 11}, {45, 0, 9, 11}, {54, 0, 9, 11}, {63, 0, 9, 11}, {72, 0, 9, 11}, {81, 0, 9, 11}};
                break;
            case 1:
                arr = new byte[][]{{0, 12, 10, 14}, {10, 12, 10, 14}, {20, 12, 10, 14}, {30, 12, 10, 14}, {40, 12, 10, 14}, {50, 12, 10, 14}, {60, 12, 10, 14}, {70, 12, 10, 14}, {80, 12, 10, 14}, {90, 12, 10, 14}};
                break;
            case 2:
                arr = new byte[][]{{0, 27, 13, 17}, {13, 27, 13, 17}, {26, 27, 13, 17}, {39, 27, 13, 17}, {52, 27, 13, 17}, {65, 27, 13, 17}, {78, 27, 13, 17}, {91, 27, 13, 17}, {104, 27, 13, 17}, {117, 27, 13, 17}};
        }
        this.game.drawNumber(digit, x, y, 14, 5, arr, arcW, arcH, 30, false);
    }

    /**
     * Draws the frame chosen by the last update at posX and posY. Modes not listed for a kind draw
     * nothing.
     */
    public void draw() {
        if (!this.active) {
            return;
        }
        switch (this.kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                switch (this.state) {
                    case 0:
                    case 38:
                    case 39:
                    case 41:
                        // state 39 blinks: drawn only on every other tick
                        if ((this.state != 39) || ((this.state == 39) && (MainCanvas.tickCounter % 2 == 0))) {
                            // The frame row comes from frameTable by currentFrame, which update
                            // keeps between 0 and 20 for these kinds.
                            SpriteRenderer.addSpriteBytes(59, this.posX, this.posY, Player2.frameTable[this.kind][this.currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte) 0, 30);
                        }
                        // In mode 0, a digit is drawn next to the sprite, and its row set grows
                        // with index. For example, posX 100, posY 200 and index 5 give row set 1
                        // at (106, 195). Index 9 gives row set 2 at (104, 198).
                        if (this.state == 0) {
                            int rowSet = 0;
                            int numberX = 0;
                            int numberY = 0;
                            switch (this.index) {
                                case 0:
                                case 1:
                                case 2:
                                case 3:
                                    rowSet = 0;
                                    numberX = this.posX + 6;
                                    numberY = this.posY - 6;
                                    break;
                                case 4:
                                case 5:
                                case 6:
                                case 7:
                                    rowSet = 1;
                                    numberX = this.posX + 6;
                                    numberY = this.posY - 5;
                                    break;
                                case 8:
                                case 9:
                                case 10:
                                case 11:
                                    rowSet = 2;
                                    numberX = this.posX + 4;
                                    numberY = this.posY - 2;
                                    break;
                            }
                            // The digit depends only on kind. Kinds 4 and 5 share digit 5, just as
                            // they share frames.
                            switch (this.kind) {
                                case 0:
                                    this.drawKeyDigit((byte) 2, numberX, numberY, 0, 0, (byte) rowSet);
                                    break;
                                case 1:
                                    this.drawKeyDigit((byte) 8, numberX, numberY, 0, 0, (byte) rowSet);
                                    break;
                                case 2:
                                    this.drawKeyDigit((byte) 4, numberX, numberY, 0, 0, (byte) rowSet);
                                    break;
                                case 3:
                                    this.drawKeyDigit((byte) 6, numberX, numberY, 0, 0, (byte) rowSet);
                                    break;
                                case 4:
                                case 5:
                                    this.drawKeyDigit((byte) 5, numberX, numberY, 0, 0, (byte) rowSet);
                            }
                        }
                }
                break;
            case 6:
            case 7:
            case 8:
            case 9:
            case 10:
            case 11:
            case 12:
            case 13:
                // Kinds 11 to 13 are drawn with flip flag 1 and 6 to 10 with 0. This matches the
                // frame sharing chosen in update.
                switch (this.kind) {
                    case 6:
                    case 7:
                    case 8:
                    case 9:
                    case 10:
                        switch (this.state) {
                            case 38:
                            case 41:
                                // currentFrame here is the 0 to 4 value chosen in update, which
                                // indexes the five-row table shared by these kinds.
                                SpriteRenderer.addSpriteBytes(70, this.posX, this.posY, Player2.frameTable[this.kind][this.currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte) 0, 50);
                                break;
                        }
                        break;
                    case 11:
                    case 12:
                    case 13:
                        switch (this.state) {
                            case 38:
                            case 41:
                                SpriteRenderer.addSpriteBytes(70, this.posX, this.posY, Player2.frameTable[this.kind][this.currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte) 1, 50);
                                break;
                        }
                        break;
                }
                break;
            case 14:
                switch (this.state) {
                    case 38:
                        // Mode 38 draws the single frame of kind 14. In mode 37, which follows
                        // mode 40, nothing is drawn.
                        SpriteRenderer.addSpriteBytes(131, this.posX, this.posY, Player2.frameTable[this.kind][this.currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte) 0, 20);
                        break;
                    case 40:
                        // While index is 0, the fixed values 0, 9, 9, 9 are drawn in place of a
                        // frame row. After update advances index, this stops.
                        if (this.index == 0) {
                            SpriteRenderer.addSpriteRegion(120, this.posX, this.posY, 0, 9, 9, 9, SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte) 0, 20);
                        }
                        break;
                }
                break;
            case 15:
                // Kind 15 is drawn in every mode. facingLeft selects flip flag 0, otherwise 1, so
                // toggling it at a wall mirrors the sprite.
                SpriteRenderer.addSpriteBytes(119, this.posX, this.posY, Player2.frameTable[this.kind][this.currentFrame], SpriteRenderer.ANCHOR_BOTTOM_LEFT, (this.facingLeft ? (byte) 0 : (byte) 1), 50);
        }
    }

    // offsets holds records of 5 bytes: part index, x when mirrored, y, x when not mirrored, flip flag
    public static final void drawParts(byte transId, byte[] offsets, int x, int y, int version, boolean mirrored, int distance, byte[][] parts) {
        // offsets length must be a multiple of five, or the last record reads past the end. With
        // mirrored false the flip flag is inverted. For example, record {2, 4, -3, 6, 0} draws part 2 at
        // x plus 6, y minus 3, with flag 1.
        for (int n = 0; n < offsets.length; n += 5) {
            // Any nonzero flag byte counts as set. For example, with mirrored true, a record flag
            // of 2 draws with flag 1, and with mirrored false it draws with flag 0. Each record's
            // first byte indexes parts, so it must be a valid row of parts.
            SpriteRenderer.addSpriteRegion(transId, x + offsets[n + (mirrored ? 1 : 3)], y + offsets[n + 2], parts[offsets[n]][0], parts[offsets[n]][1], parts[offsets[n]][2], parts[offsets[n]][3], SpriteRenderer.ANCHOR_BOTTOM_LEFT, (mirrored ? ((offsets[n + 4] == 0) ? ((byte) 0) : 1) : ((offsets[n + 4] == 0) ? ((byte) 1) : 0)), distance);
        }
    }
}
