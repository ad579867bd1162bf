// Stands in for the phone Java (MIDP) lcdui Image: an Android Bitmap. A new mutable image is
// white, encoded bytes decode through BitmapFactory, and getRGB reads the pixels back.
package platform.ui.graphics;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

public final class Image {
   final Bitmap bitmap;
   private final boolean mutable;

   private Image(Bitmap bitmap, boolean mutable) {
      this.bitmap = bitmap;
      this.mutable = mutable;
   }

   public static Image createImage(int width, int height) {
      Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
      bitmap.eraseColor(0xFFFFFFFF);
      return new Image(bitmap, true);
   }

   public static Image createImage(byte[] data, int offset, int length) {
      Bitmap bitmap = BitmapFactory.decodeByteArray(data, offset, length);
      if (bitmap == null) {
         throw new IllegalArgumentException("undecodable image");
      }
      return new Image(bitmap, false);
   }

   // Without alpha every pixel is opaque, whatever its top byte holds.
   public static Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
      int[] pixels = rgb;
      if (!processAlpha) {
         pixels = new int[width * height];
         for (int i = 0; i < pixels.length; ++i) {
            pixels[i] = 0xFF000000 | rgb[i];
         }
      }
      return new Image(Bitmap.createBitmap(pixels, width, height, Bitmap.Config.ARGB_8888), false);
   }

   public Graphics getGraphics() {
      if (!this.mutable) {
         throw new IllegalStateException("immutable image");
      }
      return new Graphics(this.bitmap);
   }

   public int getWidth() {
      return this.bitmap.getWidth();
   }

   public int getHeight() {
      return this.bitmap.getHeight();
   }

   public boolean isMutable() {
      return this.mutable;
   }

   public void getRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height) {
      this.bitmap.getPixels(rgb, offset, scanlength, x, y, width, height);
   }
}
