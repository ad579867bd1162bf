package app.game.view;

import android.os.Bundle;
import android.os.SystemClock;
import android.view.View;

import java.io.PrintStream;

import game2.AppHost;

/**
 * The Android start: routes System.out/err to the log, registers AndroidPlatform and the View with
 * the emulator, creates the MIDlet and starts it on resume, then runs the game loop once a frame
 * on the UI thread while the Activity is in front.
 */
public final class GameActivity extends GameView implements Runnable {
   private static final int FRAME_MS = 40;
   private long frameTime;

   @Override
   protected void onCreate(Bundle savedInstanceState) {
      super.onCreate(savedInstanceState);
      System.setOut(new PrintStream(new LogConsoleStream(this), true));
      System.setErr(new PrintStream(new LogErrorStream(this), true));
      this.view = new View(this);
      setContentView(this.view);
      org.microemu.device.DeviceFactory.register(new AndroidPlatform(this), this.view);
      this.midlet = new AppHost();
   }

   @Override
   protected void onResume() {
      super.onResume();
      new RefreshTask(this).run();
      b.a.b.Display.getDisplay().showCurrent();
      this.frameTime = SystemClock.uptimeMillis();
      this.handler.postDelayed(this, FRAME_MS);
   }

   @Override
   protected void onPause() {
      this.handler.removeCallbacks(this);
      b.a.b.Display.getDisplay().hideCurrent();
      super.onPause();
   }

   /** One frame: the game loop by the time since the last frame. */
   @Override
   public void run() {
      long now = SystemClock.uptimeMillis();
      ((AppHost)this.midlet).loop((int)(now - this.frameTime));
      this.frameTime = now;
      this.handler.postDelayed(this, FRAME_MS);
   }
}
