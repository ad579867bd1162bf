// Stands in for the phone Java (MIDP) lcdui Font: measures and draws with an Android Paint on a
// font the machine has, MIDP's face, style and size mapped to a typeface and a pixel size.
package platform.ui.graphics;

import android.graphics.Paint;
import android.graphics.Typeface;

public final class Font {
   final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

   private Font(int face, int style, int size) {
      // Faces: 0 system, 32 monospace, 64 proportional. Styles: 1 bold, 2 italic, 4 underlined.
      // Sizes: 8 small, 0 medium, 16 large.
      Typeface family = face == 32 ? Typeface.MONOSPACE : face == 64 ? Typeface.SERIF : Typeface.SANS_SERIF;
      this.paint.setTypeface(Typeface.create(family, style & 3));
      this.paint.setUnderlineText((style & 4) != 0);
      this.paint.setTextSize(size == 8 ? 12 : size == 16 ? 20 : 16);
   }

   public static Font getFont(int face, int style, int size) {
      return new Font(face, style, size);
   }

   static Font getDefaultFont() {
      return new Font(0, 0, 0);
   }

   public int getHeight() {
      Paint.FontMetricsInt metrics = this.paint.getFontMetricsInt();
      return metrics.descent - metrics.ascent;
   }

   // Distance from the top of the text to its baseline.
   int getBaselinePosition() {
      return -this.paint.getFontMetricsInt().ascent;
   }

   public int stringWidth(String text) {
      return (int)Math.ceil(this.paint.measureText(text));
   }

   public int charWidth(char ch) {
      return stringWidth(String.valueOf(ch));
   }
}
