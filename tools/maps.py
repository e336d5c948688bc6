#!/usr/bin/env python3
"""Writes the level maps into src/main/resources: /m10 /m20 /m30 (four 64x32 levels side by side,
256x32 bytes, the same for every world) and /m40 (the 64x32 castle). One byte a tile; MAP.md in
the shared notes lists what each tile means. Row 27 is where things stand on the ground."""
import os

def level(features):
    m = [[0] * 64 for _ in range(32)]
    for x in range(64):
        m[28][x] = 1
        for y in (29, 30, 31):
            m[y][x] = 2
    for y in range(32):
        m[y][0] = m[y][63] = 3
    m[27][2], m[27][60] = 33, 34           # hero start, exit
    for tile, cells in features:
        for x, y in cells:
            m[y][x] = tile
    return m

def row(y, xs): return [(x, y) for x in xs]
def gap(xs): return [(x, y) for x in xs for y in (28, 29, 30, 31)]
AIR = 0

levels = [
    level([(43, row(27, range(6, 18, 2)) + row(22, range(32, 38))), (49, [(20, 27)]),
           (45, [(10, 27), (26, 27)]), (65, [(10, 26)]), (67, [(26, 26)]),
           (41, [(30, 27)]), (38, [(30, 22)]), (12, row(23, range(32, 38))), (46, [(45, 27)])]),
    level([(12, row(25, range(10, 17))), (43, row(24, range(10, 17)) + row(27, range(50, 58, 2))),
           (4, row(24, range(22, 27))), (15, [(30, 28), (31, 28)]), (AIR, gap(range(40, 43))),
           (5, [(48, 26), (48, 27)]), (50, [(20, 27)]), (51, [(36, 27)]),
           (54, row(25, range(44, 46))), (45, [(6, 27)]), (66, [(6, 26)])]),
    level([(44, [(20, 18), (42, 26)]), (38, [(20, 17)]), (36, [(20, 27)]), (12, row(18, range(22, 31))),
           (43, row(17, range(22, 31, 2)) + row(27, range(47, 53))), (AIR, gap(range(36, 45))),
           (35, [(43, 26)]), (37, [(37, 26)]), (52, [(12, 27)]), (55, [(50, 24)]), (56, [(55, 27)]),
           (42, [(8, 26)]), (45, [(16, 27)]), (73, [(16, 26)])]),
    level([(49, [(14, 27)]), (50, [(52, 27)]), (43, row(27, range(5, 13)) + row(24, range(30, 34))),
           (AIR, gap(range(30, 34))), (54, row(25, range(30, 34))), (55, [(22, 24), (24, 24)]),
           (46, [(40, 27)]), (45, [(26, 27), (45, 27)]), (75, [(26, 26)]), (72, [(45, 26)])]),
]
castle = level([(43, row(27, range(6, 20, 2)) + row(23, range(22, 28))), (12, row(24, range(20, 30))),
                (53, [(40, 27)]), (49, [(30, 27)]), (39, [(56, 27)])])
castle[27][60] = 0                          # the castle's way out is the one shown after the boss

out = os.path.join(os.path.dirname(__file__), '..', 'src', 'main', 'resources')
for world in (1, 2, 3):
    with open(os.path.join(out, 'm%d0' % world), 'wb') as f:
        f.write(bytes(t for y in range(32) for lv in levels for t in lv[y]))
with open(os.path.join(out, 'm40'), 'wb') as f:
    f.write(bytes(t for y in range(32) for t in castle[y]))
