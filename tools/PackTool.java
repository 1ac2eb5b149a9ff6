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
        writePack(dir, "5", new byte[][] { logo(), digits(), boxes(40, 40, 12, 12, 0xFFC08040),
            boxes(10, 10, 32, 32, 0xFF80A0C0), boxes(10, 10, 12, 12, 0xFF8080C0), ui(), hud(),
            boxes(10, 10, 12, 12, 0xFF80C080), boxes(90, 90, 16, 16, 0xFFC0C040),
            boxes(10, 10, 12, 12, 0xFFA0E0FF) });
        writePack(dir, "6", new byte[][] { picture(0xFF402060), menu(), menuLayout(), boxes(1, 1, 1, 1, 0),
            array(records()) });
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
            sheet.sequence(q == 48 ? 8 : 9, 1, 0, 0, 0);
        }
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
            sheet.frame(f == 36 ? 0 : f == 37 ? 1 : 2, 0, 0, f == 36 || f == 37 ? 240 : 200, f == 36 ? 320 : f == 37 ? 90 : 24, 0);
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
        for (int i = 0; i <= 16; i++) {
            if (texts[i] == null) {
                texts[i] = "Game " + i;
                texts[186 + (i == 0 ? 18 : i)] = "This game is not part of this build.";
            }
        }
        writePack(dir, "1", new byte[][] { texts(0, java.util.Arrays.copyOfRange(texts, 0, 184)),
            texts(400, java.util.Arrays.copyOfRange(texts, 400, 700)) });
        writePack(dir, "3", new byte[][] { texts(184, java.util.Arrays.copyOfRange(texts, 184, 400)) });
    }

    static final String[] TEXTS = {
        "1", "Ring Throw", "187", "Aim with the keys and throw with 5. Hit the pieces swinging on the rows; "
            + "five throws a stage. Score enough in the first stages to reach the last one.",
        "2", "Hook the Lanes", "188", "Move with the keys. The swinging line hooks a target passing below; "
            + "fire with 5 to catch it. Catch as many as you can before the clock runs out.",
        "24", "Back", "25", "Select", "27", "Enable sound?", "29", "Press 5", "36", "Loading...",
        "38", "Story", "39", "Free play", "41", "More games", "42", "Help", "43", "About", "44", "Exit",
        "45", "Settings", "46", "Sound", "47", "On", "48", "Off", "50", "Reset progress", "51", "Game mode",
        "55", "Are you sure?", "57", "Yes", "58", "No",
        "75", "Carnival v{V}", "76", "A game for MIDP phones", "78", "Rebuilt from its first commit",
        "80", "Placeholder art, silent sounds", "81", "and a plain pixel font", "83", "Thanks for playing!",
        "587", "All progress will be lost. Continue?", "673", "Play", "677", "Normal mode", "678", "Hard mode",
        "680", "Game 3", "681", "Game 3", "682", "Extras",
    };
}
