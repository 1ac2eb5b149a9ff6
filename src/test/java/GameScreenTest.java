/*
 * Checks GameScreen internals on one booted screen: boot frame counting, save buffer reads and
 * writes at offsets, the queued state change and the per-frame key flags.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class GameScreenTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = TestHost.startGame();
    }

    /**
     * Invokes a declared method by exact parameter types with a null receiver, so it only reaches
     * static methods.
     */
    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = GameScreen.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    @Test
    public void midletRunsFramesThroughUpdateScreen() {
        assertNotNull("the MIDlet shows the game screen", screen);
        // State 0 with loadStep -1 restarts boot; two frames must raise both frameCount and
        // loadStep by two, from -1 to 1.
        GameScreen.setState(0, -1);
        GameScreen.loadStep = -1;
        int frames = BaseCanvas.frameCount;
        screen.runFrame();
        screen.runFrame();
        assertEquals(frames + 2, BaseCanvas.frameCount);
        assertEquals("boot counts its frames before the logo", 1, GameScreen.loadStep);
        assertEquals(0, GameScreen.gameState);
    }

    @Test
    public void saveBufferReadsWhatItWroteAtAnOffset() throws Exception {
        // With 5029 bytes, 5028 is the last valid offset.
        GameScreen.saveReader = new ByteReader(new byte[5029]);
        call("storeValue", new Class<?>[] { int.class, short.class }, 131, (short) -2);
        call("storeValue", new Class<?>[] { int.class, byte.class }, 5028, (byte) 7);
        call("storeValue", new Class<?>[] { int.class, short.class }, 4, (short) 300);
        assertEquals((short) -2, call("readShortAt", new Class<?>[] { int.class }, 131));
        assertEquals((byte) 7, call("readByteAt", new Class<?>[] { int.class }, 5028));
        assertEquals((short) 300, call("readShortAt", new Class<?>[] { int.class }, 4));
        // 300 is 0x012C, so big-endian order puts the high byte 1 at offset 4.
        assertEquals("big-endian, as ByteReader reads it", 1, GameScreen.saveReader.buffer[4]);
    }

    @Test
    public void queuedStateAppliesOnceAndKeepsAnUnqueuedSubState() throws Exception {
        GameScreen.setState(5, 3);
        // Queuing sub-state -1 keeps the current sub-state, 3, when the state is applied.
        GameScreen.queueState(9, -1);
        assertEquals("not before it is applied", 5, GameScreen.gameState);
        call("applyQueuedState", new Class<?>[0]);
        assertEquals(9, GameScreen.gameState);
        assertEquals(3, GameScreen.subState);
        GameScreen.setState(2, 1);
        // The queue is consumed by the first apply, so state 2 must stay.
        call("applyQueuedState", new Class<?>[0]);
        assertEquals("applied only once", 2, GameScreen.gameState);
    }

    @Test
    public void logicalButtonPressedThisFrameVersusHeld() {
        GameScreen.setState(-1, -1);
        screen.runFrame();
        screen.keyPressed(Canvas.KEY_NUM2);
        screen.runFrame();
        assertTrue(GameScreen.isActionPressed(0));
        assertTrue(GameScreen.isButtonHeld(0));
        assertFalse(GameScreen.isActionPressed(1));
        screen.runFrame();
        // Pressed holds only on the frame the key went down; held lasts until keyReleased, which
        // clears it without a frame.
        assertFalse("pressed lasts one frame", GameScreen.isActionPressed(0));
        assertTrue("held until released", GameScreen.isButtonHeld(0));
        screen.keyReleased(Canvas.KEY_NUM2);
        assertFalse(GameScreen.isButtonHeld(0));
    }
}
