#!/usr/bin/env python3
"""Writes the resource packs into src/main/resources from the plain sources beside this file:
texts.txt (one text per line, id = line number; lines starting with '#' are comments; escapes
\\n newline, \\<digit> that byte (\\1\\2 = colour escape, \\1\\0 = reset), \\xHH, \\\\),
sprites.txt (one sprite block a line) and levels.txt (one level variant per region).
Pack: u16 LE count C, C u32 LE offsets (first 0, last = end), then the chunks."""
import math, os, re, struct

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = os.path.join(HERE, '..', 'src', 'main', 'resources')
PACK_OF = [3, 14, 29, 36, 48, 55, 56]  # first sprite of /s0../s5 (GameCanvas soundOffsets)


def pack(chunks):
    offs, o = [], 0
    for c in chunks:
        offs.append(o); o += len(c)
    offs.append(o)
    return struct.pack('<H', len(offs)) + b''.join(struct.pack('<I', x) for x in offs) + b''.join(chunks)


def lines(name):
    with open(os.path.join(HERE, name), encoding='ascii') as f:
        return f.read().split('\n')


def unescape(s):
    out, i = bytearray(), 0
    while i < len(s):
        c = s[i]
        if c == '\\' and i + 1 < len(s):
            n = s[i + 1]
            if n == 'n': out.append(10); i += 2; continue
            if n == 'x': out.append(int(s[i + 2:i + 4], 16)); i += 4; continue
            if n.isdigit(): out.append(int(n)); i += 2; continue
            out.append(ord(n)); i += 2; continue
        out.append(ord(c)); i += 1
    return bytes(out)


def texts():
    ents = [unescape(l) for l in lines('texts.txt')[:-1] if not l.startswith('#')]
    chars, idx, end = bytearray(), struct.pack('<H', len(ents)), 0
    for e in ents:
        chars += e + b'\0'
        idx += struct.pack('<H', len(chars))
    assert len(chars) < 65536
    return bytes(chars), idx


def sprite(spec):
    """Frames 'WxH[@anchor][*n]' (anchor c centre, t top-left, b bottom-centre, or X,Y offset),
    then '|' animations ('a-b' range, 'a.b.c' list, 'A<n>' n two-frame loops), then '|' colours."""
    fr, an, pal = [p.split() for p in spec.split('|')]
    frames = []
    for f in fr:
        m = re.match(r'(\d+)x(\d+)(?:@([ctb]|-?\d+,-?\d+))?(?:\*(\d+))?$', f)
        w, h, a, n = int(m[1]), int(m[2]), m[3] or 'c', int(m[4] or 1)
        o = {'c': (-(w // 2), -(h // 2)), 't': (0, 0), 'b': (-(w // 2), -h)}.get(a) or tuple(map(int, a.split(',')))
        frames += [(w, h) + o] * n
    anims = []
    for a in an:
        if a[0] == 'A':
            anims += [[i % len(frames), (i + 1) % len(frames)] for i in range(int(a[1:]))]
        elif '-' in a:
            x, y = map(int, a.split('-')); anims.append(list(range(x, y + 1)))
        else:
            anims.append([int(x) for x in a.split('.')])
    b = bytearray([len(frames)])
    for w, h, x, y in frames:
        b += struct.pack('BBbb', w, h, x, y)
    b.append(len(anims))
    for a in anims:
        b += bytes([len(a)] + a)
    b.append(len(pal))
    for c in pal:
        b += struct.pack('>I', int(c, 16))
    return bytes(b)


def sprites():
    s = {}
    for l in lines('sprites.txt'):
        if l.strip() and not l.startswith('#'):
            i, spec = l.split(None, 1)
            s[int(i)] = sprite(spec)
    return s


def levels():
    """levels.txt: 'region' starts a variant; 'map W H' + H rows of tile ids; 'attr' room per tile
    id; 'room' starts a room; in a room: 'tile x y across down map layer flags',
    'zone x y id lane', 'actor node x y sprite anim a b c flags type lane'; 'layer' + attribute per
    tile id, then 'tilemap W H' + H rows."""
    vs, v, cur = [], None, None
    for l in lines('levels.txt'):
        t = l.split('#')[0].split()
        if not t: continue
        k, a = t[0], [int(x) for x in t[1:] if re.match(r'-?\d+$', x)]
        if k == 'region':
            v = {'map': None, 'attr': b'', 'rooms': [], 'layers': []}; vs.append(v)
        elif k == 'map':
            cur = v['map'] = bytearray(a[:2])
        elif k == 'attr':
            v['attr'] = bytes(a)
        elif k == 'room':
            cur = bytearray(); v['rooms'].append(cur)
        elif k in ('tile', 'zone', 'actor'):
            rec = {'tile': [1, -1], 'zone': [2, -1], 'actor': [0]}[k] + a
            cur += bytes([len(rec)]) + b''.join(struct.pack('<h', x) for x in rec)
        elif k == 'layer':
            v['layers'].append((bytes(a), []))
        elif k == 'tilemap':
            cur = bytearray(a[:2]); v['layers'][-1][1].append(cur)
        else:  # a row of tile ids
            cur += bytes(int(x) for x in t)
    head, chunks = bytearray(), []
    for v in vs:
        r, ls = len(v['rooms']), v['layers']
        head += bytes([r, len(ls)] + [len(ls[i][1]) if i < len(ls) else 0 for i in range(3)])
        if r > 1:
            chunks += [bytes(v['map']), v['attr']]
        chunks += [bytes(x) for x in v['rooms']]
        for attr, maps in ls:
            chunks += [bytes(m) for m in maps] + [attr]
    return bytes(head), chunks


def midi(notes, tempo=500000, prog=0):
    """Format-0 MIDI: notes = [(pitch or 0 for rest, length in 1/96 beats)]."""
    def vlq(n):
        b = [n & 127]
        while n > 127:
            n >>= 7; b.insert(0, 128 | n & 127)
        return bytes(b)
    t = b'\0\xff\x51\x03' + tempo.to_bytes(3, 'big') + b'\0' + bytes([0xC0, prog])
    rest = 0
    for p, d in notes:
        if not p:
            rest += d; continue
        t += vlq(rest) + bytes([0x90, p, 100]) + vlq(d) + bytes([0x80, p, 0]); rest = 0
    t += vlq(rest) + b'\xff\x2f\0'
    return b'MThd' + struct.pack('>IHHH', 6, 0, 1, 96) + b'MTrk' + struct.pack('>I', len(t)) + t


def tune(s, step=48):
    """'C5 E5 G5- .' : notes with octave; '-' doubles, '.' is a rest."""
    out = []
    for w in s.split():
        d = step * (1 + w.count('-')); w = w.rstrip('-')
        p = 0 if w == '.' else 12 * (int(w[-1]) + 1) + 'C D EF G A B'.index(w[0]) + ('#' in w)
        out.append((p, d))
    return out


def main():
    os.makedirs(OUT, exist_ok=True)
    sp, (chars, idx), (head, lv) = sprites(), texts(), levels()
    sqrt = bytes(min(255, round(16 * math.sqrt(i))) for i in range(256))
    cos = bytes(round(127 * math.cos(i * math.pi / 256)) & 255 for i in range(129))
    atan = bytes(min(255, round(math.atan(i / 512) / (math.pi / 4) * 256)) for i in range(513))
    raw = b'\0'  # Sprite.rawData: nothing reads it yet
    files = {'su': pack([sp[0], sp[1], sp[2], chars, idx, raw, sqrt, cos, atan, head]), 'l': pack(lv)}
    for p in range(6):
        files['s%d' % p] = pack([sp[i] for i in range(PACK_OF[p], PACK_OF[p + 1])])
    clips = [('E4 G4 A4 C5- A4 G4 E4- D4 E4 G4 A4- G4 E4 D4 C4--', 0),  # 0 menu music
             ('C5 E5 G5 C6--', 56), ('C5 G5 C6 E6 G6--', 56),            # 1 start, 2 won
             ('G4 F4 E4 D4 C4--', 56), ('C3', 127), ('G5 C6', 9)]       # 3 lost, 4 shot, 5 bonus
    files['snd'] = pack([midi(tune(s), prog=p) for s, p in clips])
    files['gltsnd'] = midi(tune('C5'))
    for n, d in files.items():
        with open(os.path.join(OUT, n), 'wb') as f:
            f.write(d)
        print(n, len(d))


if __name__ == '__main__':
    main()
