/*
 * Draws text either from a glyph atlas image described by a DataStream, or, when no canvas is
 * given, with a platform Font plus an optional one-pixel shadow outline. Glyph metrics sit in
 * parallel arrays indexed by glyph slot. glyphTable is an open-addressing hash table whose size is
 * a power of two; it maps a char to its slot, packing the char in the high 16 bits and the slot in
 * the low 16. stringWidth and drawString both resolve chars through glyphIndex, so they measure
 * and draw the same glyphs.
 */
package game2;

import platform.ui.graphics.Font;
import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

public final class BitmapFont {
    Image texture;
    /**
     * Extra pixels added after each glyph's advance; it may be negative.
     */
    int letterSpacing;
    private int ascent;
    private int descent;
    /**
     * A zero entry marks an empty table position.
     */
    private int[] glyphTable;  // packed char->index lookup
    private short[] glyphX;
    private short[] glyphY;
    byte[] glyphAdvances;
    private byte[] glyphHeights;
    private byte[] glyphTops;
    Font fallbackFont;
    private int defaultColor;
    private int shadowColor;
    boolean hasShadow;

    public BitmapFont(Canvas canvas, DataStream stream, Font fallback, int color, int shadow) {
        if (canvas != null) {
            texture = canvas.surface;
            int count = stream.readShort();
            letterSpacing = stream.readByte();
            ascent = stream.readByte();
            descent = stream.readByte();

            // Smallest power of two not below count, so that masking can replace a modulo: count
            // 70 gives 128.
            int tableSize = 1;
            while (tableSize < count) {
                tableSize <<= 1;
            }

            glyphTable = new int[tableSize];
            glyphX = new short[count];
            glyphY = new short[count];
            glyphAdvances = new byte[count];
            glyphHeights = new byte[count];
            glyphTops = new byte[count];

            // Glyphs arrive in runs: a length byte, a 16-bit starting char, then per glyph x, y,
            // advance, height and top. Chars in a run are consecutive, and slots are filled from
            // count - 1 down to 0.
            while (count > 0) {
                int run = stream.readUnsignedByte();
                char charCode = (char)(stream.readByte() << 8 | stream.readUnsignedByte());

                while (run-- > 0) {
                    count--;
                    glyphX[count] = (short)stream.readUnsignedByte();
                    glyphY[count] = stream.readShort();
                    glyphAdvances[count] = stream.readByte();
                    glyphHeights[count] = stream.readByte();
                    glyphTops[count] = stream.readByte();
                    putGlyph(charCode, count);
                    charCode = (char)(charCode + 1);
                }
            }
        }
        fallbackFont = fallback;
        defaultColor = color;
        shadowColor = shadow;
        // A shadow color of -1 means no shadow.
        hasShadow = shadow != -1;
    }

    /**
     * Linear probing from the char code, wrapping at the table end, for at most one full round.
     * With 128 entries, 'A' starts at 65 and moves to 66 if 65 is taken.
     */
    private void putGlyph(char charCode, int slot) {
        int mask = glyphTable.length - 1;
        int probe = charCode;
        int retries = mask;

        while (retries >= 0) {
            probe &= mask;
            if (glyphTable[probe] == 0) {
                glyphTable[probe] = charCode << 16 | slot;
                break;
            }
            probe++;
            retries--;
        }
    }

    /**
     * Stops at the first empty entry, since stored chars are never past a gap in their probe
     * chain. Returns the slot in the low 16 bits, or -1 when the char is absent.
     */
    private int findGlyph(char charCode) {
        int mask = glyphTable.length - 1;
        int slot = charCode;
        int retries = mask;

        while (retries >= 0) {
            int val = glyphTable[slot & mask];
            if (val >>> 16 == charCode) {
                return 65535 & val;
            }
            if (val == 0)
                break;
            slot++;
            retries--;
        }

        return -1;
    }

    public final int getHeight() {
        if (texture != null) {
            return ascent + descent;
        }

        // The one-pixel shadow outline adds 2 pixels, here and in stringWidth.
        return fallbackFont.getHeight() + (hasShadow ? 2 : 0);
    }

    /**
     * Unknown chars are drawn as the space glyph; -1 comes back only when space is missing too.
     */
    final int glyphIndex(char charCode) {
        int fontGlyph = findGlyph(charCode);
        return fontGlyph == -1 ? findGlyph(' ') : fontGlyph;
    }

    /**
     * Sums advance plus spacing for each char. A negative spacing is added back once: two glyphs
     * of advance 6 with spacing -1 give 10 + 1 = 11.
     */
    public final int stringWidth(String text) {
        if (texture != null) {
            int total = 0;

            for (int i = text.length(); --i >= 0; ) {
                int idx = glyphIndex(text.charAt(i));
                total += (glyphAdvances[idx] + letterSpacing);
            }

            if (letterSpacing < 0) {
                total -= letterSpacing;
            }

            return total;
        }

        return (hasShadow ? 2 : 0) + fallbackFont.stringWidth(text);
    }

    public final void drawString(Graphics g, String str, int x, int y, int anchor) {
        if (texture != null) {
            // Anchor bit 1 centres the text on x and bit 8 right-aligns it. Bit 16 moves y down by
            // ascent and bit 32 moves it up by descent. With bit 2, the method returns after these
            // shifts without drawing.
            if ((anchor & 1) != 0)
                x -= stringWidth(str) >> 1;
            else if ((anchor & 8) != 0)
                x -= stringWidth(str);

            if ((anchor & 16) != 0)
                y += ascent;
            else if ((anchor & 32) != 0)
                y -= this.descent;

            if ((anchor & 2) != 0)
                return;

            int cX = g.getClipX();
            int cY = g.getClipY();
            int cW = g.getClipWidth();
            int cH = g.getClipHeight();
            int n = str.length();

            for (int i = 0; i < n; i++) {
                char c = str.charAt(i);
                int glyphIdx = glyphIndex(c);
                byte ga = glyphAdvances[glyphIdx];

                if (c != ' ') {
                    byte gt = glyphTops[glyphIdx];
                    byte gh = glyphHeights[glyphIdx];
                    short gx = glyphX[glyphIdx];

                    // The clip becomes the saved clip intersected with the glyph's cell, from x to
                    // x + advance and from y - top to y - top + height. Its size is clamped at
                    // zero so that an empty overlap stays empty.
                    int cL = Math.max(cX, x);
                    int cT = Math.max(cY, y - gt);
                    int cRb = Math.max(cL, Math.min(cX + cW, x + ga));
                    int cBb = Math.max(cT, Math.min(cY + cH, y - gt + gh));
                    g.setClip(cL, cT, cRb - cL, cBb - cT);

                    // The whole atlas is drawn, shifted so that this glyph's cell lands at the pen
                    // position; the clip leaves only that glyph visible.
                    g.drawImage(texture, x - gx, y - glyphY[glyphIdx] - gt, 20);
                }

                // Spaces are not drawn but still move the pen.
                x += (letterSpacing + ga);
            }

            // Puts back the clip that was in place before drawing.
            g.setClip(cX, cY, cW, cH);
        } else {
            g.setFont(fallbackFont);
            int oldColor = g.getColor();

            if (hasShadow) {
                // The one-pixel shadow shifts x and y by one away from the anchored edge so that
                // the outline stays within the anchored box. Four offset copies in shadowColor
                // then frame the text drawn in defaultColor.
                if ((anchor & 4) != 0) {
                    x++;
                } else if ((anchor & 8) != 0) {
                    x--;
                }

                if ((anchor & 16) != 0) {
                    y++;
                } else if ((anchor & 32) != 0) {
                    y--;
                }

                g.setColor(shadowColor);
                g.drawString(str, x, y - 1, anchor);
                g.drawString(str, x - 1, y, anchor);
                g.drawString(str, x + 1, y, anchor);
                g.drawString(str, x, y + 1, anchor);
            }

            g.setColor(defaultColor);
            g.drawString(str, x, y, anchor);
            g.setColor(oldColor);
        }
    }
}
