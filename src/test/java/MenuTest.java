/*
 * Exercises the main menu's settings, help, credits and exit items and the save record round trip
 * on one screen booted to the main menu. Tests that open an item pick it with TestHost.choose and
 * return to gameState 5, subState 1, the menu list, either through back or by waiting for it. set
 * and TestHost.field write and read GameScreen's private static fields by name.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

// The main menu's own items (J4 to J8), on a fresh profile.
public class MenuTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = TestHost.startGame();
        TestHost.toMainMenu(screen);
    }

    /**
     * Writes a private static field of GameScreen; Field.set unboxes Integer and Boolean values
     * into primitive fields.
     */
    static void set(String name, Object value) throws Exception {
        java.lang.reflect.Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static void back() throws Exception {
        // The right soft key (-7) leaves the current page; waiting for state 5, sub-state 1 makes
        // sure the menu list is back before the next item is chosen.
        TestHost.press(screen, -7);
        TestHost.runUntil(screen, () -> GameScreen.gameState == 5 && GameScreen.subState == 1, 3000);
    }

    @Test
    public void settingsToggleSoundAndResetTheProfileAfterTheQuestion() throws Exception {
        boolean sound = (Boolean) TestHost.field("soundOn");
        TestHost.choose(screen, 45);
        assertEquals(2, GameScreen.subState);
        TestHost.press(screen, Canvas.KEY_NUM5);
        assertEquals("sound toggled", !sound, TestHost.field("soundOn"));
        set("playerGender", 0);
        ((int[][]) TestHost.field("itemCounts"))[1][0] = 7;
        // Gender and tickets were just changed so the reset has something to undo; 8 moves to the
        // reset entry and 5 opens its question.
        TestHost.press(screen, Canvas.KEY_NUM8);
        TestHost.press(screen, Canvas.KEY_NUM5);
        assertTrue("the reset asks first", (Boolean) TestHost.field("resetConfirmOpen"));
        // After the wait, left selects yes and 5 confirms; the reset then restores 100 tickets and
        // writes the CARL record, whose byte 153 reads -1 afterwards.
        TestHost.runUntil(screen, () -> false, 1500);
        TestHost.press(screen, Canvas.KEY_NUM4);
        TestHost.press(screen, Canvas.KEY_NUM5);
        TestHost.runUntil(screen, () -> !(Boolean) TestHost.field("resetConfirmOpen"), 2000);
        assertEquals("a fresh profile", 100, ((int[][]) TestHost.field("itemCounts"))[1][0]);
        assertEquals("and saved", -1, BaseCanvas.loadRecord("CARL")[153]);
        back();
    }

    @Test
    public void helpPagesTurnLeftAndRight() throws Exception {
        TestHost.choose(screen, 42);
        // Pages run 0 to 16: 6 turns from 0 to 1, then two presses of 4 go from 1 to 0 and wrap
        // from 0 to 16.
        assertEquals(3, GameScreen.subState);
        TestHost.press(screen, Canvas.KEY_NUM6);
        assertEquals(1, TestHost.field("cursorIndex"));
        TestHost.press(screen, Canvas.KEY_NUM4);
        TestHost.press(screen, Canvas.KEY_NUM4);
        assertEquals("left from the first page wraps to the 17th", 16, TestHost.field("cursorIndex"));
        back();
    }

    @Test
    public void creditsShowTheMidletVersion() throws Exception {
        TestHost.choose(screen, 43);
        assertEquals(4, GameScreen.subState);
        String credits = (String) TestHost.field("creditsText");
        // The credits text must carry the version with the {V} token already replaced.
        assertTrue(credits, credits.indexOf("v1.0.0") >= 0 && credits.indexOf("{V}") < 0);
        back();
    }

    @Test
    public void exitAsksFirstAndNoReturnsToTheMenu() throws Exception {
        TestHost.choose(screen, 44);
        // menuPath 1 is the exit question; 5 without moving answers with the preselected no, which
        // leads back to the menu list.
        assertEquals("the exit question", 1, TestHost.field("menuPath"));
        TestHost.runUntil(screen, () -> false, 1500);
        TestHost.press(screen, Canvas.KEY_NUM5);
        assertTrue(TestHost.runUntil(screen, () -> GameScreen.gameState == 5 && GameScreen.subState == 1, 3000));
    }

    @Test
    public void saveRecordReadsBackEveryFieldAtItsOffset() throws Exception {
        // Each pair names a scalar GameScreen field and a non-default value to write into the
        // save.
        Object[][] values = {
            { "moreGamesVisited", true }, { "extrasOpened", true }, { "soundOn", true }, { "infoIndex", 5 },
            { "hintTextX", 300 }, { "hardModeUnlocked", true }, { "hardMode", true }, { "levelIndex", 4 },
            { "selectionState", 7 }, { "pendingCategory", 5 }, { "pendingId", 9 }, { "mapTipPending", true },
            { "hasBonus", true }, { "playerName", "ANNA" }, { "playerGender", 1 }, { "activeQuestId", 12 }, { "finalIndex", 3 } };
        for (Object[] value : values) {
            set((String) value[0], value[1]);
        }
        ((int[][]) TestHost.field("itemCounts"))[1][5] = 2;
        ((int[]) TestHost.field("questStates"))[9] = 4;
        ((boolean[]) TestHost.field("unlocked"))[3] = true;
        ((boolean[][]) TestHost.field("achievedGrid"))[2][3] = true;
        ((int[]) TestHost.field("pendingPaths"))[6] = 11;
        ((int[]) TestHost.field("taskStates"))[5] = 3;
        ((int[][]) TestHost.field("highScores"))[5][139] = 77;
        ((int[][]) TestHost.field("lastTotals"))[4][13] = 66;
        ((short[][]) TestHost.field("unlockedIds"))[5][9] = 55;
        GameScreen.saveGame();
        // After saving, every listed field is reset to false, the empty string or 0 according to
        // its value's type, and most arrays are replaced with zeroed ones of the shapes shown, so
        // the checks below can only pass if the load brings the values back.
        for (Object[] value : values) {
            set((String) value[0], value[1] instanceof Boolean ? (Object) false : value[1] instanceof String ? (Object) "" : (Object) 0);
        }
        set("itemCounts", new int[2][87]);
        set("questStates", new int[100]);
        set("unlocked", new boolean[6]);
        set("achievedGrid", new boolean[5][14]);
        set("pendingPaths", new int[7]);
        set("taskStates", new int[6]);
        set("unlockedIds", new short[6][10]);
        // The test relies on one direct call to updateLoading, in state 1 with loadStep -1,
        // reading the saved record back into these fields.
        GameScreen.setState(1, -1);
        GameScreen.loadStep = -1;
        Method load = GameScreen.class.getDeclaredMethod("updateLoading");
        load.setAccessible(true);
        load.invoke(null);
        for (Object[] value : values) {
            Object got = TestHost.field((String) value[0]);
            // Comparing toString forms lets booleans, ints and the name string share one
            // assertion.
            assertEquals((String) value[0], value[1].toString(), got.toString());
        }
        assertEquals(2, ((int[][]) TestHost.field("itemCounts"))[1][5]);
        assertEquals(4, ((int[]) TestHost.field("questStates"))[9]);
        assertTrue(((boolean[]) TestHost.field("unlocked"))[3]);
        assertTrue(((boolean[][]) TestHost.field("achievedGrid"))[2][3]);
        assertEquals(11, ((int[]) TestHost.field("pendingPaths"))[6]);
        assertEquals(3, ((int[]) TestHost.field("taskStates"))[5]);
        assertEquals(77, ((int[][]) TestHost.field("highScores"))[5][139]);
        assertEquals(66, ((int[][]) TestHost.field("lastTotals"))[4][13]);
        assertEquals(55, ((short[][]) TestHost.field("unlockedIds"))[5][9]);
        // Leaves the screen in the menu state for whichever test runs next.
        GameScreen.setState(5, 0);
    }
}
