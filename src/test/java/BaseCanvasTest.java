/*
 * Checks the static helpers of BaseCanvas on a canvas started by TestHost: entries and typed
 * arrays read from a resource pack, text tables, per-frame key state, record storage, and
 * fixed-point math. The pack "t1" is written once before any test, so each test can open it by
 * path. The key tests hold the TestHost.class lock and step frames by hand with runFrame, so they
 * decide exactly when each key event reaches the frame loop.
 */
import static org.junit.Assert.*;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class BaseCanvasTest {
    static TestHost.Canvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = TestHost.start();
        // The root of the test class path, where the pack is written so that openPack("/t1") can
        // find it as a resource.
        File dir = new File(BaseCanvasTest.class.getResource("/").toURI());
        // Six entries, in this order: raw bytes, an int array holding 70000 (more than 16 bits), a
        // ragged short array, an int array with an empty row, and two text tables whose first
        // argument is the id of their first string.
        PackTool.writePack(dir, "t1", new byte[][] {
            { 1, 2, 3 },
            PackTool.array(new int[] { 70000, -1 }),
            PackTool.array(new short[][] { { 1, 2 }, { -3 } }),
            PackTool.array(new int[][] { { 5 }, {} }),
            PackTool.texts(2, new String[] { "two", "three" }),
            PackTool.texts(0, new String[] { "zero" }) });
    }

    @Test
    public void packEntriesAndTypedObjects() {
        // Entries are read back by index, in the order they were written.
        BaseCanvas.openPack("/t1");
        assertArrayEquals(new byte[] { 1, 2, 3 }, BaseCanvas.readPackEntry(0));
        assertArrayEquals(new int[] { 70000, -1 }, (int[]) BaseCanvas.readPackObject(1));
        short[][] shorts = (short[][]) BaseCanvas.readPackObject(2);
        assertArrayEquals(new short[] { 1, 2 }, shorts[0]);
        assertArrayEquals(new short[] { -3 }, shorts[1]);
        int[][] ints = (int[][]) BaseCanvas.readPackObject(3);
        assertArrayEquals(new int[] { 5 }, ints[0]);
        // The empty row comes back as a zero-length array, not null.
        assertEquals(0, ints[1].length);
        BaseCanvas.closePack();
    }

    @Test
    public void textsFromRangeAndFrom() {
        // Only entry 4 is loaded, which gives "two" id 2 and "three" id 3; id 0 was never set, so
        // it reads as empty.
        BaseCanvas.loadPackRange("/t1", 4, 4);
        assertEquals("three", BaseCanvas.loadText(3));
        assertEquals("", BaseCanvas.loadText(0));
        // Loading from entry 5 adds "zero" at id 0 and keeps ids 2 and 3. The texts stay readable
        // after closePack, and an id that no table set, such as 99, gives the empty string.
        BaseCanvas.loadPackFrom("/t1", 5);
        BaseCanvas.closePack();
        assertEquals("zero", BaseCanvas.loadText(0));
        assertEquals("two", BaseCanvas.loadText(2));
        assertEquals("", BaseCanvas.loadText(99));
    }

    @Test
    public void keyPressedThisFrameVersusHeld() {
        synchronized (TestHost.class) {
            BaseCanvas.clearKeys();
            int updates = canvas.updates;
            // keyPressed only records the event: isKeyPressed sees it after the next runFrame,
            // which also runs exactly one update.
            canvas.keyPressed(Canvas.KEY_NUM5);
            assertFalse("not before the next frame", BaseCanvas.isKeyPressed(11));
            canvas.runFrame();
            assertEquals(updates + 1, canvas.updates);
            assertTrue(BaseCanvas.isKeyPressed(11));
            assertTrue(BaseCanvas.isKeyDown(11));
            assertEquals(11, BaseCanvas.getPressedKey());
            // On the next frame "pressed" clears but "down" holds; keyReleased clears "down" at
            // once, without a frame.
            canvas.runFrame();
            assertFalse("pressed lasts one frame", BaseCanvas.isKeyPressed(11));
            assertTrue("held until released", BaseCanvas.isKeyDown(11));
            canvas.keyReleased(Canvas.KEY_NUM5);
            assertFalse(BaseCanvas.isKeyDown(11));
            // Two keys pressed in one frame both read as pressed, with ids 19 and 17. clearKeys
            // then resets both flags, and getPressedKey returns -1.
            canvas.keyPressed(-7);
            canvas.keyPressed(Canvas.KEY_POUND);
            canvas.runFrame();
            assertTrue(BaseCanvas.isKeyPressed(19) && BaseCanvas.isKeyPressed(17));
            BaseCanvas.clearKeys();
            assertFalse(BaseCanvas.isKeyPressed(19) || BaseCanvas.isKeyDown(17));
            assertEquals(-1, BaseCanvas.getPressedKey());
        }
    }

    @Test
    public void boundKeyAddsItsId() {
        synchronized (TestHost.class) {
            BaseCanvas.clearKeys();
            // After this binding, key code 49 reports id 1 as well as its own id 7, and releasing
            // it clears both.
            BaseCanvas.bindKey(false, 49, 1);
            canvas.keyPressed(49);
            canvas.runFrame();
            assertTrue(BaseCanvas.isKeyPressed(7) && BaseCanvas.isKeyPressed(1));
            canvas.keyReleased(49);
            assertFalse(BaseCanvas.isKeyDown(1) || BaseCanvas.isKeyDown(7));
        }
    }

    @Test
    public void recordSavedAndReadBack() throws Exception {
        // A missing record gives null, and a second save under the same name replaces the first
        // even when the lengths differ.
        assertNull(BaseCanvas.loadRecord("none"));
        BaseCanvas.saveRecord("rec", new byte[] { 1, 2 });
        BaseCanvas.saveRecord("rec", new byte[] { 3, 4, 5 });
        assertArrayEquals(new byte[] { 3, 4, 5 }, BaseCanvas.loadRecord("rec"));
    }

    @Test
    public void fixedPointTrigAndRandomRange() {
        // Angles are in degrees and results are scaled by FIXED_SCALE: sin 90 and cos -180 give
        // plus and minus the scale, -30 wraps to 330, and sqrt(35) gives 5, the floor of about
        // 5.92.
        assertEquals(BaseCanvas.FIXED_SCALE, BaseCanvas.sin(90));
        assertEquals(-BaseCanvas.FIXED_SCALE, BaseCanvas.cos(-180));
        assertEquals(330, BaseCanvas.wrapAngle(-30));
        assertEquals(5, BaseCanvas.sqrt(35));
        // The upper bound is excluded: 200 draws from (0, 3) must all fall in 0 to 2.
        for (int i = 0; i < 200; i++) {
            int r = BaseCanvas.randomRange(0, 3);
            assertTrue(r >= 0 && r < 3);
        }
    }
}
