// Stands in for the phone Java (MIDP) lcdui Display: makes a canvas current on the registered
// Android view, which hands it its key and touch events.
package b.a.b;

import android.view.View;

import b.a.b.a.a_2;

public final class h {
   private static final h display = new h();
   private a_2 current;
   private boolean hidden;

   // getDisplay
   public static h a() {
      return display;
   }

   // setCurrent: the canvas shown before gets hideNotify, the new one showNotify; null hides.
   public void a(a_2 canvas) {
      if (this.current != null && this.current != canvas) {
         this.current.b();
      }
      this.current = canvas;
      this.hidden = false;
      View view = org.microemu.device.DeviceFactory.getDevice().view;
      view.setOnKeyListener(canvas);
      view.setOnTouchListener(canvas);
      if (canvas != null) {
         canvas.s();
      }
   }

   // The Activity went to the back: the current canvas gets hideNotify and stays current.
   public void b() {
      if (this.current != null && !this.hidden) {
         this.hidden = true;
         this.current.b();
      }
   }

   // The Activity is back in front: showNotify again, only for a canvas that b() hid.
   public void c() {
      if (this.current != null && this.hidden) {
         this.hidden = false;
         this.current.s();
      }
   }
}
