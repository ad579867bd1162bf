// Stands in for the phone vendor UI extension DirectUtils: gives the DirectGraphics of a Graphics.
package a.a.a.a;

import platform.ui.graphics.Graphics;

public final class c {
   // getDirectGraphics
   public static b a(Graphics g) {
      return new b(g);
   }
}
