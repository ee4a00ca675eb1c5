/*
 * Runs one level of the game: startLevel loads images, enemies and the stage in numbered loading
 * steps, tick advances the countdown, the player, sprites, path, camera, enemies and hit checks,
 * and paint queues the player, effects, enemies, sprites, backdrop and HUD through SpriteRenderer
 * and Camera. Most state is static and shared between these methods: the scores, countdown,
 * energy, enemy and sprite arrays, the effect and popup queues, and a five-segment chain
 * animation. resetAll, called from loading step 1, clears that state and zeroes tickCount, so the
 * next paint rebuilds Camera.pathNodes before drawHud divides by its length. saveGame and loadGame
 * keep either the progress data or the photo slots as a single record in one of two record stores.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class GameScreen
{
    public static final byte typeIdle = 0;
    public static final byte typeWalk = 1;
    public static final byte typeJump = 2;
    public static final byte typeFall = 3;
    public static final byte typeHit = 4;
    public static final byte typeDie = 5;
    
    public static final byte typeSpawn = 8;
    public static final byte typeCrawl = 9;
    public static final byte typeBurst = 12;
    public static final byte typeLift = 13;
    public static final byte typeFinal = 14;
    
    /**
     * Static, yet set by the constructor, so the static methods that read the player (trail, hit
     * checks, HUD) need a GameScreen built first and use the view of the most recent one.
     */
    static GameView player;
    MainCanvas canvas;
    /**
     * Viewport of 176 by 220; tick calls computeRange and updateCamera on it, paint calls
     * drawRange, and startLevel sets its start position and level.
     */
    Camera stage;
    
    byte spareFlag = 0;
    byte lastMode = 0;
    
    /**
     * Grows while popups drain in drawPopups, drops back to baseScore when a popup ends, and is
     * added to the current hero's total once the countdown runs out.
     */
    static int roundScore = 0;
    /**
     * One running total per heroType: 0 uses A, 1 uses B, and any other value uses C. tick caps
     * each at 999999, and saveGame and loadGame store all three.
     */
    static int totalScoreA = 0;
    static int totalScoreB = 0;
    static int totalScoreC = 0;
    /**
     * Value that roundScore returns to when a popup finishes draining; resetAll sets it to 0.
     */
    static int baseScore = 0;
    static short bonus = 0;
    static byte comboCount = 0;
    static byte comboTimer = 0;
    
    /**
     * Saved and restored with the progress data; level 20 turns off retry and key input here and
     * is drawn and loaded as level 8.
     */
    static byte level;
    static Random random = new Random();
    public static int tickCount = 0;
    
    /**
     * Drops by one per tick unless the player's state is 23. The HUD shows it divided by 10, so
     * 2500 appears as 250.
     */
    static int countdown;
    /**
     * The HUD bar height is 121 * energy / maxEnergy, so energy 10 of 20 gives 60 pixels after
     * integer division. maxEnergy must be nonzero before the first paint; loading step 1 sets it
     * to 20.
     */
    static byte energy;
    static byte maxEnergy;
    /**
     * Built by loadEnemies with one entry per spawn row; the hit checks look only at the entry at
     * selectedIndex, and checkEnemyHits also uses entry 0.
     */
    static Player2[] enemies;
    /**
     * Built by loadSprites from a 12-row layout; tick uses them instead of enemies while the
     * player is on the loop path.
     */
    static Player2[] sprites;
    static short[][] spawnData;
    
    /**
     * Each row of a segment always holds the same point. updateChains sets a segment to null once
     * the next one has moved far enough, and setupChains builds them all again.
     */
    static short[][] chainSegA = new short[4][2];
    static short[][] chainSegB = new short[4][2];
    static short[][] chainSegC = new short[4][2];
    static short[][] chainSegD = new short[6][2];
    static short[][] chainSegE = new short[8][2];
    /**
     * Box size of the last chain segment. Starting at 8 it goes 6, 4, 2 and then 0, so the segment
     * is drawn three times and ends on the fourth call.
     */
    static byte segmentSize = 8;
    static int stepCountA;
    static int stepCountB;
    static int stepCountC;
    static int stepCountD;
    static int stepCountE;
    /**
     * Runs from 0 to 4; each step lets one more segment move and is reached when a row of the
     * segment before it lies more than 21 from the target.
     */
    static byte chainStage;
    /**
     * Per-frame x and y offset tables that drawEffects rewrites for each effect before reading
     * them.
     */
    public static byte[] offsetX = null;
    public static byte[] offsetYTable = null;
    public static byte[] offsetXAlt = null;
    /**
     * Holds the int[11] arrays made by addEffect; drawEffects advances each one and removes it
     * when its frames run out.
     */
    public static Vector effects = new Vector();
    static byte[][] frameRects = null;
    boolean paused = false;
    byte idleFlag = 0;
    /**
     * Set by updateChains when the last segment shrinks away; setupChains clears it.
     */
    static boolean finished;
    /**
     * Index of the only sprite that checkSpriteHits tests.
     */
    static byte activeIndex = 0;
    /**
     * Twenty recent points behind the player; index 19 is the newest and index 0 the oldest.
     */
    static int[][] trail = new int[20][2];
    /**
     * Holds the int[7] arrays made by addPopup.
     */
    static Vector popups = new Vector();
    short pendingTicks = 0;
    /**
     * Evaluated once when the class loads, while popups is still empty, so it starts at -1.
     */
    static int lastPopupIndex = popups.size() - 1;
    /**
     * Opened by openStore and closed again at the end of saveGame and loadGame.
     */
    RecordStore recordStore;
    int heldCount;
    byte phase = 0;
    /**
     * Index into the two backdrop frames, toggled by each drawBackdrop call. animStart is the
     * first entry of the first object list that gets drawn; resetAll sets both to 0.
     */
    byte animFrame;
    byte animStart;
    /**
     * Subtracted from a path node's y when loadSprites places sprites; loading step 1 sets it to
     * 500.
     */
    static short offsetY;
    /**
     * Which enemy checkCollisions tests and whose isEnabled flag decides whether loadSprites
     * offsets the sprites.
     */
    static byte selectedIndex = 0;
    /**
     * Scratch table for loadSprites; it is set to null again before that method returns.
     */
    static short[][] layout;
    byte extraFlag = 0;
    
    public GameScreen()
    {
        // Reads MainCanvas.instance, so the canvas has to exist before a GameScreen is made.
        canvas = MainCanvas.instance;
        stage = new Camera(176, 220);
        // The view gets this screen and is stored in the static player, so the view and the
        // statics that use it share this instance.
        player = new GameView(this);
    }
    
    public void retry()
    {
        // On level 20 a retry is ignored and nothing reaches the player.
        if (level != 20)
        {
            player.onRetry();
        }
    }
    
    /**
     * Needed before the chain is replayed, since updateChains sets the segment arrays to null as
     * it goes; this builds all five again at their start sizes and zeroes the step counters, the
     * stage and finished.
     */
    public static void setupChains()
    {
        segmentSize = 8;
        chainSegA = new short[4][2];
        chainSegB = new short[4][2];
        chainSegC = new short[4][2];
        chainSegD = new short[6][2];
        chainSegE = new short[8][2];
        stepCountA = 0;
        stepCountB = 0;
        stepCountC = 0;
        stepCountD = 0;
        stepCountE = 0;
        chainStage = 0;
        finished = false;
    }
    
    /**
     * Each call moves the active segments one step of (dx, dy) from their own start points and
     * queues a jittered box for each row. Segment A moves from the first call; segment k moves
     * once chainStage reaches k - 1. When a row of a segment lies more than 21 from the target by
     * summed x and y distance, chainStage rises and the segment before it is set to null. Example:
     * startX1 0, startY1 equal to targetY, dx 3, dy 0 and targetX 0 give a distance of 24 after
     * eight calls, which starts segment B.
     */
    public static void updateChains(short startX1, short startY1, short startX2, short startY2, short startX3, short startY3, short startX4, short startY4, short startX5, short startY5, short targetX, short targetY, byte dx, byte dy)
    {
        // Segmento 1 do laço
        stepCountA++;
        // Segment A has no stage check: its counter rises on every call, and it moves until
        // segment B gets far enough to set it to null.
        if (chainSegA != null)
        {
            // After n calls the point is start + d * n, so dx 3 from 40 gives 43, 46, 49; the
            // short cast wraps if that sum leaves the short range.
            short ax = (short)(startX1 + dx * stepCountA);
            short ay = (short)(startY1 + dy * stepCountA);
            // Every row gets the same point, so the boxes of one segment differ only by their
            // random jitter.
            for (int i=0; i < chainSegA.length; i++)
            {
                chainSegA[i][0] = ax;
                chainSegA[i][1] = ay;
                // randomInt(8) returns 0 to 8, so each box lands 0 to 8 pixels right of and below
                // the segment point.
                SpriteRenderer.addBox(SpriteRenderer.RECT, ax + randomInt(8), ay + randomInt(8), 6, 6, true, SpriteRenderer.ANCHOR_BOTTOM_LEFT, 15658734, 49);
                // Segment A does not break here, so all its rows are still drawn in the call where
                // the stage moves to 1.
                if (Math.abs(chainSegA[i][0] - targetX) + Math.abs(chainSegA[i][1] - targetY) > 21)
                {
                    chainStage = 1;
                }
            }
        }
        // Segmento 2 do laço
        if (chainSegB != null && chainStage >= 1)
        {
            // Segment B counts its steps from its own activation, so it starts at startX2 and
            // startY2 and not where A has got to.
            stepCountB++;
            short nx = (short)(startX2 + dx * stepCountB);
            short ny = (short)(startY2 + dy * stepCountB);
            for (int i=0; i < chainSegB.length; i++)
            {
                chainSegB[i][0] = nx;
                chainSegB[i][1] = ny;
                SpriteRenderer.addBox(SpriteRenderer.RECT, nx + randomInt(8), ny + randomInt(8), 6, 6, true, SpriteRenderer.ANCHOR_BOTTOM_LEFT, 15658734, 49);
                // Rows are equal, so the first row decides; the break skips B's remaining boxes in
                // this call, and A is dropped.
                if (Math.abs(chainSegB[i][0] - targetX) + Math.abs(chainSegB[i][1] - targetY) > 21)
                {
                    chainStage = 2;
                    chainSegA = null;
                    break;
                }
            }
        }
        // Segmento 3 do laço
        if (chainSegC != null && chainStage >= 2)
        {
            stepCountC++;
            short bx = (short) (startX3 + dx * stepCountC);
            short by = (short) (startY3 + dy * stepCountC);
            for (int i=0; i < chainSegC.length; i++)
            {
                chainSegC[i][0] = bx;
                chainSegC[i][1] = by;
                SpriteRenderer.addBox(SpriteRenderer.RECT, bx + randomInt(8), by + randomInt(8), 6, 6, true, SpriteRenderer.ANCHOR_BOTTOM_LEFT, 15658734, 49);
                // The same test moves the stage to 3 and drops segment B.
                if (Math.abs(chainSegC[i][0] - targetX) + Math.abs(chainSegC[i][1] - targetY) > 21)
                {
                    chainStage = 3;
                    chainSegB = null;
                    break;
                }
            }
        }
        // Segmento 4 do laço
        if (chainSegD != null && chainStage >= 3)
        {
            stepCountD++;
            short x5a = (short)(startX4 + dx * stepCountD);
            short y5a = (short)(startY4 + dy * stepCountD);
            for (int i=0; i < chainSegD.length; i++)
            {
                chainSegD[i][0] = x5a;
                chainSegD[i][1] = y5a;
                // Segment D's boxes sit 3 pixels further right and down than the raw jitter, the
                // only segment of the first four with an extra offset.
                SpriteRenderer.addBox(SpriteRenderer.RECT, (x5a + randomInt(8)) + 3, (y5a + randomInt(8)) + 3, 6, 6, true, SpriteRenderer.ANCHOR_BOTTOM_LEFT, 15658734, 49);
                if (Math.abs(chainSegD[i][0] - targetX) + Math.abs(chainSegD[i][1] - targetY) > 21)
                {
                    // Reaching stage 4 drops both C and D, so from then on only segment E is moved
                    // and drawn.
                    chainStage = 4;
                    chainSegC = null;
                    chainSegD = null;
                    break;
                }
            }
        }
        // Segmento 5 do laço: encolhe até sumir
        if (chainSegE != null && chainStage >= 4)
        {
            stepCountE++;
            // Shrinking comes before the end test, so the size that reaches 1 or less ends the
            // chain before anything is drawn at that size.
            if (segmentSize > 1)
                segmentSize -= 2;
            if (segmentSize <= 1)
            {
                chainSegE = null;
                // Puts the enemy just before selectedIndex into mode 38 and marks the chain
                // finished, then returns before drawing.
                enemies[selectedIndex-1].setMode((byte)38);
                finished = true;
                return;
            }
            // Segment E moves twice as fast: with dx 3, its second step puts it at startX5 + 12.
            short x3a = (short)(startX5 + (dx * 2) * stepCountE);
            short y3a = (short)(startY5 + (dy * 2) * stepCountE);
            for (int i=0; i < chainSegE.length; i++)
            {
                chainSegE[i][0] = x3a;
                chainSegE[i][1] = y3a;
                // Vertical jitter here is only 0 to 5 and both axes gain 5 pixels, and the box
                // size follows segmentSize rather than a fixed 6.
                SpriteRenderer.addBox(SpriteRenderer.RECT, (x3a + randomInt(8)) + 5, (y3a + randomInt(5)) + 5, segmentSize, segmentSize, true, SpriteRenderer.ANCHOR_BOTTOM_LEFT, 15658734, 49);
            }
            return;
        }
    }
    
    public void handleKey(int key)
    {
        // Level 20 ignores all keys; any other level passes them to the player view.
        if (level != 20)
            player.handleKey(key);
    }
    
    public void updateEnemies()
    {
        // Nothing runs while no enemies are loaded, which is the case between resetAll and loading
        // step 6.
        if (enemies != null)
        {
            for (int i=0; i < enemies.length; i++)
            {
                enemies[i].update();
            }
            return;
        }
    }
    
    public void updateSprites()
    {
        if (sprites != null)
        {
            for (int i=0; i < sprites.length; i++)
            {
                sprites[i].update();
            }
            return;
        }
    }
    
    public void drawEnemies(Graphics graphics)
    {
        if (enemies != null)
        {
            for (int i=0; i < enemies.length; i++)
            {
                // Each enemy queues its own drawing; the Graphics passed in is not handed on.
                enemies[i].draw();
            }
            return;
        }
    }
    
    public void drawSprites()
    {
        if (sprites != null)
        {
            for (int i=0; i < sprites.length; i++)
            {
                // Only sprites 0 to 10 are drawn, so with the 12-row layouts from loadSprites
                // sprite 11 is updated and hit-tested but not queued for drawing.
                if (i < 11)
                    sprites[i].draw();
            }
            return;
        }
    }
    
    public static void updateTrail()
    {
        // Shifts every point one place toward index 0, dropping the oldest, so the array keeps the
        // last 20 calls in order.
        for (int i = 0; i < trail.length - 1; i++)
        {
            trail[i][0] = trail[i+1][0];	
            trail[i][1] = trail[i+1][1];	
        }
        // The newest point sits 30 pixels right of and 14 pixels above the player's position, in
        // world coordinates.
        trail[trail.length - 1][0] = player.x + 30;
        trail[trail.length - 1][1] = player.y - 14;
    }
    
    public static void drawTrail(Graphics graphics)
    { 
        // Updating here ties the trail's speed to the paint rate: each draw adds one point and
        // drops one.
        updateTrail();
        int color = 0x00EEEEEE;
        for (int i = 0; i < trail.length; i++)
        {
            graphics.setColor(color); // grey
            // Clipped to the top 208 rows of the 176-wide screen on every circle.
            graphics.setClip(0, 0, 176, 208);
            // Later points may be bigger: randomInt((i / 5) + 3) gives up to 3 pixels for i 0 to 4
            // and up to 6 for i 15 to 19.
            int size = randomInt((i/5) + 3);
            // World points become screen points by subtracting the camera position; each circle is
            // jittered by -8 to 8 on both axes.
            graphics.fillArc(trail[i][0] - Camera.cameraX + randomInt(16) - 8, trail[i][1] - Camera.cameraY + (8 - randomInt(16)), size, size, 0, 360);    
        }
    }
    
    /**
     * Order matters. The tile table is built after the camera is applied and before drawHud, which
     * divides by Camera.pathNodes.length. tickCount is 0 only before the first tick after
     * resetAll, so each reset rebuilds the tiles once.
     */
    public void paint(Graphics graphics)
    {
        // Queues the player, effects, frame, enemies, sprites, range, decorations, path and
        // backdrop; the layer numbers given to SpriteRenderer decide what ends up on top.
        player.draw();
        drawEffects(graphics);
        Camera.drawFrame(graphics);
        drawEnemies(graphics);
        drawSprites();
        stage.drawRange();
        Camera.drawDecorations();
        Camera.drawPath();
        drawBackdrop(level);
        if (tickCount == 0)  // build tiles on first paint frame of the level
        {
            // Three rows of four shorts per entry of Camera.rankData; computePartPoints and then
            // initPointTables fill them, in that order.
            Camera.pathNodes = new short[Camera.rankData.length * 3][4];
            Camera.computePartPoints();
            Camera.initPointTables();
        }
        // Passing the camera position as the HUD origin keeps the HUD at a fixed screen place
        // while it is queued in world coordinates.
        drawHud(graphics, Camera.cameraX, Camera.cameraY);
    }
    
    public static int randomInt(int range)
    {
        // The unsigned shift clears the sign bit, so the remainder is never negative and the
        // result lies in 0 to range inclusive; randomInt(8) gives 0 to 8. range must be at least
        // 0, since -1 makes the divisor zero.
        return (random.nextInt() >>> 1) % (range + 1);
    }
    
    /**
     * One game step. The countdown freezes while the player's state is 23. Once it reaches 0, the round
     * score is added to the total for the current mode, and the canvas moves to state 28. Mode 2
     * and any other value share totalScoreC.
     */
    public void tick()
    {
        // Counts ticks since resetAll: paint rebuilds the tiles while it is 0, and the camera
        // starts following at 15.
        tickCount++;
        
        // Player state 23 holds the countdown still.
        if (player.state != 23)
            countdown--;
        stage.computeRange();
        // The round score goes to the total of the hero who played, and canvas state 28 follows.
        if (countdown <= 0)
        {
            switch (player.heroType) {
                case 0: totalScoreA = totalScoreA + roundScore; break;
                case 1: totalScoreB = totalScoreB + roundScore; break;
                default: totalScoreC = totalScoreC + roundScore; break;
            }
            MainCanvas.setState((byte) 28);
        }        
        // Caps are applied after the addition, so a total that passes 999999 is set back to 999999
        // in the same tick.
        if (totalScoreA >= 999999) totalScoreA = 999999;
        if (totalScoreB >= 999999) totalScoreB = 999999;
        if (totalScoreC >= 999999) totalScoreC = 999999;
        updateLevel();
        player.update();
        updateSprites();
        Camera.advancePath();
        // The camera follows the player's horizontal centre and top only in canvas state 7, and
        // only from the fifteenth tick after a reset.
        if (MainCanvas.currentState == 7 && tickCount >= 15)
        {
            stage.updateCamera(player.x + player.width / 2, player.y);
        }
        if (enemies != null)
        {
            // Enemies stop moving while a dialog popup is shown, but the hit checks below still
            // run.
            if (!MainCanvas.popupVisible) updateEnemies();
            // Off the loop path hits are tested against enemies; on it they are tested against
            // sprites.
            if (!player.onLoopPath)
            {
                checkCollisions();
            }
            else
            {
                // On the loop path, sprites are rebuilt when loopStep is 0, which resetAll also sets.
                // Hits are then checked against sprites instead of enemies.
                if (player.loopStep == 0)
                {
                    loadSprites(level);
                }
                checkSpriteHits();
            }
        }
    }
    
    /**
     * Reads big-endian shorts: the layer count, then for each layer its row count, and for each
     * row its length followed by that many values. Example: 1, 1, 2, 5, 7 gives one layer with one
     * row {5, 7}. On an IOException the stack trace is printed and the partly filled array is
     * returned, or null if the layer count could not be read.
     */
    public static final short[][][] loadData(String path)
    {
        DataInputStream dis = new DataInputStream(
        "".getClass().getResourceAsStream(path));
        int i2 = 0;
        int i3 = 0;
        short val = 0;
        short[][][] out = null;
        try
        {
            int layers = dis.readShort();
            out = new short[layers][][];
            for (i2 = 0; i2 < layers; i2++)
            {
                int rows = dis.readShort();
                out[i2] = new short[rows][];
                for (i3 = 0; i3 < rows; i3++)
                {
                    int cols = dis.readShort();
                    out[i2][i3] = new short[cols];
                    for (int k = 0; k < cols; k++)
                    {
                        val = dis.readShort();
                        out[i2][i3][k] = val;
                    }
                }
            }
            // Closed only when every value was read; the catch path leaves the stream open.
            dis.close();
        }
        catch (IOException _ex)
        {
            _ex.printStackTrace();
        }
        
        return out;
    }
    
    public void updateLevel()
    {
        // Skipped until enemies are loaded.
        if (enemies != null)
            clearHook();
    }
    
    /**
     * Slots are x, y, amount, step, rate, points and duration in that order; drawPopups reads only
     * slots 2 to 4.
     */
    public static final void addPopup(int x, int y, int amount, int step, int rate, int points, int duration)
    {
        popups.addElement(new int[] {
            x, y, amount, step, rate, points, duration
        });
    }
    
    /**
     * Each call adds step to rate, takes rate off amount, adds rate to roundScore, and draws the
     * remaining amount at the top right of the view. Example: amount 10, step 1, rate 0 gives
     * rates 1, 2, 3, 4 and amounts 9, 7, 4, 0, so roundScore gains 10 over four calls and is then
     * set back to baseScore as the popup is removed.
     */
    public static final void drawPopups(Graphics graphics)
    {
        int[] popup = null;
        for (int i = 0; i < popups.size(); i++)
        {
            popup = (int[]) popups.elementAt(i);
            byte[][] rects = {{0,7,8,7},{8,7,8,7},{17,7,8,7},{26,7,8,7},{35,7,8,7},{44,7,8,7},{53,7,8,7},{62,7,8,7},{71,7,8,7},{80,7,8,7}};
            popup[4] += popup[3];
            popup[2] -= popup[4];
            roundScore += popup[4];
            // Every popup is drawn at the same spot, so a later popup covers an earlier one.
            drawNumber(popup[2], (Camera.cameraX + Camera.viewWidth) - 10, Camera.cameraY + 20, 54, 10,  rects, 0, 0, 1000, false);
            if (popup[2] <= 0)
            {
                roundScore = baseScore;
                popups.removeElementAt(i);
                // Stepping back keeps the loop on the element that has just shifted into slot i.
                i--;
            }
        }
    }
    
    public static final void clearHook()
    {
    }
    
    final void drawHud(Graphics graphics, int viewX, int viewY)
    {
        // HUD elements use layers 100 to 300, so they sit above backdrop objects drawn at layer 6
        // and 100.
        SpriteRenderer.addSprite(17, viewX, viewY +  5, SpriteRenderer.ANCHOR_TOP_LEFT, (byte) 0, 100);
        // The progress bar and its marker scale Camera.scrollPos to 91 pixels over the tile count:
        // progress 30 of 60 tiles gives 45.
        SpriteRenderer.addBox(SpriteRenderer.RECT, viewX +  3, viewY +  8, 91 * Camera.scrollPos / Camera.pathNodes.length, 2, true, SpriteRenderer.ANCHOR_TOP_LEFT, 13170176, 101);
        // Marker icon for the current hero; a heroType other than 0, 1 or 2 gets no marker.
        switch (player.heroType)
        {
            case 0: SpriteRenderer.addSpriteRegion(13, viewX + ((91 * Camera.scrollPos) / Camera.pathNodes.length), viewY +  4, 26,  0, 14, 12, SpriteRenderer.ANCHOR_TOP_LEFT, (byte) 0, 102); break;
            case 1: SpriteRenderer.addSpriteRegion(13, viewX + ((91 * Camera.scrollPos) / Camera.pathNodes.length), viewY +  4,  0,  0, 14, 12, SpriteRenderer.ANCHOR_TOP_LEFT, (byte) 0, 102); break;
            case 2: SpriteRenderer.addSpriteRegion(13, viewX + ((91 * Camera.scrollPos) / Camera.pathNodes.length), viewY +  4, 14,  0, 12, 13, SpriteRenderer.ANCHOR_TOP_LEFT, (byte) 0, 102); break;
        }
        // Twenty digit rects, yet drawNumber only picks num % 10, so only the first ten are used
        // here.
        byte[][] rects3 = {{0,0,8,7},{8,0,8,7},{17,0,8,7},{26,0,8,7},{35,0,8,7},{44,0,8,7},{53,0,8,7},{62,0,8,7},{71,0,8,7},{80,0,8,7},{0,7,8,7},{8,7,8,7},{17,7,8,7},{26,7,8,7},{35,7,8,7},{44,7,8,7},{53,7,8,7},{62,7,8,7},{71,7,8,7},{80,7,8,7}};
        SpriteRenderer.addSprite(16, viewX + 5, viewY + 20, SpriteRenderer.ANCHOR_TOP_LEFT, (byte) 0, 119);
        // Right-aligned with 8-pixel spacing: a countdown of 1300 shows 130, with 0 at x + 40, 3
        // at x + 32 and 1 at x + 24.
        drawNumber(countdown / 10, viewX + 40, viewY + 30, 54, 8, rects3, 0, 0, 120, false);
        SpriteRenderer.addSpriteRegion(39, viewX + 159, viewY + 69,  0,  0, 17, 129, SpriteRenderer.ANCHOR_TOP_LEFT, (byte) 0, 119); 
        // The region height grows with energy and is anchored at its bottom, so the bar fills
        // upward from y + 192; the 121 matches the track above, so full energy fills the whole
        // track.
        SpriteRenderer.addSpriteRegion(39, viewX + 162, viewY + 192, 18,  4,  9, (121 * energy / maxEnergy), SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte) 0, 300);
        // The marker sits at the top of the filled bar: 193 minus the bar height puts it one pixel
        // below the bar's top edge.
        SpriteRenderer.addSpriteRegion(83, viewX + 162, viewY + 193 - ((121 * energy / maxEnergy)), 2, 0,  9,  2, SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte) 0, 130);
        switch (player.heroType)
        {
            case 0: SpriteRenderer.addSprite(40, viewX + 135, viewY + 25, SpriteRenderer.ANCHOR_TOP_LEFT, (byte) 0, 120); break;
            case 1: SpriteRenderer.addSprite(41, viewX + 135, viewY + 25, SpriteRenderer.ANCHOR_TOP_LEFT, (byte) 0, 120); break;
            case 2: SpriteRenderer.addSprite(42, viewX + 135, viewY + 25, SpriteRenderer.ANCHOR_TOP_LEFT, (byte) 0, 120); break;
        }
        byte[][] rects2 = {{0,0,8,7},{8,0,8,7},{17,0,8,7},{26,0,8,7},{35,0,8,7},{44,0,8,7},{53,0,8,7},{62,0,8,7},{71,0,8,7},{80,0,8,7}};
        // The score's last digit sits 10 pixels in from the right edge of the 176-wide view.
        drawNumber(roundScore, viewX + 176 - 10, viewY + 10, 54, 10,  rects2, 0, 0, 1000, false);
    }
    
    public void drawBackdrop(byte lv)
    {
        // Level 20 uses level 8's backdrop objects. lv must end up in 0 to 8, since no other value
        // fills both lists below.
        if (lv == 20) lv = 8;
        // Two 45 by 45 frames, one above the other in image 84, which the animation alternates
        // between.
        byte[][] bgDef ={
        {0, 0, 45, 45}, {0, 45, 45, 45}};
        byte[] bgFrames ={0, 1};
        short[][] bgObjCoords = null;
        short[][] bgObjCoords2 = null;
        
        switch (lv)
        {
            case 0:
                 bgObjCoords = new short[][] {
                    {47,899},
                    {192,1486}
                };
                bgObjCoords2 = new short[][] {
                    {46,894},
                    {190,1478}
                };
            break;
            
            case 1:
                bgObjCoords = new short[][] {
                    {112,1334},
                    {783,1992}
                };
                bgObjCoords2 = new short[][] {
                    {108,1333},
                    {782,1992}
                };
            break;
            
            case 2:
                bgObjCoords = new short[][] {
                    {75,1209},
                    {1177,1689}
                };
                bgObjCoords2 = new short[][] {
                    {73,1209},
                    {1176,1689}
                };
            break;
            
            case 3:
                bgObjCoords = new short[][] {
                    {336,852},
                    {48,2000}
                };
                bgObjCoords2 = new short[][] {
                    {335,847},
                    {47,1995}
                };
            break;
            
            case 4:
                bgObjCoords = new short[][] {
                    {196,1459},
                    {1158,2353}
                };
                bgObjCoords2 = new short[][] {
                    {191,1454},
                    {1157,2348}
                };
            break;
            
            case 5:
                bgObjCoords = new short[][] {
                    {254,1688},
                    {1309,2263}
                };
                bgObjCoords2 = new short[][] {
                    {249,1683},
                    {1308,2258}
                };
            break;
            
            case 6:
                bgObjCoords = new short[][] {
                    {1201,804},
                    {49,2285}
                };
                bgObjCoords2 = new short[][] {
                    {1196,799},
                    {48,2277}
                };
            break;
            
            case 7:
                bgObjCoords = new short[][] {
                    {49,1116},
                    {50,1639}
                };
                bgObjCoords2 = new short[][] {
                    {44,1111},
                    {49,1634}
                };
            break;
            
            case 8:
                bgObjCoords = new short[][] {
                    {194,1356},
                    {49,1983}
                };
                bgObjCoords2 = new short[][] {
                    {189,1351},
                    {48,1978}
                };
            break;
        }
        
        // Entries before animStart are skipped in the first list only; the second list is always
        // drawn in full.
        for (int i = animStart; i < bgObjCoords.length; i++)
        {
            SpriteRenderer.addSpriteBytes(84, bgObjCoords[i][0], bgObjCoords[i][1], bgDef[animFrame], SpriteRenderer.ANCHOR_TOP_LEFT, (byte) 0, 100);
        }
        for (int i = 0; i < bgObjCoords2.length; i++)
        {
            // The second list uses a fixed 48 by 52 region of image 58 at layer 6, below the other
            // objects.
            SpriteRenderer.addSpriteRegion(58, bgObjCoords2[i][0], bgObjCoords2[i][1], 165, 69, 48, 52, SpriteRenderer.ANCHOR_TOP_LEFT, (byte) 0, 6);
        }
        // animFrame alternates 0, 1, 0 on each call, and every object of the first list shares the
        // same frame.
        if (++animFrame >= bgFrames.length)  // animate bg objects
        {
            animFrame = 0;
        }
    }
    
    public static final void openDialog(int dialog)
    {
        // Sets the dialog page, line, blink, typing and cursor state to zero before showing dialog
        // number dialog, so each dialog starts from its first page.
        MainCanvas.dialogPage = 0;
        MainCanvas.dialogLine = 0;
        MainCanvas.blinkPhase = 0;
        MainCanvas.typedChars = 0;
        MainCanvas.dialogIndex = (byte) dialog;
        // While this stays true, tick does not update enemies.
        MainCanvas.popupVisible = true;
        MainCanvas.cursorPhase = 0;
    }
    
    /**
     * Setting tickCount to 0 makes the next paint rebuild the tile table. Setting player.loopStep
     * to 0 makes a tick on the loop path reload sprites.
     */
    public void resetAll()
    {
        enemies = null;
        Camera.selected = -1;
        Camera.mapID = -1;
        Camera.savedMapID = -1;
        sprites = null;
        Camera.cameraLocked = false;
        MainCanvas.coinsAwarded = false;
        baseScore = 0;
        selectedIndex = 0;
        MainCanvas.cupMoving = false;
        MainCanvas.choiceIndex = 0;
        MainCanvas.confirmNext = false;
        animStart = 0;
        animFrame = 0;
        // Builds the chain arrays again, since a finished chain has set them to null.
        setupChains();
        activeIndex = 0;
        comboCount = 0;
        comboTimer = 0;
        roundScore = 0;
        bonus = 0;
        // Drops queued sprites and live effects so nothing from the old level carries over into
        // the first frame.
        SpriteRenderer.clearAll();
        effects.removeAllElements();
        Camera.scrollPos = 0;
        player.loopStep = 0;
        tickCount = 0;
        Camera.pathIndex = 0;
    }
    
    public void onStop()
    {
    }
    
    /**
     * Only loadStep 1 resets state, and levelNumber 20 is treated as 8 for every step. In step 1
     * the countdown is 1300 for level 0, 2500 for levels 1 and 2, and 3500 for the rest.
     * timingWindow cycles 2, 1, 0 within each group of three levels.
     */
    public void startLevel(int loadStep, byte levelNumber)
    {
        // loadStep: the loading frame
        // levelNumber: the level to load
        if (levelNumber == 20) levelNumber = 8;
        // Loading steps 1, 3, 6 and 11 do work; any other step value leaves everything unchanged.
        switch (loadStep)
        {
            case 1:
                resetAll();
                // Both coordinates are set here and again on each load, whatever the level.
                stage.posX = 0;
                // posX was just set to 0, so posY is 30.
                stage.posY = (short) (stage.posX + 30);
                // These calls are made for their effect alone; the returned images are discarded.
                SpriteRenderer.getImage(58);
                SpriteRenderer.getImage(76);
                SpriteRenderer.getImage(77);
                offsetY = 500;
                maxEnergy = 20;
                switch (levelNumber)
                {
                    case 0:
                        countdown = 1300;
                        player.timingWindow = 2;
                        SpriteRenderer.getImage(40);
                        SpriteRenderer.getImage(32);
                        SpriteRenderer.getImage(35);
                        SpriteRenderer.getImage(38);
                        break;
                        
                    case 1:
                        player.timingWindow = 1;
                        countdown = 2500;
                        SpriteRenderer.getImage(32);
                        SpriteRenderer.getImage(35);
                        SpriteRenderer.getImage(38);
                        break;
                        
                    case 2:
                        countdown = 2500;
                        player.timingWindow = 0;
                        SpriteRenderer.getImage(32);
                        SpriteRenderer.getImage(35);
                        SpriteRenderer.getImage(38);
                        break;
                        
                    case 3:
                        countdown = 3500;
                        player.timingWindow = 2;
                        SpriteRenderer.getImage(33);
                        SpriteRenderer.getImage(36);
                        SpriteRenderer.getImage(27);
                        break;
                        
                    case 4:
                        player.timingWindow = 1;
                        countdown = 3500;
                        SpriteRenderer.getImage(33);
                        SpriteRenderer.getImage(36);
                        SpriteRenderer.getImage(27);
                        break;
                        
                    case 5:
                        player.timingWindow = 0;
                        countdown = 3500;
                        SpriteRenderer.getImage(33);
                        SpriteRenderer.getImage(36);
                        SpriteRenderer.getImage(27);
                        break;
                        
                    case 6:
                        player.timingWindow = 2;
                        countdown = 3500;
                        SpriteRenderer.getImage(34);
                        SpriteRenderer.getImage(37);
                        SpriteRenderer.getImage(31);
                        break;
                        
                    case 7:
                        player.timingWindow = 1;
                        countdown = 3500;
                        SpriteRenderer.getImage(34);
                        SpriteRenderer.getImage(37);
                        SpriteRenderer.getImage(31);
                        break;
                        
                    case 8:
                        player.timingWindow = 0;
                        countdown = 3500;
                        SpriteRenderer.getImage(34);
                        SpriteRenderer.getImage(37);
                        SpriteRenderer.getImage(31);
                        break;
                }
                break;
                
            case 3:
                SpriteRenderer.getImage(61);
                SpriteRenderer.getImage(14);
                SpriteRenderer.getImage(83);
                SpriteRenderer.getImage(17);
                SpriteRenderer.getImage(15);
                SpriteRenderer.getImage(59);
                SpriteRenderer.getImage(54);
                SpriteRenderer.getImage(16);
                SpriteRenderer.getImage(80);
                SpriteRenderer.getImage(111);
                SpriteRenderer.getImage(39);
                SpriteRenderer.getImage(26);
                SpriteRenderer.getImage(70);
                // The player's stage setup comes in step 3, after the shared images above are
                // requested.
                player.setupStage(levelNumber);
                break;
                
            case 6:
                final byte type;
                // The variant is stored per hero, so each hero keeps its own choice; 0 picks A, 1
                // picks B, and any other value picks C.
                switch (player.heroType) {
                    case 0: type = Camera.variantA; break;
                    case 1: type = Camera.variantB; break;
                    default: type = Camera.variantC; break;
                }
                      
                // Variants 1 and 2 share image 63; a variant outside 0 to 7 requests no variant
                // image.
                switch (type)
                {
                    case 0: SpriteRenderer.getImage(62); break;
                    case 1: SpriteRenderer.getImage(63); break;
                    case 2: SpriteRenderer.getImage(63); break;
                    case 3: SpriteRenderer.getImage(65); break;
                    case 4: SpriteRenderer.getImage(68); break;
                    case 5: SpriteRenderer.getImage(64); break;
                    case 6: SpriteRenderer.getImage(66); break;
                    case 7: SpriteRenderer.getImage(67); break;
                }
                SpriteRenderer.getImage(71);
                // Enemies are built in step 6, so enemies stays null and tick skips the hit checks
                // until this step has run.
                loadEnemies(levelNumber);
                break;
                
            case 11:
                stage.setLevel(levelNumber);
                break;
        }
    }
    
    public static void checkCollisions()
    {
        // State 37 uses a wide box reaching 50 pixels to each side of the player and starting 100
        // below its y, so the enemy is caught well before it touches the player.
        if (enemies[selectedIndex].state == 37
            && SpriteRenderer.rectsOverlap(player.x - 50, player.y + 100, player.width + 100, player.height + 200, enemies[selectedIndex].x, enemies[selectedIndex].y, enemies[selectedIndex].width, enemies[selectedIndex].height))
        {
            enemies[selectedIndex].setMode((byte) 38);
        }
        // State 41 needs near contact: the box is 5 pixels wider on each side and reaches 45
        // pixels further down.
        if (enemies[selectedIndex].state == 41
            && SpriteRenderer.rectsOverlap(player.x - 5, player.y + 5, player.width + 10, player.height + 45, enemies[selectedIndex].x, enemies[selectedIndex].y, enemies[selectedIndex].width, enemies[selectedIndex].height))
        {
            enemies[selectedIndex].setMode((byte) 0);
        }
    }
    
    public static void checkSpriteHits()
    {
        // The sprite is tested as a 16 by 16 box against a box 100 pixels wider than the player on
        // each side.
        if (sprites[activeIndex].state == 37
            && SpriteRenderer.rectsOverlap(player.x - 100, player.y + 100, player.width + 200, player.height + 200, sprites[activeIndex].x, sprites[activeIndex].y, 16, 16))
        {
            sprites[activeIndex].setMode((byte) 38);
            // The hit also switches up to two following sprites; the bounds checks stop at the end
            // of the array.
            if (activeIndex + 1 < sprites.length)
                sprites[activeIndex + 1].setMode((byte) 38);
            if (activeIndex + 2 < sprites.length)
                sprites[activeIndex + 2].setMode((byte) 38);
        }
        // A sprite in state 41 goes back to mode 0 when the player's box, 20 pixels taller,
        // overlaps its own size.
        if (sprites[activeIndex].state == 41
            && SpriteRenderer.rectsOverlap(player.x, player.y, player.width, player.height + 20, sprites[activeIndex].x, sprites[activeIndex].y, sprites[activeIndex].width, sprites[activeIndex].height))
        {
            sprites[activeIndex].setMode((byte) 0);
        }
    }
    
    /**
     * Enemy 0's box is inset 20 on each side and raised 10. On contact, its movingLeft/movingRight
     * flags copy player.movingLeft only when its state is 0, and facingLeft follows movingLeft.
     * bounceSpeed is a static shared by every Player2. Other enemies of kind 38 that touch enemy 0
     * switch to mode 40.
     */
    public static void checkEnemyHits()
    {
        if (enemies[0].state == 47 && SpriteRenderer.rectsOverlap(enemies[0].x + 20, enemies[0].y - 10, enemies[0].width - 40, enemies[0].height, player.x, player.y, player.width, player.height))
        {
            enemies[0].movingLeft = false;
            enemies[0].movingRight = false;
            if (player.state == 0)
            {
                // Exactly one of these two branches runs, so the enemy always gets one direction
                // and a matching facing.
                if (player.movingLeft)
                {
                    enemies[0].movingLeft = true;
                    enemies[0].facingLeft = true;
                }
                if (!player.movingLeft)
                {
                    enemies[0].movingRight = true;
                    enemies[0].facingLeft = false;
                }
            }
            enemies[0].setMode((byte) 50);
            player.changeState((byte) 45);
            Player2.bounceSpeed = 15;
        }  
        // Starts at 1 so enemy 0 is never tested against itself.
        for (int i = 1; i < enemies.length; i++) {
            if (enemies[i].state == 38
                && SpriteRenderer.rectsOverlap(enemies[0].x, enemies[0].y, enemies[0].width, enemies[0].height, enemies[i].x, enemies[i].y, enemies[i].width, enemies[i].height)) {
                enemies[i].setMode((byte) 40);
            }
        }
    }
    
    /**
     * Every level but 9 reads its rows from layer lev of /initenemy.dat; level 9 uses a built-in
     * grid of one type-15 row and 115 type-14 rows set 20 pixels apart, which gets no position
     * shifts below. Each row is passed whole to Player2.setState.
     */
    public void loadEnemies(byte lev)
    {
        enemies = null;
        spawnData = null;
        if (lev != 9)
            spawnData = loadData("/initenemy.dat")[lev];
        else
            spawnData = new short[][] {
                {20, 228, 15, 0},
                {20, 100, 14, 0},
                {40, 100, 14, 0},
                {60, 100, 14, 0},
                {80, 100, 14, 0},
                {100, 100, 14, 0},
                {120, 100, 14, 0},
                {140, 100, 14, 0},
                {160, 100, 14, 0},
                {180, 100, 14, 0},
                {200, 100, 14, 0},
                {220, 100, 14, 0},
                {240, 100, 14, 0},
                {260, 100, 14, 0},
                {280, 100, 14, 0},
                {300, 100, 14, 0},
                {320, 100, 14, 0},
                {340, 100, 14, 0},
                {20, 120, 14, 0},
                {40, 120, 14, 0},
                {60, 120, 14, 0},
                {80, 120, 14, 0},
                {100, 120, 14, 0},
                {120, 120, 14, 0},
                {140, 120, 14, 0},
                {160, 120, 14, 0},
                {180, 120, 14, 0},
                {200, 120, 14, 0},
                {220, 120, 14, 0},
                {240, 120, 14, 0},
                {260, 120, 14, 0},
                {280, 120, 14, 0},
                {300, 120, 14, 0},
                {320, 120, 14, 0},
                {340, 120, 14, 0},
                {20, 140, 14, 0},
                {40, 140, 14, 0},
                {60, 140, 14, 0},
                {80, 140, 14, 0},
                {100, 140, 14, 0},
                {120, 140, 14, 0},
                {140, 140, 14, 0},
                {160, 140, 14, 0},
                {180, 140, 14, 0},
                {200, 140, 14, 0},
                {220, 140, 14, 0},
                {240, 140, 14, 0},
                {260, 140, 14, 0},
                {280, 140, 14, 0},
                {300, 140, 14, 0},
                {320, 140, 14, 0},
                {340, 140, 14, 0},
                {20, 160, 14, 0},
                {40, 160, 14, 0},
                {60, 160, 14, 0},
                {80, 160, 14, 0},
                {100, 160, 14, 0},
                {120, 160, 14, 0},
                {140, 160, 14, 0},
                {160, 160, 14, 0},
                {180, 160, 14, 0},
                {200, 160, 14, 0},
                {220, 160, 14, 0},
                {240, 160, 14, 0},
                {260, 160, 14, 0},
                {280, 160, 14, 0},
                {300, 160, 14, 0},
                {320, 160, 14, 0},
                {340, 160, 14, 0},
                {20, 180, 14, 0},
                {40, 180, 14, 0},
                {60, 180, 14, 0},
                {80, 180, 14, 0},
                {100, 180, 14, 0},
                {120, 180, 14, 0},
                {140, 180, 14, 0},
                {160, 180, 14, 0},
                {180, 180, 14, 0},
                {200, 180, 14, 0},
                {220, 180, 14, 0},
                {240, 180, 14, 0},
                {260, 180, 14, 0},
                {280, 180, 14, 0},
                {300, 180, 14, 0},
                {320, 180, 14, 0},
                {340, 180, 14, 0},
                {60, 200, 14, 0},
                {80, 200, 14, 0},
                {100, 200, 14, 0},
                {120, 200, 14, 0},
                {140, 200, 14, 0},
                {160, 200, 14, 0},
                {180, 200, 14, 0},
                {200, 200, 14, 0},
                {220, 200, 14, 0},
                {240, 200, 14, 0},
                {260, 200, 14, 0},
                {280, 200, 14, 0},
                {300, 200, 14, 0},
                {320, 200, 14, 0},
                {340, 200, 14, 0},
                {60, 220, 14, 0},
                {80, 220, 14, 0},
                {100, 220, 14, 0},
                {120, 220, 14, 0},
                {140, 220, 14, 0},
                {160, 220, 14, 0},
                {180, 220, 14, 0},
                {200, 220, 14, 0},
                {220, 220, 14, 0},
                {240, 220, 14, 0},
                {260, 220, 14, 0},
                {280, 220, 14, 0},
                {300, 220, 14, 0},
                {320, 220, 14, 0},
                {340, 220, 14, 0}
            };

        if (spawnData != null)
        {
            enemies = new Player2[spawnData.length];     
            for (int i = 0; i < spawnData.length; i++)
            {
                // loadData builds a fresh array on every call, so these in-place shifts never add
                // up over repeated loads.
                if (lev == 1)
                {
                    spawnData[i][0] -= 10; // troca o x
                    spawnData[i][1] += 22; // troca o y
                }
                if (lev == 2 || lev == 3 || lev == 4 || lev == 6 || lev == 8)
                {
                    spawnData[i][1] += 22; // troca o y
                }
                // Level 5 moves every spawn right by 59 and down by 22: a row at 100, 50 ends at
                // 159, 72.
                if (lev == 5)
                {
                    spawnData[i][0] += 59; // troca o x            
                    spawnData[i][1] += 22; // troca o y 
                }
                if (lev == 7)
                {
                    spawnData[i][1] += 22; // troca o y 
                    // On level 7, rows after index 36 end up only 5 below their file position
                    // (plus 22, minus 17).
                    if (i > 36)
                        spawnData[i][1] -= 17; // troca o y
                }
                enemies[i] = new Player2(this);
                enemies[i].setState(spawnData[i]);
            } 
        }
        // Only the Player2 objects are kept after setup.
        spawnData = null;
    }   
    
    public void loadSprites(byte lev)
    {
        if (lev == 20) lev = 8;
        sprites = null;
        layout = null;
        // Levels fall into three groups by their remainder mod 3, each with four spawn points
        // repeated three times; the groups differ only in the third value of each row.
        switch (lev)
        {
            case 0:
            case 3:
            case 6:
                if(layout == null)
                {
                layout = new short[][] {
                    {17, 82,4,0},
                    {60, 123,4,0},
                    {103, 82,4,0},
                    {60, 36,4,0},
                    {17, 82,4,0},
                    {60, 123,4,0},
                    {103, 82,4,0},
                    {60, 36,4,0},
                    {17, 82,4,0},
                    {60, 123,4,0},
                    {103, 82,4,0},
                    {60, 36,4,0}
                };
            }
            break;
            
            case 1:
            case 4:
            case 7:
                if(layout == null)
                {
                layout = new short[][] {
                    {17, 82,2,0},
                    {60, 123,1,0},
                    {103, 82,3,0},
                    {60, 36,0,0},
                    {17, 82,2,0},
                    {60, 123,1,0},
                    {103, 82,3,0},
                    {60, 36,0,0},
                    {17, 82,2,0},
                    {60, 123,1,0},
                    {103, 82,3,0},
                    {60, 36,0,0}
                };
            }
            break;
            
            case 2:
            case 5:
            case 8:
                if(layout == null)
                {
                layout = new short[][] {
                    {17, 82,2,0},
                    {60, 123,4,0},
                    {103, 82,3,0},
                    {60, 36,4,0},
                    {17, 82,2,0},
                    {60, 123,4,0},
                    {103, 82,3,0},
                    {60, 36,4,0},
                    {17, 82,2,0},
                    {60, 123,4,0},
                    {103, 82,3,0},
                    {60, 36,4,0}
                };
            }
            break;
        }
        // Any lev outside 0 to 8 leaves layout null, so sprites stays null after this call.
        if (layout != null)  
        {
            sprites = new Player2[layout.length];
            // Camera.scrollPos + 2 must also be a valid row of Camera.pathNodes.
            for (int i = 0; i < layout.length; i++)
            {
                // place relative to the tile two ahead of the current progress
                if (enemies != null && enemies[selectedIndex].isEnabled)
                {
                    // Sprites move to the path node two ahead of the scroll position only when
                    // enemies exist and the selected one is enabled. Example: a node x of 400,
                    // node y of 700 and offsetY 500 move a row at 17, 82 to 417, 282.
                    layout[i][0] += Camera.pathNodes[Camera.scrollPos + 2][1];
                    layout[i][1] = (short)(layout[i][1] + (short)(Camera.pathNodes[Camera.scrollPos + 2][2] - offsetY));
                }
                sprites[i] = new Player2(this);
                // The literal table is built anew on each call, so the offsets above never add up
                // on a reload.
                sprites[i].setState(layout[i]);
            }
        }
        layout = null;    
    }
    
    /**
     * Effect slots: 0 and 1 position, 2 frame counter, 3 type, 4 chooses the 0 or 1 byte passed to
     * addSpriteBytes, 5 and 6 ring size, 7 and 8 base ring size, 9 colour, 10 draw layer. frameRects and
     * the offset tables are shared statics rewritten for every effect, so they hold only within
     * one iteration. Only the types handled in this switch may be queued.
     */
    public static final void drawEffects(Graphics graphics)
    {
        short tile = -1;
        for (int i = 0; i < effects.size(); i++)
        {
            int[] ef = (int[]) effects.elementAt(i);
            tile = -1;
            byte[] frames = null;
            // Each case sets the frame rects, frame order, offset tables and image used for this
            // effect.
            switch (ef[3])
            {
                case 0:
                    frameRects = new byte[][] { {0,0,35,24}, {35,0,43,33}, {0,33,45,27} };
                    frames = new byte[] {0,1,2};
                    offsetYTable = new byte[] {0,9,9};
                    offsetXAlt = offsetX = new byte[] {0,-4,-5};
                    break;
                    
                case 1:
                    // Colour steps as the ring widens: the later tests overwrite the earlier ones,
                    // so only the last threshold reached sets the colour.
                    if (ef[5] >= 30)
                    {
                        ef[9] = 0x00FFFFFF;
                    }
                    if (ef[5] >= 40)
                    {
                        ef[9] = 0x00ABF873;
                    }
                    if (ef[5] >= 50)
                    {
                        ef[9] = 0x00571CCC;
                    }
                    if (ef[5] >= 60)
                    {
                        ef[9] = 0x002EBDF3;
                    }
                    // Width grows by 2 and height by 1 per call around the base size in slots 7
                    // and 8: with base width 50, a width of 60 moves x 5 to the left, keeping the
                    // ring's horizontal centre in place.
                    SpriteRenderer.addRoundBox(SpriteRenderer.ARC, ((ef[0]+((ef[7] - ef[5])/2)) ), ((ef[1] - (ef[8] - ef[6])/2) ), ef[5], ef[6], 360, 360, false, 17, ef[9], 29);
                    ef[5] += 2;
                    ef[6]++;
                    // A ring started 20 wide is drawn 25 times before it reaches 70 and is
                    // removed.
                    if (ef[5] >= 70)
                    {
                        effects.removeElementAt(i);
                        i--;
                    }
                    continue;
                    
                case 3:
                case 4:
                    frameRects = new byte[][] { {37,41,20,20}, {0,41,36,37}, {0,0,41,36} };
                    frames = new byte[] {1,1,2,2,0,0};
                    offsetYTable = new byte[] {0,0,0,0,-8,0};
                    offsetXAlt = offsetX = new byte[] {0,0,-3,0,10,0};
                    // Types 3 and 4 share frames and offsets and differ only in image: 111 for
                    // type 4 and 80 for type 3.
                    if (ef[3] == 4)
                        tile = 111;
                    else
                        tile = 80;
                    break;
                    
                case 5:
                    frameRects = new byte[][] { {0,0,11,9}, {11,0,18,13}, {29,0,21,17} };
                    frames = new byte[] {0,1,2};
                    offsetYTable = new byte[] {0,0,0};
                    offsetXAlt = offsetX = new byte[] {0,-3,-3};
                    tile = 82;
                    break;
                    
                case 8:
                    frameRects = new byte[][] {{80,0,8,11},{0,0,7,11},{8,0,8,11},{17,0,8,11},{26,0,9,11},{36,0,8,11},{45,0,8,11},{53,0,8,11},{62,0,8,11},{71,0,8,11}};
                    tile = 52;
                    // Type 8 keeps only its counter and is removed once that counter reaches 3.
                    ef[2]++;
                    if (ef[2] >= 3)
                    {
                        effects.removeElementAt(i);
                        i--;
                    }
                    break;
                    
                case 9:
                    frameRects = new byte[][] { {10,1,23,20}, {33,0,24,23}, {57,0,27,22} };
                    frames = new byte[] {1,2,0};
                    offsetYTable = new byte[] {0,1,0};
                    offsetXAlt = offsetX = new byte[] {0,-1,-1};                 
                    tile = 120;
                    break;
                    
                case 12:
                    frameRects = new byte[][] { {0,0,20,20}, {20,3,14,17} };
                    frames = new byte[] {0,1};
                    offsetYTable = new byte[] {0,0};
                    offsetXAlt = offsetX = new byte[] {0,3}; 
                    break;
            }
            
            // Types 1 and 8 are done with; all other types draw one frame below.
            if (ef[3] == 8 || ef[3] == 1)
                continue;
            // Offsets add into the stored position, so an effect drifts by the running sum of its
            // table. Every case assigns offsetX and offsetXAlt the same array, so slot 4 changes
            // only the byte passed to addSpriteBytes, not the drift.
            ef[0] = (ef[0] + (ef[4] == 0 ? offsetX[ef[2]] : offsetXAlt[ef[2]]));
            ef[1] = (ef[1] + offsetYTable[ef[2]]);
            // The frame counter indexes the frame order and both offset tables, so each case keeps
            // those arrays the same length.
            SpriteRenderer.addSpriteBytes(tile, ef[0], ef[1], frameRects[frames[ef[2]]], SpriteRenderer.ANCHOR_BOTTOM_LEFT, (ef[4] == 0) ? (byte) 0 : (byte) 1, ef[10]);
            ef[2]++;
            // The effect ends after its last frame: a type with three frames lives for three
            // calls.
            if (ef[2] == frames.length)
            {
                effects.removeElementAt(i);
                i--;
            }
        }
    }
    
    public static final void addEffect(int x, int y, int type, int flip, int ringWidth, int ringHeight, int layer)
    {
        // slot 2 is the frame counter, slot 9 the colour, slot 10 the draw layer
        int[] effect = new int[] {x, y, 0, type, flip, ringWidth, ringHeight, 50, 30, 16777215, layer};
        effects.addElement(effect);
    }
    
    public static final int isqrt(int n)
    {
        // Newton iteration on n * 10000, scaled back down by 100
        if (n > 0) 
        {
            // The input is scaled by 10000 so the root comes out 100 times larger before the final
            // division. Example n 2: t goes 10000, 5001, 2502, 1254, 634, 332, 196, 149, 141, then
            // stays at 141, which gives 1. For n above 10000 the first step already rises above
            // 10000, so the loop stops at once and 100 is returned; n from 1 to 10000 gives the
            // floor square root. n above 214748 overflows the multiply.
            int t = 10000;
            n *= t;
            int prev;
            do 
            {
                prev = t;
                t = (t + n / t) >> 1;
            } 
            while (t < prev);
            // The loop stops as soon as t no longer falls, and prev holds the last value that did.
            return prev / 100;
        }
        else
            return 0;
    }
    
    /**
     * Only image, position, the chosen rect and layer reach addSpriteBytes. The arc and isAlpha
     * arguments have no effect here.
     */
    public static final void drawFrame(int image, int x, int y, int num, byte[][] frameRects, int arcW, int arcH, int layer, boolean isAlpha)
    {
        SpriteRenderer.addSpriteBytes(image, x, y, frameRects[num], SpriteRenderer.ANCHOR_BOTTOM_LEFT, (byte) 0, layer);
    }
    
    public static final void drawNumber(int num, int x, int y, int img, int spacing, byte[][] cache, int arcW, int arcH, int layer, boolean isAlpha)
    {
        if (num < 0)
            num = 0;
        // Draws the lowest digit at x, then the rest one spacing further left. Example: 305 with
        // spacing 10 puts 5 at x, 0 at x - 10 and 3 at x - 20. A value of 0 still draws a single
        // 0, and negative values are drawn as 0.
        drawFrame(img, x, y, num % 10, cache, arcW, arcH, layer, isAlpha);
        num /= 10;
        if (num > 0)
            drawNumber(num, x - spacing, y, img, spacing, cache, arcW, arcH, layer, isAlpha);
    }
    
    public void deleteStore(boolean isMain)
    {
        { 
            try {
            // The main store holds progress and the other holds the photo slots. Deleting a store
            // that does not exist throws; the exception is printed and the save goes on.
            if (isMain) 
                RecordStore.deleteRecordStore("DLM");
            else
                RecordStore.deleteRecordStore("DLM_pic");
        }
        catch (Exception e) {
            e.printStackTrace();
        }
        }
    }
    
    private void openStore(boolean isMain)
    {
        { 
            try {
            // The true flag creates the store when it is missing. On failure the exception is
            // printed and recordStore keeps whatever it held before.
            if (isMain) 
                recordStore = RecordStore.openRecordStore("DLM", true);
            else
                recordStore = RecordStore.openRecordStore("DLM_pic", true);
        }
            catch (Exception e) {
            e.printStackTrace();
        }
        }
    }
    
    public void saveGame(boolean isMain) throws Exception 
    { 
        // Deleting first leaves a new, empty store, so the one record added below gets ID 1, the
        // ID that loadGame reads.
        deleteStore(isMain);
        openStore(isMain);
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        
        int i = 0;
        
        if (!isMain) 
        {
            // The photo layout is three cursor bytes and then the three slot arrays as raw bytes,
            // each as long as its array.
            dos.writeByte(MainCanvas.cursorA);
            dos.writeByte(MainCanvas.cursorB);
            dos.writeByte(MainCanvas.cursorC);
            for (i = 0; i < 3; i++) 
                dos.write(MainCanvas.slotPhotos[i]);
        } 
        else 
        {
            // The main layout is one byte for level, three ints for the totals, a boolean, four
            // bytes, six booleans and the hero byte, 25 bytes in all; loadGame reads them in this
            // exact order.
            dos.writeByte(level);
            dos.writeInt(totalScoreA);
            dos.writeInt(totalScoreB); 
            dos.writeInt(totalScoreC); 
            dos.writeBoolean(MainCanvas.canEnter);
            dos.writeByte(MainCanvas.lastCharIndex);
            dos.writeByte(Camera.variantA);
            dos.writeByte(Camera.variantB);
            dos.writeByte(Camera.variantC);
            dos.writeBoolean(player.countedLevel0);
            dos.writeBoolean(player.countedLevel1);
            dos.writeBoolean(player.countedLevel2);
            dos.writeBoolean(player.countedLevel3);
            dos.writeBoolean(player.countedLevel4);
            dos.writeBoolean(player.countedLevel5);
            dos.writeByte(player.heroType);
        }
        
        byte[] sb = baos.toByteArray();
        baos.close();
        dos.close();
        
        // The store is closed even when adding the record fails, and the exception still reaches
        // the caller.
        try {
            recordStore.addRecord(sb, 0, sb.length);
        } finally {
            recordStore.closeRecordStore();
        }
        return;
    } 
    
    public boolean loadGame(boolean isMain) {
        openStore(isMain);
        try {
            // Reads record 1, the one saveGame writes into a newly made store.
            ByteArrayInputStream bais = new ByteArrayInputStream(recordStore.getRecord(1));
            DataInputStream dis = new DataInputStream(bais);
            
            int i =0;
            
            if (!isMain) {
                MainCanvas.cursorA = dis.readByte();
                MainCanvas.cursorB = dis.readByte();
                MainCanvas.cursorC = dis.readByte();
                // Photo bytes are read into the existing slot arrays, so those arrays must be as
                // long as when they were saved.
                for (i = 0; i < 3; i++) dis.read(MainCanvas.slotPhotos[i]);
            } else {
                // Fields are set as they are read, so values read before a failure keep their new
                // contents while the rest keep their old ones.
                level = dis.readByte();
                totalScoreA = dis.readInt();
                totalScoreB = dis.readInt();
                totalScoreC = dis.readInt();

                MainCanvas.canEnter = dis.readBoolean();
                MainCanvas.lastCharIndex = dis.readByte();
                Camera.variantA = dis.readByte();
                Camera.variantB = dis.readByte();
                Camera.variantC = dis.readByte();
                player.countedLevel0 = dis.readBoolean();
                player.countedLevel1 = dis.readBoolean();
                player.countedLevel2 = dis.readBoolean();
                player.countedLevel3 = dis.readBoolean();
                player.countedLevel4 = dis.readBoolean();
                player.countedLevel5 = dis.readBoolean();
                player.heroType = dis.readByte();
            }
            
            bais.close();
            dis.close();
            recordStore.closeRecordStore();
            return true;
            
        } catch (Exception e) {
            // Any failure, such as a missing record, ends here: the store is closed if possible
            // and false is returned.
            onStop();
            try {
                recordStore.closeRecordStore();
            } catch (RecordStoreException ex) {
            }
            e.printStackTrace();
            return false;
        }
    }
}
