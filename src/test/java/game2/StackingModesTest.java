package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;

import app.game.view.GameActivity;
import app.game.view.StartRun;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The stacking game's modes 1 (endless) and 2 (time attack) as a player plays them from the main
 * menu, through GameActivity's 40 ms frames. The hook goes round once every 2816 ms: 352 ms into a
 * round it is 361 world units (28 px) right of the middle, 2112 ms into it 511 units left.
 */
@RunWith(RobolectricTestRunner.class)
public class StackingModesTest {
    private static final int ROUND = 2816;
    private static final int RIGHT = 352;
    private static final int LEFT = 2112;

    /** The tests of a class share the game's statics: each starts with the sound off, as a new VM. */
    @Before
    public void soundOff() {
        GameScreen2.setPlayMode(0);
    }

    @Test
    public void endlessDropsStackAndScoreThenThreeMissesEndTheRunWithItsResultAndHighScores() throws Exception {
        GameActivity activity = play(1);
        RhythmGame run = run();
        assertEquals("3", run.getLivesText());
        int score = 0;
        // FIRE, the key 5 and a tap above the bar all drop the piece.
        String[] drops = {"FIRE", "5", "160,200", "FIRE"};
        for (int floor = 1; floor <= 4; floor++) {
            dropAt(activity, RIGHT + (floor - 1) * ROUND, drops[floor - 1]);
            StartRun.advance(1000);
            assertEquals(floor, run.getSteps());
            // The first floor scores nothing; each one dropped right over it raises the combo.
            assertTrue(floor == 1 ? run.getScore() == 0 : run.getScore() > score);
            score = run.getScore();
        }
        // Dropped 872 units beside the stack, a piece falls off and costs a life.
        for (int lives = 2; lives >= 0; lives--) {
            dropAt(activity, LEFT + (5 - lives) * ROUND, "FIRE");
            StartRun.advance(1000);
            assertEquals(String.valueOf(lives), run.getLivesText());
        }
        assertEquals(4, run.getSteps());

        // The 2 s outro, then the result popup with retry and quit, and the scores in the tables.
        StartRun.advance(3000);
        assertEquals(33, Platform.display.state);
        assertEquals(23, GameScreen2.getLeftCommand());
        int[][][] tables = (int[][][])get(null, ScoreBoard.class, "scores");
        assertEquals(4, tables[0][0][0]);
        assertEquals(run.getScore(), tables[1][0][0]);
    }

    @Test
    public void timeAttackClockStartsAtTheFirstDropGainsASecondPerPerfectAndTheTimeOutEndsTheRun() throws Exception {
        GameActivity activity = play(2);
        RhythmGame run = run();
        StartRun.advance(200);
        assertEquals("0:30", run.getTimeText());
        dropAt(activity, RIGHT, "FIRE");
        StartRun.advance(1000);
        Camera hook = (Camera)get(run, RhythmGame.class, "hook");
        int left = run.getTimeLeft();
        int swing = hook.swingTime;
        assertTrue(left < 30000);
        // The second piece lands dead on the first: the perfect landing gives a second back.
        dropAt(activity, RIGHT + ROUND, "FIRE");
        StartRun.advance(1000);
        assertEquals(2, run.getSteps());
        assertEquals(left - (hook.swingTime - swing) + 1000, run.getTimeLeft());

        for (int frame = 0; frame < 1000 && GameScreen2.getLeftCommand() != 23; frame++) {
            StartRun.advance(40);
        }
        assertEquals(0, run.getTimeLeft());
        assertEquals("0:00", run.getTimeText());
        assertEquals(23, GameScreen2.getLeftCommand());
        assertEquals(2, ((int[][][])get(null, ScoreBoard.class, "scores"))[2][0][0]);

        // Retry: the run just ended (two floors) is the ghost of the next one.
        StartRun.play(activity, "SOFT1");
        StartRun.advance(200);
        SoundBuffer ghost = (SoundBuffer)get(run, RhythmGame.class, "ghostRecorder");
        assertEquals(0, run.getSteps());
        assertEquals(2, ghost.ghostCount);
        assertEquals("0:30", run.getTimeText());
    }

    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void theThirtiethEndlessFloorLaunchesABonusThatFloatsInViewAndADropThroughItCollects() throws Exception {
        GameActivity activity = play(1);
        RhythmGame run = run();
        while (run.getSteps() < 30) {
            dropOverStack(activity, run);
        }
        assertTrue((Boolean)get(run, RhythmGame.class, "bonusFloating"));
        // Its carrier (the light blue of the placeholder art) shows beside the icon it carries.
        int x = (Integer)get(run, RhythmGame.class, "bonusX");
        int y = (Integer)get(run, RhythmGame.class, "bonusY");
        assertEquals(0xA0A0FF, StartRun.screen(activity).getPixel(x - 14, y) & 0xFFFFFF);
        Camera hook = (Camera)get(run, RhythmGame.class, "hook");
        Player piece = ((Player[])get(run, RhythmGame.class, "pieces"))[0];
        for (int frame = 0; frame < 200; frame++) {
            int hookX = (GameScreen2.getWidth() >> 1) + (hook.holdX * 20 >> 8);
            if (piece.getState() == 1 && Math.abs(hookX - (Integer)get(run, RhythmGame.class, "bonusX")) < 6) {
                break;
            }
            StartRun.advance(40);
        }
        StartRun.play(activity, "FIRE");
        for (int frame = 0; frame < 10 && (Boolean)get(run, RhythmGame.class, "bonusFloating"); frame++) {
            StartRun.advance(40);
        }
        // Taken on the way down: the piece carries the pickup (bonuses 12 to 15) to the stack.
        assertFalse((Boolean)get(run, RhythmGame.class, "bonusFloating"));
        assertTrue(piece.getCarriedBonus() >= 12);
    }

    @Test
    public void theBackKeyPausesTheRunAndResumeGoesOnWhereItStopped() throws Exception {
        GameActivity activity = play(1);
        RhythmGame run = run();
        dropAt(activity, RIGHT, "FIRE");
        StartRun.advance(1000);
        Camera hook = (Camera)get(run, RhythmGame.class, "hook");
        View view = ((ViewGroup)activity.findViewById(android.R.id.content)).getChildAt(0);
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
        StartRun.advance(80);
        assertEquals(9, Platform.display.state);
        int swing = hook.swingTime;
        StartRun.advance(2000);
        assertEquals(swing, hook.swingTime);

        // Resume is the first item.
        StartRun.play(activity, "FIRE");
        StartRun.advance(80);
        assertEquals(33, Platform.display.state);
        assertEquals(1, run.getSteps());
        assertNotEquals(swing, hook.swingTime);
        dropAt(activity, swing - swing % ROUND + ROUND + RIGHT, "FIRE");
        StartRun.advance(1000);
        assertEquals(2, run.getSteps());
    }

    /**
     * Past the splashes, the first-run language menu and the trial form to the main menu, then
     * Play and Endless (1) or Time attack (2); the intro popup shown once is closed.
     */
    private static GameActivity play(int mode) {
        GameActivity activity = StartRun.start();
        String inputs = "100ms 1500ms 2000ms FIRE 100ms SOFT1 1500ms DOWN DOWN FIRE 300ms DOWN "
                + (mode == 2 ? "DOWN " : "") + "FIRE 1000ms FIRE 40ms";
        for (String input : inputs.split(" ")) {
            StartRun.play(activity, input);
        }
        return activity;
    }

    /** The run GameMenu plays. */
    private static RhythmGame run() throws Exception {
        return (RhythmGame)get(get(get(Platform.display, Platform.class, "screen"), GameScreen.class, "gameLogic"),
                GameMenu.class, "stackingGame");
    }

    /** Gives the input (a drop) once the hook has swung for the given time since the run began. */
    private static void dropAt(GameActivity activity, int time, String input) throws Exception {
        Camera hook = (Camera)get(run(), RhythmGame.class, "hook");
        while (hook.swingTime + 20 < time) {
            StartRun.advance(40);
        }
        StartRun.play(activity, input);
    }

    /** Presses FIRE once the hanging piece is right over the top of the stack, then lets it land. */
    private static void dropOverStack(GameActivity activity, RhythmGame run) throws Exception {
        Camera hook = (Camera)get(run, RhythmGame.class, "hook");
        Player piece = ((Player[])get(run, RhythmGame.class, "pieces"))[0];
        Player[] columns = (Player[])get(run, RhythmGame.class, "columns");
        for (int frame = 0; frame < 200; frame++) {
            int top = run.getSteps() == 0 ? 0 : columns[Math.min(run.getSteps(), 5) - 1].getShiftX();
            if (piece.getState() == 1 || piece.getState() == 6) {
                if (Math.abs(hook.holdX - top) < 25) {
                    break;
                }
            }
            StartRun.advance(40);
        }
        StartRun.play(activity, "FIRE");
        StartRun.advance(1000);
    }

    private static Object get(Object target, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
