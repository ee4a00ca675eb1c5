/*
 * Shows a MainCanvas and drives it from its own thread. The constructor stores the static
 * instance, makes the canvas current and starts the thread, which sleeps iUpdateTime milliseconds
 * and then requests a repaint on each pass. destroyApp clears the thread field so the loop stops.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class GameMIDlet extends MIDlet implements Runnable {

    static GameMIDlet iInstance;
    /**
     * Milliseconds slept between repaints; 100 gives at most about ten repaints a second.
     */
    static short iUpdateTime = 100;
    static int iFrameCount = 0;
    int iTestInt;
    long iTestLong;
    Thread t;
    MainCanvas canvas = new MainCanvas();
    static int iTestByte;

    public GameMIDlet() {
        super();
        iInstance = this;
        t = new Thread(this);
        Display.getDisplay(this).setCurrent(canvas);
        t.start();
    }

    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // Nulling t is what ends the while loop in run after its current pass.
        t = null;
    }

    public static void exitApp() {
        iInstance.destroyApp(true);
        // exitApp needs a constructed instance, and since iInstance is then null, a second call
        // throws NullPointerException.
        iInstance.notifyDestroyed();
        iInstance = null;
    }

    public void run() {
        // Runs until destroyApp; any exception, including an interrupt, is swallowed and
        // looping goes on.
        while (t != null) {
            try {
                // frames are only counted while the canvas is in state 7
                if (MainCanvas.currentState == 7) {
                    iFrameCount++;
                }
                // sleep is static, so despite the instance call it pauses the calling thread,
                // which is this loop's thread.
                this.t.sleep(GameMIDlet.iUpdateTime);
                canvas.repaint();
            } catch (Exception e) {
            }
        }
    }

}
