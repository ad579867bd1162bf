// Stands in for the emulator's MIDletBridge: the registered MIDlet's access, its resources read
// through the emulator context, and its app properties from the suite's descriptor in assets.
package org.microemu;

import java.io.BufferedReader;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

public final class d_2 {
   // The suite's descriptor: "Name: value" lines, read from the assets.
   private static final String DESCRIPTOR = "app.jad";
   private static c_2 access;
   private static Hashtable properties;

   // Registers the access of a new MIDlet (b.a.d.GameCanvas does it when made).
   public static void a(c_2 midletAccess) {
      access = midletAccess;
   }

   // getMIDletAccess
   public static c_2 d() {
      return access;
   }

   // getResourceAsStream: a relative name is an asset-root name.
   public static InputStream b(String name) {
      return org.microemu.b.c_2.a().context.a(name);
   }

   // getAppProperty
   public static String a(String key) {
      if (properties == null) {
         Hashtable read = new Hashtable();
         try {
            InputStream stream = b(DESCRIPTOR);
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
            org.microemu.log.Logger.error(ex);
            return null;
         }
      }
      return (String)properties.get(key);
   }
}
