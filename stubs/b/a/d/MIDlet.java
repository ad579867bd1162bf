// Stands in for the phone Java (MIDP) MIDlet: creating one registers its access with the
// emulator's MIDletBridge, through which the Android side starts it.
package b.a.d;

import android.app.Activity;
import android.content.Context;

import b.a.a.ConnectionNotFoundException;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.DeviceFactory;

public abstract class MIDlet {
   protected MIDlet() {
      MIDletBridge.registerMIDletAccess(new MIDletAccess() {
         @Override
         public void startApp() throws MIDletStateChangeException {
            MIDlet.this.startApp();
         }
      });
   }

   protected abstract void startApp() throws MIDletStateChangeException;

   // Hands the URL to the emulator context, which opens it with an Android Intent.
   public final boolean platformRequest(String url) throws ConnectionNotFoundException {
      return DeviceFactory.getDevice().context.platformRequest(url);
   }

   // Ends the Activity that shows the MIDlet.
   public final void notifyDestroyed() {
      Context context = DeviceFactory.getDevice().view.getContext();
      if (context instanceof Activity) {
         ((Activity)context).finish();
      }
   }
}
