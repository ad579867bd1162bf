/*
 * Fixed-point helpers and a number renderer that share static tables. initTables must run before
 * angleOf, which uses sqrtTable and asinTable to turn a vector into a fraction of a turn.
 * initWaveTable must run before sineAt and negCosineAt, and it also seeds the 48-bit generator
 * behind nextRandomBelow and randomBetween. drawNumber first measures, then draws, frames of an
 * Animation2 picked by digit value, and reuses decimal strings from a small cache.
 */
package game2;

import platform.ui.graphics.Graphics;

public final class NumberRenderer {
  /**
   * Boundary in angleOf between reading the table by x and by y; it also sets the spacing of
   * asinTable's inputs.
   */
  private static final int sqrtHalf = FixedMath.fixedDivide(289628160, 409600000);
  private static final int twoPi = FixedMath.fixedDivide(257355776, 40960000);
  /**
   * Multiplier for angleOf's turn fraction and divisor for sine's input.
   */
  private static int unitScale = 1048576;
  private static short[] sqrtTable;
  private static int[] asinTable;
  /**
   * Generator state shared by nextRandomBelow and randomBetween; set from the clock in
   * initWaveTable.
   */
  private static long seed;
  private static short[] waveTable = null;
  private static String[] cachedStrings;
  private static int[] cachedKeys;
  /**
   * Length of cachedKeys and cachedStrings, which drawNumber allocates lazily.
   */
  private static int cacheSize = 10;
  private static String[] digitStrings;
  private static boolean cacheHit;
  private static int plusGlyph = 11;
  private static int minusGlyph = 11;
  private static int suffixGlyphS = 12;
  private static int suffixGlyphP = 13;
  private static int suffixGlyphX = 10;

  /**
   * Rescales value by unitScale and shifts it before Trig.sin, then shifts the result; the exact
   * scaling follows from FixedMath.
   */
  public static final int sine(int value) {
    int angle = FixedMath.fixedMultiply(value, 1048576);
    angle = FixedMath.fixedDivide(angle, unitScale);
    angle = FixedMath.fixedShift(angle, -4);
    int result = Trig.sin(angle);
    result = FixedMath.fixedShift(result, -3);
    return result;
  }

  // Takes the table-based integer square root of x*x + y*y, normalizes (x, y) by it
  // and maps the result through the arcsine table to an angle per quadrant.
  public static final int angleOf(int x, int y) {
    // Squared length; a negative sum from overflow gives size 0 and a result of 0.
    int sq = FixedMath.fixedMultiply(x, x) + FixedMath.fixedMultiply(y, y);
    int approx = 0;
    int size;
    if (sq < 0) {
      size = 0;
    } else if (sq < 65536) {
      // Each band shifts sq so the sqrtTable index stays in 0..255 and rescales the root to match.
      // Example: sq = 100 reads sqrtTable[100] = 160, and 160 >> 4 gives 10.
      if (sq >= 256) {
        if (sq >= 4096) {
          if (sq >= 16384) {
            approx = 1 + sqrtTable[sq >> 8];
          } else {
            approx = 1 + (sqrtTable[sq >> 6] >> 1);
          }
        } else if (sq >= 1024) {
          approx = 1 + (sqrtTable[sq >> 4] >> 2);
        } else {
          approx = 1 + (sqrtTable[sq >> 2] >> 3);
        }
        // Example: sq = 300 reads sqrtTable[75] = 138, 138 >> 3 is 17, plus 1 gives 18; since 324
        // > 300 it drops to 17, the floor root.
        if (approx * approx > sq) {
          approx--;
        }
      } else {
        approx = sqrtTable[sq] >> 4;
      }
      size = approx << 6;
    } else if (sq < 16777216) {
      if (sq >= 1048576) {
        if (sq >= 4194304) {
          approx = sqrtTable[sq >> 16] << 4;
        } else {
          approx = sqrtTable[sq >> 14] << 3;
        }
      } else if (sq >= 262144) {
        approx = sqrtTable[sq >> 12] << 2;
      } else {
        approx = sqrtTable[sq >> 10] << 1;
      }
      // Newton step from the table estimate; the larger bands start from a coarser estimate and
      // take two steps. The decrement keeps approx at the floor root.
      approx = (sq / approx + 1 + approx) >> 1;
      if (approx * approx > sq) {
        approx--;
      }
      size = approx << 6;
    } else if (sq < 268435456) {
      if (sq >= 67108864) {
        approx = sqrtTable[sq >> 20] << 6;
      } else {
        approx = sqrtTable[sq >> 18] << 5;
      }
      approx = (sq / approx + 1 + approx) >> 1;
      approx = (sq / approx + 1 + approx) >> 1;
      if (approx * approx > sq) {
        approx--;
      }
      size = approx << 6;
    } else if (sq < 1073741824) {
      approx = sqrtTable[sq >> 22] << 7;
      approx = (sq / approx + 1 + approx) >> 1;
      approx = (sq / approx + 1 + approx) >> 1;
      if (approx * approx > sq) {
        approx--;
      }
      size = approx << 6;
    } else {
      approx = sqrtTable[sq >> 24] << 8;
      approx = (sq / approx + 1 + approx) >> 1;
      approx = (sq / approx + 1 + approx) >> 1;
      if (approx * approx > sq) {
        approx--;
      }
      size = approx << 6;
    }
    int result = 0;
    if (size != 0) {
      // Rotates the point into the quadrant where x and y are both non-negative, recording a
      // quarter, a half or three quarters as the base offset.
      int offset = 0;
      int scaledX = FixedMath.fixedDivide(x, size);
      int scaledY = FixedMath.fixedDivide(y, size);
      if (scaledX >= 0) {
        if (scaledY < 0) {
          offset = FixedMath.fixedRatio(25, 100);
          int temp = scaledX;
          scaledX = -scaledY;
          scaledY = temp;
        }
      } else if (scaledY < 0) {
        offset = FixedMath.fixedRatio(5, 10);
        scaledX = -scaledX;
        scaledY = -scaledY;
      } else {
        offset = FixedMath.fixedRatio(75, 100);
        int temp = -scaledX;
        scaledX = scaledY;
        scaledY = temp;
      }
      int tableValue;
      // Past sqrtHalf, the angle is taken from y as the complement of a quarter turn. This keeps
      // the table index inside its accurate range.
      if (scaledX > sqrtHalf) {
        // 128/sqrtHalf maps scaled values from 0 to sqrtHalf onto indices 0 to 128; 128 is clamped
        // to 127, and a negative product leaves index 0.
        int index = FixedMath.fixedDivide(128, sqrtHalf);
        int mapped = FixedMath.fixedMultiply(scaledY, index);
        if (mapped >= 0) {
          result = mapped;
        }
        if (result >= 128) {
          result = 127;
        }
        index = result;
        offset = offset + (FixedMath.fixedRatio(25, 100) - asinTable[index]);
      } else {
        int index = FixedMath.fixedDivide(128, sqrtHalf);
        int mapped = FixedMath.fixedMultiply(scaledX, index);
        if (mapped >= 0) {
          result = mapped;
        }
        if (result < 128) {
          tableValue = result;
        } else {
          tableValue = 127;
        }
        offset = offset + asinTable[tableValue];
      }
      // The base offset plus the table value is a fraction of a turn, scaled here by unitScale.
      result = FixedMath.fixedMultiply(offset, unitScale);
    }
    return result;
  }

  /**
   * t, t2 and t3 share a scale of 256. With all three at 0 the result is p1; with all at 256 the
   * terms sum to 512 * p2, which halves and shifts to p2.
   */
  public static int cubicInterpolate(int p0, int p1, int p2, int p3, int t, int t2, int t3) {
    int result = (p1 << 1) << 8;
    result += (-p0 + p2) * t;
    result += ((p0 << 1) - (p1 * 5) + (p2 << 2) - p3) * t2;
    result += (-p0 + (p1 * 3) - (p2 * 3) + p3) * t3;
    return (result / 2) >> 8;
  }

  public static int drawNumber(Graphics g, Animation2 anim, int number, char type, boolean signed,
      int x, int y, int anchor) {
    int result = -1;
    // Caches are allocated on first use and then kept for later calls.
    if (cachedStrings == null) {
      cachedStrings = new String[cacheSize];
    }
    if (cachedKeys == null) {
      cachedKeys = new int[cacheSize];
    }
    if (digitStrings == null) {
      digitStrings = new String[61];
      for (int i = 0; i < digitStrings.length; i++) {
        digitStrings[i] = Integer.toString(i);
      }
    }

    cacheHit = false;
    int absNumber = Math.abs(number);
    String text = cachedStrings[0];

    // Values 0 to 60 use prebuilt strings; larger ones go through a 10-entry cache kept most
    // recent first. A miss shifts every entry down one slot, dropping the last, and stores the new
    // string at slot 0.
    if (absNumber < digitStrings.length) {
      text = digitStrings[absNumber];
    } else {
      for (int i = 0; i < cacheSize && !cacheHit; i++) {
        if (cachedKeys[i] == absNumber) {
          text = cachedStrings[i];
          cacheHit = true;
        }
      }
      if (!cacheHit) {
        text = Integer.toString(absNumber);
        for (int i = cacheSize - 1; i > 0; i--) {
          cachedKeys[i] = cachedKeys[i - 1];
          cachedStrings[i] = cachedStrings[i - 1];
        }
        cachedKeys[0] = absNumber;
        cachedStrings[0] = text;
      }
    }

    int totalWidth = 0;
    int length = text.length();
    // Measures first: restart selects glyph number char - 48, which is the digit's value, and the
    // width of its first frame adds to the total.
    while (--length >= 0) {
      anim.restart(text.charAt(length) - 48);
      totalWidth += anim.getFrame(0).width;
    }

    if (type == 'x') {
      anim.restart(suffixGlyphX);
      totalWidth += anim.getFrame(0).width;
    } else if (type == 's') {
      anim.restart(suffixGlyphS);
      totalWidth += anim.getFrame(0).width;
    } else if (type == 'p') {
      anim.restart(suffixGlyphP);
      totalWidth += anim.getFrame(0).width;
    }

    if (signed) {
      if (number >= 0) {
        anim.restart(plusGlyph);
      } else {
        anim.restart(minusGlyph);
      }
      totalWidth += anim.getFrame(0).width;
    }

    // Bit 1 centers and bit 8 right-aligns; for example, totalWidth 30 centered at x = 100 starts
    // at 85. Only right alignment sets result, so the return value is then the left edge, and
    // otherwise the x after the last glyph.
    if ((anchor & 1) != 0) {
      x -= totalWidth >> 1;
    } else if ((anchor & 8) != 0) {
      x -= totalWidth;
      result = x;
    }

    // Bit 16 moves y down by the full glyph height and bit 2 by half; bit 16 is checked first.
    if ((anchor & 16) != 0) {
      y += anim.getHeight();
    } else if ((anchor & 2) != 0) {
      y += anim.getHeight() >> 1;
    }

    if (signed) {
      if (number >= 0) {
        anim.restart(plusGlyph);
      } else {
        anim.restart(minusGlyph);
      }
      anim.render(g, x, y);
      x += anim.getFrame(0).width;
    }

    int value = Math.abs(number);
    // divisor becomes the largest power of ten not above value, so digits come out left to right:
    // 305 gives 100, then digits 3, 0, 5. A value of 0 keeps divisor 1 and draws a single 0.
    int divisor = 1;
    while (divisor * 10 <= value) {
      divisor *= 10;
    }

    while (divisor != 0) {
      int digit = value / divisor;
      anim.restart(digit);
      int width = anim.getFrame(0).width;
      anim.render(g, x, y);
      value -= digit * divisor;
      divisor /= 10;
      x += width;
    }

    // Type 32, a space, skips the suffix. Only glyph numbers above 9 are drawn, so a type other
    // than x, s or p, which leaves the last digit glyph selected, draws nothing here.
    if (type != 32) {
      if (type == 'x') {
        anim.restart(suffixGlyphX);
      } else if (type == 's') {
        anim.restart(suffixGlyphS);
      } else if (type == 'p') {
        anim.restart(suffixGlyphP);
      }
      if (anim.getCurrentFrame() > 9) {
        anim.render(g, x, y);
        x += anim.getFrame(0).width;
      }
    }

    return result != -1 ? result : x;
  }

  // Builds the arcsine series table and the 8-bit square root table.
  public static final void initTables() {
    // Each entry sums the first four terms of the arcsine series, x + x^3/6 + 3x^5/40 + 15x^7/336,
    // at an input that grows with i in proportion to sqrtHalf, then divides by twoPi.
    asinTable = new int[128];
    int[] table = asinTable;
    for (int i = 0; i < 128; i++) {
      int scaled = FixedMath.fixedDivide(FixedMath.fixedMultiply(sqrtHalf, i << 12), 524288);
      int sq = FixedMath.fixedMultiply(scaled, scaled);
      int cube = FixedMath.fixedMultiply(sq, scaled);
      int quad = FixedMath.fixedMultiply(cube, sq);
      int quint = FixedMath.fixedMultiply(quad, sq);
      int c1 = FixedMath.fixedRatio(1, 6);
      int c2 = FixedMath.fixedRatio(3, 40);
      int c3 = FixedMath.fixedRatio(15, 336);
      int result = scaled + FixedMath.fixedMultiply(c1, cube) + FixedMath.fixedMultiply(c2, quad) + FixedMath.fixedMultiply(c3, quint);
      table[i] = FixedMath.fixedDivide(result, twoPi);
    }

    // Entry i is the floor square root of i * 256, found bit by bit from 256 down; bit 256 always
    // clears, so entries stay in 0..255. Example: i = 100 gives 160.
    sqrtTable = new short[256];
    for (int i = 0; i < 256; i++) {
      int input = i << 8;
      int result = 0;
      for (int bit = 256; bit != 0; bit >>= 1) {
        result ^= bit;
        if (result * result > input) {
          result ^= bit;
        }
      }
      sqrtTable[i] = (short) result;
    }
  }

  public static final int sineAt(int idx) {
    // The mask wraps any index, including negative ones, into 0..255. For example, -1 reads entry
    // 255. initWaveTable must have run first.
    return waveTable[idx & 255];
  }

  /**
   * Both ends are inclusive: (3, 5) draws below 3 and adds 3, giving 3, 4 or 5.
   */
  public static final int randomBetween(int min, int max) {
    return nextRandomBelow(max - min + 1) + min;
  }

  public static void initWaveTable() {
    int velocity = 1024;
    // The seed is scrambled and masked to 48 bits as java.util.Random does; it is reset on every
    // call, while the table is built only once.
    seed = (System.currentTimeMillis() ^ 25214903917L) & 281474976710655L;
    if (waveTable == null) {
      waveTable = new short[256];
      int value = 0;
      // Values follow a discrete oscillator driven by the velocity term.
      // This traces roughly one period of a sine wave peaking near 1024 at entry 64.
      for (int i = 0; i < 256; i++) {
        // Example: the first entries are 0, 25 and 50, since (25 * 25) >> 10 is 0 and velocity
        // stays 1024.
        waveTable[i] = (short) value;
        velocity -= (value * 25) >> 10;
        value += ((velocity * 25) >> 10);
      }
    }
  }

  /**
   * Reads 64 entries, a quarter of the table, earlier: value 64 reads entry 0, and value 0 wraps
   * to entry 192.
   */
  public static final int negCosineAt(int value) {
    return sineAt(value - 64);
  }

  public static final int nextRandomBelow(int max) {
    // Same multiplier, increment and 48-bit mask as java.util.Random; bits 16 to 39 form a 24-bit
    // value reduced modulo max, so max must be positive, and 0 throws ArithmeticException.
    seed = seed * 25214903917L + 11L & 281474976710655L;
    return ((int) (seed >>> 16) & 16777215) % max;
  }

  /**
   * Scales by 256 before dividing: 10 gives 2560 / 20 = 128.
   */
  public static int fixedDivideTwenty(int value) {
    return (value << 8) / 20;
  }
}
