import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

// The two mini-games (J12, J13), their pause menu (J14) and records (J15), started the way a
// booth's spot starts them: startMiniGame, then loading kind 2 into state 7.
public class MiniGameTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = TestHost.startGame();
        TestHost.toMainMenu(screen);
    }

    // As updateTurn does when a booth's script asks for mini-game type on booth 0, in free mode.
    static void startGame(int type) throws Exception {
        GameScreen.gameMode = 0;
        GameScreen.currentLevel = 0;
        GameScreen.mapCaption = type;
        Method m = GameScreen.class.getDeclaredMethod("startMiniGame", int.class, int.class, int.class, int.class, int.class, int.class);
        m.setAccessible(true);
        m.invoke(null, 0, 0, type, 0, 1, 0);
        GameScreen.startLevel(10, 7, 0, 2, true, false);
        assertTrue("loaded", TestHost.runUntil(screen, () -> GameScreen.gameState == 3 && GameScreen.loadStep > 10, 8000));
        TestHost.runUntil(screen, () -> false, 300);
        TestHost.press(screen, Canvas.KEY_NUM5);
        assertTrue("the title", TestHost.runUntil(screen, () -> GameScreen.gameState == 7 && GameScreen.subState == 2, 3000));
        confirm();
        assertTrue("play", TestHost.runUntil(screen, () -> GameScreen.subState == 3, 4000));
    }

    // The end-of-round steps (title, popup, tally, end) take fire once they have shown a moment.
    static void confirm() throws Exception {
        int sub = GameScreen.subState;
        TestHost.runUntil(screen, () -> false, 250);
        TestHost.press(screen, Canvas.KEY_NUM5);
        TestHost.runUntil(screen, () -> GameScreen.subState != sub || GameScreen.gameState != 7, 1000);
    }

    static Object get(Class<?> c, String name) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(null);
    }

    static void set(Class<?> c, String name, Object value) throws Exception {
        Field f = c.getDeclaredField(name);
        f.setAccessible(true);
        f.set(null, value);
    }

    static int phase(Class<?> c) throws Exception {
        return (Integer) get(c, "phase");
    }

    // Throws the rest of the stage's rings where the cursor is.
    static void throwStage() throws Exception {
        int stage = GameState.stageIndex;
        while (GameScreen.subState == 3 && GameState.stageIndex == stage) {
            TestHost.runUntil(screen, () -> phase(LevelScreen.class) == 1 || GameScreen.subState != 3, 3000);
            TestHost.press(screen, Canvas.KEY_NUM5);
            TestHost.runUntil(screen, () -> phase(LevelScreen.class) != 2 && phase(LevelScreen.class) != 3 && phase(LevelScreen.class) != 5, 3000);
        }
        TestHost.runUntil(screen, () -> GameScreen.subState == 3 || GameScreen.subState == 4, 5000);
    }

    // J12: three stages, the score, the rank, and back to the booth.
    @Test
    public void throwingGamePlaysItsStagesThenReturnsToTheBooth() throws Exception {
        startGame(1);
        assertEquals(0, GameState.stageIndex);
        assertEquals(5, get(LevelScreen.class, "shotsLeft"));
        // Aim up a little: the cursor moves, the launch point stays under it.
        screen.keyPressed(Canvas.KEY_NUM2);
        TestHost.runUntil(screen, () -> false, 200);
        screen.keyReleased(Canvas.KEY_NUM2);
        assertTrue((Integer) get(LevelScreen.class, "cursorY") < 200);
        throwStage();
        assertEquals("stage 0 always goes on", 1, GameState.stageIndex);
        GameState.stageScores[0] = 100;
        throwStage();
        assertEquals("100 in stage 0 opens the bonus stage", 2, GameState.stageIndex);
        assertEquals(1, get(LevelScreen.class, "shotsLeft"));
        throwStage();
        assertEquals("the round ends with its popup", 4, GameScreen.subState);
        assertTrue(GameState.getTotalScore() >= 100);
        assertEquals("the rank from the /24 table", GameState.rankFor(GameState.getTotalScore(), GameState.scoreTable),
            GameState.rankFor(GameState.getTotalScore(), new int[] { 60, 150, 250, 400 }));
        confirm();
        assertEquals("the tally", 5, GameScreen.subState);
        confirm();
        assertEquals(8, GameScreen.subState);
        confirm();
        backToBooth();
    }

    // LevelScreen's rules: a ring that lands on a piece hits it and scores its row's points; one
    // whose flight crosses no piece scores nothing; stage 1 needs stage 0's score for stage 2.
    @Test
    public void aRingHitsThePieceItLandsOnAndStageTwoNeedsTheScore() throws Exception {
        startGame(1);
        int[][] speed = (int[][]) get(LevelScreen.class, "rowSpeeds");
        int[][] saved = new int[speed.length][];
        for (int i = 0; i < speed.length; i++) {
            saved[i] = speed[i].clone();
            java.util.Arrays.fill(speed[i], 0);
        }
        try {
            // Still rows: the pieces settle at their tilt and stay there.
            TestHost.runUntil(screen, () -> false, 1500);
            int[][] drawPos = (int[][]) get(LevelScreen.class, "drawPos");
            int[][] states = (int[][]) get(LevelScreen.class, "slotStates");
            set(LevelScreen.class, "cursorX", 92);
            set(LevelScreen.class, "cursorY", 232);
            TestHost.press(screen, Canvas.KEY_NUM5);
            TestHost.runUntil(screen, () -> phase(LevelScreen.class) == 0 || phase(LevelScreen.class) == 1, 3000);
            assertEquals("a miss", 0, GameState.stageScores[0]);
            TestHost.runUntil(screen, () -> phase(LevelScreen.class) == 1, 3000);
            // Row 0, the farthest: its first piece, aimed at its middle.
            set(LevelScreen.class, "cursorX", drawPos[0][0]);
            set(LevelScreen.class, "cursorY", drawPos[0][1] - 7);
            TestHost.press(screen, Canvas.KEY_NUM5);
            TestHost.runUntil(screen, () -> phase(LevelScreen.class) == 5, 3000);
            assertEquals("hit", 1, states[0][0]);
            assertTrue("row 0 scores 50", GameState.stageScores[0] >= 50);
        } finally {
            for (int i = 0; i < speed.length; i++) {
                System.arraycopy(saved[i], 0, speed[i], 0, saved[i].length);
            }
        }
        throwStage();
        GameState.stageScores[0] = 99;
        throwStage();
        assertEquals("99 of 100: no stage 2, the round ends", 4, GameScreen.subState);
        assertEquals(1, GameState.stageIndex);
    }

    // J13: the hook latches a target passing under it, fire catches it for its points and puts the
    // prize on the shelf; the clock ends the round; back to the booth.
    @Test
    public void hookGameCatchesUntilTheClockRunsOut() throws Exception {
        startGame(2);
        Class<?> s = ShootingGameScene.class;
        assertEquals("40 units of 20 ticks", 40 * 20 + 19 - 1, GameState.introTimer, 2);
        latch();
        int kind = ((int[][]) get(s, "targetKinds"))[0][0];
        TestHost.press(screen, Canvas.KEY_NUM5);
        assertEquals(2, phase(s));
        TestHost.runUntil(screen, () -> phase(s) == 0, 2000);
        assertEquals("points of its kind", kind == 1 ? 50 : 20, GameState.stageScores[0]);
        TestHost.runUntil(screen, () -> (Integer) get(s, "slotIndex") == 1, 2000);
        assertEquals("on the shelf", kind, ((int[]) get(s, "slotKinds"))[0]);
        int timer = GameState.introTimer;
        TestHost.runUntil(screen, () -> false, 300);
        assertTrue("the clock runs", GameState.introTimer < timer);
        GameState.introTimer = 25;
        assertTrue("time up", TestHost.runUntil(screen, () -> GameScreen.subState == 4, 2000));
        assertTrue("input locked", GameState.paused);
        confirm();
        confirm();
        confirm();
        backToBooth();
    }

    // Keeps target 0 of lane 0 under the hook until it latches.
    static void latch() throws Exception {
        Class<?> s = ShootingGameScene.class;
        int[][] x = (int[][]) get(s, "targetXPositions");
        int[][] y = (int[][]) get(s, "targetYPositions");
        TestHost.runUntil(screen, () -> {
            x[0][0] = (Integer) get(s, "aimPointX") << 8;
            y[0][0] = (Integer) get(s, "aimPointY") + 9 << 8;
            return phase(s) == 1 && (Integer) get(s, "selectedRow") == 0 && (Integer) get(s, "selectedColumn") == 0;
        }, 3000);
        assertEquals("latched", 1, phase(s));
    }

    // ShootingGameScene's rules: a latched target not fired at within 40 ticks goes back to its
    // lane; the clock drops one a tick.
    @Test
    public void anUnfiredLatchLetsGoAndTheClockTicks() throws Exception {
        startGame(2);
        Class<?> s = ShootingGameScene.class;
        latch();
        int band = (Integer) get(s, "heldTargetY");
        int timer = GameState.introTimer;
        int ticks = GameState.tickCount;
        // The release may grab the next target under the aim at once, so phase can stay 1.
        assertTrue("released", TestHost.runUntil(screen, () -> ((int[][]) get(s, "targetStates"))[0][0] == 0, 3000));
        assertTrue("back in its lane", Math.abs(((int[][]) get(s, "targetYPositions"))[0][0] - band) < 4 << 8);
        assertTrue("after 40 ticks", GameState.tickCount - ticks >= 40);
        assertEquals("one a tick", timer - (GameState.tickCount - ticks), GameState.introTimer);
        assertEquals(0, GameState.stageScores[0]);
    }

    static void openPause() throws Exception {
        TestHost.runUntil(screen, () -> false, 200);
        TestHost.press(screen, -7);
        TestHost.runUntil(screen, () -> (Integer) get(GameScreen.class, "menuState") == 1, 1000);
    }

    // Moves the pause menu's cursor to item id and chooses it.
    static void choose(int id) throws Exception {
        while (((int[]) get(GameScreen.class, "itemIds"))[(Integer) get(GameScreen.class, "cursorIndex")] != id) {
            TestHost.press(screen, Canvas.KEY_NUM8);
        }
        TestHost.press(screen, Canvas.KEY_NUM5);
    }

    // Opens Help from the pause menu, and returns to the menu with its text.
    static String help() throws Exception {
        choose(65);
        assertEquals("help", 3, get(GameScreen.class, "menuState"));
        String text = String.valueOf(get(GameScreen.class, "bodyText"));
        TestHost.press(screen, -7);
        TestHost.runUntil(screen, () -> (Integer) get(GameScreen.class, "menuState") == 1, 2000);
        return text;
    }

    // Picks item id from the open pause menu; items other than resume and sound ask first (yes).
    static void pick(int id) throws Exception {
        choose(id);
        if ((Integer) get(GameScreen.class, "menuState") == 4) {
            TestHost.runUntil(screen, () -> false, 1500);
            TestHost.press(screen, Canvas.KEY_NUM4);
            TestHost.press(screen, Canvas.KEY_NUM5);
        }
        TestHost.runUntil(screen, () -> (Integer) get(GameScreen.class, "overlayState") == -1, 2000);
    }

    // J14: the right soft key pauses the game (it stands still), resume, restart with a question,
    // the help of this game, leave back to the booth; over the booth the list has the map item.
    @Test
    public void pauseMenuResumesRestartsAndLeaves() throws Exception {
        startGame(2);
        openPause();
        assertEquals(0, get(GameScreen.class, "overlayState"));
        assertArrayEquals(new int[] { 62, 63, 46, 65, 66, 67, 68 }, (int[]) get(GameScreen.class, "itemIds"));
        int timer = GameState.introTimer;
        TestHost.runUntil(screen, () -> false, 300);
        assertEquals("paused", timer, GameState.introTimer);
        pick(62);
        TestHost.runUntil(screen, () -> false, 300);
        assertTrue("running again", GameState.introTimer < timer);

        GameState.stageScores[0] = 70;
        openPause();
        pick(63);
        assertTrue("restarted", TestHost.runUntil(screen, () -> GameScreen.subState == 2, 2000));
        assertEquals(0, GameState.stageScores[0]);
        assertEquals(40 * 20 + 19, GameState.introTimer);
        confirm();

        openPause();
        String help = help();
        assertTrue(help, help.startsWith("Move with the keys"));
        pick(66);
        backToBooth();
        assertNull("the game is released", GameState.frameSets);

        TestHost.runUntil(screen, () -> false, 500);
        openPause();
        assertArrayEquals("over the booth", new int[] { 62, 46, 65, 74, 67, 68 }, (int[]) get(GameScreen.class, "itemIds"));
        assertEquals("the sound item shows its setting", 1, get(GameScreen.class, "soundToggleMenu"));
        help = help();
        assertTrue(help, help.startsWith("Walk with the arrows; 5 talks"));
        pick(62);
    }

    // The end of the round, or leaving it, loads the booth again; the loading screen waits for 5.
    static void backToBooth() throws Exception {
        assertTrue("loading the booth", TestHost.runUntil(screen, () -> GameScreen.gameState == 3 && GameScreen.loadStep > 16, 8000));
        TestHost.runUntil(screen, () -> false, 300);
        TestHost.press(screen, Canvas.KEY_NUM5);
        assertTrue("back in the booth", TestHost.runUntil(screen, () -> GameScreen.gameState == 6, 3000));
    }

    // J15: a round that beats the fifth place enters its booth and game's table at its place,
    // the table is saved, and the banner text lists it.
    @Test
    public void aWinningRoundEntersTheRecordsAndIsSaved() throws Exception {
        startGame(2);
        int[] row = ((int[][]) get(GameScreen.class, "highScores"))[0];
        System.arraycopy(new int[] { 1, 250, 2, 200, 3, 150, 4, 100, 5, 50 }, 0, row, 20, 10);
        GameState.stageScores[0] = 180;
        GameState.introTimer = 25;
        TestHost.runUntil(screen, () -> GameScreen.subState == 4, 2000);
        confirm();
        assertArrayEquals("third of five, 50 drops out", new int[] { 1, 250, 2, 200, 0, 180, 3, 150, 4, 100 },
            java.util.Arrays.copyOfRange(row, 20, 30));
        assertNotNull("the tally's record line", GameState.statusText);
        confirm();
        ByteReader saved = new ByteReader(BaseCanvas.loadRecord("CARL"));
        saved.index = 154 + 4 * (0 * 140 + 20 + 5);
        assertEquals("saved", 180, saved.readNumber(4));
        String banner = GameScreen.buildRecordText(0, 2);
        assertTrue(banner, banner.indexOf("3. " + get(GameScreen.class, "playerName")) >= 0 && banner.indexOf("180") >= 0);
        confirm();
        backToBooth();
    }

    // The table's rule: the run is ranked against the five, best first, a tie ranks below, and
    // only five stay; a run below the fifth changes nothing and gets no record line.
    @Test
    public void recordTableKeepsTheBestFiveInOrder() throws Exception {
        int[][] table = (int[][]) get(GameScreen.class, "highScores");
        int[] row = table[3];
        int[] before = row.clone();
        try {
            int[] five = { 1, 500, 2, 400, 3, 300, 4, 200, 5, 100 };
            System.arraycopy(five, 0, row, 10, 10);
            GameState.target = 3;
            GameState.type = 1;
            GameState.stageScores = new int[] { 100, 200, 0 };
            GameScreen.sortStageRecords();
            assertArrayEquals(new int[] { 1, 500, 2, 400, 3, 300, 0, 300, 4, 200 }, java.util.Arrays.copyOfRange(row, 10, 20));
            assertNotNull(GameState.statusText);
            GameState.stageScores = new int[] { 150, 0, 0 };
            GameScreen.sortStageRecords();
            assertArrayEquals(new int[] { 1, 500, 2, 400, 3, 300, 0, 300, 4, 200 }, java.util.Arrays.copyOfRange(row, 10, 20));
            assertNull("no record", GameState.statusText);
        } finally {
            System.arraycopy(before, 0, row, 0, row.length);
            GameState.stageScores = null;
        }
    }
}
