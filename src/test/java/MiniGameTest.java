/*
 * Plays the mini-game from menu item 2 through a bounce off the walker and a coin payout in steps
 * of 50, then tries pause and the exit prompt. It then walks right and checks that x stays put
 * until game over.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MiniGameTest extends GameTest {

    @Test
    public void theBallBouncesOffTheWalkerCoinsPayAndAMissedBallEndsTheGame() throws Throwable {
        if (outside()) return;
        menu(2);
        playUntil(39, false);
        Player2 ball = GameScreen.enemies[0];
        while (ball.state != 50) {
            frame();
        }
        frame();
        assertEquals(45, GameScreen.player.state);
        int total = GameScreen.totalScoreA;
        while (GameScreen.totalScoreA == total) {
            frame();
        }
        assertEquals(0, (GameScreen.totalScoreA - total) % 50);
        // -6 pauses and any key resumes; -7 opens the exit prompt, and a second -7 returns to the
        // walk.
        key(-6);
        assertEquals(47, MainCanvas.currentState);
        key(Canvas.KEY_NUM2);
        assertEquals(39, MainCanvas.currentState);
        key(-7);
        assertEquals(9, MainCanvas.currentState);
        key(-7);
        assertEquals(39, MainCanvas.currentState);
        while (GameScreen.player.x < 150) {
            if (GameScreen.player.state == 38) {
                // 54 is the key code of 6, pressed again whenever the walker is back in state 38.
                MainCanvas.instance.keyPressed(54);
            }
            frame();
        }
        MainCanvas.instance.keyReleased(54);
        frame();
        int x = GameScreen.player.x;
        playUntil(40, false);
        assertEquals(x, GameScreen.player.x);
        key(Canvas.KEY_NUM5);
        assertEquals(0, MainCanvas.currentState);
    }
}
