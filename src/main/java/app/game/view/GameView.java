package app.game.view;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;

import b.a.d.MIDlet;

/**
 * The Activity's side that the emulator's tasks use: the View that shows the screen, the MIDlet,
 * and posting to the UI thread.
 */
abstract class GameView extends Activity {
   View view;
   MIDlet midlet;
   final Handler handler = new Handler(Looper.getMainLooper());

   final boolean post(Runnable task) {
      return this.handler.post(task);
   }
}
