"""Writes pack "/14": the nine sounds, plain 8 kHz 16-bit mono WAV tones (0-3 short effects, 4-8 music)."""
import math
import struct

import packs

RATE = 8000


def wav(notes, seconds):
    """A WAV playing each frequency of notes in turn, seconds each, with a short fade at both ends."""
    samples = []
    length = int(RATE * seconds)
    for frequency in notes:
        for i in range(length):
            fade = min(1.0, i / 80.0, (length - i) / 80.0)
            samples.append(int(6000 * fade * math.sin(2 * math.pi * frequency * i / RATE)))
    data = struct.pack('<%dh' % len(samples), *samples)
    return (b'RIFF' + struct.pack('<I', 36 + len(data)) + b'WAVEfmt '
            + struct.pack('<IHHIIHH', 16, 1, 1, RATE, RATE * 2, 2, 16)
            + b'data' + struct.pack('<I', len(data)) + data)


EFFECTS = [[880, 1320], [660], [440, 330], [523, 659, 784]]
MUSIC = [[262, 330, 392, 330], [294, 370, 440, 370], [330, 392, 494, 392], [349, 440, 523, 440], [392, 494, 587, 494]]

if __name__ == '__main__':
    packs.write_pack(14, [wav(notes, 0.08) for notes in EFFECTS] + [wav(notes, 0.4) for notes in MUSIC])
