package game2;

import app.game.view.GameActivity;
import app.game.view.StartRun;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StackExploreTest {
    @Test
    public void explore() throws Exception {
        java.io.PrintStream LOG = new java.io.PrintStream(new java.io.FileOutputStream("/tmp/h2b-explore.txt"), true);
        GameActivity a = StartRun.start();
        for (String in : "100ms 1000ms 1000ms FIRE SOFT1 500ms FIRE 300ms DOWN DOWN FIRE 300ms DOWN FIRE 3000ms FIRE 1000ms 300ms FIRE 200ms 600ms 1500ms".split(" ")) StartRun.play(a, in);
        Object screen = get(Platform.display, "screen");
        Object menu = get(screen, "gameLogic");
        RhythmGame game = (RhythmGame) get(menu, "menuView");
        Player[] cols = (Player[]) get(game, "columns");
        Player[] sp = (Player[]) get(game, "sprites");
        Camera cam = (Camera) get(game, "camera");
        LOG.println("streak=" + game.getStreak() + " col0=" + cols[0].getShiftX() + "," + cols[0].getShiftY() + " state=" + cols[0].getState() + " anim=" + cols[0].getAnimIndex() + " level=" + get(game, "displayLevel") + " origin=" + get(game, "originX") + "," + get(game, "originY")
            + " p0=" + sp[0].getState() + " " + sp[0].getShiftX() + "," + sp[0].getShiftY() + " hold=" + cam.holdX + "," + cam.holdY + " bg start=" + ((DialGauge) get(game, "background")).getStartOffset());
        android.graphics.Bitmap bm = StartRun.screen(a);
        for (int y = 0; y < 403; y += 8) {
            StringBuilder sb = new StringBuilder();
            for (int x = 0; x < 320; x += 4) {
                int c = bm.getPixel(x, y) & 0xFFFFFF;
                sb.append(c == 0xFFFFFF ? '.' : c == 0x7a5230 ? 'b' : c == 0xe0c040 ? 'Y' : c == 0xcc3333 ? 'R' : '#');
            }
            LOG.println(String.format("%3d ", y) + sb);
        }
    }
    static Object get(Object o, String n) throws Exception { java.lang.reflect.Field f = o.getClass().getDeclaredField(n); f.setAccessible(true); return f.get(o); }
}
