/*
 * The MIDlet: creates the game screen and shows it. The screen's frame loop runs while it is shown.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class GloftCARN extends MIDlet {
    static GloftCARN instance;
    static Display display;
    private GameScreen screen;

    protected void startApp() {
        if (screen == null) {
            instance = this;
            display = Display.getDisplay(this);
            screen = new GameScreen(this, display);
        }
        display.setCurrent(screen);
    }

    // The screen's hideNotify pauses the game and its sound.
    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
        SoundPlayer.stop();
    }
}
