/*
 * Boots the whole game once through TestHost.startGame and drives it with key presses, from the
 * sound prompt through the title to the main menu, then checks that a landscape display holds the
 * game still. runUntil steps frames until its condition holds or its limit runs out. Game state is
 * read through GameScreen's static fields, and private fields through TestHost.field or
 * reflection.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;
import org.microemu.device.impl.Rectangle;
import org.microemu.device.j2se.J2SEDeviceDisplay;

public class BootTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = TestHost.startGame();
    }

    @Test
    public void bootAsksForSoundThenShowsTitleThenMainMenu() throws Exception {
        assertTrue("the sound prompt", TestHost.runUntil(screen, () -> GameScreen.gameState == 2 && GameScreen.subState == 1, 9000));
        // A condition that never holds runs frames for the whole limit, which makes it a plain
        // wait before the keys are pressed.
        TestHost.runUntil(screen, () -> false, 1500);
        // NUM4 then NUM5 choose "yes", so soundOn must become true.
        TestHost.press(screen, Canvas.KEY_NUM4);
        TestHost.press(screen, Canvas.KEY_NUM5);
        assertEquals("yes turns sound on", true, TestHost.field("soundOn"));
        assertTrue("the title", TestHost.runUntil(screen, () -> GameScreen.gameState == 4, 5000));
        // Byte 2 of the saved CARL record holds the sound choice, and the record is exactly 5029
        // bytes.
        assertEquals("the choice is saved", 1, BaseCanvas.loadRecord("CARL")[2]);
        assertEquals(5029, BaseCanvas.loadRecord("CARL").length);
        TestHost.press(screen, Canvas.KEY_NUM5);
        assertTrue("the main menu", TestHost.runUntil(screen, () -> GameScreen.gameState == 5 && GameScreen.subState == 1, 3000));
        assertArrayEquals(new int[] { 38, 39, 41, 45, 42, 43, 44 }, (int[]) TestHost.field("itemIds"));
        TestHost.runUntil(screen, () -> false, 500);
        TestHost.press(screen, Canvas.KEY_NUM8);
        assertEquals("the cursor moves down", 1, TestHost.field("cursorIndex"));
    }

    @Test
    public void landscapeShowsTheNoticeInsteadOfTheGame() throws Exception {
        // The emulated display becomes 320 by 240, wider than tall, and the display is told of the
        // change. The finally block restores portrait even when an assertion fails, so later tests
        // run in portrait.
        J2SEDeviceDisplay display = (J2SEDeviceDisplay) DeviceFactory.getDevice().getDeviceDisplay();
        Rectangle portrait = display.getDisplayRectangle();
        display.setDisplayRectangle(new Rectangle(0, 0, 320, 240));
        MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        try {
            // State, sub-state and load step are packed into one number so a single assertion
            // catches any change: state 5, sub 1 and step 0 give 5100.
            int state = GameScreen.gameState, sub = GameScreen.subState, step = GameScreen.loadStep;
            for (int i = 0; i < 5; i++) {
                screen.runFrame();
            }
            assertEquals("nothing is updated", state * 1000 + sub * 100 + step,
                GameScreen.gameState * 1000 + GameScreen.subState * 100 + GameScreen.loadStep);
            // In landscape firstRun is set; one frame after portrait is restored, it must be clear
            // again.
            assertTrue("the resume is armed", (Boolean) firstRun());
        } finally {
            display.setDisplayRectangle(portrait);
            MIDletBridge.getMIDletAccess().getDisplayAccess().sizeChanged();
        }
        screen.runFrame();
        assertFalse("portrait again: the game goes on", (Boolean) firstRun());
    }

    /**
     * firstRun is private, so it is read by reflection from the shared screen.
     */
    static Object firstRun() throws Exception {
        java.lang.reflect.Field field = GameScreen.class.getDeclaredField("firstRun");
        field.setAccessible(true);
        return field.get(screen);
    }
}
