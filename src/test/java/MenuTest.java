import static org.junit.Assert.*;

import javax.microedition.lcdui.Display;

import org.junit.Test;

public class MenuTest extends GameTest {

    @Test
    public void startsOnMenuContinueWithoutSaveStaysAndExitEnds() throws Throwable {
        if (outside()) return;
        frame();
        assertEquals(0, MainCanvas.currentState);
        assertSame(MainCanvas.instance, Display.getDisplay(GameMIDlet.iInstance).getCurrent());
        key(56); // 继续游戏
        key(53);
        frame();
        assertEquals(0, MainCanvas.currentState);
        key(56);
        key(56);
        key(56); // 退出游戏
        key(53);
        assertNull(GameMIDlet.iInstance);
    }
}
