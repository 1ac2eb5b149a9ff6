/*
 * Starts MicroEmulator headless, once per test run, with a MIDlet whose canvas is a bare
 * BaseCanvas, so the tests can run frames and send keys without a display.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TestHost extends MIDlet {
    static Canvas canvas;

    static class Canvas extends BaseCanvas {
        int updates;

        Canvas(Object midlet, Object display) {
            super(midlet, display);
        }

        void updateScreen() {
            ++updates;
        }
    }

    static synchronized Canvas start() throws Exception {
        if (canvas == null) {
            launch("TestHost");
            for (int i = 0; i < 200 && canvas == null; i++) {
                Thread.sleep(25);
            }
        }
        return canvas;
    }

    // Starts the game's own MIDlet, then stops its frame loop so a test runs the frames itself.
    static synchronized GameScreen startGame() throws Exception {
        if (GloftCARN.display == null) {
            launch("GloftCARN");
            for (int i = 0; i < 200 && !(GloftCARN.display != null && GloftCARN.display.getCurrent() instanceof GameScreen); i++) {
                Thread.sleep(25);
            }
            BaseCanvas.loopThread = null;
            Thread.sleep(200);
        }
        return (GameScreen) GloftCARN.display.getCurrent();
    }

    // A private static field of GameScreen.
    static Object field(String name) throws Exception {
        java.lang.reflect.Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    // Runs frames (about 15 a second) until the condition holds; false if it never does.
    static boolean runUntil(GameScreen screen, java.util.concurrent.Callable<Boolean> condition, int millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            if (condition.call()) {
                return true;
            }
            screen.runFrame();
            Thread.sleep(5);
        }
        return condition.call();
    }

    // Boots the game to the main menu, answering the sound question with no.
    static void toMainMenu(GameScreen screen) throws Exception {
        runUntil(screen, () -> GameScreen.gameState == 2 && GameScreen.subState == 1, 9000);
        runUntil(screen, () -> false, 1500);
        press(screen, javax.microedition.lcdui.Canvas.KEY_NUM5);
        runUntil(screen, () -> GameScreen.gameState == 4, 5000);
        press(screen, javax.microedition.lcdui.Canvas.KEY_NUM5);
        runUntil(screen, () -> GameScreen.gameState == 5 && GameScreen.subState == 1, 3000);
    }

    // Moves the main menu's cursor to the item with this text id and selects it.
    static void choose(GameScreen screen, int item) throws Exception {
        runUntil(screen, () -> GameScreen.gameState == 5 && GameScreen.subState == 1, 3000);
        while (((int[]) field("itemIds"))[(Integer) field("cursorIndex")] != item) {
            runUntil(screen, () -> ((Sprite[]) field("cursorSprites"))[1].isFinished(), 2000);
            press(screen, javax.microedition.lcdui.Canvas.KEY_NUM8);
        }
        runUntil(screen, () -> ((Sprite[]) field("cursorSprites"))[1].isFinished(), 2000);
        press(screen, javax.microedition.lcdui.Canvas.KEY_NUM5);
        runUntil(screen, () -> false, 300);
    }

    // Runs a loading's frames (5 goes on where it waits) until state and sub-state (-1 any).
    static void load(GameScreen screen, int state, int sub) throws Exception {
        for (int i = 0; i < 60 && !(GameScreen.gameState == state && (sub == -1 || GameScreen.subState == sub)); i++) {
            runUntil(screen, () -> false, 200);
            if (GameScreen.gameState == 3) {
                press(screen, javax.microedition.lcdui.Canvas.KEY_NUM5);
            }
        }
        org.junit.Assert.assertEquals(state, GameScreen.gameState);
        org.junit.Assert.assertTrue(sub == -1 || GameScreen.subState == sub);
    }

    static WorldMap map() throws Exception {
        return (WorldMap) field("currentMap");
    }

    static void press(GameScreen screen, int keyCode) {
        screen.keyPressed(keyCode);
        screen.runFrame();
        screen.keyReleased(keyCode);
    }

    private static void launch(String midlet) {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", midlet, "--propertiesjad", "carnival.jad" });
    }

    protected void startApp() {
        canvas = new Canvas(this, Display.getDisplay(this));
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
