/*
 * Builds a small sprite sheet and a small font with PackTool.Sheet, then checks FrameSet geometry,
 * animation data and palette drawing, and GlyphTable measuring, wrapping and anchored drawing. The
 * sheet's 4 by 2 image is red on the left and blue on the right. It has two palettes, (red, blue)
 * and (green, blue), and is cut into two 2 by 2 parts. Text results come back through FrameSet's
 * static fields, so each check reads them right after the call that sets them.
 */
import static org.junit.Assert.*;

import java.awt.image.BufferedImage;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

public class FrameSetTest {
    static final int RED = 0xFFFF0000, BLUE = 0xFF0000FF, GREEN = 0xFF00FF00;
    static FrameSet sheet = new FrameSet();
    static GlyphTable font = new GlyphTable();

    @BeforeClass
    public static void load() throws Exception {
        TestHost.start();
        // The right 2 by 2 half is painted blue.
        BufferedImage picture = PackTool.flat(4, 2, RED);
        picture.setRGB(2, 0, BLUE);
        picture.setRGB(3, 0, BLUE);
        picture.setRGB(2, 1, BLUE);
        picture.setRGB(3, 1, BLUE);
        sheet.load(new PackTool.Sheet()
            .image(picture, new int[][] { { RED, BLUE }, { GREEN, BLUE } })
            .module(0, 0, 0, 2, 2).module(0, 2, 0, 2, 2)
            .frame(0, 1, 2, 2, 2, 0, -1, -3, -4, 10, 5, 0)
            .frame(1, 0, 0, 2, 2, 0)
            .sequence(0, 3, 5, 6, 0, 1, 1, 0, 0, 0).bytes(), 0);
        font.load(new PackTool.Sheet()
            .image(PackTool.flat(9, 7, RED), new int[][] { { RED } })
            .module(0, 0, 0, 5, 7).module(0, 5, 0, 4, 7)
            .frame(-1, 0, 0, 3, 7, 0).frame(0, 0, 0, 5, 7, 0).frame(1, 0, 0, 4, 7, 0)
            .font(8, 2, 6, 1).bytes(), 0);
        // The glyph map is indexed by character code: 'A' maps to 1 and 'B' to 2, and every other
        // character stays 0.
        byte[] glyphs = new byte[256];
        glyphs['A'] = 1;
        glyphs['B'] = 2;
        font.setData(glyphs);
    }

    @Test
    public void partRectsAndFrameBounds() {
        int[] rect = new int[4];
        sheet.getPartRect(0, 0, rect, 0);
        assertArrayEquals(new int[] { 1, 2, 2, 2 }, rect);
        // Mirroring in x reflects the rect about the origin: x becomes -(1 + 2) = -3, and the size
        // is unchanged.
        sheet.getPartRect(0, 0, rect, 1);
        assertArrayEquals("mirrored in x", new int[] { -3, 2, 2, 2 }, rect);
        // A part index past the frame's two parts gives an all-zero rect.
        sheet.getPartRect(0, 5, rect, 0);
        assertArrayEquals("a missing part is empty", new int[4], rect);
        // The result is left, top, right, bottom around (100, 50): relative bounds -3, -4 to 7, 4,
        // which give the width of 10 and height of 8 checked below.
        sheet.getFrameRect(rect, 0, 100, 50, 0);
        assertArrayEquals(new int[] { 97, 46, 107, 54 }, rect);
        assertEquals(2, sheet.getPartCount(0));
        assertEquals(10, sheet.getFrameWidth(0));
        assertEquals(8, sheet.getFrameHeight(0));
        assertEquals(-4, sheet.getFrameTop(0, 0));
    }

    @Test
    public void animationStepsAsSpriteReadsThem() {
        assertEquals(1, sheet.sequenceCount());
        assertEquals(2, sheet.frameCount(0));
        assertEquals(3, sheet.frameDelay(0, 0));
        assertEquals(1, sheet.getFrameId(0, 1));
        assertEquals(5, sheet.getFrameOffsetX(0, 0));
        assertEquals(6, sheet.getFrameOffsetY(0, 0));
        int[] rect = new int[4];
        sheet.fillFrameBounds(rect, 0, 0, 0, 0, 0);
        // Adding step 0's offset (5, 6) to the frame bounds (-3, -4, 7, 4) gives (2, 2, 12, 10).
        assertArrayEquals("bounds include the step offset", new int[] { 2, 2, 12, 10 }, rect);
        sheet.fillFramePoints(0, 0, 0, rect, 0);
        assertArrayEquals("points leave the offset to Sprite", new int[] { 1, 2, 2, 2 }, rect);
    }

    @Test
    public void palettesDrawAndRemap() {
        Image image = Image.createImage(8, 8);
        Graphics g = image.getGraphics();
        // Frame 0 at the origin puts its red part at (1, 2), and frame 1 drawn at (4, 4) covers
        // (5, 5) with blue.
        sheet.drawFrame(g, 0, 0, 0, 0);
        sheet.drawFrame(g, 1, 4, 4, 0);
        assertEquals(RED, pixel(image, 1, 2));
        assertEquals(BLUE, pixel(image, 5, 5));
        // Palette 1 turns the red part green.
        sheet.setPalette(1);
        sheet.drawFrame(g, 0, 0, 0, 0);
        assertEquals(GREEN, pixel(image, 2, 3));
        // With palette 1 made fully transparent and its frames cached, the mirrored part lands at
        // 6 - 3 = 3, and the pixel there keeps the image's white.
        sheet.setPaletteAlpha(1, 0);
        sheet.cacheFrames(0, 1, -1, -1);
        sheet.drawFrame(g, 0, 6, 0, 1);
        assertEquals("mirrored part, now transparent", 0xFFFFFFFF, pixel(image, 3, 2));
        sheet.setPalette(0);
    }

    /**
     * Alpha is forced to full, so comparisons ignore whatever alpha getRGB reports.
     */
    static int pixel(Image image, int x, int y) {
        int[] argb = new int[1];
        image.getRGB(argb, 0, 1, x, y, 1, 1);
        return argb[0] | 0xFF000000;
    }

    @Test
    public void measureHonoursLinesRangesAndEscapes() {
        font.measure("AB");
        assertEquals(11, FrameSet.lastWidth);
        font.measure("A\nBB");
        assertEquals(10, FrameSet.lastWidth);
        assertEquals(18, FrameSet.measuredHeight);
        font.measure("\\1A B");
        assertEquals(15, FrameSet.lastWidth);
        // Setting a range limits measuring to part of the text: "AB" then measures 5. The range is
        // reset before the assertion, so a failure cannot leave it applied to later tests.
        FrameSet.setRange(1, 2);
        font.measure("AB");
        FrameSet.setRange(-1, -1);
        assertEquals(5, FrameSet.lastWidth);
    }

    @Test
    public void wrapBreaksAtSpacesWithinWidth() {
        // The result holds the line count, then an end index and a width for each line. Ends 2, 5,
        // 7 and 10 fall on the space, the newline, the space and the end of "AB AB\nB AB".
        short[] lines = font.wrapText("AB AB\nB AB", 19);
        assertArrayEquals("count, then end and width per line",
            new short[] { 4, 2, 11, 5, 11, 7, 5, 10, 11 }, java.util.Arrays.copyOf(lines, 9));
        // The array is longer than the lines need; only the first 1 + 2 × count entries carry
        // data.
        assertTrue(lines.length >= 250);
        // wrap turns each break into a newline and sets lastLineCount. At width 26, "AB AB" fits
        // on one line and is returned unchanged.
        assertEquals("AB\nAB\nB\nAB", font.wrap("AB AB\nB AB", 19));
        assertEquals(4, FrameSet.lastLineCount);
        assertEquals("AB AB", font.wrap("AB AB", 26));
    }

    @Test
    public void drawStringPlacesByAnchor() {
        Image image = Image.createImage(40, 20);
        Graphics g = image.getGraphics();
        // Anchored at (20, 10) with HCENTER | BOTTOM, the glyph starts at x 17 and ends above row
        // 10, which the red pixel and the two white ones check.
        font.drawString(g, "A", 20, 10, Graphics.HCENTER | Graphics.BOTTOM);
        assertEquals(RED, pixel(image, 17, 3));
        assertEquals(0xFFFFFFFF, pixel(image, 16, 3));
        assertEquals(0xFFFFFFFF, pixel(image, 17, 10));
        assertEquals(6, FrameSet.lastWidth);
    }
}
