// Stands in for the Nokia UI API's DirectUtils: gives the DirectGraphics of a Graphics.
package com.nokia.mid.ui;

import platform.ui.graphics.Graphics;

public final class DirectUtils {
   public static DirectGraphics getDirectGraphics(Graphics g) {
      return new DirectGraphics(g);
   }
}
