import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The engine's jobs through GloftCAOF and GameCanvas, on one phone: boot, then the title menu's screens, exit last.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameBaseTest {
    /**
     * MIDP game-action codes; digit keys are sent as their character codes 48-57, so 53 is the 5
     * key.
     */
    static final int UP = -1, DOWN = -2, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @Test
    public void test1BootShowsSplashLoadingSoundQuestionPressFiveThenTitle() throws Exception {
        Phone.start();
        assertTrue(Phone.waitState(3));
        // Three frames let state 3's screen be drawn before its corner pixel is compared.
        Phone.frames(3);
        assertEquals(0x101848, Phone.screen().getRGB(2, 2) & 0xffffff);
        assertEquals("Enable sound?", GameBase.getText(12));
        assertTrue(Phone.waitState(5));
        // In state 5, the bottom of the menu stack holds menu 8, the sound question.
        assertEquals(8, GameCanvas.menuStack[0]);
        // Row 0 is the answer startAtTitleMenu takes with FIRE alone, so DOWN marks the row that
        // sets soundOn.
        Phone.press(DOWN);
        Phone.press(FIRE);
        assertTrue(GameCanvas.soundOn);
        assertTrue(Phone.waitState(6));
        // The left soft key is not an answer in state 6; the state must stay 6.
        Phone.press(LEFT_SOFT);
        assertEquals(6, GameBase.gameState);
        assertEquals(0x103818, Phone.screen().getRGB(2, 2) & 0xffffff);
        Phone.press(53);
        assertTrue(Phone.waitState(7));
        Phone.frames(2);
        assertEquals(0, GameCanvas.menuIndex[0]);
    }

    /**
     * Sorts before the TitleMenu test ("K" < "T"), so it runs second, straight after boot.
     */
    @Test
    public void test2KeysATapWithinAFrameCountsAHeldKeyStepsOnceDigitsMove() throws Exception {
        org.microemu.DisplayAccess phone = org.microemu.MIDletBridge.getMIDletAccess(GloftCAOF.instance).getDisplayAccess();
        // A press and release inside one frame must still be seen: one DOWN takes row 0 to row 2,
        // passing over row 1 as every move here does.
        phone.keyPressed(DOWN);
        phone.keyReleased(DOWN);
        Phone.frames(3);
        assertEquals(2, GameCanvas.menuIndex[0]);
        // Digit 8 acts as DOWN once per press: held for 12 frames it moves only from row 2 to row
        // 3, with no repeat.
        phone.keyPressed(56);
        Phone.frames(12);
        phone.keyReleased(56);
        Phone.frames(2);
        assertEquals(3, GameCanvas.menuIndex[0]);
        // Digit 2 acts as UP: from 3 to 2, then to 0, skipping row 1.
        Phone.press(50);
        Phone.press(50);
        assertEquals(0, GameCanvas.menuIndex[0]);
    }

    @Test
    public void test2TitleMenuMovesOpensGoesBackAndTakesTheSecretCode() throws Exception {
        Phone.press(DOWN);
        assertEquals(2, GameCanvas.menuIndex[0]);
        Phone.press(UP);
        assertEquals(0, GameCanvas.menuIndex[0]);
        // UP from the first row wraps to the last, row 7.
        Phone.press(UP);
        assertEquals(7, GameCanvas.menuIndex[0]);
        Phone.press(DOWN);
        Phone.openTitleRow(4);
        assertEquals(17, GameBase.gameState);
        Phone.press(RIGHT_SOFT);
        assertEquals(7, GameBase.gameState);
        // The left soft key opens the marked row, still row 4, just as FIRE does.
        Phone.press(LEFT_SOFT);
        assertEquals(17, GameBase.gameState);
        Phone.press(RIGHT_SOFT);
        // The code 1-9-7-3 typed on the title menu flips unlockedAll. The prior value is read
        // first, so the check holds whichever way it started.
        boolean unlocked = GameCanvas.unlockedAll;
        Phone.press(49);
        Phone.press(57);
        Phone.press(55);
        Phone.press(51);
        assertEquals(!unlocked, GameCanvas.unlockedAll);
        assertEquals(7, GameBase.gameState);
    }

    @Test
    public void test3OptionsTurnSoundOffAndOn() throws Exception {
        Phone.openTitleRow(4);
        boolean sound = GameCanvas.soundOn;
        // FIRE on the options screen toggles sound without leaving state 17; a second press
        // restores it.
        Phone.press(FIRE);
        assertEquals(!sound, GameCanvas.soundOn);
        assertEquals(17, GameBase.gameState);
        Phone.press(FIRE);
        assertEquals(sound, GameCanvas.soundOn);
        Phone.press(RIGHT_SOFT);
        assertEquals(7, GameBase.gameState);
    }

    @Test
    public void test4HelpTurnsItsPagesAndGoesBack() throws Exception {
        Phone.openTitleRow(5);
        assertEquals(21, GameBase.gameState);
        Phone.frames(2);
        // Two entries per line, four per page, rounded up: a lineCount of 24 gives 12 entries and
        // (12 + 3) / 4 = 3 pages.
        int pages = ((GameCanvas.lineCount >> 1) + 3) / 4;
        assertTrue("help pages: " + pages, pages >= 3);
        for (int page = 1; page <= pages; page++) {
            Phone.press(LEFT_SOFT);
            // Each left soft key turns one page and wraps after the last; with 3 pages it reads 1,
            // 2, 0.
            assertEquals(page % pages, GameCanvas.helpPage);
        }
        // This leaves helpPage at 1, so the check after going back shows that leaving help resets
        // the page to 0.
        Phone.press(LEFT_SOFT);
        Phone.press(RIGHT_SOFT);
        assertEquals(7, GameBase.gameState);
        assertEquals(0, GameCanvas.helpPage);
    }

    @Test
    public void test5AboutScrollsTheVersionedTextAndGoesBack() throws Exception {
        Phone.openTitleRow(6);
        assertEquals(22, GameBase.gameState);
        int scroll = GameCanvas.scrollOffset;
        Phone.frames(5);
        assertTrue(GameCanvas.scrollOffset > scroll);
        // The about text must carry its version line with the X.X.X marker replaced.
        assertTrue(GameCanvas.aboutBody, GameCanvas.aboutBody.indexOf("Version 1.0.0\n") > 0);
        assertFalse(GameCanvas.aboutBody.indexOf("X.X.X") >= 0);
        Phone.press(RIGHT_SOFT);
        assertEquals(7, GameBase.gameState);
    }

    @Test
    public void test6ExitAsksNoReturnsYesEndsTheMidlet() throws Exception {
        Phone.openTitleRow(7);
        assertEquals(23, GameBase.gameState);
        // FIRE takes the exit question's first row, which returns to the title menu.
        Phone.press(FIRE);
        assertEquals(7, GameBase.gameState);
        Phone.openTitleRow(7);
        Phone.press(DOWN);
        Phone.press(FIRE);
        Phone.frames(1);
        // Once state -1 is reached the loop must be stopped: the frame counter may not move over
        // half a second.
        int frames = GameBase.frameCounter;
        Thread.sleep(500);
        assertEquals(-1, GameBase.gameState);
        assertEquals(frames, GameBase.frameCounter);
    }
}
