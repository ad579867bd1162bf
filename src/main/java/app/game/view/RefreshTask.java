package app.game.view;

import android.view.View;

import b.a.d.GameCanvas;
import b.a.d.GameException;
import org.microemu.c_2;
import org.microemu.d_2;

final class RefreshTask implements Runnable {
   final GameView owner;

   RefreshTask(GameView owner) {
      this.owner = owner;
   }

   @Override
   public final void run() {
      GameCanvas canvas = this.owner.canvas;
      // A GameException from the access call is printed and the refresh continues.
      c_2 access = d_2.d();
      if(access != null) {
         try {
            access.a();
         } catch (GameException exception) {
            exception.printStackTrace();
         }
      }

      if(this.owner.view != null) {
         if(this.owner.view instanceof org.microemu.a.b.e) {
            View view = this.owner.view;
         }

         // The invalidate is queued through the owner rather than done here, and only when a view
         // exists.
         this.owner.post(new InvalidateTask(this));
      }

   }
}
