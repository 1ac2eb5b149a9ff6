/*
 * Loads entries of the game's packs through BaseCanvas and checks that each has the Java type the
 * game casts it to, plus the frames, sequences, lengths and texts the game reads from it.
 * TestHost.start launches a bare canvas once. Each test opens a pack, reads entries by index and
 * closes the pack again.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

// The game's own packs: every entry the way to the main menu reads loads, with the type the code
// casts it to and the parts the code asks for.
public class PacksTest {
    @BeforeClass
    public static void start() throws Exception {
        TestHost.start();
    }

    /**
     * Opens the pack, reads one entry into a new FrameSet from offset 0, and closes the pack
     * before returning, so no pack stays open between calls.
     */
    static FrameSet sheet(String pack, int entry) {
        BaseCanvas.openPack(pack);
        FrameSet sheet = new FrameSet();
        sheet.load(BaseCanvas.readPackEntry(entry), 0);
        BaseCanvas.closePack();
        return sheet;
    }

    @Test
    public void fontsShareAGlyphMapThatFitsThemAll() {
        BaseCanvas.openPack("/2");
        // Entry 4 is a typed array. The three fonts in entries 0-2 all take this one 256-byte map,
        // one byte per character code.
        byte[] map = (byte[]) BaseCanvas.readPackObject(4);
        assertEquals(256, map.length);
        for (int entry = 0; entry < 3; entry++) {
            GlyphTable font = new GlyphTable();
            font.load(BaseCanvas.readPackEntry(entry), 0);
            font.setData(map);
            font.measure("Are you sure? 0123 {V}");
            // measure leaves the text's width in the static FrameSet.lastWidth, which is read here
            // for each font in turn.
            assertTrue(FrameSet.lastWidth > 0 && font.fontHeight() + font.lineGap() > 0);
        }
        BaseCanvas.closePack();
    }

    @Test
    public void textsAndSoundsLoad() {
        // The texts are held in /1 entries 0-1 and /3 entry 0, so both loads must run before
        // loadText can read ids from all three entries.
        BaseCanvas.loadPackRange("/1", 0, 1);
        BaseCanvas.loadPackFrom("/3", 0);
        BaseCanvas.closePack();
        assertEquals("Enable sound?", BaseCanvas.loadText(27));
        assertTrue("the credits' version", BaseCanvas.loadText(75).indexOf("{V}") >= 0);
        assertTrue("help of the two games", BaseCanvas.loadText(187).length() > 0 && BaseCanvas.loadText(188).length() > 0);
        BaseCanvas.openPack("/4");
        for (int i = 0; i < 63; i++) {
            // Each clip must be longer than the 44-byte WAV header, and its type must be 0, 1 or
            // 2, the sound types.
            assertTrue(BaseCanvas.readPackEntry(i).length > 44);
            assertTrue(BaseCanvas.lastEntryType <= 2);
        }
        BaseCanvas.closePack();
    }

    @Test
    public void bootSheetsHaveTheFramesAndSequencesTheCodeUses() {
        for (int entry = 0; entry < 10; entry++) {
            assertNotNull(sheet("/5", entry));
        }
        FrameSet ui = sheet("/5", 5);
        assertTrue("panel edges step the tiling", ui.getFrameWidth(4) > 0 && ui.getFrameHeight(6) > 0);
        assertTrue(ui.sequenceCount() > 48);
        FrameSet hud = sheet("/5", 6);
        assertEquals("full-screen backdrop", 240, hud.getFrameWidth(30));
        assertTrue("the loading bar ends", hud.frameCount(2) > 0 && hud.frameCount(2) < 20);
        FrameSet menu = sheet("/6", 1);
        assertTrue(menu.sequenceCount() >= 15 && menu.getFrameHeight(36) == 320);
        FrameSet rows = sheet("/6", 2);
        int[] rect = new int[4];
        for (int row = 0; row < 7; row++) {
            // Row r's box is frame 8 + 3r. With PackTool's layout, row 6 ends at 96 + 28 * 6 + 24
            // = 288, which is under 300.
            rows.getFrameRect(rect, 8 + row * 3, 0, 0, 0);
            assertTrue("row " + row + " lies on the screen", rect[2] > rect[0] && rect[3] < 300);
        }
        BaseCanvas.openPack("/6");
        // Each stage holds 14 modes of five {name, value} pairs, so 14 * 5 * 2 = 140 ints.
        int[][] records = (int[][]) BaseCanvas.readPackObject(4);
        BaseCanvas.closePack();
        assertEquals(6, records.length);
        assertEquals(140, records[5].length);
    }
}
