/*
 * The host side of the game: a full-screen MIDP canvas that runs the frame loop, keeps the key
 * state, and offers the static helpers the game calls (fixed-point trigonometry, random numbers,
 * resource packs, the text table, the record store and quitting). Each frame refreshes the keys,
 * counts the frame, lets the subclass update and paint into screenGraphics, then shows the frame.
 */
import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public abstract class BaseCanvas extends Canvas implements Runnable {
    static MIDlet midlet;
    static Display display;
    // The Graphics of the frame being built; it draws into the back buffer shown after the frame.
    static Graphics screenGraphics;
    static int frameCount;
    // Set when the canvas is hidden (a call, another application), so the game can open its pause
    // menu; it lasts until the end of the next frame.
    static boolean pauseRequested;
    static final int FIXED_SCALE = 1024;
    // Milliseconds per frame, 15 frames a second.
    static final int FRAME_TIME = 66;

    // Key ids: 1 to 5 up, down, left, right, fire; 6 to 15 the digits 0 to 9; 16 '*'; 17 '#';
    // 18 and 19 the left and right soft keys. Bit n of a mask is key id n.
    private static int keysHeld;
    private static int keysPressed;
    private static int keysPending;
    private static int[] boundCodes = new int[0];
    private static int[] boundIds = new int[0];
    private static boolean[] boundOnly = new boolean[0];
    private static final Object keyLock = new Object();

    private static final int[] SINES = new int[360];
    private static final Random random = new Random();

    // The open pack: its bytes, and per entry its type, offset and length.
    private static byte[] packData;
    private static int[] entryTypes;
    private static int[] entryOffsets;
    private static int[] entryLengths;
    static int lastEntryType;
    private static String[] texts = new String[0];

    private Image backBuffer;
    static Thread loopThread;

    static {
        for (int i = 0; i < 360; i++) {
            SINES[i] = (int) Math.floor(Math.sin(Math.toRadians(i)) * FIXED_SCALE + 0.5);
        }
    }

    BaseCanvas(Object midlet, Object display) {
        BaseCanvas.midlet = (MIDlet) midlet;
        BaseCanvas.display = (Display) display;
        setFullScreenMode(true);
    }

    // Updates and paints one frame into screenGraphics.
    abstract void updateScreen();

    protected void onShow() {
    }

    protected void onHide() {
    }

    // Starts the frame loop; frames run while the canvas is shown.
    final void initGame() {
        loopThread = new Thread(this);
        loopThread.start();
    }

    protected final void showNotify() {
        onShow();
    }

    protected final void hideNotify() {
        pauseRequested = true;
        onHide();
    }

    public final void run() {
        while (loopThread == Thread.currentThread()) {
            long start = System.currentTimeMillis();
            if (isShown()) {
                runFrame();
                repaint();
                serviceRepaints();
            }
            long rest = FRAME_TIME - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(rest > 1 ? rest : 1);
            } catch (InterruptedException e) {
            }
        }
    }

    final void runFrame() {
        int width = getWidth();
        int height = getHeight();
        if (backBuffer == null || backBuffer.getWidth() != width || backBuffer.getHeight() != height) {
            backBuffer = Image.createImage(width, height);
        }
        screenGraphics = backBuffer.getGraphics();
        synchronized (keyLock) {
            keysPressed = keysPending;
            keysPending = 0;
        }
        ++frameCount;
        updateScreen();
        pauseRequested = false;
    }

    protected final void paint(Graphics g) {
        if (backBuffer != null) {
            g.drawImage(backBuffer, 0, 0, Graphics.LEFT | Graphics.TOP);
        }
    }

    protected final void keyPressed(int keyCode) {
        int keys = keysFor(keyCode);
        synchronized (keyLock) {
            keysPending |= keys;
            keysHeld |= keys;
        }
    }

    // A repeat counts as another press (MicroEmulator also reports a second '*' or '#' this way).
    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected final void keyReleased(int keyCode) {
        int keys = keysFor(keyCode);
        synchronized (keyLock) {
            keysHeld &= ~keys;
        }
    }

    // The ids a raw key code stands for: its own id, and those bound to it with bindKey.
    private int keysFor(int keyCode) {
        int id = 0;
        if (keyCode >= KEY_NUM0 && keyCode <= KEY_NUM9) {
            id = 6 + keyCode - KEY_NUM0;
        } else if (keyCode == KEY_STAR) {
            id = 16;
        } else if (keyCode == KEY_POUND) {
            id = 17;
        } else if (keyCode == -6) {
            id = 18;
        } else if (keyCode == -7) {
            id = 19;
        } else {
            try {
                switch (getGameAction(keyCode)) {
                    case UP: id = 1; break;
                    case DOWN: id = 2; break;
                    case LEFT: id = 3; break;
                    case RIGHT: id = 4; break;
                    case FIRE: id = 5; break;
                }
            } catch (IllegalArgumentException e) {
            }
        }
        int keys = id == 0 ? 0 : 1 << id;
        for (int i = 0; i < boundCodes.length; i++) {
            if (boundCodes[i] == keyCode) {
                keys = (boundOnly[i] ? 0 : keys) | 1 << boundIds[i];
            }
        }
        return keys;
    }

    // Makes keyCode also report id; with only set, it reports id alone.
    static void bindKey(boolean only, int keyCode, int id) {
        int count = boundCodes.length;
        int[] codes = new int[count + 1];
        int[] ids = new int[count + 1];
        boolean[] onlys = new boolean[count + 1];
        System.arraycopy(boundCodes, 0, codes, 0, count);
        System.arraycopy(boundIds, 0, ids, 0, count);
        System.arraycopy(boundOnly, 0, onlys, 0, count);
        codes[count] = keyCode;
        ids[count] = id;
        onlys[count] = only;
        boundCodes = codes;
        boundIds = ids;
        boundOnly = onlys;
    }

    static boolean isKeyDown(int id) {
        return (keysHeld & 1 << id) != 0;
    }

    // True only in the frame after the key went down.
    static boolean isKeyPressed(int id) {
        return (keysPressed & 1 << id) != 0;
    }

    // The lowest id pressed this frame, or -1.
    static int getPressedKey() {
        for (int id = 1; id < 20; id++) {
            if (isKeyPressed(id)) {
                return id;
            }
        }
        return -1;
    }

    static void clearKeys() {
        synchronized (keyLock) {
            keysHeld = 0;
            keysPressed = 0;
            keysPending = 0;
        }
    }

    // This host has no touch screen.
    static int getTouchKey() {
        return -1;
    }

    // Degrees, wrapped to 0..359.
    static int wrapAngle(int angle) {
        angle %= 360;
        return angle < 0 ? angle + 360 : angle;
    }

    // Sine of whole degrees, times FIXED_SCALE.
    static int sin(int angle) {
        return SINES[wrapAngle(angle)];
    }

    static int cos(int angle) {
        return SINES[wrapAngle(angle + 90)];
    }

    // Integer square root, rounded down.
    static int sqrt(long value) {
        if (value <= 0) {
            return 0;
        }
        long root = (long) Math.sqrt((double) value);
        while (root * root > value) {
            --root;
        }
        while ((root + 1) * (root + 1) <= value) {
            ++root;
        }
        return (int) root;
    }

    static int abs(int value) {
        return value < 0 ? -value : value;
    }

    static int min(int a, int b) {
        return a < b ? a : b;
    }

    static int max(int a, int b) {
        return a > b ? a : b;
    }

    // A random number in [lo, hi); lo when the range is empty.
    static int randomRange(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        synchronized (random) {
            return lo + random.nextInt(hi - lo);
        }
    }

    /*
     * A pack is a resource file "/N": u16 entry count, then per entry u8 type and u32 length, then
     * the entries' bytes in order (big-endian). The type tells sounds apart (0 wav, 1 midi, 2 amr);
     * other entries use 3.
     */
    static void openPack(String name) {
        closePack();
        try {
            InputStream in = BaseCanvas.class.getResourceAsStream(name);
            DataInputStream data = new DataInputStream(in);
            int count = data.readUnsignedShort();
            entryTypes = new int[count];
            entryOffsets = new int[count];
            entryLengths = new int[count];
            int offset = 0;
            for (int i = 0; i < count; i++) {
                entryTypes[i] = data.readUnsignedByte();
                entryLengths[i] = data.readInt();
                entryOffsets[i] = offset;
                offset += entryLengths[i];
            }
            packData = new byte[offset];
            data.readFully(packData);
            data.close();
        } catch (Exception e) {
            throw new RuntimeException("pack " + name + ": " + e);
        }
    }

    static byte[] readPackEntry(int index) {
        byte[] entry = new byte[entryLengths[index]];
        System.arraycopy(packData, entryOffsets[index], entry, 0, entry.length);
        lastEntryType = entryTypes[index];
        return entry;
    }

    /*
     * An entry read as an array: u8 element size (1 byte, 2 short, 4 int), u8 dimensions (1 or 2);
     * one dimension is u16 length and the elements, two are u16 row count and each row as one.
     */
    static Object readPackObject(int index) {
        ByteReader reader = new ByteReader(readPackEntry(index));
        int size = reader.readUnsignedByte();
        if (reader.readUnsignedByte() == 1) {
            return readArray(reader, size);
        }
        int rows = reader.readNumber(2);
        Object table = size == 1 ? (Object) new byte[rows][] : size == 2 ? (Object) new short[rows][] : new int[rows][];
        for (int i = 0; i < rows; i++) {
            ((Object[]) table)[i] = readArray(reader, size);
        }
        return table;
    }

    private static Object readArray(ByteReader reader, int size) {
        int length = reader.readNumber(2);
        if (size == 1) {
            byte[] bytes = new byte[length];
            for (int i = 0; i < length; i++) {
                bytes[i] = reader.readByte();
            }
            return bytes;
        }
        if (size == 2) {
            short[] shorts = new short[length];
            for (int i = 0; i < length; i++) {
                shorts[i] = reader.readShort();
            }
            return shorts;
        }
        int[] ints = new int[length];
        for (int i = 0; i < length; i++) {
            ints[i] = reader.readNumber(4);
        }
        return ints;
    }

    static void closePack() {
        packData = null;
        entryTypes = null;
        entryOffsets = null;
        entryLengths = null;
    }

    // Reads the texts of entries first to last of a pack into the text table.
    static void loadPackRange(String name, int first, int last) {
        openPack(name);
        for (int i = first; i <= last; i++) {
            readTexts(i);
        }
        closePack();
    }

    // Opens a pack and reads the texts of its entries from first on; the pack stays open.
    static void loadPackFrom(String name, int first) {
        openPack(name);
        for (int i = first; i < entryTypes.length; i++) {
            readTexts(i);
        }
    }

    /*
     * A text entry: u16 id of its first text, u16 count, then each text as u16 byte length and
     * UTF-8 bytes.
     */
    private static void readTexts(int index) {
        try {
            DataInputStream data = new DataInputStream(new java.io.ByteArrayInputStream(readPackEntry(index)));
            int first = data.readUnsignedShort();
            int count = data.readUnsignedShort();
            if (first + count > texts.length) {
                String[] grown = new String[first + count];
                System.arraycopy(texts, 0, grown, 0, texts.length);
                texts = grown;
            }
            for (int i = 0; i < count; i++) {
                texts[first + i] = data.readUTF();
            }
        } catch (Exception e) {
            throw new RuntimeException("texts: " + e);
        }
    }

    static String loadText(int id) {
        return id >= 0 && id < texts.length && texts[id] != null ? texts[id] : "";
    }

    // The end of the boot's loading: the packs' bytes are no longer needed.
    static void finishLoading() {
        closePack();
        System.gc();
    }

    static byte[] loadRecord(String name) {
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                return store.getNumRecords() > 0 ? store.getRecord(1) : null;
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            return null;
        }
    }

    static void saveRecord(String name, byte[] data) throws Exception {
        RecordStore store = RecordStore.openRecordStore(name, true);
        try {
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
        } finally {
            store.closeRecordStore();
        }
    }

    static void exitGame() {
        loopThread = null;
        midlet.notifyDestroyed();
    }
}
