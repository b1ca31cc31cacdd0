"""Writes the game's resource packs into src/main/resources.

A pack ("/1" .. "/18", files with no extension) is, little-endian:
    u16 count, then count + 1 u32 offsets into the data that follows, then the data;
    entry i is data[offset[i]:offset[i + 1]].
The index "/0" holds one u16 per pack "/1" .. "/18": its entry count (0 for a pack that is missing).
Each write_pack call rewrites the index.
"""
import os
import struct
import zlib

RES = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
PACKS = 18


def pack_bytes(entries):
    out = struct.pack('<H', len(entries))
    pos = 0
    for e in entries:
        out += struct.pack('<I', pos)
        pos += len(e)
    out += struct.pack('<I', pos)
    return out + b''.join(entries)


def write_pack(number, entries):
    with open(os.path.join(RES, str(number)), 'wb') as f:
        f.write(pack_bytes([bytes(e) for e in entries]))
    write_index()


def write_index():
    counts = []
    for n in range(1, PACKS + 1):
        path = os.path.join(RES, str(n))
        counts.append(struct.unpack('<H', open(path, 'rb').read(2))[0] if os.path.exists(path) else 0)
    with open(os.path.join(RES, '0'), 'wb') as f:
        f.write(struct.pack('<%dH' % PACKS, *counts))


def shorts(values):
    """Little-endian signed shorts, as GameBase.readShort reads them."""
    return struct.pack('<%dh' % len(values), *values)


def png(width, height, pixel):
    """A PNG of width x height whose pixel(x, y) gives (r, g, b, a)."""
    raw = b''
    for y in range(height):
        raw += b'\0' + b''.join(bytes(pixel(x, y)) for x in range(width))

    def chunk(kind, data):
        return struct.pack('>I', len(data)) + kind + data + struct.pack('>I', zlib.crc32(kind + data) & 0xffffffff)
    return (b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', width, height, 8, 6, 0, 0, 0))
            + chunk(b'IDAT', zlib.compress(raw)) + chunk(b'IEND', b''))
