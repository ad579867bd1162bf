package game2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import app.game.view.GameActivity;
import app.game.view.StartRun;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The board game (mode 0) as a player plays it from the main menu, through GameActivity's 40 ms
 * frames. The board's random rolls start from a fixed seed, so every run deals the same pieces.
 * Each test also reads back that the board is painted where its state says so.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BoardGameTest {
    /**
     * The waits before each drop in the stacking game: its hook goes round once every 2816 ms and
     * each drop falls in the 40 ms frame nearest the right end of the swing.
     */
    private static final int[] DROPS = {680, 2760, 2760, 2800, 2760, 2800, 2760, 2760, 2800, 2760, 2800};

    private GameActivity activity;
    private GameMenu board;

    @Test
    public void aNewGameShowsItsIntroOverviewAndTutorialThenPlacesOnlyPiecesThatConnect() throws Exception {
        newGame();
        assertEquals(5, board.getState());
        StartRun.play(activity, "FIRE");
        StartRun.advance(500);
        assertEquals(6, board.getState());
        assertEquals(14, GameScreen2.getLeftCommand());
        StartRun.play(activity, "FIRE");
        for (int page = 0; page < 4; page++) {
            StartRun.advance(500);
            assertEquals(38, board.getState());
            StartRun.play(activity, "FIRE");
        }
        StartRun.advance(500);
        assertEquals(7, board.getState());
        assertEquals(1, board.getCounter(7));
        assertTrue(boardPixels() > 10000);

        // FIRE on the centre lot explains it once.
        StartRun.play(activity, "FIRE");
        StartRun.advance(500);
        assertEquals(41, board.getState());
        StartRun.play(activity, "FIRE");
        StartRun.advance(500);
        assertEquals(7, board.getState());
        assertEquals(1, board.getCounter(10));
        StartRun.play(activity, "FIRE");
        StartRun.advance(500);
        assertEquals(7, board.getState());

        // A lot beside the centre's corner is open, but no filled lot touches it: refused.
        move("UP", "LEFT");
        assertEquals(5, cell(3, 3).state);
        assertEquals(42, GameScreen2.getLeftCommand());
        int[] queue = ((int[])get(logic(), "pieceQueue")).clone();
        StartRun.play(activity, "SOFT1");
        StartRun.advance(500);
        assertEquals(7, board.getState());
        assertEquals(5, cell(3, 3).state);
        move("RIGHT", "DOWN");

        // Every piece joins the centre on one side at least: one of its four lots takes it.
        placeBesideTheCentre();
        int[] cursor = (int[])get(logic(), "cursor");
        assertEquals(queue[0], cell(cursor[0], cursor[1]).connections);
    }

    @Test
    public void aBuildingIsBuiltThroughAStackingRunThenTheUsedLotEndsTheTurnThroughTheTotals() throws Exception {
        tutorial();
        placeBesideTheCentre();
        assertEquals(0, GameScreen2.getLeftCommand());
        // The carousel's centre item builds type A: choose the corner, then build.
        StartRun.play(activity, "FIRE");
        StartRun.advance(500);
        assertEquals(13, board.getState());
        StartRun.play(activity, "SOFT1");
        StartTest.framesWhile(Platform.display, 44);
        assertEquals(33, Platform.display.state);
        for (int page = 0; page < 4; page++) {
            StartRun.advance(500);
            assertEquals(45, board.getState());
            StartRun.play(activity, "FIRE");
        }

        // Ten floors, each dropped as the hook turns at its right end. The last must land on the
        // top piece: its first try falls off and costs a life.
        RhythmGame run = (RhythmGame)get(board, "stackingGame");
        for (int wait : DROPS) {
            StartRun.advance(wait);
            StartRun.play(activity, "FIRE");
        }
        StartRun.advance(2760);
        assertEquals(10, run.getSteps());
        assertEquals(44, board.getState());
        assertTrue(run.isComplete());
        int score = run.getScore();

        // Back on the board the lot gets its building with the run's score, then the carousel.
        StartRun.play(activity, "FIRE");
        StartTest.framesWhile(Platform.display, -1);
        assertEquals(44, Platform.display.state);
        StartRun.advance(7000);
        assertEquals(14, board.getState());
        assertTrue(boardPixels() > 10000);
        int[] cursor = (int[])get(logic(), "cursor");
        assertEquals(score, cell(cursor[0], cursor[1]).points);
        assertTrue(cell(cursor[0], cursor[1]).level > 0);

        // "Use this lot?" yes: the lot is cleared, the totals panel counts the board, then the
        // turn ends.
        StartRun.play(activity, "LEFT");
        StartRun.advance(1000);
        StartRun.play(activity, "FIRE");
        StartRun.advance(1000);
        assertEquals(19, board.getState());
        StartRun.play(activity, "SOFT1");
        StartRun.advance(3000);
        assertEquals(25, board.getState());
        assertEquals(5, cell(cursor[0], cursor[1]).state);
        for (int i = 0; i < 6 && board.getState() != 7; i++) {
            StartRun.play(activity, "FIRE");
            StartRun.advance(1000);
        }
        assertEquals(7, board.getState());
    }

    @Test
    public void theTrialKeepsNoSaveButTheBoardLivesOnThroughThePauseMenuUntilTheMainMenu() throws Exception {
        tutorial();
        placeBesideTheCentre();
        StartRun.play(activity, "FIRE");
        StartRun.advance(500);
        int[] cursor = ((int[])get(logic(), "cursor")).clone();

        // The pause menu and back: the board as it was.
        StartRun.play(activity, "SOFT2");
        StartRun.advance(500);
        assertEquals(9, Platform.display.state);
        StartRun.play(activity, "SOFT1");
        StartRun.advance(500);
        assertEquals(44, Platform.display.state);
        assertEquals(13, board.getState());
        assertTrue(boardPixels() > 10000);
        assertArrayEquals(cursor, (int[])get(logic(), "cursor"));
        assertEquals(0, cell(cursor[0], cursor[1]).state);

        // The trial writes no gamedata, so the board menu starts a new game without asking.
        assertNull(GameScreen2.readRecord("gamedata"));
        StartRun.play(activity, "SOFT2");
        StartRun.advance(500);
        StartRun.play(activity, "UP");
        StartRun.play(activity, "SOFT1");
        StartTest.framesWhile(Platform.display, -1);
        assertEquals(0, Platform.display.state);
        boardFromMainMenu();
        assertEquals(5, board.getState());
        assertEquals(5, cell(cursor[0], cursor[1]).state);
    }

    /** Start, language, trial form, then Play and Board game from the main menu. */
    private void newGame() throws Exception {
        activity = StartRun.start();
        StartRun.advance(40);
        Platform game = Platform.display;
        StartTest.framesWhile(game, 25);
        StartTest.framesWhile(game, 26);
        StartRun.play(activity, "FIRE");
        StartRun.advance(40);
        StartRun.play(activity, "SOFT1");
        StartRun.advance(500);
        assertEquals(0, game.state);
        StartRun.play(activity, "seed=1");
        boardFromMainMenu();
    }

    /** Play, then Board game: with no saved game it starts a new one at once. */
    private void boardFromMainMenu() throws Exception {
        StartRun.play(activity, "DOWN");
        StartRun.play(activity, "DOWN");
        StartRun.play(activity, "SOFT1");
        StartRun.advance(500);
        assertEquals(1, Platform.display.state);
        StartRun.play(activity, "SOFT1");
        StartTest.framesWhile(Platform.display, -1);
        StartRun.advance(500);
        assertEquals(44, Platform.display.state);
        board = (GameMenu)get(get(Platform.display, "screen"), "gameLogic");
    }

    /** A new game through its intro, overview and tutorial to the main turn. */
    private void tutorial() throws Exception {
        newGame();
        for (int page = 0; page < 6; page++) {
            StartRun.play(activity, "FIRE");
            StartRun.advance(500);
        }
        assertEquals(7, board.getState());
    }

    /** Tries the lots above, right of, left of and below the centre until one takes the piece. */
    private void placeBesideTheCentre() throws Exception {
        String[][] paths = {{"UP"}, {"DOWN", "RIGHT"}, {"LEFT", "LEFT"}, {"RIGHT", "DOWN"}};
        for (String[] path : paths) {
            if (board.getState() == 7) {
                move(path);
                StartRun.play(activity, "SOFT1");
                StartRun.advance(500);
            }
        }
        StartRun.advance(3000);
        assertEquals(14, board.getState());
        int[] cursor = (int[])get(logic(), "cursor");
        assertEquals(0, cell(cursor[0], cursor[1]).state);
    }

    /** The pixels other than the white background in the middle half of the play area. */
    private int boardPixels() {
        Bitmap screen = StartRun.screen(activity);
        int count = 0;
        for (int y = GameScreen2.getPlayHeight() / 4; y < GameScreen2.getPlayHeight() * 3 / 4; y++) {
            for (int x = 0; x < GameScreen2.getWidth(); x++) {
                if ((screen.getPixel(x, y) & 0xFFFFFF) != 0xFFFFFF) {
                    count++;
                }
            }
        }
        return count;
    }

    private void move(String... keys) {
        for (String key : keys) {
            StartRun.play(activity, key);
            StartRun.advance(500);
        }
    }

    private BoardRenderer logic() throws Exception {
        return (BoardRenderer)get(board, "logic");
    }

    private Cell cell(int column, int row) throws Exception {
        return ((Cell[][])get(logic(), "cells"))[column][row];
    }

    private static Object get(Object target, String name) throws Exception {
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
