/*
 * Takes a photo at the first photo stop of a new game and checks that it lands in hero 0's first
 * slot, that the photo state resumes at the same frame count, and that loadGame(false) restores
 * it.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class PhotoTest extends GameTest {

    @Test
    public void aShotAtAPhotoPointIsStoredAndTheSlideGoesOn() throws Throwable {
        if (outside()) return;
        menu(0);
        playUntil(23, false);
        // After five frames, frameCounter and so the recorded shot are above 0.
        for (int i = 0; i < 5; i++) {
            frame();
        }
        key(Canvas.KEY_NUM5);
        assertEquals(24, MainCanvas.currentState);
        int shot = MainCanvas.lastTrack;
        assertTrue(shot > 0);
        assertEquals(shot, MainCanvas.slotPhotos[0][0]);
        assertEquals(1, MainCanvas.cursorA);
        playUntil(23, false);
        assertEquals(shot, MainCanvas.frameCounter);
        playUntil(7, false);
        // a fresh start's photo store
        MainCanvas.slotPhotos = new byte[3][6];
        MainCanvas.cursorA = 0;
        assertTrue(MainCanvas.instance.engine.loadGame(false));
        assertEquals(shot, MainCanvas.slotPhotos[0][0]);
        assertEquals(1, MainCanvas.cursorA);
        playUntil(0, false);
    }
}
