/*
 * Plays level 0 through MainCanvas and GameScreen to check scoring. It covers a winning run that
 * saves level 1, the dialogIndex, speed and points given by press timing and by a wrong key, the
 * kind 9 jet, the loop payout, and time running out.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class StageTest extends GameTest {

    @Test
    public void rightKeysEndOnTheScorePanelSaveTheNextLevelAndContinueRestoresIt() throws Throwable {
        if (outside()) return;
        menu(0);
        playUntil(30, true);
        assertTrue(GameScreen.roundScore >= MainCanvas.threshold);
        int wins = GameView.totalWins;
        // Passing state 15 moves level 0 to 1 and adds a win; heroType stays 0, since 1 / 3 is 0.
        playUntil(0, false);
        assertEquals(wins + 1, GameView.totalWins);
        assertEquals(1, GameScreen.level);
        int total = GameScreen.totalScoreA;
        assertTrue(total > 0);
        // what a restart leaves, with the hero the tutorial sets
        GameScreen.level = 0;
        GameScreen.player.heroType = 2;
        GameScreen.totalScoreA = 0;
        // Continue loads the save back over these values and goes straight to loading.
        menu(1);
        assertEquals(1, MainCanvas.currentState);
        assertEquals(1, GameScreen.level);
        assertEquals(0, GameScreen.player.heroType);
        assertEquals(total, GameScreen.totalScoreA);
        playUntil(0, false);
    }

    @Test
    public void gradingWindowsAndTheWaterJet() throws Throwable {
        if (outside()) return;
        menu(0);
        GameView girl = GameScreen.player;
        playUntil(7, false);
        Player2[] targets = GameScreen.enemies;
        int window = girl.timingWindow;
        // A press at once gives dialogIndex 3, speed 10 and 1000 points; at window + 4 ticks it
        // adds 650 with dialogIndex 2, and at window + 8 it adds 400 with dialogIndex 1 and speed
        // 9.
        hitAt(0, 0);
        assertEquals(3, girl.dialogIndex);
        assertEquals(10, GameView.moveSpeed);
        assertEquals(40, targets[0].state);
        assertEquals(1000, GameScreen.baseScore);
        int before = GameScreen.roundScore;
        hitAt(1, window + 4);
        assertEquals(2, girl.dialogIndex);
        assertEquals(1650, GameScreen.baseScore);
        assertTrue(GameScreen.roundScore >= before + 650);
        hitAt(2, window + 8);
        assertEquals(1, girl.dialogIndex);
        assertEquals(9, GameView.moveSpeed);
        assertEquals(2050, GameScreen.baseScore);
        assertEquals(37, targets[3].state);
        while (waitingTarget() != targets[3]) {
            play(false);
        }
        // (kind + 1) % 5 always picks a different key, even for kinds 4 and 5, which share key 5
        // and get 2 and 8; the wrong key gives dialogIndex 4, speed 5 and no points.
        key(KEYS[(targets[3].kind + 1) % 5]);
        assertEquals(4, girl.dialogIndex);
        assertEquals(5, GameView.moveSpeed);
        assertEquals(39, targets[3].state);
        assertEquals(2050, GameScreen.baseScore);
        assertEquals(5, targets[4].kind);
        // Hitting the kind 5 target starts the gauge, puts target 5 in state 41 and moves the
        // selection on to 6.
        hitAt(4, 0);
        assertEquals(41, targets[5].state);
        assertTrue(girl.gaugeActive);
        assertEquals(6, GameScreen.selectedIndex);
        // the jet of kind 9 starts every segment 11 above the target, one step of (-6, 6) out
        while (GameScreen.chainStage < 3) {
            play(false);
        }
        assertEquals(9, targets[5].kind);
        assertEquals(targets[5].y - 11 + 6 * GameScreen.stepCountD, GameScreen.chainSegD[0][1]);
        while (!GameScreen.finished) {
            play(false);
        }
        assertEquals(38, targets[5].state);
        while (GameScreen.selectedIndex == 6) {
            play(false);
        }
        assertEquals(6, girl.dialogIndex);
        assertEquals(39, targets[6].state);
        assertEquals(5, GameView.moveSpeed);
        playUntil(0, false);
    }

    /** Waits until target i waits for its key with at least index ticks gone, then presses it. */
    void hitAt(int i, int index) {
        Player2 target = GameScreen.enemies[i];
        while (waitingTarget() != target || target.index < index) {
            play(false);
        }
        key(KEYS[target.kind]);
    }

    @Test
    public void theLoopPaysOutItsHitsAndItsTargetsSitOnTheLoop() throws Throwable {
        if (outside()) return;
        menu(0);
        GameView girl = GameScreen.player;
        while (!girl.onLoopPath) {
            play(false);
        }
        // A node whose first entry is -1 is the loop; its targets lie in the 140 by 140 square
        // starting at its second and third entries.
        short[] loop = Camera.pathNodes[Camera.scrollPos + 2];
        assertEquals(-1, loop[0]);
        for (int i = 0; i < GameScreen.sprites.length; i++) {
            assertTrue(GameScreen.sprites[i].x >= loop[1] && GameScreen.sprites[i].x <= loop[1] + 140);
            assertTrue(GameScreen.sprites[i].y >= loop[2] && GameScreen.sprites[i].y <= loop[2] + 140);
        }
        int payout = 0;
        int base = 0;
        while (girl.onLoopPath) {
            Player2 target = waitingTarget();
            if (target != null) {
                key(KEYS[target.kind]);
            }
            // These values are taken before each frame, so the frame that leaves the loop must add
            // exactly the last comboTimer * 1000 + bonus.
            payout = GameScreen.comboTimer * 1000 + GameScreen.bonus;
            base = GameScreen.baseScore;
            frame();
        }
        assertTrue(payout >= 1000);
        assertEquals(base + payout, GameScreen.baseScore);
        assertEquals(0, GameScreen.comboTimer);
        playUntil(0, false);
    }

    @Test
    public void timeUpEndsTheLevelWithoutTheScorePanel() throws Throwable {
        if (outside()) return;
        menu(0);
        playUntil(7, false);
        while (GameScreen.tickCount < 20) {
            play(false);
        }
        // With countdown at 1, the time ends on the next frame; any key then enters state 15,
        // whose single frame returns to the menu.
        GameScreen.countdown = 1;
        frame();
        assertEquals(28, MainCanvas.currentState);
        key(Canvas.KEY_NUM2);
        assertEquals(15, MainCanvas.currentState);
        frame();
        assertEquals(0, MainCanvas.currentState);
        assertEquals(0, GameScreen.level);
    }
}
