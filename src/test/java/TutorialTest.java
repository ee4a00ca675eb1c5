/*
 * Runs the tutorial from menu item 3 to its first dialog. It checks that the first key only
 * completes the text, that the second closes it and grades the target, and that level 20 remains
 * on return to the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TutorialTest extends GameTest {

    @Test
    public void theTutorialStopsAtItsFirstTargetAndItsKeyGradesIt() throws Throwable {
        if (outside()) return;
        menu(3);
        playUntil(53, false);
        frame();
        assertEquals(0, MainCanvas.dialogIndex);
        assertTrue(MainCanvas.popupVisible);
        Player2 target = GameScreen.enemies[0];
        assertEquals(0, target.state);
        key(KEYS[target.kind]);
        assertEquals(53, MainCanvas.currentState);
        key(KEYS[target.kind]);
        assertEquals(7, MainCanvas.currentState);
        assertFalse(MainCanvas.popupVisible);
        assertEquals(40, target.state);
        assertEquals(2, GameScreen.player.dialogIndex);
        playUntil(0, false);
        assertEquals(20, GameScreen.level);
    }
}
