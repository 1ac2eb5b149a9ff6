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
            BaseCanvas.loop = null;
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

    static void press(GameScreen screen, int keyCode) {
        screen.keyPressed(keyCode);
        screen.runFrame();
        screen.keyReleased(keyCode);
    }

    private static void launch(String midlet) {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "--resizableDevice", "240", "320", midlet });
    }

    protected void startApp() {
        canvas = new Canvas(this, Display.getDisplay(this));
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
