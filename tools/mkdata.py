#!/usr/bin/env python3
# mkdata.py - writes every data file the game reads into src/main/resources (run from anywhere):
#   b.mbf        pack: s32 count(240), count x (s32 offset, s32 length), entry bytes; big-endian.
#                0-182 animations (u8 len, len x (s8 frame, u16 ms), len x (s16 dx, s16 dy)),
#                183 font table, 184-191 levels, 192-239 sprites (UTF png name, u8 n, n x s32 w<<16|h)
#   p<id>.png    one blank plain-colour strip per sprite (frames side by side from x = 0)
#   logo0.png tmt.png d.png   blank logos
#   lang.txt, en.dat, de.dat  language list and 110 placeholder strings each
#   gmg          "t" / "Null" (no tag)
#   s l1 l2 l3 b l4 l5 lo wi .wav   0.2 s of silence, 8 kHz 8-bit mono PCM
# Placeholders only: no art, no real text. Standard library only.
import os, struct, zlib

OUT = os.path.join(os.path.dirname(os.path.abspath(__file__)), '..', 'src', 'main', 'resources')
os.makedirs(OUT, exist_ok=True)
P = struct.pack

def put(name, data):
    with open(os.path.join(OUT, name), 'wb') as f:
        f.write(data)

def png(w, h, rgb):  # 1-bit palette image, every pixel palette entry 0
    ch = lambda t, d: P('>I', len(d)) + t + d + P('>I', zlib.crc32(t + d) & 0xffffffff)
    raw = (b'\0' * (1 + (w + 7) // 8)) * h
    return (b'\x89PNG\r\n\x1a\n' + ch(b'IHDR', P('>IIBBBBB', w, h, 1, 3, 0, 0, 0)) +
            ch(b'PLTE', bytes(rgb)) + ch(b'IDAT', zlib.compress(raw, 9)) + ch(b'IEND', b''))

def utf(s):
    b = s.encode('utf-8')
    return P('>H', len(b)) + b

# ---- sprites: id -> list of (w, h) source frames
def n(k, w, h): return [(w, h)] * k
HUD = ([(20, 22), (14, 20), (42, 8), (20, 16), (40, 16), (30, 16)] + n(8, 14, 10) +
       [(2, 7)] + n(10, 5, 7) + [(11, 7)] + n(4, 4, 4))  # 30 frames
SPR = {192: n(4, 40, 52), 193: [(10, 6), (12, 7), (26, 9), (22, 8), (18, 12), (10, 7)],
       194: n(4, 24, 40), 195: n(4, 20, 24), 196: n(4, 34, 52), 197: n(4, 10, 10),
       198: n(4, 30, 50), 199: [(24, 24), (12, 12)], 200: n(4, 6, 9), 201: [(8, 8), (4, 4)],
       204: n(4, 14, 8), 206: n(4, 6, 6), 207: n(4, 26, 44), 208: n(4, 14, 8), 209: n(4, 24, 40),
       210: n(4, 40, 52), 211: n(4, 14, 8), 212: n(4, 24, 40), 213: HUD,
       214: [(170, 90), (170, 12)], 216: [(128, 128)], 217: n(4, 12, 5), 220: n(4, 8, 8),
       223: [(12, 12)], 224: n(4, 28, 46), 225: n(4, 14, 8), 226: n(4, 16, 6), 227: n(4, 18, 6),
       228: n(4, 20, 7), 229: n(4, 4, 4), 230: n(3, 12, 12), 234: n(4, 8, 8),
       235: n(4, 12, 12) + n(2, 8, 10), 236: n(4, 24, 40), 237: n(4, 24, 40), 238: n(3, 64, 48),
       239: [(10, 14), (10, 14), (26, 30)]}

def colour(i):
    return [(i * 67) % 150 + 90, (i * 151) % 150 + 90, (i * 199) % 150 + 90]

pack = {}
for sid, fr in SPR.items():
    name = 'p%d.png' % sid
    put(name, png(sum(w for w, h in fr), max(h for w, h in fr), colour(sid)))
    pack[sid] = utf(name) + P('>B', len(fr)) + b''.join(P('>i', w << 16 | h) for w, h in fr)

# ---- animations: id -> (sprite drawn with, anchor, pattern)
# anchors: B bottom-centre (feet), H hand (weapon/overlay), C centre, A floating above
# patterns: w loop 4x150, p player one-shot 6x80, e enemy one-shot 8x100, x explosion,
# d door (frame index must pass 3), m mine fuse, s spark, c landed casing, b bouncing casing
PAT = {'w': ([0, 1, 2, 3], 150), 'p': ([0, 1, 2, 3, 0, 1], 80), 'e': ([0, 1, 2, 3] * 2, 100),
       'x': ([0, 1, 2, 3, 0, 1], 100), 'd': ([0, 1, 2, 3, 2, 1], 150), 'm': ([0, 1] * 4, 150),
       's': ([0, 1, 2, 3], 60), 'c': ([0, 1, 2, 3], 250), 'b': ([0, 1, 2, 3], 80)}
# w: player/weapon loops, and sets 0-1 (idle, walk) of each enemy with their overlays, so that an
# overlay drawn with its body's state has the body's length
W = {117, 118, 119, 120, 121, 122, 93, 94, 95, 83, 82, 74, 140, 139, 131, 162, 161, 153, 127, 128,
     64, 65, 15, 16, 172, 173, 179, 180, 164, 91, 92, 39, 40, 57, 58, 151, 152, 72, 73, 141}
ANI = {}
def grp(ids, spr, anc, pat=None):
    for i in ids:
        ANI[i] = (spr, anc, pat or ('w' if i in W else ('p' if spr in (209, 226, 227, 228) else 'e')))
R = lambda a, b: range(a, b + 1)
grp([0, 1] + list(R(74, 83)), 226, 'H'); grp(R(131, 140), 227, 'H'); grp(R(153, 162), 228, 'H')
grp(list(R(93, 96)) + list(R(98, 122)), 209, 'B')
grp([2, 3], 195, 'B', 'w'); grp([4, 182], 210, 'B', 'w'); grp([27, 143], 192, 'B', 'w')
grp([11, 12, 14, 15, 16], 194, 'B'); grp([17], 196, 'B', 'd'); grp([18], 196, 'B', 'w')
grp([19], 197, 'A', 'w'); grp([20], 198, 'B', 'x'); grp([21, 22], 229, 'C', 's')
grp([23, 25], 229, 'C', 'c'); grp([24, 26], 229, 'C', 'b'); grp([181], 220, 'C', 'w')
grp([46], 206, 'C', 'w'); grp(R(32, 40), 204, 'H'); grp(R(53, 58), 208, 'H')
grp(R(59, 65), 211, 'H'); grp(R(66, 73), 225, 'H'); grp(R(84, 92), 207, 'B')
grp(R(123, 130), 212, 'B'); grp([141], 217, 'B'); grp([142], 217, 'B', 'm')
grp(R(144, 152), 224, 'B'); grp([164], 234, 'C'); grp([165], 234, 'C', 'e')
grp(R(166, 173), 236, 'B'); grp(R(174, 180), 237, 'B')
CAR = {5: 1, 6: 4, 7: 0, 8: 5, 9: 2, 10: 3}  # car type -> sprite 193 frame (weapons 0-3, health 4-5)

def offs(anc, w, h):
    return {'B': (-(w // 2), -h), 'H': (2, -28), 'C': (-(w // 2), -(h // 2)),
            'A': (-(w // 2), -h - 40)}[anc]

for aid, (spr, anc, pat) in ANI.items():
    frames, ms = PAT[pat]
    pack[aid] = P('>B', len(frames)) + b''.join(P('>bH', f, ms) for f in frames) + \
        b''.join(P('>hh', *offs(anc, *SPR[spr][f])) for f in frames)
for aid, f in CAR.items():
    w, h = SPR[193][f]
    pack[aid] = P('>BbHhh', 1, f, 500, -(w // 2), -h)

# ---- font table 183: one font, sprite 200, size 8, any colour, no glyphs (text uses the system font)
pack[183] = P('>BHBBBBiiB', 1, 200, 0, 0, 1, 8, 0, 0xFFFFFF, 0)

# ---- levels: tw x th tiles, cols x rows of them; deco cells (row, col, tile code)
WALL, FLOOR = -0xD5D5C6, -0x95A5B6  # ARGB 0xFF2A2A3A, 0xFF6A5A4A
def level(tw, th, cols, rows, tall, objs, paths, deco):
    width = tw * cols
    cells = bytearray([255]) * (cols * rows)
    for r, c, code in deco:
        cells[r * cols + c] = code
    # sprite 199 frames (0,0),(1,0),(1,4 mirrored) -> codes 0-2; sprite 201 frames -> 3-4, its sequence -> 5
    t = P('>HHBBBBBBB', cols, rows, tw, th, 6, 0, 0, 1, 2)
    t += P('>HB', 199, 3) + bytes([0, 0, 1, 0, 1, 4]) + b'\0'
    t += P('>HB', 201, 2) + bytes([0, 0, 1, 0]) + b'\1' + P('>BbHbH', 2, 0, 300, 1, 300)
    h = 236 if tall else 118
    areas = [(0, 0, width, h, WALL), (0, 106, width, 12, FLOOR)] + ([(0, 224, width, 12, FLOOR)] if tall else [])
    d = b'\0' * 6 + t + bytes(cells) + b'\0' + P('>B', len(areas))
    d += b''.join(P('>hhhhi', *a) for a in areas)
    d += P('>B', len(objs)) + b''.join(P('>hhB', x, y, ty) for ty, x, y in objs)
    d += P('>B', len(paths)) + b''.join(P('>BhhhhB', 2, x0, y0, x1, y1, 0) for x0, y0, x1, y1 in paths)
    return d

def deco24(rows):  # windows, small tiles and animated lamps on a 24 x 24 grid, 24 columns
    d = [(1, c, 0) for c in (3, 9, 15, 21)] + [(2, c, 1) for c in (6, 18)] + [(0, c, 5) for c in (5, 13, 21)]
    return d + ([(r + 5, c, k) for r, c, k in d] if rows > 5 else [])

# object types: 14 start, 15 exit, <96 enemies (nibbles 1-6), 7 mine, 8/9 barrels, 10 door,
# 11/12 blocks, 96-99 tokens, 112-131 hints (rows with texts only), 240-245 pickups
U, D = 106, 224
LV = {
 184: level(24, 24, 24, 5, 0, [(14, 40, U), (15, 520, U), (11, 12, U), (115, 100, U), (241, 140, U),
       (9, 160, U), (96, 120, 90), (1, 200, U), (7, 260, U), (16, 300, U), (8, 350, U),
       (242, 380, U), (97, 420, 90), (10, 460, U)], [], deco24(5)),
 190: level(24, 24, 24, 10, 1, [(14, 40, U), (15, 530, U), (11, 12, U), (12, 12, D),
       (116, 90, U), (243, 100, U), (98, 200, 200), (2, 220, U), (9, 260, D), (240, 300, D),
       (3, 330, U), (7, 380, D), (0x21, 420, D)], [(150, U, 150, D), (480, U, 480, D)], deco24(10)),
 191: level(24, 24, 24, 10, 1, [(14, 40, D), (15, 530, D), (11, 12, D), (117, 80, D), (244, 110, D),
       (99, 150, 210), (4, 250, D), (0x40, 300, U), (118, 300, D), (5, 380, D), (8, 460, D)],
      [(200, D, 200, U)], deco24(10)),
 189: level(4, 60, 60, 4, 1, [(14, 60, U), (15, 230, U), (120, 40, U), (245, 100, D), (241, 150, U)],
      [(30, U, 30, D), (210, U, 210, D)], [(0, 10, 0), (0, 50, 0), (2, 10, 0), (2, 50, 0), (0, 30, 5)]),
 185: level(24, 24, 24, 10, 1, [(14, 40, U), (15, 530, U), (11, 12, U), (123, 90, U), (240, 150, U),
       (9, 180, D), (6, 200, U), (10, 300, U), (0x13, 300, U), (7, 350, U), (5, 400, D),
       (124, 420, U), (96, 480, 200)], [(450, U, 450, D)], deco24(10)),
 186: level(24, 24, 24, 10, 1, [(14, 40, D), (15, 530, D), (12, 12, D), (11, 12, U), (243, 90, D),
       (125, 120, D), (8, 200, U), (0x32, 250, D), (0x14, 350, D), (241, 400, D), (0x50, 420, U),
       (7, 450, D), (97, 500, 210)], [(150, D, 150, U)], deco24(10)),
 187: level(24, 24, 24, 5, 0, [(14, 40, U), (15, 520, U), (11, 12, U), (129, 80, U), (245, 100, U),
       (9, 150, U), (98, 200, 90), (4, 220, U), (240, 260, U), (10, 300, U), (0x01, 330, U),
       (130, 360, U), (6, 460, U), (8, 480, U)], [], deco24(5)),
 188: level(24, 24, 85, 5, 0, [(14, 40, U), (15, 1980, U), (11, 12, U), (119, 70, U), (245, 90, U),
       (99, 300, 90), (244, 600, U), (10, 700, U), (7, 800, U), (241, 900, U), (9, 1100, U),
       (121, 1200, U), (241, 1500, U)], [], [(1, c, 0) for c in range(3, 85, 6)] + [(0, c, 5) for c in range(5, 85, 8)]),
}
pack.update(LV)

# ---- pack
ents = [pack.get(i, b'') for i in range(240)]
off, hdr = 4 + 240 * 8, P('>i', 240)
for e in ents:
    hdr += P('>ii', off, len(e)); off += len(e)
put('b.mbf', hdr + b''.join(ents))

# ---- strings, languages, tag, logos, sounds
LANGS = ['en', 'de']
put('lang.txt', ','.join(LANGS).encode())
for code in LANGS:
    texts = [utf('Language ' + code if i == 73 else '%s %d' % (code, i)) for i in range(110)]
    idx, o = b'', 0
    for t in texts:
        idx += P('>i', o); o += len(t)
    put(code + '.dat', P('>ii', len(texts), len(idx)) + idx + P('>i', o) + b''.join(texts))
put('gmg', b't\nNull\n')
for i, name in enumerate(['logo0', 'tmt', 'd']):
    put(name + '.png', png(120, 60, [60 + 60 * i, 120, 200 - 60 * i]))
silence = b'\x80' * 1600
for s in ['s', 'l1', 'l2', 'l3', 'b', 'l4', 'l5', 'lo', 'wi']:
    put(s + '.wav', b'RIFF' + P('<I', 36 + len(silence)) + b'WAVEfmt ' +
        P('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8) + b'data' + P('<I', len(silence)) + silence)
