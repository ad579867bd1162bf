// Stands in for the phone Java (MIDP) MIDlet: creating one registers its access with the
// emulator's bridge (org.microemu.d_2), through which the Android side starts it.
package b.a.d;

import android.app.Activity;
import android.content.Context;

import b.a.a.NotSupportedException;

public abstract class GameCanvas {
   protected GameCanvas() {
      org.microemu.d_2.a(new org.microemu.c_2() {
         @Override
         public void a() throws GameException {
            startApp();
         }
      });
   }

   protected abstract void startApp() throws GameException;

   // Hands the URL to the emulator context, which opens it with an Android Intent.
   public final boolean platformRequest(String url) throws NotSupportedException {
      return org.microemu.b.c_2.a().context.b(url);
   }

   // Ends the Activity that shows the MIDlet.
   public final void notifyDestroyed() {
      Context context = org.microemu.b.c_2.a().view.getContext();
      if (context instanceof Activity) {
         ((Activity)context).finish();
      }
   }
}
