package game2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.ActivityThread;
import android.app.Instrumentation;
import android.view.KeyEvent;

import app.game.view.GameActivity;
import app.game.view.StartRun;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The menus as a player uses them, through GameActivity as the game joins them. */
@RunWith(RobolectricTestRunner.class)
public class MenusTest {

    /** The tests of a class share the game's statics: each starts with the sound off, as a new VM. */
    @Before
    public void soundOff() {
        GameScreen2.setPlayMode(0);
    }

    @Test
    public void theMainMenuMovesWithKeysAndTapsAndItsItemsLeadToTheirScreens() throws Exception {
        GameActivity activity = toMainMenu(StartRun.start());
        Platform game = Platform.display;
        // Buy (the trial's), more games, play, high scores, options, help, exit: 4 and 7 are off.
        assertEquals(GameScreen2.readString(45), text(game.view, 0));
        assertEquals(null, text(game.view, 4));
        assertEquals(0, game.view.selectedIndex);
        StartRun.play(activity, "SOFT1");
        assertEquals(32, next(0));
        StartRun.play(activity, "SOFT2");
        assertEquals(0, next(32));

        StartRun.play(activity, "8");
        StartRun.play(activity, "DOWN");
        StartRun.play(activity, "2");
        assertEquals(1, game.view.selectedIndex);
        // The rows are centred: the middle one of seven is high scores. A tap selects, a second opens.
        String middle = GameScreen2.getWidth() / 2 + "," + GameScreen2.getPlayHeight() / 2;
        StartRun.play(activity, middle);
        assertEquals(3, game.view.selectedIndex);
        StartRun.play(activity, middle);
        assertEquals(27, next(0));
        StartRun.play(activity, "SOFT2");
        assertEquals(0, next(27));

        StartRun.play(activity, "UP");
        StartRun.play(activity, "5");
        StartRun.advance(40);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void theHelpTextScrollsWhileDownOrUpIsHeldAndGoesBack() {
        GameActivity activity = toMainMenu(StartRun.start());
        for (int i = 0; i < 5; i++) {
            StartRun.play(activity, "DOWN");
        }
        StartRun.play(activity, "FIRE");
        assertEquals(6, next(0));
        MenuNode help = Platform.display.view;
        assertTrue(help.contentHeight > help.listHeight);
        assertEquals(0, help.scrollOffset);
        // Held for 600 ms: two lines down, then one up.
        hold(activity, KeyEvent.KEYCODE_DPAD_DOWN, 600);
        int down = help.scrollOffset;
        assertTrue(down > 0);
        hold(activity, KeyEvent.KEYCODE_DPAD_UP, 300);
        assertTrue(help.scrollOffset > 0 && help.scrollOffset < down);
        StartRun.play(activity, "SOFT2");
        assertEquals(0, next(6));
    }

    @Test
    public void highScoresShowTheBestOfEachTableOnTwoPagesSwitchedByKeysAndTaps() throws Exception {
        GameActivity activity = toMainMenu(StartRun.start());
        Platform game = Platform.display;
        ScoreBoard.insertScore(0, new int[] {12});
        ScoreBoard.insertScore(0, new int[] {30});
        ScoreBoard.insertScore(1, new int[] {500});
        ScoreBoard.insertScore(2, new int[] {44});
        StartRun.play(activity, "DOWN");
        StartRun.play(activity, "DOWN");
        StartRun.play(activity, "DOWN");
        StartRun.play(activity, "FIRE");
        assertEquals(27, next(0));
        MenuNode pages = (MenuNode)get(get(get(game, "screen"), "scoreBoard"), "menu");
        assertEquals(GameScreen2.readString(52) + ": 30", text(pages.subMenus[0], 0));
        assertEquals(GameScreen2.readString(53) + ": 500", text(pages.subMenus[0], 1));
        assertEquals(GameScreen2.readString(54) + ": 44", text(pages.subMenus[1], 0));

        assertEquals(0, pages.selectedIndex);
        StartRun.play(activity, "6");
        assertEquals(1, pages.selectedIndex);
        StartRun.play(activity, "4");
        assertEquals(0, pages.selectedIndex);
        // The arrows beside the page, at its middle.
        StartRun.play(activity, GameScreen2.getWidth() - 16 + "," + GameScreen2.getPlayHeight() / 2);
        assertEquals(1, pages.selectedIndex);
        StartRun.play(activity, "16," + GameScreen2.getPlayHeight() / 2);
        assertEquals(0, pages.selectedIndex);
    }

    @Test
    public void theSoundLevelChosenInOptionsPlaysThePreviewAndIsKeptAfterARestart() throws Exception {
        GameActivity activity = toMainMenu(StartRun.start());
        toOptions(activity);
        StartRun.play(activity, "UP");
        StartRun.play(activity, "RIGHT");
        StartRun.play(activity, "RIGHT");
        StartRun.play(activity, "LEFT");
        StartRun.play(activity, "FIRE");
        assertEquals(2, GameScreen2.getPlayMode());
        assertEquals(65544, get(null, GameScreen2.class, "playingId"));
        assertEquals(40, get(get(get(null, GameScreen2.class, "currentPlayer"), "volume"), "level"));
        StartRun.play(activity, "SOFT2");
        assertEquals(0, next(3));
        assertArrayEquals(new byte[] {0, 2, 0}, GameScreen2.readRecord("settings"));

        relaunch(activity);
        assertEquals(2, GameScreen2.getPlayMode());
    }

    @Test
    public void choosingAnotherLanguageChangesTheTextsAndIsSaved() throws Exception {
        GameActivity activity = toMainMenu(StartRun.start());
        Platform game = Platform.display;
        toOptions(activity);
        assertEquals("Language", text(game.view, 4));
        StartRun.play(activity, "FIRE");
        assertEquals(8, next(3));
        StartRun.play(activity, "DOWN");
        StartRun.play(activity, "FIRE");
        assertEquals(3, next(8));
        assertEquals("Sprache", text(game.view, 4));
        assertEquals("Ton", text(game.view, 1));
        assertEquals(1, GameScreen2.readRecord("settings")[0]);
    }

    @Test
    public void aLanguageOutOfRangeInTheSettingsFallsBackToTheFirst() {
        GameActivity activity = StartRun.start();
        StartRun.advance(40);
        // Two languages; the record names a third, with sound level 4.
        GameScreen2.saveRecord("settings", new byte[] {2, 4, 0}, 1);
        relaunch(activity);
        assertEquals(0, GameScreen2.getLanguage());
        assertEquals(4, GameScreen2.getPlayMode());
    }

    @Test
    public void thePauseMenuOpensFromTheGameByCommandBackKeyAndResumeAndLeadsBack() {
        GameActivity activity = toMainMenu(StartRun.start());
        Platform game = Platform.display;
        StartRun.play(activity, "DOWN");
        StartRun.play(activity, "DOWN");
        StartRun.play(activity, "FIRE");
        assertEquals(1, next(0));
        StartRun.play(activity, "DOWN");
        StartRun.play(activity, "FIRE");
        assertEquals(33, next(1));

        // The right soft key is command 9, the menu.
        StartRun.play(activity, "SOFT2");
        assertEquals(9, next(33));
        StartRun.play(activity, "FIRE");
        assertEquals(33, next(9));
        // The back key does the same.
        hold(activity, KeyEvent.KEYCODE_BACK, 40);
        assertEquals(9, next(33));
        StartRun.play(activity, "SOFT2");
        assertEquals(33, next(9));
        // Back in front, the game pauses itself.
        lifecycle().callActivityOnPause(activity);
        lifecycle().callActivityOnResume(activity);
        assertEquals(9, next(33));

        // Restart, and the sound row; then the main menu.
        StartRun.play(activity, "DOWN");
        StartRun.play(activity, "FIRE");
        assertEquals(33, next(9));
        StartRun.play(activity, "SOFT2");
        assertEquals(9, next(33));
        for (int i = 0; i < 3; i++) {
            StartRun.play(activity, "DOWN");
        }
        StartRun.play(activity, "RIGHT");
        assertEquals(1, GameScreen2.getPlayMode());
        StartRun.play(activity, "DOWN");
        StartRun.play(activity, "FIRE");
        assertEquals(0, next(9));
    }

    /** Past the splashes, the first-run language menu (English) and the trial form. */
    private static GameActivity toMainMenu(GameActivity activity) {
        StartRun.advance(40);
        next(25);
        assertEquals(7, next(26));
        StartRun.play(activity, "FIRE");
        assertEquals(30, next(-1));
        StartRun.play(activity, "SOFT1");
        assertEquals(0, next(30));
        return activity;
    }

    /**
     * Ends the launch as leaving the Activity does, then launches again as a new VM would. A
     * language is known now, so the second splash leads to the trial form.
     */
    private static void relaunch(GameActivity activity) {
        lifecycle().callActivityOnPause(activity);
        lifecycle().callActivityOnDestroy(activity);
        GameScreen2.setPlayMode(0);
        StartRun.start();
        StartRun.advance(40);
        next(25);
        assertEquals(30, next(26));
    }

    /** From the main menu down to options; it opens on its language row. */
    private static void toOptions(GameActivity activity) {
        for (int i = 0; i < 4; i++) {
            StartRun.play(activity, "DOWN");
        }
        StartRun.play(activity, "FIRE");
        assertEquals(3, next(0));
        assertEquals(4, Platform.display.view.selectedIndex);
    }

    /** Holds an Android key down for the given time. */
    private static void hold(GameActivity activity, int key, int ms) {
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, key));
        StartRun.advance(ms);
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, key));
        StartRun.advance(40);
    }

    /** Runs frames while the game stays in the state, and the first frame of the next one. */
    private static int next(int state) {
        int to = StartTest.framesWhile(Platform.display, state);
        StartRun.advance(40);
        return to;
    }

    private static Instrumentation lifecycle() {
        return ((ActivityThread)RuntimeEnvironment.getActivityThread()).getInstrumentation();
    }

    /** The text of a menu row, as laid out. */
    private static String text(MenuNode menu, int row) throws Exception {
        String[] lines = ((String[][])get(menu, "itemLines"))[row];
        return lines == null ? null : lines[0].trim();
    }

    private static Object get(Object target, String name) throws Exception {
        return get(target, target.getClass(), name);
    }

    private static Object get(Object target, Class<?> type, String name) throws Exception {
        Field field = type.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
