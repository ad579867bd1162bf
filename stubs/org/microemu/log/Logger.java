// Stands in for the emulator's Logger: writes to android.util.Log.
package org.microemu.log;

import android.util.Log;

public final class Logger {
   private static final String TAG = "MIDlet";

   public static void info(String message) {
      Log.i(TAG, message);
   }

   public static void error(Throwable error) {
      Log.e(TAG, String.valueOf(error.getMessage()), error);
   }
}
