/*
 * Drives the full game from its main menu. Item 41 hands the screen to the promotion module and
 * back, and a key sequence on the menu opens a debug editor whose rows set flags. Both tests share
 * one GameScreen, which is started once and whose frames the tests run themselves.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

// Menu item 41 hands the screen to the promotion module (J19); the hidden debug editor (J20).
public class PromoAndDebugTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = TestHost.startGame();
        TestHost.toMainMenu(screen);
    }

    @Test
    public void moreGamesShowsTheModuleAndItsKeyComesBack() throws Exception {
        assertFalse("the new badge shows", (Boolean) TestHost.field("moreGamesVisited"));
        TestHost.choose(screen, 41);
        // State 11 is the module's screen. The visit flag is saved as byte 0 of the CARL record.
        assertTrue(TestHost.runUntil(screen, () -> GameScreen.gameState == 11, 2000));
        assertEquals("seen, and saved", 1, BaseCanvas.loadRecord("CARL")[0]);
        TestHost.press(screen, Canvas.KEY_NUM5);
        assertTrue("its key returns to the menu",
            TestHost.runUntil(screen, () -> GameScreen.gameState == 5 && GameScreen.subState == 1, 5000));
    }

    @Test
    public void keySequenceOpensTheEditorThatSetsHardMode() throws Exception {
        // The tests have no fixed order, so this one waits for the main menu itself.
        TestHost.runUntil(screen, () -> GameScreen.gameState == 5 && GameScreen.subState == 1, 5000);
        // Typing star, 1, 9, 7, 3 on the main menu switches debug mode on.
        for (int key : new int[] { Canvas.KEY_STAR, Canvas.KEY_NUM1, Canvas.KEY_NUM9, Canvas.KEY_NUM7, Canvas.KEY_NUM3 }) {
            TestHost.press(screen, key);
        }
        assertTrue("debug mode", GameScreen.debugMode);
        TestHost.press(screen, Canvas.KEY_STAR);
        assertEquals("the editor", 2, TestHost.field("overlayState"));
        TestHost.press(screen, Canvas.KEY_POUND);
        assertTrue("# toggles the debug drawing", GameScreen.flagP);
        TestHost.press(screen, Canvas.KEY_NUM2);
        assertEquals("up from the first row wraps to Hard Mode", 10, TestHost.field("debugIndex"));
        // Pressing 6 and then 5 applies row 10's setting; key code -7 then closes the editor.
        TestHost.press(screen, Canvas.KEY_NUM6);
        TestHost.press(screen, Canvas.KEY_NUM5);
        assertTrue("applied", (Boolean) TestHost.field("hardModeUnlocked"));
        TestHost.press(screen, -7);
        assertEquals(-1, TestHost.field("overlayState"));
    }
}
