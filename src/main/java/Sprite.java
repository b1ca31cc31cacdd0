import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// A sprite (palette-indexed image cut into modules, frames, animations, palettes) that also serves as a bitmap font.
//
// Data read by load (written by tools/sprites.py), little-endian 16-bit values unless said otherwise:
//   imageWidth, imageHeight, then byte pairs (run length 1-255, colour index) filling the image row by row;
//   moduleCount, then per module x, y, width, height (a rectangle of the image);
//   frameCount, then per frame: pieces, then per piece module, dx, dy, flags (bit 0 flip x, bit 1 flip y);
//   animCount, then per anim: frames, then per frame frame, duration (ticks), dx, dy;
//   paletteCount, colourCount, then per palette colourCount 32-bit ARGB values (setPaletteData takes one such palette);
//   fontHeight, lineSpacing.
// Drawing: (x, y) is the sprite's origin, each piece lies at (dx, dy) from it; flags bit 0 mirrors around x, bit 1 around y.
// An animation index counts ticks: frame i of an animation shows for its duration.
// As a font: the char map gives each char code its glyph module (-1 none), drawn side by side at the module widths.
public final class Sprite {
    private static final int[] TRANSFORMS = {javax.microedition.lcdui.game.Sprite.TRANS_NONE,
            javax.microedition.lcdui.game.Sprite.TRANS_MIRROR, javax.microedition.lcdui.game.Sprite.TRANS_MIRROR_ROT180,
            javax.microedition.lcdui.game.Sprite.TRANS_ROT180};
    static int textWidth;
    private static int textStart = -1;
    private static int textEnd = -1;
    private static Vector[] pools;
    private static int[] poolSizes;
    byte[] rawData;
    int fontHeight;
    int lineSpacing;
    private byte[] pixels;
    private int imageWidth;
    private short[] modules;
    private short[][] frames;
    private short[][] anims;
    private int[][] palettes;
    private Image[][] moduleImages;
    private int palette;
    private short[] charMap;

    static void initPools(int count) {
        pools = new Vector[count];
        poolSizes = new int[count];
        for (int pool = 0; pool < count; pool++) {
            pools[pool] = new Vector();
        }
    }

    static void setPoolSize(int pool, int size) {
        poolSizes[pool] = size;
    }

    // Forgets the module images cached into the pool (they are made again on demand while the pixels are kept).
    static void clearPool(int pool) {
        while (pools[pool].size() > 0) {
            forget(pools[pool]);
        }
    }

    // Drops the images of the oldest palette cached into the pool.
    private static void forget(Vector pool) {
        Image[] images = (Image[]) pool.elementAt(0);
        for (int module = 0; module < images.length; module++) {
            images[module] = null;
        }
        pool.removeElementAt(0);
    }

    // The next drawString or measureString takes only chars [start, end) of its text; -1, -1 = the whole text.
    static void setTextRange(int start, int end) {
        textStart = start;
        textEnd = end;
    }

    // breaks gets start - 1, the index of each separator in [start, end), then end; returns the number of pieces.
    static int splitAt(String text, int start, int end, char separator, int[] breaks) {
        int count = 0;
        breaks[count++] = start - 1;
        for (int index = start; index < end; index++) {
            if (text.charAt(index) == separator) {
                breaks[count++] = index;
            }
        }
        breaks[count] = end;
        return count;
    }

    static int getTextWidth() {
        return textWidth;
    }

    void load(byte[] data, int offset) {
        rawData = data;
        int pos = offset;
        imageWidth = GameBase.readShort(data, pos);
        pixels = new byte[imageWidth * GameBase.readShort(data, pos + 2)];
        pos += 4;
        for (int filled = 0; filled < pixels.length; pos += 2) {
            for (int run = data[pos] & 0xff; run > 0; run--) {
                pixels[filled++] = data[pos + 1];
            }
        }
        modules = new short[GameBase.readShort(data, pos) * 4];
        pos += 2;
        for (int index = 0; index < modules.length; index++, pos += 2) {
            modules[index] = (short) GameBase.readShort(data, pos);
        }
        frames = new short[GameBase.readShort(data, pos)][];
        pos += 2;
        for (int frame = 0; frame < frames.length; frame++) {
            pos = readList(data, pos, frames, frame);
        }
        anims = new short[GameBase.readShort(data, pos)][];
        pos += 2;
        for (int anim = 0; anim < anims.length; anim++) {
            pos = readList(data, pos, anims, anim);
        }
        palettes = new int[GameBase.readShort(data, pos)][];
        int colours = GameBase.readShort(data, pos + 2);
        pos += 4;
        for (int index = 0; index < palettes.length; index++) {
            palettes[index] = readPalette(data, pos, colours);
            pos += colours * 4;
        }
        moduleImages = new Image[palettes.length][];
        fontHeight = GameBase.readShort(data, pos);
        lineSpacing = GameBase.readShort(data, pos + 2);
    }

    // Reads a count and count groups of four values into lists[index]; returns the position after them.
    private static int readList(byte[] data, int pos, short[][] lists, int index) {
        short[] list = lists[index] = new short[GameBase.readShort(data, pos) * 4];
        pos += 2;
        for (int value = 0; value < list.length; value++, pos += 2) {
            list[value] = (short) GameBase.readShort(data, pos);
        }
        return pos;
    }

    private static int[] readPalette(byte[] data, int pos, int colours) {
        int[] colourValues = new int[colours];
        for (int colour = 0; colour < colours; colour++, pos += 4) {
            colourValues[colour] = GameBase.readShort(data, pos) & 0xffff | GameBase.readShort(data, pos + 2) << 16;
        }
        return colourValues;
    }

    // Frees the pixels: the module images cached so far stay usable.
    void releaseData() {
        pixels = null;
    }

    void dispose() {
        pixels = null;
        rawData = null;
        moduleImages = null;
    }

    // Makes the images of modules first..last (last -1 = to the end) in the palette; pool -1 = in no pool.
    void cacheModules(int palette, int first, int last, int pool) {
        if (last < 0) {
            last = modules.length / 4 - 1;
        }
        for (int module = first; module <= last; module++) {
            moduleImage(palette, module);
        }
        if (pool >= 0) {
            pools[pool].addElement(moduleImages[palette]);
            if (pools[pool].size() > poolSizes[pool]) {
                forget(pools[pool]);
            }
        }
    }

    void setPalette(int palette) {
        this.palette = palette;
    }

    // Replaces a palette by 32-bit ARGB values; its cached images are made again only while the pixels are kept.
    void setPaletteData(int palette, byte[] data) {
        palettes[palette] = readPalette(data, 0, data.length / 4);
        if (pixels != null) {
            moduleImages[palette] = null;
        }
    }

    void freePaletteCache(int palette, int pool) {
        moduleImages[palette] = null;
    }

    // The module's image in the palette, made now if need be; palette 0's when the pixels are gone; null if none.
    private Image moduleImage(int palette, int module) {
        if (moduleImages[palette] == null) {
            moduleImages[palette] = new Image[modules.length / 4];
        }
        Image[] images = moduleImages[palette];
        if (images[module] == null && pixels != null) {
            int x = modules[module * 4];
            int y = modules[module * 4 + 1];
            int width = modules[module * 4 + 2];
            int height = modules[module * 4 + 3];
            int[] argb = new int[width * height];
            for (int row = 0; row < height; row++) {
                for (int column = 0; column < width; column++) {
                    argb[row * width + column] = palettes[palette][pixels[(y + row) * imageWidth + x + column] & 0xff];
                }
            }
            images[module] = Image.createRGBImage(argb, width, height, true);
        }
        if (images[module] == null && palette != 0) {
            return moduleImage(0, module);
        }
        return images[module];
    }

    void paintFrame(Graphics g, int frame, int x, int y, int flags) {
        short[] pieces = frames[frame];
        for (int piece = 0; piece < pieces.length; piece += 4) {
            int module = pieces[piece];
            int width = modules[module * 4 + 2];
            int height = modules[module * 4 + 3];
            int left = (flags & 1) != 0 ? x - pieces[piece + 1] - width : x + pieces[piece + 1];
            int top = (flags & 2) != 0 ? y - pieces[piece + 2] - height : y + pieces[piece + 2];
            Image image = moduleImage(palette, module);
            int transform = (pieces[piece + 3] ^ flags) & 3;
            if (image == null) {
                continue;
            }
            if (transform == 0) {
                g.drawImage(image, left, top, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawRegion(image, 0, 0, width, height, TRANSFORMS[transform], left, top, Graphics.TOP | Graphics.LEFT);
            }
        }
    }

    // The position in anims[anim] of the frame shown at tick (the last one past the end).
    private int animEntry(int anim, int tick) {
        short[] entries = anims[anim];
        int entry = 0;
        while (entry + 4 < entries.length && tick >= entries[entry + 1]) {
            tick -= entries[entry + 1];
            entry += 4;
        }
        return entry;
    }

    void paintAnimFrame(Graphics g, int anim, int frame, int x, int y, int flags) {
        int entry = animEntry(anim, frame);
        int dx = anims[anim][entry + 2];
        int dy = anims[anim][entry + 3];
        paintFrame(g, anims[anim][entry], (flags & 1) != 0 ? x - dx : x + dx, (flags & 2) != 0 ? y - dy : y + dy, flags);
    }

    // As paintAnimFrame, cut clipX columns and clipY rows short at the left and top of (x, y); 0, 0 draws it whole.
    void paintAnimFrameClipped(Graphics g, int anim, int frame, int x, int y, int flags, int clipX, int clipY) {
        int oldX = g.getClipX();
        int oldY = g.getClipY();
        int oldWidth = g.getClipWidth();
        int oldHeight = g.getClipHeight();
        if (clipX != 0 || clipY != 0) {
            g.clipRect(x + clipX, y + clipY, 1024, 1024);
        }
        paintAnimFrame(g, anim, frame, x, y, flags);
        g.setClip(oldX, oldY, oldWidth, oldHeight);
    }

    // The number of ticks the animation lasts (the sum of its frames' durations).
    int getAnimFrameCount(int anim) {
        int ticks = 0;
        for (int entry = 1; entry < anims[anim].length; entry += 4) {
            ticks += anims[anim][entry];
        }
        return ticks;
    }

    // The frame the animation shows at the tick.
    int getAnimFrame(int anim, int index) {
        return anims[anim][animEntry(anim, index)];
    }

    int getFrameWidth(int frame, int flags) {
        return frameExtent(frame, 0);
    }

    int getFrameHeight(int frame, int flags) {
        return frameExtent(frame, 1);
    }

    // The width (axis 0) or height (axis 1) of the box around the frame's pieces.
    private int frameExtent(int frame, int axis) {
        short[] pieces = frames[frame];
        int low = 0;
        int high = 0;
        for (int piece = 0; piece < pieces.length; piece += 4) {
            int start = pieces[piece + 1 + axis];
            int end = start + modules[pieces[piece] * 4 + 2 + axis];
            if (piece == 0 || start < low) {
                low = start;
            }
            if (piece == 0 || end > high) {
                high = end;
            }
        }
        return high - low;
    }

    int getModuleWidth(int module) {
        return modules[module * 4 + 2];
    }

    void setCharMap(short[] map) {
        charMap = map;
    }

    private int glyph(char c) {
        return c < charMap.length ? charMap[c] : -1;
    }

    // Draws the text (or the range setTextRange gave) with the MIDP anchor: LEFT 4, HCENTER 1, RIGHT 8, TOP 16, VCENTER 2, BOTTOM 32.
    void drawString(Graphics g, String text, int x, int y, int anchor) {
        int start = textStart < 0 ? 0 : textStart;
        int end = textStart < 0 ? text.length() : textEnd;
        setTextRange(-1, -1);
        int width = measure(text, start, end);
        if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        } else if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        }
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= fontHeight / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= fontHeight;
        }
        for (int index = start; index < end; index++) {
            int module = glyph(text.charAt(index));
            if (module >= 0) {
                Image image = moduleImage(palette, module);
                if (image != null) {
                    g.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                }
                x += modules[module * 4 + 2];
            }
        }
    }

    // Sets textWidth to the width of the text (or the range setTextRange gave).
    void measureString(String text, Object unused) {
        int start = textStart < 0 ? 0 : textStart;
        int end = textStart < 0 ? text.length() : textEnd;
        setTextRange(-1, -1);
        textWidth = measure(text, start, end);
    }

    private int measure(String text, int start, int end) {
        int width = 0;
        for (int index = start; index < end; index++) {
            width += getCharWidth(text.charAt(index));
        }
        return width;
    }

    int getCharWidth(char c) {
        int module = glyph(c);
        return module < 0 ? 0 : modules[module * 4 + 2];
    }

    // Makes the glyph images the text needs in the current palette before it is drawn (width: the wrap width, unused).
    void prepareText(String text, int width) {
        for (int index = 0; index < text.length(); index++) {
            int module = glyph(text.charAt(index));
            if (module >= 0) {
                moduleImage(palette, module);
            }
        }
    }
}
