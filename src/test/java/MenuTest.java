/*
 * Checks that the game opens on the menu as the current display, that 继续游戏 without a save keeps
 * the menu, and that 退出游戏 clears GameMIDlet.iInstance.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;

import org.junit.Test;

public class MenuTest extends GameTest {

    @Test
    public void startsOnMenuContinueWithoutSaveStaysAndExitEnds() throws Throwable {
        if (outside()) return;
        frame();
        assertEquals(0, MainCanvas.currentState);
        assertSame(MainCanvas.instance, Display.getDisplay(GameMIDlet.iInstance).getCurrent());
        key(Canvas.KEY_NUM8); // 继续游戏
        key(Canvas.KEY_NUM5);
        frame();
        assertEquals(0, MainCanvas.currentState);
        key(Canvas.KEY_NUM8);
        key(Canvas.KEY_NUM8);
        key(Canvas.KEY_NUM8); // 退出游戏
        key(Canvas.KEY_NUM5);
        assertNull(GameMIDlet.iInstance);
    }
}
