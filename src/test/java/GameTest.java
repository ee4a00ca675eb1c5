import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

/**
 * Runs each test method inside the MIDlet's own class loader on the emulator's event thread (see
 * Emulator), so no repaint from GameMIDlet's thread comes between a test's frames and key presses. A test method begins with
 * {@code if (outside()) return;} and then drives the game as a user: keys to
 * MainCanvas.instance, frames through repaint and serviceRepaints.
 */
public abstract class GameTest {
    /** Keys for target kinds 0 to 5: 2 up, 8 down, 4 left, 6 right, 5 centre. */
    static final int[] KEYS = { Canvas.KEY_NUM2, Canvas.KEY_NUM8, Canvas.KEY_NUM4, Canvas.KEY_NUM6,
            Canvas.KEY_NUM5, Canvas.KEY_NUM5 };
    private int frames;

    protected boolean outside() throws Throwable {
        if (getClass().getClassLoader() != ClassLoader.getSystemClassLoader()) {
            return false;
        }
        Emulator.run(getClass().getName(), new Throwable().getStackTrace()[1].getMethodName());
        return true;
    }

    void frame() {
        assertTrue("frame budget", ++frames < 20000);
        MainCanvas.instance.repaint();
        MainCanvas.instance.serviceRepaints();
        // the emulator only prints what paint throws: a queue that ran over stands past its end
        assertTrue("draw queue overflow", SpriteRenderer.ringHead < SpriteRenderer.RING_SIZE);
    }

    /** One frame; with hit, a target waiting in the slide first gets its key. */
    void play(boolean hit) {
        Player2 target = waitingTarget();
        if (hit && target != null && MainCanvas.currentState == 7) {
            key(KEYS[target.kind]);
        }
        frame();
    }

    void playUntil(int state, boolean hit) {
        while (MainCanvas.currentState != state) {
            play(hit);
        }
    }

    /** The selected target (a loop target while on the loop) when it waits for its key. */
    static Player2 waitingTarget() {
        Player2 target = GameScreen.player.onLoopPath ? GameScreen.sprites[GameScreen.activeIndex]
                : GameScreen.enemies == null ? null : GameScreen.enemies[GameScreen.selectedIndex];
        return target != null && target.state == 0 ? target : null;
    }

    /** From the menu: moves the cursor to item and chooses it. */
    static void menu(int item) {
        while (MainCanvas.choiceIndex != item) {
            key(Canvas.KEY_NUM8);
        }
        key(Canvas.KEY_NUM5);
    }

    static void key(int keyCode) {
        MainCanvas.instance.keyPressed(keyCode);
        MainCanvas.instance.keyReleased(keyCode);
    }
}
