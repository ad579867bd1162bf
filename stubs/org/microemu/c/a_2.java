// Stands in for the emulator's Logger: writes to android.util.Log.
package org.microemu.c;

import android.util.Log;

public final class a_2 {
   private static final String TAG = "MIDlet";

   public static void a(String message) {
      Log.i(TAG, message);
   }

   public static void a(Throwable error) {
      Log.e(TAG, String.valueOf(error.getMessage()), error);
   }
}
