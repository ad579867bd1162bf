// Stands in for the emulator's Device: the registered emulator context and the Android view
// that shows the screen.
package org.microemu.b;

import android.view.View;

public final class a {
   public final d context;
   public final View view;

   a(d context, View view) {
      this.context = context;
      this.view = view;
   }

   // getDeviceDisplay
   public b_2 a() {
      return this.context.b();
   }
}
