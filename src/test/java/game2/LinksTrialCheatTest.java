/*
 * Drives the whole game through GameActivity with StartRun's key presses and frame advances, so
 * each test first walks the start-up path through the two helpers at the bottom and then acts on
 * the main menu or the trial form. Intents the game starts are read back from Robolectric's shadow
 * of the application. Platform.display is the running game; its state is compared with 0 on the
 * main menu and 30 on the trial form, as the helpers assert, and saved records are read back
 * through GameScreen2.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import app.game.view.GameActivity;
import app.game.view.StartRun;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** More games, the trial and the cheat code, through GameActivity as the game joins them. */
@RunWith(RobolectricTestRunner.class)
public class LinksTrialCheatTest {

    @Test
    public void moreGamesPagesThroughTheLinksAndConfirmOpensTheLinkWithTheAppendedParts() {
        GameActivity activity = toMainMenu(StartRun.start());
        Platform game = Platform.display;
        // Down then fire picks the second main-menu entry, which leads to the link pages.
        StartRun.play(activity, "DOWN");
        StartRun.play(activity, "FIRE");
        // framesWhile returns the frames spent in state 0 before the game leaves it, 28 here; the
        // 40 frames after it let the first link page appear.
        assertEquals(28, StartTest.framesWhile(game, 0));
        StartRun.advance(40);
        assertEquals(2, MenuBuilder.linkUrls.length);
        assertSame(MenuBuilder.linkPages[0], MenuBuilder.shownMenu);

        // With two link pages, key 6, the touch at x 10 halfway down the play area and key 4 each
        // switch to the other page.
        StartRun.play(activity, "6");
        assertSame(MenuBuilder.linkPages[1], MenuBuilder.shownMenu);
        StartRun.play(activity, "10," + GameScreen2.getPlayHeight() / 2);
        assertSame(MenuBuilder.linkPages[0], MenuBuilder.shownMenu);
        StartRun.play(activity, "4");
        assertSame(MenuBuilder.linkPages[1], MenuBuilder.shownMenu);

        // SOFT1 confirms the shown link: the game starts a VIEW intent whose data is the link with
        // id, aid, clk, car and lng parts appended, car taking GameScreen2's string 2.
        StartRun.play(activity, "SOFT1");
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1/games?id=2&aid=4&clk=0&car=" + GameScreen2.getString(2) + "&lng=en",
                intent.getDataString());
        // Back on the main menu, the entry has moved down to item 6, and that is saved.
        StartRun.advance(40);
        assertEquals(0, game.state);
        assertEquals(6, game.view.selectedIndex);
        // Index 2 of the settings record holding 1 is how the test sees that the moved entry was
        // stored.
        assertEquals(1, GameScreen2.readRecord("settings")[2]);
    }

    @Test
    public void aLinkThatNoActivityOpensShowsTheFailureTextThenGoesBack() {
        GameActivity activity = toMainMenu(StartRun.start());
        // With activity checking on, Robolectric refuses to start an intent that no activity
        // resolves, which drives the game into its failure path.
        shadowOf(activity.getApplication()).checkActivities(true);
        StartRun.play(activity, "DOWN");
        StartRun.play(activity, "FIRE");
        StartTest.framesWhile(Platform.display, 0);
        StartRun.advance(40);
        StartRun.play(activity, "SOFT1");
        StartRun.advance(40);
        // After the failed start the game shows linkFailedMenu; SOFT1 there returns it to state 0.
        assertSame(MenuBuilder.linkFailedMenu, MenuBuilder.shownMenu);
        StartRun.play(activity, "SOFT1");
        StartRun.advance(40);
        assertEquals(0, Platform.display.state);
    }

    @Test
    public void pastTheLaunchLimitTheTrialLeavesOnlyBuyWhichOpensTheBuyLinkAndExits() {
        GameActivity activity = StartRun.start();
        // This launch follows five past ones, counted in the record as they count.
        GameScreen2.saveRecord("pc", new byte[] {5}, 1);
        Platform game = toTrialForm(activity);
        assertEquals(6, GameScreen2.readRecord("pc")[0]);
        MenuNode form = GameScreen2.getSettings().currentForm;
        // Slot 1 of the form's keyState holds the same 6 as the record.
        assertEquals(24, form.keyState[0]);
        assertEquals(6, form.keyState[1]);

        // SOFT1 opens the buy link and finishes the activity, while the game stays in state 30.
        StartRun.play(activity, "SOFT1");
        Intent intent = shadowOf(activity.getApplication()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
        assertEquals("http://127.0.0.1/buy", intent.getDataString());
        assertTrue(activity.isFinishing());
        assertEquals(30, game.state);
    }

    @Test
    public void theCheatCodeTypedOnTheMainMenuDoesNothingInTheShippedBuild() {
        GameActivity activity = toMainMenu(StartRun.start());
        // Each character goes in as its own key press on the main menu, and nothing afterwards
        // shows any change: no string 16, no unlock and still state 0.
        for (char key : "7863224328".toCharArray()) {
            StartRun.play(activity, String.valueOf(key));
        }
        StartRun.advance(40);
        assertNull(GameScreen2.getString(16));
        assertFalse(GameScreen.cheatUnlocked);
        assertEquals(0, Platform.display.state);
    }

    /** From the start through the splashes and the first-run language menu to the trial form. */
    private static Platform toTrialForm(GameActivity activity) {
        // The 40 frames pass the splashes; framesWhile then waits out state 25 and counts 7 frames
        // in state 26, which FIRE leaves for the trial form in state 30.
        StartRun.advance(40);
        Platform game = Platform.display;
        StartTest.framesWhile(game, 25);
        assertEquals(7, StartTest.framesWhile(game, 26));
        StartRun.play(activity, "FIRE");
        StartRun.advance(40);
        assertEquals(30, game.state);
        return game;
    }

    /** On past the trial form (OK) to the main menu. */
    private static GameActivity toMainMenu(GameActivity activity) {
        toTrialForm(activity);
        // SOFT1 on the trial form leads on to the main menu, state 0, which every test here that
        // starts from the menu relies on.
        StartRun.play(activity, "SOFT1");
        StartRun.advance(40);
        assertEquals(0, Platform.display.state);
        return activity;
    }
}
