#!/usr/bin/env python3
"""Writes the placeholder drawables: one solid shape each, its colour taken from its name.
Buttons (names with "button") are dark rounded bars carrying a short light word in a 3x5 pixel
font, unless the code draws its own text over them (UNDER_TEXT); on/off and enabled/disabled
drawables are green/grey so the states differ clearly."""
import hashlib, os, struct, sys, zlib

def png(path, w, h, pixels):
    raw = b''.join(b'\0' + bytes(pixels[y * w * 4:(y + 1) * w * 4]) for y in range(h))
    def chunk(t, d):
        return struct.pack('>I', len(d)) + t + d + struct.pack('>I', zlib.crc32(t + d) & 0xffffffff)
    with open(path, 'wb') as f:
        f.write(b'\x89PNG\r\n\x1a\n' + chunk(b'IHDR', struct.pack('>IIBBBBB', w, h, 8, 6, 0, 0, 0))
                + chunk(b'IDAT', zlib.compress(raw, 9)) + chunk(b'IEND', b''))

# 3x5 glyphs, one row per string of 3 bits.
FONT = dict(zip('ABCDEFGHIJKLMNOPQRSTUVWXYZ0123456789+-', (
    '010101111101101', '110101110101110', '011100100100011', '110101101101110', '111100110100111',
    '111100110100100', '011100101101011', '101101111101101', '111010010010111', '001001001101010',
    '101101110101101', '100100100100111', '101111111101101', '110101101101101', '010101101101010',
    '110101110100100', '010101101111011', '110101110101101', '011100010001110', '111010010010010',
    '101101101101111', '101101101101010', '101101111111101', '101101010101101', '101101010010010',
    '111001010100111', '111101101101111', '010110010010111', '110001010100111', '110001010001110',
    '101101111001001', '111100110001110', '011100111101111', '111001010010010', '111101111101111',
    '111101111001110', '000010111010000', '000000111000000')))

# Words for buttons by a part of their name; other buttons use their first distinctive word.
WORDS = [('plus', '+'), ('minus', '-'), ('add', 'ADD'), ('remove', 'REMOVE'), ('info', 'INFO'),
         ('refresh', 'REFRESH'), ('close', 'CLOSE'), ('play', 'PLAY'), ('quantity', 'QTY'),
         ('directions', 'GO'), ('picture', 'PHOTO'), ('maps', 'MAPS')]
# Drawables the code draws its own text over: no word, and a shade that keeps that text readable
# (dark under white text, light under black).
UNDER_TEXT = {'button_cart_entry_status': (55, 55, 55), 'button_cart_entry_quantity': (225, 225, 225)}
SKIP = {'button', 'card', 'cart', 'entry', 'home', 'explore', 'welcome', 'popover', 'video'}

def word(name):
    for key, w in WORDS:
        if key in name.split('_') or key in name:
            return w
    parts = [p for p in name.split('_') if p.isalpha() and p not in SKIP]
    return (parts[0] if parts else 'OK').upper()[:6]

def state(name):
    """Colour for on/off and enabled/disabled drawables, else None."""
    parts = name.split('_')
    if 'on' in parts or 'enabled' in parts:
        return (46, 125, 50)
    if 'off' in parts or 'disabled' in parts:
        return (110, 110, 110)
    return None

def shape(name, w=32, h=32):
    d = hashlib.md5(name.encode()).digest()
    r, g, b = state(name) or (d[0] // 2 + 64, d[1] // 2 + 64, d[2] // 2 + 64)
    button = 'button' in name
    text = word(name) if button else ('ON' if 'on' in name.split('_') else 'OFF') if state(name) and 'check' in name else ''
    if name in UNDER_TEXT:
        (r, g, b), text = UNDER_TEXT[name], ''
    scale = 2 if button else 1
    if button:
        if not state(name) and name not in UNDER_TEXT:
            r, g, b = r * 3 // 5, g * 3 // 5, b * 3 // 5   # darker, so light text reads well
        w = max(w, len(text) * 4 * scale + 6)
    circle = d[3] % 2 == 0 and not button and not text
    px = []
    rad = h // 4 if button else 0
    for y in range(h):
        for x in range(w):
            if circle:
                inside = (x - w / 2 + .5) ** 2 + (y - h / 2 + .5) ** 2 <= (w / 2) ** 2
            else:  # rectangle, rounded when rad > 0
                cx, cy = min(max(x, rad), w - 1 - rad), min(max(y, rad), h - 1 - rad)
                inside = (x - cx) ** 2 + (y - cy) ** 2 <= rad * rad
            px += [r, g, b, 255] if inside else [0, 0, 0, 0]
    # Light text centred on the shape.
    tw = (len(text) * 4 - 1) * scale
    x0, y0 = (w - tw) // 2, (h - 5 * scale) // 2
    for i, ch in enumerate(text):
        bits = FONT.get(ch, FONT['-'])
        for k, bit in enumerate(bits):
            if bit == '1':
                for dy in range(scale):
                    for dx in range(scale):
                        x, y = x0 + (i * 4 + k % 3) * scale + dx, y0 + (k // 3) * scale + dy
                        px[(y * w + x) * 4:(y * w + x) * 4 + 4] = [245, 245, 245, 255]
    return w, h, px

if __name__ == '__main__':
    out = sys.argv[1]
    for name in sys.argv[2:]:
        w, h, px = shape(name)
        png(os.path.join(out, name + '.png'), w, h, px)
