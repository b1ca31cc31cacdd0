"""Writes the ten level packs "/3" .. "/12" (selectedIndex 0-9) from the text maps tools/levels/level1.txt .. level10.txt.

A map is rows of characters, one per 16 x 16 tile (row 0 at the top), then optional path lines
"path TYPE X1 Y1 X2 Y2 ..." (tile coordinates): a unit of TYPE 18 (moving platform) or 64 (patrolling enemy)
that starts at the first node and follows the nodes, the last leading back to the first.
    .  empty            #  solid ground      =  platform (solid from above only)
    P  player start     C  companion         E  enemy walking between walls and edges
    o  coin (score)     h  heart             g  gem (counter and bonus points)
    S  special item     *  secret            K  checkpoint        X  exit
A unit stands on the bottom of its tile: its def holds x = tile x * 16 + 8, y = (tile y + 1) * 16 in pixels.

A pack holds entries 0-8: three layers of (header, data, extra), and entry 9: the def table.
Header: shorts [width, height] in tiles; data: a byte per tile; extra: a byte per tile of flip flags (all 0).
Layer 0 is the backdrop (tileset frames 1-3: sky, clouds, hills), layer 1 the ground as drawn (1 ground top,
2 ground, 3 platform), layer 2 the collision layer (0 empty, 1 solid, 2 platform).
Def table: per def a u8 count, then count little-endian shorts: [0] type, [1] id (from 1), [2] x, [3] y, then
    2 enemy: [4] speed (px a frame)        10 companion: 14 shorts, [13] its state
    18 platform: 14 shorts, [4] speed, [9] first node      64 patrol: 14 shorts, [4] speed, [8] first node
    99 node: 7 shorts, [6] the next node id
    types 1 player, 3 coin, 4 heart, 5 gem, 6 special item, 7 secret, 8 checkpoint, 9 exit: 4 shorts
(the same table stands in GameUnit.java).
"""
import os
import struct

from packs import shorts, write_pack

HERE = os.path.dirname(os.path.abspath(__file__))
UNITS = {'P': 1, 'E': 2, 'o': 3, 'h': 4, 'g': 5, 'S': 6, '*': 7, 'K': 8, 'X': 9, 'C': 10}
SPEED = 2


def level(text):
    lines = [line.rstrip('\n') for line in text.splitlines() if line.strip()]
    rows = [line for line in lines if not line.startswith('path')]
    paths = [[int(v) for v in line.split()[1:]] for line in lines if line.startswith('path')]
    width, height = len(rows[0]), len(rows)
    assert all(len(row) == width for row in rows), 'rows of unequal width'
    collision = bytearray(width * height)
    ground = bytearray(width * height)
    backdrop = bytearray(width * height)
    for y, row in enumerate(rows):
        for x, c in enumerate(row):
            i = y * width + x
            backdrop[i] = 3 if y >= height - 3 else 2 if (x * 3 + y * 5) % 11 == 0 else 1
            if c == '#':
                collision[i] = 1
                ground[i] = 1 if y == 0 or rows[y - 1][x] != '#' else 2
            elif c == '=':
                collision[i] = 2
                ground[i] = 3
    defs = []

    def add(fields):
        fields[1] = len(defs) + 1
        defs.append(fields)
        return fields[1]

    found = sorted(((UNITS[c] != 1, UNITS[c] != 10, y, x, UNITS[c])
                    for y, row in enumerate(rows) for x, c in enumerate(row) if c in UNITS))
    for _, _, y, x, kind in found:
        fields = [kind, 0, x * 16 + 8, (y + 1) * 16] + [0] * (10 if kind == 10 else 1 if kind == 2 else 0)
        if kind == 2:
            fields[4] = SPEED
        add(fields)
    for path in paths:
        kind, points = path[0], list(zip(path[1::2], path[2::2]))
        owner = [kind, 0, 0, 0, SPEED] + [0] * 9
        add(owner)
        first = len(defs) + 1
        for n, (x, y) in enumerate(points):
            after = first if n == len(points) - 1 else first + n + 1
            add([99, 0, x * 16 + 8, (y + 1) * 16, 0, 0, after])
        owner[9 if kind == 18 else 8] = first
    header = shorts([width, height])
    table = b''.join(struct.pack('<B', len(d)) + shorts(d) for d in defs)
    blank = bytes(width * height)
    return [header, bytes(backdrop), blank, header, bytes(ground), blank, header, bytes(collision), blank, table]


if __name__ == '__main__':
    for number in range(1, 11):
        with open(os.path.join(HERE, 'levels', 'level%d.txt' % number)) as f:
            write_pack(number + 2, level(f.read()))
