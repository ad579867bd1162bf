package app.game.view;

import android.view.View;

import b.a.d.MIDlet;
import b.a.d.MIDletStateChangeException;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

final class RefreshTask implements Runnable {
   final GameView owner;

   RefreshTask(GameView owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      MIDlet canvas = this.owner.canvas;
      // A MIDletStateChangeException from the access call is printed and the refresh continues.
      MIDletAccess access = MIDletBridge.getMIDletAccess();
      if(access != null) {
         try {
            access.startApp();
         } catch (MIDletStateChangeException exception) {
            exception.printStackTrace();
         }
      }

      if(this.owner.view != null) {
         if(this.owner.view instanceof org.microemu.android.ViewListener) {
            View view = this.owner.view;
         }

         // The invalidate is queued through the owner rather than done here, and only when a view
         // exists.
         this.owner.post(new InvalidateTask(this));
      }

   }
}
