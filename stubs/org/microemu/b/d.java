// Stands in for the emulator's EmulatorContext, which the Android side implements.
package org.microemu.b;

import java.io.InputStream;

import b.a.a.NotSupportedException;

public interface d {
   // getResourceAsStream
   InputStream a(String name);

   // getDeviceInputMethod
   f a();

   // getDeviceDisplay
   b_2 b();

   // platformRequest
   boolean b(String url) throws NotSupportedException;

   // getDeviceFontManager
   e c();
}
