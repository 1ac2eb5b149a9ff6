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
            System.setProperty("java.awt.headless", "true");
            org.microemu.app.Headless.main(new String[] { "--appclassloader", "system", "TestHost" });
            for (int i = 0; i < 200 && canvas == null; i++) {
                Thread.sleep(25);
            }
        }
        return canvas;
    }

    protected void startApp() {
        canvas = new Canvas(this, Display.getDisplay(this));
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
