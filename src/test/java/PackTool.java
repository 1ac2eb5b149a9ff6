/*
 * Writes the game's data formats: packs (BaseCanvas.openPack), typed arrays
 * (BaseCanvas.readPackObject), text entries (BaseCanvas.loadText) and sprite sheets
 * (FrameSet.load). The tests build their data with it.
 */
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
}
