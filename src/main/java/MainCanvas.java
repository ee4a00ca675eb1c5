/*
 * Runs the game as one state machine keyed by currentState, with most of its state in static
 * fields that the tests read and set directly. Each paint clears the 176 by 220 screen, then draws
 * and advances the current state, and keyPressed routes keys by the same state. The menu sets a
 * level and hero and enters loading state 1, which runs engine.startLevel for twelve frames before
 * opening the slide (7) or the mini-game walk (39). From the slide, states 23 and 24 take photos,
 * 28 shows time-up and 30 the score. State 15 advances and saves the level, then returns to the
 * menu.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public class MainCanvas extends Canvas {

    static MainCanvas instance;
    static byte currentState;
    /**
     * frameCounter restarts at 0 with every setState and counts frames within one state, while
     * tickCounter counts every paint; threshold is the round score state 15 needs to advance the
     * level; savedCursor is put back into frameCounter when pause state 47 ends.
     */
    static int frameCounter, tickCounter, passCount, threshold = 5000, savedCursor, lastTrack;
    static byte returnState, lastCharIndex, cursorA, cursorB, cursorC, dialogIndex;
    static byte typedChars, dialogPage, dialogLine, blinkPhase, cursorPhase, choiceIndex;
    static boolean popupVisible, canEnter, cupMoving, confirmNext, coinsAwarded;
    /**
     * Rows are heroType 0 to 2, and each row's six slots are filled in turn by storeShot using
     * cursorA, cursorB or cursorC.
     */
    static byte[][] slotPhotos = new byte[3][6];
    static Font smallFont;
    static String[] menuItems = { "开始游戏", "继续游戏", "小游戏", "游戏教学", "退出游戏" };
    static String[] tutorialTexts = {
            "箭头出现后，按下与它相同方向的数字键：2上 8下 4左 6右 5中。越准时得分越高。",
            "新的箭头正在出现，等它停稳再按键。", "按得太晚就会错过，速度也会变慢。" };
    GameScreen engine;
    MusicPlayer music;

    public MainCanvas() {
        instance = this;
        setFullScreenMode(true);
        smallFont = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        engine = new GameScreen();
        music = new MusicPlayer();
        // The result is not checked; as PhotoTest shows, loadGame(false) brings back the photo
        // slots and their cursors.
        engine.loadGame(false);
        setState((byte) 0);
        music.play(0);
    }

    /**
     * Change state only through here, so frameCounter restarts and the loading bar and the
     * tutorial's first-frame dialog begin fresh.
     */
    static void setState(byte s) {
        currentState = s;
        frameCounter = 0;
    }

    protected void paint(Graphics g) {
        tickCounter++;
        g.setClip(0, 0, 176, 220);
        g.setColor(0);
        g.fillRect(0, 0, 176, 220);
        switch (currentState) {
        case 0:
            for (int i = 0; i < menuItems.length; i++) {
                SpriteRenderer.drawText(g, menuItems[i], 88, 60 + i * 24, Graphics.HCENTER | Graphics.TOP,
                        i == choiceIndex ? 0xffff00 : 0xffffff);
            }
            break;
        case 1:
            // startLevel gets frameCounter 0 to 11, one step per frame; the bar is 10 pixels wide
            // on the first frame and 120 on the twelfth.
            engine.startLevel(frameCounter, GameScreen.level);
            g.setColor(0xffffff);
            g.fillRect(28, 150, 10 * (frameCounter + 1), 6);
            if (++frameCounter > 11) {
                if (GameScreen.level == 9) {
                    GameScreen.player.initGame();
                    music.play(1);
                    setState((byte) 39);
                } else {
                    // the first frame draws before the first tick sets the part window
                    engine.stage.computeRange();
                    music.play(2 + GameScreen.player.heroType);
                    setState((byte) 7);
                }
            }
            break;
        case 7:
            engine.paint(g);
            GameScreen.drawPopups(g);
            if (GameScreen.player.state == 23) {
                GameScreen.player.updateParticles(g);
            }
            drawQueue(g);
            GameScreen.drawTrail(g);
            engine.tick();
            // On the eleventh slide tick, a player still in state 0 takes the state stored in the
            // first path node.
            if (GameScreen.tickCount == 11 && GameScreen.player.state == 0) {
                GameScreen.player.changeState((byte) Camera.pathNodes[0][2]);
            }
            break;
        case 23:
            Camera.runCountdown();
            drawQueue(g);
            break;
        case 24:
            engine.stage.runIntro();
            drawQueue(g);
            break;
        case 28:
            engine.paint(g);
            drawQueue(g);
            drawCaption(g, "时间到");
            break;
        case 30:
            engine.paint(g);
            GameScreen.player.paintScore(g);
            drawQueue(g);
            break;
        case 15:
            // This state lasts one frame. A score of at least threshold moves only levels below 8
            // up by one, and heroType follows as level / 3, so reaching level 3 switches to hero 1
            // and level 6 to hero 2.
            if (GameScreen.roundScore >= threshold && GameScreen.level < 8) {
                GameScreen.level++;
                GameScreen.player.heroType = (byte) (GameScreen.level / 3);
            }
            // The mini-game (9) and tutorial (20) levels skip the save, and a failed save is only
            // printed, so the menu is reached either way.
            if (GameScreen.level <= 8) {
                try {
                    engine.saveGame(true);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
            toMenu();
            break;
        case 39:
            GameScreen.player.updateWalk();
            engine.updateEnemies();
            GameScreen.checkEnemyHits();
            drawWalkScene(g);
            break;
        case 40:
            drawWalkScene(g);
            drawCaption(g, "游戏结束");
            int total = GameScreen.player.heroType == 0 ? GameScreen.totalScoreA
                    : GameScreen.player.heroType == 1 ? GameScreen.totalScoreB : GameScreen.totalScoreC;
            SpriteRenderer.drawText(g, String.valueOf(total), 88, 100 + smallFont.getHeight(),
                    Graphics.HCENTER | Graphics.TOP, 0);
            break;
        case 9:
            drawWalkScene(g);
            drawCaption(g, "退出小游戏？ 5:是");
            break;
        case 47:
            drawWalkScene(g);
            drawCaption(g, "暂停");
            break;
        case 53:
            if (frameCounter++ == 0) {
                GameScreen.openDialog(Player2.stateCode);
            }
            engine.paint(g);
            drawQueue(g);
            String text = tutorialTexts[dialogIndex];
            if (typedChars < text.length()) {
                typedChars++;
            }
            drawTextBox(g, text.substring(0, typedChars));
            break;
        }
    }

    protected void keyPressed(int k) {
        switch (currentState) {
        case 0:
            // Adding length - 1 steps the cursor up with wrap-around, so from item 0 it moves to
            // item 4.
            if (k == KEY_NUM2 || k == -1) {
                choiceIndex = (byte) ((choiceIndex + menuItems.length - 1) % menuItems.length);
            } else if (k == KEY_NUM8 || k == -2) {
                choiceIndex = (byte) ((choiceIndex + 1) % menuItems.length);
            } else if (k == KEY_NUM5 || k == -5) {
                chooseMenuItem();
            }
            break;
        case 7:
            engine.handleKey(k);
            break;
        case 23:
            if (k == KEY_NUM5) {
                // The shot is the frame count of the photo state when 5 is pressed; storeShot
                // files it in the current hero's next slot, and the store is saved before the
                // slide goes on.
                lastTrack = frameCounter;
                switch (GameScreen.player.heroType) {
                case 0:
                    cursorA = storeShot(0, cursorA);
                    break;
                case 1:
                    cursorB = storeShot(1, cursorB);
                    break;
                default:
                    cursorC = storeShot(2, cursorC);
                    break;
                }
                try {
                    engine.saveGame(false);
                } catch (Exception e) {
                    e.printStackTrace();
                }
                setState((byte) 24);
            }
            break;
        case 28:
            setState((byte) 15);
            break;
        case 39:
            GameScreen.player.onMenuKey(k);
            break;
        case 40:
            toMenu();
            break;
        case 9:
            if (k == KEY_NUM5) {
                toMenu();
            } else if (k == -7) {
                setState(returnState);
            }
            break;
        case 47:
            // setState zeroes frameCounter, so savedCursor must be restored after it for the
            // paused state to resume its count.
            setState(returnState);
            frameCounter = savedCursor;
            break;
        case 53:
            // The first key only finishes the typing; after that, a number key 2, 4, 5, 6 or 8, or
            // a code from -1 to -5, closes the box, returns to the slide and is also passed to the
            // player, so one press grades the waiting target.
            if (typedChars < tutorialTexts[dialogIndex].length()) {
                typedChars = (byte) tutorialTexts[dialogIndex].length();
            } else if (k == KEY_NUM2 || k == KEY_NUM4 || k == KEY_NUM5 || k == KEY_NUM6 || k == KEY_NUM8
                    || (k <= -1 && k >= -5)) {
                popupVisible = false;
                setState((byte) 7);
                GameScreen.player.handleKey(k);
            }
            break;
        }
    }

    protected void keyReleased(int k) {
        if (currentState == 39) {
            engine.retry();
        }
    }

    void chooseMenuItem() {
        switch (choiceIndex) {
        case 0:
            GameScreen.level = 0;
            GameScreen.player.heroType = 0;
            setState((byte) 1);
            break;
        case 1:
            if (engine.loadGame(true)) {
                setState((byte) 1);
            }
            break;
        case 2:
            GameScreen.level = 9;
            setState((byte) 1);
            break;
        case 3:
            GameScreen.level = 20;
            GameScreen.player.heroType = 2;
            setState((byte) 1);
            break;
        case 4:
            GameMIDlet.exitApp();
            break;
        }
    }

    void toMenu() {
        music.play(0);
        setState((byte) 0);
    }

    static byte storeShot(int hero, byte cursor) {
        // The cast keeps only the low byte of lastTrack, so 300 is stored as 44; the returned
        // cursor wraps from 5 to 0, so the seventh shot overwrites the first.
        slotPhotos[hero][cursor] = (byte) lastTrack;
        return (byte) ((cursor + 1) % 6);
    }

    /**
     * The mini-game scene: the camera keeps y 100 and follows the walker in x.
     */
    void drawWalkScene(Graphics g) {
        Camera.cameraX = Math.max(0, GameScreen.player.x - 82);
        Camera.cameraY = 100;
        Camera.drawFrame(g);
        Camera.drawScrolling(132, 100, 40, 0);
        Camera.drawDecorations();
        GameScreen.player.drawFrame();
        engine.drawEnemies(g);
        GameScreen.drawEffects(g);
        drawQueue(g);
    }

    /**
     * Draws the queued entries by layer; equal layers keep their queue order.
     */
    static void drawQueue(Graphics g) {
        // This is an insertion sort over the first ringHead entries of the ring itself, and the
        // strict > stops at an equal layer, so ids queued with layers 2, 1, 2 draw as the layer-1
        // id first and then both layer-2 ids in queue order.
        int[] order = SpriteRenderer.eventRing;
        for (int i = 1; i < SpriteRenderer.ringHead; i++) {
            int id = order[i];
            int j = i - 1;
            while (j >= 0 && SpriteRenderer.layers[order[j]] > SpriteRenderer.layers[id]) {
                order[j + 1] = order[j];
                j--;
            }
            order[j + 1] = id;
        }
        for (int i = 0; i < SpriteRenderer.ringHead; i++) {
            SpriteRenderer.drawEntry(g, order[i]);
        }
        // Emptying the queue means each entry is drawn once, and the next frame queues afresh.
        SpriteRenderer.ringHead = 0;
    }

    static void drawCaption(Graphics g, String text) {
        g.setColor(0xffffff);
        g.fillRect(0, 92, 176, 2 * smallFont.getHeight() + 12);
        SpriteRenderer.drawText(g, text, 88, 96, Graphics.HCENTER | Graphics.TOP, 0);
    }

    static void drawTextBox(Graphics g, String text) {
        g.setColor(0xffffff);
        g.fillRect(8, 140, 160, 72);
        int y = 144;
        int start = 0;
        // Lines wrap greedily: when the next character would push a line past 152 pixels, which is
        // the 160-wide box less 4 on each side, the line is drawn without that character and the
        // next line starts at it. Testing i == text.length() first keeps substringWidth inside the
        // string, and empty text draws only the box.
        for (int i = 1; i <= text.length(); i++) {
            if (i == text.length() || smallFont.substringWidth(text, start, i + 1 - start) > 152) {
                SpriteRenderer.drawText(g, text.substring(start, i), 12, y, Graphics.LEFT | Graphics.TOP, 0);
                y += smallFont.getHeight();
                start = i;
            }
        }
    }
}
