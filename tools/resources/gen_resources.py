#!/usr/bin/env python3
"""Generator of the resource files in src/main/resources: python3 tools/resources/gen_resources.py

Writes /gamelib.0 (one block, blockSize 0) in the format NodeCache -> DataTable -> ResourceReader ->
SerialObject.load/readValue read, and the "default" archive /default_0 (the chapters' scene scripts,
see scene_script and CHAPTER_SCRIPTS; chapters 1 and 5 open the choice panels, see panels_script;
the pictures are items of it too, see CHAPTER_SCRIPTS). Texts are our own
short words; art is plain: solid boxes (GradientRecord), framed boxes (9-cell SpriteFrames on a
stored PNG, type 91), bitmap fonts (TextLayout on TileLookup + SpriteFrames + glyph atlas) whose
glyphs come from g14.txt and g18.txt beside this file (dumped by Glyphs.java from DejaVu Sans).

Records (node = record = cache slot), each 0..N values:
  0  loading view: a Sprite bar with "Loading..." (own font)
  1, 6  placeholders (null)
  15  [0] the chapter list's icons (chapter_icons)
  11  the 3x3 keypad board (keypad_board: CardGrid.load)
  2  dialog backdrop [3] (240x400, translucent), soft-key icons [10] and bar piece [11], frames
  3, 4, 5  ten short silent WAV sounds each (5: the in-game bank, ChannelController codes 2-11)
  7  soft-key bar of dialogs: [0] [3] [22] ImageLoaders, [16] [17] [23] [24] palettes, word icons
     [1] [4] [7] [10], framed boxes elsewhere
  8  list-row frames [1] plain, [3] selected
  10, 13, 14  pooled dialogs/panels: [1] [3] frame ImageLoaders, [11]-[17] palettes, frames; 13 also
      the text entry's field parts [7] [9] [10] (T9_PARTS)
  12  framed boxes
  16-20, 22-29  screens: [0] root Sprite (background, title, soft-key bar), [1]-[29] texts
  28  in game: [0] root (background that takes the taps, soft-key bar), [2]-[4] the panel hosts
  21  main menu: [0] root, [1] the SelectionList (rows: Continue 18, Play 36 (the chapter list), Options -24,
      Help -25, More games -31, Quit -27), [2] overlay picture, [3] track, [4]-[13] chapter texts
  30, 31, 32  texts at the indexes the code reads
  33  fonts: every value a TextLayout (text, selected text, title; [3] [4] the focused answer of a choice list, dark)
"""
import struct, zlib, sys, os

HERE = os.path.dirname(os.path.abspath(__file__))
OUT = sys.argv[1] if len(sys.argv) > 1 else os.path.join(HERE, '..', '..', 'src', 'main', 'resources')
W, H = 240, 400


def varint(v):
    if 0 <= v < 64:
        return bytes([v << 1])
    if 0 <= v < 8192:
        return bytes([((v & 127) << 1) | 1, (v >> 7) << 1])
    assert -32768 <= v < 32768
    return bytes([((v & 127) << 1) | 1, ((((v >> 7) & 127) << 1) | 1) & 0xFF, ((v >> 14) << 1) & 0xFF])


def i32(v):
    return struct.pack('>i', v)


def chunk_crc(tag, data):
    return struct.pack('>I', zlib.crc32(tag + data) & 0xffffffff)


class Rec:
    """One record: values written in order; counter follows SerialObject's temp slots."""

    def __init__(self, child_sizes=0):
        self.out = bytearray()
        self.counter = 0
        self.base = child_sizes
        self.nfields = 0

    def vi(self, v): self.out += varint(v)
    def b(self, v): self.out.append(v & 0xFF)
    def i(self, v): self.out += i32(v)

    def begin(self, tag, typed=True):
        self.vi(0)
        if typed:
            self.b(tag)
        idx = self.counter
        self.counter += 1
        return idx

    def null(self): self.vi(1)
    def ref_child(self, k): self.vi(2 + k)
    def ref_temp(self, t): self.vi(2 + self.base + t)

    # --- plain values
    def string(self, s, typed=True):
        data = s.encode('latin-1') + b'\0'
        t = self.begin(35, typed)
        self.vi(len(data))
        self.out += data
        return t

    def short(self, v, typed=True):
        t = self.begin(3, typed); self.vi(v); return t

    def integer(self, v, typed=True):
        t = self.begin(5, typed); self.i(v); return t

    # --- widgets
    def widget(self, l, t, w, h, flags=3):
        # flag bit 0: visible; bit 1: passes pointer hits through (only Cannons take them)
        self.vi(l); self.vi(t); self.vi(w); self.vi(h); self.b(flags)

    def sprite_body(self, l, t, w, h, children, flags=3, layer=-1, clip=0):
        self.widget(l, t, w, h, flags)
        self.vi(0); self.vi(0)       # origin
        self.b(clip); self.b(layer)
        self.vi(len(children))
        for c in children:
            c(self)

    def sprite(self, l, t, w, h, children, flags=3, clip=0):
        idx = self.begin(68)
        self.sprite_body(l, t, w, h, children, flags, clip=clip)
        return idx

    def box(self, l, t, w, h, rgb, flags=3):
        idx = self.begin(76)
        self.widget(l, t, w, h, flags)
        for c in rgb:
            self.b(c)
        return idx

    def text(self, l, t, w, h, s, font, align=0, flags=3):
        """WrappedText; font is ('child', k) or ('temp', t)."""
        idx = self.begin(71)
        self.widget(l, t, w, h, flags)
        self.string(s, typed=False)
        if font[0] == 'inline':
            self.font(font[1], (255, 255, 255), typed=False)
        elif font[0] == 'child':
            self.ref_child(font[1])
        else:
            self.ref_temp(font[1])
        self.b(align)
        self.vi(1)       # one font
        self.b(0)        # not masked
        self.vi(0)       # unused short
        self.b(1)        # wrapping
        return idx

    def cannon(self, l, t, w, h, children, power, state=-1, active=1, layer=-1):
        idx = self.begin(97)
        self.sprite_body(l, t, w, h, children, flags=1, layer=layer)
        self.null()      # target
        self.b(active); self.b(state); self.vi(power); self.b(0)
        return idx

    def selection_list(self, l, t, w, h, parts, items, sel=-1, nav=1):
        """Sprite part (viewport, arrow strip), then the Channel part (vertical, item count, items), then
        the SelectionList part (selected index, navigation mode)."""
        idx = self.begin(96)
        self.sprite_body(l, t, w, h, parts)
        self.b(1)                    # vertical
        self.vi(len(items))
        for it in items:
            it(self)
        self.i(sel); self.b(nav)
        return idx

    def track(self, speed=65536):
        idx = self.begin(85)
        self.i(0); self.b(0); self.i(speed); self.i(0)
        return idx

    def sound(self, mime, data):
        idx = self.begin(83)
        self.i(mime); self.i(len(data)); self.out += data
        return idx

    def image(self, width, height, pixels, palette, alpha):
        """Stored PNG (type 91): indexed 8-bit, palette as type 33, tRNS when alpha given."""
        idx = self.begin(91)
        ihdr = struct.pack('>IIBBBBB', width, height, 8, 3, 0, 0, 0)
        raw = b''.join(b'\0' + bytes(pixels[y * width:(y + 1) * width]) for y in range(height))
        idat = zlib.compress(raw, 9)
        trns = bytes(alpha) if alpha else b''
        ln = 17 + 4 + len(idat) + 4 + (len(trns) + 4 if trns else 0)
        self.i(ln)
        self.vi(len(palette))
        self.vi(len(trns))
        self.b(1 if trns else 0)
        self.out += ihdr + chunk_crc(b'IHDR', ihdr)
        if trns:
            self.out += trns + chunk_crc(b'tRNS', trns)
        self.out += struct.pack('>I', len(idat))
        self.out += idat + chunk_crc(b'IDAT', idat)
        pal = b''.join(bytes(c) for c in palette)
        self.begin(33, typed=False)
        self.vi(len(palette))
        self.out += pal + chunk_crc(b'PLTE', pal)
        return idx

    def frames9(self, border, fill, typed=True, owner=None):
        """SpriteFrames (37) of a plain framed box: 9 frames of 8x8 (corners, edges, centre in
        the order layoutGrid takes them: 0-2 top, 3 left, 4 right, 5-7 bottom, 8 centre)."""
        idx = self.begin(37, typed)
        cells = [(0, 0), (8, 0), (16, 0), (0, 8), (16, 8), (0, 16), (8, 16), (16, 16), (8, 8)]
        self.begin(52, typed=False)
        self.vi(len(cells))
        for x, y in cells:
            for v in (x, y, 8, 8, 0, 0, 8, 8):
                self.vi(v)
        if owner is not None:
            self.ref_temp(owner)
        else:
            self.image(24, 24, FRAME_PX, [(0, 0, 0), border, fill], [0, 255, 255])
        return idx

    def frame_loader(self, border, fill):
        """ImageLoader (43) of the framed-box picture, whose colours palette swaps change."""
        idx = self.begin(43)
        self.image(24, 24, FRAME_PX, [(0, 0, 0), border, fill], [0, 255, 255])
        self.begin(33, typed=False)
        pal = bytes((0, 0, 0)) + bytes(border) + bytes(fill)
        self.vi(3)
        self.out += pal + chunk_crc(b'PLTE', pal)
        return idx

    def image_loader(self, w, h, rgb, rgb2):
        """ImageLoader (43): a stored image (kept with its PNG bytes) and the palette it shows."""
        idx = self.begin(43)
        self.blank_image(w, h, rgb)
        pal = bytes((0, 0, 0)) + bytes(rgb2)
        self.begin(33, typed=False)
        self.vi(2)
        self.out += pal + chunk_crc(b'PLTE', pal)
        return idx

    def cell_frames(self, n, cw, ch, width, pixels, palette, alpha, typed=True):
        """SpriteFrames (37) of n cells of cw x ch side by side in one stored image."""
        idx = self.begin(37, typed)
        self.begin(52, typed=False)
        self.vi(n)
        for i in range(n):
            for v in (i * cw, 0, cw, ch, 0, 0, cw, ch):
                self.vi(v)
        self.image(width, ch, pixels, palette, alpha)
        return idx

    def tile(self, l, t, w, h, frames, index, flags=3):
        """AnimatedTile (90): BorderedSprite part (no picture, no flags), its frames, frame index."""
        idx = self.begin(90)
        self.widget(l, t, w, h, flags)
        self.null()
        self.b(0)
        if frames[0] == 'child':
            self.ref_child(frames[1])
        else:
            frames[1](self)
        self.i(index)
        return idx

    def blank_image(self, w, h, rgb):
        return self.image(w, h, [1] * (w * h), [(0, 0, 0), rgb], [0, 255])

    def palette(self, colours):
        idx = self.begin(33)
        pal = b''.join(bytes(c) for c in colours)
        self.vi(len(colours))
        self.out += pal + chunk_crc(b'PLTE', pal)
        return idx

    def font(self, glyphfile, rgb, typed=True):
        """TextLayout (36): TileLookup (51) + SpriteFrames (37) whose owner is the glyph atlas."""
        lines = open(glyphfile).read().split('\n')
        lh, ascent = map(int, lines[0].split())
        glyphs = []
        p = 1
        while p < len(lines) and lines[p].strip():
            code, adv, w, h = map(int, lines[p].split())
            rows = lines[p + 1:p + 1 + h]
            glyphs.append((code, adv, w, h, rows))
            p += 1 + h
        aw = sum(g[2] for g in glyphs)
        pixels = bytearray(aw * lh)
        frames = []
        x = 0
        for code, adv, w, h, rows in glyphs:
            for yy, row in enumerate(rows):
                for xx, ch in enumerate(row):
                    if ch == '1':
                        pixels[yy * aw + x + xx] = 1
            frames += [x, 0, w, h, 0, 0, adv, code]
            x += w
        idx = self.begin(36, typed)
        self.begin(51)                         # TileLookup
        self.begin(52, typed=False)            # offsets: 8 shorts a glyph
        self.vi(len(frames) // 8)
        for v in frames:
            self.vi(v)
        span = glyphs[-1][0] - glyphs[0][0] + 1
        self.i(2 + span)                       # header size
        data = bytearray(17)
        data[0] = 1; data[1] = lh; data[2] = lh - ascent; data[3] = ascent
        self.out += data
        self.begin(37)                         # SpriteFrames
        self.null()                            # frameData: taken from the TileLookup
        self.image(aw, lh, pixels, [(0, 0, 0), rgb], [0, 255])
        self.null(); self.null(); self.null()  # underline, shadow, outline
        return idx


FRAME_PX = [1 if (x in (0, 1, 22, 23) or y in (0, 1, 22, 23)) else 2 for y in range(24) for x in range(24)]


def load_glyphs(glyphfile):
    lines = open(glyphfile).read().split('\n')
    lh, ascent = map(int, lines[0].split())
    glyphs = {}
    p = 1
    while p < len(lines) and lines[p].strip():
        code, adv, w, h = map(int, lines[p].split())
        glyphs[code] = (adv, w, h, lines[p + 1:p + 1 + h])
        p += 1 + h
    return lh, glyphs


def word_atlas(words, cw, ch):
    """Indexed pixels (1 = ink) of the words, one cw x ch cell each, side by side, centred."""
    lh, glyphs = load_glyphs(os.path.join(HERE, 'g14.txt'))
    aw = cw * len(words)
    px = [0] * (aw * ch)
    for i, word in enumerate(words):
        width = sum(glyphs[ord(c)][0] for c in word)
        x = i * cw + (cw - width) // 2
        y0 = (ch - lh) // 2
        for c in word:
            adv, w, h, rows = glyphs[ord(c)]
            for yy, row in enumerate(rows):
                for xx, b in enumerate(row):
                    if b == '1' and 0 <= y0 + yy < ch:
                        px[(y0 + yy) * aw + x + xx] = 1
            x += adv
    return aw, px


def record(values_fn, child_sizes=0):
    r = Rec(child_sizes)
    fields = values_fn(r)
    return r, fields


def wav(ms=60):
    n = 8000 * ms // 1000
    data = bytes([128]) * n
    return (b'RIFF' + struct.pack('<I', 36 + n) + b'WAVEfmt ' + struct.pack('<IHHIIHH', 16, 1, 1, 8000, 8000, 1, 8)
            + b'data' + struct.pack('<I', n) + data)


# ---------------------------------------------------------------- texts (our own words)
T30 = {2: 'On', 3: 'Off', 4: 'Sound', 6: 'Text speed', 7: 'Slow', 8: 'Normal', 9: 'Fast', 10: 'Options',
       12: 'Help', 13: 'Pick a chapter and read on. Make your choices with the keys.', 14: 'Quit the game?'}
T31 = {2: 'About', 4: 'Visit', 9: 'Chapters', 11: 'Start', 16: 'Lives', 17: 'Few', 18: 'Many',
       19: 'Some', 23: 'Reset data', 29: 'More games'}
T32 = {10: 'Paused', 11: 'Pick one', 12: 'Resume', 13: 'Options', 14: 'Main menu', 15: 'Quit', 16: 'Yes', 17: 'No',
       18: 'Back to the main menu?', 19: 'Rest here?', 20: 'Camp|Walk on', 21: 'New chapter open'}
T21 = {4: 'Chapter 1', 5: 'The start.', 6: 'Chapter 2', 7: 'The road.', 8: 'Chapter 3', 9: 'The town.',
       10: 'Chapter 4', 11: 'The storm.', 12: 'Chapter 5', 13: 'The end.'}
T26 = {2: 'Note', 5: 'All data was reset.', 6: 'A new game starts.', 8: 'More games', 10: 'Not available here.',
       12: 'The link could not be opened.', 13: 'Finish chapter 2 first.', 14: 'Finish chapter 4 first.'}
T27 = {1: 'Play with sound?', 2: 'Quit the game?', 3: 'A game is saved. Go on with it?', 4: 'Continue %%%%?',
       5: 'Reset all data?', 6: 'Start a new game? The saved game will be lost.', 7: 'Yes', 8: 'No',
       14: 'Open the link?'}
T24 = {2: 'How to play', 3: 'Read each page, then pick what to do next. Use the `arrow keys` to move and the `left soft key` to choose.', 4: 'Read, choose and play.', 5: 'Thanks for playing.',
       6: 'Version '}

GENERIC = {19: 'Welcome', 20: 'Program', 22: 'Chapters', 23: 'Chapter', 24: 'About', 25: 'Options',
           26: 'Message', 27: 'Question', 29: 'More games', 28: '', 9: '', 10: '', 13: '', 14: '', 16: '',
           17: '', 18: ''}

# fillChildIds: child records of each node, in order
CHILDREN = {1: [2], 9: [33], 14: [13, 33, 30, 31, 2, 8, 7], 10: [33, 30, 31, 2, 8, 7],
            13: [33, 30, 31, 2, 8, 7], 16: [33, 30, 9, 11], 17: [16], 18: [16],
            19: [33, 30, 31, 1, 2, 8], 20: [33, 30, 31, 1, 2, 8], 23: [33, 30, 31, 1, 2, 8],
            25: [33, 30, 31, 1, 2, 8], 26: [33, 30, 31, 1, 2, 8], 27: [33, 30, 31, 1, 2, 8],
            21: [33, 30, 31, 1, 2, 8, 7], 22: [33, 30, 31, 1, 2, 8, 15], 24: [33, 30, 31, 1, 2, 8, 12],
            29: [33, 30, 31, 1, 2, 8, 12], 28: [33, 30, 32, 2], 33: [6]}

FONT_SMALL, FONT_BIG = 11, 13      # node 33 value indexes of the text and title fonts
BG = (16, 24, 48)
BAR = (40, 64, 120)
PANEL = (30, 40, 80)
BORDER = (150, 170, 220)
HILITE = (90, 120, 200)


def strings(r, table, upto=30, start=1):
    n = 0
    for k in range(start, upto):
        r.string(table.get(k, ''))
        n += 1
    return n


SOFT_WORDS = ['Back', 'OK', 'Menu', 'Select', 'Go']


def child_ref(node, child, k):
    """Reference to value k of child record child of node."""
    off = 0
    for c in CHILDREN[node]:
        if c == child:
            return ('child', off + k)
        off += SIZES[c]
    raise Exception('%d is no child of %d' % (child, node))


def softbar(node, right_power=-74):
    """The soft-key bar: two bar pieces (AnimatedTile) then the left and right keys, Cannons whose
    first child is their icon (AnimatedTile); VolumeController.applyState shows or hides them."""
    icons = child_ref(node, 2, 10)
    bars = child_ref(node, 2, 11)

    def f(r):
        r.sprite(0, H - 24, W, 24, [
            lambda r: r.tile(0, 0, 80, 24, bars, 0, flags=2),
            lambda r: r.tile(W - 80, 0, 80, 24, bars, 0, flags=2),
            lambda r: r.cannon(0, 0, 80, 24, [lambda r: r.tile(0, 0, 80, 24, icons, 0, flags=2)], 0, state=5),
            lambda r: r.cannon(W - 80, 0, 80, 24, [lambda r: r.tile(0, 0, 80, 24, icons, 0, flags=2)],
                               right_power, state=9),
        ])
    return f


SIZES = {}


def build():
    recs = {}
    sizes = {}

    def child_font(node, which):
        # the font is a value of node 33, the first child of every screen node that has it
        kids = CHILDREN.get(node, [])
        k = 0
        for c in kids:
            if c == 33:
                return ('child', k + which)
            k += sizes[c]
        return None

    makers = {}

    def make(node, fn):
        makers[node] = fn

    def really_make(node, fn):
        base = sum(sizes[c] for c in CHILDREN.get(node, []))
        r = Rec(base)
        r.nfields = fn(r)
        recs[node] = r
        sizes[node] = r.nfields
        SIZES[node] = r.nfields

    # leaves first: children must be sized before the nodes that refer through them
    def plain(n):
        def f(r):
            r.null()
            return 1
        return f

    make(6, plain(6))
    def chrome(special, count=30):
        """UI frame node: every value a framed-box SpriteFrames (one shared object) unless
        special gives another maker for that index."""
        def f(r):
            shared = None
            for k in range(count):
                if k in special:
                    special[k](r)
                elif shared is None:
                    shared = r.frames9(BORDER, PANEL)
                else:
                    r.ref_temp(shared)
            return count
        return f

    icon_w, icon_px = word_atlas(SOFT_WORDS, 80, 24)
    make(2, chrome({3: lambda r: r.image(240, 400, [1] * (240 * 400), [(0, 0, 0), (0, 0, 0)], [0, 160]),
                    10: lambda r: r.cell_frames(len(SOFT_WORDS), 80, 24, icon_w, icon_px,
                                                [(0, 0, 0), (255, 255, 255)], [0, 255]),
                    11: lambda r: r.cell_frames(1, 80, 24, 80, [1] * (80 * 24), [(0, 0, 0), BAR], [0, 255])}))
    def ui(count=30, special={}):
        """Node of the pooled dialogs and panels: [1] and [3] the title and body frame pictures
        (ImageLoader), [11]-[17] palettes for them, every other value a framed-box SpriteFrames
        drawn from [1] (header frames 0, 4) or [3], unless special gives another maker for it."""
        def f(r):
            t1 = t3 = None
            for k in range(count):
                if k in special:
                    special[k](r)
                elif k == 1:
                    t1 = r.frame_loader(BORDER, PANEL)
                elif k == 3:
                    t3 = r.frame_loader(BORDER, BG)
                elif 11 <= k <= 17:
                    r.palette([(0, 0, 0), BORDER if k < 15 else (255, 220, 120), PANEL if k < 15 else BG])
                elif k in (0, 2):
                    # owners come later in the stream for 0 and 2, so they carry their own picture
                    r.frames9(BORDER, PANEL if k == 0 else BG)
                else:
                    r.frames9(BORDER, PANEL, owner=t1 if k == 4 else t3)
            return count
        return f

    make(12, chrome({}))
    make(10, ui(special=PANEL_PARTS))
    make(13, ui(special={**T9_PARTS, **PICK_PARTS}))
    make(14, ui())
    make(15, chapter_icons)
    make(11, keypad_board)
    make(9, game_timer)
    def words(*ws, cw=60):
        w, px = word_atlas(list(ws), cw, 20)
        return lambda r: r.cell_frames(len(ws), cw, 20, w, px, [(0, 0, 0), (255, 255, 255)], [0, 255])

    make(7, chrome({1: words('Select'), 4: words('Back'), 7: words('<', cw=18), 10: words('>', cw=18),
                    0: lambda r: r.image_loader(24, 24, PANEL, PANEL), 3: lambda r: r.image_loader(24, 24, PANEL, PANEL),
                    22: lambda r: r.image_loader(240, 26, BAR, BAR),
                    16: lambda r: r.palette([(0, 0, 0), HILITE]), 17: lambda r: r.palette([(0, 0, 0), PANEL]),
                    23: lambda r: r.palette([(0, 0, 0), HILITE]), 24: lambda r: r.palette([(0, 0, 0), BAR])}))
    def node8(r):
        # [1] and [3]: the frames of a list row, plain and selected
        r.null()
        r.frames9(BORDER, PANEL)
        r.null()
        r.frames9((255, 220, 120), HILITE)
        return 4
    make(8, node8)

    def node33(r):
        # All values are fonts (TextLayout): plain text, selected text and titles.
        text = sel = title = answer = None
        for k in range(24):
            kind = 'title' if k in (0, 13) else 'sel' if k in (12, 16, 18) else 'answer' if k in (3, 4) else 'text'
            if kind == 'answer':
                # [3] [4]: the focused answer of a choice list, drawn on the light row the panel sets
                if answer is None:
                    answer = r.font(os.path.join(HERE, 'g14.txt'), PANEL)
                else:
                    r.ref_temp(answer)
                continue
            if kind == 'text':
                if text is None:
                    text = r.font(os.path.join(HERE, 'g14.txt'), (255, 255, 255))
                else:
                    r.ref_temp(text)
            elif kind == 'sel':
                if sel is None:
                    sel = r.font(os.path.join(HERE, 'g14.txt'), (255, 220, 120))
                else:
                    r.ref_temp(sel)
            else:
                if title is None:
                    title = r.font(os.path.join(HERE, 'g18.txt'), (255, 220, 120))
                else:
                    r.ref_temp(title)
        return 24
    make(33, node33)

    def sounds(r):
        for k in range(10):
            r.sound(0, wav())
        return 10
    make(3, sounds)
    make(4, sounds)
    make(1, lambda r: (r.null(), 1)[1])
    make(30, lambda r: (r.null(), strings(r, T30) + 1)[1])
    make(31, lambda r: (r.null(), strings(r, T31) + 1)[1])
    make(32, lambda r: (r.null(), strings(r, T32) + 1)[1])

    def node0(r):
        # The loading view: a bar at the foot of the screen with its own small font.
        r.sprite(0, H - 30, W, 30, [
            lambda r: r.box(0, 0, W, 30, (0, 0, 0)),
            lambda r: r.text(0, 6, W, 20, 'Loading...', ('inline', os.path.join(HERE, 'g14.txt')), 1),
        ])
        return 1
    make(0, node0)

    def generic(node, title, table=None, backkey=True):
        def f(r):
            big = child_font(node, FONT_BIG)
            small = child_font(node, FONT_SMALL)
            kids = [lambda r: r.box(0, 0, W, H, BG)]
            if big:
                kids.append(lambda r: r.text(10, 40, W - 20, 30, title, big, 1))
            if node in CHILDREN and 2 in CHILDREN[node]:
                kids.append(softbar(node))
            r.sprite(0, 0, W, H, kids)
            n = 1
            for k in range(1, 30):
                r.string((table or {}).get(k, ''))
                n += 1
            return n
        return f

    def main_menu(r):
        node = 21
        big = child_font(node, FONT_BIG)
        small = child_font(node, FONT_SMALL)
        items = [('Continue', 18), ('Play', 36), ('Options', -24), ('Help', -25), ('More games', -31),
                 ('Quit', -27)]
        cannons = []
        for i, (label, code) in enumerate(items):
            def item(r, i=i, label=label, code=code):
                # a list row (layer 1): its label is restyled by the code when selected
                r.cannon(0, 0, 200, 30, [
                    lambda r: r.text(0, 0, 200, 20, label, small, 1),
                ], code, layer=1)
            cannons.append(item)
        holder = {}

        def arrow(x):
            # scroll arrows; both at x 0, so no soft-key search takes them for the right key
            return lambda r: r.cannon(x, 0, 16, 16, [lambda r: r.box(0, 0, 16, 16, BAR)], 0)

        def lst(r):
            holder['list'] = r.selection_list(20, 120, 200, 6 * 34, [
                lambda r: r.sprite(0, 0, 200, 6 * 34, [], clip=1),      # the viewport
                lambda r: r.sprite(0, 6 * 34 - 16, 200, 16, [arrow(0), arrow(0)]),
            ], cannons)

        r.sprite(0, 0, W, H, [
            lambda r: r.box(0, 0, W, H, BG),
            lambda r: r.text(10, 50, W - 20, 30, 'Program', big, 1),
            lst,
            softbar(node, -27),
        ])
        r.ref_temp(holder['list'])                       # [1] the menu list
        r.image(1, 1, [0], [(0, 0, 0)], [0])              # [2] overlay picture (blank)
        r.track()                                         # [3] timer track
        n = 4
        for k in range(4, 30):
            r.string(T21.get(k, ''))
            n += 1
        return n

    make(16, game_hud)
    make(17, memory_game)
    make(18, keypad_game)
    make(19, generic(19, 'Welcome', backkey=False))
    make(20, generic(20, 'Program', backkey=False))
    make(21, main_menu)
    make(22, generic(22, 'Chapters'))
    make(23, generic(23, 'Chapter'))
    make(24, generic(24, 'About', T24))
    make(25, generic(25, 'Options'))
    make(26, generic(26, '', T26))
    make(27, generic(27, '', T27))
    def in_game(r):
        # [0] root: background, [2] the left panel (host of the script's screens), [3] the right
        # panel, [4] the target sprite, and the soft-key bar; the rest blank texts.
        node = 28
        held = {}

        def part(key, l, t, w, h):
            def f(r):
                held[key] = r.sprite(l, t, w, h, [])
            return f
        r.sprite(0, 0, W, H, [
            lambda r: r.box(0, 0, W, H, BG, flags=1),      # takes the taps on the panels
            part(2, 0, 0, W, H - 24),
            part(3, 0, 0, W, H - 24),
            part(4, 0, 0, W, H - 24),
            softbar(node, -22),
        ])
        r.null()
        for k in (2, 3, 4):
            r.ref_temp(held[k])
        for k in range(5, 30):
            r.string('')
        return 30
    make(28, in_game)
    make(29, generic(29, 'More games'))
    make(5, sounds)                  # in-game sound cues (ChannelController keyMap.third)

    def visit(n):
        if n in recs:
            return
        for c in CHILDREN.get(n, []):
            visit(c)
        really_make(n, makers[n])
    for n in range(34):
        visit(n)
    return recs


def write(recs):
    bodies = []
    for n in range(34):
        r = recs[n]
        body = bytes([0]) + i32(0) + i32(r.nfields) + i32(r.counter) + bytes(r.out)
        bodies.append(body)
    head_len = 8 + len(varint(34)) + 4 * 34
    offs = []
    pos = head_len
    for b in bodies:
        offs.append(pos)
        pos += len(b)
    data = i32(0) + i32(pos) + varint(34) + b''.join(i32(o) for o in offs) + b''.join(bodies)
    assert len(data) == pos
    os.makedirs(OUT, exist_ok=True)
    open(os.path.join(OUT, 'gamelib.0'), 'wb').write(data)
    print('gamelib.0', len(data), 'bytes')
    # The "default" archive (read lazily, in game): its items are picked by index, and a chapter's
    # scene index is its start value (0x10E..0x128); every index holds the same tiny scene script.
    open(os.path.join(OUT, 'default_0'), 'wb').write(archive(CHAPTER_ITEMS, scene_script(), CHAPTER_SCRIPTS))
    more_games()


CHAPTER_ITEMS = 0x129


def scene_script():
    """GameScript.load's program, stored as StreamedResource reads it (int length first): make
    speaker 1 the main one (native 4) and name it (native 7, record 4004), show one line of their
    dialogue (native 24: text, speaker, index 0), wait for the player, then end the chapter: drop
    its save (native 39) and go back to the main menu (native 43). Natives that return nothing leave their arguments for the
    script to drop (opcodes 21, 23)."""
    def packed(t):
        b = t.encode('latin-1') + b'\0'
        if len(b) % 2:
            b += b'\0'
        return [(b[k] << 8) | b[k + 1] for k in range(0, len(b), 2)]
    name = packed('Guide')
    words = name + packed('Your story starts here.')
    line = len(name)
    code = [(26, 1), (31, (4 << 8) | 1), (21, 0),
            (26, 1), (26, 4004), (26, 0), (31, (7 << 8) | 3), (23, 0),
            (26, line), (26, 1), (26, 0), (31, (24 << 8) | 3),
            (31, 39 << 8), (31, 43 << 8), (51, 0)]
    prog = (i32(len(code)) + bytes(op for op, _ in code) + b''.join(struct.pack('>h', a) for _, a in code)
            + i32(len(words)) + b''.join(struct.pack('>H', w) for w in words))
    return i32(len(prog)) + prog


def archive(count, item, own=None):
    """LazyTextureLoader's layout: total length, item count, offsets; an item is an int (skipped),
    its size, a 0 byte (stored plain) and its bytes. The offsets of the indexes in own (index ->
    maker of a chapter's own scene script) point at those items, all others at the one item."""
    head = 8 + 4 * count
    body, at = b'', {}
    for key, it in [(None, item)] + [(k, f()) for k, f in sorted((own or {}).items())]:
        at[key] = head + len(body)
        body += i32(0) + i32(len(it)) + b'\0' + it
    return i32(head + len(body)) + i32(count) + b''.join(i32(at.get(k, at[None])) for k in range(count)) + body


# Chapters with their own scene script: start value -> maker (see the makers below).
CHAPTER_SCRIPTS = {}


def choice_program(texts, code):
    """Assembles a scene script (as scene_script stores it) from texts {key: text or list of numbers
    (or keys of earlier texts, for their address)}
    and code: (op, arg)
    pairs, ('t', key) pushing a text's address, ('at', label), ('jeq', value, label) (value2 equal:
    opcode 92) and ('jmp', label) (opcode 41)."""
    words, at = [], {}
    for key, t in texts.items():
        if isinstance(t, list):
            at[key] = len(words)
            words += [at[v] if isinstance(v, str) else v & 0xFFFF for v in t]
            continue
        b = t.encode('latin-1') + b'\0'
        b += b'\0' * (len(b) % 2)
        at[key] = len(words)
        words += [(b[k] << 8) | b[k + 1] for k in range(0, len(b), 2)]
    labels, pc = {}, 0
    for c in code:
        if c[0] == 'at':
            labels[c[1]] = pc
        else:
            pc += 1
    ops = []
    for c in code:
        if c[0] == 'at':
            continue
        if c[0] == 't':
            c = (26, at[c[1]])
        elif c[0] == 'jeq':
            c = (92, ((labels[c[2]] - len(ops)) << 8) | c[1])
        elif c[0] == 'jmp':
            c = (41, labels[c[1]])
        ops.append(c)
    prog = (i32(len(ops)) + bytes(op for op, _ in ops) + b''.join(struct.pack('>h', a) for _, a in ops)
            + i32(len(words)) + b''.join(struct.pack('>H', w) for w in words))
    return i32(len(prog)) + prog


def answer_lines(key, lines):
    """After a panel's answer (resultCode): value2 = answer; line k of lines is said for answer
    lines[k][0], the last one for any other answer; then on to label key + 'end'."""
    code = [(33, 0), (3, 0)]
    for k, (value, _) in enumerate(lines[:-1]):
        code.append(('jeq', value, '%s%d' % (key, k)))
    code.append(('jmp', '%s%d' % (key, len(lines) - 1)))
    for k, (_, text) in enumerate(lines):
        code += [('at', '%s%d' % (key, k)), ('t', text), (26, 1), (26, 0), (31, (24 << 8) | 3), (23, 0),
                 ('jmp', key + 'end')]
    return code + [('at', key + 'end')]


def panels_script(chapter):
    """Chapter 1 (start value 0x115): the Guide's line, then the question (native 25: caption, right
    answers, wrong answers, ms to play; the score comes back), the option menu (native 26: message,
    answers at '|'; the answer's index) and the fixed menu (native 27: node 32 [19] and [20]; the
    entry's id from 1). Chapter 5 (0x128): the timed choice (native 29: text, ms, answer when time
    runs out; native 30 each page with its answer; native 31 opens it) and the character pick
    (native 22: count, the address of the characters' ids; native 5 defines each; the index picked).
    After each panel a line for the answer; then the chapter ends (natives 39, 43)."""
    t = {'guide': 'Guide', 'hi': 'Your story starts here.'}
    code = [(26, 1), (31, (4 << 8) | 1), (21, 0),
            (26, 1), (26, 4004), ('t', 'guide'), (31, (7 << 8) | 3), (23, 0),
            ('t', 'hi'), (26, 1), (26, 0), (31, (24 << 8) | 3), (23, 0)]
    if chapter == 1:
        t.update({'q': 'Pick the fruit!', 'good': 'Apple|Pear|Plum', 'bad': 'Stone|Shoe|Nail',
                  'q0': 'No fruit at all.', 'q1': 'One fruit: a start.', 'q2': 'A full basket!',
                  'm': 'Two roads. Which way?', 'mo': 'Left|Right|Back',
                  'm0': 'You take the left road.', 'm1': 'You take the right road.', 'm2': 'You go back home.',
                  'f1': 'You camp for the night.', 'f2': 'You walk on in the dark.'})
        code += [('t', 'q'), ('t', 'good'), ('t', 'bad'), (26, 8000), (31, (25 << 8) | 4)]
        code += answer_lines('q', [(0, 'q0'), (1, 'q1'), (-1, 'q2')])
        code += [('t', 'm'), ('t', 'mo'), (31, (26 << 8) | 2)]
        code += answer_lines('m', [(0, 'm0'), (1, 'm1'), (-1, 'm2')])
        code += [(31, 27 << 8)]
        code += answer_lines('f', [(1, 'f1'), (-1, 'f2')])
    else:
        t.update({'c': 'The bridge shakes!', 'c1': 'Run', 'c2': 'Jump',
                  'r1': 'You run across.', 'r2': 'You jump the gap.', 'r3': 'You wait; the bridge holds.'})
        code += [('t', 'c'), (26, 6000), (26, 3), (31, (29 << 8) | 3), (23, 0),
                 ('t', 'c1'), (26, 1), (31, (30 << 8) | 2), (22, 0),
                 ('t', 'c2'), (26, 2), (31, (30 << 8) | 2), (22, 0), (31, 31 << 8)]
        code += answer_lines('c', [(1, 'r1'), (2, 'r2'), (-1, 'r3')])
        # two characters (native 5: id, kind 1 (their lines show their portrait), name, then keys
        # 4005-4046: a portrait, item PORTRAITS[k] of the archive, in 4005 and nothing else) say who they
        # are, then are picked by their ids (native 22)
        t.update({'ann': 'Ann', 'bo': 'Bo', 'ids': [3, 4], 'p0': 'You walk on with Ann.', 'p1': 'You walk on with Bo.',
                  'hiann': 'I am Ann.', 'hibo': 'I am Bo.'})
        for k, who in enumerate(('ann', 'bo')):
            t['def' + who] = [3 + k, 1, who, PORTRAITS[k]] + [-1] * 41
        for k, who in enumerate(('ann', 'bo')):
            code += [('t', 'def' + who), (31, (5 << 8) | 1), (21, 0),
                     ('t', 'hi' + who), (26, 3 + k), (26, 0), (31, (24 << 8) | 3), (23, 0)]
        code += [(26, 2), ('t', 'ids'), (31, (22 << 8) | 2)]
        code += answer_lines('p', [(0, 'p0'), (-1, 'p1')])
    return choice_program(t, code + [(31, 39 << 8), (31, 43 << 8), (51, 0)])


# The character pick's portraits (AnimationLoader items: sections, one frame, a plain 60x80 image).
PORTRAITS = (0x20, 0x21)


def portrait(rgb):
    w, h = 60, 80
    frames = struct.pack('>h', 1) + b''.join(struct.pack('>h', v) for v in (w, h, 0, 0, w, h, 0, 0))
    image = i32(w) + i32(h) + bytes([0 if 4 <= x < w - 4 and 4 <= y < h - 4 else 1 for y in range(h) for x in range(w)]) \
        + i32(6) + bytes(rgb) + bytes(BORDER)
    return i32(2) + i32(12) + i32(12 + len(frames)) + frames + image


CHAPTER_SCRIPTS[0x115] = lambda: panels_script(1)
CHAPTER_SCRIPTS[PORTRAITS[0]] = lambda: portrait(GOOD)
CHAPTER_SCRIPTS[PORTRAITS[1]] = lambda: portrait(ODD)
CHAPTER_SCRIPTS[0x128] = lambda: panels_script(5)


# Node 10, the pooled line and choice panels (ElementType0, MenuScreen3, ChoiceScreen, BattleMenu2): [6] the
# option list's picture, [11] [12] the question's score pictures (BattleMenu2), palettes [14] [15] (body),
# [17] [18] (title), [19] [20] (score), [21] [22] (option list).
PANEL_PARTS = {6: lambda r: r.frame_loader(BORDER, PANEL), 11: lambda r: r.frame_loader(BORDER, HILITE),
               12: lambda r: r.frame_loader(BORDER, PANEL),
               **{k: (lambda r: r.palette([(0, 0, 0), BORDER, PANEL])) for k in range(18, 23)}}


# Node 13 for the character pick (ChoiceDialog2): [6] [21] the frame round the chosen portrait, [19] [20]
# palettes for the pictures [23] [25].
PICK_RING = [0 if 3 <= x < 57 and 3 <= y < 77 else 1 for y in range(80) for x in range(60)]
PICK_PARTS = {6: lambda r: r.tile(0, 0, 60, 80, ('inline', lambda r: r.cell_frames(1, 60, 80, 60, PICK_RING,
                                                                               [(0, 0, 0), HILITE], [0, 255])), 0),
              19: lambda r: r.palette([(0, 0, 0), BORDER, PANEL]), 20: lambda r: r.palette([(0, 0, 0), BORDER, PANEL]),
              23: lambda r: r.frame_loader(BORDER, PANEL), 25: lambda r: r.frame_loader(BORDER, PANEL)}
PICK_PARTS[21] = PICK_PARTS[6]


# Text entry (T9InputScreen): node 13 [7] the field's Cannon (tapped, it confirms like key 1), [9] an
# ImageLoader, [10] the field's backdrop; node 11 the 3x3 keypad board (CardGrid.load).
T9_PARTS = {7: lambda r: r.cannon(0, 0, 226, 40, [], 1),
            9: lambda r: r.frame_loader(BORDER, BG),
            10: lambda r: r.box(0, 0, 226, 24, (60, 72, 120))}
KEY_RECTS = [((0, 85, 158, 240)[c], (0, 46, 94, 154)[w], (85, 73, 82)[c], (46, 48, 60)[w])
             for w in range(3) for c in range(3)]


def grid_frames(r, fill, typed=True):
    """SpriteFrames (37): one frame per keypad cell (KEY_RECTS) on a 240x154 picture of framed cells."""
    idx = r.begin(37, typed)
    r.begin(52, typed=False)
    r.vi(9)
    px = [2] * (240 * 154)
    for x, y, w, h in KEY_RECTS:
        for v in (x, y, w, h, 0, 0, w, h):
            r.vi(v)
        for yy in range(y, y + h):
            for xx in range(x, x + w):
                if yy in (y, y + h - 1) or xx in (x, x + w - 1):
                    px[yy * 240 + xx] = 1
    r.image(240, 154, px, [(0, 0, 0), BORDER, fill], [0, 255, 255])
    return idx


def keypad_board(r):
    """Node 11: [0] the board (its children move to the CardGrid: 0 backdrop, 1-9 the cell tiles,
    10-18 their highlights, 19-27 the cells that hold the labels), [1]-[4] the tile frames idle,
    selected, hit and out, [5] unused, [6]-[14] the cells."""
    held = {'cells': []}

    def first_frames(r):
        held['idle'] = grid_frames(r, PANEL)

    def tile(i):
        frames = ('inline', first_frames) if i == 0 else ('inline', lambda r: r.ref_temp(held['idle']))
        return lambda r: r.tile(KEY_RECTS[i][0], KEY_RECTS[i][1], KEY_RECTS[i][2], KEY_RECTS[i][3], frames, i)

    def cell(i, keep):
        def f(r):
            t = r.sprite(KEY_RECTS[i][0], KEY_RECTS[i][1], KEY_RECTS[i][2], KEY_RECTS[i][3], [])
            if keep:
                held['cells'].append(t)
        return f
    r.sprite(0, H - 24 - 154, W, 154, [lambda r: r.box(0, 0, W, 154, BG)] + [tile(i) for i in range(9)]
             + [cell(i, False) for i in range(9)] + [cell(i, True) for i in range(9)])
    r.ref_temp(held['idle'])
    grid_frames(r, HILITE)
    grid_frames(r, (200, 80, 60))
    grid_frames(r, (60, 60, 60))
    r.null()
    for t in held['cells']:
        r.ref_temp(t)
    return 15


def name_script():
    """Chapter 2 (start value 0x10E): the Guide (speaker 1, natives 4 and 7) says a first line, then
    asks for the player's name with the text entry (native 32: caption, start text, pair key, record id 2; the screen
    stores the name as record (2, 4004)), copies it into variables (native 8), formats a line with
    it (native 55 %s, its result a string slot) and says it (native 24); then the chapter ends like
    chapter 1 (natives 39, 43)."""
    words, at = [], {}
    for key, t in (('guide', 'Guide'), ('caption', 'Your name?'), ('empty', ''), ('pair', 'hero'),
                   ('fmt', 'Hello, %s! Off we go.'), ('hi', 'Welcome. First, your name.')):
        b = t.encode('latin-1') + b'\0'
        b += b'\0' * (len(b) % 2)
        at[key] = len(words)
        words += [(b[k] << 8) | b[k + 1] for k in range(0, len(b), 2)]
    at['name'] = len(words)
    words += [0] * 16
    code = [(26, 1), (31, (4 << 8) | 1), (21, 0),
            (26, 1), (26, 4004), (26, at['guide']), (31, (7 << 8) | 3), (23, 0),
            (26, at['hi']), (26, 1), (26, 0), (31, (24 << 8) | 3), (23, 0),
            (26, at['caption']), (26, at['empty']), (26, at['pair']), (26, 2), (31, (32 << 8) | 4), (24, 0),
            (26, 2), (26, 4004), (26, at['name']), (31, (8 << 8) | 3), (23, 0),
            (26, at['fmt']), (26, at['name']), (31, (55 << 8) | 2),
            (33, 0), (26, 1), (26, 0), (31, (24 << 8) | 3), (23, 0)] + chapter2_tail(words, at)
    prog = (i32(len(code)) + bytes(op for op, _ in code) + b''.join(struct.pack('>h', a) for _, a in code)
            + i32(len(words)) + b''.join(struct.pack('>H', w) for w in words))
    return i32(len(prog)) + prog


CHAPTER_SCRIPTS[0x10E] = name_script
PICTURE = 0x100        # the picture item of the "default" archive (PacketDecoder)


def chapter2_tail(words, at):
    """The rest of chapter 2: a sound cue (native 19), a message (33), the toolbar text (34), a
    page over the picture (35: title, body, picture item, channel), the picture in its other palette
    (36: channel, item) under the Guide's last line, the result 4 kept (37), the "new chapter open" message if that
    changed the chapters done (40); then the chapter ends at the chapter list (39, 42)."""
    for key, t in (('msg', 'A bird sings in the tree.'), ('night', 'Night falls. We stop here.'), ('bar', 'Day 1: the road'), ('ptitle', 'Notes'),
                   ('pbody', 'The road goes north through the hills. Far off is a town by a lake; it takes a day. '
                    'At noon you rest by a wall. A cart goes by. At night the lights of the town come up. The end.')):
        b = t.encode('latin-1') + b'\0'
        b += b'\0' * (len(b) % 2)
        at[key] = len(words)
        words += [(b[k] << 8) | b[k + 1] for k in range(0, len(b), 2)]
    return [(26, 3), (31, (19 << 8) | 1), (21, 0),
            (26, at['msg']), (31, (33 << 8) | 1), (21, 0),
            (26, at['bar']), (31, (34 << 8) | 1), (21, 0),
            (26, at['ptitle']), (26, at['pbody']), (26, PICTURE), (26, 0), (31, (35 << 8) | 4), (24, 0),
            (26, 1), (26, PICTURE), (31, (36 << 8) | 2), (22, 0),
            (26, at['night']), (26, 1), (26, 0), (31, (24 << 8) | 3), (23, 0),
            (26, 4), (31, (37 << 8) | 1), (21, 0), (31, 40 << 8),
            (31, 39 << 8), (31, 42 << 8), (51, 0)]


def picture_item():
    """PacketDecoder's picture, five sections: [0] the image (int width, int height, a palette
    index a pixel), [1] [2] the strip under it for channel 0 and 1 (int length, then an image as
    GameGlobals.readImage reads it: width, height, indexes, int palette length, RGB), [3] [4] the
    image's palette for channel 0 and 1 (int length, RGB; magenta is see-through)."""
    w, h = 120, 80
    px = bytes(1 if (x - 90) ** 2 + (y - 22) ** 2 < 120 else 0 if y < 54 else 2 if y < 76 else 3
               for y in range(h) for x in range(w))
    img = i32(w) + i32(h) + px
    strip = lambda rgb: i32(240) + i32(8) + bytes(240 * 8) + i32(3) + bytes(rgb)
    pal = lambda *cs: b''.join(bytes(c) for c in cs)
    secs = [img, strip((120, 90, 40)), strip((40, 40, 90)),
            pal((120, 180, 240), (250, 220, 60), (60, 150, 60), (255, 0, 255)),
            pal((20, 20, 60), (230, 230, 240), (20, 60, 30), (255, 0, 255))]
    secs = [secs[0]] + [i32(len(s)) + s for s in secs[1:]]
    out, at = b'', 4 + 4 * len(secs)
    for s in secs:
        out += i32(at)
        at += len(s)
    return i32(len(secs)) + out + b''.join(secs)


CHAPTER_SCRIPTS[PICTURE] = picture_item          # not a chapter: the archive item index of the picture


def chapter_icons(r):
    """Node 15: [0] the chapter list's icons (ScriptedScreen): plain 12x12 boxes, one colour a state:
    0 in progress, 1 result 4, 2 result 2, 3 unused, 4 not open yet."""
    cols = [(230, 200, 60), (60, 180, 80), (90, 120, 200), (0, 0, 0), (200, 60, 60)]
    r.cell_frames(5, 12, 12, 60, [1 + x // 12 for y in range(12) for x in range(60)],
                  [(0, 0, 0)] + cols, [0] + [255] * 5)
    return 1


# The mini-games (J6): node 9 the countdown, node 16 their score and popups, node 18 the keypad game,
# node 17 the memory game; both play on the keypad board of node 11.
GOOD, BAD, ODD = (60, 180, 80), (200, 60, 60), (230, 200, 60)


def bordered(r, l, t, w, h, target):
    """BorderedSprite (53): widget, its picture (a maker), no flags."""
    idx = r.begin(53)
    r.widget(l, t, w, h)
    target(r)
    r.b(0)
    return idx


def game_timer(r):
    """Node 9 (CountdownTimer): [0] root: 0 an icon tile, 1-8 the bars that show as time runs out,
    9 the time text; [1] the icon, [10] the text, [11] [12] the icon frames."""
    held = {}

    def icon(r):
        held['icon'] = r.tile(0, 2, 20, 20, ('inline', lambda r: r.cell_frames(1, 20, 20, 20, [1] * 400,
                                                                           [(0, 0, 0), HILITE], [0, 255])), 0)

    def txt(r):
        held['text'] = r.text(26, 0, 80, 22, '0:00', ('child', FONT_SMALL))
    r.sprite(6, 4, 110, 32, [icon] + [lambda r, k=k: r.box(26 + k * 10, 24, 8, 6, BAD) for k in range(8)] + [txt])
    r.ref_temp(held['icon'])
    for k in range(2, 10):
        r.null()
    r.ref_temp(held['text'])
    r.cell_frames(1, 20, 20, 20, [1] * 400, [(0, 0, 0), HILITE], [0, 255])
    r.cell_frames(1, 20, 20, 20, [1] * 400, [(0, 0, 0), ODD], [0, 255])
    return 13


def game_hud(r):
    """Node 16: [0] the layer of the score popups, [1] the text when time is up, [2] the score text,
    [3] the score frame (a 56x56 gauge of four quarters [5]-[8] that fill as the score nears the
    target), [9]-[12] the popup backdrops (ResultView kinds 2, 3, 0, 1)."""
    held = {}

    def quarter(key, l, t):
        def f(r):
            held[key] = r.sprite(l, t, 28, 28, [lambda r: r.sprite(0, 0, 56, 56, [lambda r: r.box(0, 0, 56, 56, GOOD)])],
                                 clip=1)
        return f

    r.sprite(0, 0, W, H - 24, [])
    r.string('Time is up!')
    text = r.text(0, 18, 56, 20, '0', ('child', FONT_SMALL), 1)
    r.sprite(W - 62, 4, 56, 56, [lambda r: r.box(0, 0, 56, 56, PANEL), quarter('a', 28, 0), quarter('b', 28, 28),
                                 quarter('c', 0, 28), quarter('d', 0, 0), lambda r: r.ref_temp(text)])
    r.null()
    for key in 'abcd':
        r.ref_temp(held[key])
    for rgb in (ODD, BAD, GOOD, HILITE):
        r.blank_image(36, 18, rgb)
    return 13


def keypad_game(r):
    """Node 18 (BattleScene): [0] the size of a cell's content, [1] [2] the picture and frames of the
    cells (0 good, 1 bad, 2 odd, 14-16 the level marks, 17-20 a cell growing), [3] the bounds of the
    track, [4]-[6] the marker's pictures, [7] the marker, [8] the track's bar, [9] the track, [10]-[16]
    the tutorial texts."""
    r.sprite(0, 0, 44, 36, [])
    r.blank_image(1, 1, BG)
    cw, ch, n = 40, 32, 21
    px = [0] * (cw * n * ch)
    box = lambda k, x0, y0, x1, y1, c: [px.__setitem__(y * cw * n + k * cw + x, c)
                                         for y in range(y0, y1) for x in range(x0, x1)]
    for k in range(n):
        if k in (14, 15, 16):
            box(k, 4 + (k - 14) * 12, 24, 12 + (k - 14) * 12, 30, 4)
        elif k >= 17:
            d = (k - 16) * 4
            box(k, 20 - d, 16 - d, 20 + d, 16 + d, 5)
        else:
            box(k, 0, 0, cw, ch, 1 + min(k, 2) if k < 3 else 5)
    r.cell_frames(n, cw, ch, cw * n, px, [(0, 0, 0), GOOD, BAD, ODD, (255, 255, 255), (120, 120, 140)],
                  [0, 255, 255, 255, 255, 255])
    r.sprite(0, 72, W, 80, [])
    imgs = [r.blank_image(20, 20, c) for c in (HILITE, BAD, GOOD)]
    marker = bordered(r, 0, 0, 20, 20, lambda r: r.ref_temp(imgs[0]))
    bar = bordered(r, 0, 6, 150, 8, lambda r: r.blank_image(150, 8, BORDER))
    r.sprite(45, 30, 150, 20, [])
    for t in ('Green boxes are good: press their key (1-9) or tap them.', 'Each good box moves you on.',
              'Red boxes set you back.', 'Watch out for the red ones!', 'Get to the end to win a bonus.',
              'A yellow box sends you back to the start.', 'Now you go!'):
        r.string(t)
    return 17



def memory_game(r):
    """Node 17 (StageSession): [0] the place of the bonus popup, [3] the toast when a level is done,
    [4]-[8] the tutorial texts."""
    r.sprite(0, 72, W, 80, [])
    r.null()
    r.null()
    for t in ('Well done!', 'Cards fly to the board: watch them.', 'Remember where each card goes.',
              'These are the cards you saw.', 'These boxes are empty.', 'Now press the cards in order!'):
        r.string(t)
    return 9


def minigame_script(kind):
    """Chapters 3 (kind 36, the 3x3 keypad game) and 4 (kind 35, the memory game): name the guide,
    one line, then native 50 (kind 36: arg 1; kind 35: arg 0; count, seconds, target score) opens the
    game and waits until it is set up; native 52 adds each Kit (13 numbers) or native 51 each Look (text,
    sequence, points, bonus, card time, time limit); native 49 begins it and waits for its grade
    (0..2), which native 37 keeps as the chapter's result; then the chapter ends (natives 39,
    43). Natives that return nothing leave their arguments to drop (25)."""
    words, at = [], {}

    def text(key, t):
        at[key] = len(words)
        b = t.encode('latin-1') + b'\0'
        b += b'\0' * (len(b) % 2)
        words.extend((b[k] << 8) | b[k + 1] for k in range(0, len(b), 2))
    text('name', 'Guide')
    say = lambda key: [(26, at[key]), (26, 1), (26, 0), (31, (24 << 8) | 3), (23, 0)]
    drop = lambda n: [(25, n)]
    if kind == 36:
        text('intro', 'A game of quick keys: press 1-9 (or tap) on the green boxes, never the red ones.')
        kit = (3, 2, 0, 70, 90, 100, 400, 3000, 10, 50, 0, 1, 4)
        # a sound cue first (native 19), then the game
        code = [(26, 0), (31, (19 << 8) | 1), (21, 0), (26, 1), (26, 12), (26, 30), (26, 150), (31, (50 << 8) | 4)] + drop(4)
        for _ in range(12):
            code += [(26, v) for v in kit] + [(31, (52 << 8) | 13)] + drop(13)
    else:
        text('intro', 'A game of memory: watch the cards, then press them again in the same order.')
        looks = [('Remember ABC.', 'ABC'), ('Remember CAB.', 'CAB'), ('Remember BADC.', 'BADC'),
                 ('Remember DCAB.', 'DCAB'), ('Remember EBDAC.', 'EBDAC')] * 2
        code = [(26, 0), (26, len(looks)), (26, 60), (26, 200), (31, (50 << 8) | 4)] + drop(4)
        for k, (t, seq) in enumerate(looks):
            text(('t', k), t)
            text(('s', k), seq)
            code += [(26, at[('t', k)]), (26, at[('s', k)]), (26, 10), (26, 20), (26, 800), (26, 8000),
                     (31, (51 << 8) | 6)] + drop(6)
    code = ([(26, 1), (31, (4 << 8) | 1), (21, 0), (26, 1), (26, 4004), (26, 0), (31, (7 << 8) | 3), (23, 0)]
            + say('intro') + code + [(31, 49 << 8), (33, 0), (31, (37 << 8) | 1), (21, 0),
                                     (31, 39 << 8), (31, 43 << 8), (51, 0)])
    prog = (i32(len(code)) + bytes(op for op, _ in code) + b''.join(struct.pack('>h', a) for _, a in code)
            + i32(len(words)) + b''.join(struct.pack('>H', w) for w in words))
    return i32(len(prog)) + prog


CHAPTER_SCRIPTS[0x120] = lambda: minigame_script(36)
CHAPTER_SCRIPTS[0x124] = lambda: minigame_script(35)


MG_TEXTS = ['', 'Find more of our games', 'Info', 'Catalogue', 'A quest in a small land', 'Sample Quest',
            'Tile puzzles for a rainy day', 'Block Puzzle', 'Game packs', 'Mini pack', 'Big pack']


def png(w, h, rgb):
    """A plain one-colour RGB PNG."""
    raw = b''.join(b'\0' + bytes(rgb) * w for _ in range(h))
    ihdr = struct.pack('>IIBBBBB', w, h, 8, 2, 0, 0, 0)
    idat = zlib.compress(raw, 9)
    return (b'\x89PNG\r\n\x1a\n' + struct.pack('>I', 13) + b'IHDR' + ihdr + chunk_crc(b'IHDR', ihdr)
            + struct.pack('>I', len(idat)) + b'IDAT' + idat + chunk_crc(b'IDAT', idat)
            + struct.pack('>I', 0) + b'IEND' + chunk_crc(b'IEND', b''))


def more_games():
    """The More Games page (MG_Impl in the JAD): /hdr (one language "en", 1 byte a character, group
    12 alone holds texts, all groups in slot 1), /t_en (groups 1-11 empty, then group 12: offsets and
    MG_TEXTS), /moregames (the format at the top of MoreGamesLoader.java: products SAMPLE and PUZZLE,
    group 0 of subs MINI and MAXI, entries product 0, product 1, group 0, logo) and plain icons."""
    def w(name, data):
        open(os.path.join(OUT, name), 'wb').write(data)
    text = ''.join(MG_TEXTS).encode('latin-1')
    hdr = bytes([1, 0, 0, 0, 0, 0, 0, 1, 1, 12]) + b'en   ' + bytes([1, 0])
    for g in range(1, 13):
        hdr += bytes([1]) + struct.pack('>hh', len(MG_TEXTS) if g == 12 else 0, len(text) if g == 12 else 0)
    w('hdr', hdr)
    offs, o = [], 0
    for t in MG_TEXTS:
        offs.append(o)
        o += len(t)
    offs.append(o)
    w('t_en', b'\0\0' * 11 + b''.join(struct.pack('>H', v) for v in offs) + text)

    def utf(s):
        return struct.pack('>H', len(s)) + s.encode('latin-1')
    mg = i32(2) + utf('SAMPLE') + i32(4) + i32(5) + i32(2) + utf('PUZZLE') + i32(6) + i32(7) + i32(2)
    mg += i32(1) + i32(8) + i32(2) + utf('MINI') + i32(9) + utf('MAXI') + i32(10)
    mg += i32(1) + bytes([0])
    mg += i32(4) + i32(0) + i32(1) + i32(2) + i32(3)
    mg += i32(4)
    for eid, url in ((0, 'http://example.com/sample'), (1, 'http://example.com/puzzle'), (-2 ** 31, 'NULL'),
                     (-1, 'http://example.com/')):
        mg += i32(eid) + utf('NULL') + utf(url)
    mg += i32(0)
    w('moregames', mg)
    for name, rgb in (('mgisample', (200, 80, 60)), ('mgipuzzle', (60, 160, 90)), ('mgilog', (220, 200, 60)),
                      ('mgcmini', (80, 120, 220)), ('mgcmaxi', (160, 80, 200))):
        w(name + '.png', png(20 if name.startswith('mgc') else 40, 20 if name.startswith('mgc') else 40, rgb))


if __name__ == '__main__':
    write(build())
