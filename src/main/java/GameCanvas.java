/*
 * Runs a small-screen game's front end as a per-frame state machine. updateGame advances the
 * timing, then switches on the shared static gameState to the splash, menu, loading, play, result,
 * story and online leaderboard screens; each draws one frame and may set the next state. Menus
 * come from menuTable rows walked through a ten-deep stack (menuStack, menuIndex, stackDepth), and
 * most menu states call handleMenuInput, which returns the state of any entry entered this frame.
 * Level changes pass through state 13, where drawLevelLoading runs runLoadStep once per frame:
 * negative unload steps up to 0, then load steps up to 10. Progress lives in one byte record
 * (saveGame, loadGame), while an int snapshot carries unit positions across a level reload.
 */
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends GameBase {
    /**
     * State to enter once a load sequence started at a negative step climbs back to step 0 in
     * drawLevelLoading. -1 means none, and in that case reaching step 0 sets gameState to -1,
     * which shuts sound down.
     */
    static int pendingMode = -1;
    static int mapWidth;
    static int mapHeight;
    /**
     * Data of the third map layer read in runLoadStep step 2. Unlike the first two layers it is
     * not handed to SoundPlayer but kept here; step -2 drops it.
     */
    static byte[] collisionMap;
    static Hashtable imageCache = new Hashtable();
    static Hashtable defTable = new Hashtable();
    /**
     * Unit definitions for the current level, each a short array with its id at index 1 and its
     * type at index 0. prepareLoad allocates 250 slots, and defCount counts those filled by
     * loadDefs plus the three added in step 3.
     */
    static short[][] unitDefs;
    static int defCount;
    /**
     * Next id for definitions built in code instead of read from pack data; step 3 restarts it at
     * 8192 on every load.
     */
    static int nextDefId;
    /**
     * Stage number 0 to 2. Level select shows three levels per stage, so a level index is
     * stageIndex * 3 plus its row; stage 2 has a fourth row, level 9.
     */
    static int stageIndex;
    /**
     * Level index 0 to 11. It picks the score, the star count, the save slot, the stage script
     * and, in step 2, which level pack is opened.
     */
    static int selectedIndex;
    /**
     * 0 means no transition; 1 and 2 pick the direction of the current effect (1 uncovers the
     * screen, 2 covers it).
     */
    static int transitionType;
    /**
     * Effect used by the transition: 0 fade, 1 iris around the player, 2 sliding stripes.
     */
    static int transitionPhase;
    /**
     * Iris radius or stripe offset in pixels, stepped by updateTransition.
     */
    static int transitionPos;
    /**
     * Alpha from 0 to 255 of the full-screen overlay drawn in fade phase 0; fadeColor gives its
     * RGB.
     */
    static int fadeAlpha;
    static int fadeColor;
    public static byte[] dataA;
    public static byte[] dataB;
    public static Image splashImage;
    public static Image backgroundImage;
    public static Sprite mainSprite;
    /**
     * Number of 83 ms ticks that updateTiming consumed this frame.
     */
    static int frameCount;
    static int elapsedSeconds;
    static int tickStep;
    /**
     * Milliseconds not yet turned into whole ticks.
     */
    static int tickAccumulator;
    /**
     * Last held key and the time its repeat window started; a window is restarted after more than
     * 300 ms.
     */
    static int lastTimerValue;
    static long lastTimerTime;
    static long introStartTime;
    /**
     * Set by resetGame and cleared when the intro story ends. While set, entries with state 9
     * (level select) are hidden and state 8 goes straight to the intro story.
     */
    static boolean beginnerMode;
    static boolean bonusFlag;
    /**
     * Per-level records of slotStride shorts. The first is a count 'used' from 0 to slotDefault,
     * and the other six are three value pairs. saveGame stores only the pairs from position 'used'
     * up, so a record whose count equals slotDefault stores no pairs.
     */
    public static short[] levelSlots;
    public static short levelCount = 12;
    /**
     * One byte per level; a nonzero value unlocks it in level select unless unlockedAll overrides.
     * resetGame unlocks only level 0.
     */
    public static byte[] levelOwned = new byte[levelCount];
    /**
     * Five stat bytes saved in the record. Index 1 is reset to 3 by resetGame and by
     * drawWaitScreen once it drops to zero or below.
     */
    public static byte[] playerStats = new byte[5];
    public static byte[] extraBytes = new byte[SaveLayout.extraSize];
    /**
     * Best result total per level. drawEquationRow raises it only when a new total is higher, and
     * it is saved as two bytes, low byte first.
     */
    public static short[] levelScores = new short[levelCount];
    /**
     * Number of value pairs per level record; the record is 1 + 2 * 3 = 7 shorts, which is
     * slotStride.
     */
    public static short slotDefault = 3;
    public static short slotStride = 7;
    static boolean featureA = false;
    static boolean featureB = false;
    /**
     * Screen y of the last drawn feature entries, where handleMenuInput puts the pointer icon; -20
     * keeps the icon off screen before the first draw.
     */
    static int featureAY = -20;
    static int featureBY = -20;
    static boolean soundOn;
    /**
     * Track last started on channel 0, or -1 after stopSound. playSound uses it to avoid
     * restarting music that is still playing.
     */
    private static int lastSoundIndex = -1;
    /**
     * Set by onPause during a stage script; drawStageIntro resumes channel 0 and clears it.
     */
    static boolean resumeMusicPending = false;
    /**
     * Text ids of the soft key labels; -1 hides a label.
     */
    int softKeyLeft;
    int softKeyRight;
    /**
     * Vertical distance between menu entries, recomputed on each menu repaint.
     */
    public static int rowSpacing = 10;
    static Image pointerImage = null;
    /**
     * Depth of the current menu in menuStack and menuIndex. Both arrays hold 10 entries, and
     * handleMenuInput takes a push only while stackDepth is below 10.
     */
    static int stackDepth = 0;
    /**
     * menuTable row shown at each depth; index 0 is the root row.
     */
    static int[] menuStack;
    /**
     * Cursor position among the children of the row at each depth.
     */
    static int[] menuIndex;
    // Key sequence that toggles unlockedAll.
    static int[] secretCode = {7, 15, 13, 9};
    /**
     * Number of consecutive secretCode keys matched so far.
     */
    static int secretPos;
    /**
     * While set, level select treats every level as unlocked and shows the stage arrows.
     */
    static boolean unlockedAll;
    /**
     * Row 16 of menuTable, the row for state 33 (handleSoundMenu), with children 11 and 12.
     */
    static final byte[] soundRow = {33, 13, 13, 0, 2, 11, 12};
    // Each row: game state, label text, header text, left and right soft key, then child row indices.
    static final byte[][] menuTable;
    static final int[] scriptA;
    static final int[] scriptB;
    static final int[] scriptC;
    static final int[] scriptD;
    static final int[] scriptE;
    /**
     * 0 normally. While above 0, updateGame blanks the screen and counts up; once past 1 it resets
     * to 0 and requests a full HUD redraw. drawBuffer skips the snapshot while it is nonzero.
     */
    private static byte fadeState;
    /**
     * Off-screen image, screen-sized unless taken from SoundPlayer, that menus and results draw
     * into; drawBuffer copies it to the screen.
     */
    static Image snapshotImage;
    /**
     * Graphics that menus draw on: the snapshot's Graphics normally, or the screen's mainGraphics
     * after enterMode opens the in-game overlay.
     */
    private static Graphics drawTarget;
    public static int arrowLeftX;
    public static int arrowRightX;
    /**
     * Screen y of the highlighted menu entry plus 2, where the cursor animation is drawn.
     */
    public static int highlightY;
    /**
     * Asks the overlay menu to clear its area to black before the next repaint.
     */
    static boolean clearPending;
    /**
     * Asks for the overlay panel to be repainted; it is also set on every push and pop.
     */
    static boolean needsBackdrop;
    /**
     * True while menus are drawn over the paused game (entered by enterMode). Layout, drawing
     * target, and music resume all switch on it.
     */
    static boolean overlayMode;
    /**
     * Current screen must be repainted; input handlers set it and painters clear it.
     */
    static boolean needsRedraw;
    /**
     * Current runLoadStep step: negative while unloading, 1 to 9 while loading, 10 when the level
     * is ready.
     */
    static int loadProgress;
    /**
     * Stored in record byte 0. openEffectsPage passes values 0 to 6 through as the Effects option.
     */
    static int selectedSlot;
    boolean hasSaveData;
    boolean firstLaunch = true;
    /**
     * Time in milliseconds at which the splash screen ends.
     */
    long splashDeadline;
    /**
     * Score at the last saveSnapshot; restoreSnapshot puts it back together with the player.
     */
    static int savedScore;
    /**
     * For each key index, the Effects page that drawEffectsPage selects while that key is down.
     */
    static int[] effectsKeys;
    /**
     * Four-line page shown by drawHelpScreen.
     */
    public static int helpPage;
    /**
     * Screen y of the last three lines beginning with '<' or '(' in drawWrappedBlock, stored
     * ring-wise modulo 3.
     */
    public static int[] markerY;
    public static String helpText;
    /**
     * Pixels the about text has scrolled; it wraps to 0 after the whole text has passed.
     */
    public static int scrollOffset;
    /**
     * Count of '^' line breaks in the about text, used for the scroll wrap.
     */
    public static int aboutLines;
    public static String aboutBody;
    public static String aboutSource;
    /**
     * Eight-line page of the story text.
     */
    private static int storyPage;
    /**
     * Text id of the story. 105 is the beginner intro, whose end starts level 0; any other id ends
     * in the about screen.
     */
    static int storyTextId;
    private static String storyText;
    /**
     * Marks that the about screen was reached from a story, which changes its soft keys and what
     * back does.
     */
    static boolean fromStory;
    /**
     * Start time that drawWaitScreen compares against.
     */
    static long waitStart;
    /**
     * Step 0, 1 or 2 of the level result screen.
     */
    public static int resultPhase;
    /**
     * Sum of the three row totals on the result screen.
     */
    public static int resultTotal;
    /**
     * Pixels the total lines have scrolled up; it grows by 8 each frame while resultDone is false.
     */
    public static int resultScroll;
    public static boolean resultDone;
    /**
     * Set once the grand total has scrolled into place. It enables result input and moves
     * drawEquationRow's drawing to the off-screen buffer.
     */
    static boolean resultActive;
    /**
     * True while a stage dialogue script plays; the player is held still and the pause key is
     * ignored.
     */
    static boolean scriptActive;
    /**
     * Bits asking for parts of the status bar to be redrawn: 8 the frame and icons, 2 the hearts,
     * 1 the score. drawGameField clears them after drawing, and 15 asks for everything.
     */
    static byte hudFlags;
    /**
     * Set when state 16 is reached through the load screen, so phase 2 of the result screen
     * animates the rows until the total is in place.
     */
    static boolean resultPending;
    /**
     * Active script: a sequence of (text id, side) pairs.
     */
    static int[] currentScript;
    /**
     * Even index of the current pair in currentScript.
     */
    static int scriptIndex;
    /**
     * Current script text with '^' turned into newlines; null forces a rebuild from currentScript.
     */
    static String scriptText;
    /**
     * Number of two-line pages of the current text already shown.
     */
    static byte scriptTicks;
    static byte savedStat;
    static Image pressFiveImage;
    /**
     * Key codes that drawLoadingScreen compares with lastKeyCode; there is one entry.
     */
    static byte[] keyCodes;
    /**
     * Sprite slots, 22 at start and 57 after step 0, so that stage tilesets fit at slot tileset +
     * 50. Slot 3 is shared with mainSprite and survives step -5.
     */
    static Sprite[] sprites;
    /**
     * Pack path passed to loadPack by drawLoadingScreen, step 1 and openMenu.
     */
    static String pendingResource;
    /**
     * When set, text uses the device font in a paletteColors color instead of a sprite font.
     */
    static boolean colorMode;
    /**
     * Font used by drawText and measureText; layout widths are measured with it.
     */
    static Sprite activeSprite;
    static int[] paletteColors;
    static Sprite menuSprite;
    static Sprite textSprite;
    static boolean textDone;
    /**
     * Created the first time the online option is selected or registration starts.
     */
    public static LeaderboardClient leaderboard;
    /**
     * Text ids of the two choices on the online options screen.
     */
    private final int[] optionTexts = {90, 91};
    public static final int[] menuTexts;
    public static int menuCount;
    public static final int[] rankTexts;
    public static final int rankCount;
    /**
     * When set, textEntry clears the screen before drawing.
     */
    boolean textRedraw = true;
    /**
     * Multi-tap letter shown but not yet committed; '\0' when there is none.
     */
    char pendingChar = '\0';
    String typedText = "";
    /**
     * Digit 0 to 9 of the last key used for text entry.
     */
    int lastKey = 0;
    /**
     * Position of pendingChar within its keyLetters row.
     */
    byte keyCycleIndex = 0;
    /**
     * Time of the last text entry key press; a second press of the same digit within 1000 ms
     * cycles the letter.
     */
    long keyCycleTime = 0L;
    static final char[][] keyLetters;
    /**
     * Cursor on the online main menu.
     */
    public int menuCursor = 0;
    /**
     * Online screen shown by drawOnlineScreen. handleScreenInput turns -1 into a return to
     * gameplay state 14.
     */
    public static int screenId;
    /**
     * Step of a request screen: 0 sends, 1 polls, 2 dispatches on the status, 3 shows the result.
     */
    public static int subState;
    public static int optionIndex;
    /**
     * Highlighted row of the rankings list, counted from the top, 0 to rankCount - 1.
     */
    public static int rankCursor;
    public static int lastInput;
    /**
     * Last status read from the leaderboard client; -1 means the request is still pending.
     */
    public static int requestStatus;
    /**
     * Pairs of (start, end) character positions, one pair per wrapped line; -2, -2 marks an empty
     * line. 280 entries give room for 140 lines.
     */
    public static short[] lineRanges;
    /**
     * Pixel width of each wrapped line by line number; only layoutText writes it.
     */
    public static short[] lineWidths;
    /**
     * Entries used in lineRanges, which is twice the number of lines; readers halve it with / 2 or
     * >> 1.
     */
    public static int lineCount;
    /**
     * Text last laid out. The same string skips relayout, even if the width or font changed.
     */
    public static String wrapSource;
    /**
     * Separator positions filled by Sprite.splitAt; 150 entries each for line breaks and word
     * breaks.
     */
    static int[] lineBreaks;
    static int[] wordBreaks;
    /**
     * When 0 or more, limits how many characters are drawn past the start of the first visible
     * line, for a typed-out effect; -1 draws everything.
     */
    static int scrollLimit;
    /**
     * Frames left for each of eight popups, set by showPopup and counted down by drawStatusBar.
     */
    static int[] popupTimers;
    static int[] popupFrames;
    /**
     * Fill color of the status bar, set per stage by startLevel.
     */
    public static int hudColor;
    /**
     * Scratch space for drawNumber; at most 16 digits fit.
     */
    static int[] digitBuffer;
    /**
     * Bit mask of sprite slots that step 5 loads; loadDefs adds each definition's sprite bit.
     */
    public static long usedSprites;
    /**
     * Checkpoint written by saveSnapshot and applied by restoreSnapshot when a level starts; null
     * means there is none.
     */
    static int[] savedState;
    static final int stateSize;

    static {
        menuTable = new byte[][]{{7, 28, -1, 0, -1, 32, 35, 6, 3, 2, 4, 5, 7}, {12, 42, 42, 0, 2, 23, 24, 25, 26, 27},
                {17, 32, 32, 0, 2, 16, 9, 10}, {20, 31}, {21, 33, 33, 4, 2}, {22, 35, 35, -1, 2}, {19, 30},
                {23, 37, 23, 0, 2, 11, 12}, {5, 13, 12, 0, -1, 11, 12}, {2, 9}, {24, 57, 27, 0, 2, 11, 12}, {28, 7},
                {29, 6}, {30, 58, 58, 0, 2, 33, 34, 16, 4, 15, 7}, {31, 32, 32, 0, 2, 16}, {32, 28, 63, 0, 2, 11, 12},
                soundRow, {34, 19}, {35, 15}, {36, 16}, {37, 17}, {14, 42}, {15, 24}, {13, 43}, {13, 44}, {13, 45},
                {13, 46}, {13, 47}, {11, 53, 53, 0, 2, 29, 30, 31}, {12, 53, 54, 0, 2, 23, 24, 25},
                {12, 53, 55, 0, 2, 23, 24, 25}, {12, 53, 56, 0, 2, 23, 24, 25, 26}, {8, 29, 27, 0, 2, 11, 12}, {25, 61},
                {26, 62, 25, 0, 2, 11, 12}, {9, 60, -1, -1, -1, 29, -1}, {48, 14, -1, -1, -1, -1}};
        // Each script is a sequence of (text id, side) pairs. Side 0 puts the text on the right
        // with portrait frame 11 at the left, and side 1 does the reverse. Level 0 starts scriptA,
        // level 3 scriptB, level 6 scriptC and level 9 scriptD.
        scriptA = new int[]{107, 0, 108, 0, 109, 0};
        scriptB = new int[]{110, 0, 111, 1, 112, 0, 113, 1};
        scriptC = new int[]{114, 0, 115, 1, 116, 0, 117, 1, 118, 0};
        scriptD = new int[]{119, 1, 120, 1, 121, 0, 122, 1};
        scriptE = new int[]{123, 1, 124, 1};
        fadeState = 0;
        clearPending = false;
        needsBackdrop = false;
        needsRedraw = false;
        selectedSlot = 0;
        effectsKeys = null;
        markerY = new int[]{0, 0, 0};
        storyPage = 0;
        resultActive = false;
        // 15 makes the first game frame draw the whole status bar.
        hudFlags = 15;
        resultPending = false;
        scriptText = null;
        scriptTicks = 0;
        savedStat = 0;
        pendingResource = null;
        colorMode = false;
        leaderboard = null;
        // Seven online menu texts, but drawMainMenu sets menuCount to 3 each time it draws.
        menuTexts = new int[]{70, 71, 72, 73, 74, 75, 76};
        menuCount = menuTexts.length;
        rankTexts = new int[]{77, 78, 79, 80, 81, 82, 83, 84, 85, 86};
        rankCount = rankTexts.length;
        // Row index equals the digit. Each row lists that key's letters with the digit last, and
        // key 1 starts with '_'.
        keyLetters = new char[][]{{'0'}, {'_', '1'}, {'A', 'B', 'C', '2'}, {'D', 'E', 'F', '3'}, {'G', 'H', 'I', '4'},
                {'J', 'K', 'L', '5'}, {'M', 'N', 'O', '6'}, {'P', 'Q', 'R', 'S', '7'}, {'T', 'U', 'V', '8'},
                {'W', 'X', 'Y', 'Z', '9'}};
        screenId = 1;
        subState = 0;
        optionIndex = 0;
        rankCursor = 0;
        lastInput = -1;
        requestStatus = -1;
        // These capacities bound text wrapping: 140 lines in lineRanges and 150 separators in
        // lineBreaks and wordBreaks.
        lineRanges = new short[280];
        lineWidths = new short[250];
        lineBreaks = new int[150];
        wordBreaks = new int[150];
        scrollLimit = -1;
        popupTimers = new int[8];
        popupFrames = new int[8];
        hudColor = 0;
        digitBuffer = new int[16];
        usedSprites = 1L;
        // 12 levels * 7 shorts = 84 slot values plus 20 ints, 104 in all, enough for the 12
        // player, companion and target values saveSnapshot writes after the slots.
        stateSize = levelCount * slotStride + 20;
    }

    /**
     * Plays a sound once at volume 100 with pan 0, through playSound's music handling.
     */
    public static void playSoundEffect(int channel, int soundIndex) {
        playSound(channel, soundIndex, 1, 100, 0);
    }

    /**
     * Does nothing while sound is off, and lastSoundIndex then keeps its value. Only channel 0
     * gets the duplicate check: the same track still playing returns early, a different track
     * stops all sound first, and a failed isPlaying check also stops all sound so the track starts
     * again.
     */
    private static void playSound(int channel, int soundIndex, int loops, int volume, int pan) {
        // Channel 0 carries music: keep the same track running instead of restarting it.
        if (channel == 0 && soundOn) {
            if (lastSoundIndex == soundIndex) {
                try {
                    if (SoundPlayer.isPlaying(0)) {
                        return;
                    }
                } catch (Exception ex) {
                    ex.printStackTrace();
                    stopSound();
                }
            } else {
                stopSound();
            }
        }
        if (soundOn) {
            SoundPlayer.play(channel, soundIndex, loops, volume, pan);
            System.out.println(" play sound ch " + channel + " index " + soundIndex);
            if (channel == 0) {
                // Only channel 0 is tracked, so effects on other channels never block a music
                // restart.
                lastSoundIndex = soundIndex;
            }
        }
    }

    /**
     * Pauses music, marks the interruption for GameBase and asks for a redraw on return. During a
     * stage script it also asks for a full HUD redraw and queues a music resume for
     * drawStageIntro. Pause failures are ignored so that suspend still runs.
     */
    protected final void onPause() {
        try {
            SoundPlayer.pause(0);
        } catch (Exception ex) {
        }
        wasInterrupted = true;
        needsRedraw = true;
        if (scriptActive) {
            hudFlags = 15;
            resumeMusicPending = true;
        }
        SoundPlayer.suspend();
    }

    /**
     * Music resumes here only outside the overlay menu; the overlay resumes it itself when it
     * closes, in state 25 or on back from state 30.
     */
    protected final void onResume() {
        super.onResume();
        if (!overlayMode) {
            SoundPlayer.resume(0);
        }
    }

    /**
     * Only stops every sound and clears the music tracking; callers use it when sound is switched
     * off or a screen changes.
     */
    private static void stopSoundAndResume() {
        stopSound();
    }

    /**
     * Clearing lastSoundIndex makes the next channel 0 request start its track instead of being
     * taken as already playing.
     */
    private static void stopSound() {
        SoundPlayer.stopAll();
        lastSoundIndex = -1;
        System.out.println(" stop sound");
    }

    /**
     * Draws the left label at x 0 and the right label at x 128 on the 158-pixel baseline row; -1
     * hides a label.
     */
    private void drawSoftKeys() throws Exception {
        if (softKeyLeft > -1) {
            drawText(0, getText(softKeyLeft), 0, 158, 36);
        }
        if (softKeyRight > -1) {
            drawText(0, getText(softKeyRight), 128, 158, 40);
        }
        if (softKeyLeft == -2) {
            setColor(16777215);
        }
        if (softKeyRight == -2) {
            setColor(16777215);
        }
    }

    private void setSoftKeyLabels(int left, int right) {
        this.softKeyLeft = left;
        this.softKeyRight = right;
    }

    /**
     * Loads mainSprite once, from entry 3 of pack "/16", and registers it as slot 3 when the slot
     * array exists so the world and the HUD share one instance. Paint paths that throw set
     * mainSprite to null and call this again to reload it.
     */
    static void ensureMainSprite() {
        if (mainSprite == null) {
            openPack("/16");
            mainSprite = new Sprite();
            mainSprite.load(readPackEntry(3), 0);
            if (sprites != null) {
                sprites[3] = mainSprite;
            }
            closePack();
            mainSprite.cacheModules(0, 0, 12, -1);
        }
    }

    /**
     * Resets the menu stack to depth 0, loads the menu background and mainSprite if needed, and
     * builds default levelSlots when none exist.
     */
    private static void initMenu() {
        initDrawBuffer(false);
        // The new arrays leave menuStack[0] at 0, the title menu row, unless the caller sets
        // another root.
        menuIndex = new int[10];
        menuStack = new int[10];
        stackDepth = 0;
        if (backgroundImage == null) {
            openPack("/15");
            byte[] data;
            backgroundImage = Image.createImage(data = readPackEntry(2), 0, data.length);
            closePack();
        }
        ensureMainSprite();
        if (levelSlots == null) {
            levelSlots = new short[levelCount * slotStride];
            // Each pass writes seven shorts through the inner increments, and the loop's own
            // slot++ steps past the seventh. Level 1's pass, for example, fills indexes 7 to 13
            // with slotDefault and six zeros.
            for (int slot = 0; slot < levelCount * slotStride; slot++) {
                levelSlots[slot++] = slotDefault;
                levelSlots[slot++] = 0;
                levelSlots[slot++] = 0;
                levelSlots[slot++] = 0;
                levelSlots[slot++] = 0;
                levelSlots[slot++] = 0;
                levelSlots[slot] = 0;
            }
        }
        needsRedraw = true;
    }

    /**
     * Gives menus an off-screen target cleared to black. With useCache the image comes from
     * SoundPlayer's buffer; otherwise the existing snapshot is reused, or a screen-sized one is
     * made. fadeState is reset so drawBuffer shows it.
     */
    static void initDrawBuffer(boolean useCache) {
        fadeState = 0;
        if (useCache) {
            snapshotImage = SoundPlayer.getBufferImage(0);
        } else if (snapshotImage == null) {
            snapshotImage = Image.createImage(ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        }
        // drawTarget is rebound on every call, so enterMode's switch to mainGraphics lasts only
        // until the next call here.
        drawTarget = snapshotImage.getGraphics();
        drawTarget.setColor(0);
        drawTarget.setClip(0, 0, snapshotImage.getWidth(), snapshotImage.getHeight());
        drawTarget.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
    }

    /**
     * Blanks the screen, then copies the snapshot at the top-left (anchor 20, TOP|LEFT), unless a
     * fade frame is pending.
     */
    private static void drawBuffer() {
        mainGraphics.setColor(0);
        mainGraphics.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        if (fadeState == 0) {
            mainGraphics.drawImage(snapshotImage, 0, 0, 20);
        }
    }

    /**
     * Draws the current menu and handles one key, returning gameState: the entered child's state
     * on a select press this frame, otherwise unchanged. The row in use is menuStack[stackDepth],
     * plus stageIndex in level select (state 12), so stages 0 to 2 use rows 29 to 31. Children
     * with state 2 are always hidden, state 9 is hidden in beginner mode, 20 without featureB and
     * 19 without featureA.
     */
    private int handleMenuInput() throws Exception {
        // Moves the cursor off a hidden entry, wrapping to 0, before drawing. Every row needs at
        // least one visible child or this loop never ends.
        while (menuTable[menuTable[menuStack[stackDepth] + (gameState == 12 ? stageIndex : 0)][5 + menuIndex[stackDepth]]][0] == 2
                || menuTable[menuTable[menuStack[stackDepth] + (gameState == 12 ? stageIndex : 0)][5 + menuIndex[stackDepth]]][0] == 9 && beginnerMode
                || !featureB && menuTable[menuTable[menuStack[stackDepth] + (gameState == 12 ? stageIndex : 0)][5 + menuIndex[stackDepth]]][0] == 20
                || !featureA && menuTable[menuTable[menuStack[stackDepth] + (gameState == 12 ? stageIndex : 0)][5 + menuIndex[stackDepth]]][0] == 19) {
            menuIndex[stackDepth]++;
            // Children start at column 5, so length - 5 - 1 is the index of the last child.
            if (menuIndex[stackDepth] > menuTable[menuStack[stackDepth]].length - 5 - 1) {
                menuIndex[stackDepth] = 0;
            }
            needsRedraw = true;
        }
        // Repaints when asked or on a full repaint; otherwise only the saved buffer, soft keys and
        // cursor are drawn again.
        if (needsRedraw || fullRepaint || overlayMode && needsRedraw) {
            // The overlay draws straight onto the game screen, so it clears its 128x160 area
            // itself before redrawing.
            if (overlayMode && (clearPending || fullRepaint)) {
                drawTarget.setClip(0, 0, 128, 160);
                drawTarget.setColor(0);
                drawTarget.fillRect(0, 0, 128, 160);
            }
            setColor(14666147);
            if (overlayMode) {
                if (needsBackdrop || fullRepaint) {
                    drawBackdrop(mainGraphics);
                }
            } else {
                drawTarget.drawImage(backgroundImage, 0, 0, 20);
            }
            // Column 2 of the row is the header text id. Header 58 draws no title but still shifts
            // the layout, and level select adds stageIndex to show the stage's own title.
            byte header = menuTable[menuStack[stackDepth]][2];
            int offsetY = 0;
            if (header > 0) {
                if (header != 58) {
                    String title = getText(header + (gameState == 12 ? stageIndex : 0));
                    String line = "";
                    int lineY = (overlayMode ? 20 : 60) + (gameState == 12 ? 18 : 14);
                    // '^' splits the title into lines centred at x 64, each 15 pixels below the
                    // last.
                    for (int c = 0; c < title.length(); c++) {
                        if (title.charAt(c) == '^') {
                            drawTextOn(drawTarget, 0, line, 64, lineY, 17);
                            lineY += 15;
                            line = "";
                        } else {
                            line = line + title.charAt(c);
                        }
                    }
                    drawTextOn(drawTarget, 0, line, 64, lineY, 17);
                }
                if (overlayMode) {
                    if (header == 58) {
                        offsetY -= 20;
                    } else {
                        offsetY -= 20;
                    }
                } else if (header == 32) {
                    offsetY += 40;
                } else {
                    offsetY += 21;
                }
            }
            int rowY = 0;
            int spacingTrim = 0;
            // Visible entry count; only the title menu (state 7) subtracts the hidden ones.
            int visibleRows = menuTable[menuStack[stackDepth] + (gameState == 12 ? stageIndex : 0)].length - 5;
            if (gameState == 12) {
                rowSpacing = 12;
            } else if (gameState == 7) {
                if (!featureB) {
                    visibleRows--;
                }
                if (!featureA) {
                    visibleRows--;
                }
                if (beginnerMode) {
                    visibleRows--;
                }
                // The title menu spreads its entries over 80 pixels. Its row has 8 children, so
                // with both features off and beginner mode on, 5 remain and the spacing is 16.
                rowSpacing = 80 / visibleRows;
            } else {
                rowSpacing = 10;
            }
            if (gameState == 12) {
                if (levelOwned[stageIndex * 3] < 0) {
                    stageIndex--;
                }
                activeSprite.measureString(getText(header + (gameState == 12 ? stageIndex : 0)), null);
                int textWidth = Sprite.getTextWidth();
                // The stage arrows sit at the edges of the stage title's measured width.
                arrowLeftX = ScreenMetrics.centerX - textWidth / 2;
                arrowRightX = ScreenMetrics.centerX + textWidth / 2;
                offsetY += 10;
                // If painting throws, mainSprite is reloaded and the frame painted once more.
                try {
                    mainSprite.paintAnimFrame(drawTarget, 19 + stageIndex, 0, ScreenMetrics.screenWidth >> 1, 75, 0);
                } catch (Exception ex) {
                    mainSprite = null;
                    ensureMainSprite();
                    mainSprite.paintAnimFrame(drawTarget, 19 + stageIndex, 0, ScreenMetrics.screenWidth >> 1, 75, 0);
                }
                mainSprite.paintAnimFrame(drawTarget, 29, 0, ScreenMetrics.screenWidth >> 1, 86, 0);
                // The stage arrows show only when level 3 (stage 1's first level) is unlocked or
                // everything is unlocked.
                if (unlockedAll || levelOwned[3] != 0) {
                    mainSprite.paintAnimFrame(drawTarget, 23, 0, arrowLeftX, 85, 17);
                    mainSprite.paintAnimFrame(drawTarget, 22, 0, arrowRightX, 85, 17);
                }
                spacingTrim = 2;
                if (unlockedAll || levelOwned[stageIndex * 4 + 1] != 0) {
                    mainSprite.paintAnimFrame(drawTarget, 24, 0, ScreenMetrics.screenWidth >> 1, 70 + offsetY - 4, 17);
                    mainSprite.paintAnimFrame(drawTarget, 25, 0, ScreenMetrics.screenWidth >> 1,
                            70 + (menuTable[menuStack[stackDepth] + (gameState == 12 ? stageIndex : 0)].length - 5) * (rowSpacing - 2) + offsetY, 0);
                }
                // For example stage 1, row 2 gives level 5.
                selectedIndex = stageIndex * 3 + menuIndex[stackDepth];
                // Level 9 shows a bonus frame, 34 or 35 depending on bonusFlag, instead of a score
                // and stars.
                if (selectedIndex != 9) {
                    drawTextOn(drawTarget, 3, String.valueOf(levelScores[selectedIndex]), 90,
                            70 + (menuTable[menuStack[stackDepth] + (gameState == 12 ? stageIndex : 0)].length - 5) * (rowSpacing - 2) + offsetY, 20);
                    for (int star = 0; star < 3; star++) {
                        // The first 3 - used stars get frame 27 and the rest frame 28; with used =
                        // 1, stars 0 and 1 use 27 and star 2 uses 28.
                        if (star < 3 - levelSlots[selectedIndex * slotStride]) {
                            mainSprite.paintAnimFrame(drawTarget, 27, 0, (ScreenMetrics.screenWidth >> 1) + (star - 1) * 16, 70 + 7 * (rowSpacing - 2) + 10, 0);
                        } else {
                            mainSprite.paintAnimFrame(drawTarget, 28, 0, (ScreenMetrics.screenWidth >> 1) + (star - 1) * 16, 70 + 7 * (rowSpacing - 2) + 10, 0);
                        }
                    }
                } else {
                    mainSprite.paintFrame(drawTarget, 34 + (bonusFlag ? 1 : 0), 90, 70 + 7 * (rowSpacing - 2) + 10 - 4, 0);
                }
            }
            // Two-choice rows such as yes/no are pushed 20 pixels lower, and 40 in the overlay.
            if (menuTable[menuStack[stackDepth]].length - 5 == 2) {
                offsetY += 20;
                if (overlayMode) {
                    offsetY += 20;
                }
            }
            // A full repaint puts the cursor back on the first entry, and the loop below
            // highlights row 0.
            if (fullRepaint) {
                menuIndex[stackDepth] = 0;
            }
            // rowY advances only for visible entries, so hidden ones leave no gap.
            for (int row = 0; row < menuTable[menuStack[stackDepth] + (gameState == 12 ? stageIndex : 0)].length - 5; row++) {
                byte[] entry;
                if ((entry = menuTable[menuTable[menuStack[stackDepth] + (gameState == 12 ? stageIndex : 0)][5 + row]])[0] != 2
                        && (entry[0] != 9 || !beginnerMode) && (featureB || entry[0] != 20) && (featureA || entry[0] != 19)) {
                    int y = 70 + offsetY + rowY;
                    // Palette 3 marks the highlighted entry and 1 the others; feature entries use
                    // 5 and locked levels 4.
                    int palette = menuIndex[stackDepth] == row ? 3 : 1;
                    if (featureA && entry[0] == 19) {
                        featureAY = y;
                        palette = menuIndex[stackDepth] == row ? 3 : 5;
                    }
                    if (featureB && entry[0] == 20) {
                        featureBY = y;
                        palette = menuIndex[stackDepth] == row ? 3 : 5;
                    }
                    if (!unlockedAll && gameState == 12 && levelOwned[stageIndex * 3 + row] == 0) {
                        palette = 4;
                    }
                    int textId = entry[1];
                    if (gameState == 12) {
                        // Level names are text 43 plus the level index, instead of the row's own
                        // label.
                        textId = 43 + stageIndex * 3 + row;
                    }
                    String suffix = "";
                    // The entry with text 13 gets ":" and text 18 or 19 appended, depending on
                    // soundOn.
                    if (textId == 13) {
                        suffix = ":" + getText(soundOn ? 18 : 19);
                    }
                    if (fullRepaint && row == 0) {
                        palette = 3;
                    }
                    drawTextOn(drawTarget, palette, getText(textId) + suffix, 64, y, 17);
                    // The arrows bracket the highlighted label, 6 pixels beyond each half of its
                    // width; the overlay measures the label without the sound suffix.
                    if (menuIndex[stackDepth] == row) {
                        highlightY = y + 2;
                        if (overlayMode) {
                            activeSprite.measureString(getText(textId), null);
                            int textWidth = Sprite.getTextWidth();
                            arrowLeftX = ScreenMetrics.centerX - textWidth / 2 - 6;
                            arrowRightX = ScreenMetrics.centerX + textWidth / 2 + 6;
                        } else {
                            activeSprite.measureString(getText(textId) + suffix, null);
                            int textWidth = Sprite.getTextWidth();
                            arrowLeftX = ScreenMetrics.centerX - textWidth / 2 - 6;
                            arrowRightX = ScreenMetrics.centerX + textWidth / 2 + 6;
                        }
                    }
                    rowY += rowSpacing - spacingTrim;
                }
            }
            needsRedraw = false;
            clearPending = false;
            needsBackdrop = false;
        }
        if (!overlayMode) {
            drawBuffer();
        }
        // On the root title menu only, the pointer icon is drawn beside each enabled feature
        // entry, loaded lazily from "/n.png".
        if (!overlayMode && menuStack[stackDepth] == 0) {
            if (featureA) {
                try {
                    if (pointerImage == null) {
                        pointerImage = Image.createImage("/n.png");
                    }
                    Effects.drawIcon(mainGraphics, pointerImage, 125, featureAY - 1, 24);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
            if (featureB) {
                try {
                    if (pointerImage == null) {
                        pointerImage = Image.createImage("/n.png");
                    }
                    Effects.drawIconAlt(mainGraphics, pointerImage, 125, featureBY - 1, 24);
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
            }
        }
        // Columns 3 and 4 of the current row give the soft key labels.
        setSoftKeyLabels(menuTable[menuStack[stackDepth]][3], menuTable[menuStack[stackDepth]][4]);
        drawSoftKeys();
        if (!overlayMode && gameState != 12) {
            // Cursor animation 18 plays at the left arrow, one frame per frameCounter step.
            mainSprite.paintAnimFrame(mainGraphics, 18, frameCounter % mainSprite.getAnimFrameCount(18), arrowLeftX, highlightY, 0);
        }
        lastInput = pollKey();
        if (lastInput >= 0) {
            // A mismatched key resets the count without being tested as a first key, so 7, 7, 15,
            // 13, 9 does not complete the code; 7, 15, 13, 9 toggles unlockedAll.
            if (lastInput == secretCode[secretPos]) {
                secretPos++;
                if (secretPos == secretCode.length) {
                    unlockedAll = !unlockedAll;
                    secretPos = 0;
                }
            } else {
                secretPos = 0;
            }
            navigation: {
                // Select (18 or 5) pushes only below depth 10; any other key goes to back (19) or
                // up and down (1, 2).
                if (lastInput != 18 && lastInput != 5 || stackDepth >= 10) {
                    if (lastInput == 19) {
                        // Back pops only when deeper than the root and the row's right soft key is
                        // not -1, then takes the parent row's state. Going from level select to
                        // the title menu restarts music track 4.
                        if (stackDepth > 0 && menuTable[menuStack[stackDepth]][4] != -1) {
                            stackDepth--;
                            int previousState = gameState;
                            gameState = menuTable[menuStack[stackDepth]][0];
                            needsBackdrop = true;
                            if (previousState == 12 && gameState == 7) {
                                playSoundEffect(0, 4);
                            }
                        } else if (overlayMode && gameState == 30) {
                            gameState = 14;
                            hudFlags = 15;
                            overlayMode = false;
                            needsBackdrop = true;
                            SoundPlayer.resume(0);
                        }
                    } else {
                        if (lastInput == 1) {
                            // Up wraps to the last child, then keeps stepping up past hidden and,
                            // in level select, locked entries; break navigation leaves the block
                            // once a usable entry is found.
                            menuIndex[stackDepth]--;
                            if (menuIndex[stackDepth] < 0) {
                                menuIndex[stackDepth] = menuTable[menuStack[stackDepth] + (gameState == 12 ? stageIndex : 0)].length - 5 - 1;
                            }
                            while (true) {
                                if (menuTable[menuTable[menuStack[stackDepth] + (gameState == 12 ? stageIndex : 0)][5 + menuIndex[stackDepth]]][0] != 2
                                        && (menuTable[menuTable[menuStack[stackDepth] + (gameState == 12 ? stageIndex : 0)][5 + menuIndex[stackDepth]]][0] != 9 || !beginnerMode)
                                        && (featureB || menuTable[menuTable[menuStack[stackDepth] + (gameState == 12 ? stageIndex : 0)][5 + menuIndex[stackDepth]]][0] != 20)
                                        && (featureA || menuTable[menuTable[menuStack[stackDepth] + (gameState == 12 ? stageIndex : 0)][5 + menuIndex[stackDepth]]][0] != 19)
                                        && (unlockedAll || gameState != 12 || levelOwned[stageIndex * 3 + menuIndex[stackDepth]] != 0)) {
                                    break navigation;
                                }
                                menuIndex[stackDepth]--;
                                if (menuIndex[stackDepth] < 0) {
                                    menuIndex[stackDepth] = menuTable[menuStack[stackDepth] + (gameState == 12 ? stageIndex : 0)].length - 5 - 1;
                                }
                            }
                        }
                        if (lastInput == 2) {
                            // Down wraps to 0, and a locked level in level select also sends the
                            // cursor to 0. Hidden entries are skipped by the loop at the top of
                            // the next call.
                            menuIndex[stackDepth]++;
                            if (menuIndex[stackDepth] > menuTable[menuStack[stackDepth] + (gameState == 12 ? stageIndex : 0)].length - 5 - 1) {
                                menuIndex[stackDepth] = 0;
                            }
                            if (!unlockedAll && gameState == 12 && levelOwned[stageIndex * 3 + menuIndex[stackDepth]] == 0) {
                                menuIndex[stackDepth] = 0;
                            }
                        }
                    }
                } else {
                    // The entered child's row index is pushed with cursor 0, and gameState becomes
                    // that row's state; entering state 9 also resets the stage to 0.
                    byte targetRow = menuTable[menuStack[stackDepth] + (gameState == 12 ? stageIndex : 0)][5 + menuIndex[stackDepth]];
                    gameState = menuTable[menuTable[menuStack[stackDepth] + (gameState == 12 ? stageIndex : 0)][5 + menuIndex[stackDepth]]][0];
                    stackDepth++;
                    menuStack[stackDepth] = targetRow;
                    menuIndex[stackDepth] = 0;
                    if (gameState == 9) {
                        stageIndex = 0;
                    }
                    needsBackdrop = true;
                }
            }
            // Left and right (3 and 4) cycle the stage through 0 to 2. Left keeps stepping back
            // over stages whose first level is locked, which ends at stage 0 because resetGame
            // always unlocks level 0. Right falls back to stage 0 instead.
            if (gameState == 12) {
                if (lastInput == 3) {
                    stageIndex--;
                    if (stageIndex < 0) {
                        stageIndex = 2;
                    }
                    while (!unlockedAll && gameState == 12 && levelOwned[stageIndex * 3] == 0) {
                        stageIndex--;
                    }
                    selectedIndex = stageIndex * 3;
                    menuIndex[stackDepth] = 0;
                } else if (lastInput == 4) {
                    stageIndex++;
                    if (stageIndex > 2) {
                        stageIndex = 0;
                    }
                    if (!unlockedAll && gameState == 12 && levelOwned[stageIndex * 3] == 0) {
                        stageIndex = 0;
                    }
                    selectedIndex = stageIndex * 3;
                    menuIndex[stackDepth] = 0;
                }
            }
            // Any key redraws the menu and clears the remaining key state, so one press acts once.
            needsRedraw = true;
            clearKeys();
        }
        return gameState;
    }

    /**
     * Turns elapsed milliseconds into 83 ms ticks and tracks how long a key is held. With tickStep
     * fixed at 83, (0 + 83 + 20) / 83 = 1 tick and the accumulator returns to 0 every frame.
     */
    private static void updateTiming() {
        tickAccumulator += tickStep;
        frameCount = (tickAccumulator + 20) / 83;
        tickAccumulator -= frameCount * 83;
        // toFixed(66) divided by 1000 gives a per-frame time used to scale the fade speed.
        elapsedSeconds = toFixed(66) / 1000;
        // While the same key stays active the window restarts every 300 ms; a new key starts a
        // fresh window.
        if (lastTimerValue == activeKey) {
            if (tickTime - lastTimerTime > 300L) {
                lastTimerTime = tickTime;
            }
        } else if (activeKey != -1) {
            lastTimerValue = activeKey;
            lastTimerTime = tickTime;
        }
    }

    /**
     * Runs one frame: fixed timing, one state handler, then any fade frame, the sound update and a
     * periodic gc. Every exception in the frame is caught and dropped, so a failing handler simply
     * runs again next frame.
     */
    final void updateGame() throws Exception {
        try {
            frameInterval = 83;
            tickStep = 83;
            updateTiming();
            switch (gameState) {
                case -1:
                    SoundPlayer.shutdown();
                    break;
                case 0:
                    initGame();
                    break;
                case 1:
                    drawLoadingScreen();
                    break;
                case 3:
                    drawSplash();
                    break;
                case 5:
                    handleSoundPrompt();
                    break;
                case 6:
                    drawPressFiveScreen();
                    break;
                case 7:
                    handleTitleMenu();
                    break;
                case 8:
                    // In beginner mode, new game skips the confirmation and shows intro story 105,
                    // with scriptA queued for level 0.
                    if (beginnerMode) {
                        stageIndex = 0;
                        selectedIndex = 0;
                        scriptActive = true;
                        currentScript = scriptA;
                        storyTextId = 105;
                        gameState = 50;
                    } else {
                        switch (handleMenuInput()) {
                            case 28:
                                // "No" (state 28) pops both the yes/no row and the confirmation
                                // row, back to the menu that opened them.
                                stackDepth -= 2;
                                gameState = menuTable[menuStack[stackDepth]][0];
                                break;
                            case 29:
                                // "Yes" (state 29) resets progress, sets level 0 with scriptA, and
                                // writes row 29 into the current stack entry before going one
                                // level deeper.
                                GameUnit.itemCollected = false;
                                GameUnit.collectedItems = 0;
                                scriptActive = true;
                                currentScript = scriptA;
                                resetGame();
                                stageIndex = 0;
                                selectedIndex = 0;
                                menuStack[stackDepth] = 29;
                                stackDepth++;
                                gameState = menuTable[menuStack[stackDepth]][0];
                                if (menuTable[menuStack[stackDepth]][0] == 7) {
                                    gameState = 8;
                                }
                                break;
                            default:
                                break;
                        }
                    }
                    hudColor = 7070719;
                    break;
                case 9:
                    gameState = 12;
                    // Replaces the state 9 row with the row in its column 5 (row 35 holds 29,
                    // stage 0's level list), and stops the music.
                    menuStack[stackDepth] = menuTable[menuStack[stackDepth]][5];
                    menuIndex[stackDepth] = 0;
                    stopSoundAndResume();
                    break;
                case 11:
                    switch (handleMenuInput()) {
                        case 12:
                            // The stage comes from the entered row's label id minus 54.
                            stageIndex = menuTable[menuStack[stackDepth]][1] - 54;
                            selectedIndex = stageIndex * 4;
                            break;
                        default:
                            break;
                    }
                    break;
                case 12:
                    // Track 5 is requested every frame, but playSound returns early while it is
                    // still playing, so it is not restarted.
                    playSoundEffect(0, 5);
                    switch (handleMenuInput()) {
                        // Entering a level (child state 13) starts the stage's script only at
                        // levels 0, 3, 6 and 9, and drops the menu background before loading.
                        case 13:
                            GameUnit.itemCollected = false;
                            GameUnit.collectedItems = 0;
                            if (selectedIndex == 0) {
                                scriptActive = true;
                                currentScript = scriptA;
                                scriptIndex = 0;
                            } else if (selectedIndex == 3) {
                                scriptActive = true;
                                currentScript = scriptB;
                                scriptIndex = 0;
                            } else if (selectedIndex == 6) {
                                scriptActive = true;
                                currentScript = scriptC;
                                scriptIndex = 0;
                            } else if (selectedIndex == 9) {
                                scriptActive = true;
                                currentScript = scriptD;
                                scriptIndex = 0;
                            }
                            backgroundImage = null;
                            break;
                        default:
                            break;
                    }
                    break;
                case 13:
                    drawLevelLoading();
                    break;
                case 14:
                    drawGameField();
                    break;
                case 15:
                    drawWaitScreen();
                    break;
                case 16:
                    drawLevelResult();
                    break;
                case 17:
                    switch (handleMenuInput()) {
                        case 33:
                            // Toggles sound and pops one level so that the toggle entry does not
                            // stay on the stack; switching on starts track 4.
                            soundOn = !soundOn;
                            gameState = 17;
                            stackDepth--;
                            if (!soundOn) {
                                stopSoundAndResume();
                                break;
                            }
                            playSoundEffect(0, 4);
                            break;
                        case 48:
                            soundOn = !soundOn;
                            gameState = 17;
                            if (!soundOn) {
                                stopSoundAndResume();
                            } else {
                                playSoundEffect(0, 4);
                            }
                            stackDepth--;
                            break;
                        default:
                            break;
                    }
                    break;
                case 18:
                    openEffectsPage();
                    break;
                case 20:
                    updateOnline();
                    break;
                case 21:
                    // Help and about draw only while the row allows going back.
                    if (stackDepth > 0 && menuTable[menuStack[stackDepth]][4] != -1) {
                        drawHelpScreen();
                    }
                    break;
                case 22:
                    if (stackDepth > 0 && menuTable[menuStack[stackDepth]][4] != -1) {
                        drawAboutScreen();
                        break;
                    }
                    // Leaving about from level index 10 rebuilds the stack with row 5 at depth 1.
                    if (selectedIndex == 10) {
                        stackDepth = 1;
                        menuStack = new int[10];
                        menuStack[stackDepth] = 5;
                    }
                    break;
                case 23:
                    handleConfirmExit();
                    break;
                case 24:
                    switch (handleMenuInput()) {
                        case 28:
                            stackDepth -= 2;
                            gameState = menuTable[menuStack[stackDepth]][0];
                            break;
                        case 29:
                            resetGame();
                            stackDepth -= 2;
                            introStartTime = frameTime;
                            gameState = menuTable[menuStack[stackDepth]][0];
                            break;
                        default:
                            break;
                    }
                    break;
                case 25:
                    // Closes the overlay and returns to play, freeing the snapshot so the next
                    // menu gets a fresh one.
                    gameState = 14;
                    hudFlags = 15;
                    overlayMode = false;
                    snapshotImage = null;
                    SoundPlayer.resume(0);
                    break;
                case 26:
                    switch (handleMenuInput()) {
                        case 28:
                            stackDepth -= 2;
                            gameState = menuTable[menuStack[stackDepth]][0];
                            break;
                        case 29:
                            GameUnit.itemCollected = false;
                            GameUnit.collectedItems = 0;
                            savedState = null;
                            // Restart level: clears slot data to defaults, reloads the saved slot
                            // pairs from the record, and reloads the level with the stage's script
                            // at levels 0, 3, 6 and 9.
                            levelSlots = new short[levelCount * slotStride];
                            for (int slot = 0; slot < levelCount * slotStride; slot++) {
                                levelSlots[slot++] = slotDefault;
                                levelSlots[slot++] = 0;
                                levelSlots[slot++] = 0;
                                levelSlots[slot++] = 0;
                                levelSlots[slot++] = 0;
                                levelSlots[slot++] = 0;
                                levelSlots[slot] = 0;
                            }
                            loadLevelData();
                            resumeGame();
                            if (selectedIndex == 0) {
                                scriptActive = true;
                                currentScript = scriptA;
                                scriptIndex = 0;
                            } else if (selectedIndex == 3) {
                                scriptActive = true;
                                currentScript = scriptB;
                                scriptIndex = 0;
                            } else if (selectedIndex == 6) {
                                scriptActive = true;
                                currentScript = scriptC;
                                scriptIndex = 0;
                            } else if (selectedIndex == 9) {
                                scriptActive = true;
                                currentScript = scriptD;
                                scriptIndex = 0;
                            }
                            break;
                        default:
                            break;
                    }
                    break;
                case 27:
                    openMenu();
                    break;
                case 30:
                    switch (handleMenuInput()) {
                        case 33:
                            soundOn = !soundOn;
                            gameState = 30;
                            stackDepth--;
                            if (!soundOn) {
                                stopSoundAndResume();
                                break;
                            }
                            playSoundEffect(0, 0);
                            break;
                        default:
                            break;
                    }
                    break;
                case 31:
                    handleMenuInput();
                    break;
                case 32:
                    handleQuitToMenu();
                    break;
                case 33:
                    handleSoundMenu();
                    break;
                case 38:
                    drawEffectsPage();
                    break;
                case 43:
                    drawConfirmation();
                    break;
                case 49:
                    // Shows text 27 for one second after introStartTime, then returns to the state
                    // of the current row.
                    drawTarget.drawImage(backgroundImage, 0, 0, 20);
                    drawTextOn(drawTarget, 0, getText(27), ScreenMetrics.halfBaseWidth, ScreenMetrics.halfBaseHeight, 1);
                    drawBuffer();
                    if (frameTime - introStartTime > 1000L) {
                        gameState = menuTable[menuStack[stackDepth]][0];
                    }
                    break;
                case 50:
                    drawStoryScreen();
                    break;
                default:
                    break;
            }
            // A pending fade blanks the screen after the handler has drawn; after two frames it
            // ends and the whole HUD is redrawn.
            if (fadeState > 0) {
                fadeState++;
                mainGraphics.setColor(0);
                mainGraphics.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                if (fadeState > 1) {
                    fadeState = 0;
                    hudFlags = 15;
                }
            }
            SoundPlayer.update();
            // Collects garbage every 50 frames to limit heap growth on small devices.
            if (frameCounter % 50 == 0) {
                System.gc();
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Black screen with a filled, outlined panel 130 pixels tall at (13, 15), used behind overlay
     * menus.
     */
    private static void drawBackdrop(Graphics graphics) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 128, 160);
        graphics.setColor(16743710);
        graphics.fillRect(13, 15, LayoutConstants.backdropWidth, 130);
        graphics.setColor(16777215);
        graphics.drawRect(13, 15, LayoutConstants.backdropWidth, 130);
    }

    /**
     * Shows help text 38 four lines at a time. Select (18) moves to the next page and wraps to the
     * first; back (19) returns to the parent menu and resets the page.
     */
    private void drawHelpScreen() throws Exception {
        if (overlayMode) {
            if (clearPending) {
                mainGraphics.setClip(0, 0, 128, 160);
                mainGraphics.setColor(0);
                mainGraphics.fillRect(0, 0, 128, 160);
                mainSprite.paintFrame(mainGraphics, 33, ScreenMetrics.halfBaseWidth, ScreenMetrics.halfBaseHeight, 0);
            }
            if (needsBackdrop) {
                drawBackdrop(mainGraphics);
            }
        } else {
            mainGraphics.drawImage(backgroundImage, 0, 0, 0);
        }
        byte header = menuTable[menuStack[stackDepth]][2];
        setActiveSprite(menuSprite);
        activeSprite.setPalette(0);
        if (header > 0) {
            drawText(0, getText(header), 64, (overlayMode ? 30 : 60) + 4, 17);
        }
        if (needsBackdrop && overlayMode) {
            mainGraphics.setClip(0, 188, ScreenMetrics.screenWidth, LayoutConstants.iconGap);
            mainGraphics.fillRect(0, 188, ScreenMetrics.screenWidth, LayoutConstants.iconGap);
            mainGraphics.setClip(0, 0, 128, 160);
        }
        setSoftKeyLabels(menuTable[menuStack[stackDepth]][3], menuTable[menuStack[stackDepth]][4]);
        drawSoftKeys();
        int wrapWidth = LayoutConstants.helpWrapWidth;
        int textY = 80;
        if (overlayMode) {
            textY = 55;
        }
        // The help text is built once, with '^' turned into newlines, and kept for later visits.
        if (helpText == null) {
            helpText = "";
            String source = getText(38);
            for (int c = 0; c < source.length(); c++) {
                if (source.charAt(c) == '^') {
                    helpText = helpText + "\n";
                } else {
                    helpText = helpText + source.charAt(c);
                }
            }
        }
        setActiveSprite(textSprite);
        int firstLine = helpPage * 4;
        drawWrappedText(helpText, 64, textY, 1, 2, wrapWidth, firstLine, 4);
        // The page count is lines / 4 rounded up: 10 wrapped lines give 3 pages, and the first
        // shows "1/3".
        drawText(2, (helpPage + 1) + "/" + ((lineCount >> 1) / 4 + ((lineCount >> 1) % 4 > 0 ? 1 : 0)),
                overlayMode ? 23 : 64, overlayMode ? 160 : LayoutConstants.helpPageY, 17);
        int key;
        if ((key = pollKey()) >= 0) {
            switch (key) {
                case 18:
                    helpPage++;
                    // Wraps to page 0 once the next page would start past the last line.
                    if (helpPage * 4 >= lineCount >> 1) {
                        helpPage = 0;
                    }
                    break;
                case 19:
                    if (stackDepth > 0 && menuTable[menuStack[stackDepth]][4] != -1) {
                        stackDepth--;
                        gameState = menuTable[menuStack[stackDepth]][0];
                        setActiveSprite(menuSprite);
                        helpPage = 0;
                        return;
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Scrolls the about text (text 41) upward inside a clip below the title, with speed set by the
     * held keys. Back returns to the parent menu, or takes the exitEvent route when it was reached
     * from a story with featureA.
     */
    private void drawAboutScreen() throws Exception {
        mainGraphics.drawImage(backgroundImage, 0, 0, 0);
        byte header;
        if ((header = menuTable[menuStack[stackDepth]][2]) > 0) {
            setActiveSprite(menuSprite);
            activeSprite.setPalette(0);
            drawText(0, getText(header), 64, (overlayMode ? 30 : 60) + 6, 17);
        }
        // From a story with featureA, only the right label (text 4) is shown.
        if (fromStory && featureA) {
            setSoftKeyLabels(-1, 4);
        } else {
            setSoftKeyLabels(menuTable[menuStack[stackDepth]][3], menuTable[menuStack[stackDepth]][4]);
        }
        drawSoftKeys();
        int wrapWidth = ScreenMetrics.width;
        aboutSource = getText(41);
        System.out.println(" get about string");
        mainGraphics.setClip(0, 75, ScreenMetrics.width, ScreenMetrics.panelHeight - 60 - 10);
        // The about text is built once per visit with '^' turned into newlines, and the breaks are
        // counted for the scroll wrap.
        if (aboutBody == null) {
            aboutBody = "";
            aboutLines = 0;
            for (int c = 0; c < aboutSource.length(); c++) {
                if (aboutSource.charAt(c) == '^') {
                    aboutBody = aboutBody + "\n";
                    aboutLines++;
                } else {
                    aboutBody = aboutBody + aboutSource.charAt(c);
                }
            }
            int versionPos;
            // "X.X.X" is replaced with the application's version property, or with a fixed string
            // if reading it fails.
            if ((versionPos = aboutBody.indexOf("X.X.X")) >= 0) {
                try {
                    aboutBody = aboutBody.substring(0, versionPos)
                            + GloftCAOF.instance.getAppProperty("MIDlet-Version")
                            + aboutBody.substring(versionPos + 5);
                } catch (Exception ex) {
                    aboutBody = aboutBody.substring(0, versionPos) + "1.0.0" + aboutBody.substring(versionPos + 5);
                }
            }
        }
        mainGraphics.setClip(0, 75, ScreenMetrics.width, ScreenMetrics.panelHeight - 60 - 10);
        setActiveSprite(textSprite);
        int lineHeight = activeSprite.fontHeight + activeSprite.lineSpacing;
        // Lines that fit between the 60-pixel header and a 15-pixel margin, plus 2 so that partly
        // visible lines are drawn too.
        int visibleLines = (ScreenMetrics.screenHeight - 60 - 15) / lineHeight + 2;
        // Once the whole text and a screenful of blank space have passed, the scroll starts over.
        if (scrollOffset > (aboutLines + visibleLines + 2) * lineHeight) {
            scrollOffset = 0;
        }
        // Until a screenful has scrolled, the text rises from the bottom by scrollOffset. After
        // that y stays near the top and the first line advances. With lineHeight 10 and 10 visible
        // lines, scrollOffset 135 draws from line (135 - 100) / 10 = 3 at y = screenHeight - 105 -
        // 10.
        drawWrappedBlock(aboutBody, 64,
                ScreenMetrics.screenHeight - (scrollOffset > lineHeight * visibleLines ? lineHeight * visibleLines + scrollOffset % lineHeight : scrollOffset) - 10,
                1, 2, wrapWidth, Math.max(0, (scrollOffset - lineHeight * visibleLines) / lineHeight), visibleLines, 0);
        // Key 2 held scrolls 2 pixels a frame, key 1 held pauses, and otherwise it scrolls 1; a
        // peeked key 5 adds 2 more.
        if (isKeyDown(2)) {
            scrollOffset += 2;
        } else if (!isKeyDown(1)) {
            scrollOffset++;
        }
        int key;
        if ((key = pollKey()) >= 0) {
            switch (key) {
                case 19:
                    if (fromStory && featureA) {
                        exitEvent();
                        setActiveSprite(menuSprite);
                    } else {
                        if (stackDepth > 0 && menuTable[menuStack[stackDepth]][4] != -1) {
                            stackDepth--;
                            gameState = menuTable[menuStack[stackDepth]][0];
                            setActiveSprite(menuSprite);
                            scrollOffset = 0;
                        }
                        if (fromStory) {
                            playSoundEffect(0, 4);
                        }
                    }
                    // The texts are cleared so the next visit rebuilds them from text 41.
                    aboutBody = null;
                    aboutSource = null;
                    fromStory = false;
                    needsRedraw = true;
                    break;
                default:
                    break;
            }
        }
        if (peekKey() == 5) {
            scrollOffset += 2;
        }
        mainGraphics.setClip(0, 0, ScreenMetrics.width, ScreenMetrics.panelHeight);
    }

    // Splits the trimmed text into (start, end) line ranges that fit maxWidth.
    private static void layoutTextTrimmed(String text, int maxWidth, Sprite font) {
        // Works like layoutText but trims the text first, records no line widths, and moves the
        // end of each paragraph's last line one place further. Calls with the text already laid
        // out, or with null, return at once.
        if (wrapSource != null && wrapSource.equals(text) || text == null) {
            return;
        }
        wrapSource = text;
        String upper = text.trim().toUpperCase();
        // splitAt returns the line count and fills lineBreaks; line i spans lineBreaks[i] + 1 to
        // lineBreaks[i + 1].
        int lines = Sprite.splitAt(upper, 0, upper.length(), '\n', lineBreaks);
        int pos = 0;
        for (int line = 0; line < lines; line++) {
            // Equal neighbouring breaks mean an empty line, stored as the -2, -2 marker.
            if (lineBreaks[line + 1] - lineBreaks[line] == 0) {
                lineRanges[pos] = -2;
                lineRanges[pos + 1] = -2;
                pos += 2;
            } else {
                int lineStart = lineBreaks[line] + 1;
                int words = Sprite.splitAt(upper, lineBreaks[line] + 1, lineBreaks[line + 1], ' ', wordBreaks);
                int width = 0;
                int start = lineStart;
                for (int word = 0; word < words; word++) {
                    int end = wordBreaks[word + 1];
                    // Every word adds a space before it, the first included, so a line's width is
                    // one space wider than its words.
                    width += font.getCharWidth(' ') + measureText(upper, wordBreaks[word] + 1, wordBreaks[word + 1]);
                    if (word < words - 1) {
                        // If the next word would pass maxWidth, the line is closed at this word's
                        // end and the next line starts just after it.
                        if (width + font.getCharWidth(' ') + measureText(upper, wordBreaks[word + 1] + 1, wordBreaks[word + 2]) > maxWidth) {
                            width = 0;
                            lineRanges[pos] = (short) start;
                            lineRanges[pos + 1] = (short) end;
                            start = end + 1;
                            pos += 2;
                        }
                    } else {
                        end++;
                        lineRanges[pos] = (short) start;
                        lineRanges[pos + 1] = (short) end;
                        pos += 2;
                    }
                }
            }
        }
        // Two entries per line, so 5 lines give lineCount 10.
        lineCount = pos;
    }

    /**
     * Draws up to maxLines wrapped lines from firstLine using layoutTextTrimmed. It adds
     * extraSpacing between lines, lets '<' and '(' lines pick their own palette, and returns true
     * once the last line is on screen. A null or empty text returns true without drawing.
     */
    private static boolean drawWrappedBlock(String text, int x, int y, int anchor, int palette, int maxWidth,
            int firstLine, int maxLines, int extraSpacing) {
        if (text == null) {
            return true;
        }
        int defaultPalette = palette;
        layoutTextTrimmed(text, maxWidth, activeSprite);
        if (lineCount <= 0) {
            return true;
        }
        int lineHeight = activeSprite.fontHeight + activeSprite.lineSpacing;
        if ((anchor & 2) != 0) {
            // lineCount counts two entries per line, so dividing by 2 again gives half the block
            // height for vertical centring (bit 2); bit 0x20 lifts it by the full height.
            y -= lineHeight * lineCount / 2 / 2;
        } else if ((anchor & 0x20) != 0) {
            y -= lineHeight * lineCount / 2;
        }
        short firstStart = lineRanges[firstLine << 1];
        int last = Math.min(firstLine + maxLines - 1 << 1, lineCount - 2);
        int truncated = 0;
        int markerCount = 0;
        for (int range = firstLine << 1; range <= last; range += 2) {
            int end;
            // Line ends are kept below the final end entry.
            if ((end = lineRanges[range + 1]) >= lineRanges[lineCount - 1]) {
                end = lineRanges[lineCount - 1] - 1;
            }
            // In typed-out mode, a line running past scrollLimit characters from the first visible
            // start is cut there, and drawing stops after it.
            if (scrollLimit >= 0 && end - firstStart > scrollLimit) {
                end = firstStart + scrollLimit;
                truncated = 1;
            }
            int start = lineRanges[range];
            char first;
            int linePalette;
            // Lines starting with '<' or '(' use their own palette and remember their y position.
            if ((first = text.charAt(start)) == '<') {
                linePalette = 0;
                start++;
                // Marker lines skip their opening character and lose two from the end.
                end -= 2;
                markerY[markerCount++ % 3] = y;
            } else if (first == '(') {
                linePalette = 2;
                start++;
                end -= 2;
                markerY[markerCount++ % 3] = y;
            } else {
                linePalette = defaultPalette;
            }
            drawTextClipped(linePalette, text, x, y, anchor, start, end);
            if (truncated != 0) {
                break;
            }
            y += lineHeight + extraSpacing;
        }
        // Outside the overlay, each cut frame reveals one more character, and a frame with nothing
        // cut switches the effect off.
        if (!overlayMode && scrollLimit >= 0) {
            if (truncated != 0) {
                scrollLimit++;
            } else {
                scrollLimit = -1;
            }
        }
        // The range is cleared so that later string draws use the whole text.
        Sprite.setTextRange(-1, -1);
        // lineCount / 2 is the number of lines, so this is true when the last line falls on the
        // shown page.
        if (firstLine + maxLines >= lineCount / 2) {
            return true;
        }
        return false;
    }

    /**
     * Shows story text storyTextId eight lines per page. It repaints the text only when asked, but
     * redraws the bottom 40-pixel band every frame with soft keys or a blinking prompt.
     */
    private void drawStoryScreen() {
        setActiveSprite(textSprite);
        // The story text is built once, with '^' turned into newlines, and forces a repaint.
        if (storyText == null) {
            String source = getText(storyTextId);
            storyText = "";
            for (int c = 0; c < source.length(); c++) {
                if (source.charAt(c) == '^') {
                    storyText = storyText + "\n";
                } else {
                    storyText = storyText + source.charAt(c);
                }
            }
            needsRedraw = true;
        }
        if (needsRedraw || fullRepaint) {
            mainGraphics.setColor(0);
            mainGraphics.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
            mainGraphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight - 40);
            drawWrappedText(storyText, ScreenMetrics.halfBaseWidth, 20, 1, 1, ScreenMetrics.screenWidth - 10, storyPage * 8, 8);
            needsRedraw = false;
        }
        setActiveSprite(menuSprite);
        int key = pollKey();
        int shownLines = (storyPage + 1) * 8;
        // Paging stays on for the first page and until the last page is reached; a story that fits
        // on one page therefore always shows the soft keys.
        int paging = shownLines >= lineCount / 2 && storyPage != 0 ? 0 : 1;
        // Back (19) skips the story while paging, and key 5 ends it once the last page shows.
        if (key == 19 && paging != 0 || paging == 0 && key == 5) {
            storyPage = 0;
            // The beginner intro pushes row 29, leaves beginner mode, saves that one flag, and
            // loads level 0 through state 13.
            if (storyTextId == 105) {
                stackDepth++;
                menuStack[stackDepth] = 29;
                stackDepth++;
                beginnerMode = false;
                try {
                    saveBeginnerMode();
                } catch (Exception ex) {
                    ex.printStackTrace();
                }
                gameState = 13;
            } else {
                // Any other story ends in the about screen, which then shows its story-specific
                // soft keys.
                fromStory = true;
                initMenu();
                menuIndex[stackDepth++] = 0;
                gameState = 22;
            }
            storyText = null;
        } else if (key == 18 && paging != 0 && shownLines < lineCount / 2) {
            storyPage++;
            needsRedraw = true;
        }
        try {
            mainGraphics.setClip(0, ScreenMetrics.screenHeight - 40, ScreenMetrics.screenWidth, 40);
            mainGraphics.fillRect(0, ScreenMetrics.screenHeight - 40, ScreenMetrics.screenWidth, 40);
            if (paging != 0) {
                setSoftKeyLabels(4, 5);
                drawSoftKeys();
            } else if (frameCounter % 10 > 5) {
                drawWrappedBlock(getText(22), 64, LayoutConstants.promptY, 33, 0, ScreenMetrics.screenWidth - 20, 0, 5, 0);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the index, strings, splash data, fonts and save data in order, sets the sprite pool
     * sizes before any font is loaded, and moves to the splash state. The Effects module is set up
     * last, and the two feature flags are read from it.
     */
    private void initGame() throws Exception {
        loadIndex("/0");
        loadStrings("/1", 0, 1);
        setEncoding("UTF-8");
        loadSplash();
        keyCodes = new byte[1];
        keyCodes[0] = 10;
        if (sprites == null) {
            sprites = new Sprite[22];
        }
        Sprite.initPools(2);
        Sprite.setPoolSize(0, 10);
        Sprite.setPoolSize(1, 40);
        loadFonts();
        loadGame();
        gameState = 3;
        // firstLaunch starts true and loadGame or resetGame may change it; only when it ends up
        // false does it take the current soundOn value while sound starts muted.
        if (!firstLaunch) {
            firstLaunch = soundOn;
            soundOn = false;
        }
        Effects.init(midlet, this, 128, 160);
        // Key index to Effects page, read by drawEffectsPage.
        effectsKeys = new int[]{0, 21, 32, 23, 24, 25, 0, 0, 21, 0, 23, 25, 24, 0, 32, 32, 32, 32, 25, 26};
        featureA = Effects.isFeatureAEnabled();
        featureB = Effects.isFeatureBEnabled();
    }

    /**
     * Reads entries 2 and 3 of pack "/1" into dataA and dataB; the pack is closed right after.
     */
    private static void loadSplash() {
        openPack("/1");
        dataA = readPackEntry(2);
        dataB = readPackEntry(3);
        closePack();
    }

    /**
     * The first call loads the splash from pack "/15" and sets a deadline 3 seconds ahead; later
     * calls repaint on request. When time is up the image is freed, state 1 is set and step 11
     * loads the nine sounds.
     */
    private void drawSplash() throws Exception {
        if (splashImage == null) {
            openPack("/15");
            byte[] data;
            splashImage = Image.createImage(data = readPackEntry(0), 0, data.length);
            closePack();
            needsRedraw = true;
            splashDeadline = currentMillis() + 3000L;
        } else if (needsRedraw || fullRepaint) {
            setColor(-1);
            fillRect(0, 0, 128, 160);
            mainGraphics.drawImage(splashImage, ScreenMetrics.halfBaseWidth, ScreenMetrics.halfBaseHeight, 3);
            needsRedraw = false;
        }
        // The deadline can only shrink, so a clock set back still ends the splash within 3 seconds
        // of the current time.
        splashDeadline = Math.min(splashDeadline, currentMillis() + 3000L);
        if (currentMillis() > splashDeadline) {
            splashImage = null;
            gameState = 1;
            needsRedraw = true;
            runLoadStep(11);
        }
    }

    /**
     * Loads the title image once and blinks text 22 over it. Key 5 frees the image and moves to
     * state 27, which opens the title menu.
     */
    private static void drawPressFiveScreen() throws Exception {
        if (pressFiveImage == null) {
            openPack("/15");
            byte[] data;
            pressFiveImage = Image.createImage(data = readPackEntry(1), 0, data.length);
            closePack();
        }
        if (needsRedraw || fullRepaint) {
            drawImage(pressFiveImage, 0, 0, 20);
            if (frameCounter % 10 > 5) {
                drawWrappedBlock(getText(22), 64, LayoutConstants.promptY, 33, 0, ScreenMetrics.screenWidth - 20, 0, 5, 5);
            }
            needsRedraw = false;
        }
        // needsRedraw is set every frame so the blink keeps updating.
        needsRedraw = true;
        if (pollKey() == 5) {
            gameState = 27;
            pressFiveImage = null;
        }
    }

    /**
     * Chooses the next state and loads pack "/17": state 2 with save data, the sound prompt menu
     * (row 8, state 5) on a first launch, otherwise the press-five screen.
     */
    private void drawLoadingScreen() throws Exception {
        loadProgress = 0;
        pendingResource = "/17";
        if (hasSaveData) {
            selectedSlot = 0;
            int keyCode = lastKeyCode();
            // keyCodes has one entry, so selectedSlot ends as 0 either way.
            for (int slot = 0; slot < 1; slot++) {
                if (keyCode == keyCodes[slot]) {
                    selectedSlot = slot;
                    break;
                }
            }
            gameState = 2;
        } else if (firstLaunch) {
            initMenu();
            menuStack[stackDepth] = 8;
            gameState = 5;
        } else {
            gameState = 6;
        }
        loadPack(pendingResource, 0);
        needsRedraw = true;
    }

    /**
     * Runs one runLoadStep per frame and shows progress. At step 10 it starts the level and its
     * music; when an unload run reaches step 0 it switches to pendingMode, or to -1 when none is
     * set.
     */
    private void drawLevelLoading() throws Exception {
        loadProgress = runLoadStep(loadProgress);
        if (loadProgress > 0) {
            fillRect(0, 0, 128, 160);
            drawWrappedText(getText(stageIndex + 54), 64, 30, 17, 0, 108, 0, 3);
            mainSprite.paintFrame(mainGraphics, 32, 64, 42, 3);
            drawWrappedText(getText(selectedIndex + 43), 64, 51, 17, 0, 108, 0, 4);
            mainSprite.paintFrame(mainGraphics, 11, 29, 79, 0);
            mainSprite.paintFrame(mainGraphics, 0, 64 - mainSprite.getModuleWidth(0) / 2, 85, 0);
            drawNumber(playerStats[1] - 1, 82, 83, 2, 0);
            drawText(0, getText(20), 64, LayoutConstants.loadBarY - 24, 3);
            setColor(16711680);
            // The bar grows 12.8 pixels a step, so step 5 draws 64 of 128 pixels.
            fillRect(LayoutConstants.loadBarX, LayoutConstants.loadBarY, loadProgress * 128 / 10, 2);
            drawText(0, loadProgress * 10 + "%", 64, LayoutConstants.loadBarY - 10, 3);
            needsRedraw = false;
        } else if (needsRedraw || fullRepaint) {
            fillRect(0, 0, 128, 160);
            drawText(0, getText(20), 64, 80, 3);
            setColor(16711680);
            // Unloading fills the same bar: step -4 gives (10 - 4) * 128 / 10 = 76 pixels and
            // "60%".
            fillRect(LayoutConstants.loadBarX, LayoutConstants.loadBarY, (10 + loadProgress) * 128 / 10, 2);
            drawText(0, (10 + loadProgress) * 10 + "%", 64, LayoutConstants.loadBarY - 10, 3);
        }
        if (loadProgress == 10) {
            startLevel();
            needsRedraw = true;
            // Stage music is track 6 plus the stage, except level 9, which uses track 8.
            int track = 6 + stageIndex;
            if (selectedIndex == 9) {
                track = 8;
            }
            playSoundEffect(0, track);
            return;
        }
        if (loadProgress == 0) {
            if (pendingMode != -1) {
                // Before the result screen, sprite slot 10 (the result icons) is loaded, the fonts
                // are cached again, and a fresh buffer is made for the animated rows.
                if (pendingMode == 16) {
                    openPack("/16");
                    loadSpriteSlot(10, 10, true, false);
                    closePack();
                    cacheFontModules();
                    snapshotImage = null;
                    initDrawBuffer(false);
                    resultPending = true;
                }
                gameState = pendingMode;
                pendingMode = -1;
                if (gameState == 16) {
                    playSoundEffect(0, 3);
                }
            } else {
                gameState = -1;
            }
            finishLoading();
        }
    }

    /**
     * Once the value in playerStats[1] is used up, shows text 24 for one second, restores 3, saves
     * it, reloads the game and goes back to the menu. Otherwise it reloads the level at the
     * player's saved position.
     */
    private void drawWaitScreen() throws Exception {
        if (playerStats[1] <= 0) {
            fillRect(0, 0, 128, 160);
            drawText(0, getText(24), 64, 80, 33);
            if (frameTime - waitStart > 1000L) {
                playerStats[1] = 3;
                GameUnit.stats[1] = 3;
                saveSettingsAndStop();
                GloftCAOF.gameManager.loadGame();
                exitToMenu();
            }
            return;
        }
        resumeGame();
    }

    /**
     * Result screen in three phases: 0 draws the frame and title into the buffer, 1 draws the
     * three score rows, and 2 scrolls in the total. After that, select goes on to the next level
     * and back returns to the title menu. Either choice unlocks the next level and saves.
     */
    private void drawLevelResult() {
        int[] rowTotals = new int[3];
        switch (resultPhase) {
            case 0:
                drawTarget.fillRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
                try {
                    mainSprite.paintFrame(drawTarget, 33, 64, 80, 0);
                } catch (Exception ex) {
                    mainSprite = null;
                    ensureMainSprite();
                    mainSprite.paintFrame(drawTarget, 33, 64, 80, 0);
                }
                mainGraphics.drawImage(snapshotImage, 0, 0, 0);
                activeSprite.setPalette(1);
                resultDone = true;
                textDone = true;
                drawTextOn(drawTarget, 1, getText(125), 64, 10, 1);
                if (textDone) {
                    // textDone is set just before, so phase 0 always ends after one frame.
                    resultPhase++;
                    resultDone = false;
                    resultScroll = 0;
                }
                break;
            case 1: {
                mainGraphics.drawImage(snapshotImage, 0, 0, 0);
                boolean finished = false;
                // resultPhase is moved on before the rows are drawn, so drawEquationRows already
                // sees phase 2 and draws into the off-screen buffer.
                resultPhase++;
                try {
                    finished = drawEquationRows(10, rowTotals, 1);
                } catch (Exception ex) {
                    ex.printStackTrace();
                    System.out.println("DRAW RESULT");
                }
                if (finished) {
                    resultScroll = 0;
                    resultDone = false;
                }
                break;
            }
            case 2:
                mainGraphics.drawImage(snapshotImage, 0, 0, 0);
                if (resultPending) {
                    try {
                        drawEquationRows(10, rowTotals, 1);
                        drawEquationRow(20, 100, 128, rowTotals, 1);
                    } catch (Exception ex) {
                        ex.printStackTrace();
                        System.out.println("DRAW RESULT");
                    }
                }
                break;
            default:
                break;
        }
        if (resultActive) {
            setSoftKeyLabels(4, 8);
            try {
                drawSoftKeys();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            if ((lastInput = pollKey()) >= 0 && (lastInput == 18 || lastInput == 5 || lastInput == 19)) {
                // The first key press skips to phase 2 and returns.
                if (resultPhase != 2) {
                    resultPhase = 2;
                    resultScroll = 0;
                    resultDone = false;
                    return;
                }
                resultScroll = 0;
                resultDone = false;
                resultPhase = 0;
                resultActive = false;
                if (lastInput != 18 && lastInput != 5) {
                    if (lastInput == 19) {
                        ensureMainSprite();
                        levelOwned[selectedIndex + 1] = 1;
                        GameUnit.collectedItems = 0;
                        GameUnit.itemCollected = false;
                        GameUnit.bonusPoints = 0;
                        saveGame();
                        gameState = 7;
                        initMenu();
                        playSoundEffect(0, 4);
                        clearKeys();
                    }
                } else {
                    // Levels 2 and 5 end stages 0 and 1, so the stage advances with the level.
                    if (selectedIndex == 2 || selectedIndex == 5) {
                        stageIndex++;
                    }
                    selectedIndex++;
                    levelOwned[selectedIndex] = 1;
                    GameUnit.collectedItems = 0;
                    GameUnit.itemCollected = false;
                    GameUnit.bonusPoints = 0;
                    saveGame();
                    resetState();
                    // After level 11 in stage 2, with featureA, the game leaves through exitEvent
                    // instead of loading a further level.
                    if (selectedIndex == 11 && stageIndex == 2 && featureA) {
                        exitEvent();
                        return;
                    }
                    loadProgress = 0;
                    savedState = null;
                    gameState = 13;
                    if (selectedIndex == 3) {
                        scriptActive = true;
                        currentScript = scriptB;
                        scriptIndex = 0;
                    } else if (selectedIndex == 6) {
                        scriptActive = true;
                        currentScript = scriptC;
                        scriptIndex = 0;
                    } else if (selectedIndex == 9) {
                        scriptActive = true;
                        currentScript = scriptD;
                        scriptIndex = 0;
                    }
                    clearKeys();
                }
            }
        }
        // resultScroll keeps growing while resultDone is false, which moves the total lines in
        // drawEquationRow.
        if (!resultDone) {
            resultScroll += 8;
        }
    }

    /**
     * Draws three rows of icon, value, "X", multiplier, "=" and total, storing each total in
     * totals. Values are the score plus 50 per bonus point (capped at 999), 3 minus the level's
     * slot count, and the collected items. Score 420 with 2 bonus gives 520 * 10 = 5200, used 1
     * gives 2 * 100 = 200, and 1 item gives 200.
     */
    private static boolean drawEquationRows(int top, int[] totals, int palette) throws Exception {
        int[] icons = {0, 2, 3};
        int[] values = {GameUnit.stats[2] + GameUnit.bonusPoints * 50, 3 - levelSlots[selectedIndex * slotStride], GameUnit.collectedItems};
        values[0] = values[0] > 999 ? 999 : values[0];
        int[] multipliers = {10, 100, 200};
        top += 13;
        // Column x positions are copied from LayoutConstants; this method needs at least six.
        int[] columnX = new int[LayoutConstants.resultColumns.length];
        for (int column = 0; column < LayoutConstants.resultColumns.length; column++) {
            columnX[column] = LayoutConstants.resultColumns[column];
        }
        for (int row = 0; row < 3; row++) {
            int y = top + 23 * (row + 1);
            int iconX;
            // In phase 1 the rows go straight to the screen and the last row sets resultDone; in
            // any other phase they go to the buffer.
            if (resultPhase == 1) {
                if (row == 2) {
                    resultDone = true;
                }
                iconX = columnX[0];
            } else {
                iconX = columnX[0];
            }
            if (row == 0) {
                sprites[10].paintAnimFrame(resultPhase == 1 ? mainGraphics : drawTarget, icons[row], 0, iconX, y - 5, 0);
            } else {
                sprites[10].paintAnimFrame(resultPhase == 1 ? mainGraphics : drawTarget, icons[row], 0, iconX, y, 0);
            }
            int valueX = columnX[1];
            y -= 10;
            drawTextOn(resultPhase == 1 ? mainGraphics : drawTarget, palette, String.valueOf(values[row]), valueX, y, 20);
            int timesX = columnX[2];
            drawTextOn(resultPhase == 1 ? mainGraphics : drawTarget, palette, "X", timesX, y, 20);
            int multiplierX = columnX[3];
            drawTextOn(resultPhase == 1 ? mainGraphics : drawTarget, palette, String.valueOf(multipliers[row]), multiplierX, y, 20);
            int equalsX = columnX[4];
            drawTextOn(resultPhase == 1 ? mainGraphics : drawTarget, palette, "=", equalsX, y, 20);
            int totalX = columnX[5];
            totals[row] = values[row] * multipliers[row];
            drawTextOn(resultPhase == 1 ? mainGraphics : drawTarget, palette, String.valueOf(totals[row]), totalX, y, 24);
        }
        return resultDone;
    }

    /**
     * Draws a single line and a double line, then "text 127 = total", each sliding up from
     * panelHeight by resultScroll but stopping at top plus a small margin. Once the third position
     * reaches the margin, resultActive is set; the next call draws into the buffer, ends
     * resultPending and stores a higher score.
     */
    private static void drawEquationRow(int left, int top, int right, int[] totals, int palette) throws Exception {
        Graphics target = resultActive ? drawTarget : mainGraphics;
        int[] rowY = {ScreenMetrics.panelHeight, ScreenMetrics.panelHeight + 30, ScreenMetrics.panelHeight + 30 + 30,
                ScreenMetrics.panelHeight + 30 + 30 + 30};
        int x = left;
        int minY = top;
        target.setColor(16777215);
        int lineY;
        // With top 100, the line rests at 100, the double line at 102 and the total at 110 once
        // they have scrolled far enough.
        if ((lineY = rowY[0] - resultScroll) <= minY) {
            lineY = minY;
        }
        target.drawLine(x, lineY, right - left, lineY);
        minY += 2;
        int doubleLineY;
        if ((doubleLineY = rowY[0] - resultScroll + 10) <= minY) {
            doubleLineY = minY;
        }
        target.drawLine(x, doubleLineY, right - left, doubleLineY);
        target.drawLine(x, doubleLineY + 1, right - left, doubleLineY + 1);
        minY += 8;
        int totalY;
        if ((totalY = rowY[1] - resultScroll) <= minY) {
            totalY = minY;
        }
        resultTotal = totals[0] + totals[1] + totals[2];
        drawTextOn(target, palette, getText(127) + "  =  " + resultTotal, ScreenMetrics.halfBaseWidth, totalY, 17);
        if (rowY[2] - resultScroll <= minY) {
            resultActive = true;
            if (target == drawTarget) {
                resultPending = false;
                mainGraphics.drawImage(snapshotImage, 0, 0, 0);
                if (resultTotal > levelScores[selectedIndex]) {
                    levelScores[selectedIndex] = (short) resultTotal;
                }
            }
        }
    }

    /**
     * Resets the menus and loads the pending pack. It then opens the overlay menu (row 13, state
     * 30), the about screen after a story, or the title menu with music track 4.
     */
    private static void openMenu() throws Exception {
        initMenu();
        loadPack(pendingResource, 1);
        if (overlayMode) {
            menuStack[stackDepth] = 13;
            gameState = 30;
        } else if (fromStory) {
            gameState = 22;
        } else {
            gameState = 7;
            playSoundEffect(0, 4);
        }
        needsRedraw = true;
    }

    /**
     * Sound prompt: "No" (28) mutes and "Yes" (29) turns sound on with track 4. On first launch
     * both go to the press-five screen; otherwise one level is popped. Either way the choice is
     * saved and first launch ends.
     */
    private void handleSoundPrompt() throws Exception {
        switch (handleMenuInput()) {
            case 28:
                stopSoundAndResume();
                soundOn = false;
                if (firstLaunch) {
                    gameState = 6;
                } else {
                    stackDepth--;
                    gameState = menuTable[menuStack[stackDepth]][0];
                }
                firstLaunch = false;
                saveGame();
                break;
            case 29:
                soundOn = true;
                playSoundEffect(0, 4);
                if (firstLaunch) {
                    gameState = 6;
                } else {
                    stackDepth--;
                    gameState = menuTable[menuStack[stackDepth]][0];
                }
                firstLaunch = false;
                saveGame();
                return;
            default:
                break;
        }
    }

    /**
     * Like the first-launch prompt but from the settings menu: it pops two levels, past the yes/no
     * row and the sound row, and saves. "Yes" starts track 0.
     */
    private void handleSoundMenu() throws Exception {
        switch (handleMenuInput()) {
            case 28:
                stopSoundAndResume();
                soundOn = false;
                stackDepth -= 2;
                gameState = menuTable[menuStack[stackDepth]][0];
                saveGame();
                break;
            case 29:
                soundOn = true;
                playSoundEffect(0, 0);
                stackDepth -= 2;
                gameState = menuTable[menuStack[stackDepth]][0];
                saveGame();
                return;
            default:
                break;
        }
    }

    /**
     * "No" pops back past the confirmation; "Yes" sets state -1, which shuts sound down on the
     * next frame.
     */
    private void handleConfirmExit() throws Exception {
        switch (handleMenuInput()) {
            case 28:
                stackDepth -= 2;
                gameState = menuTable[menuStack[stackDepth]][0];
                break;
            case 29:
                gameState = -1;
                return;
            default:
                break;
        }
    }

    /**
     * Stops sound and frees the snapshot, selects the Effects page for each key that is down
     * (releasing the key), and paints. Back (19) returns to state 27; effectsKeys[19] is 26, so
     * the final select also picks page 26.
     */
    private static void drawEffectsPage() throws Exception {
        stopSoundAndResume();
        snapshotImage = null;
        int page = 0;
        for (int key = 0; key != effectsKeys.length; key++) {
            if (isKeyDown(key)) {
                page = effectsKeys[key];
                if (isKeyDown(19)) {
                    gameState = 27;
                    Effects.select(26);
                }
                releaseKey(key);
            }
        }
        Effects.select(page);
        Effects.paint(mainGraphics);
    }

    /**
     * The Effects option equals selectedSlot for 0 to 6, and 0 otherwise. Level resources are
     * freed before launching, and state 38 then paints the page each frame.
     */
    private static void openEffectsPage() throws Exception {
        int option = 0;
        switch (selectedSlot) {
            case 0:
                option = 0;
                break;
            case 1:
                option = 1;
                break;
            case 2:
                option = 2;
                break;
            case 3:
                option = 3;
                break;
            case 4:
                option = 4;
                break;
            case 5:
                option = 5;
                break;
            case 6:
                option = 6;
                break;
            default:
                break;
        }
        resetState();
        Effects.launch("", option);
        gameState = 38;
    }

    /**
     * Entry state 19 opens the Effects page through state 18. Entry state 20 frees level resources
     * and launches the alternate Effects screen.
     */
    private void handleTitleMenu() throws Exception {
        switch (handleMenuInput()) {
            case 19:
                gameState = 18;
                return;
            case 20:
                resetState();
                Effects.launchAlt("", 0);
                gameState = 38;
                break;
            default:
                break;
        }
    }

    /**
     * "No" frees cached text palettes and pops back. "Yes" clears slot data and the checkpoint,
     * reloads the saved game and goes back to the menu through the unload path.
     */
    private void handleQuitToMenu() throws Exception {
        switch (handleMenuInput()) {
            case 28:
                releaseTextSprite();
                stackDepth -= 2;
                gameState = menuTable[menuStack[stackDepth]][0];
                break;
            case 29:
                GameUnit.itemCollected = false;
                GameUnit.collectedItems = 0;
                savedState = null;
                levelSlots = new short[levelCount * slotStride];
                for (int slot = 0; slot < levelCount * slotStride; slot++) {
                    levelSlots[slot++] = slotDefault;
                    levelSlots[slot++] = 0;
                    levelSlots[slot++] = 0;
                    levelSlots[slot++] = 0;
                    levelSlots[slot++] = 0;
                    levelSlots[slot++] = 0;
                    levelSlots[slot] = 0;
                }
                loadGame();
                exitToMenu();
                return;
            default:
                break;
        }
    }

    /**
     * Frees the text palettes, leaves the overlay, and runs unload steps -3, -5 and -2 on the
     * shared game manager: definitions and units, sprites other than slot 3, then map layers. It
     * finishes by clearing the unit lists and caches.
     */
    static void resetState() {
        releaseTextSprite();
        overlayMode = false;
        backgroundImage = null;
        hudFlags = 15;
        try {
            GloftCAOF.gameManager.runLoadStep(-3);
            GloftCAOF.gameManager.runLoadStep(-5);
            GloftCAOF.gameManager.runLoadStep(-2);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        clearCaches();
    }

    /**
     * Frees level resources and starts a reload at step 0, first putting the player back at its
     * definition's start position and centring the camera there.
     */
    private static void resumeGame() {
        resetState();
        loadProgress = 0;
        GameUnit.player.setPosition(toFixed(GameUnit.player.params[2]), toFixed(GameUnit.player.params[3]));
        GameUnit.focusCamera(GameUnit.player, true);
        gameState = 13;
        clearKeys();
    }

    /**
     * Applies any checkpoint, resets the world, and saves a fresh checkpoint before play starts.
     * It frees menu images and sets the status bar color for the stage.
     */
    private static void startLevel() {
        // The checkpoint has to be applied before resetWorld so that the restored definitions and
        // unit states take effect.
        restoreSnapshot();
        GameUnit.resetWorld(true);
        saveSnapshot(-1);
        needsRedraw = true;
        gameState = 14;
        backgroundImage = null;
        snapshotImage = null;
        GameUnit.dialogUnits = null;
        hudFlags = 15;
        if (stageIndex == 0) {
            hudColor = 7070719;
            return;
        }
        if (stageIndex == 1) {
            hudColor = 16760694;
            return;
        }
        hudColor = 1536948;
    }

    /**
     * Unwinds through the load screen from step -10 and ends on the confirmation screen (state
     * 43).
     */
    private static void exitEvent() {
        overlayMode = false;
        gameState = 13;
        loadProgress = -10;
        pendingMode = 43;
    }

    /**
     * Unlocks and saves the next level, then unwinds from step -10. After level 10 in stage 2 it
     * ends on story 106; otherwise the checkpoint is dropped and it ends on the title menu.
     */
    static void advanceStage() {
        overlayMode = false;
        levelOwned[++selectedIndex] = 1;
        saveGame();
        if (selectedIndex == 10 && stageIndex == 2) {
            storyTextId = 106;
            overlayMode = false;
            gameState = 13;
            loadProgress = -10;
            pendingMode = 50;
            return;
        }
        savedState = null;
        gameState = 13;
        loadProgress = -10;
        pendingMode = 27;
    }

    /**
     * Frees level resources, caches the fonts again, and unwinds from step -10 to the title menu;
     * the menu arrays are reset at once.
     */
    private static void exitToMenu() {
        resetState();
        snapshotImage = null;
        cacheFontModules();
        overlayMode = false;
        hudFlags = 15;
        gameState = 13;
        loadProgress = -10;
        pendingMode = 27;
        initMenu();
    }

    /**
     * Play frame: updates units unless a transition is running, draws the world 24 pixels down
     * below the status bar, redraws the flagged HUD parts, the bottom strip, the script box and
     * the transition. Any exception skips the rest of the frame.
     */
    private void drawGameField() throws Exception {
        try {
            GameUnit.scrollDX = 0;
            GameUnit.scrollDY = 0;
            ProfileCounters.resetCounters();
            if (scriptActive) {
                GameUnit.player.stopMovement();
                GameUnit.player.setAction(0, 3);
            }
            updateFrame();
            // The world is drawn in a translated frame so its y of 0 lands under the 24-pixel bar;
            // the translation is undone before the HUD is drawn.
            translate(0, 24);
            drawWorldView();
            translate(0, -24);
            if ((hudFlags & 0xf) != 0 && GameUnit.player != null) {
                drawStatusBar();
                hudFlags = 0;
            }
            mainGraphics.setClip(0, ScreenMetrics.screenHeight - 10, ScreenMetrics.screenHeight, 10);
            if (gameState == 14) {
                mainSprite.paintAnimFrame(mainGraphics, 15, frameCounter % mainSprite.getAnimFrameCount(15), 0, ScreenMetrics.screenHeight - 10, 0);
            }
            if (scriptActive) {
                drawStageIntro();
            }
            setClipRect(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
            mainGraphics.setColor(16777215);
            drawTransition();
        } catch (Exception ex) {
        }
    }

    /**
     * Shows the current script text two lines at a time in a 45-pixel band at the bottom. Select
     * (18) shows the next two lines and moves to the next pair after the last page; back (19) ends
     * the script at once.
     */
    private void drawStageIntro() {
        if (resumeMusicPending) {
            SoundPlayer.resume(0);
            resumeMusicPending = false;
        }
        mainGraphics.setColor(0);
        mainGraphics.setClip(0, ScreenMetrics.screenHeight - 40 - 5, ScreenMetrics.screenWidth, 45);
        mainGraphics.fillRect(0, ScreenMetrics.screenHeight - 40 - 5, ScreenMetrics.screenWidth, 45);
        if (scriptText == null) {
            String source = getText(currentScript[scriptIndex]);
            scriptText = "";
            for (int c = 0; c < source.length(); c++) {
                if (source.charAt(c) == '^') {
                    scriptText = scriptText + "\n";
                } else {
                    scriptText = scriptText + source.charAt(c);
                }
            }
        }
        activeSprite.prepareText(scriptText, 105);
        // Side 0 puts the text at screenWidth - 105 with portrait frame 11 at the left; side 1
        // puts it at x 3 with frame 29 at the right edge.
        if (currentScript[scriptIndex + 1] == 0) {
            setActiveSprite(textSprite);
            drawWrappedText(scriptText, ScreenMetrics.screenWidth - 105, ScreenMetrics.screenHeight - 40, 0, 1, 90, scriptTicks * 2, 2);
            setActiveSprite(menuSprite);
            mainSprite.paintFrame(mainGraphics, 11, 0, ScreenMetrics.screenHeight - 40, 0);
        }
        if (currentScript[scriptIndex + 1] == 1) {
            setActiveSprite(textSprite);
            drawWrappedText(scriptText, 3, ScreenMetrics.screenHeight - 40, 0, 1, 90, scriptTicks * 2, 2);
            setActiveSprite(menuSprite);
            mainSprite.paintFrame(mainGraphics, 29, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight - 40, 0);
        }
        setSoftKeyLabels(4, 5);
        try {
            mainGraphics.setClip(0, ScreenMetrics.screenHeight - 40, ScreenMetrics.screenWidth, 40);
            drawSoftKeys();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        int key;
        if ((key = pollKey()) == 18) {
            scriptTicks++;
            int pageDone;
            if (lineCount / 2 % 2 == 0) {
                pageDone = scriptTicks * 2 >= lineCount / 2 ? 1 : 0;
            } else {
                pageDone = scriptTicks * 2 > lineCount / 2 ? 1 : 0;
            }
            if (pageDone != 0) {
                scriptTicks = 0;
                scriptIndex += 2;
                scriptText = null;
            }
            // Past the last pair the script ends and play continues.
            if (scriptIndex == currentScript.length) {
                scriptTicks = 0;
                scriptIndex = 0;
                scriptActive = false;
                currentScript = null;
                scriptText = null;
            }
        } else if (key == 19) {
            scriptIndex = 0;
            scriptTicks = 0;
            scriptActive = false;
            currentScript = null;
            scriptText = null;
        }
    }

    /**
     * Handles the input for the online screen, then draws it.
     */
    private void updateOnline() throws Exception {
        handleScreenInput();
        drawOnlineScreen(mainGraphics);
    }

    // Record layout: settings, owned flags, scores, player stats, then slot data for each level.
    private static void saveGame() {
        // Unread bytes in the record stay 0. Each level has 13 bytes from slotsOffset: its count,
        // then 4 bytes per stored pair. With used = 1 only pairs 1 and 2 are written (shorts
        // base+3 to base+6) and the last 4 bytes stay 0.
        try {
            byte[] record = new byte[SaveLayout.recordSize];
            record[0] = (byte) selectedSlot;
            record[1] = (byte) (soundOn ? 1 : 0);
            record[2] = (byte) SoundPlayer.volume;
            record[3] = (byte) (beginnerMode ? 1 : 0);
            record[4] = (byte) (bonusFlag ? 1 : 0);
            for (int level = 0; level < levelCount; level++) {
                record[5 + level] = levelOwned[level];
            }
            int level = 0;
            int offset = 0;
            while (level < levelCount) {
                // Scores are stored as two bytes, low byte first.
                record[SaveLayout.scoresOffset + offset] = (byte) (levelScores[level] & 0xff);
                record[SaveLayout.scoresOffset + offset + 1] = (byte) ((levelScores[level] & 0xff00) >> 8);
                level++;
                offset += 2;
            }
            for (int stat = 0; stat < 5; stat++) {
                record[SaveLayout.statsOffset + stat] = playerStats[stat];
            }
            for (int index = 0; index < levelCount; index++) {
                int pos = SaveLayout.slotsOffset + index * 13;
                int base = index * slotStride;
                short used = levelSlots[base];
                record[pos] = (byte) used;
                for (int slot = used; slot < slotDefault; slot++) {
                    int slotIndex = base + slot * 2;
                    pos++;
                    record[pos] = (byte) (levelSlots[++slotIndex] & 0xff);
                    pos++;
                    record[pos] = (byte) ((levelSlots[slotIndex] & 0xff00) >> 8);
                    pos++;
                    record[pos] = (byte) (levelSlots[++slotIndex] & 0xff);
                    pos++;
                    record[pos] = (byte) ((levelSlots[slotIndex] & 0xff00) >> 8);
                }
            }
            writeRecord("SampleApp", record);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Writes a record built elsewhere; failures are dropped.
     */
    private static void saveRecord(byte[] record) {
        try {
            writeRecord("SampleApp", record);
        } catch (Exception ex) {
        }
    }

    /**
     * Copies the value in stats[1] into the saved record's stats. During play it writes nothing
     * unless the player's two check fields add up to one fixed value.
     */
    static void saveSettingsAndStop() throws Exception {
        try {
            savedStat = (byte) GameUnit.stats[1];
            if (gameState == 14 && GameUnit.player != null && GameUnit.player.checkLow + GameUnit.player.checkHigh != 43778048) {
                return;
            }
            byte[] record = readRecord("SampleApp");
            record[SaveLayout.statsOffset + 1] = savedStat;
            saveRecord(record);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the record, changes only the beginner flag byte, and writes it back.
     */
    private static void saveBeginnerMode() throws Exception {
        try {
            byte[] record = readRecord("SampleApp");
            record[3] = (byte) (beginnerMode ? 1 : 0);
            writeRecord("SampleApp", record);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reads the record into the live fields, or calls resetGame if there is none. Bytes are
     * rebuilt as low | high << 8 and narrowed to short, so a high byte with its top bit set gives
     * a negative value.
     */
    private void loadGame() throws Exception {
        try {
            byte[] record = readRecord("SampleApp");
            // levelSlots must exist before the record's slot pairs are copied into it.
            if (levelSlots == null) {
                levelSlots = new short[levelCount * slotStride];
                for (int slot = 0; slot < levelCount * slotStride; slot++) {
                    levelSlots[slot++] = slotDefault;
                    levelSlots[slot++] = 0;
                    levelSlots[slot++] = 0;
                    levelSlots[slot++] = 0;
                    levelSlots[slot++] = 0;
                    levelSlots[slot++] = 0;
                    levelSlots[slot] = 0;
                }
            }
            if (record == null) {
                resetGame();
            } else {
                selectedSlot = record[0];
                beginnerMode = record[3] > 0;
                bonusFlag = record[4] > 0;
                for (int stat = 0; stat < 5; stat++) {
                    playerStats[stat] = record[SaveLayout.statsOffset + stat];
                }
                int level = 0;
                int offset = 0;
                while (level < levelCount) {
                    levelScores[level] = (short) (record[SaveLayout.scoresOffset + offset] & 0xff | record[SaveLayout.scoresOffset + offset + 1] << 8);
                    level++;
                    offset += 2;
                }
                for (int index = 0; index < levelCount; index++) {
                    levelOwned[index] = record[5 + index];
                }
                for (int index = 0; index < levelCount; index++) {
                    int pos = SaveLayout.slotsOffset + index * 13;
                    int base = index * slotStride;
                    short used = record[pos];
                    levelSlots[base] = used;
                    for (int slot = used; slot < slotDefault; slot++) {
                        int slotIndex = base + slot * 2;
                        slotIndex++;
                        pos++;
                        int low = record[pos] & 0xff;
                        pos++;
                        levelSlots[slotIndex] = (short) (low | record[pos] << 8);
                        slotIndex++;
                        pos++;
                        low = record[pos] & 0xff;
                        pos++;
                        levelSlots[slotIndex] = (short) (low | record[pos] << 8);
                    }
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Reloads only the slot counts and pairs from the record. The record must exist, because a
     * null record makes the first read throw.
     */
    private static void loadLevelData() throws Exception {
        byte[] record = readRecord("SampleApp");
        for (int index = 0; index < levelCount; index++) {
            int pos = SaveLayout.slotsOffset + index * 13;
            int base = index * slotStride;
            short used = record[pos];
            levelSlots[base] = used;
            for (int slot = used; slot < slotDefault; slot++) {
                int slotIndex = base + slot * 2;
                slotIndex++;
                pos++;
                int low = record[pos] & 0xff;
                pos++;
                levelSlots[slotIndex] = (short) (low | record[pos] << 8);
                slotIndex++;
                pos++;
                low = record[pos] & 0xff;
                pos++;
                levelSlots[slotIndex] = (short) (low | record[pos] << 8);
            }
        }
    }

    /**
     * Sets first-run defaults: beginner mode, only level 0 unlocked, zero scores and stats except
     * 3 in index 1, default slots and volume 100. The result is saved at once.
     */
    private void resetGame() throws Exception {
        beginnerMode = true;
        bonusFlag = false;
        hasSaveData = false;
        selectedSlot = 0;
        levelOwned[0] = 1;
        for (int level = 1; level < levelCount; level++) {
            levelOwned[level] = 0;
        }
        for (int level = 0; level < levelCount; level++) {
            levelScores[level] = 0;
        }
        for (int stat = 0; stat < 5; stat++) {
            playerStats[stat] = 0;
        }
        playerStats[1] = 3;
        for (int index = 0; index < SaveLayout.extraSize; index++) {
            extraBytes[index] = 0;
        }
        levelSlots = new short[levelCount * slotStride];
        for (int slot = 0; slot < levelCount * slotStride; slot++) {
            levelSlots[slot++] = slotDefault;
            levelSlots[slot++] = 0;
            levelSlots[slot++] = 0;
            levelSlots[slot++] = 0;
            levelSlots[slot++] = 0;
            levelSlots[slot++] = 0;
            levelSlots[slot] = 0;
        }
        firstLaunch = true;
        SoundPlayer.setVolume(100);
        try {
            saveGame();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Loads the menu and text fonts from pack "/2" with one shared character map, caches their
     * modules, and makes the menu font active.
     */
    private static void loadFonts() throws Exception {
        paletteColors = new int[2];
        paletteColors[0] = 16711680;
        paletteColors[1] = 65280;
        menuSprite = new Sprite();
        textSprite = new Sprite();
        openPack("/2");
        short[] charMap = (short[]) readPackObject(0);
        menuSprite.load(readPackEntry(1), 0);
        textSprite.load(readPackEntry(2), 0);
        closePack();
        menuSprite.setCharMap(charMap);
        textSprite.setCharMap(charMap);
        cacheFontModules();
        setActiveSprite(menuSprite);
    }

    /**
     * Frees the text font's cached palettes 0 to 2 and collects garbage; cacheFontModules builds
     * them again.
     */
    private static void releaseTextSprite() {
        textSprite.freePaletteCache(0, -1);
        textSprite.freePaletteCache(1, -1);
        textSprite.freePaletteCache(2, -1);
        System.gc();
    }

    /**
     * The menu font caches palette 0 fully and palette 1 for modules 32 to 57; the text font
     * caches palettes 0 to 2.
     */
    private static void cacheFontModules() {
        menuSprite.cacheModules(0, 0, -1, -1);
        menuSprite.cacheModules(1, 32, 57, -1);
        textSprite.cacheModules(0, 0, -1, -1);
        textSprite.cacheModules(1, 0, -1, -1);
        textSprite.cacheModules(2, 0, -1, -1);
    }

    private static void setActiveSprite(Sprite sprite) {
        activeSprite = sprite;
    }

    /**
     * Draws the whole string on the screen with the active font.
     */
    private static void drawText(int palette, String text, int x, int y, int anchor) {
        drawTextClipped(palette, text, x, y, anchor, -1, -1);
    }

    /**
     * For the menu font, palettes 0 to 2 become 0 and higher ones drop by 2, so 3 becomes 1 and 5
     * becomes 3. colorMode ignores start and end and uses paletteColors, which has two entries.
     */
    private static void drawTextClipped(int palette, String text, int x, int y, int anchor, int start, int end) {
        if (activeSprite == menuSprite) {
            if (palette >= 0 && palette < 3) {
                palette = 0;
            }
            if (palette >= 3) {
                palette -= 2;
            }
        }
        if (colorMode) {
            setColor(paletteColors[palette]);
            drawString(text, x, y, anchor);
            return;
        }
        Sprite.setTextRange(start, end);
        activeSprite.setPalette(palette);
        activeSprite.drawString(mainGraphics, text, x, y, anchor);
    }

    private static void drawTextOn(Graphics graphics, int palette, String text, int x, int y, int anchor) {
        drawTextOnClipped(graphics, palette, text, x, y, anchor, -1, -1);
    }

    /**
     * Same as drawTextClipped but on any Graphics, and always with the sprite font; the range is
     * set before the palette is remapped.
     */
    private static void drawTextOnClipped(Graphics graphics, int palette, String text, int x, int y, int anchor, int start, int end) {
        Sprite.setTextRange(start, end);
        if (activeSprite == menuSprite) {
            if (palette >= 0 && palette < 3) {
                palette = 0;
            }
            if (palette >= 3) {
                palette -= 2;
            }
        }
        activeSprite.setPalette(palette);
        activeSprite.drawString(graphics, text, x, y, anchor);
    }

    /**
     * Loads a sprite into an empty slot only. With cache set it caches palette 0, and then frees
     * the source data unless keepData asks to keep it for further caching.
     */
    static void loadSpriteSlot(int slot, int entry, boolean cache, boolean keepData) {
        if (sprites[slot] == null) {
            sprites[slot] = new Sprite();
            sprites[slot].load(readPackEntry(entry), 0);
            sprites[slot].rawData = null;
            if (cache) {
                sprites[slot].cacheModules(0, 0, -1, -1);
                if (!keepData) {
                    sprites[slot].releaseData();
                }
            }
        }
    }

    /**
     * Runs one load or unload step and returns the next step number. Negative steps free
     * resources, 0 to 8 and 11 load them, steps with no case only collect garbage, and 12 jumps so
     * that 10 is returned. drawLevelLoading climbs -10 to 0 or 0 to 10, one step per frame.
     */
    private int runLoadStep(int step) throws Exception {
        switch (step) {
            case -12:
                SoundPlayer.stopChannel(0);
                break;
            case -11:
                for (int sound = 0; sound < 9; sound++) {
                    SoundPlayer.unloadSound(sound);
                }
                SoundPlayer.shutdown();
                break;
            case -5:
                // Slot 3 is kept because it is the shared mainSprite.
                for (int slot = 0; slot < sprites.length; slot++) {
                    if (sprites[slot] != null && slot != 3) {
                        sprites[slot].dispose();
                        sprites[slot] = null;
                    }
                }
                break;
            case -3:
                GameUnit.unloadAll();
                defTable.clear();
                unitDefs = null;
                break;
            case -2:
                for (int layer = 0; layer < 3; layer++) {
                    SoundPlayer.freeLayer(layer);
                }
                collisionMap = null;
                break;
            case -1:
                clearCaches();
                savedState = null;
                break;
            case 0:
                SoundPlayer.stopChannel(0);
                Sprite.clearPool(0);
                Sprite.clearPool(1);
                Sprite.setPoolSize(0, 10);
                Sprite.setPoolSize(1, 30);
                // A fresh array of 57 slots drops all earlier sprites and makes room for tilesets
                // at slot tileset + 50.
                sprites = new Sprite[57];
                needsRedraw = true;
                break;
            case 1:
                prepareLoad();
                loadPack(pendingResource, 1);
                break;
            case 2: {
                releaseTextSprite();
                openPack("/18");
                // Stage s uses tilesets 2s + 1 and 2s + 2, so stage 1 loads tilesets 3 and 4 into
                // slots 53 and 54.
                for (int index = 1; index < 3; index++) {
                    int tileset;
                    if ((tileset = stageIndex * 2 + index) != -1) {
                        loadSpriteSlot(tileset + 50, tileset, false, true);
                    }
                }
                closePack();
                // "/3".charAt(1) - 48 is 3, so the level pack is "/" plus 3 + selectedIndex, for
                // example "/7" for level 4.
                openPack("/" + Integer.toString("/3".charAt(1) - 48 + selectedIndex));
                SoundPlayer.initLayers(128, 136, 8, 8);
                byte[] layerHeader = null;
                byte[] layerData = null;
                for (int layer = 0; layer < 3; layer++) {
                    int tileset = stageIndex * 2 + layer + 1;
                    if (layer == 2) {
                        tileset = 0;
                    }
                    int flip = 0;
                    // Odd tilesets are loaded flipped on both axes.
                    if (tileset % 2 == 1) {
                        flip = 1;
                    }
                    int entry = layer * 3;
                    layerHeader = readPackEntry(entry++);
                    layerData = readPackEntry(entry++);
                    byte[] layerExtra = readPackEntry(entry);
                    // Only the first two layers go to SoundPlayer; after the loop layerHeader and
                    // layerData hold the third layer's entries (6 and 7), which give the map size
                    // and the collision data.
                    if (layer < 2) {
                        SoundPlayer.loadLayer(layer, layerHeader, layerData, layerExtra, sprites[tileset + 50], 0, 16, flip, flip);
                        SoundPlayer.setLayerOffset(layer, 0, 0);
                    }
                }
                mapWidth = readShort(layerHeader, 0);
                mapHeight = readShort(layerHeader, 2);
                collisionMap = layerData;
                break;
            }
            case 3:
                loadDefs(9);
                computePathBounds();
                // Three extra definitions of type 200 to 202 with ids from 8192 are added for
                // units created at run time.
                nextDefId = 8192;
                for (int index = 0; index < 3; index++) {
                    short[] def = new short[7];
                    def[1] = (short) nextDefId++;
                    def[0] = (short) (200 + index);
                    def[4] = 16;
                    defTable.put(new Integer(def[1]), def);
                    unitDefs[defCount++] = def;
                }
                GameUnit.initUnits();
                break;
            case 5:
                openPack("/16");
                for (int slot = 0; slot < 22; slot++) {
                    // Each set bit in usedSprites loads that slot from pack "/16"; the main sprite
                    // is reused for slot 3 when already loaded.
                    if ((usedSprites & 1L << slot) != 0L) {
                        if (slot == 3 && mainSprite != null) {
                            sprites[slot] = mainSprite;
                        } else if (slot == 14) {
                            loadSpriteSlot(slot, slot, true, true);
                            sprites[slot].cacheModules(1, 0, -1, -1);
                            sprites[slot].releaseData();
                        } else if (slot == 6) {
                            loadSpriteSlot(slot, slot, true, true);
                            sprites[slot].cacheModules(1, 0, 8, -1);
                            sprites[slot].cacheModules(1, 40, 56, -1);
                            sprites[slot].cacheModules(2, 0, 8, -1);
                            sprites[slot].cacheModules(2, 40, 56, -1);
                            sprites[slot].cacheModules(2, 57, 64, -1);
                            sprites[slot].releaseData();
                        } else if (slot == 0) {
                            loadSpriteSlot(slot, slot, true, true);
                            sprites[slot].cacheModules(1, 0, 125, -1);
                            sprites[slot].releaseData();
                        } else if (slot == 15) {
                            loadSpriteSlot(slot, slot, true, false);
                        } else {
                            loadSpriteSlot(slot, slot, true, false);
                        }
                    }
                }
                closePack();
                if (mainSprite == null) {
                    mainSprite = sprites[3];
                }
                // Slot 6 gets two extra palettes from pack "/13".
                if (sprites[6] != null) {
                    openPack("/13");
                    for (int palette = 0; palette < 2; palette++) {
                        sprites[6].setPaletteData(palette, readPackEntry(palette));
                    }
                    closePack();
                }
                break;
            case 7:
                for (int index = 1; index < 3; index++) {
                    int tileset;
                    if ((tileset = stageIndex * 2 + index) != -1) {
                        sprites[tileset + 50].cacheModules(0, 0, -1, -1);
                        sprites[tileset + 50].releaseData();
                        System.gc();
                    }
                }
                break;
            case 8:
                resetOffset(0, 0);
                break;
            case 11:
                // Room for nine sounds is made and all nine are loaded from "/14" at volume 100.
                SoundPlayer.allocateSounds(9);
                SoundPlayer.setVolume(100);
                for (int sound = 0; sound < 9; sound++) {
                    SoundPlayer.loadSound("/14", sound);
                }
                break;
            case 12:
                step = 9;
                break;
            default:
                break;
        }
        System.gc();
        step++;
        return step;
    }

    /**
     * Parses records of one count byte followed by that many two-byte values, filing each under
     * the id in its index 1. It adds each record's sprite to usedSprites so that step 5 loads it.
     */
    private static void loadDefs(int entry) {
        byte[] data;
        int length = (data = readPackEntry(entry)).length;
        short pos = 0;
        while (pos < length) {
            int count = data[pos++] & 0xff;
            short[] def = new short[count];
            for (int field = 0; field < count; field++) {
                def[field] = readShort(data, pos);
                pos += 2;
            }
            defTable.put(new Integer(def[1]), def);
            unitDefs[defCount++] = def;
            int spriteIndex = GameUnit.getSpriteIndex(def);
            usedSprites |= GameUnit.spriteMask(spriteIndex);
        }
    }

    /**
     * For type 18 (chain start in index 9) and type 64 (in index 8), walks the linked point
     * definitions through each point's index 6 until the chain returns to its start or ends. It
     * stores the minimum x and y in indexes 2 and 3 and the extent in 12 and 13. Points (10, 5),
     * (40, 25) and (20, 15) give 10, 5, 30, 20.
     */
    private static void computePathBounds() {
        for (int index = 0; index < defCount; index++) {
            short[] def = unitDefs[index];
            short first = -1;
            if (def[0] == 18) {
                first = def[9];
            } else if (def[0] == 64) {
                first = def[8];
            }
            if (first > 0) {
                short node = first;
                int minX = Integer.MAX_VALUE;
                int maxX = Integer.MIN_VALUE;
                int minY = Integer.MAX_VALUE;
                int maxY = Integer.MIN_VALUE;
                while (node > 0) {
                    short[] point = GameUnit.findDef(node);
                    minX = Math.min(minX, point[2]);
                    minY = Math.min(minY, point[3]);
                    maxX = Math.max(maxX, point[2]);
                    maxY = Math.max(maxY, point[3]);
                    if (node == -1 || (node = point[6]) == first) {
                        break;
                    }
                }
                def[2] = (short) minX;
                def[3] = (short) minY;
                if (def[0] == 18) {
                    def[12] = (short) (maxX - minX);
                    def[13] = (short) (maxY - minY);
                } else if (def[0] == 64) {
                    def[12] = (short) (maxX - minX);
                    def[13] = (short) (maxY - minY);
                }
            }
        }
    }

    /**
     * A new screen always starts at subState 0 with the keys cleared.
     */
    private static void setScreen(int screen) {
        screenId = screen;
        subState = 0;
        clearKeys();
    }

    private static void setSubState(int state) {
        subState = state;
    }

    /**
     * Multi-tap text entry. Keys 6 to 15 stand for digits 0 to 9, repeated presses within a second
     * cycle that key's letters, and key 16 deletes. Confirm (19) returns the text once more than
     * two characters are committed; 18 cancels to the given screen. It returns null while editing
     * and "" when deleting from an empty field.
     */
    private String textEntry(String title, String prompt, boolean directDigits, int cancelScreen, int cancelState,
            int maxLength, Graphics graphics) {
        try {
            String result = null;
            if (keyPressed[18] > 0) {
                if (0 != cancelScreen) {
                    setScreen(cancelScreen);
                }
                if (0 != cancelState) {
                    setSubState(cancelState);
                }
                typedText = "";
                pendingChar = '\0';
            }
            if (textRedraw) {
                graphics.setColor(0, 0, 0);
                graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
            }
            graphics.setColor(208, 80, 80);
            drawText(0, title, 3, 10, 20);
            drawText(0, prompt, 3, 20, 20);
            textRedraw = false;
            textRedraw = pollKey() >= 0;
            if ('\0' != pendingChar && maxLength > typedText.length()) {
                drawText(0, typedText + pendingChar, 3, 50, 20);
            } else {
                drawText(0, typedText, 3, 50, 20);
            }
            // Confirm appends the pending letter first, if there is room, and returns the full
            // text.
            if (keyPressed[19] > 0 && 2 < typedText.length()) {
                if ('\0' != pendingChar && maxLength > typedText.length()) {
                    typedText = typedText + pendingChar;
                }
                result = typedText;
                textRedraw = true;
                typedText = "";
                pendingChar = '\0';
            }
            if ((lastInput = pollKey()) >= 0) {
                if (lastInput >= 6 && lastInput <= 15) {
                    lastInput -= 6;
                    // With directDigits every digit key but 0 commits its digit straight away,
                    // without cycling.
                    if (directDigits && lastInput != 0) {
                        if (lastInput != lastKey && '\0' != pendingChar && maxLength > typedText.length()) {
                            typedText = typedText + pendingChar;
                        }
                        keyCycleIndex = (byte) (keyLetters[lastInput].length - 1);
                        pendingChar = keyLetters[lastInput][keyCycleIndex];
                        keyCycleTime = System.currentTimeMillis();
                        lastKey = lastInput;
                        if ('\0' != pendingChar && maxLength > typedText.length()) {
                            typedText = typedText + pendingChar;
                        }
                        pendingChar = '\0';
                        keyCycleIndex = 0;
                    } else if (lastInput != lastKey) {
                        if ('\0' != pendingChar && maxLength > typedText.length()) {
                            typedText = typedText + pendingChar;
                        }
                        keyCycleIndex = 0;
                        pendingChar = keyLetters[lastInput][keyCycleIndex];
                        keyCycleTime = System.currentTimeMillis();
                        lastKey = lastInput;
                    } else if (System.currentTimeMillis() - keyCycleTime > 1000L) {
                        if ('\0' != pendingChar && maxLength > typedText.length()) {
                            typedText = typedText + pendingChar;
                        }
                        keyCycleIndex = 0;
                        pendingChar = keyLetters[lastInput][keyCycleIndex];
                        keyCycleTime = System.currentTimeMillis();
                        lastKey = lastInput;
                    } else {
                        // Otherwise the same digit cycles: pressing digit 2 (key 8) twice quickly
                        // turns 'A' into 'B'.
                        keyCycleIndex = (byte) ((keyCycleIndex + 1) % keyLetters[lastInput].length);
                        pendingChar = keyLetters[lastInput][keyCycleIndex];
                        keyCycleTime = System.currentTimeMillis();
                        lastKey = lastInput;
                    }
                } else if (keyPressed[16] > 0) {
                    if (typedText.length() > 0) {
                        pendingChar = typedText.charAt(typedText.length() - 1);
                        typedText = typedText.substring(0, typedText.length() - 1);
                    } else if (pendingChar != '\0') {
                        pendingChar = '\0';
                    } else {
                        result = "";
                    }
                }
                lastInput = 0;
            }
            return result;
        } catch (Exception ex) {
            return null;
        }
    }

    /**
     * Clears the screen and draws the current online screen. Request screens 20 to 26 show a
     * waiting message until their result is shown in subState 3.
     */
    private void drawOnlineScreen(Graphics graphics) {
        try {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
            graphics.setColor(208, 80, 80);
            if (screenId >= 20 && screenId <= 26 && subState != 3) {
                drawText(0, getText(101), graphics.getClipWidth() / 2, graphics.getClipHeight() / 2, 17);
                drawText(0, getText(69), 1, graphics.getClipHeight() - 1, 36);
                return;
            }
            switch (screenId) {
                case 1:
                    openRegistration();
                    break;
                case 2:
                    drawOptions(graphics);
                    break;
                case 3:
                    drawMainMenu(graphics);
                    break;
                case 20:
                    drawRegistration(graphics);
                    break;
                case 21:
                    drawRankScreen(graphics);
                    break;
                case 23:
                    drawRankAroundList(graphics);
                    break;
                case 24:
                    drawTopList(graphics);
                    break;
                case 25:
                    drawStatsScreen(graphics);
                    break;
                case 26:
                    drawOverviewScreen(graphics);
                    break;
                case 30:
                    drawNameEntry(graphics);
                    break;
                case 31:
                    drawNameRetry(graphics);
                    break;
                case 32:
                    drawRankingsList(graphics);
                    break;
                case 40:
                    drawConnectionFailed(graphics);
                    break;
                case 41:
                    drawErrorScreen(graphics);
                    break;
                default:
                    break;
            }
        } catch (Exception ex) {
        }
    }

    private void openRegistration() throws Exception {
        setScreen(20);
    }

    private void drawOptions(Graphics graphics) throws Exception {
        drawText(0, getText(66), graphics.getClipWidth() / 2, graphics.getClipHeight() / 4, 17);
        graphics.setColor(192, 176, 0);
        // Arrows mark the side where another choice exists: "->" on choice 0 and "<-" on choice 1.
        String label = getText(optionTexts[optionIndex]);
        if (optionIndex > 0) {
            label = "<- " + label;
        }
        if (optionIndex < 1) {
            label = label + " ->";
        }
        drawText(0, label, graphics.getClipWidth() / 2, graphics.getClipHeight() / 2, 17);
        drawText(0, getText(67), graphics.getClipWidth() / 2, graphics.getClipHeight() - 1, 33);
    }

    private void drawMainMenu(Graphics graphics) throws Exception {
        drawText(0, getText(87), graphics.getClipWidth() / 2, 10, 17);
        menuCount = 3;
        for (int item = 0; item < menuCount; item++) {
            String label = getText(menuTexts[item]);
            if (menuCursor == item) {
                label = label + "*";
            }
            drawText(0, label, graphics.getClipWidth() / 2, 30 + item * 15, 17);
        }
        drawText(0, getText(69), 1, graphics.getClipHeight() - 1, 36);
    }

    private void drawNameEntry(Graphics graphics) throws Exception {
        // Asks for a player name first (up to 15 letters), then for a host (up to 10, digits
        // entered directly); after the host is set, registration starts.
        if (leaderboard.playerName.length() == 0) {
            String name;
            if ((name = textEntry(getText(88), getText(89), false, 2, 0, 15, graphics)) != null && name.length() > 0) {
                keyCycleTime = 0L;
                lastKey = 0;
                keyCycleIndex = 0;
                pendingChar = '\0';
                leaderboard.setPlayerName(name);
            }
        } else {
            String entry;
            if ((entry = textEntry(getText(92), getText(93), true, 2, 0, 10, graphics)) != null && entry.length() > 0) {
                keyCycleTime = 0L;
                lastKey = 0;
                keyCycleIndex = 0;
                pendingChar = '\0';
                leaderboard.setHostName(entry);
                setScreen(20);
            }
        }
        drawText(0, getText(94), graphics.getClipWidth() / 2, graphics.getClipHeight() * 2 / 3, 1);
        drawText(0, getText(69), 1, graphics.getClipHeight() - 1, 36);
        drawText(0, getText(68), graphics.getClipWidth() - 1, graphics.getClipHeight() - 1, 40);
    }

    /**
     * Asks again for a name after a failed registration, then retries on screen 20.
     */
    private void drawNameRetry(Graphics graphics) throws Exception {
        String name;
        if (leaderboard.playerName.length() == 0 && (name = textEntry(getText(95), getText(89), false, 2, 0, 15, graphics)) != null
                && name.length() > 0) {
            keyCycleTime = 0L;
            lastKey = 0;
            keyCycleIndex = 0;
            pendingChar = '\0';
            leaderboard.setPlayerName(name);
            setScreen(20);
        }
        drawText(0, getText(69), 1, graphics.getClipHeight() - 1, 36);
        drawText(0, getText(68), graphics.getClipWidth() - 1, graphics.getClipHeight() - 1, 40);
    }

    private static void drawRegistration(Graphics graphics) throws Exception {
        // Drawn only once the client has loaded the player data.
        if (leaderboard.loaded) {
            drawText(0, getText(96) + " " + leaderboard.playerName, graphics.getClipWidth() / 2, graphics.getClipHeight() / 2, 17);
            drawText(0, getText(67), graphics.getClipWidth() / 2, graphics.getClipHeight() / 2 + 10, 17);
            drawText(0, getText(69), 1, graphics.getClipHeight() - 1, 36);
        }
    }

    private static void drawRankScreen(Graphics graphics) throws Exception {
        drawText(0, getText(67), graphics.getClipWidth() / 2, graphics.getClipHeight() - 1, 33);
        drawText(0, getText(102) + ": " + leaderboard.ownRank, 10, graphics.getClipHeight() >> 1, 0);
    }

    /**
     * One line per returned entry (score, name, rank and any extras), then the local rank line at
     * the top when there is one.
     */
    private static void drawRankAroundList(Graphics graphics) throws Exception {
        drawText(0, getText(67), graphics.getClipWidth() / 2, graphics.getClipHeight() - 1, 33);
        for (int entry = 0; entry < leaderboard.getCount(); entry++) {
            String line = "" + leaderboard.getScore(entry) + ": " + leaderboard.getName(entry) + " " + leaderboard.getRank(entry);
            int[] extras;
            if ((extras = leaderboard.getExtras(entry)) != null) {
                for (int extra = 0; extra < extras.length; extra++) {
                    line = line + " " + extras[extra];
                }
            }
            drawText(0, line, 30, 30 + entry * 14, 0);
        }
        if (leaderboard.localRank > 0) {
            String line = getText(103) + ":" + leaderboard.localRank + " " + leaderboard.localScore;
            int[] extras;
            if ((extras = leaderboard.responseData) != null) {
                for (int extra = 0; extra < extras.length; extra++) {
                    line = line + " " + extras[extra];
                }
            }
            drawText(0, line, 0, 20, 0);
        }
    }

    private static void drawTopList(Graphics graphics) throws Exception {
        drawText(0, getText(67), graphics.getClipWidth() / 2, graphics.getClipHeight() - 1, 33);
        if (leaderboard.getCount() <= 0) {
            drawText(0, getText(104), 30, 50, 0);
            return;
        }
        for (int entry = 0; entry < leaderboard.getCount(); entry++) {
            String line = "" + leaderboard.getScore(entry) + ": " + leaderboard.getName(entry) + " " + leaderboard.getRank(entry);
            int[] extras;
            if ((extras = leaderboard.getExtras(entry)) != null) {
                for (int extra = 0; extra < extras.length; extra++) {
                    line = line + " " + extras[extra];
                }
            }
            // The player's own entry is drawn in the highlight color.
            if (leaderboard.getName(entry).compareTo(leaderboard.playerName) == 0) {
                graphics.setColor(192, 176, 0);
            } else {
                graphics.setColor(208, 80, 80);
            }
            drawText(0, line, 30, 30 + entry * 14, 0);
        }
    }

    private static void drawRankingsList(Graphics graphics) throws Exception {
        // Rank rankCount is drawn at the top; cursor 0 highlights it, since rankCount - rankCursor
        // equals rankCount.
        for (int rank = rankCount; rank > 0; rank--) {
            if (rankCount - rankCursor == rank) {
                graphics.setColor(13696768);
            } else {
                graphics.setColor(13652048);
            }
            drawText(0, "" + rank + " - " + rankTexts[rank - 1], graphics.getClipWidth() / 2, 20 + (rankCount - rank) * 10, 17);
        }
        graphics.setColor(13652048);
        drawText(0, getText(69), 1, graphics.getClipHeight() - 1, 36);
        drawText(0, getText(68), graphics.getClipWidth() - 1, graphics.getClipHeight() - 1, 40);
    }

    private static void drawStatsScreen(Graphics graphics) throws Exception {
        drawText(0, getText(67), graphics.getClipWidth() / 2, graphics.getClipHeight() - 1, 33);
        drawText(0, getText(97), 5, graphics.getClipHeight() >> 1, 0);
    }

    private static void drawOverviewScreen(Graphics graphics) throws Exception {
        drawText(0, getText(67), graphics.getClipWidth() / 2, graphics.getClipHeight() - 1, 33);
        drawText(0, getText(98), 5, graphics.getClipHeight() >> 1, 0);
    }

    private static void drawConnectionFailed(Graphics graphics) throws Exception {
        graphics.setColor(0);
        graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        graphics.setColor(13652048);
        drawText(0, getText(99), 10, graphics.getClipHeight() >> 1, 0);
        drawText(0, getText(68), graphics.getClipWidth() - 1, graphics.getClipHeight() - 1, 40);
    }

    private static void drawErrorScreen(Graphics graphics) throws Exception {
        graphics.setColor(0);
        graphics.fillRect(0, 0, graphics.getClipWidth(), graphics.getClipHeight());
        graphics.setColor(13652048);
        drawText(0, getText(100) + ":" + leaderboard.getStatus(), 10, graphics.getClipHeight() >> 1, 0);
        drawText(0, getText(68), graphics.getClipWidth() - 1, graphics.getClipHeight() - 1, 40);
    }

    /**
     * Sends each frame's input to the current online screen; screen -1 returns to play.
     */
    private void handleScreenInput() {
        switch (screenId) {
            case -1:
                startGameState();
                break;
            case 1:
                return;
            case 2:
                handleOptionInput();
                return;
            case 3:
                handleMainMenuInput();
                return;
            case 20:
                handleRegistrationInput();
                return;
            case 21:
                handleRankInput();
                return;
            case 23:
                handleRankAroundInput();
                return;
            case 24:
                handleTopListInput();
                return;
            case 25:
                handleStatsInput();
                return;
            case 26:
                handleOverviewInput();
                return;
            case 32:
                handleRankingsInput();
                return;
            case 40:
                handleConnectionFailedInput();
                return;
            case 41:
                handleSimpleInput();
                return;
            default:
                break;
        }
    }

    /**
     * Left and right pick a choice. Select on choice 0 creates the client and opens the menu if
     * the player is loaded, or registration if not. Select on choice 1, or back, leaves the online
     * screens.
     */
    private void handleOptionInput() {
        if (keyPressed[3] > 0) {
            if (optionIndex > 0) {
                optionIndex--;
                return;
            }
        } else if (keyPressed[4] > 0) {
            if (optionIndex < 1) {
                optionIndex++;
                return;
            }
        } else {
            if (keyPressed[5] > 0) {
                switch (optionIndex) {
                    case 0:
                        if (leaderboard == null) {
                            leaderboard = new LeaderboardClient(midlet);
                        }
                        if (leaderboard.loaded) {
                            setScreen(3);
                            break;
                        }
                        setScreen(20);
                        break;
                    case 1:
                        screenId = -1;
                        break;
                    default:
                        break;
                }
                return;
            }
            if (keyPressed[18] > 0 || keyPressed[9] > 0) {
                leaderboard.closeConnection();
                screenId = -1;
            }
        }
    }

    /**
     * Registration: sends the request, polls the status, then dispatches. -2 gives the connection
     * failed screen, 0 shows the result, 2, 3 and 25 clear the names for entry, 5 keeps the typed
     * name for a retry, and anything else gives the error screen.
     */
    private void handleRegistrationInput() {
        switch (subState) {
            case 0:
                if (leaderboard == null) {
                    leaderboard = new LeaderboardClient(midlet);
                }
                leaderboard.registerPlayer(null);
                setSubState(1);
                return;
            // Back (18) while waiting closes the request and returns to options, but the poll
            // below still runs in this frame.
            case 1:
                if (keyPressed[18] > 0) {
                    leaderboard.closeConnection();
                    leaderboard.setPlayerName("");
                    leaderboard.setHostName("");
                    setScreen(2);
                }
                leaderboard.handleRegistrationResponse();
                requestStatus = leaderboard.getStatus();
                if (requestStatus != -1) {
                    leaderboard.resetConnection();
                    setSubState(2);
                    return;
                }
                break;
            case 2:
                switch (requestStatus) {
                    case -2:
                        setScreen(40);
                        return;
                    case 0:
                        setSubState(3);
                        return;
                    case 2:
                    case 3:
                    case 25:
                        leaderboard.setPlayerName("");
                        leaderboard.setHostName("");
                        setScreen(30);
                        lastInput = -1;
                        return;
                    case 5:
                        typedText = leaderboard.playerName;
                        leaderboard.setPlayerName("");
                        setScreen(31);
                        lastInput = 0;
                        return;
                    default:
                        setScreen(41);
                        return;
                }
            case 3:
                if (keyPressed[5] > 0) {
                    setScreen(3);
                    return;
                }
                if (keyPressed[18] > 0) {
                    setScreen(2);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Back closes the connection and returns to options. Up and down move within the three drawn
     * entries, and select opens the matching request screen.
     */
    private void handleMainMenuInput() {
        if (keyPressed[18] > 0) {
            leaderboard.closeConnection();
            screenId = 2;
            return;
        }
        if (keyPressed[1] > 0) {
            if (menuCursor > 0) {
                menuCursor--;
                return;
            }
        } else if (keyPressed[2] > 0) {
            if (menuCursor < menuCount - 1) {
                menuCursor++;
                return;
            }
        } else if (keyPressed[5] > 0) {
            switch (menuCursor) {
                case 0:
                    setScreen(21);
                    return;
                case 1:
                    setScreen(23);
                    return;
                case 2:
                    setScreen(24);
                    return;
                case 3:
                    setScreen(32);
                    return;
                case 4:
                    setScreen(26);
                    return;
                case 5:
                    screenId = -1;
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Score report: subState 0 sends and falls through to poll in the same frame. Key 5 while
     * waiting returns to the menu, and the status is then dispatched like the other request
     * screens.
     */
    private void handleRankInput() {
        switch (subState) {
            case 0:
                leaderboard.reportNativeScore(500, 0, 1);
                setSubState(1);
            case 1:
                if (keyPressed[5] > 0) {
                    leaderboard.closeConnection();
                    setScreen(3);
                }
                leaderboard.parseRankResponse();
                requestStatus = leaderboard.getStatus();
                if (requestStatus != -1) {
                    leaderboard.resetConnection();
                    setSubState(2);
                    return;
                }
                break;
            case 2:
                switch (requestStatus) {
                    case -2:
                        setScreen(40);
                        return;
                    case 0:
                        setSubState(3);
                        return;
                    default:
                        setScreen(41);
                        return;
                }
            case 3:
                if (keyPressed[5] > 0) {
                    setScreen(3);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Requests the ten entries around the player and dispatches the status the same way as
     * registration's first cases.
     */
    private void handleRankAroundInput() {
        switch (subState) {
            case 0:
                leaderboard.requestNativeRankAround(0, 10, 1, 2);
                setSubState(1);
                return;
            case 1:
                if (keyPressed[18] > 0) {
                    leaderboard.closeConnection();
                    setScreen(3);
                }
                leaderboard.handleRankAroundResponse();
                requestStatus = leaderboard.getStatus();
                if (requestStatus != -1) {
                    leaderboard.resetConnection();
                    setSubState(2);
                    return;
                }
                break;
            case 2:
                switch (requestStatus) {
                    case -2:
                        setScreen(40);
                        return;
                    case 0:
                        setSubState(3);
                        return;
                    default:
                        setScreen(41);
                        return;
                }
            case 3:
                if (keyPressed[5] > 0) {
                    setScreen(3);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Requests the top three entries, polling and dispatching like the rank-around screen.
     */
    private void handleTopListInput() {
        switch (subState) {
            case 0:
                leaderboard.requestNativeTopN(0, 3, 1, 2);
                setSubState(1);
                return;
            case 1:
                if (keyPressed[18] > 0) {
                    leaderboard.closeConnection();
                    setScreen(3);
                }
                leaderboard.handleNativeTopNResponse();
                requestStatus = leaderboard.getStatus();
                if (requestStatus != -1) {
                    leaderboard.resetConnection();
                    setSubState(2);
                    return;
                }
                break;
            case 2:
                switch (requestStatus) {
                    case -2:
                        setScreen(40);
                        return;
                    case 0:
                        setSubState(3);
                        return;
                    default:
                        setScreen(41);
                        return;
                }
            case 3:
                if (keyPressed[5] > 0) {
                    setScreen(3);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Up and down move the cursor within the ranks; select opens the stats screen for the
     * highlighted rank.
     */
    private void handleRankingsInput() {
        if (keyPressed[1] > 0) {
            if (rankCursor > 0) {
                rankCursor--;
                return;
            }
        } else if (keyPressed[2] > 0) {
            if (rankCursor < rankCount - 1) {
                rankCursor++;
                return;
            }
        } else {
            if (keyPressed[5] > 0) {
                setScreen(25);
                return;
            }
            if (keyPressed[5] > 0) {
                setScreen(3);
            }
        }
    }

    /**
     * Sends a request for the highlighted rank (rankCount - rankCursor), polls and dispatches like
     * the other request screens.
     */
    private void handleStatsInput() {
        switch (subState) {
            case 0:
                leaderboard.abortLevelRequest(rankCount - rankCursor);
                setSubState(1);
                return;
            case 1:
                if (keyPressed[18] > 0) {
                    leaderboard.closeConnection();
                    setScreen(3);
                }
                leaderboard.setIdle();
                requestStatus = leaderboard.getStatus();
                if (requestStatus != -1) {
                    leaderboard.resetConnection();
                    setSubState(2);
                    return;
                }
                break;
            case 2:
                switch (requestStatus) {
                    case -2:
                        setScreen(40);
                        return;
                    case 0:
                        setSubState(3);
                        return;
                    default:
                        setScreen(41);
                        return;
                }
            case 3:
                if (keyPressed[5] > 0) {
                    setScreen(3);
                }
                break;
            default:
                break;
        }
    }

    /**
     * Same request, poll and dispatch cycle, run through the client's idle calls.
     */
    private void handleOverviewInput() {
        switch (subState) {
            case 0:
                leaderboard.resetIdle();
                setSubState(1);
                return;
            case 1:
                if (keyPressed[18] > 0) {
                    leaderboard.closeConnection();
                    setScreen(3);
                }
                leaderboard.clearIdle();
                requestStatus = leaderboard.getStatus();
                if (requestStatus != -1) {
                    leaderboard.resetConnection();
                    setSubState(2);
                    return;
                }
                break;
            case 2:
                switch (requestStatus) {
                    case -2:
                        setScreen(40);
                        return;
                    case 0:
                        setSubState(3);
                        return;
                    default:
                        setScreen(41);
                        return;
                }
            case 3:
                if (keyPressed[5] > 0) {
                    setScreen(3);
                }
                break;
            default:
                break;
        }
    }

    private void handleConnectionFailedInput() {
        handleSimpleInput();
    }

    /**
     * Key 5 returns to the online menu if the player is loaded, or to options if not.
     */
    private static void handleSimpleInput() {
        if (keyPressed[5] > 0) {
            if (leaderboard.loaded) {
                screenId = 3;
                return;
            }
            screenId = 2;
        }
    }

    private static void startGameState() {
        gameState = 14;
    }

    /**
     * Shows text 143 on a black screen with only the left soft key. Select (18) frees level
     * resources and launches the Effects screen.
     */
    private void drawConfirmation() throws Exception {
        mainGraphics.setColor(0);
        mainGraphics.fillRect(0, 0, 128, 160);
        setActiveSprite(textSprite);
        drawWrappedText(getText(143), 64, 53, 17, 1, 128, 0, 10);
        setActiveSprite(menuSprite);
        setSoftKeyLabels(6, -1);
        drawSoftKeys();
        int key;
        if ((key = pollKey()) >= 0) {
            switch (key) {
                case 18:
                    resetState();
                    Effects.launch("", 0);
                    gameState = 38;
                    setActiveSprite(menuSprite);
                    break;
                default:
                    break;
            }
        }
    }

    GameCanvas(Object midlet, Object display) {
        super(midlet, display);
    }

    /**
     * Draws units and effects only during play, clipped to the 136-pixel area under the status
     * bar.
     */
    private static void drawWorldView() throws Exception {
        try {
            if (gameState != 14) {
                return;
            }
            setClipRect(0, 0, 128, 136);
            GameUnit.drawWorld();
            GameUnit.drawEffects(-1);
        } catch (Exception ex) {
        }
    }

    /**
     * Draws up to maxLines lines from firstLine using layoutText. It centres on anchor bit 2,
     * bottom-aligns on 0x20, applies the typed-out limit, and returns true once the last line is
     * on screen. A null or empty text returns true without drawing.
     */
    private static boolean drawWrappedText(String text, int x, int y, int anchor, int palette, int maxWidth,
            int firstLine, int maxLines) {
        if (text == null) {
            return true;
        }
        layoutText(text, maxWidth, activeSprite);
        if (lineCount <= 0) {
            return true;
        }
        int lineHeight = activeSprite.fontHeight + activeSprite.lineSpacing;
        if ((anchor & 2) != 0) {
            y -= lineHeight * lineCount / 2 / 2;
        } else if ((anchor & 0x20) != 0) {
            y -= lineHeight * lineCount / 2;
        }
        short firstStart = lineRanges[firstLine << 1];
        // lineCount - 1 is the last end entry, so the loop can start at most at the final start
        // entry.
        int last = Math.min(firstLine + maxLines - 1 << 1, lineCount - 1);
        int truncated = 0;
        for (int range = firstLine << 1; range <= last; range += 2) {
            int end;
            if ((end = lineRanges[range + 1]) >= lineRanges[lineCount - 1]) {
                end = lineRanges[lineCount - 1];
            }
            if (scrollLimit >= 0 && end - firstStart > scrollLimit) {
                end = firstStart + scrollLimit;
                truncated = 1;
            }
            drawTextClipped(palette, text, x, y, anchor, lineRanges[range], end);
            if (truncated != 0) {
                break;
            }
            y += lineHeight;
        }
        // Unlike drawWrappedBlock, this advances or ends the typed-out effect in the overlay too.
        if (scrollLimit >= 0) {
            if (truncated != 0) {
                scrollLimit++;
            } else {
                scrollLimit = -1;
            }
        }
        if (firstLine + maxLines >= lineCount / 2) {
            return true;
        }
        return false;
    }

    // Splits the text into (start, end) line ranges that fit maxWidth and records each line's width.
    private static void layoutText(String text, int maxWidth, Sprite font) {
        // Cached on the string alone: the same text with another width or font keeps its old
        // layout.
        if (wrapSource != null && wrapSource.equals(text) || text == null) {
            return;
        }
        wrapSource = text;
        String upper = text.toUpperCase();
        int lines = Sprite.splitAt(upper, 0, upper.length(), '\n', lineBreaks);
        int pos = 0;
        for (int line = 0; line < lines; line++) {
            if (lineBreaks[line + 1] - lineBreaks[line] == 0) {
                lineRanges[pos] = -2;
                lineRanges[pos + 1] = -2;
                pos += 2;
            } else {
                int lineStart = lineBreaks[line] + 1;
                int words = Sprite.splitAt(upper, lineBreaks[line] + 1, lineBreaks[line + 1], ' ', wordBreaks);
                int width = 0;
                short start = (short) lineStart;
                for (int word = 0; word < words; word++) {
                    short end = (short) wordBreaks[word + 1];
                    width += font.getCharWidth(' ') + measureText(upper, wordBreaks[word] + 1, wordBreaks[word + 1]);
                    if (word < words - 1) {
                        if (width + font.getCharWidth(' ') + measureText(upper, wordBreaks[word + 1] + 1, wordBreaks[word + 2]) > maxWidth) {
                            // The width recorded for each line includes the leading space of every
                            // word on it.
                            lineWidths[pos >> 1] = (short) width;
                            width = 0;
                            lineRanges[pos] = start;
                            lineRanges[pos + 1] = end;
                            start = (short) (end + 1);
                            pos += 2;
                        }
                    } else {
                        lineWidths[pos >> 1] = (short) width;
                        lineRanges[pos] = start;
                        lineRanges[pos + 1] = end;
                        pos += 2;
                    }
                }
            }
        }
        lineCount = pos;
    }

    /**
     * Measures characters start to end of text with the active font; the width is read from the
     * static Sprite.textWidth that measureString sets.
     */
    private static int measureText(String text, int start, int end) {
        Sprite.setTextRange(start, end);
        activeSprite.measureString(text, null);
        return Sprite.textWidth;
    }

    /**
     * Starts popup index with 24 frames, 48 for popups 2 and 4, and for popup 6 one frame per
     * frame of sprite 15's animation 2. Indexes of 8 or more are ignored.
     */
    static void showPopup(int index) {
        if (index < popupTimers.length) {
            popupFrames[index] = 0;
            popupTimers[index] = 24;
            if (index == 6) {
                popupTimers[index] = sprites[15].getAnimFrameCount(2);
                return;
            }
            if (index == 2) {
                popupTimers[index] = 48;
                return;
            }
            if (index == 4) {
                popupTimers[index] = 48;
            }
        }
    }

    /**
     * Redraws the parts flagged in hudFlags: frame and icons (8), hearts (2) and score (1); the
     * value in stats[1] is always redrawn. It then plays the active popups, each timer dropping by
     * one per frame. On any exception mainSprite is reloaded.
     */
    private static void drawStatusBar() {
        try {
            if ((hudFlags & 8) != 0) {
                if (mainSprite == null) {
                    ensureMainSprite();
                }
                mainGraphics.setClip(0, 0, ScreenMetrics.width, 24);
                mainGraphics.setColor(hudColor);
                mainGraphics.fillRect(0, 0, ScreenMetrics.width, 24);
                mainSprite.paintFrame(mainGraphics, 11, 0, 0, 0);
                mainSprite.paintFrame(mainGraphics, 0, 22, 4, 0);
                mainSprite.paintAnimFrame(mainGraphics, 16, frameCounter % mainSprite.getAnimFrameCount(16), 75, -3, 0);
                mainSprite.paintFrame(mainGraphics, 0, 92, 8, 0);
            }
            mainGraphics.setClip(33, 0, 24, 13);
            mainGraphics.setColor(hudColor);
            mainGraphics.fillRect(33, 0, 24, 13);
            drawNumber(GameUnit.stats[1] - 1, 33, 2, 2, 0);
            if ((hudFlags & 2) != 0) {
                mainGraphics.setClip(18, 15, 52, 8);
                mainGraphics.setColor(hudColor);
                mainGraphics.fillRect(18, 15, 52, 8);
                for (int heart = 0; heart < 5; heart++) {
                    mainSprite.paintAnimFrame(mainGraphics, 2, 0, 18 + heart * 8, 15, 0);
                }
                // Health is capped at 5 so that no more hearts than the five outlines are drawn.
                if (GameUnit.player.health > 5) {
                    GameUnit.player.health = 5;
                }
                for (int heart = 0; heart < GameUnit.player.health; heart++) {
                    mainSprite.paintAnimFrameClipped(mainGraphics, 1, 0, 18 + heart * 8, 15, 0, 0, 0);
                }
            }
            if ((hudFlags & 1) != 0) {
                mainGraphics.setClip(100, 0, 40, 23);
                mainGraphics.setColor(hudColor);
                mainGraphics.fillRect(100, 0, 40, 23);
                drawNumber(GameUnit.stats[2], 101, 5, 2, 0);
            }
            mainGraphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
            if (popupTimers[3] > 0) {
                popupTimers[3]--;
                sprites[10].paintFrame(mainGraphics, 12, 16, 42, 0);
            }
            if (popupTimers[4] > 0) {
                popupTimers[4]--;
                int frame = frameCounter % sprites[10].getAnimFrameCount(8);
                int x = LayoutConstants.popupX;
                int y = LayoutConstants.popupY;
                sprites[10].paintAnimFrame(mainGraphics, 8, frame, x, y, 0);
                x += 20;
                y -= 14;
                mainSprite.paintFrame(mainGraphics, 0, x, y, 0);
                x += 20;
                y -= 5;
                // A count of zero or less is drawn in palette 1, and the palette is reset after
                // drawing.
                if (GameUnit.stats[4] <= 0) {
                    mainSprite.setPalette(1);
                }
                drawNumber(GameUnit.stats[4], x, y, 2, 0);
                mainSprite.setPalette(0);
            }
            if (popupTimers[2] > 0) {
                popupTimers[2]--;
                int frame = frameCounter % sprites[10].getAnimFrameCount(2);
                int x = LayoutConstants.popupX;
                int y = LayoutConstants.popupY;
                sprites[10].paintAnimFrame(mainGraphics, 2, frame, x, y, 0);
                x += 20;
                y -= 14;
                mainSprite.paintFrame(mainGraphics, 0, x, y, 0);
                x += 20;
                y -= 5;
                drawNumber(GameUnit.stats[3], x, y, 2, 0);
            }
            if (popupTimers[6] > 0) {
                // Popup 6 plays the animation forward as its timer counts down, drawing the same
                // frame three times along panelHeight.
                int frame = sprites[15].getAnimFrame(2, sprites[15].getAnimFrameCount(2) - popupTimers[6]);
                sprites[15].paintFrame(mainGraphics, frame, 16, ScreenMetrics.panelHeight, 0);
                sprites[15].paintFrame(mainGraphics, frame, 60, ScreenMetrics.panelHeight, 0);
                sprites[15].paintFrame(mainGraphics, frame, 90, ScreenMetrics.panelHeight, 0);
                popupTimers[6]--;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
            mainSprite = null;
            ensureMainSprite();
        }
    }

    /**
     * Draws value as a fixed-width row of digit frames (frame 1 + digit), zero-padded on the left.
     * Negatives show as zeros, and extra high digits are dropped: 7 with 2 digits is "07", 123
     * with 2 digits is "23". Anchor bit 2 centres it vertically and bit 1 horizontally.
     */
    static void drawNumber(int value, int x, int y, int digits, int anchor) {
        int pos = digits - 1;
        for (int digit = 0; digit < digits; digit++) {
            digitBuffer[digit] = 0;
        }
        int rest = value;
        if (value < 0) {
            rest = 0;
        }
        do {
            digitBuffer[pos--] = rest % 10;
        } while ((rest /= 10) > 0 && pos >= 0);
        if ((anchor & 2) != 0) {
            y -= mainSprite.getFrameHeight(1, 0) >> 1;
        }
        if ((anchor & 1) != 0) {
            int totalWidth = 0;
            for (int digit = 0; digit < digits; digit++) {
                int frame = 1 + digitBuffer[digit];
                totalWidth += mainSprite.getFrameWidth(frame, 0);
            }
            x -= totalWidth >> 1;
        }
        for (int digit = 0; digit < digits; digit++) {
            int frame = 1 + digitBuffer[digit];
            mainSprite.paintFrame(mainGraphics, frame, x, y, 0);
            x += mainSprite.getFrameWidth(frame, 0);
        }
    }

    /**
     * A running transition takes the whole frame; unit updates and input resume only after it
     * ends. Outside a script, key 18 or a full repaint opens the pause overlay.
     */
    private void updateFrame() throws Exception {
        try {
            if (transitionType != 0 && updateTransition()) {
                return;
            }
            GameUnit.updateAll();
            lastInput = pollKey();
            if (!scriptActive && (lastInput == 18 || fullRepaint && !overlayMode)) {
                enterMode(30);
            }
        } catch (Exception ex) {
        }
    }

    /**
     * Opens the pause overlay: menus draw straight onto the screen, the stack restarts with row 13
     * at the root, and music pauses until the overlay closes.
     */
    static void enterMode(int state) {
        drawTarget = mainGraphics;
        overlayMode = true;
        gameState = state;
        menuIndex = new int[10];
        menuStack = new int[10];
        stackDepth = 0;
        menuStack[stackDepth] = 13;
        needsRedraw = true;
        clearPending = true;
        SoundPlayer.pause(0);
    }

    /**
     * Steps the current transition and returns true while it runs, false once it ends (when
     * setTransition(0, 0) clears it). Types 2 and 1 are mirror images: alpha toward 255 or 0, iris
     * from 1.5 * halfBaseHeight down to -16 or back up by 16, stripes toward 0 or the screen width
     * by 10.
     */
    private static boolean updateTransition() {
        boolean finished = false;
        if (transitionType == 2 || transitionType == 1) {
            switch (transitionPhase) {
                case 0:
                    if (transitionType == 2) {
                        // The alpha step is the fade speed scaled by the frame time and converted
                        // back from fixed point.
                        fadeAlpha += fromFixed(scaleFixed(Tuning.fadeSpeed, elapsedSeconds));
                        if (fadeAlpha >= 255) {
                            fadeAlpha = 255;
                            finished = true;
                        }
                    } else if (transitionType == 1) {
                        fadeAlpha -= fromFixed(scaleFixed(Tuning.fadeSpeed, elapsedSeconds));
                        if (fadeAlpha <= 0) {
                            fadeAlpha = 0;
                            finished = true;
                        }
                    }
                    break;
                case 1:
                    if (transitionType == 2) {
                        if (transitionPos > -16) {
                            transitionPos -= 16;
                        } else {
                            finished = true;
                        }
                    } else if (transitionType == 1) {
                        if (transitionPos < ScreenMetrics.halfBaseHeight + (ScreenMetrics.halfBaseHeight >> 1)) {
                            transitionPos += 16;
                        } else {
                            finished = true;
                        }
                    }
                    break;
                case 2:
                    if (transitionType == 2) {
                        if (transitionPos > 0) {
                            transitionPos -= 10;
                            if (transitionPos < 0) {
                                transitionPos = 0;
                            }
                        } else {
                            finished = true;
                        }
                    } else if (transitionType == 1) {
                        if (transitionPos < ScreenMetrics.screenWidth) {
                            transitionPos += 10;
                            if (transitionPos > ScreenMetrics.screenWidth) {
                                transitionPos = ScreenMetrics.screenWidth;
                            }
                        } else {
                            finished = true;
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        if (finished) {
            setTransition(0, 0);
            return false;
        }
        return true;
    }

    /**
     * A closing iris (type 2, phase 1) starts from radius 1.5 * halfBaseHeight; every other start
     * keeps the current transitionPos.
     */
    static void setTransition(int type, int phase) {
        transitionType = type;
        transitionPhase = phase;
        if (type == 2 && phase == 1) {
            transitionPos = ScreenMetrics.halfBaseHeight + (ScreenMetrics.halfBaseHeight >> 1);
        }
    }

    /**
     * Paints the current transition over the frame: a translucent full-screen image for fades, an
     * iris centred on the player, or sliding stripes.
     */
    private void drawTransition() {
        if (transitionType == 1 || transitionType == 2) {
            switch (transitionPhase) {
                case 0:
                    if (fadeAlpha > 0) {
                        mainGraphics.drawImage(createAlphaImage(ScreenMetrics.screenWidth, ScreenMetrics.screenHeight, fadeColor, fadeAlpha), 0, 0, 0);
                        return;
                    }
                    break;
                case 1: {
                    GameUnit player;
                    // The iris centre is the player's x and the height of bounds[1] above its y,
                    // both taken relative to the camera.
                    int centerX = fromFixed((player = GameUnit.player).x - GameUnit.cameraX);
                    int centerY = fromFixed(player.y + player.bounds[1] - GameUnit.cameraY);
                    drawIris(mainGraphics, centerX, centerY, transitionPos);
                    return;
                }
                case 2:
                    drawStripes(mainGraphics, 1);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Even stripes slide in from the left and odd ones from the right by transitionPos, so at the
     * full screen width they meet and cover the screen.
     */
    private static void drawStripes(Graphics graphics, int stripeHeight) {
        if (stripeHeight <= 0) {
            return;
        }
        graphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        graphics.setColor(0);
        for (int stripe = 0; stripe < ScreenMetrics.screenHeight / stripeHeight + 1; stripe++) {
            if (stripe % 2 == 0) {
                graphics.fillRect(transitionPos - ScreenMetrics.screenWidth, stripe * stripeHeight, ScreenMetrics.screenWidth, stripeHeight);
            } else {
                graphics.fillRect(ScreenMetrics.screenWidth - transitionPos, stripe * stripeHeight, ScreenMetrics.screenWidth, stripeHeight);
            }
        }
    }

    /**
     * Masks everything outside a circle of the given radius. Rings out to radius * 277 / 256 are
     * drawn three times with x offsets -1, 0 and +1 to close gaps. Triangles fill the corners of
     * the bounding square, and rectangles cover what lies outside it. Radius 64 gives rings 64 to
     * 69 and corners of 37.
     */
    private static void drawIris(Graphics graphics, int centerX, int centerY, int radius) {
        int max = Math.max(radius, 0);
        int corner = 150 * max >> 8;
        graphics.setColor(-16777216);
        for (int ring = max; ring < max * 277 >> 8; ring++) {
            graphics.drawArc(centerX - ring, centerY - ring, 2 * ring, 2 * ring, 0, 360);
        }
        for (int ring = max; ring <= max * 277 >> 8; ring++) {
            graphics.drawArc(centerX - ring - 1, centerY - ring, 2 * ring, 2 * ring, 0, 360);
        }
        for (int ring = max; ring <= max * 277 >> 8; ring++) {
            graphics.drawArc(centerX - ring + 1, centerY - ring, 2 * ring, 2 * ring, 0, 360);
        }
        graphics.fillTriangle(centerX + max - corner, centerY - max, centerX + max, centerY - max, centerX + max, centerY - max + corner);
        graphics.fillTriangle(centerX + max - corner, centerY + max, centerX + max, centerY + max, centerX + max, centerY + max - corner);
        graphics.fillTriangle(centerX - max + corner, centerY + max, centerX - max, centerY + max, centerX - max, centerY + max - corner);
        graphics.fillTriangle(centerX - max + corner, centerY - max, centerX - max, centerY - max, centerX - max, centerY - max + corner);
        if (centerY - max > 0) {
            graphics.fillRect(0, 0, ScreenMetrics.screenWidth, centerY - max);
        }
        if (centerX - max > 0) {
            graphics.fillRect(0, 0, centerX - max, ScreenMetrics.screenHeight);
        }
        if (ScreenMetrics.screenWidth - centerX + max > 0) {
            graphics.fillRect(centerX + max, 0, ScreenMetrics.screenWidth - centerX + max, ScreenMetrics.screenHeight);
        }
        if (ScreenMetrics.screenHeight - centerY + max > 0) {
            graphics.fillRect(0, centerY + max, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight - centerY + max);
        }
    }

    /**
     * Clears images and caches before a level load, allocates 250 definition slots, and resets the
     * sprite mask to its base bits before loadDefs adds the level's own.
     */
    private static void prepareLoad() {
        snapshotImage = null;
        backgroundImage = null;
        unitDefs = new short[250][];
        defTable.clear();
        imageCache.clear();
        defCount = 0;
        usedSprites = 33794L;
        GameUnit.loadedCount = 0;
    }

    /**
     * Drops every unit list and the caches so that the level's objects can be collected.
     */
    private static void clearCaches() {
        GameUnit.enemyList = null;
        GameUnit.itemList = null;
        GameUnit.bulletList = null;
        GameUnit.effectList = null;
        GameUnit.companion = null;
        GameUnit.triggerList = null;
        GameUnit.platformList = null;
        GameUnit.spawnList = null;
        GameUnit.enemyCount = 0;
        defTable.clear();
        imageCache.clear();
        unitDefs = null;
        defCount = 0;
        GameUnit.spawnCount = 0;
        GameUnit.dialogUnits = null;
        GameUnit.pathCache = null;
        System.gc();
    }

    protected final void onStop() {
        super.onStop();
    }

    /**
     * Writes the checkpoint as ints: every levelSlots value, then the player (id, x, y with the
     * bounds[3] offset added when flag 2 is set, item flag), then the companion (id, state, x, y),
     * then the target unit (id, state, x, y). A missing unit stores -1 in place of its group, and
     * the score goes to savedScore.
     */
    static void saveSnapshot(int targetId) {
        if (savedState == null) {
            savedState = new int[stateSize];
        }
        int pos = 0;
        if (levelSlots == null) {
            savedState[pos++] = -1;
        } else {
            for (int slot = 0; slot < levelCount * slotStride; slot++) {
                savedState[pos++] = levelSlots[slot];
            }
        }
        if (GameUnit.player == null) {
            savedState[pos++] = -1;
        } else {
            savedState[pos++] = GameUnit.player.defId;
            if (GameUnit.player.hasFlag(2)) {
                savedState[pos++] = fromFixed(GameUnit.player.x);
                savedState[pos++] = fromFixed(GameUnit.player.y + GameUnit.player.bounds[3]);
            } else {
                savedState[pos++] = fromFixed(GameUnit.player.x);
                savedState[pos++] = fromFixed(GameUnit.player.y);
            }
            savedScore = GameUnit.stats[2];
            savedState[pos++] = GameUnit.itemCollected ? 1 : 0;
        }
        if (GameUnit.companion == null) {
            savedState[pos++] = -1;
        } else {
            savedState[pos++] = GameUnit.companion.defId;
            savedState[pos++] = GameUnit.companion.state;
            savedState[pos++] = fromFixed(GameUnit.companion.x);
            savedState[pos++] = fromFixed(GameUnit.companion.y);
        }
        GameUnit target;
        if ((target = GameUnit.findUnit(targetId, false)) == null) {
            savedState[pos] = -1;
            return;
        }
        savedState[pos++] = targetId;
        savedState[pos++] = target.state;
        savedState[pos++] = fromFixed(target.x);
        savedState[pos] = fromFixed(target.y);
    }

    /**
     * Applies a checkpoint in the same order it was written. The player's and companion's
     * positions go into their definitions before their units are found again, so the rebuilt units
     * start there. A companion is spawned if missing, and the target unit only gets its state and
     * position.
     */
    private static void restoreSnapshot() {
        if (savedState != null) {
            int pos = 0;
            for (int slot = 0; slot < levelCount * slotStride; slot++) {
                levelSlots[slot] = (short) savedState[pos++];
            }
            short[] playerDef;
            if ((playerDef = GameUnit.findDef(savedState[pos++])) != null) {
                playerDef[2] = (short) savedState[pos++];
                playerDef[3] = (short) savedState[pos++];
                GameUnit.player = GameUnit.findUnit(playerDef[1], true);
                if (GameUnit.player != null) {
                    GameUnit.player.setPosition(toFixed(playerDef[2]), toFixed(playerDef[3]));
                    GameUnit.focusCamera(GameUnit.player, true);
                    GameUnit.stats[2] = savedScore;
                    GameUnit.itemCollected = savedState[pos++] > 0;
                    GameUnit.collectedItems = GameUnit.itemCollected ? 1 : 0;
                }
            }
            int companionId;
            short[] companionDef = GameUnit.findDef(companionId = savedState[pos++]);
            if (companionId != -1) {
                int state = savedState[pos++];
                int x = toFixed(savedState[pos++]);
                int y = toFixed(savedState[pos++]);
                if (GameUnit.companion == null) {
                    GameUnit.companion = GameUnit.spawnCompanion();
                }
                if (GameUnit.companion != null) {
                    if (state != -1) {
                        // A saved companion state is written into its definition's index 13 before
                        // the unit is looked up again.
                        companionDef[13] = (short) state;
                        GameUnit.companion = GameUnit.findUnit(companionDef[1], true);
                    }
                    GameUnit.companion.state = state;
                    GameUnit.focusCamera(GameUnit.player, true);
                    GameUnit.companion.setPosition(x, y);
                    GameUnit.companion.activate();
                }
            }
            int targetId;
            GameUnit.findDef(targetId = savedState[pos++]);
            if (targetId != -1) {
                int state = savedState[pos++];
                int x = toFixed(savedState[pos++]);
                int y = toFixed(savedState[pos]);
                GameUnit target;
                if ((target = GameUnit.findUnit(targetId, true)) != null) {
                    target.state = state;
                    target.setPosition(x, y);
                }
            }
        }
    }

    /**
     * Draws a sprite frame at a world position, converted to screen pixels by subtracting the
     * camera; only the low two flag bits reach the paint call.
     */
    static void drawSprite(int slot, int anim, int frame, int x, int y, int flags) {
        sprites[slot].paintAnimFrame(mainGraphics, anim, frame, fromFixed(x - GameUnit.cameraX), fromFixed(y - GameUnit.cameraY), flags & 3);
    }

    /**
     * Builds a width * height ARGB image of one color, with the alpha in the top byte. A
     * full-screen one is built for every fade frame.
     */
    private static Image createAlphaImage(int width, int height, int color, int alpha) {
        int[] pixels = new int[width * height];
        for (int pixel = 0; pixel < pixels.length; pixel++) {
            pixels[pixel] = alpha << 24 | color;
        }
        return Image.createRGBImage(pixels, width, height, true);
    }
}
