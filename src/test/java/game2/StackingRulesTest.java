package game2;

import static org.junit.Assert.assertEquals;

import app.game.view.GameActivity;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The endless stacking game (mode 1) driven through RhythmGame's own calls, in GameMenu's order:
 * start, then a tick per frame and a jump on FIRE. The hook swings once every 2816 ms, which is
 * 88 frames of 32 ms; 22 frames after the reset it is at the right end of its swing.
 */
@RunWith(RobolectricTestRunner.class)
public class StackingRulesTest {
    private static final int FRAME_MS = 32;
    private static final int HALF_SWING = 44;

    @Before
    public void start() {
        Robolectric.buildActivity(GameActivity.class).setup();
        // As GameScreen's constructor and GameMenu's loading steps do before a run.
        NumberRenderer.initTables();
        NumberRenderer.initWaveTable();
        GameMenu.setMode(1);
        for (int page = 0; page < IconCache.pageCount(3); page++) {
            IconCache.preloadPage(3, page);
        }
        SettingsStore.getInstance().reset();
    }

    private static RhythmGame newRun() {
        // GameMenu's last loading step starts the run, and restartView resets it.
        RhythmGame game = new RhythmGame(new GameMenu(null, null, null));
        game.start(1, 0);
        game.reset();
        return game;
    }

    private static int frames(RhythmGame game, int count) {
        int result = -1;
        for (int i = 0; i < count && result != 0; i++) {
            result = game.tick(FRAME_MS);
        }
        return result;
    }

    @Test
    public void aDropBesideTheStackCostsALifeAndOneOverItsTopScoresTheCombo() {
        RhythmGame game = newRun();
        frames(game, 22);
        game.jump();
        frames(game, HALF_SWING);
        // The first piece always lands and scores nothing.
        assertEquals(1, game.getSteps());
        assertEquals(0, game.getScore());
        assertEquals("3", game.getLivesText());

        // Half a swing later the hook is at the other end: the piece misses the stack.
        game.jump();
        frames(game, HALF_SWING);
        assertEquals(1, game.getSteps());
        assertEquals("2", game.getLivesText());

        // A whole swing after the first drop the piece lands dead centre: the combo grows to 2.
        game.jump();
        frames(game, HALF_SWING);
        assertEquals(2, game.getSteps());
        assertEquals(2, game.getScore());
        assertEquals("2", game.getLivesText());
    }

    @Test
    public void aRunResumesAtItsCheckpointAndSavesTheCheckpointWhenTheLastLifeIsLost() {
        SettingsStore store = SettingsStore.getInstance();
        // Keys: 0 checkpoints passed, 1 sway sine, 2 lives, 3 score, 4 sway sum, 5 base x, 6.. swings.
        // The saved stack stands far to the right, so every drop misses it.
        int[] checkpoint = {1, 0, 1, 40, 7, 2000};
        for (int key = 0; key < checkpoint.length; key++) {
            store.setValue(key, checkpoint[key]);
        }
        RhythmGame game = newRun();
        assertEquals(30, game.getSteps());
        assertEquals(40, game.getScore());
        assertEquals("1", game.getLivesText());
        assertEquals(1, game.getProgress());

        game.jump();
        assertEquals(0, frames(game, 2 * HALF_SWING));
        assertEquals("0", game.getLivesText());
        for (int key = 0; key < checkpoint.length; key++) {
            assertEquals("key " + key, checkpoint[key], store.getValue(key));
        }
    }
}
