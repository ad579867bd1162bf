// Stands in for the phone Java (MIDP) lcdui Display: makes a canvas current on the registered
// Android view, which hands it its key and touch events.
package b.a.b;

import android.view.View;

import b.a.b.a.GameCanvas;
import org.microemu.device.DeviceFactory;

public final class Display {
   private static final Display display = new Display();
   private GameCanvas current;
   private boolean hidden;

   public static Display getDisplay() {
      return display;
   }

   // The canvas shown before gets hideNotify, the new one showNotify; null hides.
   public void setCurrent(GameCanvas canvas) {
      if (this.current != null && this.current != canvas) {
         this.current.hideNotify();
      }
      this.current = canvas;
      this.hidden = false;
      View view = DeviceFactory.getDevice().view;
      view.setOnKeyListener(canvas);
      view.setOnTouchListener(canvas);
      if (canvas != null) {
         canvas.showNotify();
      }
   }

   // The Activity went to the back: the current canvas gets hideNotify and stays current.
   public void hideCurrent() {
      if (this.current != null && !this.hidden) {
         this.hidden = true;
         this.current.hideNotify();
      }
   }

   // The Activity is back in front: showNotify again, only for a canvas that hideCurrent() hid.
   public void showCurrent() {
      if (this.current != null && this.hidden) {
         this.hidden = false;
         this.current.showNotify();
      }
   }
}
