/*
 * Resource reading is checked against in-memory archives that MemoryAssets installs. An id packs
 * the archive number in its high 16 bits and the entry index in its low 16 bits. The tests cover
 * entries, strings from the current language's archive, argument formatting and animation parsing.
 */
package game2;

import static game2.MemoryAssets.archive;
import static game2.MemoryAssets.bytes;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ResourceReadingTest {

    @Test
    public void anIdReadsItsEntryOfItsArchiveAndStringsComeFromTheLanguageArchive() {
        // Each test installs fresh assets and then puts the archive files it needs under their
        // names.
        MemoryAssets assets = MemoryAssets.install();
        assets.files.put("r7", archive(bytes(1, 2, 3), bytes(4, 5)));
        assets.files.put("l0_3", archive(bytes("first"), bytes("second")));
        GameScreen2.setLanguage(0);

        // 7 << 16 is archive 7, entry 0, so it is read from "r7" and holds the three bytes 1, 2,
        // 3.
        DataStream entry = GameScreen2.readEntry(7 << 16);
        assertEquals(3, entry.size());
        assertEquals(1, entry.readByte());
        // The last entry runs to the end of the archive.
        DataStream last = GameScreen2.readEntry(7 << 16 | 1);
        assertEquals(2, last.size());
        assertEquals(4, last.readByte());
        assertEquals(5, last.readByte());

        // With language 0 set, archive 3 is read from "l0_3", and entry 1 is its second string.
        assertEquals("second", GameScreen2.readString(3 << 16 | 1));
        // An archive that is not there gives no string.
        assertNull(GameScreen2.readString(9 << 16));
        // A negative id gives the empty string rather than null.
        assertEquals("", GameScreen2.readString(-2));
    }

    @Test
    public void formatArgsFillsTheFirstOfEachToken() {
        assertEquals("3 left, %U", GameScreen2.formatArgs("%U left, %U", new String[] {"3"}));
        // Each numbered token is filled only where it first appears, so the second %1U stays as it
        // is.
        assertEquals("2/9 %1U", GameScreen2.formatArgs("%0U/%1U %1U", new String[] {"2", "9"}));
    }

    @Test
    public void anAnimationEntryGivesItsTracksBoxCurvesAndFrameRects() {
        MemoryAssets assets = MemoryAssets.install();
        assets.files.put("r5", archive(MemoryAssets.smallAnimation()));

        // 5 << 16 selects entry 0 of "r5", which is the small animation.
        Animation2 player = new Animation2(5 << 16);
        assertEquals(16, player.getWidth());
        assertEquals(8, player.getHeight());
        assertEquals(1, player.getOffsetX());
        assertEquals(2, player.getOffsetY());
        assertEquals(30, player.getPeriod());
        Point rect = player.getFrame(7);
        assertEquals(2, rect.x);
        assertEquals(3, rect.y);
        assertEquals(12, rect.width);
        assertEquals(6, rect.height);
        assertNull(player.getFrame(8));

        // The compact x-offset curve: byte values, eased linearly between its keys.
        Animation frames = player.getAnimation();
        assertTrue(frames.hasModulation());
        assertEquals(-10, frames.curveValue(1, 0, false));
        assertEquals(0, frames.curveValue(1, 5, false));
        assertEquals(1, frames.getTrack(0).getCommands().length);

        player.advance(12);
        assertEquals(1, player.getCurrentFrame());
        assertEquals(5, player.getFrame(7).x);
        // The animation loops: past the second track it starts over.
        player.advance(20);
        assertEquals(0, player.getCurrentFrame());
    }
}
