package game2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.view.KeyEvent;
import android.view.View;
import java.util.ArrayList;
import java.util.List;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MidpLayerTest {

    @Test
    public void recordWrittenClosedReopenedAndReadLastsToTheNextLaunchUntilDeleted() {
        MemoryAssets.install();
        GameScreen2.saveRecord("GHST", new byte[] {4, 5, 6}, 1);
        assertArrayEquals(new byte[] {4, 5, 6}, GameScreen2.readRecord("GHST"));

        // The next launch registers its device again; the record store is still in the files folder.
        MemoryAssets.install();
        assertArrayEquals(new byte[] {4, 5, 6}, GameScreen2.readRecord("GHST"));

        // No data: the store is deleted and not made again.
        GameScreen2.saveRecord("GHST", null, 1);
        assertNull(GameScreen2.readRecord("GHST"));
    }

    @Test
    public void keyPressOnTheViewReachesTheGameWithMidpCodeAndGameAction() {
        MemoryAssets.install();
        final List<Integer> keys = new ArrayList<>();
        GameScreen2.setPlatform(new Platform() {
            @Override
            public void onKey(int key, int type) {
                keys.add(key);
                keys.add(type);
            }
        });
        GameScreen2.start();
        GameScreen2.flushPending();
        keys.clear();

        View view = org.microemu.device.DeviceFactory.getDevice().view;
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        view.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_7));
        GameScreen2.flushPending();

        // Pressed (type 0): LEFT as MIDP's -3, the digit as its character code.
        assertEquals(List.of(-3, 0, 55, 0), keys);
        // LEFT's game action is read as the keypad's '4'.
        assertEquals('4', GameScreen2.mapKey(-3));
    }
}
