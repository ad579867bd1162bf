package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.game.view.GameActivity;
import app.game.view.StartRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    @Test
    public void startShowsTheSplashesThenTheTrialFormThenTheMainMenuWithItsSoftKeys() {
        GameActivity activity = StartRun.start();
        StartRun.advance(40);
        Platform game = Platform.display;
        assertEquals(25, game.state);
        assertEquals(0, labelPixels(activity, false));

        int state = framesWhile(game, 25);
        assertEquals(26, state);
        // First run with two languages and no preferred one: the language menu.
        assertEquals(7, framesWhile(game, 26));
        StartRun.play(activity, "FIRE");
        StartRun.advance(40);

        // The shipped p sets a buy link and a launch limit: the trial form comes first.
        assertEquals(30, game.state);
        assertEquals(1, GameScreen2.getLeftCommand());
        StartRun.play(activity, "SOFT1");
        StartRun.advance(40);

        assertEquals(0, game.state);
        assertEquals(0, GameScreen2.getLeftCommand());
        assertTrue(labelPixels(activity, false) > 0);
        assertTrue(labelPixels(activity, true) > 0);
    }

    /** Runs frames while the game stays in the state; returns the state it went to. */
    static int framesWhile(Platform game, int state) {
        for (int frame = 0; frame < 200 && game.state == state; frame++) {
            StartRun.advance(40);
        }
        for (int frame = 0; frame < 200 && game.state == -1; frame++) {
            StartRun.advance(40);
        }
        return game.state;
    }

    /** The dark pixels of a soft-key label in the left or right quarter of the bar. */
    private static int labelPixels(GameActivity activity, boolean right) {
        Bitmap screen = StartRun.screen(activity);
        int quarter = GameScreen2.getWidth() >> 2;
        int count = 0;
        for (int y = GameScreen2.getPlayHeight(); y < GameScreen2.getPlayHeight() + GameScreen2.getBarHeight(); y++) {
            for (int x = right ? GameScreen2.getWidth() - quarter : 0; x < (right ? GameScreen2.getWidth() : quarter); x++) {
                if ((screen.getPixel(x, y) & 0xFFFFFF) == 0) {
                    count++;
                }
            }
        }
        return count;
    }
}
