/*
 * Checks that drawing into a white mutable Image lands on the expected pixels, using Robolectric's
 * native graphics. Each test draws, copies the pixels out with getRGB and reads a few of them from
 * the row-major array at index y * width + x.
 */
package platform.ui.graphics;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;
import game2.Sprite;
import java.io.ByteArrayOutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageDrawTest {

    @Test
    public void pngDrawnWithAnchorAndClipLandsWherePixelsReadBack() {
        // A 4x4 PNG: left half red, right half blue.
        Bitmap source = Bitmap.createBitmap(4, 4, Bitmap.Config.ARGB_8888);
        // eraseColor makes every pixel blue, and then columns 0 and 1 are set to red, so columns 2
        // and 3 stay blue.
        source.eraseColor(0xFF0000FF);
        for (int y = 0; y < 4; ++y) {
            source.setPixel(0, y, 0xFFFF0000);
            source.setPixel(1, y, 0xFFFF0000);
        }
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        source.compress(Bitmap.CompressFormat.PNG, 100, png);
        byte[] data = png.toByteArray();
        // The image goes through PNG bytes and createImage, so the decode path gives the immutable
        // image that is drawn.
        Image image = Image.createImage(data, 0, data.length);

        Image screen = Image.createImage(10, 10);
        Graphics g = screen.getGraphics();
        g.setClip(0, 0, 6, 10);
        // RIGHT | BOTTOM at (8, 8): the image covers x 4..7, y 4..7; the clip ends at x 6.
        g.drawImage(image, 8, 8, 8 | 32);

        int[] pixels = new int[100];
        screen.getRGB(pixels, 0, 10, 0, 0, 10, 10);
        // (3, 3) lies left of and above the image's 4..7 square, so it stays white.
        assertEquals(0xFFFFFFFF, pixels[3 * 10 + 3]);
        assertEquals(0xFFFF0000, pixels[4 * 10 + 4]);
        assertEquals(0xFFFF0000, pixels[7 * 10 + 5]);
        // (6, 5) would show the image's blue column 2, but the clip covers only x 0..5, so it
        // stays white.
        assertEquals(0xFFFFFFFF, pixels[5 * 10 + 6]);
        assertEquals(0xFFFFFFFF, pixels[8 * 10 + 5]);
    }

    @Test
    public void spriteFillsATurnedRectangleAsAPolygon() {
        Image screen = Image.createImage(20, 20);
        Sprite sprite = new Sprite();
        sprite.setGraphics(screen.getGraphics());
        sprite.setArgbColor(0xFFFF0000);
        sprite.setPosition(10, 10);
        // An eighth of a turn: the 8x8 square stands on a corner around (10, 10).
        sprite.setRotation(8192);
        sprite.fillRect(-4, -4, 8, 8);

        int[] pixels = new int[400];
        screen.getRGB(pixels, 0, 20, 0, 0, 20, 20);
        assertEquals(0xFFFF0000, pixels[10 * 20 + 10]);
        // The turned square's corners lie 4√2 ≈ 5.66 from (10, 10) along the axes, so (10, 5),
        // which is 5 above the centre, falls inside.
        assertEquals(0xFFFF0000, pixels[5 * 20 + 10]);
        // (5, 5) has |dx| + |dy| = 10, which is beyond 5.66, so it stays white.
        assertEquals(0xFFFFFFFF, pixels[5 * 20 + 5]);
    }
}
