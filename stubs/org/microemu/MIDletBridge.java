// Stands in for the emulator's MIDletBridge: the registered MIDlet's access, its resources read
// through the emulator context, and its app properties from the suite's descriptor in assets.
package org.microemu;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import org.microemu.device.DeviceFactory;
import org.microemu.log.Logger;

public final class MIDletBridge {
   // The suite's descriptor: "Name: value" lines, read from the assets.
   private static final String DESCRIPTOR = "app.jad";
   private static MIDletAccess access;
   private static Hashtable properties;

   // Registers the access of a new MIDlet (b.a.d.MIDlet does it when made).
   public static void registerMIDletAccess(MIDletAccess midletAccess) {
      access = midletAccess;
   }

   public static MIDletAccess getMIDletAccess() {
      return access;
   }

   // A relative name is an asset-root name.
   public static InputStream getResourceAsStream(String name) {
      return DeviceFactory.getDevice().context.getResourceAsStream(name);
   }

   public static String getAppProperty(String key) {
      if (properties == null) {
         Hashtable read = new Hashtable();
         try {
            InputStream stream = getResourceAsStream(DESCRIPTOR);
            if (stream != null) {
               BufferedReader reader = new BufferedReader(new InputStreamReader(stream, "UTF-8"));
               for (String line; (line = reader.readLine()) != null; ) {
                  int colon = line.indexOf(':');
                  if (colon > 0) {
                     read.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
                  }
               }
               reader.close();
            }
            properties = read;
         } catch (Exception ex) {
            Logger.error(ex);
            return null;
         }
      }
      return (String)properties.get(key);
   }
}
