// Stands in for the emulator's Android DeviceDisplay: the canvas draws into a back buffer, and
// flushGraphics copies it to the front bitmap that the registered view shows.
package org.microemu.android.device;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.view.Gravity;
import android.view.View;

import b.a.b.a.GameCanvas;
import org.microemu.device.DeviceDisplay;
import org.microemu.device.DeviceFactory;
import org.microemu.device.EmulatorContext;
import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

public final class AndroidDeviceDisplay implements DeviceDisplay {
   private Image buffer;
   private Bitmap front;

   /**
    * This stub ignores the context, which the emulator's own display keeps.
    */
   public AndroidDeviceDisplay(EmulatorContext context) {
   }

   @Override
   public Graphics getGraphics(GameCanvas canvas) {
      if (this.buffer == null) {
         this.buffer = Image.createImage(canvas.getCanvasWidth(), canvas.getCanvasHeight());
      }
      return this.buffer.getGraphics();
   }

   @Override
   public void flushGraphics(GameCanvas canvas) {
      final View view = DeviceFactory.getDevice().view;
      if (this.front == null) {
         this.front = Bitmap.createBitmap(canvas.getCanvasWidth(), canvas.getCanvasHeight(),
               Bitmap.Config.ARGB_8888);
         final BitmapDrawable drawable = new BitmapDrawable(view.getResources(), this.front);
         drawable.setGravity(Gravity.TOP | Gravity.LEFT);
         view.post(new Runnable() {
            public void run() {
               view.setBackground(drawable);
            }
         });
      }
      synchronized (this.front) {
         int[] pixels = new int[canvas.getCanvasWidth() * canvas.getCanvasHeight()];
         this.buffer.getRGB(pixels, 0, canvas.getCanvasWidth(), 0, 0, canvas.getCanvasWidth(),
               canvas.getCanvasHeight());
         this.front.setPixels(pixels, 0, canvas.getCanvasWidth(), 0, 0, canvas.getCanvasWidth(),
               canvas.getCanvasHeight());
      }
      view.postInvalidate();
   }

   @Override
   public Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha) {
      return Image.createRGBImage(rgb, width, height, processAlpha);
   }
}
