package game2;

import static game2.MemoryAssets.archive;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import platform.ui.graphics.Font;

@RunWith(RobolectricTestRunner.class)
public class MenuAndScoresTest {

    /** The shared arrows and fonts every node needs before setup, as the screens set them. */
    private static void prepareMenus() {
        MemoryAssets assets = MemoryAssets.install();
        assets.files.put("r5", archive(MemoryAssets.smallAnimation()));
        GameScreen2.start();
        MenuNode.scrollUpSource = new Animation2(5 << 16);
        MenuNode.scrollDownSource = new Animation2(5 << 16);
        BitmapFont font = new BitmapFont(null, null, Font.getFont(0, 0, 8), 0, 0);
        MenuNode.defaultTitleFont = font;
        MenuNode.defaultTextFont = font;
        MenuNode.defaultItemFont = font;
    }

    @Test
    public void selectionSkipsRowsThatCannotBeChosenAndScrollsTheChosenRowIntoView() {
        prepareMenus();
        MenuNode menu = new MenuNode();
        menu.setup(0, 30, 0);
        // Rows 1 to 19 are plain text (type 1), which cannot hold the selection.
        for (int i = 0; i < 30; i++) {
            menu.setItem(i, i == 0 || i >= 20 ? 0 : 1, "Row " + i, null, 100 + i);
        }
        menu.layout(200, 150, false);
        assertTrue(menu.contentHeight > menu.listHeight);

        // Selecting a text row takes the next row that can be chosen, and scrolls to it.
        menu.selectItem(1);
        assertEquals(20, menu.selectedIndex);
        int scrolledTo = menu.scrollOffset;
        assertTrue(scrolledTo > 0);

        // Up (game key 50) skips the text rows back to row 0 and scrolls back to the top.
        menu.handleKey(-1, 0);
        assertEquals(0, menu.selectedIndex);
        assertEquals(0, menu.scrollOffset);
        // Down (game key 56) goes to row 20 again; fire (53) reports that row's value, once.
        menu.handleKey(-2, 0);
        assertEquals(20, menu.selectedIndex);
        assertEquals(scrolledTo, menu.scrollOffset);
        menu.handleKey(-5, 0);
        assertArrayEquals(new int[] {1, 120}, menu.update(16));
        assertNull(menu.update(16));
    }

    @Test
    public void scoresRankWithTiesBelowAndAreReadBackFromTheirRecord() {
        MemoryAssets.install();
        new ScoreBoard();
        for (int score : new int[] {900, 800, 700, 600, 500}) {
            ScoreBoard.insertScore(1, new int[] {score});
        }
        assertEquals(3, ScoreBoard.insertScore(1, new int[] {750}));
        // Equal to row 3's score: ranked below it.
        assertEquals(5, ScoreBoard.insertScore(1, new int[] {700}));
        // Not above the fifth score (now 700): not ranked.
        assertEquals(-1, ScoreBoard.insertScore(1, new int[] {700}));

        // A new board reads the saved tables back: table 1 still ends at 700, table 0 is empty.
        new ScoreBoard();
        assertEquals(-1, ScoreBoard.insertScore(1, new int[] {700}));
        assertEquals(4, ScoreBoard.insertScore(1, new int[] {701}));
        assertEquals(1, ScoreBoard.insertScore(0, new int[] {1}));
    }
}
