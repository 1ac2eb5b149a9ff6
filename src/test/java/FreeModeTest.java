/*
 * Drives one shared game screen through free mode as a single story, so the name-ordered run a, b,
 * c, cc, d matters: each test starts where the previous one left the player. Helpers move the
 * player by setting a fixed-point target and running frames, press keys through TestHost, and read
 * game fields by name. actAt and closeDialogs press 5 until no modal dialog is open and the map
 * takes input again, so each stop ends on a walkable map.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Free mode on a fresh profile and the game's own packs: the tutorial booth (J9), walking a booth
// (J10), its quest (J11), the world map (J9). The methods run in name order, one after the other.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FreeModeTest {
    /**
     * Created once in start and shared by every test; tests hand it to TestHost or call its frame
     * and key methods directly.
     */
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        // Boots the game and stops at the main menu, where test a chooses item 39.
        screen = TestHost.startGame();
        TestHost.toMainMenu(screen);
    }

    static WorldMap map() throws Exception {
        return TestHost.map();
    }

    /**
     * Finds the map sprite whose dataPoints[1] equals id, skipping empty slots; it returns the
     * first match or null, and callers dereference the result, so an id missing from the level
     * fails with a NullPointerException.
     */
    static Sprite sprite(int id) {
        for (Sprite sprite : WorldMap.sprites) {
            if (sprite != null && sprite.dataPoints[1] == id) {
                return sprite;
            }
        }
        return null;
    }

    static int tickets() throws Exception {
        // Row 1, column 0 of itemCounts is the ticket count the tests track: 100 on a fresh
        // profile, 40 after the 60-ticket purchase in test b.
        return ((int[][]) TestHost.field("itemCounts"))[1][0];
    }

    // Puts the player at x, y and presses 5 there; then closes what opened with 5 (yes).
    static void actAt(int x, int y) throws Exception {
        // Positions are fixed point with 8 fractional bits, so x << 8 turns map units into the
        // player's coordinates; 250 becomes 64000, for example.
        map().player.setTarget(x << 8, y << 8);
        // The condition never holds, so this just runs frames up to the limit, giving the player
        // time to reach the target before 5 is pressed.
        TestHost.runUntil(screen, () -> false, 150);
        TestHost.press(screen, Canvas.KEY_NUM5);
        closeDialogs();
    }

    // The exit zone asks first, with "no" chosen: left picks "yes".
    static void leave() throws Exception {
        map().player.setTarget(160 << 8, 428 << 8);
        TestHost.runUntil(screen, () -> false, 150);
        TestHost.press(screen, Canvas.KEY_NUM5);
        TestHost.runUntil(screen, () -> false, 600);
        // The question's corner arrow sits on the bottom right corner of its centred panel.
        int width = (Integer) TestHost.field("areaWidth");
        // The panel is centred on x 120 and is areaWidth wide, so its right edge is 120 - width/2
        // + width; a width of 200 gives 120 - 100 + 200 = 220.
        assertEquals(120 - (width >> 1) + width, ((Sprite) TestHost.field("dialogCornerArrow")).posX);
        TestHost.press(screen, Canvas.KEY_NUM4);
        TestHost.press(screen, Canvas.KEY_NUM5);
    }

    static void closeDialogs() throws Exception {
        // At most 20 rounds: each waits, returns once no modal dialog is open and map input is
        // enabled, and otherwise presses 5 to advance the current one; after 20 rounds it returns
        // without failing.
        for (int i = 0; i < 20; i++) {
            TestHost.runUntil(screen, () -> false, 200);
            if (!GameScreen.isModalDialogOpen() && map().inputEnabled) {
                return;
            }
            TestHost.press(screen, Canvas.KEY_NUM5);
        }
    }

    /**
     * The tests pass 6 for a booth, 8 for the shop, 9 for the map and 5 for the menu, the states
     * their asserts then expect.
     */
    static void load(int state) throws Exception {
        TestHost.load(screen, state, 1);
    }

    @Test
    public void a_firstLaunchNamesThePlayerThenPlaysTheTutorialBooth() throws Exception {
        TestHost.choose(screen, 39);
        // On a fresh profile item 39 leads to state 12, the naming screen, before any play; the
        // left soft key (-6) follows the two presses of 5.
        assertEquals("the name first", 12, GameScreen.gameState);
        TestHost.runUntil(screen, () -> false, 500);
        TestHost.press(screen, Canvas.KEY_NUM5);
        TestHost.runUntil(screen, () -> false, 300);
        TestHost.press(screen, Canvas.KEY_NUM5);
        TestHost.press(screen, -6);
        load(6);
        assertEquals("the tutorial booth", 4, GameScreen.currentLevel);
        // Waits for the booth script's first dialog; by then hasBonus is cleared and unlocked[3]
        // is set, which the asserts read as the script having run once and booth 3 being closed.
        TestHost.runUntil(screen, () -> GameScreen.isModalDialogOpen(), 2000);
        assertFalse("its script ran once", (Boolean) TestHost.field("hasBonus"));
        assertTrue("booth 3 closed", ((boolean[]) TestHost.field("unlocked"))[3]);
        closeDialogs();
    }

    @Test
    public void b_playerStopsAtWallsSlidesAlongThemPicksUpAndBuys() throws Exception {
        WorldMap map = map();
        map.player.setTarget(100 << 8, 200 << 8);
        // Holding 2 for 20 frames walks up toward the wall; the extra frame after release lets the
        // last step settle before the target is read.
        screen.keyPressed(Canvas.KEY_NUM2);
        for (int i = 0; i < 20; i++) {
            screen.runFrame();
        }
        screen.keyReleased(Canvas.KEY_NUM2);
        screen.runFrame();
        // Walking up from row 200 into wall tiles filling rows 176 to 191 ends on row 192, and the
        // change in targetX shows the collision slides instead of stopping dead.
        assertEquals("the wall tiles (rows 176-191) stop it", 192, map.player.targetY >> 8);
        assertTrue("it slides along them", map.player.targetX >> 8 > 100);

        actAt(250, 304);
        assertEquals("the pickup's item", 1, ((int[][]) TestHost.field("itemCounts"))[1][14]);
        assertTrue("gone from the map", sprite(3).hasFlag(Integer.MIN_VALUE));

        actAt(240, 232);
        // 100 tickets minus the 60-ticket price leaves 40; the second try at 40 cannot afford it,
        // so the count stays 40.
        assertEquals("bought for 60", 40, tickets());
        assertEquals(1, ((int[][]) TestHost.field("itemCounts"))[1][16]);
        actAt(240, 232);
        assertEquals("too few tickets the second time", 40, tickets());
    }

    @Test
    public void c_questStartsItsTaskIsMarkedAndItsRewardPaid() throws Exception {
        Sprite barker = sprite(2);
        // Stands six units below the barker's fixed-point target before pressing 5 to talk.
        actAt(barker.targetX >> 8, (barker.targetY >> 8) + 6);
        assertEquals("the barker's script started quest 4", 4, GameScreen.activeQuestId);
        assertEquals(0, ((int[]) TestHost.field("taskStates"))[0]);
        // The left soft key opens the quest log (overlayState 1); the right soft key (-7) closes
        // it before the next walk.
        TestHost.press(screen, -6);
        assertEquals("the quest log opens on the left soft key", 1, TestHost.field("overlayState"));
        TestHost.runUntil(screen, () -> false, 500);
        TestHost.press(screen, -7);
        TestHost.runUntil(screen, () -> false, 300);

        actAt(260, 70);
        assertEquals("the helper's script marked the task", 1, ((int[]) TestHost.field("taskStates"))[0]);
        int before = tickets();
        // With task 0 marked, talking to the barker again completes quest 4: its state becomes 1,
        // no quest stays active and 50 tickets are added to the count read just before.
        actAt(barker.targetX >> 8, (barker.targetY >> 8) + 6);
        assertEquals("quest done", 1, ((int[]) TestHost.field("questStates"))[4]);
        assertEquals("no quest now", -1, GameScreen.activeQuestId);
        assertEquals("its reward", before + 50, tickets());
        assertFalse("booth 3 open again", ((boolean[]) TestHost.field("unlocked"))[3]);
    }

    /**
     * Name order puts cc after c and before d, so the prize stand is visited while the player is
     * still in booth 4.
     */
    @Test
    public void cc_prizeStandOpensTheShopWhichLeadsBack() throws Exception {
        map().player.setTarget(288 << 8, 352 << 8);
        TestHost.runUntil(screen, () -> false, 150);
        TestHost.press(screen, Canvas.KEY_NUM5);
        // The stand's 5 loads the shop; 5 and then the right soft key there lead back through
        // load(6) to the same booth, level 4.
        load(8);
        TestHost.runUntil(screen, () -> false, 1000);
        TestHost.press(screen, Canvas.KEY_NUM5);
        TestHost.runUntil(screen, () -> false, 500);
        TestHost.press(screen, -7);
        load(6);
        assertEquals(4, GameScreen.currentLevel);
        closeDialogs();
    }

    @Test
    public void d_exitLeadsToTheMapWhoseLinksLeadToBoothsOrBackToTheMenu() throws Exception {
        leave();
        load(9);
        assertEquals(4, GameScreen.currentLevel);
        ((boolean[]) TestHost.field("unlocked"))[3] = true;
        TestHost.press(screen, Canvas.KEY_NUM2);
        assertEquals("up from booth 4 is booth 3", 3, GameScreen.currentLevel);
        TestHost.runUntil(screen, () -> false, 1000);
        TestHost.press(screen, Canvas.KEY_NUM5);
        // Either a modal dialog or any dialogType other than -1 counts as the message having
        // appeared.
        assertTrue("closed booth: its message", GameScreen.isModalDialogOpen() || (Integer) TestHost.field("dialogType") != -1);
        TestHost.runUntil(screen, () -> false, 1500);
        TestHost.press(screen, Canvas.KEY_NUM5);
        TestHost.runUntil(screen, () -> false, 500);
        TestHost.press(screen, Canvas.KEY_NUM4);
        assertEquals(1, GameScreen.currentLevel);
        TestHost.runUntil(screen, () -> false, 1000);
        TestHost.press(screen, Canvas.KEY_NUM5);
        load(6);
        assertEquals("booth 1", 1, GameScreen.currentLevel);
        closeDialogs();
        leave();
        load(9);
        // After a second trip out of booth 1, the right soft key on the map returns to the menu,
        // state 5.
        TestHost.press(screen, -7);
        load(5);
    }
}
