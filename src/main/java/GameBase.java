import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

// Declaration only: the members the game calls, until the engine is written.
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
    static int[] keyPressed = new int[20];
    static int activeKey = -1;

    static javax.microedition.lcdui.Display display;

    GameBase(Object midlet, Object display) {
        GameBase.midlet = (MIDlet) midlet;
        GameBase.display = (javax.microedition.lcdui.Display) display;
    }

    void init() {
    }

    void resume() {
        display.setCurrent(this);
    }

    protected void onPause() {
    }

    protected void onResume() {
    }

    protected void onStop() {
    }

    abstract void updateGame() throws Exception;

    protected void paint(Graphics g) {
    }

    static int pollKey() { return -1; }
    static int peekKey() { return -1; }
    static boolean isKeyDown(int key) { return false; }
    static void releaseKey(int key) { }
    static void clearKeys() { }
    static int lastKeyCode() { return 0; }
    static void setColor(int color) { }
    static void fillRect(int x, int y, int w, int h) { }
    static void drawImage(Image image, int x, int y, int anchor) { }
    static void drawString(String text, int x, int y, int anchor) { }
    static void translate(int x, int y) { }
    static void setClipRect(int x, int y, int w, int h) { }
    static void resetOffset(int x, int y) { }
    static String getText(int id) { return ""; }
    static void loadStrings(String pack, int entry, int count) { }
    static void setEncoding(String encoding) { }
    static void loadIndex(String name) { }
    static void openPack(String name) { }
    static byte[] readPackEntry(int entry) { return null; }
    static Object readPackObject(int entry) { return null; }
    static void closePack() { }
    static void loadPack(String name, int mode) { }
    static void finishLoading() { }
    static short readShort(byte[] data, int pos) { return 0; }
    static byte[] readRecord(String name) { return null; }
    static void writeRecord(String name, byte[] data) { }
    static int toFixed(int value) { return value << ScreenMetrics.shiftBits; }
    static int fromFixed(int value) { return value >> ScreenMetrics.shiftBits; }
    static int scaleFixed(int a, int b) { return a * b >> ScreenMetrics.shiftBits; }
    static long currentMillis() { return System.currentTimeMillis(); }
    static void collectGarbage() { System.gc(); }
    static void yieldFrame() { Thread.yield(); }
    static int scale(int value) { return value * ScreenMetrics.screenHeight / ScreenMetrics.baseHeight; }
    static int scaleUnits(int value) { return (value << ScreenMetrics.shiftBits) * 88 / 240; }
    static void shutdown() { }
}
