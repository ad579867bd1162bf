// Stands in for the emulator's DeviceFactory: holds the device that the Android side registers.
package org.microemu.b;

import android.view.View;

public final class c_2 {
   private static a device;

   // getDevice
   public static a a() {
      return device;
   }

   // Registers the emulator context and the view that shows the screen and takes the input.
   public static void a(d context, View view) {
      device = new a(context, view);
      view.setFocusable(true);
      view.setFocusableInTouchMode(true);
      view.requestFocus();
   }
}
