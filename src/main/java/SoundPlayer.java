import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

// The sound channels (MIDP players of the WAV sounds of pack "/14") and the tiled background layers of a level.
public final class SoundPlayer implements PlayerListener {
    /**
     * Master level, scaled by each channel's percent: 80 with a channel at 50 sets VolumeControl
     * level 80 * 50 / 100 = 40.
     */
    static int volume;

    // Channel 0 carries the music, 1-3 the effects.
    private static final int CHANNELS = 4;
    /**
     * One listener serves every player; playerUpdate finds the channel by comparing the player it
     * gets with players[].
     */
    private static final SoundPlayer listener = new SoundPlayer();
    private static byte[][] sounds;
    /**
     * Null while a channel is stopped or paused, or could not open its sound.
     */
    private static Player[] players = new Player[CHANNELS];
    // The sound a channel plays (-1: none); it stays set while the channel is paused or has no sound device.
    private static int[] tracks = {-1, -1, -1, -1};
    private static int[] channelVolumes = new int[CHANNELS];
    private static int[] loopsLeft = new int[CHANNELS];
    /**
     * Media time in microseconds kept by pause; startPlayer seeks there, and 0 starts from the
     * beginning.
     */
    private static long[] positions = new long[CHANNELS];
    private static boolean[] paused = new boolean[CHANNELS];
    // Set by the player's thread when the channel's player reports END_OF_MEDIA; update() acts on it.
    private static boolean[] ended = new boolean[CHANNELS];

    private static final int LAYERS = 3;
    private static int viewColumns;
    private static int viewRows;
    private static Image buffer;
    /**
     * Set by any layer change; getBufferImage redraws the whole view only then.
     */
    private static boolean bufferDirty;
    private static byte[][] layerTiles = new byte[LAYERS][];
    private static byte[][] layerFlips = new byte[LAYERS][];
    private static Sprite[] layerTilesets = new Sprite[LAYERS];
    private static int[] layerWidths = new int[LAYERS];
    private static int[] layerHeights = new int[LAYERS];
    private static int[] layerFirstFrames = new int[LAYERS];
    private static int[] layerTileSizes = new int[LAYERS];
    private static int[] layerFlipMasks = new int[LAYERS];
    private static int[] layerX = new int[LAYERS];
    private static int[] layerY = new int[LAYERS];

    private SoundPlayer() {
    }

    static void allocateSounds(int count) {
        sounds = new byte[count][];
    }

    /**
     * The pack is opened and closed for each sound; the sound's slot is also its entry in the
     * pack.
     */
    static void loadSound(String pack, int index) {
        GameBase.openPack(pack);
        sounds[index] = GameBase.readPackEntry(index);
        GameBase.closePack();
    }

    static void unloadSound(int index) {
        sounds[index] = null;
    }

    // Plays sound index on the channel, loops times in all, at volume percent of the master volume.
    // MIDP 2.0 has no pan control: pan is not used.
    static void play(int channel, int index, int loops, int volume, int pan) {
        // Stopping first also clears a pending end flag, so update() cannot count the old sound's
        // end against the new loops.
        stopChannel(channel);
        tracks[channel] = index;
        loopsLeft[channel] = loops;
        channelVolumes[channel] = volume;
        positions[channel] = 0L;
        startPlayer(channel);
    }

    // True from play until the channel is stopped or its player reports the end of a loop, until update() starts the next (a paused channel still plays).
    static boolean isPlaying(int channel) {
        return tracks[channel] != -1 && !ended[channel];
    }

    static void pause(int channel) {
        if (tracks[channel] != -1 && !paused[channel]) {
            paused[channel] = true;
            if (players[channel] != null) {
                // Read before the player is closed, as the position goes with it.
                positions[channel] = players[channel].getMediaTime();
                releasePlayer(channel);
            }
        }
    }

    static void resume(int channel) {
        // Only a channel marked by pause(); play and stopChannel clear the mark, so a stopped
        // channel is never restarted here.
        if (paused[channel]) {
            paused[channel] = false;
            startPlayer(channel);
        }
    }

    // The MIDlet is hidden: the music waits for resume(0), the effects are dropped.
    static void suspend() {
        // Only channel 0 keeps its position; stopped effects are not played again on resume.
        pause(0);
        for (int channel = 1; channel < CHANNELS; channel++) {
            stopChannel(channel);
        }
    }

    static void stopChannel(int channel) {
        releasePlayer(channel);
        tracks[channel] = -1;
        paused[channel] = false;
        ended[channel] = false;
    }

    static void stopAll() {
        for (int channel = 0; channel < CHANNELS; channel++) {
            stopChannel(channel);
        }
    }

    // The new level applies to the players already running too.
    static void setVolume(int value) {
        volume = value;
        for (int channel = 0; channel < CHANNELS; channel++) {
            if (players[channel] != null) {
                VolumeControl control = (VolumeControl) players[channel].getControl("VolumeControl");
                if (control != null) {
                    // Integer division rounds down: 75 * 30 / 100 = 22. A player without a
                    // VolumeControl keeps its level.
                    control.setLevel(volume * channelVolumes[channel] / 100);
                }
            }
        }
    }

    // Each frame: a channel whose player ended plays its next loop or is done.
    static void update() {
        for (int channel = 0; channel < CHANNELS; channel++) {
            // Cleared before the player is released, so each end is handled once.
            if (ended[channel]) {
                ended[channel] = false;
                releasePlayer(channel);
                // loops counts plays, not repeats: 3 plays the sound three times, while 1, 0 or a
                // negative value plays it once.
                if (--loopsLeft[channel] > 0) {
                    positions[channel] = 0L;
                    startPlayer(channel);
                } else {
                    // Only after the last play does isPlaying stay false.
                    tracks[channel] = -1;
                }
            }
        }
    }

    static void shutdown() {
        stopAll();
        sounds = null;
    }

    public void playerUpdate(Player player, String event, Object data) {
        if (PlayerListener.END_OF_MEDIA.equals(event)) {
            for (int channel = 0; channel < CHANNELS; channel++) {
                // A player released earlier is no longer in players[], so its late events change
                // nothing.
                if (players[channel] == player) {
                    ended[channel] = true;
                }
            }
        }
    }

    // A new player for the channel's track, from its paused position. Loops are played one by one from update():
    // MicroEmulator's setLoopCount starts the sound at once. With no sound device creating or starting the player
    // fails: the channel keeps its state and stays silent.
    private static void startPlayer(int channel) {
        // Cleared before the new player exists, so a stale end cannot cut this one short.
        ended[channel] = false;
        try {
            // A sound not loaded has a null entry and throws here; it is caught like a missing
            // device, and the channel stays silent with its track kept.
            Player player = Manager.createPlayer(new ByteArrayInputStream(sounds[tracks[channel]]), "audio/x-wav");
            // Stored before realize so that a failure in any later step is closed by releasePlayer
            // in the catch.
            players[channel] = player;
            // Added before start so the end of a very short sound is not missed.
            player.addPlayerListener(listener);
            player.realize();
            player.prefetch();
            VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(volume * channelVolumes[channel] / 100);
            }
            // Seeks after prefetch; a position of 0 skips the seek.
            if (positions[channel] > 0L) {
                player.setMediaTime(positions[channel]);
            }
            player.start();
        } catch (Exception ex) {
            releasePlayer(channel);
        }
    }

    private static void releasePlayer(int channel) {
        Player player = players[channel];
        // Cleared before close, so events the closing player still sends match no channel.
        players[channel] = null;
        if (player != null) {
            player.close();
        }
    }

    // The view is width x height pixels and holds columns x rows whole tiles (128 x 136 with 16-pixel tiles: 8 x 8);
    // a layer draws two more tiles each way, enough to cover the view at any offset.
    static void initLayers(int width, int height, int columns, int rows) {
        // The view is drawn into this one offscreen image and shown from it.
        buffer = Image.createImage(width, height);
        viewColumns = columns;
        viewRows = rows;
        bufferDirty = true;
    }

    // header: little-endian shorts [width, height] in tiles; data: a byte a tile, row-major, 0 empty, else tile value v
    // draws the tileset frame first + v; extra: a byte a tile of flip flags (bit 0 x, bit 1 y), used where flipX / flipY.
    static void loadLayer(int layer, byte[] header, byte[] data, byte[] extra, Sprite tileset, int first, int tileSize, int flipX, int flipY) {
        // Bytes 20 00 0A 00 give a 20 x 10 tile map.
        layerWidths[layer] = GameBase.readShort(header, 0);
        layerHeights[layer] = GameBase.readShort(header, 2);
        layerTiles[layer] = data;
        layerFlips[layer] = extra;
        layerTilesets[layer] = tileset;
        layerFirstFrames[layer] = first;
        layerTileSizes[layer] = tileSize;
        // flipX 1 with flipY 0 gives mask 1: a tile flag of 3 then draws with an x flip only.
        layerFlipMasks[layer] = (flipX != 0 ? 1 : 0) | (flipY != 0 ? 2 : 0);
        bufferDirty = true;
    }

    // The layer pixel (x, y) shows at the top left of the view.
    static void setLayerOffset(int layer, int x, int y) {
        // An unchanged offset keeps the cached view, so a layer that stays still costs no redraw.
        if (layerX[layer] != x || layerY[layer] != y) {
            layerX[layer] = x;
            layerY[layer] = y;
            bufferDirty = true;
        }
    }

    // The view image (the only buffer, 0): layer 0, then layer 1 over it, at their offsets.
    static Image getBufferImage(int index) {
        // index is not read; the one buffer is returned for any index.
        if (bufferDirty) {
            Graphics graphics = buffer.getGraphics();
            // Black shows wherever a tile is 0 or lies outside the map.
            graphics.setColor(0);
            graphics.fillRect(0, 0, buffer.getWidth(), buffer.getHeight());
            drawLayer(graphics, 0);
            drawLayer(graphics, 1);
            bufferDirty = false;
        }
        return buffer;
    }

    static void freeLayer(int layer) {
        layerTiles[layer] = null;
        layerFlips[layer] = null;
        layerTilesets[layer] = null;
        bufferDirty = true;
    }

    private static void drawLayer(Graphics graphics, int layer) {
        byte[] tiles = layerTiles[layer];
        // A freed or never loaded layer draws nothing.
        if (tiles == null) {
            return;
        }
        int size = layerTileSizes[layer];
        // Division truncates toward zero, so a negative offset steps one more tile left: x -5 with
        // 16-pixel tiles gives column -1, and x 20 gives column 1.
        int firstColumn = layerX[layer] / size - (layerX[layer] < 0 ? 1 : 0);
        int firstRow = layerY[layer] / size - (layerY[layer] < 0 ? 1 : 0);
        // At x 20 the view starts 4 pixels into column 1, and its 8 columns of width reach column
        // 9; the loop covers 1 to 10.
        for (int row = firstRow; row < firstRow + viewRows + 2; row++) {
            for (int column = firstColumn; column < firstColumn + viewColumns + 2; column++) {
                // Tiles beyond the map are skipped, not wrapped.
                if (row < 0 || column < 0 || row >= layerHeights[layer] || column >= layerWidths[layer]) {
                    continue;
                }
                int tile = row * layerWidths[layer] + column;
                // Masked so that values 128-255 stay positive: byte -1 is tile value 255.
                int value = tiles[tile] & 0xff;
                if (value != 0) {
                    // A tile's map pixel minus the offset: column 1, size 16, x 20 draws at -4.
                    // layerFlips needs an entry for every tile even when the mask is 0.
                    layerTilesets[layer].paintFrame(graphics, layerFirstFrames[layer] + value, column * size - layerX[layer],
                            row * size - layerY[layer], layerFlips[layer][tile] & layerFlipMasks[layer]);
                }
            }
        }
    }
}
