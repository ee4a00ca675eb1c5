/*
 * Slides each campaign level 0 to 8 with no key pressed, from loading to the score panel, and
 * checks the final player state, the path index, and that the loop was entered and left.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class LevelDataTest extends GameTest {

    @Test
    public void everyLevelSlidesThroughBothPhotoPointsAndTheLoopIntoThePool() throws Throwable {
        if (outside()) return;
        for (byte level = 0; level <= 8; level++) {
            GameScreen.level = level;
            MainCanvas.setState((byte) 1);
            int loopEntry = -1;
            boolean loopLeft = false;
            while (MainCanvas.currentState != 30) {
                frame();
                if (GameScreen.player.onLoopPath && loopEntry < 0) {
                    loopEntry = Camera.scrollPos;
                }
                if (loopEntry >= 0 && !loopLeft && !GameScreen.player.onLoopPath) {
                    // The loop only counts as left once the player is off it, loopStep is back at
                    // 0 and the scroll is at least five past the entry.
                    loopLeft = GameScreen.player.loopStep == 0 && Camera.scrollPos >= loopEntry + 5;
                }
            }
            assertEquals("level " + level, 30, MainCanvas.currentState);
            assertEquals("level " + level, 23, GameScreen.player.state);
            assertEquals("level " + level, 2, Camera.pathIndex);
            assertTrue("level " + level, loopLeft);
            playUntil(0, false);
        }
    }
}
