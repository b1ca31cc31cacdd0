"""Writes the sprite packs: "/2" the char map and two fonts, "/16" sprites 0-21, "/18" tilesets 1-6, "/13" two palettes of sprite 6.

The sprite layout is the one Sprite.java's header describes. Art is placeholder (flat boxes), except the fonts and
mainSprite's digits: glyphs of the public-domain X11 misc-fixed 6x9 font, a 6x9 cell per char (32-126), 9 rows of 6 bits.
"""
import colorsys
import struct

from packs import shorts, write_pack

GLYPHS = bytes.fromhex("""
000000000000000000 000808080800080000 001414140000000000 0014143e143e141400 081c2a281c0a2a1c08 102a12040812150200
001824241826241a00 000808080000000000 000408080808080400 000804040404040800 000022143e14220000 000008083e08080000
00000000000c040408 000000003e00000000 00000000000c0c0000 000202040810100000 000c121212120c0000 0008180808081c0000
000c120204081e0000 001e040c02021c0000 00040c14243e040000 001e101c02021c0000 000c101c12120c0000 001e02020408080000
000c120c12120c0000 000c12120e020c0000 00000c0c000c0c0000 00000c0c000c040408 000006182018060000 0000003e003e000000
0000300c020c300000 0c12020c0800080000 001c242a2c201c0000 000814223e22220000 003c223c22223c0000 000c121010120c0000
001c121212121c0000 001e101c10101e0000 001e101c1010100000 000c121016120c0000 0012121e1212120000 001c080808081c0000
000e04040424180000 001214181412120000 0010101010101e0000 0022362a2a22220000 00121a161212120000 001c222222221c0000
001c12121c10100000 000c12121a160c0200 001c12121c12120000 000c120804120c0000 003e08080808080000 0012121212120c0000
001212121e0c0c0000 0022222a2a36220000 002214080814220000 002222140808080000 001e020408101e0000 001c101010101c0000
001010080402020000 001c040404041c0000 000814220000000000 00000000000000003e 000804000000000000 0000000e12120e0000
0010101c12121c0000 0000000e10100e0000 0002020e12120e0000 0000000c16180e0000 00040a081c08080000 0000000c12120e020c
0010101c1212120000 0008001808081c0000 0004000c0404041408 001010141814120000 0018080808081c0000 000000342a2a220000
0000001c1212120000 0000000c12120c0000 0000001c12121c1010 0000000e12120e0202 000000141a10100000 0000000e18061c0000
0008081c080a040000 0000001212120e0000 00000012120c0c0000 000000222a2a140000 000000120c0c120000 0000001212120e120c
0000001e04081e0000 040808100808040000 000808080808080800 100808040808100000 00000a140000000000
""")
FONT_COLOURS = [0xffffff, 0xffff40, 0xc0c0c0, 0x40ffff, 0xffa020, 0xff4040]  # white yellow grey cyan orange red


def argb(rgb):
    return 0xff000000 | rgb


def glyph(c, x, y):
    return GLYPHS[(ord(c) - 32) * 9 + y] >> (5 - x) & 1


class Atlas:
    """Pastes module bitmaps side by side into one image; each add() returns the module number."""

    def __init__(self):
        self.blocks = []

    def add(self, width, height, pixel):
        self.blocks.append((width, height, pixel))
        return len(self.blocks) - 1

    def sprite(self, frames, anims, palettes, font=(0, 0), modules=None):
        width = sum(b[0] for b in self.blocks)
        height = max(b[1] for b in self.blocks)
        image = [[0] * width for _ in range(height)]
        rects = []
        left = 0
        for w, h, pixel in self.blocks:
            for y in range(h):
                for x in range(w):
                    image[y][left + x] = pixel(x, y)
            rects.append((left, 0, w, h))
            left += w
        return encode(width, height, sum(image, []), modules or rects, frames, anims, palettes, font)


def encode(width, height, pixels, modules, frames, anims, palettes, font):
    out = shorts([width, height])
    pos = 0
    while pos < len(pixels):
        run = 1
        while run < 255 and pos + run < len(pixels) and pixels[pos + run] == pixels[pos]:
            run += 1
        out += bytes([run, pixels[pos]])
        pos += run
    out += shorts([len(modules)] + [v for m in modules for v in m])
    for lists in (frames, anims):
        out += shorts([len(lists)])
        for entries in lists:
            out += shorts([len(entries)] + [v for e in entries for v in e])
    out += shorts([len(palettes), len(palettes[0])])
    for palette in palettes:
        out += palette_bytes(palette)
    return out + shorts(list(font))


def palette_bytes(colours):
    return struct.pack('<%dI' % len(colours), *colours)


def font(shadow):
    """Module c - 32 is char c; colour 1 the glyph, 2 its shadow (down right) when shadow is set."""
    atlas = Atlas()
    for code in range(32, 127):
        def pixel(x, y, c=chr(code)):
            if glyph(c, x, y):
                return 1
            return 2 if shadow and x > 0 and y > 0 and glyph(c, x - 1, y - 1) else 0
        atlas.add(6, 9, pixel)
    return atlas.sprite([], [], [[0, argb(c), argb(0x202020)] for c in FONT_COLOURS], (9, 1))


def box(fill, outline):
    return lambda x, y: outline if x in (0, 15) or y in (0, 15) else fill


def shape(rows, colour):
    """A small bitmap from strings ('#' = colour, '+' = dark grey)."""
    return len(rows[0]), len(rows), lambda x, y: {'#': colour, '+': 2}.get(rows[y][x], 0)


def hollow(rows):
    """The outline of a shape: '#' pixels with a blank 4-neighbour, the rest '+'."""
    def at(x, y):
        return 0 <= y < len(rows) and 0 <= x < len(rows[0]) and rows[y][x] == '#'
    return [''.join('.' if not at(x, y) else '#' if not all(at(x + dx, y + dy) for dx, dy in ((1, 0), (-1, 0), (0, 1), (0, -1))) else '+'
                    for x in range(len(rows[0]))) for y in range(len(rows))]


HEART = ['.##.##.', '#######', '#######', '#######', '.#####.', '..###..', '...#...']
STAR = ['...#...', '..###..', '#######', '.#####.', '.##.##.', '##...##', '#.....#']
COIN = ['..###..', '.#+++#.', '#+###+#', '#+###+#', '#+###+#', '.#+++#.', '..###..']
ARROW = ['#...', '##..', '###.', '####', '###.', '##..', '#...']


def main_sprite():
    """HUD and menu marks, top-left origin: frame 0 an icon, 1-10 the digits 0-9, hearts (anims 1, 2), the cursor (18)."""
    atlas = Atlas()
    atlas.add(*shape(COIN, 3))
    for d in '0123456789':
        atlas.add(6, 8, lambda x, y, d=d: glyph(d, x, y + 1))
    portrait = atlas.add(16, 16, box(5, 2))
    small = atlas.add(8, 8, lambda x, y: 2 if x in (0, 7) or y in (0, 7) else 6)
    heart = atlas.add(*shape(HEART, 4))
    atlas.add(*shape(hollow(HEART), 4))
    arrow = atlas.add(*shape(ARROW, 3))
    bar = atlas.add(48, 2, lambda x, y: 3)
    star = atlas.add(*shape(STAR, 3))
    atlas.add(*shape(hollow(STAR), 3))
    frames = [[(0, 0, 0, 0)]] + [[(d, 0, 0, 0)] for d in range(1, 11)] + [[(portrait, 0, 0, 0)]]
    frames += [[(small, 0, 0, 0)]] * 29                                            # 12-40
    frames[29] = [(portrait, -16, 0, 0)]                                           # right-hand portrait
    frames[32] = [(bar, -24, -1, 0)]                                               # centred bar
    frames[33] = []                                                                # the backdrop picture: blank
    frames[34], frames[35] = [(star, 0, 0, 0)], [(star + 1, 0, 0, 0)]
    frames[36:41] = [[(heart, 0, 0, 0)], [(heart + 1, 0, 0, 0)], [(arrow, 0, 0, 0)], [(star, -3, 0, 0)], [(star + 1, -3, 0, 0)]]
    frames.append([(arrow, -4, 0, 1)])                                             # 41: the arrow pointing left
    anims = [[(12, 1, 0, 0)] for _ in range(30)]
    anims[1], anims[2] = [(36, 1, 0, 0)], [(37, 1, 0, 0)]
    anims[16] = [(0, 3, 0, 6), (0, 3, 0, 7)]
    anims[18] = [(38, 3, 0, 0), (38, 3, -1, 0)]
    anims[19:22] = [[(33, 1, 0, 0)]] * 3
    anims[22], anims[23] = [(38, 1, 0, -3)], [(41, 1, 0, -3)]
    anims[24], anims[25] = [(32, 1, 0, 0)], [(32, 1, 0, 0)]
    anims[27], anims[28], anims[29] = [(39, 1, 0, 0)], [(40, 1, 0, 0)], [(33, 1, 0, 0)]
    base = [argb(c) for c in (0xffffff, 0x606060, 0xffd020, 0xe02020, 0x3050d0, 0x30b040)]
    return atlas.sprite(frames, anims, [[0] + base, [0, argb(0xff3030)] + base[1:]])         # palette 1: red digits


def result_icons():
    """Sprite 10: 10x10 icons standing on their origin (bottom left); anims 0-8 (2 and 8 of two frames), frames 0-12."""
    atlas = Atlas()
    for colour in range(1, 5):
        atlas.add(10, 10, lambda x, y, c=colour: 0 if x in (0, 9) and y in (0, 9) else c)
    frames = [[(f % 4, 0, -10, 0)] for f in range(13)]
    anims = [[(a % 13, 1, 0, 0)] for a in range(9)]
    anims[2] = [(1, 3, 0, 0), (5, 3, 0, 0)]
    anims[8] = [(3, 3, 0, 0), (7, 3, 0, 0)]
    return atlas.sprite(frames, anims, [[0] + [argb(c) for c in (0xffd020, 0xffff80, 0x30b040, 0xe02020)]])


def burst():
    """Sprite 15: boxes growing and shrinking, bottom-centre origin; anim 2 of six frames."""
    atlas = Atlas()
    for size in (4, 8, 12, 16):
        atlas.add(size, size, lambda x, y: 1)
    frames = [[(i, -(i + 1) * 2, -(i + 1) * 4, 0)] for i in range(4)]
    anims = [[(0, 1, 0, 0)], [(0, 1, 0, 0)], [(f, 2, 0, 0) for f in (0, 1, 2, 3, 2, 1)]]
    return atlas.sprite(frames, anims, [[0, argb(0x80ffff)]])


def shade(rgb, factor):
    return sum(min(255, int((rgb >> s & 255) * factor)) << s for s in (16, 8, 0))


def hue(h, light=0.5):
    r, g, b = colorsys.hls_to_rgb(h % 1.0, light, 0.8)
    return int(r * 255) << 16 | int(g * 255) << 8 | int(b * 255)


def unit_palette(colour):
    return [0, argb(colour), argb(shade(colour, 0.45)), argb(0x101010)]


# Units that share a level get colours far apart: player, enemy, coin, companion, patrol, platform, secret,
# checkpoint, exit, special item, heart, gem (slots as GameUnit gives them).
UNIT_COLOURS = {1: 0x3070ff, 2: 0xe02020, 4: 0xffd020, 5: 0x90e0ff, 7: 0xb030c0, 8: 0x8b5a2b, 9: 0xffffff,
                11: 0x30c030, 12: 0xff80c0, 13: 0x00d0b0, 16: 0xff6080, 17: 0x70ff70}


def unit(slot):
    """A unit: 130 modules, 40 frames, 32 two-frame anims, 3 palettes; a 16x16 box on its feet (origin bottom centre),
    its eye on the right (odd frames blink one row lower)."""
    atlas = Atlas()
    for eye in (3, 4):
        atlas.add(16, 16, lambda x, y, e=eye: 3 if x in (11, 12) and y in (e, e + 1) else box(1, 2)(x, y))
    modules = [(m % 2 * 16, 0, 16, 16) for m in range(130)]
    frames = [[(f, -8, -16, 0)] for f in range(40)]
    anims = [[(a * 2 % 40, 1, 0, 0), ((a * 2 + 1) % 40, 1, 0, 0)] for a in range(32)]
    colour = UNIT_COLOURS.get(slot, hue(slot / 22.0))
    palettes = [unit_palette(c) for c in (colour, shade(colour, 1.5), hue(slot / 22.0 + 0.5))]
    return atlas.sprite(frames, anims, palettes, modules=modules)


def tileset(number):
    """Tileset: frame 0 empty, frames 1-15 flat 16x16 tiles (a darker rim), origin top left."""
    atlas = Atlas()
    for tile in range(1, 16):
        atlas.add(16, 16, lambda x, y, t=tile: t + 15 if x in (0, 15) or y in (0, 15) else t)
    frames = [[]] + [[(t, 0, 0, 0)] for t in range(15)]
    colours = [hue(number / 6.0 + t / 60.0, 0.25 + t / 40.0) for t in range(15)]
    return atlas.sprite(frames, [], [[0] + [argb(c) for c in colours] + [argb(shade(c, 0.6)) for c in colours]])


def main():
    char_map = [-1] * 256
    for code in range(32, 127):
        char_map[code] = code - 32
    write_pack(2, [shorts(char_map), font(True), font(False)])
    write_pack(16, [main_sprite() if slot == 3 else result_icons() if slot == 10 else burst() if slot == 15 else unit(slot)
                    for slot in range(22)])
    write_pack(18, [b''] + [tileset(n) for n in range(1, 7)])
    write_pack(13, [palette_bytes(unit_palette(c)) for c in (0xd0d0d0, 0x505050)])


if __name__ == '__main__':
    main()
