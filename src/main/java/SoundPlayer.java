import javax.microedition.lcdui.Image;

// Declaration only: the members the game calls, until the sound channels and layers are written.
public final class SoundPlayer {
    static int volume;

    static void allocateSounds(int count) { }
    static void loadSound(String pack, int index) { }
    static void unloadSound(int index) { }
    static void play(int channel, int index, int loops, int volume, int pan) { }
    static boolean isPlaying(int channel) { return false; }
    static void pause(int channel) { }
    static void resume(int channel) { }
    static void suspend() { }
    static void stopChannel(int channel) { }
    static void stopAll() { }
    static void setVolume(int value) { volume = value; }
    static void update() { }
    static void shutdown() { }
    static void initLayers(int width, int height, int tileWidth, int tileHeight) { }
    static void loadLayer(int layer, byte[] header, byte[] data, byte[] extra, Sprite tileset, int first, int tileSize, int flipX, int flipY) { }
    static void setLayerOffset(int layer, int x, int y) { }
    static Image getBufferImage(int layer) { return null; }
    static void freeLayer(int layer) { }
}
