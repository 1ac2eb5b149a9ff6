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

    static void set(String name, Object value) throws Exception {
        java.lang.reflect.Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    static void back() throws Exception {
        TestHost.press(screen, -7);
        TestHost.runUntil(screen, () -> GameScreen.gameState == 5 && GameScreen.getValueAt == 1, 3000);
    }

    @Test
    public void settingsToggleSoundAndResetTheProfileAfterTheQuestion() throws Exception {
        boolean sound = (Boolean) TestHost.field("audioReady");
        TestHost.choose(screen, 45);
        assertEquals(2, GameScreen.getValueAt);
        TestHost.press(screen, Canvas.KEY_NUM5);
        assertEquals("sound toggled", !sound, TestHost.field("audioReady"));
        set("lastKey", 0);
        ((int[][]) TestHost.field("cellCounts"))[1][0] = 7;
        TestHost.press(screen, Canvas.KEY_NUM8);
        TestHost.press(screen, Canvas.KEY_NUM5);
        assertTrue("the reset asks first", (Boolean) TestHost.field("flagE"));
        TestHost.runUntil(screen, () -> false, 1500);
        TestHost.press(screen, Canvas.KEY_NUM4);
        TestHost.press(screen, Canvas.KEY_NUM5);
        TestHost.runUntil(screen, () -> !(Boolean) TestHost.field("flagE"), 2000);
        assertEquals("a fresh profile", 100, ((int[][]) TestHost.field("cellCounts"))[1][0]);
        assertEquals("and saved", -1, BaseCanvas.loadRecord("CARL")[153]);
        back();
    }

    @Test
    public void helpPagesTurnLeftAndRight() throws Exception {
        TestHost.choose(screen, 42);
        assertEquals(3, GameScreen.getValueAt);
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
        assertEquals(4, GameScreen.getValueAt);
        String credits = (String) TestHost.field("creditsText");
        assertTrue(credits, credits.indexOf("v1.0.0") >= 0 && credits.indexOf("{V}") < 0);
        back();
    }

    @Test
    public void exitAsksFirstAndNoReturnsToTheMenu() throws Exception {
        TestHost.choose(screen, 44);
        assertEquals("the exit question", 1, TestHost.field("choiceIndex"));
        TestHost.runUntil(screen, () -> false, 1500);
        TestHost.press(screen, Canvas.KEY_NUM5);
        assertTrue(TestHost.runUntil(screen, () -> GameScreen.gameState == 5 && GameScreen.getValueAt == 1, 3000));
    }

    @Test
    public void saveRecordReadsBackEveryFieldAtItsOffset() throws Exception {
        Object[][] values = {
            { "confirmPending", true }, { "dirty2", true }, { "audioReady", true }, { "infoIndex", 5 },
            { "hintTextX", 300 }, { "fastMode", true }, { "canSave", true }, { "levelIndex", 4 },
            { "selectionState", 7 }, { "pendingCategory", 5 }, { "pendingId", 9 }, { "firstRun2", true },
            { "hasBonus", true }, { "playerName", "ANNA" }, { "lastKey", 1 }, { "bestScore", 12 }, { "finalIndex", 3 } };
        for (Object[] value : values) {
            set((String) value[0], value[1]);
        }
        ((int[][]) TestHost.field("cellCounts"))[1][5] = 2;
        ((int[]) TestHost.field("flagTable"))[9] = 4;
        ((boolean[]) TestHost.field("unlocked"))[3] = true;
        ((boolean[][]) TestHost.field("achievedGrid"))[2][3] = true;
        ((int[]) TestHost.field("stageProgress"))[6] = 11;
        ((int[]) TestHost.field("keyMap"))[5] = 3;
        ((int[][]) TestHost.field("recordTable2"))[5][139] = 77;
        ((int[][]) TestHost.field("mapCells"))[4][13] = 66;
        ((short[][]) TestHost.field("records"))[5][9] = 55;
        GameScreen.saveGame();
        for (Object[] value : values) {
            set((String) value[0], value[1] instanceof Boolean ? (Object) false : value[1] instanceof String ? (Object) "" : (Object) 0);
        }
        set("cellCounts", new int[2][87]);
        set("flagTable", new int[100]);
        set("unlocked", new boolean[6]);
        set("achievedGrid", new boolean[5][14]);
        set("stageProgress", new int[7]);
        set("keyMap", new int[6]);
        set("records", new short[6][10]);
        GameScreen.setState(1, -1);
        GameScreen.focusIndex = -1;
        Method load = GameScreen.class.getDeclaredMethod("updateLoading");
        load.setAccessible(true);
        load.invoke(null);
        for (Object[] value : values) {
            Object got = TestHost.field((String) value[0]);
            assertEquals((String) value[0], value[1].toString(), got.toString());
        }
        assertEquals(2, ((int[][]) TestHost.field("cellCounts"))[1][5]);
        assertEquals(4, ((int[]) TestHost.field("flagTable"))[9]);
        assertTrue(((boolean[]) TestHost.field("unlocked"))[3]);
        assertTrue(((boolean[][]) TestHost.field("achievedGrid"))[2][3]);
        assertEquals(11, ((int[]) TestHost.field("stageProgress"))[6]);
        assertEquals(3, ((int[]) TestHost.field("keyMap"))[5]);
        assertEquals(77, ((int[][]) TestHost.field("recordTable2"))[5][139]);
        assertEquals(66, ((int[][]) TestHost.field("mapCells"))[4][13]);
        assertEquals(55, ((short[][]) TestHost.field("records"))[5][9]);
        GameScreen.setState(5, 0);
    }
}
