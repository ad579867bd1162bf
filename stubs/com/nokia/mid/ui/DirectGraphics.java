// Stands in for the Nokia UI API's DirectGraphics: draws an image flipped (8192
// horizontal, 16384 vertical) and turned (90, 180, 270 degrees anticlockwise) through Graphics.
package com.nokia.mid.ui;

import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

public final class DirectGraphics {
   private final Graphics g;

   DirectGraphics(Graphics g) {
      this.g = g;
   }

   // drawImage(image, x, y, TOP|LEFT, manipulation)
   public void drawImage(Image image, int x, int y, int manipulation) {
      int width = image.getWidth();
      int height = image.getHeight();
      int[] source = new int[width * height];
      image.getRGB(source, 0, width, 0, 0, width, height);
      int turns = (manipulation & 0x1FFF) / 90 % 4;
      int outWidth = turns % 2 == 0 ? width : height;
      int outHeight = turns % 2 == 0 ? height : width;
      int[] target = new int[width * height];
      for (int sy = 0; sy < height; ++sy) {
         for (int sx = 0; sx < width; ++sx) {
            int fx = (manipulation & 8192) != 0 ? width - 1 - sx : sx;
            int fy = (manipulation & 16384) != 0 ? height - 1 - sy : sy;
            int tx;
            int ty;
            // Anticlockwise turns.
            switch (turns) {
               case 1: tx = fy; ty = width - 1 - fx; break;
               case 2: tx = width - 1 - fx; ty = height - 1 - fy; break;
               case 3: tx = height - 1 - fy; ty = fx; break;
               default: tx = fx; ty = fy; break;
            }
            target[ty * outWidth + tx] = source[sy * width + sx];
         }
      }
      this.g.drawRGB(target, 0, outWidth, x, y, outWidth, outHeight, true);
   }
}
