// Stands in for the emulator's DeviceFactory: holds the device that the Android side registers.
package org.microemu.device;

import android.view.View;

public final class DeviceFactory {
   private static Device device;

   public static Device getDevice() {
      return device;
   }

   // Registers the emulator context and the view that shows the screen and takes the input.
   public static void register(EmulatorContext context, View view) {
      device = new Device(context, view);
      view.setFocusable(true);
      view.setFocusableInTouchMode(true);
      view.requestFocus();
   }
}
