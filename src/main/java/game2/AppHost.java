package game2;

import b.a.a.ConnectionNotFoundException;
import b.a.d.MIDlet;

/**
 * The MIDlet. Its start sets up the game on the controller; the Android side then runs one pass
 * of the game loop per frame through loop(elapsed).
 */
public final class AppHost extends MIDlet {
   public static AppHost instance;
   private Platform controller;

   public AppHost() {
      instance = this;
   }

   /** Called on every resume; the game is set up on the first. */
   @Override
   protected void startApp() {
      if (controller == null) {
         controller = new Platform();
         GameScreen2.setPlatform(controller);
         GameScreen2.loadStrings();
         GameScreen2.start();
      }
   }

   /** One pass of the game loop: the queued input, the controller's update, the frame. */
   public void loop(int elapsed) {
      GameScreen2.flushPending();
      controller.update(elapsed);
      GameScreen2.paint();
   }

   /** Ends the game: the music stops and the Activity finishes. The game never refuses. */
   public void exit(boolean unconditional) {
      GameScreen2.stopCurrent();
      notifyDestroyed();
   }

   /** Opens a URL on the device; false when nothing there opens it. */
   public static boolean openUrl(String url) {
      try {
         instance.platformRequest(url);
         return true;
      } catch (ConnectionNotFoundException exception) {
         return false;
      }
   }
}
