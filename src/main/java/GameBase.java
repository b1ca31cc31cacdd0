import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

// The engine under GameCanvas: the game loop on a full-screen canvas, keys, texts, resource packs, records and drawing helpers.
public abstract class GameBase extends Canvas {
    static int gameState;
    static Graphics mainGraphics;
    static int frameCounter;
    static long frameTime;
    static long tickTime;
    static int frameInterval;
    static boolean fullRepaint;
    static boolean wasInterrupted;
    static MIDlet midlet;
    static int baseOffset;
    /**
     * 1 for each game key pressed this frame, by key number 0-19; latchKeys sets it once a frame.
     */
    static int[] keyPressed = new int[20];
    /**
     * The key held at the last latch, or -1; peekKey returns it.
     */
    static int activeKey = -1;

    static javax.microedition.lcdui.Display display;

    private static boolean running;
    private static final Object frameLock = new Object();
    // Hidden since it was last shown: the next show is "shown again".
    private static boolean hidden;
    private static boolean repaintRequested;
    private static Image screenImage;
    // Game keys by bit: held now, pressed since the last frame, pressed this frame.
    private static int heldKeys;
    private static int newKeys;
    private static int frameKeys;
    private static int newKey = -1;
    private static int frameKey = -1;
    private static int heldKey = -1;
    private static int rawKeyCode;
    // The game key of a digit key's direction or fire (2, 4, 6, 8 and 5), 0 for none.
    private static final int[] digitActions = {0, 0, 1, 0, 3, 5, 4, 0, 2, 0};
    // The game key of each MIDP game action: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8.
    private static final int[] actionKeys = {0, 1, 3, 0, 0, 4, 2, 0, 5};
    private static byte[] textData;
    private static String[] texts;
    private static String encoding = "UTF-8";
    private static byte[] packData;
    private static int[] packCounts;
    private static String residentName;
    private static byte[] residentData;

    GameBase(Object midlet, Object display) {
        GameBase.midlet = (MIDlet) midlet;
        GameBase.display = (javax.microedition.lcdui.Display) display;
    }

    void init() {
        setFullScreenMode(true);
        gameState = 0;
        // 83 ms a frame is about 12 frames a second.
        frameInterval = 83;
        running = true;
        new Thread() {
            public void run() {
                runLoop();
            }
        }.start();
    }

    void resume() {
        display.setCurrent(this);
    }

    protected void onPause() {
    }

    // Shown again: the next frame draws the whole screen.
    protected void onResume() {
        repaintRequested = true;
    }

    protected void onStop() {
        closePack();
    }

    abstract void updateGame() throws Exception;

    // The game's 128 x 160 screen at the top left of the canvas, black around it.
    protected void paint(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, getWidth(), getHeight());
        if (screenImage != null) {
            g.drawImage(screenImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
    }

    // Hidden and shown come on the host's event thread: they wait for the frame in progress.
    protected void hideNotify() {
        synchronized (frameLock) {
            hidden = true;
            onPause();
        }
    }

    protected void showNotify() {
        synchronized (frameLock) {
            if (hidden) {
                hidden = false;
                onResume();
            }
        }
    }

    protected void keyPressed(int keyCode) {
        setKey(keyCode, getGameAction(keyCode), true);
    }

    protected void keyReleased(int keyCode) {
        setKey(keyCode, getGameAction(keyCode), false);
    }

    private void runLoop() {
        while (running) {
            long start = System.currentTimeMillis();
            // While another screen shows, the loop keeps its pace but runs no frames.
            if (isShown()) {
                runFrame();
            }
            // A frame that ran long still sleeps 1 ms, so the event thread gets a turn; no time is
            // made up.
            long rest = frameInterval - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException ex) {
            }
        }
    }

    // One frame: latch the keys, run the game on the 128 x 160 off-screen image (origin, clip and black reset), show it;
    // state -1 ends the MIDlet after its frame.
    private void runFrame() {
        // Made at the first frame, with the size from ScreenMetrics.
        if (screenImage == null) {
            screenImage = Image.createImage(ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
            mainGraphics = screenImage.getGraphics();
        }
        // The game may leave a translation or clip from the last frame, so both are reset.
        resetOffset(0, 0);
        mainGraphics.setClip(0, 0, ScreenMetrics.screenWidth, ScreenMetrics.screenHeight);
        mainGraphics.setColor(0);
        frameTime = System.currentTimeMillis();
        tickTime = frameTime;
        latchKeys();
        int state;
        // The lock keeps hideNotify and showNotify out until the game's update is over.
        synchronized (frameLock) {
            // fullRepaint is true only inside the first updateGame after the canvas is shown
            // again.
            fullRepaint = repaintRequested;
            repaintRequested = false;
            // Read before updateGame: a -1 set during this frame ends the MIDlet one frame later,
            // after a frame that runs with -1.
            state = gameState;
            try {
                updateGame();
            } catch (Exception ex) {
                ex.printStackTrace();
            }
            fullRepaint = false;
        }
        frameCounter++;
        repaint();
        // Waits for paint, so the next frame does not draw into the image while it is being
        // copied.
        serviceRepaints();
        if (state == -1) {
            onStop();
            shutdown();
            midlet.notifyDestroyed();
        }
    }

    // A MIDP key code as game keys: its digit (6-15; 2, 4, 5, 6, 8 are also a direction or fire), *, #, a soft key, or its game action.
    private static synchronized void setKey(int keyCode, int action, boolean down) {
        // An action past the table, or 0 for none, gives no game key; a digit or the keys below
        // override it.
        int key = action < actionKeys.length ? actionKeys[action] : 0;
        int digit = 0;
        if (keyCode >= 48 && keyCode <= 57) {
            // '0'..'9' are 6..15: '5' sets fire 5 and digit 11, bits 0x820.
            digit = 6 + keyCode - 48;
            key = digitActions[keyCode - 48];
        } else if (keyCode == 42) {
            key = 16;
        } else if (keyCode == 35) {
            key = 17;
        } else if (keyCode == -6) {
            key = 18;
        } else if (keyCode == -7) {
            key = 19;
        }
        if (down) {
            // Kept for lastKeyCode even when the key maps to no game key.
            rawKeyCode = keyCode;
        }
        int bits = (key > 0 ? 1 << key : 0) | (digit > 0 ? 1 << digit : 0);
        if (bits == 0) {
            return;
        }
        // The key reported by pollKey and peekKey is the direction or fire if any, else the digit,
        // so '1' reports 7.
        if (key == 0) {
            key = digit;
        }
        if (down) {
            heldKeys |= bits;
            // Presses pile up until latchKeys, so a tap released before the frame still counts
            // once.
            newKeys |= bits;
            newKey = key;
            heldKey = key;
        } else {
            heldKeys &= ~bits;
            // Releasing an older key leaves the later held key reported.
            if (heldKey == key) {
                heldKey = -1;
            }
        }
    }

    /**
     * Moves the presses since the last frame into this frame's view, under the class lock that
     * setKey, releaseKey and clearKeys share.
     */
    private static synchronized void latchKeys() {
        frameKeys = newKeys;
        frameKey = newKey;
        newKeys = 0;
        newKey = -1;
        for (int key = 0; key < keyPressed.length; key++) {
            keyPressed[key] = (frameKeys >> key & 1) != 0 ? 1 : 0;
        }
        activeKey = heldKey;
    }

    // The key pressed since the last frame (the last one if several), or -1: the same answer all through the frame.
    static int pollKey() {
        return frameKey;
    }

    static int peekKey() {
        return activeKey;
    }

    static boolean isKeyDown(int key) {
        // Held now or pressed since the last latch, so a tap between two frames reads as down for
        // one frame. key is 0..19.
        return ((heldKeys | frameKeys) >> key & 1) != 0;
    }

    /**
     * Consumes the key for the rest of this frame and at the next latch; key must be 0..19, the
     * size of keyPressed.
     */
    static synchronized void releaseKey(int key) {
        heldKeys &= ~(1 << key);
        frameKeys &= ~(1 << key);
        newKeys &= ~(1 << key);
        keyPressed[key] = 0;
        if (frameKey == key) {
            frameKey = -1;
        }
        if (heldKey == key) {
            heldKey = -1;
            activeKey = -1;
        }
    }

    /**
     * rawKeyCode is left as it is.
     */
    static synchronized void clearKeys() {
        heldKeys = 0;
        frameKeys = 0;
        newKeys = 0;
        frameKey = -1;
        newKey = -1;
        heldKey = -1;
        activeKey = -1;
        for (int key = 0; key < keyPressed.length; key++) {
            keyPressed[key] = 0;
        }
    }

    static int lastKeyCode() {
        return rawKeyCode;
    }

    static void setColor(int color) {
        mainGraphics.setColor(color);
    }

    static void fillRect(int x, int y, int w, int h) {
        mainGraphics.fillRect(x, y, w, h);
    }

    static void drawImage(Image image, int x, int y, int anchor) {
        mainGraphics.drawImage(image, x, y, anchor);
    }

    static void drawString(String text, int x, int y, int anchor) {
        mainGraphics.drawString(text, x, y, anchor);
    }

    static void translate(int x, int y) {
        mainGraphics.translate(x, y);
    }

    static void setClipRect(int x, int y, int w, int h) {
        mainGraphics.setClip(x, y, w, h);
    }

    // Puts the origin of mainGraphics at (x, y) of the screen.
    static void resetOffset(int x, int y) {
        mainGraphics.translate(x - mainGraphics.getTranslateX(), y - mainGraphics.getTranslateY());
    }

    // The texts are decoded at the first getText after loadStrings or setEncoding.
    static String getText(int id) {
        if (texts == null) {
            decodeTexts();
        }
        // id must be below the number of '\n' bytes in the text data.
        return texts[id];
    }

    // Texts are entries entry .. entry + count - 1 of the pack, one text a line ('\n' ends each); the text id is the line number.
    static void loadStrings(String pack, int entry, int count) {
        openPack(pack);
        java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
        // Entries are joined as they are, so a last line without '\n' runs into the next entry.
        for (int index = entry; index < entry + count; index++) {
            byte[] data = readPackEntry(index);
            out.write(data, 0, data.length);
        }
        // This also drops any pack opened before; the resident pack stays in memory.
        closePack();
        textData = out.toByteArray();
        texts = null;
    }

    static void setEncoding(String name) {
        encoding = name;
        texts = null;
    }

    private static void decodeTexts() {
        int lines = 0;
        // Two passes: the lines are counted, then cut. Bytes after the last '\n' make no text.
        for (int pos = 0; pos < textData.length; pos++) {
            if (textData[pos] == '\n') {
                lines++;
            }
        }
        texts = new String[lines];
        int start = 0;
        int line = 0;
        for (int pos = 0; pos < textData.length; pos++) {
            if (textData[pos] == '\n') {
                String text;
                try {
                    // Cutting at the byte '\n' keeps UTF-8 characters whole, since that byte never
                    // occurs inside a multibyte sequence.
                    text = new String(textData, start, pos - start, encoding);
                } catch (java.io.UnsupportedEncodingException ex) {
                    // An unknown encoding falls back to the platform default.
                    text = new String(textData, start, pos - start);
                }
                texts[line++] = text;
                start = pos + 1;
            }
        }
    }

    // The index "/0": the entry count of each pack "/1" .. "/18" (0 = no such pack).
    static void loadIndex(String name) {
        byte[] data = readResource(name);
        // Two bytes a pack; an odd last byte is ignored.
        packCounts = new int[data.length / 2];
        for (int pack = 0; pack < packCounts.length; pack++) {
            packCounts[pack] = readShort(data, pack * 2) & 0xffff;
        }
    }

    // A pack is read whole: u16 count, count + 1 u32 offsets, then the entries (little-endian; see tools/packs.py).
    static void openPack(String name) {
        // residentName starts null, so every pack is read from the JAR until loadPack runs.
        packData = name.equals(residentName) ? residentData : readResource(name);
    }

    static byte[] readPackEntry(int entry) {
        // For count 3 the offsets sit at 2, 6, 10 and 14 and entry data starts at 18; entry 1
        // spans offset[1] to offset[2]. entry must be 0 .. count - 1.
        int count = readShort(packData, 0) & 0xffff;
        int start = readInt(2 + entry * 4);
        byte[] data = new byte[readInt(6 + entry * 4) - start];
        System.arraycopy(packData, 2 + (count + 1) * 4 + start, data, 0, data.length);
        return data;
    }

    // An entry as little-endian shorts.
    static Object readPackObject(int entry) {
        byte[] data = readPackEntry(entry);
        short[] values = new short[data.length / 2];
        for (int index = 0; index < values.length; index++) {
            values[index] = readShort(data, index * 2);
        }
        return values;
    }

    static void closePack() {
        packData = null;
    }

    // "/17" is the pack kept in memory: loadPack reads it whole and openPack serves it from there afterwards.
    // Mode 0 reads it at boot; mode 1 reads it again once the caches were cleared (before a level, back to the menu).
    static void loadPack(String name, int mode) {
        // The old copy is dropped and collected first, so two copies are never held at once.
        residentData = null;
        collectGarbage();
        residentData = readResource(name);
        residentName = name;
    }

    // The end of a load: keys pressed meanwhile are dropped and the memory freed.
    static void finishLoading() {
        clearKeys();
        collectGarbage();
    }

    static short readShort(byte[] data, int pos) {
        // The low byte is masked and the high byte keeps its sign, giving -32768..32767.
        return (short) (data[pos] & 0xff | data[pos + 1] << 8);
    }

    private static int readInt(int pos) {
        // The low half is masked so its sign bit does not fill the high half.
        return readShort(packData, pos) & 0xffff | readShort(packData, pos + 2) << 16;
    }

    private static byte[] readResource(String name) {
        try {
            InputStream in = midlet.getClass().getResourceAsStream(name);
            java.io.ByteArrayOutputStream out = new java.io.ByteArrayOutputStream();
            // Read in 4 KB chunks until the end of the stream.
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) > 0) {
                out.write(buffer, 0, read);
            }
            in.close();
            return out.toByteArray();
        } catch (java.io.IOException ex) {
            return null;
        }
    }

    // A record store holds one record (id 1); null when there is none.
    static byte[] readRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            // Record ids start at 1 in a new store, so the one record is id 1. Any failure, a
            // missing store included, gives null.
            byte[] data = store.getNumRecords() > 0 ? store.getRecord(1) : null;
            store.closeRecordStore();
            return data;
        } catch (Exception ex) {
            return null;
        }
    }

    // A failed write is thrown to the caller; the store is closed either way.
    static void writeRecord(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            if (store.getNumRecords() > 0) {
                // Replaces the one record; on an empty store addRecord gives it id 1.
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    static int toFixed(int value) {
        return value << ScreenMetrics.shiftBits;
    }

    static int fromFixed(int value) {
        return value >> ScreenMetrics.shiftBits;
    }

    static int scaleFixed(int a, int b) {
        // Both values are in fixed point, and their product must fit an int before the shift.
        return a * b >> ScreenMetrics.shiftBits;
    }

    static long currentMillis() {
        return System.currentTimeMillis();
    }

    static void collectGarbage() {
        System.gc();
    }

    static void yieldFrame() {
        Thread.yield();
    }

    static int scale(int value) {
        // Multiplied before dividing, so the fraction is not lost.
        return value * ScreenMetrics.screenHeight / ScreenMetrics.baseHeight;
    }

    static int scaleUnits(int value) {
        return (value << ScreenMetrics.shiftBits) * 88 / 240;
    }

    // Ends the game loop and the sound.
    static void shutdown() {
        // The loop ends after its current frame and sleep.
        running = false;
        SoundPlayer.shutdown();
    }
}
