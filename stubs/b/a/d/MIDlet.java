// Stands in for the phone Java (MIDP) MIDlet: creating one registers its access with the
// emulator's bridge (org.microemu.MIDletBridge), through which the Android side starts it.
package b.a.d;

import android.app.Activity;
import android.content.Context;

import b.a.a.ConnectionNotFoundException;

public abstract class MIDlet {
   protected MIDlet() {
      org.microemu.MIDletBridge.registerMIDletAccess(new org.microemu.MIDletAccess() {
         @Override
         public void startApp() throws MIDletStateChangeException {
            MIDlet.this.startApp();
         }
      });
   }

   protected abstract void startApp() throws MIDletStateChangeException;

   // Hands the URL to the emulator context, which opens it with an Android Intent.
   public final boolean platformRequest(String url) throws ConnectionNotFoundException {
      return org.microemu.device.DeviceFactory.getDevice().context.platformRequest(url);
   }

   // Ends the Activity that shows the MIDlet.
   public final void notifyDestroyed() {
      Context context = org.microemu.device.DeviceFactory.getDevice().view.getContext();
      if (context instanceof Activity) {
         ((Activity)context).finish();
      }
   }
}
