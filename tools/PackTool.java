/*
 * Writes the game's data formats: packs (BaseCanvas.openPack), typed arrays
 * (BaseCanvas.readPackObject), text entries (BaseCanvas.loadText) and sprite sheets
 * (FrameSet.load). Its main writes the game's packs, placeholder art, silent sounds, a pixel font
 * and the texts, into src/main/resources:
 *   mvn -q test-compile && java -Djava.awt.headless=true -cp target/test-classes PackTool
 * The tests build their own data with it too.
 */
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.reflect.Array;

import javax.imageio.ImageIO;

public class PackTool {
    // Entry types: sounds 0 wav, 1 midi, 2 amr; anything else 3.
    static final int DATA = 3;

    static byte[] pack(int[] types, byte[][] entries) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(entries.length);
        for (int i = 0; i < entries.length; i++) {
            out.writeByte(types == null ? DATA : types[i]);
            out.writeInt(entries[i].length);
        }
        for (int i = 0; i < entries.length; i++) {
            out.write(entries[i]);
        }
        return bytes.toByteArray();
    }

    static void writePack(File dir, String name, byte[][] entries) throws IOException {
        FileOutputStream out = new FileOutputStream(new File(dir, name));
        out.write(pack(null, entries));
        out.close();
    }

    // A byte[], short[] or int[], or an array of one of them.
    static byte[] array(Object value) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        boolean table = value.getClass().getComponentType().isArray();
        Class<?> type = table ? value.getClass().getComponentType().getComponentType() : value.getClass().getComponentType();
        int size = type == byte.class ? 1 : type == short.class ? 2 : 4;
        out.writeByte(size);
        out.writeByte(table ? 2 : 1);
        if (table) {
            out.writeShort(Array.getLength(value));
            for (int i = 0; i < Array.getLength(value); i++) {
                writeArray(out, Array.get(value, i), size);
            }
        } else {
            writeArray(out, value, size);
        }
        return bytes.toByteArray();
    }

    private static void writeArray(DataOutputStream out, Object row, int size) throws IOException {
        out.writeShort(Array.getLength(row));
        for (int i = 0; i < Array.getLength(row); i++) {
            int v = ((Number) Array.get(row, i)).intValue();
            if (size == 1) {
                out.writeByte(v);
            } else if (size == 2) {
                out.writeShort(v);
            } else {
                out.writeInt(v);
            }
        }
    }

    static byte[] texts(int firstId, String[] texts) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeShort(firstId);
        out.writeShort(texts.length);
        for (int i = 0; i < texts.length; i++) {
            out.writeUTF(texts[i] == null ? "" : texts[i]);
        }
        return bytes.toByteArray();
    }

    static byte[] png(BufferedImage image) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static BufferedImage flat(int width, int height, int argb) {
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                image.setRGB(x, y, argb);
            }
        }
        return image;
    }

    /** A sprite sheet in the layout FrameSet.load reads, built up part by part. */
    static class Sheet {
        private final ByteArrayOutputStream images = new ByteArrayOutputStream();
        private final ByteArrayOutputStream modules = new ByteArrayOutputStream();
        private final ByteArrayOutputStream frames = new ByteArrayOutputStream();
        private final ByteArrayOutputStream sequences = new ByteArrayOutputStream();
        private int imageCount, moduleCount, frameCount, sequenceCount;
        private byte[] font = new byte[0];

        // palettes[p][c]: colour c of palette p; palette 0 lists the picture's own colours.
        Sheet image(BufferedImage picture, int[][] palettes) throws IOException {
            DataOutputStream out = new DataOutputStream(images);
            byte[] data = png(picture);
            out.writeInt(data.length);
            out.write(data);
            out.writeByte(palettes.length);
            out.writeByte(palettes[0].length);
            for (int[] palette : palettes) {
                for (int colour : palette) {
                    out.writeInt(colour);
                }
            }
            ++imageCount;
            return this;
        }

        Sheet module(int image, int x, int y, int w, int h) throws IOException {
            DataOutputStream out = new DataOutputStream(modules);
            out.writeByte(image);
            out.writeShort(x);
            out.writeShort(y);
            out.writeShort(w);
            out.writeShort(h);
            ++moduleCount;
            return this;
        }

        // parts: module (-1 a bare box), x, y, w, h, flags for each part.
        Sheet frame(int... parts) throws IOException {
            DataOutputStream out = new DataOutputStream(frames);
            out.writeByte(parts.length / 6);
            for (int i = 0; i < parts.length; i++) {
                if (i % 6 == 5) {
                    out.writeByte(parts[i]);
                } else {
                    out.writeShort(parts[i]);
                }
            }
            ++frameCount;
            return this;
        }

        // steps: frame, delay, x, y, flags for each step.
        Sheet sequence(int... steps) throws IOException {
            DataOutputStream out = new DataOutputStream(sequences);
            out.writeByte(steps.length / 5);
            for (int i = 0; i < steps.length; i++) {
                if (i % 5 == 0) {
                    out.writeShort(steps[i]);
                } else if (i % 5 == 1 || i % 5 == 4) {
                    out.writeByte(steps[i]);
                } else {
                    out.writeShort(steps[i]);
                }
            }
            ++sequenceCount;
            return this;
        }

        Sheet font(int lineHeight, int lineGap, int baseline, int spacing) {
            font = new byte[] { (byte) lineHeight, (byte) lineGap, (byte) baseline, (byte) spacing };
            return this;
        }

        byte[] bytes() throws IOException {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(imageCount);
            out.write(images.toByteArray());
            out.writeShort(moduleCount);
            out.write(modules.toByteArray());
            out.writeShort(frameCount);
            out.write(frames.toByteArray());
            out.writeShort(sequenceCount);
            out.write(sequences.toByteArray());
            out.write(font);
            return bytes.toByteArray();
        }
    }

    // ---- The game's data -----------------------------------------------------------------------

    static final int WHITE = 0xFFFFFFFF, YELLOW = 0xFFFFE040, GREY = 0xFF808080, CYAN = 0xFF60E0FF;

    public static void main(String[] args) throws IOException {
        File dir = new File(args.length > 0 ? args[0] : "src/main/resources");
        dir.mkdirs();
        writeTexts(dir);
        writePack(dir, "2", fonts());
        writeSounds(dir);
        writePack(dir, "5", new byte[][] { logo(), digits(), boxes(48, 48, 12, 12, 0xFFC08040),
            boxes(10, 10, 32, 32, 0xFF80A0C0), hudIcons(), ui(), hud(),
            boxes(10, 10, 12, 12, 0xFF80C080), icons(90),
            boxes(10, 10, 12, 12, 0xFFA0E0FF) });
        writePack(dir, "6", new byte[][] { picture(0xFF402060), menu(), menuLayout(), boxes(1, 1, 1, 1, 0),
            array(records()) });
        writeBooths(dir);
        writeMiniGames(dir);
        ImageIO.write(flat(24, 24, 0xFF2060C0), "png", new File(dir, "icon.png"));
        ImageIO.write(flat(30, 14, 0xFFE02020), "png", new File(dir, "new.png"));
    }

    // A sheet of one flat box: frames centred on their origin, each sequence one step of a frame.
    static byte[] boxes(int frames, int sequences, int w, int h, int colour) throws IOException {
        Sheet sheet = new Sheet().image(flat(w, h, colour), new int[][] { { colour } }).module(0, 0, 0, w, h);
        for (int f = 0; f < frames; f++) {
            sheet.frame(0, -w / 2, -h / 2, w, h, 0);
        }
        for (int q = 0; q < sequences; q++) {
            sheet.sequence(q % frames, 1, 0, 0, 0);
        }
        return sheet.bytes();
    }

    // Item icons (/5 entry 8, /17 entry 13): frame and sequence i a 20x20 box standing on its origin,
    // in one of ten colours.
    static byte[] icons(int count) throws IOException {
        int[] colours = { 0xFFE03030, 0xFF30C030, 0xFF3060E0, 0xFFE0E030, 0xFFE030E0, 0xFF30E0E0, 0xFFF09030,
            0xFF9050F0, 0xFFF0F0F0, 0xFF906030 };
        Sheet sheet = new Sheet();
        for (int c = 0; c < colours.length; c++) {
            sheet.image(flat(20, 20, colours[c]), new int[][] { { colours[c] } }).module(c, 0, 0, 20, 20);
        }
        for (int f = 0; f < count; f++) {
            sheet.frame(f % colours.length, -10, -20, 20, 20, 0);
        }
        for (int q = 0; q < count; q++) {
            sheet.sequence(q, 1, 0, 0, 0);
        }
        return sheet.bytes();
    }

    // /18 entry 2, the prize shop's grids. Frames 0 (buy, 4x4) and 5 (owned, 4x14): one part per
    // row, four slots 50 px apart from its x, prizes standing on its y. The parts are bands in the
    // loading screen's colour (state 8 does not clear the screen); 240 wide, so the view never
    // scrolls sideways, and the buy grid 320 high, so it does not scroll at all. Frames 1-4 the tags
    // under a slot: 1 the price, 3 the price selected, 2 the count, 4 the count selected.
    static byte[] shopLayout() throws IOException {
        int band = 0xFF203050;
        Sheet sheet = new Sheet().image(flat(240, 110, band), new int[][] { { band } }).module(0, 0, 0, 240, 70)
            .module(0, 0, 0, 240, 110);
        int[] tags = { 0xFF702020, 0xFF205070, 0xFFA06010, 0xFF2080A0 };
        for (int t = 0; t < 4; t++) {
            sheet.image(flat(40, 20, tags[t]), new int[][] { { tags[t] } }).module(1 + t, 0, 0, 40, 20);
        }
        for (int f = 0; f < 6; f++) {
            if (f == 0 || f == 5) {
                int rows = f == 0 ? 4 : 14;
                int[] parts = new int[6 * rows];
                for (int r = 0; r < rows; r++) {
                    boolean last = r == rows - 1;
                    System.arraycopy(new int[] { last ? 1 : 0, 45, 50 + 70 * r, 240, last ? 110 : 70, 0 }, 0, parts, 6 * r, 6);
                }
                sheet.frame(parts);
            } else {
                // the price is centred 8 px left of the slot, the count on it
                int tag = f == 1 ? 2 : f == 3 ? 3 : f == 2 ? 4 : 5;
                sheet.frame(tag, f % 2 == 1 ? -28 : -20, 6, 40, 20, 0);
            }
        }
        return sheet.sequence(0, 1, 0, 0, 0).bytes();
    }

    // /18 entry 4: a prize's price in tickets by item id; the shop offers ids 0-51 priced above 0
    // and the booth's own prize 52 + booth; the showcase shows owned ids priced 0 or more.
    static int[] prices() {
        int[] prices = new int[87];
        for (int i = 0; i < 87; i++) {
            prices[i] = i >= 10 && i <= 30 ? 10 + 5 * ((i * 7) % 15) : i >= 52 && i <= 56 ? 150 + 50 * (i - 52) : i >= 57 ? 0 : -1;
        }
        prices[16] = 60;
        return prices;
    }

    // Frame 0 a full-screen picture.
    static byte[] picture(int colour) throws IOException {
        return new Sheet().image(flat(240, 320, colour), new int[][] { { colour } }).module(0, 0, 0, 240, 320)
            .frame(0, 0, 0, 240, 320, 0).sequence(0, 1, 0, 0, 0).bytes();
    }

    // /5 entry 0: the logo, centred on its origin.
    static byte[] logo() throws IOException {
        return new Sheet().image(flat(160, 60, 0xFF3070C0), new int[][] { { 0xFF3070C0 } })
            .module(0, 0, 0, 160, 60).frame(0, -80, -30, 160, 60, 0).bytes();
    }

    // /5 entry 5: panel corners 0-3 and edges 4-7, the pointer (sequence 48), page arrows 150/151.
    static byte[] ui() throws IOException {
        Sheet sheet = new Sheet().image(flat(8, 8, 0xFFC0A040), new int[][] { { 0xFFC0A040 } })
            .image(flat(8, 8, YELLOW), new int[][] { { YELLOW } })
            .module(0, 0, 0, 8, 8).module(0, 0, 0, 8, 3).module(0, 0, 0, 3, 8).module(1, 0, 0, 8, 8);
        sheet.frame(0, 0, 0, 8, 8, 0).frame(0, -8, 0, 8, 8, 0).frame(0, 0, -8, 8, 8, 0).frame(0, -8, -8, 8, 8, 0)
            .frame(1, 0, 0, 8, 3, 0).frame(1, 0, -3, 8, 3, 0).frame(2, 0, 0, 3, 8, 0).frame(2, -3, 0, 3, 8, 0)
            .frame(3, -12, -4, 8, 8, 0);
        for (int f = 9; f < 160; f++) {
            if (f == 150 || f == 151) {
                sheet.frame(3, f == 150 ? -45 : 37, -4, 8, 8, 0);
            } else {
                sheet.frame(3, -4, -4, 8, 8, 0);
            }
        }
        for (int q = 0; q < 60; q++) {
            sheet.sequence(q == 48 ? 8 : q == 11 ? 160 : q == 13 ? 161 : 9, 1, 0, 0, 0);
        }
        // Frames 160 and 161 (sequences 11, 13): the shop's ticket counter, drawn at (10, 0), and its
        // flash; at the bottom left, where the shop's layout covers the screen.
        sheet.image(flat(16, 10, 0xFFE04040), new int[][] { { 0xFFE04040 } }).image(flat(16, 10, WHITE), new int[][] { { WHITE } })
            .module(2, 0, 0, 16, 10).module(3, 0, 0, 16, 10).frame(4, 12, 294, 16, 10, 0).frame(5, 12, 294, 16, 10, 0);
        return sheet.bytes();
    }

    // /5 entry 6: frame 30 the backdrop, frame 2 the loading bar's frame, sequence 2 the bar filling.
    static byte[] hud() throws IOException {
        Sheet sheet = new Sheet().image(flat(240, 320, 0xFF203050), new int[][] { { 0xFF203050 } })
            .image(flat(200, 8, 0xFF40C060), new int[][] { { 0xFF40C060 } })
            .image(flat(204, 12, GREY), new int[][] { { GREY } })
            .module(0, 0, 0, 240, 320).module(2, 0, 0, 204, 12);
        for (int k = 1; k <= 10; k++) {
            sheet.module(1, 0, 0, 20 * k, 8);
        }
        for (int f = 0; f < 41; f++) {
            if (f == 30) {
                sheet.frame(0, 0, 0, 240, 320, 0);
            } else if (f == 2) {
                sheet.frame(1, 18, 2, 204, 12, 0);
            } else if (f > 30) {
                sheet.frame(f - 29, 20, 4, 20 * (f - 30), 8, 0);
            } else {
                sheet.frame(-1, 0, 0, 0, 0, 0);
            }
        }
        for (int q = 0; q < 3; q++) {
            if (q == 2) {
                sheet.sequence(31, 2, 0, 0, 0, 32, 2, 0, 0, 0, 33, 2, 0, 0, 0, 34, 2, 0, 0, 0, 35, 2, 0, 0, 0,
                    36, 2, 0, 0, 0, 37, 2, 0, 0, 0, 38, 2, 0, 0, 0, 39, 2, 0, 0, 0, 40, 2, 0, 0, 0);
            } else {
                sheet.sequence(30, 1, 0, 0, 0);
            }
        }
        return sheet.bytes();
    }

    // /6 entry 1: frame 36 the menu backdrop, 37 its header; sequences move the bar to a row.
    static byte[] menu() throws IOException {
        Sheet sheet = new Sheet().image(flat(240, 320, 0xFF301848), new int[][] { { 0xFF301848 } })
            .image(flat(240, 90, 0xFF603090), new int[][] { { 0xFF603090 } })
            .image(flat(200, 24, 0xFF8050B0), new int[][] { { 0xFF8050B0 } })
            .module(0, 0, 0, 240, 320).module(1, 0, 0, 240, 90).module(2, 0, 0, 200, 24);
        for (int f = 0; f < 42; f++) {
            // frame 41 (full screen too) the name entry's backdrop
            boolean full = f == 36 || f == 41;
            sheet.frame(full ? 0 : f == 37 ? 1 : 2, 0, 0, full || f == 37 ? 240 : 200, full ? 320 : f == 37 ? 90 : 24, 0);
        }
        return rowSequences(sheet, 38).bytes();
    }

    // /6 entry 2: the menu rows as bare boxes, frame 8 + 3 * row; sequences as in entry 1.
    static byte[] menuLayout() throws IOException {
        Sheet sheet = new Sheet().image(flat(1, 1, 0), new int[][] { { 0 } });
        for (int f = 0; f < 38; f++) {
            int row = (f - 8) / 3;
            sheet.frame(-1, 20, 96 + 28 * row, f >= 8 && (f - 8) % 3 == 0 ? 200 : 0, 24, 0);
        }
        return rowSequences(sheet, 0).bytes();
    }

    // Sequence 1 + r (down to row r) and 9 + r (up to row r) end on frame at row r.
    static Sheet rowSequences(Sheet sheet, int frame) throws IOException {
        for (int q = 0; q < 15; q++) {
            int row = q < 8 ? Math.max(q - 1, 0) : q - 9;
            int y = 96 + 28 * row;
            sheet.sequence(frame, 1, 20, y + (q < 8 ? -6 : 6), 0, frame, 1, 20, y, 0);
        }
        return sheet;
    }

    // /6 entry 4: per stage, 14 modes of five {name id, value} pairs, best first.
    static int[][] records() {
        int[][] table = new int[6][140];
        for (int stage = 0; stage < 6; stage++) {
            for (int i = 0; i < 70; i++) {
                table[stage][2 * i] = 1 + i % 5;
                table[stage][2 * i + 1] = 50 * (5 - i % 5);
            }
        }
        return table;
    }

    // ---- The two mini-games: /24 the throwing game (LevelScreen), /28 the hook game ------------

    static void writeMiniGames(File dir) throws IOException {
        writePack(dir, "24", throwingGame());
        writePack(dir, "28", hookGame());
    }

    // /24 rows: the anchor line of row r (frames 2-5 of entry 0) and the size of its pieces.
    static final int[] RAIL_Y = { 72, 132, 192, 252 }, PIECE = { 14, 16, 18, 20 };

    static byte[][] throwingGame() throws IOException {
        // Entry 0: frame 0 the backdrop, part 1 the aim area, then the four rails; frame 1 empty;
        // frames 2-5 part 0 the rails; sequences 1-3 (empty frame) time the end of a stage, the
        // start of play and the idle loop.
        Sheet stand = new Sheet().image(flat(240, 320, 0xFF283850), new int[][] { { 0xFF283850 } })
            .image(flat(220, 4, 0xFF805030), new int[][] { { 0xFF805030 } })
            .module(0, 0, 0, 240, 320).module(1, 0, 0, 220, 4);
        int[] backdrop = new int[6 * 6];
        System.arraycopy(new int[] { 0, 0, 0, 240, 320, 0, -1, 20, 20, 200, 180, 0 }, 0, backdrop, 0, 12);
        for (int r = 0; r < 4; r++) {
            System.arraycopy(new int[] { 1, 10, RAIL_Y[r], 220, 4, 0 }, 0, backdrop, 12 + 6 * r, 6);
        }
        stand.frame(backdrop).frame();
        for (int r = 0; r < 4; r++) {
            stand.frame(-1, 10, RAIL_Y[r], 220, 4, 0);
        }
        stand.sequence(1, 1, 0, 0, 0).sequence(1, 15, 0, 0, 0).sequence(1, 10, 0, 0, 0).sequence(1, 1, 0, 0, 0);
        // Entry 1: the ring (palettes: 0 normal, 1 the bonus stage, 2 blink), the crosshair, the
        // thrower's hand, the marks a throw leaves, the title art (frame 11).
        Sheet ring = new Sheet().image(flat(12, 12, 0xFFFF8020), new int[][] { { 0xFFFF8020 }, { 0xFFE02020 }, { 0xFFFFFF80 } })
            .image(flat(14, 14, WHITE), new int[][] { { WHITE } }).image(flat(8, 8, 0xFF202020), new int[][] { { 0xFF202020 } })
            .image(flat(4, 4, GREY), new int[][] { { GREY } }).image(flat(8, 6, 0xFFE0B080), new int[][] { { 0xFFE0B080 } })
            .image(flat(64, 32, 0xFFFF8020), new int[][] { { 0xFFFF8020 } })
            .module(0, 0, 0, 12, 12).module(1, 0, 0, 14, 2).module(1, 0, 0, 2, 14).module(2, 0, 0, 8, 8)
            .module(3, 0, 0, 4, 4).module(4, 0, 0, 8, 6).module(5, 0, 0, 64, 32);
        ring.frame(0, -6, -6, 12, 12, 0).frame(1, -7, -1, 14, 2, 0, 2, -1, -7, 2, 14, 0)
            .frame(0, -6, -16, 12, 12, 0, 5, -4, -3, 8, 6, 0).frame(5, -4, -3, 8, 6, 0).frame(0, -6, -6, 12, 12, 0)
            .frame().frame(-1, 0, 0, 1, 1, 0).frame(3, -4, -4, 8, 8, 0).frame(4, -2, -2, 4, 4, 0).frame().frame()
            .frame(6, -32, -16, 64, 32, 0);
        ring.sequence(2, 2, 0, 0, 0, 3, 2, 0, 0, 0).sequence(1, 1, 0, 0, 0).sequence(0, 1, 0, 0, 0)
            .sequence(4, 1, 0, 0, 0).sequence(5, 1, 0, 0, 0);
        // Entry 2: pieces of rows 0-3 (bottom centre on the point; palette = piecePalettes, one colour a
        // row), the hit animation (sequence 0), the pole base (frame 9), the aim highlights 11-14.
        int[] colours = { 0xFFE04040, 0xFF4080E0, 0xFF40C040, 0xFFE0C040 };
        Sheet pieces = new Sheet().image(flat(20, 20, colours[0]), new int[][] { { colours[0] }, { colours[1] }, { colours[2] }, { colours[3] } })
            .image(flat(24, 24, WHITE), new int[][] { { WHITE } }).image(flat(8, 6, 0xFF503018), new int[][] { { 0xFF503018 } });
        for (int r = 0; r < 4; r++) {
            pieces.module(0, 0, 0, PIECE[r], PIECE[r]).module(1, 0, 0, PIECE[r] + 4, 2).module(1, 0, 0, 2, PIECE[r] + 4);
        }
        pieces.module(0, 0, 0, 10, 10).module(0, 0, 0, 6, 6).module(2, 0, 0, 8, 6);
        for (int r = 0; r < 4; r++) {
            pieces.frame(3 * r, -PIECE[r] / 2, -PIECE[r], PIECE[r], PIECE[r], 0);
        }
        pieces.frame(12, -5, -14, 10, 10, 0).frame(13, -3, -18, 6, 6, 0).frame().frame().frame()
            .frame(14, -4, -6, 8, 6, 0).frame();
        for (int r = 0; r < 4; r++) {
            int s = PIECE[r], x = -s / 2 - 2, y = -s - 2;
            pieces.frame(3 * r + 1, x, y, s + 4, 2, 0, 3 * r + 1, x, 0, s + 4, 2, 0, 3 * r + 2, x, y, 2, s + 4, 0,
                3 * r + 2, s / 2, y, 2, s + 4, 0);
        }
        pieces.sequence(4, 2, 0, 0, 0, 5, 2, 0, 0, 0, 6, 2, 0, 0, 0);
        // Entry 3: the banner of the bonus stage (sequence 0, played once).
        BufferedImage banner = flat(200, 40, 0xFFFFE040);
        Graphics2D g = banner.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(Font.SANS_SERIF, Font.BOLD, 18));
        g.setColor(new java.awt.Color(0xFF802000, true));
        g.drawString("BONUS THROW", 42, 27);
        byte[] bonus = new Sheet().image(banner, new int[][] { { 0xFFFFE040 } }).module(0, 0, 0, 200, 40)
            .frame(0, 20, 140, 200, 40, 0).sequence(0, 30, 0, 0, 0).bytes();
        int[][] frameIds = new int[4][4];
        for (int r = 0; r < 4; r++) {
            java.util.Arrays.fill(frameIds[r], r);
        }
        // Entries 5-12: swing speeds per stage and row, stage 1's early-return rows, pieces per row
        // (1-4), points per row, palettes per piece, the early-return time, the score stage 2
        // needs, the rank table.
        return new byte[][] { stand.bytes(), ring.bytes(), pieces.bytes(), bonus, array(new int[] { 0 }),
            array(new int[][] { { 1, 1, 1, 2 }, { 1, 2, 2, 2 }, { 2, 2, 2, 3 } }),
            array(new int[][] { { 0, 0, 0, 0 }, { 1, 0, 1, 0 } }),
            array(new int[][] { { 2, 2, 3, 3 }, { 3, 3, 3, 3 }, { 4, 4, 4, 4 } }), array(new int[] { 50, 30, 20, 10 }),
            array(frameIds), array(new int[] { 0, 60 }), array(new int[] { 100 }), array(new int[] { 60, 150, 250, 400 }) };
    }

    static byte[][] hookGame() throws IOException {
        // Entry 0: frame 0 parts 0-1 the lanes' bands (target y), part 2 the hook's playfield, then
        // the backdrop and two shelves; frames 1-2 the rails in front of the lanes; frame 3 the 36
        // shelf places (part n = place n, bottom centre), in the order drawShots reads them.
        Sheet booth = new Sheet().image(flat(240, 320, 0xFF203040), new int[][] { { 0xFF203040 } })
            .image(flat(240, 7, 0xFF604020), new int[][] { { 0xFF604020 } })
            .image(flat(240, 4, 0xFF806040), new int[][] { { 0xFF806040 } })
            .module(0, 0, 0, 240, 320).module(1, 0, 0, 240, 7).module(2, 0, 0, 240, 4);
        booth.frame(-1, 0, 140, 240, 25, 0, -1, 0, 185, 240, 20, 0, -1, 20, 40, 200, 80, 0, 0, 0, 0, 240, 320, 0,
            2, 0, 262, 240, 4, 0, 2, 0, 290, 240, 4, 0);
        booth.frame(1, 0, 160, 240, 7, 0).frame(1, 0, 203, 240, 7, 0);
        int[] places = new int[36 * 6];
        for (int s = 0; s < 36; s++) {
            int x = 14 + 80 * (s / 12) + 12 * (s % 6), bottom = s % 12 < 6 ? 290 : 262;
            System.arraycopy(new int[] { -1, x - 5, bottom - 12, 10, 12, 0 }, 0, places, 6 * s, 6);
        }
        booth.frame(places).sequence(0, 1, 0, 0, 0);
        // Entry 1: the hook's reel; every frame has part 0 the line's start and part 1 the clip of
        // a reeled-in target; frame 5 the hook at the line's end. Palette 1 blinks.
        Sheet reel = new Sheet().image(flat(30, 14, 0xFF6080A0), new int[][] { { 0xFF6080A0 }, { WHITE } })
            .image(flat(6, 6, YELLOW), new int[][] { { YELLOW } }).module(0, 0, 0, 30, 14).module(1, 0, 0, 6, 6);
        for (int f = 0; f < 5; f++) {
            reel.frame(-1, 0, 0, 1, 1, 0, -1, -40, -10, 80, 120, 0, 0, -15, f == 1 ? -18 : f == 2 ? -11 : -14, 30, 14, 0);
        }
        reel.frame(1, -3, -3, 6, 6, 0);
        reel.sequence(0, 1, 0, 0, 0).sequence(0, 1, 0, 0, 0).sequence(1, 3, 0, 0, 0, 2, 3, 0, 0, 0, 0, 3, 0, 0, 0)
            .sequence(0, 1, 0, 0, 0).sequence(0, 1, 0, 0, 0);
        // Entry 2: targets (kind 0 palettes 0-1, kind 1 palettes 2-3; part 0 the grab box, clear of
        // the bottom centre so that a target let go at the hook's end is not hooked again), their
        // walk (2-9 kind 1, 11-18 kind 0), held (19-26, 27-34) and caught (37, 41) animations, the
        // shelf prizes (frames 6, 14), the flash (sequence 0), the latch (43), the aim mark (frame
        // 42) and the title art (frame 43).
        Sheet targets = new Sheet().image(flat(16, 20, 0xFFE08040), new int[][] { { 0xFFE08040 }, { 0xFFE060C0 }, { 0xFF60C060 }, { 0xFF60C0E0 } })
            .image(flat(22, 26, WHITE), new int[][] { { WHITE } }).image(flat(28, 30, YELLOW), new int[][] { { YELLOW } })
            .image(flat(4, 4, 0xFFFF2020), new int[][] { { 0xFFFF2020 } }).image(flat(80, 30, 0xFF60C060), new int[][] { { 0xFF60C060 } })
            .module(0, 0, 0, 14, 14).module(0, 0, 0, 16, 20).module(0, 0, 0, 12, 12).module(0, 0, 0, 8, 8)
            .module(0, 0, 0, 10, 12).module(0, 0, 0, 10, 10).module(1, 0, 0, 22, 26).module(2, 0, 0, 28, 30)
            .module(3, 0, 0, 4, 4).module(4, 0, 0, 80, 30);
        for (int f = 0; f < 44; f++) {
            switch (f) {
                case 0: targets.frame(-1, -7, -14, 14, 10, 0, 0, -7, -14, 14, 14, 0); break;
                case 1: targets.frame(-1, -8, -20, 16, 16, 0, 1, -8, -20, 16, 20, 0); break;
                case 2: targets.frame(-1, -7, -16, 14, 10, 0, 0, -7, -16, 14, 14, 0); break;
                case 3: targets.frame(-1, -8, -22, 16, 16, 0, 1, -8, -22, 16, 20, 0); break;
                case 4: targets.frame(2, -6, -12, 12, 12, 0); break;
                case 5: targets.frame(3, -4, -8, 8, 8, 0); break;
                case 6: targets.frame(4, -5, -12, 10, 12, 0); break;
                case 14: targets.frame(5, -5, -10, 10, 10, 0); break;
                case 40: targets.frame(7, -14, -25, 28, 30, 0); break;
                case 41: targets.frame(6, -11, -23, 22, 26, 0); break;
                case 42: targets.frame(8, -2, -2, 4, 4, 0); break;
                case 43: targets.frame(9, -40, -15, 80, 30, 0); break;
                default: targets.frame(); break;
            }
        }
        for (int q = 0; q < 44; q++) {
            if (q == 0) {
                targets.sequence(41, 3, 0, 0, 0, 7, 3, 0, 0, 0);
            } else if (q == 37 || q == 41) {
                targets.sequence(q == 37 ? 1 : 0, 3, 0, 0, 0, 4, 3, 0, 0, 0, 5, 3, 0, 0, 0, q == 37 ? 6 : 14, 3, 0, 0, 0);
            } else if (q == 43) {
                targets.sequence(40, 2, 0, 0, 0, 7, 2, 0, 0, 0, 40, 2, 0, 0, 0);
            } else if (q >= 2 && q <= 9 || q >= 19 && q <= 26) {
                targets.sequence(q <= 9 && q % 2 == 1 ? 3 : 1, 1, 0, 0, 0);
            } else {
                targets.sequence(q >= 11 && q <= 18 && q % 2 == 1 ? 2 : 0, 1, 0, 0, 0);
            }
        }
        // Entry 4: the lanes' grounds (sequence n, frame n: its top is the lane's clip top);
        // entry 5 the hook's shadow on them (translucent).
        byte[] lanes = new Sheet().image(flat(240, 48, 0xFF405030), new int[][] { { 0xFF405030 } })
            .image(flat(240, 48, 0xFF504030), new int[][] { { 0xFF504030 } }).module(0, 0, 0, 240, 42).module(1, 0, 0, 240, 48)
            .frame(0, 0, 120, 240, 42, 0).frame(1, 0, 162, 240, 48, 0).sequence(0, 1, 0, 0, 0).sequence(1, 1, 0, 0, 0).bytes();
        byte[] shadow = new Sheet().image(flat(16, 4, 0xFF000000), new int[][] { { 0xFF000000 } }).module(0, 0, 0, 16, 4)
            .module(0, 0, 0, 6, 3).frame(0, -8, 50, 16, 4, 0).frame().frame(1, -3, 70, 6, 3, 0).sequence(0, 1, 0, 0, 0).bytes();
        // Entry 7 the rank table; entry 8 the difficulty table, one row: round length (units of 20
        // ticks), -, kind 1 chance (%), -, points kind 1 and 0, x speed and y drift kind 1 and 0
        // (8.8 per tick), walk step time range.
        return new byte[][] { booth.bytes(), reel.bytes(), targets.bytes(), boxes(1, 1, 4, 4, GREY), lanes, shadow,
            array(new int[] { 0 }), array(new int[] { 100, 250, 450, 700 }),
            array(new short[][] { { 40, 0, 30, 0, 50, 20, 512, 32, 384, 48, 8, 20 } }) };
    }

    // ---- Free mode: the world map (state 9) and the six booths (state 6) ----------------------

    // Little-endian fields, as WorldMap and the quest loader read them.
    static class Bytes {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();

        Bytes b(int... values) {
            for (int v : values) {
                out.write(v);
            }
            return this;
        }

        Bytes s(int... values) {
            for (int v : values) {
                out.write(v);
                out.write(v >> 8);
            }
            return this;
        }

        Bytes i(int v) {
            return s(v, v >> 16);
        }
    }

    // Booths on the map: two rows of three (levelLinks), booth i at column BOOTH_COLUMN[i].
    static final int[] BOOTH_COLUMN = { 0, 1, 0, 2, 2, 1 }, BOOTH_ROW = { 0, 0, 1, 0, 1, 1 };
    static final int[] BOOTH_COLOUR = { 0xFFC04040, 0xFF40A040, 0xFF4060C0, 0xFFC0A020, 0xFFA040C0, 0xFF40A0A0 };
    static final int TILE = 16, COLUMNS = 20, ROWS = 28;

    static void writeBooths(File dir) throws IOException {
        Sheet map = new Sheet().image(worldMapPicture(), new int[][] { { 0xFF305020 } }).module(0, 0, 0, 240, 320)
            .image(flat(64, 4, YELLOW), new int[][] { { YELLOW } }).module(1, 0, 0, 64, 4)
            .image(flat(4, 70, YELLOW), new int[][] { { YELLOW } }).module(2, 0, 0, 4, 70);
        for (int f = 0; f < 16; f++) {
            if (f == 0) {
                map.frame(0, 0, 0, 240, 320, 0);
            } else if (f >= 3 && f <= 8) {
                int x = 10 + 78 * BOOTH_COLUMN[f - 3], y = 80 + 110 * BOOTH_ROW[f - 3];
                map.frame(1, x, y - 4, 64, 4, 0, 1, x, y + 70, 64, 4, 0, 2, x - 4, y, 4, 70, 0, 2, x + 64, y, 4, 70, 0);
            } else if (f == 14 || f == 15) {
                int[] parts = new int[36];
                for (int i = 0; i < 6; i++) {
                    int x = 10 + 78 * BOOTH_COLUMN[i], y = 80 + 110 * BOOTH_ROW[i];
                    int[] part = f == 14 ? new int[] { -1, x, y, 64, 70, 0 } : new int[] { -1, x + 22, y + 52, 20, 10, 0 };
                    System.arraycopy(part, 0, parts, 6 * i, 6);
                }
                map.frame(parts);
            } else {
                map.frame(-1, 0, 0, 0, 0, 0);
            }
        }
        for (int q = 0; q < 9; q++) {
            map.sequence(q >= 3 ? q : 1, 1, 0, 0, 0);
        }
        writePack(dir, "7", new byte[][] { map.bytes() });
        writePack(dir, "8", new byte[][] { new Sheet().image(flat(200, 30, GREY), new int[][] { { GREY } })
            .module(0, 0, 0, 200, 30).frame(0, -100, -15, 200, 30, 0, -1, -100, -15, 200, 30, 0).sequence(0, 1, 0, 0, 0).bytes() });
        byte[][] tiles = new byte[5][], attributes = new byte[5][], art = new byte[13][];
        for (int level = 0; level < 5; level++) {
            tiles[level] = new Sheet().image(flat(TILE, TILE, dim(BOOTH_COLOUR[level])), new int[][] { { dim(BOOTH_COLOUR[level]) } })
                .image(flat(TILE, TILE, 0xFF503020), new int[][] { { 0xFF503020 } })
                .image(flat(TILE, TILE, 0xFFB0A080), new int[][] { { 0xFFB0A080 } })
                .module(0, 0, 0, TILE, TILE).module(1, 0, 0, TILE, TILE).module(2, 0, 0, TILE, TILE)
                .frame(0, 0, 0, TILE, TILE, 0).bytes();
            attributes[level] = new byte[] { 0, 16, 0 };
            art[level] = object(32, 28, BOOTH_COLOUR[level]);
        }
        writePack(dir, "9", tiles);
        writePack(dir, "10", attributes);
        art[12] = new Sheet().image(flat(16, 5, 0xFF202020), new int[][] { { 0xFF202020 } })
            .image(flat(16, 5, 0xFF802020), new int[][] { { 0xFF802020 } }).module(0, 0, 0, 16, 5).module(1, 0, 0, 16, 5)
            .frame(0, -8, -3, 16, 5, 0).frame(1, -8, -3, 16, 5, 0).sequence(0, 1, 0, 0, 0).bytes();
        writePack(dir, "11", fill(art));
        writePack(dir, "12", fill(new byte[][] { null, null, null, null, null, null, character(0xFF3060E0) }));
        writePack(dir, "13", fill(new byte[][] { null, null, null, null, null, null, null, null, character(0xFFE060A0) }));
        writePack(dir, "14", fill(new byte[][] { null, null, null, null, null, object(28, 24, 0xFFE0C040) }));
        writePack(dir, "15", fill(new byte[][] { null, null, null, null, null, null, null, null, null, null,
            object(24, 16, 0xFF806040), object(16, 16, 0xFF60A060) }));
        writePack(dir, "16", fill(new byte[][] { null, null, null, null, null, null, null, character(0xFFE08030), null,
            character(0xFF30B050, 47) }));
        byte[][] more = new byte[13 + 2][];
        more[13] = icons(72); // items 63-86 are its sequences 48-71
        more[14] = nodes();
        writePack(dir, "17", fill(more));
        writePack(dir, "18", fill(new byte[][] { object(24, 32, 0xFF8060C0), picture(0xFF402818), shopLayout(), null,
            array(prices()) }));
        byte[][] layers = new byte[15 + 3 * 6][], objects = new byte[12][], scripts = new byte[12][];
        // The story chapters 0-4 (state 13, levelIndex): one screen of tile 0, entries 3 * chapter.
        for (int i = 0; i < 15; i += 3) {
            layers[i] = new Bytes().s(15, 20).out.toByteArray();
            layers[i + 1] = layers[i + 2] = new byte[15 * 20];
        }
        for (int i = 0; i < 12; i++) {
            objects[i] = i < 5 ? chapterObjects(i) : new byte[0];
            scripts[i] = new byte[] { 0 };
        }
        Bytes quests = new Bytes();
        for (int level = 0; level < 6; level++) {
            byte[] cells = new byte[COLUMNS * ROWS];
            for (int row = 0; row < ROWS; row++) {
                for (int column = 0; column < COLUMNS; column++) {
                    boolean wall = row < 2 || row == ROWS - 1 || column == 0 || column == COLUMNS - 1
                        || row == 11 && column >= 4 && column < 12;
                    cells[row * COLUMNS + column] = (byte) (wall ? 1 : column == 9 || column == 10 ? 2 : 0);
                }
            }
            layers[15 + 3 * level] = new Bytes().s(COLUMNS, ROWS).out.toByteArray();
            layers[16 + 3 * level] = cells;
            layers[17 + 3 * level] = new byte[COLUMNS * ROWS];
            objects[5 + level] = boothObjects(level);
            scripts[5 + level] = boothScripts(level);
            // Quest `level`: offered by the barker (2), its task is to talk to the helper (8), then
            // back to the barker for 50 tickets. Task 100 + level.
            quests.b(71).s(level, 0, 0, 1, level, 2, 40, level, 2, 42, 0, 50, 100 + level, -1, -1, -1, -1, -1);
            quests.b(70).s(100 + level, 370 + level, 4, 99, 99, 0, 0, 0, 0, 0, 0, level, 8, 41, 0);
        }
        writePack(dir, "44", layers);
        writePack(dir, "45", objects);
        writePack(dir, "46", scripts);
        writePack(dir, "47", new byte[][] { quests.out.toByteArray() });
    }

    // Booth `level`'s objects (/45): type, id, x, y, an unused byte, then the type's fields.
    static byte[] boothObjects(int level) {
        Bytes o = new Bytes();
        int art = level == 5 ? 4 : level;
        o.b(1).s(1, 160, 380).b(0, 0).s(4).b(2).s(4).i(0).b(0).s(-1, 512);                      // player, facing up
        o.b(3).s(2, 80, 140).b(0, 1).s(5).i(0).b(0).s(340, 346 + level, 30, 256).b(0, 0);       // barker, on route 30
        o.b(21).s(30, 0, 0).b(0).s(31, 32, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1).b(1).s(30); // ping-pong, wait 30
        o.b(20).s(31, 40, 120).b(0).s(32, 32).b(0);                                          // waypoints
        o.b(20).s(32, 248, 120).b(0).s(32, 32).b(0);
        o.b(3).s(8, 260, 64).b(0, 3).s(38).i(0).b(0).s(341, 352 + level, -1, 0).b(0, 1);         // helper, standing
        o.b(7).s(3, 250, 300).b(0, 0, 10 + level).i(0).b(0).s(10 + level).b(0).s(-1, 1);                  // pickup
        o.b(4).s(4, 240, 220).b(0, 0, 0).i(0).b(0).s(16, 60);                                    // map shop: item 16, 60 tickets
        o.b(0).s(5, 64, 260).b(0, art, 0).i(0).b(0, 1 + level % 2, 10);                          // game tent door, 10 tickets
        o.b(2).s(6, 120, 300).b(0, 0, 0).i(0).b(0);                                              // crate
        o.b(6).s(9, 288, 340).b(0, art, 0).i(0).b(0);                                            // prize shop stand
        if (level == 5) {
            o.b(5).s(10, 40, 380).b(0, 0, 0).i(0).b(0);                                          // showcase of owned prizes
        }
        o.b(20).s(7, 128, 420).b(0).s(64, 24).b(4);                                              // exit zone
        return o.out.toByteArray();
    }

    // Booth `level`'s scripts (/46): paths 40 (start the quest), 41 (its task), 42 (finish it),
    // and in the tutorial booth 4 path 78, which the first launch plays.
    static byte[] boothScripts(int level) {
        Bytes head = new Bytes(), steps = new Bytes();
        int count = 3;
        // Sprite steps (op 2) on the barker (2) or the helper (8); command 201 changes what the
        // sprite says, 126 shows it. A later keyframe waits until the dialog is closed.
        steps.b(2, 0).s(2, 1).s(0).b(3).b(110, level, 201).s(358 + level).b(126).s(2);
        steps.b(2, 0).s(8, 1).s(0).b(3).b(117).s(100 + level).b(201).s(364 + level).b(126).s(8);
        steps.b(2, 0).s(2, 2).s(0).b(3).b(114, 113, 201).s(376 + level).s(1);
        if (level == 4) {
            steps.b(1).b(118, 3, 0);
        } else {
            steps.b(1).b(126).s(2);
        }
        head.s(40).b(1).s(41).b(1).s(42).b(1);
        if (level == 4) {
            // The tutorial: booth 3 locked until its quest is done, the other quests offered,
            // not played again.
            steps.b(0, 0).s(1).s(0).b(9).b(118, 3, 1, 111, 1, 111, 2, 111, 3, 111, 4, 111, 5, 128, 0)
                .b(121, 0).s(-1).b(126).s(2);
            head.s(78).b(1);
            count++;
        }
        return new Bytes().b(count).b(toArray(head)).b(toArray(steps)).out.toByteArray();
    }

    // /17 entry 14: the chapters' nodes and markers, 12x12 boxes centred on their point; sequence
    // 0 not reached, 1 + chapter reached.
    static byte[] nodes() throws IOException {
        Sheet sheet = new Sheet();
        for (int c = 0; c < 6; c++) {
            int colour = c == 0 ? GREY : BOOTH_COLOUR[c - 1];
            sheet.image(flat(12, 12, colour), new int[][] { { colour } }).module(c, 0, 0, 12, 12)
                .frame(c, -6, -6, 12, 12, 0).sequence(c, 1, 0, 0, 0);
        }
        return sheet.bytes();
    }

    // Chapter c's overworld (/45 entry c): nodes 1-4 (type 12) each under its spot 11-14 (type
    // 11, an icon of /17 entry 13: sequence 2 closed, 3 open), node 5 the way on to chapter c + 1
    // and node 6 the way back, both arriving at node 3; marker 20 lights when spot 14 opens.
    // Spot 13 opens spot 14 (rank 1, hard mode 2), spot 14 the next chapter's spot 13 and after
    // the last chapter record 0 of category 5 (hard mode). Spots give mini-game 1 or 2.
    static byte[] chapterObjects(int c) {
        Bytes o = new Bytes();
        o.b(1).s(99, 120, 210).b(0, 0).s(4).b(2).s(4).i(0).b(1).s(-1, 768);                    // player
        int[][] nodes = { { 40, 110 }, { 120, 110 }, { 120, 210 }, { 200, 110 } };
        int on = c < 4 ? 5 : -1, back = c > 0 ? 6 : -1;
        int[][] links = { { -1, back, -1, 2 }, { -1, 3, 1, 4 }, { 2, -1, back, on }, { -1, on, 2, -1 } };
        for (int n = 1; n <= 4; n++) {
            int x = nodes[n - 1][0], y = nodes[n - 1][1];
            // nodes 3 and 4 point at the way on (right, down) once it is open
            int hint = on == -1 || n < 3 ? -1 : n == 3 ? 3 : 1;
            o.b(12).s(n, x, y).b(0, 0, 0).i(0).b(0, c).s(10 + n).s(links[n - 1]).b(hint, hint == -1 ? -1 : c + 1);
            int trophyLevel = n == 3 ? c : n == 4 ? c + 1 : c, trophySlot = n == 3 ? 14 : n == 4 ? (c < 4 ? 13 : 0) : 10 + n;
            o.b(11).s(10 + n, x, y - 10).b(0, 0, 2).i(0).b(0, n == 4 ? 1 : 0, 1 + (n + c) % 2, 1, 2, 1, trophyLevel)
                .s(trophySlot, 0, 0, 0);
        }
        if (on != -1) {
            o.b(12).s(5, 200, 210).b(0, 0, 0).i(0).b(0, c + 1).s(13, 3, -1, -1, -1).b(-1, -1);
        }
        if (back != -1) {
            o.b(12).s(6, 40, 210).b(0, 0, 0).i(0).b(0, c - 1).s(13, 3, -1, -1, -1).b(-1, -1);
        }
        o.b(13).s(20, 160, 110).b(0, 0, 0).i(0).b(0, c).s(14);                                  // marker
        return o.out.toByteArray();
    }

    static int[] toArray(Bytes bytes) {
        byte[] data = bytes.out.toByteArray();
        int[] values = new int[data.length];
        for (int i = 0; i < data.length; i++) {
            values[i] = data[i];
        }
        return values;
    }

    // A map object: part 0 its solid base, part 1 the box the player must touch (reaching the tile
    // below the base, where a player walking up stops), part 2 the picture.
    static byte[] object(int w, int h, int colour) throws IOException {
        return new Sheet().image(flat(w, h, colour), new int[][] { { colour } }).module(0, 0, 0, w, h)
            .frame(-1, -w / 2, -8, w, 8, 0, -1, -w / 2 - 6, -12, w + 12, 44, 0, 0, -w / 2, -h, w, h, 0)
            .sequence(0, 1, 0, 0, 0).bytes();
    }

    // A character: facing up, down, left, right (quadrants 0-3), a white mark on the side it faces.
    // Sequence s plays direction (s % 33) % 4: walking (two steps) below 4, standing otherwise.
    static byte[] character(int colour) throws IOException {
        return character(colour, 8);
    }

    // Frames 8 on (up to frames) plain boxes: /16 entry 9's frames 42-46 are the chapters' icons.
    static byte[] character(int colour, int frames) throws IOException {
        Sheet sheet = new Sheet().image(flat(16, 24, colour), new int[][] { { colour } })
            .image(flat(6, 6, WHITE), new int[][] { { WHITE } }).module(0, 0, 0, 16, 24).module(1, 0, 0, 6, 6);
        int[][] marks = { { -3, -24 }, { -3, -8 }, { -8, -18 }, { 2, -18 } };
        for (int d = 0; d < 8; d++) {
            int bob = d >= 4 ? -2 : 0;
            sheet.frame(-1, -6, -4, 12, 4, 0, -1, -14, -16, 28, 24, 0, 0, -8, -24 + bob, 16, 24, 0,
                1, marks[d % 4][0], marks[d % 4][1] + bob, 6, 6, 0);
        }
        for (int f = 8; f < frames; f++) {
            sheet.frame(0, -8, -24, 16, 24, 0);
        }
        for (int q = 0; q < 99; q++) {
            int d = q % 33 % 4;
            if (q % 33 < 4) {
                sheet.sequence(d, 3, 0, 0, 0, d + 4, 3, 0, 0, 0);
            } else {
                sheet.sequence(d, 1, 0, 0, 0);
            }
        }
        return sheet.bytes();
    }

    static byte[][] fill(byte[][] entries) throws IOException {
        for (int i = 0; i < entries.length; i++) {
            if (entries[i] == null) {
                entries[i] = boxes(2, 2, 12, 12, GREY);
            }
        }
        return entries;
    }

    static int dim(int colour) {
        return 0xFF000000 | (colour >> 1 & 0x7F7F7F) + 0x202020;
    }

    // The map backdrop: grass, paths, and each booth a coloured tent.
    static BufferedImage worldMapPicture() {
        BufferedImage image = flat(240, 320, 0xFF305020);
        Graphics2D g = image.createGraphics();
        g.setColor(new java.awt.Color(0xFFB0A080, true));
        g.fillRect(20, 140, 200, 12);
        g.fillRect(20, 250, 200, 12);
        g.fillRect(36, 110, 12, 150);
        g.fillRect(114, 110, 12, 150);
        g.fillRect(192, 110, 12, 150);
        for (int i = 0; i < 6; i++) {
            g.setColor(new java.awt.Color(BOOTH_COLOUR[i], true));
            g.fillRect(10 + 78 * BOOTH_COLUMN[i], 80 + 110 * BOOTH_ROW[i], 64, 70);
        }
        return image;
    }

    // /5 entry 4: the mini-games' icons, boxes; frame 2 (sequence 3, the aim mark) a hollow square,
    // frame 3 (sequence 1, the fire hint) the 5 key.
    static byte[] hudIcons() throws IOException {
        BufferedImage key = flat(12, 12, YELLOW);
        Graphics2D g = key.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(new Font(Font.MONOSPACED, Font.BOLD, 12));
        g.setColor(java.awt.Color.BLACK);
        g.drawString("5", 3, 10);
        Sheet sheet = new Sheet().image(flat(16, 16, 0xFF8080C0), new int[][] { { 0xFF8080C0 } })
            .image(key, new int[][] { { YELLOW } })
            .module(0, 0, 0, 12, 12).module(0, 0, 0, 16, 2).module(0, 0, 0, 2, 16).module(1, 0, 0, 12, 12);
        for (int f = 0; f < 32; f++) {
            if (f == 2) {
                sheet.frame(1, -8, -8, 16, 2, 0, 1, -8, 6, 16, 2, 0, 2, -8, -8, 2, 16, 0, 2, 6, -8, 2, 16, 0);
            } else if (f == 3) {
                sheet.frame(3, -6, -6, 12, 12, 0);
            } else {
                sheet.frame(0, -6, -6, 12, 12, 0);
            }
        }
        for (int q = 0; q < 10; q++) {
            sheet.sequence(q == 3 ? 2 : q == 1 ? 3 : q, 1, 0, 0, 0);
        }
        return sheet.bytes();
    }

    // /5 entry 1: the digits 0-9 as frames 0-9; palette 1 flashes.
    static byte[] digits() throws IOException {
        char[] glyphs = "0123456789".toCharArray();
        return glyphSheet(new Font(Font.MONOSPACED, Font.BOLD, 14), glyphs, new int[][] { { WHITE }, { YELLOW } }, 0, 0);
    }

    // /2: entries 0-2 the fonts, entry 4 the glyph map that all three share.
    static byte[][] fonts() throws IOException {
        char[] glyphs = new char[127];
        for (int c = 32; c < 127; c++) {
            glyphs[c] = (char) c;
        }
        byte[] map = new byte[256];
        for (int c = 0; c < 256; c++) {
            map[c] = (byte) (c >= 32 && c < 127 ? c : c == 0 ? ' ' : '?');
        }
        return new byte[][] {
            glyphSheet(new Font(Font.SANS_SERIF, Font.PLAIN, 11), glyphs, new int[][] { { WHITE }, { YELLOW }, { GREY }, { CYAN } }, 1, 0),
            glyphSheet(new Font(Font.SANS_SERIF, Font.BOLD, 11), glyphs, new int[][] { { WHITE }, { YELLOW } }, 1, 0),
            glyphSheet(new Font(Font.SANS_SERIF, Font.BOLD, 16), glyphs, new int[][] { { WHITE }, { YELLOW }, { 0xFFFF8040 } }, 1, 0),
            new byte[0], array(map) };
    }

    // A font sheet: frame i draws glyphs[i] (none where it is 0), drawn without smoothing.
    static byte[] glyphSheet(Font awt, char[] glyphs, int[][] palettes, int gap, int spacing) throws IOException {
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics metrics = probe.createGraphics().getFontMetrics(awt);
        int height = metrics.getAscent() + metrics.getDescent();
        int width = 0;
        for (char c : glyphs) {
            width += c == 0 ? 0 : metrics.charWidth(c);
        }
        BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_OFF);
        g.setFont(awt);
        g.setColor(new java.awt.Color(WHITE, true));
        Sheet sheet = new Sheet();
        int x = 0;
        for (int i = 0; i < glyphs.length; i++) {
            int w = glyphs[i] == 0 ? 0 : metrics.charWidth(glyphs[i]);
            g.drawString(String.valueOf(glyphs[i]), x, metrics.getAscent());
            sheet.module(0, x, 0, w, height);
            sheet.frame(glyphs[i] == ' ' || w == 0 ? -1 : i, 0, 0, w, height, 0);
            x += w;
        }
        return sheet.image(image, palettes).font(height, gap, metrics.getAscent(), spacing).bytes();
    }

    // /4: 63 silent clips (wav).
    static void writeSounds(File dir) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        int samples = 800;
        out.writeBytes("RIFF");
        out.writeInt(Integer.reverseBytes(36 + samples));
        out.writeBytes("WAVEfmt ");
        out.writeInt(Integer.reverseBytes(16));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeInt(Integer.reverseBytes(8000));
        out.writeShort(Short.reverseBytes((short) 1));
        out.writeShort(Short.reverseBytes((short) 8));
        out.writeBytes("data");
        out.writeInt(Integer.reverseBytes(samples));
        for (int i = 0; i < samples; i++) {
            out.writeByte(128);
        }
        byte[][] clips = new byte[63][];
        int[] types = new int[63];
        for (int i = 0; i < 63; i++) {
            clips[i] = bytes.toByteArray();
        }
        FileOutputStream file = new FileOutputStream(new File(dir, "4"));
        file.write(pack(types, clips));
        file.close();
    }

    // /1 entries 0 and 1 and /3 entry 0: the texts, by id.
    static void writeTexts(File dir) throws IOException {
        String[] texts = new String[700];
        for (int i = 0; i < TEXTS.length; i += 2) {
            texts[Integer.parseInt(TEXTS[i])] = TEXTS[i + 1];
        }
        for (int i = 0; i < QUEST_TEXTS.length; i += 2) {
            texts[Integer.parseInt(QUEST_TEXTS[i])] = QUEST_TEXTS[i + 1];
        }
        // The help pages: {title, help} of each mini-game type, as GameScreen's helpPages lists them.
        int[][] help = { { 0, 204 }, { 16, 205 }, { 1, 187 }, { 2, 188 }, { 680, 200 }, { 681, 201 }, { 4, 190 },
            { 5, 191 }, { 6, 202 }, { 15, 203 }, { 7, 193 }, { 14, 206 }, { 8, 194 }, { 9, 195 }, { 10, 196 },
            { 11, 197 }, { 12, 198 } };
        int[] types = { 0, 0, 1, 2, 3, 3, 4, 5, 6, 6, 7, 7, 8, 9, 10, 11, 12 };
        for (int i = 0; i < help.length; i++) {
            if (texts[help[i][0]] == null) {
                texts[help[i][0]] = "Game " + types[i];
                texts[help[i][1]] = "This game is not part of this build.";
            }
        }
        writePack(dir, "1", new byte[][] { texts(0, java.util.Arrays.copyOfRange(texts, 0, 184)),
            texts(400, java.util.Arrays.copyOfRange(texts, 400, 700)) });
        writePack(dir, "3", new byte[][] { texts(184, java.util.Arrays.copyOfRange(texts, 184, 400)) });
    }

    static {
        // Per booth: 358+ the barker's task, 364+ the helper's reply, 370+ the task's label in the
        // quest log, 376+ the barker's thanks.
        java.util.List<String> quest = new java.util.ArrayList<String>();
        for (int level = 0; level < 6; level++) {
            quest.addAll(java.util.Arrays.asList(String.valueOf(358 + level), "Please go and talk to my helper.",
                String.valueOf(364 + level), "Got it! Tell the barker.", String.valueOf(370 + level), "Talk to the helper",
                String.valueOf(376 + level), "Thank you! Here are your tickets."));
        }
        QUEST_TEXTS = quest.toArray(new String[0]);
    }

    static final String[] QUEST_TEXTS;

    static final String[] TEXTS = {
        "1", "Ring Throw", "187", "Aim with the keys and throw with 5. Hit the pieces swinging on the rows; "
            + "five throws a stage. Score enough in the first stages to reach the last one.",
        "2", "Hook the Lanes", "188", "Move with the keys. The swinging line hooks a target passing below; "
            + "fire with 5 to catch it. Catch as many as you can before the clock runs out.",
        "62", "Resume", "63", "Restart game", "65", "Help", "66", "Leave game", "67", "Main menu",
        "68", "Quit", "74", "World map", "128", "Stage", "502", "New record!", "503", "Records: ",
        "619", "Time's up! Your rank:", "620", "Round over! Your rank:",
        "668", "Ann", "669", "Bob", "670", "Cid", "671", "Dot", "672", "Eve",
        "24", "Back", "25", "Select", "27", "Enable sound?", "29", "Press 5", "36", "Loading...",
        "38", "Story", "39", "Free play", "41", "More games", "42", "Help", "43", "About", "44", "Exit",
        "45", "Settings", "46", "Sound", "47", "On", "48", "Off", "50", "Reset progress", "51", "Game mode",
        "55", "Are you sure?", "57", "Yes", "58", "No",
        "75", "Carnival v{V}", "76", "A game for MIDP phones", "83", "Thanks for playing!",
        "587", "All progress will be lost. Continue?", "673", "Play", "677", "Normal mode", "678", "Hard mode",
        "682", "Extras",
        "660", "Story", "661", "The Ring Booth: throw well to open the way on.", "662", "The Hook Booth: hook prizes to go on.",
        "663", "The Prize Booth: the story begins. Walk the paths, play the games.", "664", "The Music Booth: keep going.",
        "665", "The Tutorial Tent: the last chapter.", "614", "You finished the story! Hard mode is open.",
        "615", "You finished the story in hard mode!", "616", "Well done! Thanks for playing.",
        "617", "Choose your player", "618", "Enter your name", "666", "OK",
        "657", "Walk with the arrows; 5 plays the game of a spot.",
        "184", "Walk with the arrows; 5 talks to the one you face. Play the games in the tents for tickets "
            + "and spend them at the prize stand. Walk out through the exit to leave the booth.",
        "185", "Walk the paths with the arrows. At a spot, 5 plays its game; do well to open the way on "
            + "to the next spots and finish the chapter.",
        "17", "Ring Booth", "18", "Hook Booth", "19", "Prize Booth", "20", "Music Booth", "21", "Tutorial Tent",
        "22", "Big Top", "23", "Quests", "30", "Touch the screen", "59", "Leave the booth?", "60", "Play this game?",
        "61", "Menu", "145", "Task done! Go back and report.", "253", "You got {I} x{A}!", "498", "You need {C} tickets.",
        "496", "Prizes! Choose with the arrows, buy with 5.", "497", "Buy this prize for {C} tickets?",
        "499", "It's yours! Enjoy it.",
        "532", "Kazoo", "533", "Bubbles", "534", "Toy car", "535", "Kite", "536", "Drum", "537", "Rattle",
        "538", "Marbles", "539", "Top", "540", "Puzzle", "541", "Bell", "542", "Flute", "543", "Ball",
        "544", "Mask", "545", "Cap gun",
        "567", "Teddy bear", "568", "Toy robot", "569", "Big panda", "570", "Giant duck", "571", "Grand prize",
        "505", "A booth has opened!", "506", "A prize has opened!",
        "513", "This booth is closed. Finish the quest in the Tutorial Tent first.", "515", "Tickets",
        "525", "Balloon", "526", "Yo-yo", "527", "Whistle", "528", "Paper hat", "529", "Pinwheel", "530", "Lollipop",
        "531", "Lemonade", "572", "Buy {I} for {P} tickets?", "584", "You need more tickets to play.",
        "588", "Give up this quest?", "590", "Tickets", "613", "You have done every quest!", "674", "Tasks of your quest",
        "675", "quests done",
        "340", "Barker", "341", "Helper",
        "346", "Step right up! Talk to me again for a task.", "347", "Hook a prize! Ask me for a task.",
        "348", "Prizes galore! Ask me for a task.", "349", "Music all day! Ask me for a task.",
        "350", "Welcome, {N}! Walk with the arrows, talk with 5. Try the quest.", "351", "The big show! Ask me for a task.",
        "352", "Hello there.", "353", "Hello there.", "354", "Hello there.", "355", "Hello there.", "356", "Hello there.",
        "357", "Hello there.",
    };
}
