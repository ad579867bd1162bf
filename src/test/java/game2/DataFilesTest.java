/*
 * Checks the assets shipped with the game by starting GameActivity under Robolectric before each
 * test, then reading strings, settings, icon pages, animations and a font through the game's own
 * static readers. Each test asserts on what those readers return, so a malformed entry surfaces as
 * a thrown exception or a failed assertion.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import app.game.view.GameActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The shipped files in src/main/assets, read through the game's own readers after the start. */
@RunWith(RobolectricTestRunner.class)
public class DataFilesTest {

    /**
     * Runs before every test; the tests below read GameScreen2, IconCache and SpriteCache only
     * after this start has set the game up.
     */
    @Before
    public void start() {
        Robolectric.buildActivity(GameActivity.class).setup();
    }

    @Test
    public void bothLanguagesLoadAndEveryStringTheCodeReadsHasText() {
        String[][] languages = GameScreen2.getLanguages();
        assertEquals(2, languages.length);
        assertEquals("English", languages[0][0]);
        assertEquals("OK", languages[0][1]);
        assertEquals("Deutsch", languages[1][0]);
        // Goes from the last language down to 0, so the loop ends with language 0 selected; the
        // English checks after the loop depend on that order.
        for (int language = 1; language >= 0; language--) {
            GameScreen2.setLanguage(language);
            // Ids 0 to 150 are the ones checked here, and each must give non-empty text in both
            // languages.
            for (int id = 0; id <= 150; id++) {
                String text = GameScreen2.readString(id);
                assertTrue("string " + id, text != null && text.length() > 0);
            }
        }
        assertEquals("Buy", GameScreen2.readString(142));
        // formatArgs fills string 77's placeholder with the single argument, and the whole result
        // must match.
        assertEquals("+50 points", GameScreen2.formatArgs(GameScreen2.readString(77), new String[] {"50"}));
        // The trial is in force and its buy link points at this machine.
        assertEquals(4, GameScreen2.getSettings().getType());
        assertTrue(GameScreen2.getString(10).startsWith("http://127.0.0.1/"));
    }

    @Test
    public void everyIconGroupPageAndDirectAnimationParses() {
        // Mode 0 skips two background layers that modes 1 and 2 load; a failed parse throws.
        for (int mode = 0; mode <= 1; mode++) {
            // Each mode gets its own pass over every page of groups 2 and 3, so layers loaded in
            // only one of the two modes are parsed too.
            GameMenu.setMode(mode);
            for (int group = 2; group <= 3; group++) {
                for (int page = 0; page < IconCache.pageCount(group); page++) {
                    IconCache.preloadPage(group, page);
                }
            }
        }
        // These lookups run while both groups' pages are still held from the loop above; they are
        // released only at the end of the test.
        assertEquals(14, IconCache.getIcon(131260).getAnimation().getTrackCount());
        assertNotNull(IconCache.getIcon(131235));
        assertNotNull(IconCache.getIcon(196628).getFrame(0));
        // These ids are loaded straight through SpriteCache instead of from an icon page, each
        // with the same true argument as the progress animation below.
        int[] direct = {131081, 131185, 131261, 131378, 131489, 131502, 131503, 131504, 131505,
                131506, 131507, 131508, 131509, 131737, 196630};
        for (int id : direct) {
            assertNotNull("animation " + id, SpriteCache.loadSprite(id, true));
        }
        Animation2 progress = new Animation2(SpriteCache.loadSprite(131379, true));
        // restart(1) must leave the animation on frame 1, and a positive width shows its frame
        // data was read.
        progress.restart(1);
        assertEquals(1, progress.getCurrentFrame());
        assertTrue(progress.getWidth() > 0);
        // Releases the two groups the loop preloaded, one release per group.
        IconCache.releasePage(2);
        IconCache.releasePage(3);
    }

    @Test
    public void theSelectionFontMeasuresText() {
        BitmapFont font = new BitmapFont(SpriteCache.loadFrame(131077), GameScreen2.readEntry(65540),
                null, 0xFF0000, 0);
        assertNotNull(font.texture);
        // The width comparison only holds if the font's glyphs differ in width, so it shows
        // per-character widths were read from the entry.
        assertTrue(font.stringWidth("WWW") > font.stringWidth("iii"));
        assertTrue(font.getHeight() > 10);
        // Characters the font lacks measure as a space.
        assertEquals(font.stringWidth(" "), font.stringWidth("\u4e00"));
    }
}
