/*
 * Drives the game with Phone key presses and waits on state numbers, checking Effects.page after
 * each step. Methods run in name order, so test2 carries on from the game test1 left running, with
 * no new start.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The promotion pages through GameCanvas: the title menu's two marked rows, and the confirmation after the last level.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EffectsTest {
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @Test
    public void test1TitleRowsAreMarkedOpenThePagesAndBackReturnsToTheMenu() throws Exception {
        Phone.startAtTitleMenu();
        // The "new" mark stands right-aligned at x 125 beside each of the two rows.
        int markY = GameCanvas.featureAY;
        assertTrue(markY > 0 && GameCanvas.featureBY > markY);
        // The pixels at x 121 and 127 on the first marked row differ, which shows a mark drawn
        // there.
        assertTrue((Phone.screen().getRGB(121, markY) & 0xffffff) != (Phone.screen().getRGB(127, markY) & 0xffffff));
        String[] pages = {"MORE GAMES", "EXTRAS"};
        // Rows 2 and 3 open MORE GAMES and EXTRAS; the right soft key closes each page and clears
        // Effects.page.
        for (int row = 2; row <= 3; row++) {
            Phone.openTitleRow(row);
            assertTrue(Phone.waitState(38));
            assertEquals(pages[row - 2], Effects.page);
            Phone.press(RIGHT_SOFT);
            assertTrue(Phone.waitState(7));
            assertNull(Effects.page);
        }
    }

    @Test
    public void test2AfterTheEndingAndTheAboutScreenTheConfirmationOpensThePage() throws Exception {
        // With stage 2 and selection 9 set before advanceStage, the game reaches state 50; each
        // soft key press then steps to the next state.
        GameCanvas.stageIndex = 2;
        GameCanvas.selectedIndex = 9;
        GameCanvas.advanceStage();
        assertTrue(Phone.waitState(50));
        Phone.press(RIGHT_SOFT);
        assertTrue(Phone.waitState(22));
        Phone.press(RIGHT_SOFT);
        assertTrue(Phone.waitState(43));
        Phone.press(LEFT_SOFT);
        assertTrue(Phone.waitState(38));
        assertEquals("MORE GAMES", Effects.page);
    }
}
