package game2;

import android.graphics.Bitmap;
import app.game.view.GameActivity;
import app.game.view.StartRun;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class H7ExploreTest {
    static void png(GameActivity a, String name) throws Exception {
        FileOutputStream f = new FileOutputStream("/tmp/h7x/" + name + ".png");
        StartRun.screen(a).compress(Bitmap.CompressFormat.PNG, 100, f);
        f.close();
    }
    static void reset() throws Exception {
        Field trial = GameScreen2.class.getDeclaredField("settingsHolder");
        trial.setAccessible(true);
        trial.set(null, null);
    }
    static String[] strings() throws Exception {
        Field f = GameScreen2.class.getDeclaredField("strings");
        f.setAccessible(true);
        return (String[]) f.get(null);
    }
    static GameActivity main() throws Exception {
        reset();
        GameActivity a = StartRun.start();
        strings()[15] = "1";
        strings()[4] = "nolink!.!http://127.0.0.1/games?id=2";
        StartRun.advance(40);
        Platform game = Platform.display;
        StartTest.framesWhile(game, 25);
        StartTest.framesWhile(game, 26);
        StartRun.play(a, "FIRE");
        StartRun.advance(40);
        StartRun.play(a, "SOFT1");
        StartRun.advance(40);
        return a;
    }

    @Test
    public void cheat() throws Exception {
        GameActivity a = main();
        for (char key : "7863224328".toCharArray()) StartRun.play(a, String.valueOf(key));
        png(a, "cheat1");
        System.err.println("H7 cheat " + GameScreen.cheatUnlocked + " state " + Platform.display.state);
        StartRun.advance(2100);
        png(a, "cheat2");
        // play -> endless
        Platform game = Platform.display;
        game.view.selectItem(2);
        StartRun.play(a, "FIRE");
        StartRun.advance(200);
        png(a, "play");
        StartRun.play(a, "DOWN");
        StartRun.play(a, "FIRE");
        StartRun.advance(3000);
        png(a, "endless0");
        System.err.println("H7 state " + game.state);
        StartRun.play(a, "FIRE");
        StartRun.advance(2000);
        png(a, "endless1");
        for (int i = 0; i < 6; i++) { StartRun.play(a, "0"); StartRun.advance(1500); png(a, "endless-0-" + i); }
    }

    @Test
    public void nolink() throws Exception {
        GameActivity a = main();
        Platform game = Platform.display;
        png(a, "nl-main");
        StartRun.play(a, "DOWN");
        StartRun.play(a, "FIRE");
        StartRun.advance(600);
        png(a, "nl-page0");
        StartRun.play(a, "SOFT1");
        StartRun.advance(80);
        png(a, "nl-info");
        StartRun.play(a, "SOFT1");
        StartRun.advance(80);
        png(a, "nl-back");
        StartRun.play(a, "SOFT2");
        StartRun.advance(80);
        png(a, "nl-main2");
        System.err.println("H7 nolink state " + game.state + " sel " + game.view.selectedIndex);
        reset();
    }
}
