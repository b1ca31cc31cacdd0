"""Writes the texts, the plain images and the resident pack: "/1", "/15", "/17" and n.png.

"/1": entry 0 the game's texts from tools/strings.txt, one a line ('\\n' ends each), text id = line number - 1;
      GameBase.loadStrings("/1", 0, 1) reads them, getText(id) returns one; '^' breaks a line where the screen
      asks for it, X.X.X is replaced by the MIDlet's version. Entry 1 is empty; entries 2 and 3 (dataA, dataB) too.
"/15": PNGs 0 the splash, 1 the "press 5" screen, 2 the menu background (128 x 160, plain colours).
"/17": the pack GameBase.loadPack keeps in memory; nothing reads it, so its one entry is empty.
n.png: the small "new" mark beside the title menu's marked rows.
Run: python3 tools/text.py
"""
import os
from packs import RES, png, write_pack

HERE = os.path.dirname(os.path.abspath(__file__))


def plain(width, height, colour, band):
    """A flat image with a lighter band across its middle."""
    return png(width, height, lambda x, y: band + (255,) if height // 3 <= y < height * 2 // 3 else colour + (255,))


def main():
    text = open(os.path.join(HERE, 'strings.txt'), 'rb').read()
    lines = text.split(b'\n')[:-1]
    assert len(lines) == 144, len(lines)
    assert all(32 <= c < 127 for line in lines for c in line), 'printable ASCII only'
    write_pack(1, [text, b'', b'', b''])
    write_pack(15, [plain(128, 160, (16, 24, 72), (40, 56, 136)),
                    plain(128, 160, (16, 56, 24), (32, 104, 48)),
                    plain(128, 160, (48, 16, 56), (72, 32, 88))])
    write_pack(17, [b''])
    with open(os.path.join(RES, 'n.png'), 'wb') as f:
        f.write(png(8, 8, lambda x, y: (255, 200, 0, 255) if 0 < x < 7 and 0 < y < 7 else (200, 0, 0, 255)))


if __name__ == '__main__':
    main()
