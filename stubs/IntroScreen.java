/*
 * Stand-in for the outside promotion module that the game hands its MIDlet and Display to (menu
 * item 41, state 11). It is not the real module: it only shows a plain screen with its label, says
 * it is available, and takes the select or back key as the way back to the game.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;

public final class IntroScreen {
    private static String label = "";
    private static int width;
    private static int height;

    static void init(MIDlet midlet, Display display, int width, int height) {
        IntroScreen.width = width;
        IntroScreen.height = height;
    }

    static boolean isAvailable() {
        return true;
    }

    static void showLabel(String text, int style) {
        label = text;
    }

    // The game's key codes: 25 select (fire or left soft key), 26 back (right soft key).
    static boolean isCodeValid(int code) {
        return code == 25 || code == 26;
    }

    static void paint(Graphics g) {
        g.setColor(0x203040);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.drawString(label, width / 2, height / 2, Graphics.HCENTER | Graphics.BASELINE);
    }
}
