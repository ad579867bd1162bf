// Stands in for the phone Java (MIDP) lcdui Graphics: draws on an Android Canvas over a Bitmap,
// with MIDP's anchors and clip. Colours are RGB; the top byte is ignored.
package platform.ui.graphics;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;

public final class Graphics {
   // Anchor bits.
   private static final int HCENTER = 1, VCENTER = 2, RIGHT = 8, BOTTOM = 32, BASELINE = 64;

   private final Canvas canvas;
   private final Paint paint = new Paint();
   private final int base;
   private int clipX, clipY, clipWidth, clipHeight;
   private int color;
   private Font font = Font.getDefaultFont();

   Graphics(Bitmap bitmap) {
      this.canvas = new Canvas(bitmap);
      this.base = this.canvas.save();
      this.paint.setColor(0xFF000000);
      this.clipWidth = bitmap.getWidth();
      this.clipHeight = bitmap.getHeight();
   }

   public void setColor(int rgb) {
      this.color = rgb & 0xFFFFFF;
      this.paint.setColor(0xFF000000 | this.color);
   }

   public void setColor(int red, int green, int blue) {
      // Components are not range-checked here, so a value above 255 spills into the next byte;
      // MIDP throws IllegalArgumentException for a component outside 0..255.
      setColor(red << 16 | green << 8 | blue);
   }

   public int getColor() {
      return this.color;
   }

   public void setFont(Font font) {
      this.font = font == null ? Font.getDefaultFont() : font;
   }

   public void setClip(int x, int y, int width, int height) {
      this.clipX = x;
      this.clipY = y;
      this.clipWidth = Math.max(width, 0);
      this.clipHeight = Math.max(height, 0);
      this.canvas.restoreToCount(this.base);
      this.canvas.save();
      this.canvas.clipRect(x, y, x + this.clipWidth, y + this.clipHeight);
   }

   // Narrows the clip to its intersection with the given rectangle.
   public void clipRect(int x, int y, int width, int height) {
      int left = Math.max(x, this.clipX);
      int top = Math.max(y, this.clipY);
      int right = Math.min(x + width, this.clipX + this.clipWidth);
      int bottom = Math.min(y + height, this.clipY + this.clipHeight);
      setClip(left, top, right - left, bottom - top);
   }

   public int getClipX() {
      return this.clipX;
   }

   public int getClipY() {
      return this.clipY;
   }

   public int getClipWidth() {
      return this.clipWidth;
   }

   public int getClipHeight() {
      return this.clipHeight;
   }

   public void fillRect(int x, int y, int width, int height) {
      if (width > 0 && height > 0) {
         this.paint.setStyle(Paint.Style.FILL);
         this.canvas.drawRect(x, y, x + width, y + height, this.paint);
      }
   }

   // The outline covers width + 1 by height + 1 pixels, as in MIDP.
   public void drawRect(int x, int y, int width, int height) {
      // A negative height still draws the two horizontal edges, at y and y + height, where MIDP
      // draws nothing for a negative width or height.
      fillRect(x, y, width + 1, 1);
      fillRect(x, y + height, width + 1, 1);
      fillRect(x, y + 1, 1, height - 1);
      fillRect(x + width, y + 1, 1, height - 1);
   }

   public void drawLine(int x1, int y1, int x2, int y2) {
      this.paint.setStyle(Paint.Style.STROKE);
      this.paint.setStrokeWidth(0);
      this.canvas.drawLine(x1 + 0.5f, y1 + 0.5f, x2 + 0.5f, y2 + 0.5f, this.paint);
      this.canvas.drawPoint(x2 + 0.5f, y2 + 0.5f, this.paint);
   }

   public void drawImage(Image image, int x, int y, int anchor) {
      int width = image.getWidth();
      int height = image.getHeight();
      // The anchor is not checked, so an invalid one such as BASELINE just acts as TOP; MIDP
      // throws IllegalArgumentException for it.
      x -= (anchor & HCENTER) != 0 ? width / 2 : (anchor & RIGHT) != 0 ? width : 0;
      y -= (anchor & VCENTER) != 0 ? height / 2 : (anchor & BOTTOM) != 0 ? height : 0;
      this.canvas.drawBitmap(image.bitmap, x, y, null);
   }

   // Draws an ARGB pixel block; without alpha every pixel is opaque.
   public void drawRGB(int[] rgb, int offset, int scanlength, int x, int y, int width, int height, boolean processAlpha) {
      if (width > 0 && height > 0) {
         int[] pixels = new int[width * height];
         for (int row = 0; row < height; ++row) {
            System.arraycopy(rgb, offset + row * scanlength, pixels, row * width, width);
         }
         drawImage(Image.createRGBImage(pixels, width, height, processAlpha), x, y, 0);
      }
   }

   public void drawString(String text, int x, int y, int anchor) {
      Paint textPaint = this.font.paint;
      textPaint.setColor(0xFF000000 | this.color);
      int width = this.font.stringWidth(text);
      x -= (anchor & HCENTER) != 0 ? width / 2 : (anchor & RIGHT) != 0 ? width : 0;
      if ((anchor & BOTTOM) != 0) {
         y -= textPaint.getFontMetricsInt().descent;
      } else if ((anchor & BASELINE) == 0) {
         y += this.font.getBaselinePosition();
      }
      this.canvas.drawText(text, x, y, textPaint);
   }
}
