/*
 * Plays story mode from a fresh profile through GameScreen's statics and the current WorldMap. It
 * covers choosing a player and typing a name, walking between a chapter's nodes, and playing a
 * spot whose rank opens the next spot and leads to the next chapter. The tests run in name order,
 * and each starts where the previous one left the screen. Node positions, links and spots follow
 * PackTool's chapterObjects.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// Story mode on a fresh profile (J18): the name entry's keyboard, the chapter's node travel, the
// chapter's choices after a spot (play its game, open the next spot, go on to the next chapter).
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {
    static GameScreen screen;

    @BeforeClass
    public static void start() throws Exception {
        screen = TestHost.startGame();
        TestHost.toMainMenu(screen);
    }

    static WorldMap map() throws Exception {
        return TestHost.map();
    }

    static void load(int state) throws Exception {
        // State 7, the mini-game, is accepted in any sub-state; every other state must reach
        // sub-state 1.
        TestHost.load(screen, state, state == 7 ? -1 : 1);
    }

    // Presses a key on the chapter map, then waits until the player stands on its node again.
    static void walk(int key) throws Exception {
        TestHost.press(screen, key);
        TestHost.runUntil(screen, () -> false, 300);
        // Waits up to 3 s until the player's target position equals that of the node now selected,
        // then runs 200 ms more of frames.
        TestHost.runUntil(screen, () -> map().player.targetX == node().targetX && map().player.targetY == node().targetY, 3000);
        TestHost.runUntil(screen, () -> false, 200);
    }

    /**
     * Finds the node sprite, object type 12, whose id in dataPoints[1] equals selectionState. walk
     * needs such a sprite to exist, since its condition reads the result's fields.
     */
    static Sprite node() {
        for (Sprite sprite : WorldMap.sprites) {
            if (sprite != null && sprite.dataPoints[0] == 12 && sprite.dataPoints[1] == GameScreen.selectionState) {
                return sprite;
            }
        }
        return null;
    }

    static int keyColumn() throws Exception {
        return (Integer) TestHost.field("keyColumn");
    }

    @Test
    public void a_genderThenANameOfAtMostEightLettersThenTheFirstChapter() throws Exception {
        TestHost.choose(screen, 38);
        load(12);
        TestHost.runUntil(screen, () -> false, 300);
        TestHost.press(screen, Canvas.KEY_NUM6);
        assertFalse("right picks the second player", GameScreen.isMalePlayer());
        TestHost.press(screen, Canvas.KEY_NUM5);
        // Pressing 5 confirms the player; sub-state 2 is the name entry.
        assertTrue(TestHost.runUntil(screen, () -> GameScreen.subState == 2, 3000));
        TestHost.press(screen, -6);
        assertEquals("an empty name is refused", 2, GameScreen.subState);
        // Nine presses of 5 on the first key type A, and the ninth is dropped at eight letters.
        for (int i = 0; i < 9; i++) {
            TestHost.press(screen, Canvas.KEY_NUM5);
        }
        assertEquals("eight letters at most", "AAAAAAAA", new String((char[]) TestHost.field("nameChars")));
        TestHost.press(screen, Canvas.KEY_NUM2);
        assertEquals("up from A wraps to the last row", 3, TestHost.field("keyRow"));
        TestHost.press(screen, Canvas.KEY_NUM4);
        assertEquals("left wraps to '<', past the blank keys", 8, keyColumn());
        // Pressing 5 on '<' deletes one letter, and -6 then confirms the name.
        TestHost.press(screen, Canvas.KEY_NUM5);
        TestHost.press(screen, Canvas.KEY_NUM6);
        assertEquals("right wraps back to '-'", 0, keyColumn());
        TestHost.press(screen, -6);
        assertEquals("'<' deleted one", "AAAAAAA", TestHost.field("playerName"));
        load(13);
        // The player starts at (120, 210), which is node 3's point in PackTool's layout.
        assertEquals("the first chapter", 2, GameScreen.levelIndex);
        assertEquals("Prize Booth", TestHost.field("headline"));
        assertEquals("on its entry node", 3, GameScreen.selectionState);
    }

    @Test
    public void b_directionKeysFollowTheNodesLinksToOpenSpotsOnly() throws Exception {
        TestHost.runUntil(screen, () -> GameScreen.tutorialDone && map().inputEnabled, 3000);
        // Links are ordered up, down, left, right. Node 3's links are {2, -1, back, on}, so key 2
        // (up) leads to node 2.
        walk(Canvas.KEY_NUM2);
        assertEquals("up from node 3 is node 2", 2, GameScreen.selectionState);
        assertTrue(TestHost.runUntil(screen, () -> !GameScreen.isBannerHidden(), 1000));
        // Node 2 in chapter 2 gives mini-game 1 + (2 + 2) % 2 = 1, whose name is text 1.
        assertEquals("the spot's game is named on the banner", "Ring Throw", TestHost.field("infoText"));
        walk(Canvas.KEY_NUM6);
        // Node 2's right link is node 4, whose spot 14 is still closed, so the player stays.
        assertEquals("node 4's spot is closed", 2, GameScreen.selectionState);
        walk(Canvas.KEY_NUM4);
        assertEquals(1, GameScreen.selectionState);
        walk(Canvas.KEY_NUM6);
        walk(Canvas.KEY_NUM8);
        assertEquals("back on node 3", 3, GameScreen.selectionState);
    }

    @Test
    public void c_aSpotPlaysItsGameAGoodRankOpensTheNextSpotAndTheWayOnLeadsToTheNextChapter() throws Exception {
        TestHost.press(screen, Canvas.KEY_NUM5);
        // Node 3 gives mini-game 1 + (3 + 2) % 2 = 2, and its spot opens slot 14.
        assertEquals("the spot's game (Hook the Lanes)", 2, GameScreen.mapCaption);
        assertEquals("spot 13 opens spot 14", 14, GameScreen.trophySlot);
        load(7);
        assertTrue(GameScreen.miniGame instanceof ShootingGameScene);
        // The run ends with a score of rank 1 and its record is kept.
        GameState.stageScores = new int[] { 300 };
        GameScreen.sortStageRecords();
        assertTrue("opened", GameScreen.isUnlocked(2, 14));
        // resetAll clears the run's state before the chapter map loads again.
        GameState.resetAll();
        load(13);
        TestHost.runUntil(screen, () -> GameScreen.tutorialDone && map().inputEnabled, 5000);
        walk(Canvas.KEY_NUM2);
        walk(Canvas.KEY_NUM6);
        // Node 4's spot is 14, which the rank just recorded has opened.
        assertEquals("node 4 open now", 4, GameScreen.selectionState);
        // Spot 14 opens the next chapter's entry spot; then the way on (node 5) leads there.
        GameScreen.addUnlock(3, 13);
        // Down from node 4 is node 5, the way on. Reaching it starts a loading (state 3) into
        // chapter 3, which arrives at node 3.
        TestHost.press(screen, Canvas.KEY_NUM8);
        assertEquals(5, GameScreen.selectionState);
        TestHost.runUntil(screen, () -> GameScreen.gameState == 3, 5000);
        load(13);
        assertEquals("the next chapter", 3, GameScreen.levelIndex);
        assertEquals("its entry node", 3, GameScreen.selectionState);
        assertEquals("Music Booth", TestHost.field("headline"));
    }
}
