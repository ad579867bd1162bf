// Stands in for the emulator's Android DeviceDisplay: the canvas draws into a back buffer, and
// flushGraphics copies it to the front bitmap that the registered view shows.
package org.microemu.a.a;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;

import b.a.b.a.a_2;
import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

public final class c_2 implements org.microemu.b.b_2 {
   private Image buffer;
   private Bitmap front;

   public c_2(org.microemu.b.d context) {
   }

   // getGraphics(GameCanvas)
   @Override
   public Graphics a(a_2 canvas) {
      if (this.buffer == null) {
         this.buffer = Image.createImage(canvas.y(), canvas.z());
      }
      return this.buffer.getGraphics();
   }

   // flushGraphics(GameCanvas)
   @Override
   public void b(a_2 canvas) {
      final View view = org.microemu.b.c_2.a().view;
      if (this.front == null) {
         this.front = Bitmap.createBitmap(canvas.y(), canvas.z(), Bitmap.Config.ARGB_8888);
         final BitmapDrawable drawable = new BitmapDrawable(view.getResources(), this.front);
         drawable.setGravity(Gravity.TOP | Gravity.LEFT);
         view.post(new Runnable() {
            public void run() {
               view.setBackground(drawable);
            }
         });
      }
      synchronized (this.front) {
         int[] pixels = new int[canvas.y() * canvas.z()];
         this.buffer.getRGB(pixels, 0, canvas.y(), 0, 0, canvas.y(), canvas.z());
         this.front.setPixels(pixels, 0, canvas.y(), 0, 0, canvas.y(), canvas.z());
      }
      view.postInvalidate();
   }

   // createRGBImage
   @Override
   public Image a(int[] rgb, int width, int height, boolean processAlpha) {
      return Image.createRGBImage(rgb, width, height, processAlpha);
   }
}
