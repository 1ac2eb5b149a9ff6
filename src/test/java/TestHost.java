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

    private static void launch(String midlet) {
        System.setProperty("java.awt.headless", "true");
        org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", midlet });
    }

    protected void startApp() {
        canvas = new Canvas(this, Display.getDisplay(this));
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
