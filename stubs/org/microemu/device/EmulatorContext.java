// Stands in for the emulator's EmulatorContext, which the Android side implements.
package org.microemu.device;

import java.io.InputStream;

import b.a.a.ConnectionNotFoundException;

public interface EmulatorContext {
   InputStream getResourceAsStream(String name);

   InputMethod getDeviceInputMethod();

   DeviceDisplay getDeviceDisplay();

   boolean platformRequest(String url) throws ConnectionNotFoundException;

   FontManager getDeviceFontManager();
}
