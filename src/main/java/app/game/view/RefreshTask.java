package app.game.view;

import android.view.View;

import b.a.d.MIDletStateChangeException;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

final class RefreshTask implements Runnable {
   final GameView activity;

   RefreshTask(GameView activity) {
      this.activity = activity;
   }

   @Override
   public final void run() {
      // A MIDletStateChangeException from the access call is printed and the refresh continues.
      MIDletAccess access = MIDletBridge.getMIDletAccess();
      if(access != null) {
         try {
            access.startApp();
         } catch (MIDletStateChangeException exception) {
            exception.printStackTrace();
         }
      }

      if(this.activity.view != null) {
         if(this.activity.view instanceof org.microemu.android.ViewListener) {
            View view = this.activity.view;
         }

         // The invalidate is queued through the activity rather than done here, and only when a
         // view exists.
         this.activity.post(new InvalidateTask(this));
      }

   }
}
