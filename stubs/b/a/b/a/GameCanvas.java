// Stands in for the phone Java (MIDP) lcdui GameCanvas with its key, pointer and paint callbacks.
// As the View's key and touch listener it turns Android events into its MIDP callbacks, with
// MIDP key codes (digits, '*', '#', arrows -1..-4, centre -5, soft keys -6/-7).
package b.a.b.a;

import android.content.res.Resources;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;

import platform.ui.graphics.Graphics;

public abstract class GameCanvas extends b.a.b.Canvas
      implements View.OnKeyListener, View.OnTouchListener {
   private final int width = Resources.getSystem().getDisplayMetrics().widthPixels;
   private final int height = Resources.getSystem().getDisplayMetrics().heightPixels;

   protected abstract void keyReleased(int keyCode);

   protected abstract void keyPressed(int keyCode);

   protected abstract void keyRepeated(int keyCode);

   protected abstract void pointerPressed(int x, int y);

   protected abstract void pointerDragged(int x, int y);

   protected abstract void pointerReleased(int x, int y);

   // The screen shows what flushGraphics hands on, so nothing calls it here.
   public abstract void paint(Graphics g);

   // setFullScreenMode(true): the canvas always fills the screen.
   protected final void setFullScreenMode() {
   }

   // MIDP's getWidth, named apart from GameScreen2's static getWidth().
   public final int getCanvasWidth() {
      return this.width;
   }

   // MIDP's getHeight, named apart from GameScreen2's static getHeight().
   public final int getCanvasHeight() {
      return this.height;
   }

   // UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8 for the arrows and the centre.
   public final int getGameAction(int keyCode) {
      switch (keyCode) {
         case -1: return 1;
         case -2: return 6;
         case -3: return 2;
         case -4: return 5;
         case -5: return 8;
         default: return 0;
      }
   }

   @Override
   public final boolean onKey(View view, int keyCode, KeyEvent event) {
      int code;
      if (keyCode >= KeyEvent.KEYCODE_0 && keyCode <= KeyEvent.KEYCODE_9) {
         code = '0' + keyCode - KeyEvent.KEYCODE_0;
      } else {
         switch (keyCode) {
            case KeyEvent.KEYCODE_STAR: code = '*'; break;
            case KeyEvent.KEYCODE_POUND: code = '#'; break;
            case KeyEvent.KEYCODE_DPAD_UP: code = -1; break;
            case KeyEvent.KEYCODE_DPAD_DOWN: code = -2; break;
            case KeyEvent.KEYCODE_DPAD_LEFT: code = -3; break;
            case KeyEvent.KEYCODE_DPAD_RIGHT: code = -4; break;
            case KeyEvent.KEYCODE_DPAD_CENTER: case KeyEvent.KEYCODE_ENTER: code = -5; break;
            case KeyEvent.KEYCODE_SOFT_LEFT: case KeyEvent.KEYCODE_MENU: code = -6; break;
            case KeyEvent.KEYCODE_SOFT_RIGHT: case KeyEvent.KEYCODE_BACK: code = -7; break;
            default: return false;
         }
      }
      if (event.getAction() == KeyEvent.ACTION_UP) {
         keyReleased(code);
      } else if (event.getRepeatCount() > 0) {
         keyRepeated(code);
      } else {
         keyPressed(code);
      }
      return true;
   }

   @Override
   public final boolean onTouch(View view, MotionEvent event) {
      int x = (int)event.getX();
      int y = (int)event.getY();
      switch (event.getActionMasked()) {
         case MotionEvent.ACTION_DOWN: pointerPressed(x, y); break;
         case MotionEvent.ACTION_MOVE: pointerDragged(x, y); break;
         case MotionEvent.ACTION_UP: pointerReleased(x, y); break;
         default: return false;
      }
      return true;
   }
}
