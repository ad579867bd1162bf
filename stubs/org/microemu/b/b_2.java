// Stands in for the emulator's DeviceDisplay: the GameCanvas back buffer and RGB images.
package org.microemu.b;

import b.a.b.a.a_2;
import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

public interface b_2 {
   // getGraphics(GameCanvas)
   Graphics a(a_2 canvas);

   // flushGraphics(GameCanvas)
   void b(a_2 canvas);

   // createRGBImage
   Image a(int[] rgb, int width, int height, boolean processAlpha);
}
