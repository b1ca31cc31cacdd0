import javax.microedition.lcdui.Graphics;

// Declaration only: the members the game calls, until the sprite code is written.
public final class Sprite {
    static int textWidth;
    byte[] rawData;
    int fontHeight;
    int lineSpacing;

    static void initPools(int count) { }
    static void setPoolSize(int pool, int size) { }
    static void clearPool(int pool) { }
    static void setTextRange(int start, int end) { }
    static int splitAt(String text, int start, int end, char separator, int[] breaks) { return 0; }
    static int getTextWidth() { return textWidth; }
    void load(byte[] data, int offset) { }
    void releaseData() { }
    void dispose() { }
    void cacheModules(int palette, int first, int last, int pool) { }
    void setPalette(int palette) { }
    void setPaletteData(int palette, byte[] data) { }
    void freePaletteCache(int palette, int pool) { }
    void paintFrame(Graphics g, int frame, int x, int y, int flags) { }
    void paintAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags) { }
    void paintAnimFrameClipped(Graphics g, int anim, int frame, int x, int y, int flags, int clipX, int clipY) { }
    int getAnimFrameCount(int anim) { return 1; }
    int getAnimFrame(int anim, int index) { return 0; }
    int getFrameWidth(int frame, int flags) { return 0; }
    int getFrameHeight(int frame, int flags) { return 0; }
    int getModuleWidth(int module) { return 0; }
    void setCharMap(short[] map) { }
    void drawString(Graphics g, String text, int x, int y, int anchor) { }
    void measureString(String text, Object unused) { }
    int getCharWidth(char c) { return 0; }
    void prepareText(String text, int width) { }
}
