/*
 * Checks the save record against the SaveLayout offsets, edits it, writes it back and restarts the
 * MIDlet to see the edits in GameCanvas. It then hides the canvas behind a Form to check that
 * frames stop. Methods run in name order: test2 continues on the MIDlet test1 restarted.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Saving to "SampleApp" and reading it back at the next start; the MIDlet hidden and shown again.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameBaseSaveTest {
    /**
     * Two presses of key -5, waiting for state 6 and then state 7, bring the game back to the
     * title.
     */
    static void toTitle() throws Exception {
        Phone.press(-5);
        assertTrue(Phone.waitState(6));
        Phone.press(-5);
        assertTrue(Phone.waitState(7));
    }

    @Test
    public void test1ProgressIsSavedAndReadBackAtTheNextStart() throws Exception {
        Phone.start();
        assertTrue(Phone.waitState(5));
        byte[] record = GameBase.readRecord("SampleApp");
        // Bytes 5 and 6 are the first two owned flags, after the 5 settings bytes.
        assertEquals(SaveLayout.recordSize, record.length);
        assertEquals(1, record[5]);
        assertEquals(0, record[6]);
        assertEquals(3, record[SaveLayout.statsOffset + 1]);
        assertEquals(1, record[3]);
        Phone.press(-2);
        toTitle();
        assertEquals(1, GameBase.readRecord("SampleApp")[1]);
        record[6] = 1;
        // Scores are little-endian 16-bit values: 1234 goes in as its low byte, then its high
        // byte, and comes back as levelScores[0] equal to 1234.
        record[SaveLayout.scoresOffset] = (byte) 1234;
        record[SaveLayout.scoresOffset + 1] = (byte) (1234 >> 8);
        record[3] = 0;
        GameBase.writeRecord("SampleApp", record);
        GameBase.shutdown();
        // Polls until frameCounter stays unchanged over 300 ms, so the old loop has stopped before
        // startApp runs again.
        int frames;
        do {
            frames = GameBase.frameCounter;
            Thread.sleep(300);
        } while (frames != GameBase.frameCounter);
        // gameManager is cleared before startApp, as on a first start.
        GloftCAOF.gameManager = null;
        GloftCAOF.instance.startApp();
        assertTrue(Phone.waitState(5));
        assertEquals(1, GameCanvas.levelOwned[1]);
        assertEquals(1234, GameCanvas.levelScores[0]);
        assertFalse(GameCanvas.beginnerMode);
        toTitle();
        Phone.press(-2);
        assertEquals(1, GameCanvas.menuIndex[0]);
        Phone.press(-1);
    }

    @Test
    public void test2HiddenThePhonePausesShownAgainItRedrawsWhole() throws Exception {
        Phone.press(-2);
        Phone.press(-2);
        assertEquals(2, GameCanvas.menuIndex[0]);
        Display display = Display.getDisplay(GloftCAOF.instance);
        Displayable canvas = display.getCurrent();
        display.setCurrent(new Form("Call"));
        Thread.sleep(300);
        // Showing another Displayable hides the canvas: wasInterrupted becomes set and
        // frameCounter stops advancing.
        assertTrue(GameBase.wasInterrupted);
        int frames = GameBase.frameCounter;
        Thread.sleep(300);
        assertEquals(frames, GameBase.frameCounter);
        display.setCurrent(canvas);
        Phone.frames(3);
        // Shown again, the menu selection is back at 0 and pixel (2, 2) reads 0x301038, so the
        // screen was drawn anew.
        assertEquals(0, GameCanvas.menuIndex[0]);
        assertEquals(0x301038, Phone.screen().getRGB(2, 2) & 0xffffff);
    }
}
