/*
 * Collects written bytes into lines and logs each complete line at info level, like the console
 * stream.
 */
package app.game.view;

import java.io.OutputStream;

final class LogErrorStream extends OutputStream {
   StringBuffer buffer = new StringBuffer();
   final GameView activity;

   LogErrorStream(GameView activity) {
      this.activity = activity;
   }

   @Override
   public final void write(int value) {
      // Text after the last byte 10 stays buffered until another newline arrives.
      if((char)value == 10) {
         org.microemu.log.Logger.info(this.buffer.toString());
         this.buffer.delete(0, this.buffer.length());
      } else {
         this.buffer.append((char)value);
      }
   }
}
