/*
 * Loads the font and main sprites from the game's resource packs and points GameCanvas's static
 * drawing state at a fresh black 128 by 160 image before each test. The tests call GameCanvas's
 * private text methods by reflection and judge the result only by bright pixels: their bounding
 * box or a character mask of a rectangle. They cover anchored and selected menu texts and the
 * distinctness of every printable glyph. They also check wrapping line ranges, that drawNumber
 * draws the same digits as drawText, Sprite.splitAt's piece boundaries, and that frames mirror
 * about their origin and animation frames advance with ticks.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashSet;
import java.util.Set;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

/** Sprite's fonts, wrapping and digits, through GameCanvas's own text and number drawing. */
public class SpriteTest {
    static Image image;

    @BeforeClass
    public static void startPhone() throws Exception {
        Phone.start();
        // Once the game loop runs it boots; park it in a state with no screen (4) so it leaves the statics alone.
        Phone.waitFor(() -> GameBase.gameState != 0, 3000);
        // Writing the state three times, 150 ms apart, overwrites any state change the loop makes
        // after the first write.
        for (int i = 0; i < 3; i++) {
            GameBase.gameState = 4;
            Thread.sleep(150);
        }
        GameCanvas.menuSprite = sprite("/2", 1);
        GameCanvas.textSprite = sprite("/2", 2);
        byte[] map = entry("/2", 0);
        short[] charMap = new short[map.length / 2];
        for (int c = 0; c < charMap.length; c++) {
            // Entry 0 holds little-endian 16-bit pairs: bytes 0x41, 0x00 give 65.
            charMap[c] = (short) (map[c * 2] & 0xff | map[c * 2 + 1] << 8);
        }
        GameCanvas.menuSprite.setCharMap(charMap);
        GameCanvas.textSprite.setCharMap(charMap);
        GameCanvas.mainSprite = sprite("/16", 3);
    }

    @Before
    public void clearScreen() {
        // A new image each test, so no pixels carry over between tests.
        image = Image.createImage(128, 160);
        image.getGraphics().setColor(0);
        image.getGraphics().fillRect(0, 0, 128, 160);
        GameCanvas.mainGraphics = image.getGraphics();
        GameCanvas.activeSprite = GameCanvas.menuSprite;
        GameCanvas.wrapSource = null;
    }

    static Sprite sprite(String pack, int index) throws Exception {
        Sprite sprite = new Sprite();
        sprite.load(entry(pack, index), 0);
        return sprite;
    }

    static byte[] entry(String pack, int index) throws Exception {
        InputStream in = SpriteTest.class.getResourceAsStream(pack);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0;) {
            out.write(b);
        }
        byte[] all = out.toByteArray();
        // A pack starts with a little-endian 16-bit count n, then n + 1 four-byte offsets; data
        // begins after them, so with n = 3 it starts at 2 + 4 * 4 = 18.
        int data = 2 + ((all[0] & 0xff | (all[1] & 0xff) << 8) + 1) * 4;
        int start = readInt(all, 2 + index * 4);
        // Entry i runs from offset i to offset i + 1, both relative to the data start.
        byte[] bytes = new byte[readInt(all, 6 + index * 4) - start];
        System.arraycopy(all, data + start, bytes, 0, bytes.length);
        return bytes;
    }

    static int readInt(byte[] data, int pos) {
        // The top byte needs no mask because shifting it by 24 drops its sign-extended bits.
        return data[pos] & 0xff | (data[pos + 1] & 0xff) << 8 | (data[pos + 2] & 0xff) << 16 | data[pos + 3] << 24;
    }

    static Object call(String name, Object... args) throws Exception {
        // The first declared method with that name is invoked, so the name must identify one
        // method; the null receiver means it must be static.
        for (Method method : GameCanvas.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(null, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    static int pixel(int x, int y) {
        int[] rgb = new int[1];
        image.getRGB(rgb, 0, 1, x, y, 1, 1);
        return rgb[0] & 0xffffff;
    }

    static boolean bright(int x, int y) {
        int p = pixel(x, y);
        // A pixel is bright when its channel sum passes 150: 0x404040 sums to 192 and counts,
        // 0x303030 sums to 144 and does not.
        return (p >> 16 & 255) + (p >> 8 & 255) + (p & 255) > 150;
    }

    /** {minX, minY, maxX, maxY} of the bright pixels in the rectangle, or minX 999 if none. */
    static int[] box(int left, int top, int width, int height) {
        // With no bright pixel the box stays at 999, 999, -1, -1.
        int[] box = {999, 999, -1, -1};
        for (int y = top; y < top + height; y++) {
            for (int x = left; x < left + width; x++) {
                if (bright(x, y)) {
                    box = new int[]{Math.min(box[0], x), Math.min(box[1], y), Math.max(box[2], x), Math.max(box[3], y)};
                }
            }
        }
        return box;
    }

    static String mask(int left, int top, int width, int height) {
        StringBuilder mask = new StringBuilder();
        for (int y = top; y < top + height; y++) {
            for (int x = left; x < left + width; x++) {
                mask.append(bright(x, y) ? '#' : '.');
            }
            mask.append('\n');
        }
        return mask.toString();
    }

    @Test
    public void menuTextsSitWhereTheAnchorsPutThemAndTheSelectedRowIsMarked() throws Exception {
        // Anchors are MIDP Graphics flags: 36 is BOTTOM|LEFT, 40 BOTTOM|RIGHT, 17 TOP|HCENTER, 3
        // HCENTER|VCENTER.
        call("drawText", 0, "OK", 0, 158, 36);
        call("drawText", 0, "BACK", 128, 158, 40);
        call("drawText", 3, "PLAY", 64, 60, 17);
        call("drawText", 1, "HELP", 64, 80, 3);
        int[] left = box(0, 130, 64, 30);
        int[] right = box(64, 130, 64, 30);
        assertEquals(0, left[0]);
        assertTrue(left[3] <= 157 && left[1] >= 149);
        assertTrue(right[2] >= 124 && right[2] <= 127 && right[1] >= 149);
        int[] selected = box(0, 55, 128, 15);
        int[] normal = box(0, 72, 128, 15);
        // (min + max + 1) / 2 is the horizontal centre of the box, allowed to be one pixel off.
        assertEquals(64, (selected[0] + selected[2] + 1) / 2, 1);
        assertEquals(61, selected[1]);
        assertEquals(64, (normal[0] + normal[2] + 1) / 2, 1);
        assertEquals(80, (normal[1] + normal[3] + 1) / 2, 1);
        // The selected row's text is drawn in a different colour from the normal row's.
        assertTrue(pixel(selected[0], 63) != pixel(normal[0], 78));
        // Every printable char is a glyph of its own.
        Set<String> glyphs = new HashSet<>();
        // Each character is drawn top-left (20 is TOP|LEFT) at 10, 10, and its 6 by 9 mask must be
        // non-empty and unlike every earlier mask.
        for (char c = 33; c < 127; c++) {
            clearScreen();
            call("drawText", 0, String.valueOf(c), 10, 10, 20);
            String glyph = mask(10, 10, 6, 9);
            assertTrue(glyph.contains("#"));
            assertTrue("glyph " + c, glyphs.add(glyph));
        }
    }

    @Test
    public void longTextsWrapToTheWidthAndKeepLineBreaks() throws Exception {
        GameCanvas.activeSprite = GameCanvas.textSprite;
        String text = "AAAA BBBB CCCC\nDD EE\n\nF";
        call("drawWrappedText", text, 64, 0, 1, 2, 60, 0, 10);
        assertEquals(10, GameCanvas.lineCount);
        short[] ranges = {0, 9, 10, 14, 15, 20, 21, 21, 22, 23};
        for (int i = 0; i < ranges.length; i++) {
            assertEquals(ranges[i], GameCanvas.lineRanges[i]);
        }
        int[] first = box(0, 0, 128, 10);
        assertEquals(53, first[2] - first[0], 1);
        assertEquals(64, (first[0] + first[2] + 1) / 2, 1);
        // Lines are 10 pixels apart, so the empty fourth line leaves rows 30 to 39 dark while "F"
        // lights rows 40 to 49.
        assertEquals(999, box(0, 30, 128, 10)[0]);
        assertTrue(box(0, 40, 128, 10)[0] < 999);
        // The trimmed layout keeps the line break in the range: it must draw nothing nor shift the centring.
        clearScreen();
        GameCanvas.activeSprite = GameCanvas.textSprite;
        call("drawWrappedBlock", "AB CD\nEF", 64, 0, 1, 2, 100, 0, 5, 0);
        int[] line = box(0, 0, 128, 10);
        assertEquals(64, (line[0] + line[2] + 1) / 2, 1);
        assertEquals(64, (box(0, 10, 128, 10)[0] + box(0, 10, 128, 10)[2] + 1) / 2, 1);
    }

    @Test
    public void hudNumbersAreTheFontsDigits() throws Exception {
        GameCanvas.drawNumber(407, 10, 10, 3, 0);
        GameCanvas.drawNumber(5, 10, 30, 2, 0);
        String drawn = mask(10, 10, 18, 8) + mask(10, 30, 12, 8);
        clearScreen();
        GameCanvas.activeSprite = GameCanvas.textSprite;
        call("drawText", 0, "407", 10, 9, 20);
        // Drawn with textSprite one row higher than the drawNumber calls, the digits give the same
        // masks, and the value 5 shows as "05" in two digits.
        call("drawText", 0, "05", 10, 29, 20);
        assertEquals(mask(10, 10, 18, 8) + mask(10, 30, 12, 8), drawn);
        assertTrue(drawn.contains("#"));
    }

    @Test
    public void splitAtGivesEveryPieceEvenEmptyOnes() {
        int[] breaks = new int[8];
        // Breaks start at from - 1, and piece i runs from breaks[i] + 1 to breaks[i + 1]: "A" 0 to
        // 1, "" 2 to 2 and "B" 3 to 4.
        assertEquals(3, Sprite.splitAt("A,,B", 0, 4, ',', breaks));
        assertArrayEquals(new int[]{-1, 1, 2, 4}, java.util.Arrays.copyOf(breaks, 4));
        // Scanning from 2 to 5 gives breaks 1, 3, 5 and two pieces, "A" and "B".
        assertEquals(2, Sprite.splitAt("X A B", 2, 5, ' ', breaks));
        assertArrayEquals(new int[]{1, 3, 5}, java.util.Arrays.copyOf(breaks, 3));
    }

    @Test
    public void framesFlipAroundTheOriginAndAnimationsCountTicks() throws Exception {
        Sprite unit = sprite("/16", 0);
        unit.setPalette(1);
        unit.paintFrame(image.getGraphics(), 0, 40, 40, 0);
        unit.paintFrame(image.getGraphics(), 0, 80, 40, 1);
        // The box covers only the unflipped copy at origin 40, 40.
        assertArrayEquals(new int[]{33, 25, 46, 38}, box(20, 10, 40, 40));
        boolean symmetric = true;
        for (int y = 24; y < 40; y++) {
            for (int x = 0; x < 16; x++) {
                // The flipped copy maps an offset d from its origin to -d - 1: x 32 lies 8 left of
                // 40 and lands at 80 + 8 - 1 = 87.
                assertEquals(pixel(32 + x, y), pixel(87 - x, y));
                symmetric &= pixel(32 + x, y) == pixel(47 - x, y);
            }
        }
        // Because the frame is not symmetric on its own, the equality above shows a real mirror.
        assertFalse(symmetric);
        // The cursor's two frames last 3 ticks each; tick 4 shows the second, one pixel to the left.
        Sprite main = GameCanvas.mainSprite;
        assertEquals(6, main.getAnimFrameCount(18));
        clearScreen();
        main.paintAnimFrame(image.getGraphics(), 18, 2, 10, 10, 0);
        main.paintAnimFrame(image.getGraphics(), 18, 4, 10, 30, 0);
        // Ticks 2 and 4 land in different frames; the second frame starts one pixel further left.
        assertEquals(box(0, 0, 40, 20)[0] - 1, box(0, 20, 40, 20)[0]);
    }
}
