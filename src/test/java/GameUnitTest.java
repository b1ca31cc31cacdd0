/*
 * Plays the levels on one MIDlet booted once to the title menu. Tests run in name order, so test5
 * runs fifth and test7, which exits, runs last. The helpers work in the game's 8-bit fixed point
 * (pixels shifted left by 8). They start a level by setting the level-select fields and state 13
 * directly, find spawned units by type, place the player, and sample screen pixels. Each test then
 * sends keys through Phone and waits for frames or states before checking GameCanvas, GameUnit and
 * GameBase static fields. Progress fields such as levelSlots, levelScores and levelOwned carry
 * over between tests; some tests set them first.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The levels' jobs through GloftCAOF and GameCanvas on one phone: new game, level select, loading, play, finish, pause (exit last).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GameUnitTest {
    /**
     * MIDP game-action key codes, as Phone.press expects them.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @BeforeClass
    public static void boot() throws Exception {
        // Boots once for all tests, answering no to sound.
        Phone.startAtTitleMenu();
    }

    /**
     * Gives separate press and release calls, so a key can be held for a set number of frames
     * instead of Phone.press's fixed 200 ms.
     */
    static org.microemu.DisplayAccess phone() {
        return org.microemu.MIDletBridge.getMIDletAccess(GloftCAOF.instance).getDisplayAccess();
    }

    /**
     * Holds the key for the given frames, then waits two more frames so the release is handled
     * before the caller checks anything.
     */
    static void hold(int code, int frames) throws Exception {
        phone().keyPressed(code);
        Phone.frames(frames);
        phone().keyReleased(code);
        Phone.frames(2);
    }

    // Marks a row of the menu shown and opens it.
    static void choose(int row) throws Exception {
        // Reads the marked row of the menu on top of the stack; it relies on DOWN wrapping to
        // reach a row above the current one.
        while (GameCanvas.menuIndex[GameCanvas.stackDepth] != row) {
            Phone.press(DOWN);
        }
        Phone.press(FIRE);
    }

    // Opens a level as the level select does, and waits until it is played (its opening transition over).
    static void startLevel(int index) throws Exception {
        GameCanvas.selectedIndex = index;
        // Three levels per stage: index 4 gives stage 1, and index 9 gives stage 2.
        GameCanvas.stageIndex = index < 3 ? 0 : index < 6 ? 1 : 2;
        // Clearing savedState makes the level start from its beginning rather than a checkpoint.
        // The script flag and load progress are reset so loading in state 13 runs from step 0 to
        // play in state 14.
        GameCanvas.savedState = null;
        GameCanvas.scriptActive = false;
        GameCanvas.loadProgress = 0;
        GameBase.gameState = 13;
        assertTrue(Phone.waitState(14));
        waitPlay();
    }

    static void waitPlay() throws Exception {
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                // A transitionType of 0 means the opening transition is over. The wait times out
                // after 5 s without failing.
                return GameCanvas.transitionType == 0;
            }
        }, 5000);
        Phone.frames(2);
    }

    static GameUnit unit(int type, int index) {
        for (int at = 0; at < GameUnit.spawnList.size(); at++) {
            GameUnit unit = (GameUnit) GameUnit.spawnList.elementAt(at);
            // The && means index counts down only on units of the wanted type: unit(2, 1) skips
            // the first type-2 unit and returns the second. It returns null when there are fewer.
            if (unit.params[0] == type && index-- == 0) {
                return unit;
            }
        }
        return null;
    }

    // Puts the player's feet at (x, y) pixels, and lets it settle there.
    static void place(int x, int y) throws Exception {
        // Pixels go to fixed point: 100 px becomes 25600.
        GameUnit.player.setPosition(x << 8, y << 8);
        Phone.frames(2);
        // If after two frames the player is more than 12 px from where it was put, it is placed
        // again, with no limit on retries.
        if (Math.abs(GameUnit.player.x - (x << 8)) > 12 << 8) {
            place(x, y);
        }
    }

    static int pixel(int x, int y) {
        // The mask drops alpha so colours compare as plain 24-bit RGB.
        return Phone.screen().getRGB(x, y) & 0xffffff;
    }

    static int litPixels(int left, int top, int width, int height) {
        int lit = 0;
        for (int y = top; y < top + height; y++) {
            for (int x = left; x < left + width; x++) {
                // Counts every pixel of the rectangle that is not black.
                lit += pixel(x, y) != 0 ? 1 : 0;
            }
        }
        return lit;
    }

    @Test
    public void test1Job1NewGameShowsTheStoryThenLevelOneWithItsIntroLaterAsksFirst() throws Exception {
        // FIRE on the first title row starts a new game: state 50 shows story text 105 and the
        // right soft key skips it.
        Phone.press(FIRE);
        assertTrue(Phone.waitState(50));
        assertEquals(105, GameCanvas.storyTextId);
        Phone.press(RIGHT_SOFT);
        assertTrue(Phone.waitState(14));
        assertEquals(0, GameCanvas.selectedIndex);
        assertTrue(GameCanvas.scriptActive);
        assertTrue(GameCanvas.currentScript == GameCanvas.scriptA);
        int x = GameUnit.player.x;
        GameUnit enemy = (GameUnit) GameUnit.enemyList.elementAt(0);
        int enemyX = enemy.x;
        // While level 0's intro script runs, holding RIGHT moves neither the player nor the first
        // enemy.
        hold(RIGHT, 6);
        assertEquals(x, GameUnit.player.x);
        assertEquals(enemyX, enemy.x);
        // The right soft key ends the script, after which RIGHT moves the player.
        Phone.press(RIGHT_SOFT);
        assertFalse(GameCanvas.scriptActive);
        hold(RIGHT, 6);
        assertTrue(GameUnit.player.x > x);
        Phone.press(LEFT_SOFT);
        assertEquals(30, GameBase.gameState);
        // Pause row 4 leads to state 32, whose row 1 returns to the title menu.
        choose(4);
        assertEquals(32, GameBase.gameState);
        choose(1);
        assertTrue(Phone.waitState(7));
        Phone.frames(3);
        // With progress saved, new game first shows menu state 8. Its prompt is the text whose id
        // is column 2 of the top menu's menuTable row.
        Phone.press(FIRE);
        Phone.frames(3);
        assertEquals(8, GameBase.gameState);
        assertEquals("Erase progress?", GameBase.getText(GameCanvas.menuTable[GameCanvas.menuStack[GameCanvas.stackDepth]][2]));
        Phone.press(RIGHT_SOFT);
        assertTrue(Phone.waitState(7));
    }

    @Test
    public void test2Job2LevelSelectMovesOverOpenLevelsAndStagesShowsBestScoresAndStars() throws Exception {
        // Opens level 1, sets a best score for level 0 and sets levelSlots[0] to 1 before the
        // screen is drawn, so that screen can be compared later.
        GameCanvas.levelOwned[1] = 1;
        GameCanvas.levelScores[0] = 340;
        GameCanvas.levelSlots[0] = 1;
        choose(1);
        assertTrue(Phone.waitState(12));
        Phone.frames(3);
        assertEquals(0, GameCanvas.selectedIndex);
        // Saves the 48x20 area at (40, 140) as drawn with levelSlots[0] at 1.
        int[] twoStars = Phone.screen().getRGB(40, 140, 48, 20, null, 0, 48);
        Phone.press(DOWN);
        assertEquals(1, GameCanvas.selectedIndex);
        // Only levels 0 and 1 are open, so DOWN from level 1 wraps to level 0.
        Phone.press(DOWN);
        assertEquals(0, GameCanvas.selectedIndex);
        Phone.press(RIGHT);
        // Stage 1 holds no open level, so RIGHT then LEFT leaves stage 0 marked.
        Phone.press(LEFT);
        assertEquals(0, GameCanvas.stageIndex);
        GameCanvas.levelSlots[0] = 3;
        // DOWN then UP redraws level 0 with levelSlots[0] now 3. More than 5 pixels of the saved
        // area must change.
        Phone.press(DOWN);
        Phone.press(UP);
        int differing = 0;
        for (int y = 0; y < 20; y++) {
            for (int x = 0; x < 48; x++) {
                differing += twoStars[y * 48 + x] != Phone.screen().getRGB(40 + x, 140 + y) ? 1 : 0;
            }
        }
        assertTrue(differing > 5);
        Phone.press(RIGHT_SOFT);
        assertTrue(Phone.waitState(7));
    }

    @Test
    public void test3Job3LoadingALevelShowsProgressThenTheFieldWithTheHud() throws Exception {
        choose(1);
        assertTrue(Phone.waitState(12));
        Phone.press(FIRE);
        // Tallies each load step 1-10 seen while polling every 20 ms. At least five of steps 1-9
        // must be seen, so loading is drawn over several frames, not in one.
        final int[] seen = new int[11];
        Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                if (GameBase.gameState == 13 && GameCanvas.loadProgress > 0 && GameCanvas.loadProgress < 11) {
                    seen[GameCanvas.loadProgress]++;
                }
                return GameBase.gameState == 14;
            }
        }, 10000);
        int steps = 0;
        for (int step = 1; step < 10; step++) {
            steps += seen[step] > 0 ? 1 : 0;
        }
        assertTrue(steps >= 5);
        Phone.frames(20);
        // After 20 frames the HUD colour shows at (64, 10), the player starts with health 3, and
        // the field below is drawn.
        assertEquals(GameCanvas.hudColor, pixel(64, 10));
        assertEquals(3, GameUnit.player.health);
        // The level's stats[1] starts as the playerStats[1] count, which drops by one on each
        // death later in test4.
        assertEquals(GameCanvas.playerStats[1], GameUnit.stats[1]);
        assertTrue(pixel(64, 100) != 0);
    }

    @Test
    public void test4Job4PlayMoveJumpCollectGetHurtLoseLivesBackToTheCheckpointThenGameOver() throws Exception {
        startLevel(0);
        GameUnit player = GameUnit.player;
        int x = player.x;
        hold(RIGHT, 4);
        assertTrue(player.x > x);
        // UP jumps: within 3 frames the feet rise above 120 px, and 30 frames later they are back
        // on the ground at 128 px.
        phone().keyPressed(UP);
        Phone.frames(3);
        phone().keyReleased(UP);
        assertTrue(player.y < 120 << 8);
        Phone.frames(30);
        assertEquals(128 << 8, player.y);
        // Saves the 28x20 score area at the top right so a redraw after collecting can be
        // detected.
        int[] score = Phone.screen().getRGB(100, 0, 28, 20, null, 0, 28);
        // The ledge at (100, 96): walking right along it collects at least two items, and the
        // player stays at 96 px.
        place(100, 96);
        hold(RIGHT, 14);
        assertTrue(GameUnit.stats[2] >= 2);
        assertEquals(96 << 8, player.y);
        int changed = 0;
        for (int at = 0; at < score.length; at++) {
            changed += score[at] != Phone.screen().getRGB(100 + at % 28, at / 28) ? 1 : 0;
        }
        assertTrue(changed > 0);
        // The companion must have followed to within 40 px.
        assertTrue(Math.abs(GameUnit.companion.x - player.x) < 40 << 8);
        place(150, 64);
        // Touching the first type-7 unit sets levelSlots[0] to 2, stores the unit's defId in
        // levelSlots[5] and sets stats[4] to 2.
        GameUnit secret = unit(7, 0);
        hold(RIGHT, 5);
        assertEquals(2, GameCanvas.levelSlots[0]);
        assertEquals(secret.defId, GameCanvas.levelSlots[5]);
        assertEquals(2, GameUnit.stats[4]);
        GameUnit enemy = unit(2, 0);
        // Putting the player on the first type-2 unit costs one point of health, 3 to 2.
        place(enemy.x >> 8, 128);
        assertEquals(2, player.health);
        GameUnit checkpoint = unit(8, 0);
        // Walking into the first type-8 unit from 20 px to its left sets its state to 1. Its defId
        // is then kept in savedState at index levelSlots.length + 8.
        place((checkpoint.x >> 8) - 20, 128);
        hold(RIGHT, 4);
        assertEquals(1, checkpoint.state);
        assertEquals(checkpoint.defId, GameCanvas.savedState[GameCanvas.levelSlots.length + 8]);
        int checkpointX = checkpoint.x;
        Phone.frames(16);
        // With health 1, a second hit kills. The player comes back with health 3 in state 14, near
        // the checkpoint, with the count in both playerStats[1] and stats[1] down from 3 to 2.
        player.health = 1;
        place(enemy.x >> 8, 128);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return GameUnit.player != null && GameUnit.player.health == 3 && GameBase.gameState == 14;
            }
        }, 10000));
        assertEquals(2, GameCanvas.playerStats[1]);
        assertEquals(2, GameUnit.stats[1]);
        assertTrue(Math.abs(GameUnit.player.x - checkpointX) < 24 << 8);
        // With the count at 1, the next death leads to state 15. Its screen lights a text band and
        // leaves the lower part black.
        GameCanvas.playerStats[1] = 1;
        GameUnit.player.health = 1;
        waitPlay();
        place(unit(2, 0).x >> 8, 128);
        assertTrue(Phone.waitState(15));
        Phone.frames(2);
        assertEquals(0, GameCanvas.playerStats[1]);
        assertTrue(litPixels(20, 66, 88, 14) > 20);
        assertEquals(0, litPixels(0, 100, 128, 40));
        assertTrue(Phone.waitState(7));
        // Back on the title menu the count is 3 again.
        assertEquals(3, GameCanvas.playerStats[1]);
    }

    @Test
    public void test6Job6FinishingALevelShowsTheResultKeepsTheBestOpensTheNextEndsTheGame() throws Exception {
        // Clears the best score and locks level 1 so that finishing must set both again.
        GameCanvas.levelScores[0] = 0;
        GameCanvas.levelOwned[1] = 0;
        startLevel(0);
        place(100, 96);
        hold(RIGHT, 14);
        // From 500 px, walking right reaches the level's end and state 16.
        place(500, 128);
        hold(RIGHT, 30);
        assertTrue(Phone.waitState(16));
        int score = GameUnit.stats[2];
        assertTrue(score >= 2);
        assertEquals(1, GameUnit.bonusPoints);
        assertEquals(1, GameUnit.collectedItems);
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.resultActive;
            }
        }, 10000));
        Phone.frames(3);
        // For example, a score of 2, one bonus point, levelSlots[0] at 3 and one item gives (2 +
        // 50) * 10 + 0 + 200 = 720. The same total must be the level's new best.
        int total = (score + GameUnit.bonusPoints * 50) * 10 + (3 - GameCanvas.levelSlots[0]) * 100 + GameUnit.collectedItems * 200;
        assertEquals(total, GameCanvas.resultTotal);
        assertEquals(total, GameCanvas.levelScores[0]);
        // FIRE on the result goes straight to level 1, now open.
        Phone.press(FIRE);
        assertTrue(Phone.waitState(14));
        assertEquals(1, GameCanvas.selectedIndex);
        assertEquals(1, GameCanvas.levelOwned[1]);
        waitPlay();
        // The type-9 unit ends a level: reaching it from 20 px to its left shows the result.
        GameUnit exit = unit(9, 0);
        place((exit.x >> 8) - 20, 128);
        hold(RIGHT, 3);
        assertTrue(Phone.waitState(16));
        assertTrue(Phone.waitFor(new Phone.Condition() {
            public boolean holds() {
                return GameCanvas.resultActive;
            }
        }, 10000));
        // The right soft key returns to the title instead, after level 2 has been opened.
        Phone.press(RIGHT_SOFT);
        assertTrue(Phone.waitState(7));
        assertEquals(1, GameCanvas.levelOwned[2]);
        // Finishing level 9 shows story text 106 in state 50, not a result.
        startLevel(9);
        exit = unit(9, 0);
        place((exit.x >> 8) - 20, 128);
        hold(RIGHT, 3);
        assertTrue(Phone.waitState(50));
        assertEquals(106, GameCanvas.storyTextId);
        assertTrue(GameBase.getText(106).indexOf("king") >= 0);
    }

    @Test
    public void test7Job5PauseResumesRestartsTogglesSoundHelpsQuitsAndExits() throws Exception {
        startLevel(1);
        hold(RIGHT, 6);
        Phone.press(LEFT_SOFT);
        assertEquals(30, GameBase.gameState);
        int x = GameUnit.player.x;
        // Pause row 0 resumes with the player where it was.
        choose(0);
        assertTrue(Phone.waitState(14));
        assertEquals(x, GameUnit.player.x);
        Phone.press(LEFT_SOFT);
        // Pause row 1 asks in state 26; its row 1 restarts the level, putting the player at x = 24
        // px.
        choose(1);
        assertEquals(26, GameBase.gameState);
        choose(1);
        assertTrue(Phone.waitState(14));
        waitPlay();
        assertEquals(24 << 8, GameUnit.player.x);
        Phone.press(LEFT_SOFT);
        boolean sound = GameCanvas.soundOn;
        // Pause row 2 toggles sound without leaving the pause menu; row 3 opens help, and the
        // right soft key returns to the pause menu.
        choose(2);
        assertEquals(!sound, GameCanvas.soundOn);
        assertEquals(30, GameBase.gameState);
        choose(3);
        assertEquals(21, GameBase.gameState);
        Phone.press(RIGHT_SOFT);
        assertEquals(30, GameBase.gameState);
        // Pause row 4 followed by row 1 quits to the title menu. Row 5 asks in state 23, whose row
        // 1 ends the MIDlet, so this test runs last.
        choose(4);
        choose(1);
        assertTrue(Phone.waitState(7));
        startLevel(1);
        Phone.press(LEFT_SOFT);
        choose(5);
        assertEquals(23, GameBase.gameState);
        choose(1);
        assertEquals(-1, GameBase.gameState);
    }

    @Test
    public void test5RulesEdgesPlatformsAndPitsHoldUnitsAndAFoundSecretIsNeverGivenAgain() throws Exception {
        // Both slots are set as after a secret is found, for the later checks that it is not given
        // again.
        GameCanvas.levelSlots[0] = 2;
        GameCanvas.levelSlots[5] = 3;
        startLevel(0);
        GameUnit player = GameUnit.player;
        hold(LEFT, 8);
        // Holding LEFT from the start stops the player at x = 6 px.
        assertEquals(6 << 8, player.x);
        place(100, 128);
        int lowest = 128;
        // Holding UP under the ledge for 30 frames jumps above 90 px and lands on the ledge at 96
        // px.
        phone().keyPressed(UP);
        for (int frame = 0; frame < 30; frame++) {
            Phone.frames(1);
            lowest = Math.min(lowest, player.y >> 8);
        }
        phone().keyReleased(UP);
        Phone.frames(20);
        assertTrue(lowest < 90);
        assertEquals(96 << 8, player.y);
        GameUnit walker = unit(2, 0);
        // A walker put at 330 px must stay on the ground at 128 px and never pass 352 px.
        walker.setPosition(330 << 8, 128 << 8);
        int farthest = 0;
        for (int frame = 0; frame < 30; frame++) {
            Phone.frames(1);
            farthest = Math.max(farthest, walker.x >> 8);
            assertEquals(128 << 8, walker.y);
        }
        assertTrue(farthest < 352 && walker.x < 340 << 8);
        place(150, 64);
        // With levelSlots[5] already 3, the secret near (150, 64) leaves levelSlots[0] at 2.
        hold(RIGHT, 6);
        assertEquals(2, GameCanvas.levelSlots[0]);
        place(550, 64);
        // The other secret, near (550, 64), still counts: levelSlots[0] drops to 1 and
        // levelSlots[3] becomes 4, while slot 5 keeps 3.
        hold(RIGHT, 6);
        assertEquals(1, GameCanvas.levelSlots[0]);
        assertEquals(4, GameCanvas.levelSlots[3]);
        assertEquals(3, GameCanvas.levelSlots[5]);
        startLevel(1);
        // Stands the player 16 px above level 1's first type-18 unit. After 6 frames the unit has
        // moved, the player's feet are still 16 px above it, and the player's x has moved with it
        // to within 2 px.
        GameUnit platform = unit(18, 0);
        place(platform.x >> 8, (platform.y >> 8) - 16);
        int x = GameUnit.player.x;
        int platformX = platform.x;
        Phone.frames(6);
        assertEquals(platform.y - (16 << 8), GameUnit.player.y);
        assertTrue(platform.x != platformX);
        assertTrue(Math.abs(GameUnit.player.x - x - (platform.x - platformX)) <= 2 << 8);
    }
}
