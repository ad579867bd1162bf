// Stands in for the emulator's DeviceDisplay: the GameCanvas back buffer and RGB images.
package org.microemu.device;

import b.a.b.a.GameCanvas;
import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

public interface DeviceDisplay {
   Graphics getGraphics(GameCanvas canvas);

   void flushGraphics(GameCanvas canvas);

   Image createRGBImage(int[] rgb, int width, int height, boolean processAlpha);
}
