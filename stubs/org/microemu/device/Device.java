// Stands in for the emulator's Device: the registered emulator context and the Android view
// that shows the screen.
package org.microemu.device;

import android.view.View;

public final class Device {
   public final EmulatorContext context;
   public final View view;

   Device(EmulatorContext context, View view) {
      this.context = context;
      this.view = view;
   }

   public DeviceDisplay getDeviceDisplay() {
      return this.context.getDeviceDisplay();
   }
}
