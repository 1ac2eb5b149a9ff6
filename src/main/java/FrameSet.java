/*
 * A sprite sheet read from a pack entry: images, each in one or more palettes; modules, rectangles
 * cut from an image; frames, lists of parts (a module, or a bare box, placed at an offset); and
 * animations, lists of frames with a delay and an offset. Parts also serve as named rectangles
 * (layouts, collision boxes). A sheet whose frames are glyphs is a font: the text methods here draw
 * and measure strings through lookupGlyph, which GlyphTable supplies.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

class FrameSet {
    // Width and height of the last string measured or drawn, and the line count of the last wrap.
    static int lastWidth;
    static int measuredHeight;
    static int lastLineCount;
    // Only characters in [rangeStart, rangeEnd) are measured and drawn; -1 means the whole string.
    static int rangeStart = -1;
    static int rangeEnd = -1;

    int imageCount;
    private int[][] pixels;
    private int[] imageWidths;
    private int[] imageHeights;
    private int[][][] palettes;
    private int[][] keys;
    private Image[][] images;
    private int palette;
    private short[] modules;
    private short[][] parts;
    private short[][] sequences;
    private int lineHeight;
    private int gap;
    private int baseline;
    private int spacing;
    private int[] advances;

    /*
     * Layout (big-endian): u8 image count; per image u32 length and a PNG, u8 palette count, u8
     * colour count and each palette's colours as u32 ARGB (palette 0 lists the PNG's own colours,
     * the others what each becomes). u16 module count; per module u8 image, s16 x, y, w, h. u16
     * frame count; per frame u8 part count; per part s16 module (-1 a bare box), s16 x, y, w, h,
     * u8 flags (1 mirror x, 2 mirror y). u16 animation count; per animation u8 length; per step
     * u16 frame, u8 delay, s16 x, y offset, u8 flags. Then, for a font, u8 line height, s8 line
     * gap, u8 baseline, s8 spacing between characters.
     */
    final void load(byte[] data, int offset) {
        ByteReader in = new ByteReader(data);
        in.index = offset;
        imageCount = in.readUnsignedByte();
        pixels = new int[imageCount][];
        imageWidths = new int[imageCount];
        imageHeights = new int[imageCount];
        palettes = new int[imageCount][][];
        keys = new int[imageCount][];
        images = new Image[imageCount][];
        for (int i = 0; i < imageCount; i++) {
            int length = in.readNumber(4);
            Image png = Image.createImage(data, in.index, length);
            in.index += length;
            imageWidths[i] = png.getWidth();
            imageHeights[i] = png.getHeight();
            pixels[i] = new int[imageWidths[i] * imageHeights[i]];
            png.getRGB(pixels[i], 0, imageWidths[i], 0, 0, imageWidths[i], imageHeights[i]);
            palettes[i] = new int[in.readUnsignedByte()][in.readUnsignedByte()];
            for (int p = 0; p < palettes[i].length; p++) {
                for (int c = 0; c < palettes[i][p].length; c++) {
                    palettes[i][p][c] = in.readNumber(4);
                }
            }
            keys[i] = (int[]) palettes[i][0].clone();
            images[i] = new Image[palettes[i].length];
            for (int p = 0; p < palettes[i].length; p++) {
                cacheFrames(i, p, -1, -1);
            }
        }
        modules = new short[in.readNumber(2) * 5];
        for (int i = 0; i < modules.length; i++) {
            modules[i] = i % 5 == 0 ? (short) in.readUnsignedByte() : in.readShort();
        }
        parts = new short[in.readNumber(2)][];
        for (int f = 0; f < parts.length; f++) {
            parts[f] = new short[in.readUnsignedByte() * 6];
            for (int i = 0; i < parts[f].length; i++) {
                parts[f][i] = i % 6 == 5 ? (short) in.readUnsignedByte() : in.readShort();
            }
        }
        sequences = new short[in.readNumber(2)][];
        for (int s = 0; s < sequences.length; s++) {
            sequences[s] = new short[in.readUnsignedByte() * 5];
            for (int i = 0; i < sequences[s].length; i++) {
                sequences[s][i] = i % 5 == 0 ? (short) in.readNumber(2) : i % 5 == 1 || i % 5 == 4 ? (short) in.readUnsignedByte() : in.readShort();
            }
        }
        if (!in.atEnd()) {
            lineHeight = in.readUnsignedByte();
            gap = in.readByte();
            baseline = in.readUnsignedByte();
            spacing = in.readByte();
        }
    }

    // Builds image's picture in palette pal (all its modules; first and last -1 stand for all).
    final void cacheFrames(int image, int pal, int first, int last) {
        if (pixels[image] == null || pal >= images[image].length) {
            return;
        }
        int[] from = keys[image];
        int[] to = palettes[image][pal];
        int[] argb = new int[pixels[image].length];
        for (int i = 0; i < argb.length; i++) {
            argb[i] = pixels[image][i];
            for (int c = 0; c < from.length; c++) {
                if (argb[i] == from[c]) {
                    argb[i] = to[c];
                    break;
                }
            }
        }
        images[image][pal] = Image.createRGBImage(argb, imageWidths[image], imageHeights[image], true);
    }

    // Gives palette pal's colours the opacity alpha (0 to 255); cacheFrames then rebuilds them.
    final void setPaletteAlpha(int pal, int alpha) {
        for (int i = 0; i < imageCount; i++) {
            if (pal < palettes[i].length) {
                for (int c = 0; c < palettes[i][pal].length; c++) {
                    int colour = palettes[i][pal][c];
                    if ((colour >>> 24) != 0) {
                        palettes[i][pal][c] = alpha << 24 | colour & 0xFFFFFF;
                    }
                }
            }
        }
    }

    // Drops the source pixels once the palettes are built.
    final void freeSourceData() {
        for (int i = 0; i < imageCount; i++) {
            pixels[i] = null;
        }
    }

    final void setPalette(int palette) {
        this.palette = palette;
    }

    final int getPalette() {
        return palette;
    }

    final void drawFrame(Graphics g, int frame, int x, int y, int flags) {
        short[] p = parts[frame];
        for (int i = 0; i < p.length; i += 6) {
            int module = p[i];
            if (module >= 0) {
                int f = (flags ^ p[i + 5]) & 3;
                int px = (flags & 1) != 0 ? x - p[i + 1] - p[i + 3] : x + p[i + 1];
                int py = (flags & 2) != 0 ? y - p[i + 2] - p[i + 4] : y + p[i + 2];
                drawModule(g, module, px, py, f);
            }
        }
    }

    final void drawTile(Graphics g, int module, int x, int y, byte flags) {
        drawModule(g, module, x, y, flags & 3);
    }

    private void drawModule(Graphics g, int module, int x, int y, int flags) {
        int m = module * 5;
        Image[] pictures = images[modules[m]];
        Image picture = palette < pictures.length && pictures[palette] != null ? pictures[palette] : pictures[0];
        int transform = flags == 1 ? Sprite.TRANS_MIRROR : flags == 2 ? Sprite.TRANS_MIRROR_ROT180 : flags == 3 ? Sprite.TRANS_ROT180 : Sprite.TRANS_NONE;
        g.drawRegion(picture, modules[m + 1], modules[m + 2], modules[m + 3], modules[m + 4], transform, x, y, Graphics.LEFT | Graphics.TOP);
    }

    final int getPartCount(int frame) {
        return parts[frame].length / 6;
    }

    // Part k of a frame as x, y, width, height from the frame's origin; zeros when there is none.
    final void getPartRect(int frame, int k, int[] out, int flags) {
        short[] p = parts[frame];
        if (k * 6 >= p.length) {
            out[0] = out[1] = out[2] = out[3] = 0;
            return;
        }
        k *= 6;
        out[0] = (flags & 1) != 0 ? -p[k + 1] - p[k + 3] : p[k + 1];
        out[1] = (flags & 2) != 0 ? -p[k + 2] - p[k + 4] : p[k + 2];
        out[2] = p[k + 3];
        out[3] = p[k + 4];
    }

    // The frame's bounds at x, y as left, top, right, bottom.
    final void getFrameRect(int[] out, int frame, int x, int y, int flags) {
        int[] part = new int[4];
        int left = 0, top = 0, right = 0, bottom = 0;
        for (int k = 0; k < getPartCount(frame); k++) {
            getPartRect(frame, k, part, flags);
            if (k == 0 || part[0] < left) left = part[0];
            if (k == 0 || part[1] < top) top = part[1];
            if (k == 0 || part[0] + part[2] > right) right = part[0] + part[2];
            if (k == 0 || part[1] + part[3] > bottom) bottom = part[1] + part[3];
        }
        out[0] = x + left;
        out[1] = y + top;
        out[2] = x + right;
        out[3] = y + bottom;
    }

    final int getFrameWidth(int frame) {
        int[] rect = new int[4];
        getFrameRect(rect, frame, 0, 0, 0);
        return rect[2] - rect[0];
    }

    final int getFrameHeight(int frame) {
        int[] rect = new int[4];
        getFrameRect(rect, frame, 0, 0, 0);
        return rect[3] - rect[1];
    }

    // The frame's top edge, relative to its origin.
    final int getFrameTop(int frame, int flags) {
        int[] rect = new int[4];
        getFrameRect(rect, frame, 0, 0, flags);
        return rect[1];
    }

    final int sequenceCount() {
        return sequences.length;
    }

    final int frameCount(int seq) {
        return sequences[seq].length / 5;
    }

    final int getFrameId(int seq, int step) {
        return sequences[seq][step * 5];
    }

    final int frameDelay(int seq, int step) {
        return sequences[seq][step * 5 + 1];
    }

    final int getFrameOffsetX(int seq, int step) {
        return sequences[seq][step * 5 + 2];
    }

    final int getFrameOffsetY(int seq, int step) {
        return sequences[seq][step * 5 + 3];
    }

    final void drawFrame(Graphics g, int seq, int step, int x, int y, int flags) {
        drawFrame(g, getFrameId(seq, step), x + getFrameOffsetX(seq, step), y + getFrameOffsetY(seq, step), flags ^ sequences[seq][step * 5 + 4]);
    }

    final void fillFrameBounds(int[] out, int seq, int step, int x, int y, int flags) {
        getFrameRect(out, getFrameId(seq, step), x + getFrameOffsetX(seq, step), y + getFrameOffsetY(seq, step), flags ^ sequences[seq][step * 5 + 4]);
    }

    // Part k of the step's frame, without the step's offset.
    final void fillFramePoints(int seq, int step, int k, int[] out, int flags) {
        getPartRect(getFrameId(seq, step), k, out, flags ^ sequences[seq][step * 5 + 4]);
    }

    // Font: the frame drawn for a character.
    int lookupGlyph(int ch) {
        return ch;
    }

    // Font: each glyph's advance, from its frame width.
    final void buildTable() {
        advances = new int[parts.length];
        for (int f = 0; f < parts.length; f++) {
            advances[f] = getFrameWidth(f) + spacing;
        }
    }

    final int fontHeight() {
        return lineHeight;
    }

    final int lineGap() {
        return gap;
    }

    final int getBaseline() {
        return baseline;
    }

    static void setRange(int start, int end) {
        rangeStart = start;
        rangeEnd = end;
    }

    // Sets lastWidth to the widest line and measuredHeight to the height of all lines.
    final void measure(String text) {
        int start = rangeStart < 0 ? 0 : rangeStart;
        int end = rangeEnd < 0 ? text.length() : rangeEnd;
        int width = 0;
        int lines = 1;
        lastWidth = 0;
        for (int i = start; i < end; i++) {
            char ch = text.charAt(i);
            if (ch == '\n') {
                ++lines;
                width = 0;
            } else if (ch == '\\' && i + 1 < end) {
                ++i;
            } else {
                width += advances[lookupGlyph(ch)];
                lastWidth = width > lastWidth ? width : lastWidth;
            }
        }
        measuredHeight = lines * (lineHeight + gap) - gap;
    }

    final void drawString(Graphics g, String text, int x, int y, int anchor) {
        drawString(g, text, x, y, anchor, -1);
    }

    /*
     * Draws text, line by line at '\n', placed by the Graphics anchor bits (horizontal: 1 centre,
     * 8 right; vertical: 2 centre, 32 bottom, 64 baseline). A backslash and a digit switch the
     * palette. Only the first maxChars characters are drawn, all when it is -1.
     */
    final void drawString(Graphics g, String text, int x, int y, int anchor, int maxChars) {
        int start = rangeStart < 0 ? 0 : rangeStart;
        int end = rangeEnd < 0 ? text.length() : rangeEnd;
        if (maxChars >= 0 && maxChars < end) {
            end = maxChars;
        }
        measure(text);
        if ((anchor & Graphics.BOTTOM) != 0) {
            y -= measuredHeight;
        } else if ((anchor & Graphics.VCENTER) != 0) {
            y -= measuredHeight >> 1;
        } else if ((anchor & Graphics.BASELINE) != 0) {
            y -= baseline;
        }
        int savedPalette = palette;
        int savedStart = rangeStart, savedEnd = rangeEnd;
        int widest = lastWidth;
        int height = measuredHeight;
        for (int i = start; i < end; ) {
            int lineEnd = text.indexOf('\n', i);
            if (lineEnd < 0 || lineEnd > end) {
                lineEnd = end;
            }
            setRange(i, lineEnd);
            measure(text);
            int cx = (anchor & Graphics.RIGHT) != 0 ? x - lastWidth : (anchor & Graphics.HCENTER) != 0 ? x - (lastWidth >> 1) : x;
            for (int c = i; c < lineEnd; c++) {
                char ch = text.charAt(c);
                if (ch == '\\' && c + 1 < lineEnd) {
                    palette = text.charAt(++c) - '0';
                } else {
                    int glyph = lookupGlyph(ch);
                    drawFrame(g, glyph, cx, y, 0);
                    cx += advances[glyph];
                }
            }
            y += lineHeight + gap;
            i = lineEnd + 1;
        }
        setRange(savedStart, savedEnd);
        palette = savedPalette;
        lastWidth = widest;
        measuredHeight = height;
    }

    // Breaks text at spaces into lines no wider than width, joined by '\n'.
    final String wrap(String text, int width) {
        short[] lines = wrapText(text, width);
        StringBuffer out = new StringBuffer(text.length());
        int from = 0;
        for (int i = 0; i < lines[0]; i++) {
            out.append(text.substring(from, lines[1 + 2 * i]).trim());
            if (i + 1 < lines[0]) {
                out.append('\n');
            }
            from = lines[1 + 2 * i];
        }
        return out.toString();
    }

    /*
     * Breaks text at spaces and '\n' into lines no wider than width: element 0 is the line count,
     * then two per line (stride 2): the offset where the line ends and its width. At least 250
     * entries, as callers copy that many. Sets lastLineCount.
     */
    final short[] wrapText(String text, int width) {
        short[] lines = new short[Math.max(250, 2 * text.length() + 3)];
        int count = 0;
        int start = 0;
        int space = -1;
        int savedStart = rangeStart, savedEnd = rangeEnd;
        for (int i = 0; i <= text.length(); i++) {
            boolean atEnd = i == text.length();
            char ch = atEnd ? '\n' : text.charAt(i);
            if (ch != '\n' && ch != ' ') {
                continue;
            }
            setRange(start, i);
            measure(text);
            if (lastWidth > width && space > start) {
                setRange(start, space);
                measure(text);
                lines[2 * count + 2] = (short) lastWidth;
                lines[2 * count++ + 1] = (short) space;
                start = space + 1;
                i = space;
                space = -1;
                continue;
            }
            if (ch == '\n') {
                lines[2 * count + 2] = (short) lastWidth;
                lines[2 * count++ + 1] = (short) i;
                start = i + 1;
                space = -1;
            } else {
                space = i;
            }
        }
        setRange(savedStart, savedEnd);
        lines[0] = (short) count;
        lastLineCount = count;
        return lines;
    }

    /*
     * Draws lines firstLine onward (lineCount of them, all when -1) of text broken by wrapText,
     * each placed by the anchor's horizontal bits, one line height apart; only the first maxChars
     * characters are drawn, all when -1.
     */
    final void drawLines(Graphics g, String text, short[] lines, int x, int y, int firstLine, int lineCount, int anchor, int maxChars) {
        int last = lineCount < 0 ? lines[0] : Math.min(lines[0], firstLine + lineCount);
        for (int i = firstLine; i < last; i++) {
            int start = i == 0 ? 0 : lines[2 * i - 1] + 1;
            int end = lines[2 * i + 1];
            if (maxChars >= 0 && end > maxChars) {
                end = maxChars;
            }
            if (end > start) {
                setRange(start, end);
                drawString(g, text, x, y, anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT), -1);
            }
            y += lineHeight + gap;
        }
        setRange(-1, -1);
    }
}
