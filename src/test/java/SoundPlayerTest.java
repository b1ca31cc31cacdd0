/*
 * Drives the whole game through the Phone helper and judges the sound by the play lines GameCanvas
 * logs to standard output and by SoundPlayer's private paused flag. The tests share static state
 * and run in name order, so each one starts from where the one before left the game. test1 reaches
 * state 7 and checks that a track starts once, pauses when another screen shows or mode 30 opens,
 * and resumes without restarting. test2 flips sound off and on from that pause menu. test3 builds
 * two tile layers from pack /18 and checks that the pixels move with each layer's offset.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Music and sound as GameCanvas plays them (no sound device here: the channel state is what is seen), then the layers.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SoundPlayerTest {
    static final int DOWN = -2, FIRE = -5, RIGHT_SOFT = -7;
    /**
     * Captures standard output for the whole class; it is never cleared, so plays counts every
     * play logged since test1 redirected the stream.
     */
    static final ByteArrayOutputStream output = new ByteArrayOutputStream();

    // How many times GameCanvas started this track on channel 0 (it logs each play).
    static int plays(int track) {
        // The searched line ends with the line separator, so "index 4" does not also match a
        // logged "index 40".
        String log = output.toString();
        String line = " play sound ch 0 index " + track + System.getProperty("line.separator");
        int count = 0;
        // Restarting at at + 1 counts each occurrence once; three logged plays of track 6 give 3.
        for (int at = log.indexOf(line); at >= 0; at = log.indexOf(line, at + 1)) {
            count++;
        }
        return count;
    }

    static boolean paused() throws Exception {
        // Reads the private static boolean array by reflection; element 0 is channel 0.
        java.lang.reflect.Field field = SoundPlayer.class.getDeclaredField("paused");
        field.setAccessible(true);
        return ((boolean[]) field.get(null))[0];
    }

    @Test
    public void test1MusicFollowsTheGameKeepsOneTrackAndPausesAndResumes() throws Exception {
        // Autoflush pushes each println into the buffer before plays reads it.
        System.setOut(new PrintStream(output, true));
        GameCanvas canvas = Phone.start();
        assertTrue(Phone.waitState(5));
        Phone.press(DOWN);
        Phone.press(FIRE);
        assertTrue(Phone.waitState(6));
        Phone.press(53);
        assertTrue(Phone.waitState(7));
        Phone.frames(3);
        assertEquals(1, plays(4));
        assertTrue(SoundPlayer.isPlaying(0));

        Display display = Display.getDisplay(GloftCAOF.instance);
        // Showing another screen hides the canvas; the sleeps give the display time to deliver the
        // hide and show events before the flag is read.
        display.setCurrent(new Form(""));
        Thread.sleep(300);
        assertTrue(paused());
        display.setCurrent(canvas);
        Thread.sleep(300);
        assertFalse(paused());
        Phone.frames(3);
        // Resuming continues the same track, so the count stays 1 instead of rising to 2.
        assertEquals(1, plays(4));

        GameCanvas.playSoundEffect(0, 6);
        // A second request for the effect while it is already playing logs no new play.
        GameCanvas.playSoundEffect(0, 6);
        assertEquals(1, plays(6));
        GameCanvas.enterMode(30);
        assertTrue(paused());
        Phone.frames(2);
        Phone.press(FIRE);
        Phone.frames(2);
        assertFalse(paused());
        assertTrue(SoundPlayer.isPlaying(0));
        assertEquals(1, plays(6));
        // Leaving the pause menu with the back key resumes the music too.
        GameCanvas.enterMode(30);
        Phone.frames(2);
        Phone.press(RIGHT_SOFT);
        Phone.frames(2);
        assertEquals(14, GameBase.gameState);
        assertFalse(paused());
    }

    @Test
    public void test2SoundOffPlaysNothingOnPlaysAgain() throws Exception {
        GameCanvas.enterMode(30);
        Phone.frames(2);
        Phone.press(DOWN);
        Phone.press(DOWN);
        Phone.press(FIRE);
        assertFalse(GameCanvas.soundOn);
        assertFalse(SoundPlayer.isPlaying(0));
        GameCanvas.playSoundEffect(0, 6);
        assertFalse(SoundPlayer.isPlaying(0));
        Phone.press(FIRE);
        assertTrue(GameCanvas.soundOn);
        GameCanvas.playSoundEffect(0, 6);
        assertTrue(SoundPlayer.isPlaying(0));
    }

    @Test
    public void test3LayersDrawTheLevelTilesAndScrollWithTheOffset() throws Exception {
        GameBase.openPack("/18");
        Sprite tileset = new Sprite();
        tileset.load(GameBase.readPackEntry(1), 0);
        GameBase.closePack();
        tileset.cacheModules(0, 0, -1, -1);
        // 3 x 2 tiles: layer 0 has frame 1 at column 1 of row 0, layer 1 frame 2 at column 2 of row 1.
        byte[] header = {3, 0, 2, 0};
        SoundPlayer.initLayers(128, 136, 8, 8);
        // Cell bytes are row-major, three per row: index 1 is row 0 column 1 and index 5 is row 1
        // column 2; the sampled pixels place them at 16-pixel tiles (x 16 to 31 and x 32 to 47).
        SoundPlayer.loadLayer(0, header, new byte[]{0, 1, 0, 0, 0, 0}, new byte[6], tileset, 0, 16, 0, 0);
        SoundPlayer.loadLayer(1, header, new byte[]{0, 0, 0, 0, 0, 2}, new byte[6], tileset, 0, 16, 0, 0);
        Image view = SoundPlayer.getBufferImage(0);
        assertEquals(128, view.getWidth());
        assertEquals(136, view.getHeight());
        int empty = pixel(view, 8, 8);
        int first = pixel(view, 24, 8);
        int second = pixel(view, 40, 24);
        assertTrue(first != empty && second != empty && first != second);
        // Offsets shift content up and left: layer 0 at (16, 0) brings its tile from x 16 to x 0;
        // layer 1 at (-8, -16) moves its tile from (32, 16) to (40, 32), which covers (48, 40).
        SoundPlayer.setLayerOffset(0, 16, 0);
        SoundPlayer.setLayerOffset(1, -8, -16);
        view = SoundPlayer.getBufferImage(0);
        assertEquals(first, pixel(view, 8, 8));
        assertEquals(empty, pixel(view, 24, 8));
        assertEquals(second, pixel(view, 48, 40));
        assertEquals(empty, pixel(view, 40, 24));
    }

    static int pixel(Image image, int x, int y) {
        int[] rgb = new int[1];
        // Keeps the full ARGB value, alpha included.
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0];
    }
}
