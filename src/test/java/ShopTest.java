/*
 * Drives the prize shop and the owned-prizes views from a booth in free mode, reading and writing
 * GameScreen's private statics by reflection. The setup walks from the main menu into booth state
 * 6. The tests then share that screen, the ticket count in itemCounts[1][0] and the owned counts,
 * so each test leaves the game back in a booth for the next. a_ calls buyItem directly, while b_
 * to d_ press keys and let frames run.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Method;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The prize shop (J16) and the owned prizes (J17), reached from a booth in free mode as the booth
// scene asks for them. The methods run in name order, one after the other.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ShopTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = TestHost.startGame();
        TestHost.toMainMenu(screen);
        TestHost.choose(screen, 39);
        // A condition that never holds turns runUntil into a timed run of frames, here half a
        // second before the next key.
        TestHost.runUntil(screen, () -> false, 500);
        TestHost.press(screen, Canvas.KEY_NUM5);
        TestHost.runUntil(screen, () -> false, 300);
        TestHost.press(screen, Canvas.KEY_NUM5);
        TestHost.press(screen, -6);
        load(6, 1);
        closeDialogs();
    }

    static int[][] counts() throws Exception {
        return (int[][]) TestHost.field("itemCounts");
    }

    static int[] prices() throws Exception {
        return (int[]) TestHost.field("itemPrices");
    }

    static int[][] slots() throws Exception {
        return (int[][]) TestHost.field("slotItems");
    }

    static void set(String name, Object value) throws Exception {
        java.lang.reflect.Field field = GameScreen.class.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
    }

    /**
     * Invokes a private static method with a null receiver. types must name the primitive
     * parameter types exactly for getDeclaredMethod to find the method.
     */
    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method method = GameScreen.class.getDeclaredMethod(name, types);
        method.setAccessible(true);
        return method.invoke(null, args);
    }

    // Runs the load (5 goes on where it waits) until state/sub is reached.
    static void load(int state, int sub) throws Exception {
        TestHost.load(screen, state, sub);
    }

    /**
     * Runs up to 20 rounds: each runs 200 ms of frames, stops once no modal dialog is open, and
     * otherwise presses 5. A dialog still open after 20 rounds is left as it is.
     */
    static void closeDialogs() throws Exception {
        for (int i = 0; i < 20; i++) {
            TestHost.runUntil(screen, () -> false, 200);
            if (!GameScreen.isModalDialogOpen()) {
                return;
            }
            TestHost.press(screen, Canvas.KEY_NUM5);
        }
    }

    @Test
    public void a_priceCheckAndTicketDeduction() throws Exception {
        set("itemPrices", new int[87]);
        // The prices are replaced by a zeroed array of 87, so only item 12 costs anything: 30
        // tickets.
        prices()[12] = 30;
        counts()[1][0] = 25;
        Class<?>[] types = { int.class, boolean.class };
        assertFalse("25 tickets do not buy a 30-ticket prize", (Boolean) call("buyItem", types, 12, true));
        assertEquals(25, counts()[1][0]);
        counts()[1][0] = 40;
        int owned = counts()[1][12];
        assertTrue("a check only", (Boolean) call("buyItem", types, 12, false));
        assertEquals(40, counts()[1][0]);
        // With 40 tickets, a real buy leaves 40 - 30 = 10 and adds one to item 12's owned count.
        assertTrue((Boolean) call("buyItem", types, 12, true));
        assertEquals("paid", 10, counts()[1][0]);
        assertEquals("owned", owned + 1, counts()[1][12]);
        assertFalse("an empty slot buys nothing", (Boolean) call("buyItem", types, -1, true));
    }

    @Test
    public void b_shopFromTheBoothBuysAPrizeWithTickets() throws Exception {
        counts()[1][0] = 100;
        // The request flag makes the next load open the shop, state 8 sub-state 1.
        GameScreen.shopRequested = true;
        load(8, 1);
        assertTrue("the welcome, 496", GameScreen.isModalDialogOpen());
        closeDialogs();
        // PackTool prices ids 52-56 at 150 to 350 tickets, above the 100 given, so pressing 5 on
        // slot 0 shows dialog 498 and no purchase starts.
        assertEquals("slot 0 is the booth's prize", 52 + GameScreen.currentLevel, slots()[0][0]);
        assertTrue(prices()[slots()[0][0]] > 100);
        TestHost.press(screen, Canvas.KEY_NUM5);
        assertTrue("too few tickets: 498", GameScreen.isModalDialogOpen());
        assertEquals(0, TestHost.field("shopState"));
        closeDialogs();
        assertEquals(100, counts()[1][0]);

        TestHost.press(screen, Canvas.KEY_NUM6);
        assertEquals(1, TestHost.field("cursor"));
        TestHost.runUntil(screen, () -> false, 200);
        int item = slots()[0][1];
        int price = prices()[item];
        int owned = counts()[1][item];
        assertTrue(price > 0 && price <= 100);
        TestHost.press(screen, Canvas.KEY_NUM5);
        assertEquals("the question, 497", 1, TestHost.field("shopState"));
        TestHost.runUntil(screen, () -> false, 1000);
        // After 4 and then 5 in the question, the purchase completes and shopState returns to 0.
        TestHost.press(screen, Canvas.KEY_NUM4);
        TestHost.press(screen, Canvas.KEY_NUM5);
        TestHost.runUntil(screen, () -> (Integer) TestHost.field("shopState") == 0, 2000);
        assertEquals("paid", 100 - price, counts()[1][0]);
        assertEquals("owned", owned + 1, counts()[1][item]);
        assertEquals("its slot empties", -1, slots()[0][1]);
        closeDialogs();

        TestHost.press(screen, -7);
        load(6, 1);
        assertEquals("kept across the save", owned + 1, GameScreen.itemCounts[1][item]);
        byte[] save = BaseCanvas.loadRecord("CARL");
        // itemCounts[1][item] is stored as the (87 + item)th big-endian int after byte 3968; for
        // item 12, at = 3968 + 4 * 99 = 4364. The & 255 masks keep each byte from sign-extending.
        int at = 3968 + 4 * (87 + item);
        assertEquals("saved", owned + 1, (save[at] & 255) << 24 | (save[at + 1] & 255) << 16 | (save[at + 2] & 255) << 8 | save[at + 3] & 255);
    }

    @Test
    public void c_inventoryShowsTheOwnedPrizesInTheShowcase() throws Exception {
        closeDialogs();
        // Item 21 costs 10 + 5 * (147 % 15) = 70 in PackTool's prices, so owning it guarantees one
        // showcase entry. Each entry is a short[] whose element 0 is an item id.
        counts()[1][21] = 1;
        GameScreen.inventoryRequested = true;
        load(8, 2);
        Vector entries = (Vector) TestHost.field("entries");
        boolean found = false;
        for (int i = 0; i < entries.size(); i++) {
            found |= ((short[]) entries.elementAt(i))[0] == 21;
            assertTrue("owned", counts()[1][((short[]) entries.elementAt(i))[0]] > 0);
        }
        assertTrue(found);
        TestHost.runUntil(screen, () -> false, 300);
        TestHost.press(screen, -7);
        load(6, 1);
    }

    @Test
    public void d_ownedGridListsTheCountsAndLeavesForTheStory() throws Exception {
        int[][] counts = counts();
        // Row 0 is the one filled here, and its index 0 is left alone. Of the four ids set below,
        // 40 lies outside the ranges the grid lists, so only 12, 29 and 55 fill slots.
        for (int i = 1; i < 87; i++) {
            counts[0][i] = 0;
        }
        counts[0][12] = 2;
        counts[0][29] = 1;
        counts[0][55] = 3;
        counts[0][40] = 5;
        // The grid is entered from the story scene (state 13) with these mode values, so key -7
        // must set nextState back to 13.
        GameScreen.setState(13, 1);
        set("gameMode", 4);
        set("shopMode", 1);
        GameScreen.startLevel(10, 8, 0, 6, false, false);
        load(8, 1);
        int[][] slots = slots();
        assertEquals("owned ids 10-30 and 52-86 in order", 12, slots[0][0]);
        assertEquals(29, slots[0][1]);
        assertEquals(55, slots[0][2]);
        assertEquals("then empty", -1, slots[0][3]);
        TestHost.runUntil(screen, () -> false, 300);
        TestHost.press(screen, -7);
        assertEquals("back to the story scene", 13, ((Integer) TestHost.field("nextState")).intValue());
    }
}
