/*
 * Draws canvases and vector shapes onto a platform Graphics under one transform held in a 13-int
 * state array. paint draws a canvas directly when the state is neutral. Otherwise it builds pixel
 * stages (read and flip, tint, rotate or scale, box blur), caches them on the canvas, and rebuilds
 * only what changed since the canvas snapshot. blitClipped then clips the result and draws or
 * blends it. The fill and draw methods apply the same scale, rotation and position to shapes. save
 * and restore keep parallel stacks of state, Graphics and target. Scratch arrays are static and
 * shared by all instances.
 */
package game2;

import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;
import java.util.Vector;

/**
 * Position and colour live in the state array, so save and restore carry them with the transform,
 * and paint copies the whole array into each canvas it draws.
 */
public final class Sprite {

    // 0 tint, 1 flags, 2 rotation, 3/4 scale, 5 change counter, 6 flip flags,
    // 7/8 position, 9 blend mode, 10/11 blur radius, 12 color
    private int[]     state                = new int[13];
    /**
     * Every draw goes to this Graphics; setGraphics, setTarget and restore replace it, and it is
     * null until one of them runs.
     */
    private Graphics         g;
    /**
     * The canvas whose pixels are read back for additive or subtractive blending; only setTarget
     * and restore give it a value.
     */
    private Canvas    target;
    /**
     * Rotated corner x values in 16.16 pixels, relative to the sprite centre; computeCorners fills
     * them, and paint allocates them on the first rotated draw.
     */
    private int[]    vertexX;
    private int[]    vertexY;
    /**
     * The top-left cell of the rotated grid relative to the sprite centre; paint uses it to map
     * grid cells back into the source.
     */
    private int     originY;
    private int     originX;
    /**
     * Size of the rotated output grid, at least 1 by 1, which sizes stage 2 of the canvas.
     */
    private int     gridHeight;
    private int     gridWidth;
    /**
     * Spare 13-int arrays returned by restore, which save takes from the front before it
     * allocates.
     */
    private Vector   statePool;
    /**
     * targetStack, graphicsStack and stateStack grow and shrink together, one entry per unmatched
     * save.
     */
    private Vector   targetStack;
    private Vector   graphicsStack;
    private Vector   stateStack;
    /**
     * Size of the canvas being painted; after a quarter-turn flip the two values are swapped to
     * match the turned pixels.
     */
    private int     height;
    private int     width;
    /**
     * Per-edge polygon tables indexed by edge number: top y, bottom y, x in 16.16 at the current
     * scanline, and x step per scanline.
     */
    private static int[]    rasterTop;
    private static int[]    rasterBottom;
    private static int[]    rasterX;
    private static int[]    rasterStep;
    /**
     * For each slot of the sorted active edge list, the span end drawn on the previous scanline;
     * Integer.MAX_VALUE means none yet.
     */
    private static int[]    textureMask;
    /**
     * activeEdges lists the edges crossing the current scanline, and bandEdges the sorted distinct
     * y values where an edge starts or ends.
     */
    private static int[]    activeEdges;
    private static int[]    bandEdges;
    /**
     * Points produced by fillCurvedPolygon as x, y pairs; the array only grows.
     */
    private static int[]    curvePoints;
    /**
     * Transformed polygon points for this instance, grown when a larger polygon arrives.
     */
    private int[]    pointX                   = null;
    private int[]    pointY                   = null;

    /**
     * MODE_NORMAL draws with the platform's alpha blending and MODE_ADD adds to the frame; any
     * other non-zero mode subtracts from it.
     */
    private static final int  MODE_NORMAL  = 0,
            MODE_ADD = 1;

    /**
     * Bits that may be combined; paint applies the mirrors first, then FLIP_180, then a quarter
     * turn, and FLIP_180 wins over both quarter turns.
     */
    private static final int  FLIP_HORIZONTAL = 1, FLIP_VERTICAL = 2, FLIP_90_CW = 4, FLIP_180 = 8, FLIP_90_CCW = 16;

    /**
     * Bits of state[1]: FORCEBILINEAR makes rotation and scaling sample bilinearly, and
     * FLAG_LINEAR gives antialiased lines and polygons with faded edges.
     */
    private static final int  FORCEBILINEAR = 1, FLAG_LINEAR = 2;

    /**
     * Four static scratch slots: 0 holds the quarter-turn copy, polygon texture and fillRect
     * pixels; 1 the compact blit copy; 2 the blend readback; 3 the antialiased line.
     */
    private static int[] buffers[];

    /**
     * Cubic Bezier point in Q15 with t from 0 to 32768, weighting a, b, c and d by (1−t)³,
     * 3t(1−t)², 3t²(1−t) and t³. Example: t = 16384 gives weights 4096, 12288, 12288 and 4096,
     * which sum to 32768, so the result is a/8 + 3b/8 + 3c/8 + d/8.
     */
    private static int cubicInterpolate(final int a, final int b, final int c, final int d, final int t) {
        final int it = 32768 - t;
        final int it2 = it * it >> 15;
        final int t2 = t * t >> 15;
        return (it * (t2 * 3) >> 15) * c + ((it2 * (t * 3) >> 15) * b + (it2 * it >> 15) * a) + (t2 * t >> 15) * d >> 15;
    }

    static{
        // Only the slot table is made here; ensureBuffer creates each array the first time it is
        // needed.
        buffers = new int[4][];

    }

    /**
     * Builds the four corners of the sprite, scaled (1024 = 1.0) and rotated by angle, and their
     * bounding grid. The corners span ±LX·SX/1024, twice the half-size; with Q15 sine and cosine
     * as fillPolygon uses them, the >> 16 below leaves half-size pixel offsets. Example: width
     * 10, scale 1024, cos 32768 gives corners −5 and 5, so gridWidth = 6 − (−5) = 11.
     */
    private void computeCorners(final int angle, final int SX, final int SY) {

        final int sin = Trig.sin(angle), cos = Trig.cos(angle);

        final int LX = this.width, LY = this.height;
        final int xd1 = -LX * SX >> 10, xd2 = ((LX << 1) * SX >> 10) + xd1, yd1 = -LY * SY >> 10, yd2 = ((LY << 1) * SY >> 10) + yd1;

        // Before rotation the corners run top-left, top-right, bottom-right, bottom-left; each is
        // turned about the sprite centre.
        vertexX[0] = xd1 * cos - yd1 * sin;
        vertexY[0] = yd1 * cos + xd1 * sin;
        vertexX[1] = xd2 * cos - yd1 * sin;
        vertexY[1] = yd1 * cos + xd2 * sin;
        vertexX[2] = xd2 * cos - yd2 * sin;
        vertexY[2] = xd2 * sin + yd2 * cos;
        vertexX[3] = xd1 * cos - yd2 * sin;
        vertexY[3] = sin * xd1 + cos * yd2;

        int i = 4;
        // Bounding box of the four rotated corners, still in 16.16.
        int maxX = Integer.MIN_VALUE, minX = Integer.MAX_VALUE, maxY = Integer.MIN_VALUE, minY = Integer.MAX_VALUE;
        while (--i >= 0) {
            if (vertexX[i] > maxX) {
                maxX = vertexX[i];
            }
            if (vertexX[i] < minX) {
                minX = vertexX[i];
            }
            if (vertexY[i] > maxY) {
                maxY = vertexY[i];
            }
            if (vertexY[i] < minY) {
                minY = vertexY[i];
            }
        }

        // The arithmetic shift rounds toward minus infinity, so negative corners also land on the
        // pixel that contains them.
        minX >>= 16;
        minY >>= 16;
        maxY >>= 16;
        maxX >>= 16;
        // Adding one makes the maximum pixel part of the grid, so a box from −5 to 5 spans 11
        // cells.
        maxY++;
        maxX++;
        gridWidth = maxX - minX;
        // A degenerate axis is raised to one cell, so stage buffers and row loops always have at
        // least one cell to work on.
        if (gridWidth == 0) {
            gridWidth = 1;
        }
        gridHeight = maxY - minY;
        if (gridHeight == 0) {
            gridHeight = 1;
        }
        originX = minX;
        originY = minY;
    }

    /**
     * Reallocates only when the slot is empty or too small, so old contents are lost on growth and
     * kept otherwise; the array never shrinks. With grow, 20% is added: size 100 gives 120.
     */
    private static void ensureBuffer(final int index, final int size, final boolean grow, final int[][] buffers) {
        if ((buffers[index] == null) || (size > buffers[index].length)) {
            buffers[index] = new int[grow ? ((size * 120) / 100) : size];
        }
    }

    public final void setColor(final int rgb) {
        // The alpha byte is forced to opaque: 0x336699 becomes 0xFF336699.
        setArgbColor(rgb | 0xFF000000);
    }

    /**
     * The previous value from g.getColor() is put back after the area is drawn with the transparent key.
     */
    public static void fillBackground(final Canvas canvas, final int w, final int h) {
        final Graphics g = canvas.graphics;
        final int color = g.getColor();
        // getTransparentKey reads the magenta key back from an image, so the fill uses the value
        // the platform stores, which paint compares against when it rereads pixels.
        g.setColor(getTransparentKey());
        g.fillRect(0, 0, w, h);
        g.setColor(color);
    }

    /**
     * Draws a w×h ARGB block at (x, y) cut to the box clipLx..clipHx, clipLy..clipHy, whose low
     * corner is clamped at zero. srcX and srcY become the offset of the first visible pixel in
     * the source, dstX and dstY its target corner. Nothing is drawn when w or h is not positive or
     * the block misses the box.
     */
    private void blitClipped(int[] array, int x, int y, int w, int h) {
        if ((w > 0) && (h > 0)) {
            final int clipLx = g.getClipX();
            final int clipHx = clipLx + g.getClipWidth();
            if (clipHx > 0) {
                final int clipLy = g.getClipY();
                final int clipHy = clipLy + g.getClipHeight();
                if (clipHy > 0) {
                    // The destination corner starts as the clip corner clamped to zero and is
                    // moved to the block corner when the block lies further in.
                    int dstX = clipLx, dstY = clipLy;
                    if (dstY < 0) {
                        dstY = 0;
                    }
                    if (dstX < 0) {
                        dstX = 0;
                    }
                    // Rejects blocks that lie fully right of, below, left of or above the clip
                    // box.
                    if ((x < clipHx) && (y < clipHy) && (x + w > dstX) && (y + h > dstY)) {
                        int srcX, dstW;
                        int srcY, dstH;

                        srcX = 0;
                        srcY = 0;

                        // Trims at the right clip edge: x 90, w 20 and clipHx 100 give dstW 10.
                        if (x + w > clipHx) {
                            dstW = w - (x + w - clipHx);
                        }
                        else {
                            dstW = w;
                        }
                        // When the block starts left of the clip, the skipped columns become the
                        // source offset: x −5 with dstX 0 gives srcX 5 and removes 5 from dstW.
                        if (x < dstX) {
                            srcX += dstX - x;
                            dstW -= dstX - x;
                        }
                        else {
                            dstX = x;
                        }

                        if (y + h > clipHy) {
                            dstH = h - (y + h - clipHy);
                        }
                        else {
                            dstH = h;
                        }

                        if (y < dstY) {
                            srcY += dstY - y;
                            dstH -= dstY - y;
                        }
                        else {
                            dstY = y;
                        }

                        // areaH counts visible rows times the full source stride, the span drawRGB
                        // would touch from the first visible pixel.
                        final int areaH = dstH * w;

                        // When that span would run past the end of the array, the visible part is
                        // packed so its stride becomes dstW.
                        if ((srcX + srcY * w + areaH) > array.length) {
                            // Copy the visible part into a compact buffer
                            ensureBuffer(1, dstW * dstH, true, buffers);
                            final int tempPixels[] = buffers[1];

                            // n starts at the first visible source pixel, and areaGap skips the
                            // cut columns at each row end: w 20 and dstW 10 give a gap of 10.
                            int n = srcX + srcY * w;
                            final int areaGap = w - dstW;
                            int px = 0;
                            for (int i = 0; i < dstH; i++, n += areaGap) {
                                int j = 0;
                                while (j < dstW) {
                                    tempPixels[px] = array[n];
                                    j++;
                                    px++;
                                    n++;
                                }
                            }

                            // After packing, the first visible pixel is at offset 0 with stride
                            // dstW, so the draw below reads it directly.
                            srcX = 0;
                            srcY = 0;
                            w = dstW;
                            array = tempPixels;
                        }

                        if (state[9] == MODE_NORMAL) {
                            // processAlpha true lets the platform blend the ARGB pixels over the
                            // frame.
                            g.drawRGB(array, srcX + (w * srcY), w, dstX, dstY, dstW, dstH, true);
                        }
                        else if (target != null) {
                            // The frame pixels are read into buffers[2], blended with the source
                            // in place and passed back to g. This needs target, which only
                            // setTarget sets; with no frame canvas a non-zero mode draws nothing.
                            ensureBuffer(2, w * h, true, buffers);
                            final int bufferPixels[] = buffers[2];
                            target.readPixels(bufferPixels, srcX + (w * srcY), w, dstX, dstY, dstW, dstH);
                            int i;
                            int alpha;
                            int red;
                            int green;
                            int blue;
                            // Additive: each source channel is scaled by its alpha over 256 and
                            // added to the frame, clamped at 255. Example: frame red 0x80 and
                            // source red 0xFF at alpha 255 give 0x80 + 0xFE, clamped to 0xFF.
                            if (state[9] == MODE_ADD) {
                                i = w * h;
                                while (--i >= 0) {
                                    final int a = bufferPixels[i], b = array[i];
                                    alpha = b >>> 24;
                                    // Red and blue are scaled in one multiply because the zero
                                    // byte between them takes the carry, and the masks below pick
                                    // out each channel.
                                    final int rb = ((b & 0xFF00FF) * alpha) >> 8;
                                    red = a & 0xFF0000;
                                    final int t0 = (red + (rb & 0xFF0000));
                                    if (t0 > 0xFF0000) {
                                        red = 0xFF0000;
                                    } else {
                                        red = t0;
                                    }

                                    green = a & 0xFF00;
                                    final int t1 = (green + ((((b & 0xFF00) * alpha) >> 8) & 0xFF00));
                                    if (t1 > 0xFF00) {
                                        green = 0xFF00;
                                    } else {
                                        green = t1;
                                    }

                                    blue = a & 0xFF;
                                    final int t2 = (blue + (rb & 0xFF));
                                    if (t2 > 0xFF) {
                                        blue = 0xFF;
                                    } else {
                                        blue = t2;
                                    }

                                    // The result has no alpha bits, and it is drawn below with
                                    // processAlpha false so the platform ignores them.
                                    bufferPixels[i] = red | green | blue;
                                }
                            }
                            else {

                                // Any mode other than MODE_NORMAL and MODE_ADD subtracts the
                                // alpha-scaled source from the frame, clamped at zero per channel.
                                i = w * h;
                                while (--i >= 0) {
                                    final int a = bufferPixels[i], b = array[i];
                                    alpha = b >>> 24;
                                    final int rb = ((b & 0xFF00FF) * alpha) >> 8;

                                    red = a & 0xFF0000;
                                    final int t0 = (red - (rb & 0xFF0000));
                                    if (t0 < 0) {
                                        red = 0;
                                    } else {
                                        red = t0;
                                    }

                                    green = a & 0xFF00;
                                    final int t1 = (green - ((((b & 0xFF00) * alpha) >> 8) & 0xFF00));
                                    if (t1 < 0) {
                                        green = 0;
                                    } else {
                                        green = t1;
                                    }

                                    blue = a & 0xFF;
                                    final int t2 = (blue - (rb & 0xFF));
                                    if (t2 < 0) {
                                        blue = 0;
                                    } else {
                                        blue = t2;
                                    }

                                    bufferPixels[i] = red | green | blue;
                                }
                            }

                            g.drawRGB(bufferPixels, srcX + srcY * w, w, dstX, dstY, dstW, dstH, false);
                        }
                    }
                }
            }
        }

    }

    /**
     * ORs an alpha ramp with the colour into counts cells. One cell gets alpha 0x80. Otherwise
     * step is 0xffff/(counts + 1), rising from one step when dir is true and falling from 0xffff −
     * step when false. Example: counts 3 and dir true give alphas 63, 127 and 191. Cells must
     * start clear of alpha, since OR only adds bits.
     */
    private static void fillGradientSpan(final int[] buffer, int offset, int counts, final int color, final boolean dir) {
        final int baseColor = color & 0xFFFFFF;
        if (counts == 1) {
            buffer[offset] |= 0x80000000 | baseColor;
        }
        else {
            int step = (0xffff) / (counts + 1);
            final int end = counts + offset;
            int currentAlpha;

            if (dir == false) {
                step = -step;
                currentAlpha = 0xffff;
            } else {
                currentAlpha = 0;
            }

            currentAlpha += step;
            for (int i = offset; i < end; i++) {
                buffer[i] |= (currentAlpha >> 8) << 24 | baseColor;
                currentAlpha += step;
            }

        }
    }

    private int[] selectBuffer(final int buffers[][]) {
        // A neutral tint means stage 1 was never filled, so the next stage reads the flipped
        // source in stage 0.
        return (state[0] == 0xFF808080) ? buffers[0] : buffers[1];
    }

    /**
     * x and y are 24.8 fixed point: the integer part picks the top-left texel and the low 8 bits
     * weight the 2×2 block. Texels past the right or bottom edge take a neighbour's colour with
     * alpha 0, so borders fade out. Index −1 on either axis stands for the half pixel before the
     * source. Example: x 0x180 samples halfway between columns 1 and 2.
     */
    private static int sampleBilinear(final int[] buffer, final int x, final int y, final int w, final int h) {
        final int xi = x >> 8;
        final int yi = y >> 8;
        final int offset = yi * w + xi;

        int c00;
        int c10;
        int c11;
        int c01;

        // Both indices are inside the source: the right and lower neighbours are read when they
        // exist.
        if ((xi != -1) && (yi != -1)) {
            c00 = buffer[offset];
            if (xi < (w - 1)) {
                c10 = buffer[offset + 1];
            }
            else {
                c10 = c00 & 0xFFFFFF;
            }
            c11 = c10 & 0xFFFFFF;
            c01 = c00 & 0xFFFFFF;
            if (yi < (h - 1)) {
                final int filler = offset + w;
                if (xi < (w - 1)) {
                    c11 = buffer[filler + 1];
                }
                c01 = buffer[filler];
            }
        }
        else if (xi == -1) {
            final int filler = offset + 1;
            if (yi == -1) {
                c11 = buffer[filler + w];
                c01 = c11 & 0xFFFFFF;
                c10 = c01;
                c00 = c01;
            }
            else {
                c10 = buffer[filler];
                c00 = c10 & 0xFFFFFF;
                if (yi < (h - 1)) {
                    c11 = buffer[filler + w];
                }
                else {
                    c11 = c00;
                }
                c01 = c11 & 0xFFFFFF;
            }
        }
        else {
            final int filler = offset + w;
            c01 = buffer[filler];
            c00 = c01 & 0xFFFFFF;
            if (xi < (w - 1)) {
                c11 = buffer[filler + 1];
            }
            else {
                c11 = c00;
            }
            c10 = c11 & 0xFFFFFF;
        }

        // Fraction weights 0 to 255; 0 gives the left or top texel exactly.
        final int yf = y & 0xff;
        final int xf = x & 0xff;

        // Interpolate both columns vertically, then the results horizontally
        final int a00 = c00 >>> 24;
        final int aLeft = a00 + (((c01 >>> 24) - a00) * yf >> 8);
        final int a10 = c10 >>> 24;
        final int aRight = a10 + (((c11 >>> 24) - a10) * yf >> 8);

        // Red and blue are interpolated in one int, and the mask drops borrow bits that leak
        // between the two channels.
        final int rb00 = c00 & 0x00FF00FF;
        final int rbLeft = (rb00 + (((c01 & 0x00FF00FF) - rb00) * yf >> 8)) & 0x00FF00FF;
        final int rb10 = c10 & 0x00FF00FF;
        final int rbRight = (rb10 + (((c11 & 0x00FF00FF) - rb10) * yf >> 8)) & 0x00FF00FF;

        final int g00 = c00 & 0x0000FF00;
        final int gLeft = (((c01 & 0x0000FF00) - g00) * yf >> 8) + g00;
        final int g10 = c10 & 0x0000FF00;
        final int gRight = (((c11 & 0x0000FF00) - g10) * yf >> 8) + g10;

        return ((((gRight - gLeft) * xf >> 8) + gLeft) & 0x0000FF00)
                | ((aLeft + ((aRight - aLeft) * xf >> 8)) << 24)
                | ((rbLeft + ((rbRight - rbLeft) * xf >> 8)) & 0x00FF00FF);

    }

    /**
     * Octagonal distance estimate, larger axis plus 106/256 (about 0.41) of the smaller. Example:
     * (3, 4) gives 4 + (318 >> 8) = 5.
     */
    private static int approxDistance(final int x, final int y) {
        if (Math.abs(y) > Math.abs(x)) {
            return ((Math.abs(x) * 106) >> 8) + Math.abs(y);
        }
        else {
            return ((Math.abs(y) * 106) >> 8) + Math.abs(x);
        }
    }

    private boolean hasFlag(final int flag) {
        // True only when every bit of flag is set in state[1].
        return (state[1] & flag) == flag;
    }

    /**
     * A one-pixel image and array used to learn what value the platform stores for the key colour;
     * they are made on first use and kept.
     */
    private static int[]             transparentPixel        = null;
    private static Graphics                 transparentImageG       = null;
    private static Image                 transparentImage        = null;

    private static int getTransparentKey() {
        // The first call paints 0xFFFF00FF into the pixel and reads it back; later calls return
        // the cached value.
        if (transparentPixel == null) {
            if (transparentPixel == null) {
                transparentPixel = new int[1];
                transparentImage = Image.createImage(1, 1);
                transparentImageG = transparentImage.getGraphics();
            }

            final Graphics g = transparentImageG;
            g.setColor(0xFFFF00FF);
            g.fillRect(0, 0, 1, 1);
            final Image i = transparentImage;
            i.getRGB(transparentPixel, 0, 1, 0, 0, 1, 1);
        }
        return transparentPixel[0];
    }

    /**
     * Draws canvas c at (x, y) with the current state and flip flags. An untransformed state takes
     * the direct path; any other rebuilds cached pixels in c.stageBuffers and compares the state with the
     * snapshot in c.stateSnapshot to skip stages whose inputs are unchanged.
     */
    public final void paint(final Canvas c, final int x, final int y, final int flipFlags) {

        // Fast path: neutral tint, unit scale, no rotation, normal mode and blur of at most 1 draw
        // the surface image directly; position, flips and the viewport still apply.
        if ((state[0] == 0xFF808080) && (state[3] == 1024) && (state[4] == 1024) && (state[2] == 0) && (state[9] == MODE_NORMAL)
                && (state[10] <= 1) && (state[11] <= 1)) {
            final Image i = c.surface;
            int x1 = x + state[7];
            int y1 = y + state[8];
            int ClipX = 0;
            int ClipY = 0;
            int ClipW = 0;
            int ClipH = 0;

            // With a viewport, the clip is narrowed to viewWidth by viewHeight at the draw point
            // and put back afterwards; a quarter turn swaps the two sizes.
            final boolean scopeSet = c.hasViewport();
            if (scopeSet) {
                ClipX = g.getClipX();
                ClipY = g.getClipY();
                ClipW = g.getClipWidth();
                ClipH = g.getClipHeight();
                int cw, ch;

                if (((flipFlags & FLIP_90_CW) != 0) || ((flipFlags & FLIP_90_CCW) != 0)) {
                    ch = c.viewWidth;
                    cw = c.viewHeight;
                } else {
                    cw = c.viewWidth;
                    ch = c.viewHeight;
                }

                // These returns happen before the clip is changed, so nothing needs restoring when
                // the view lies outside the clip.
                if (x1 + cw <= ClipX) {
                    return;
                }
                if (y1 + ch <= ClipY) {
                    return;
                }
                if (x1 >= ClipX + ClipW) {
                    return;
                }
                if (y1 >= ClipY + ClipH) {
                    return;
                }
                g.clipRect(x1, y1, cw, ch);
            }

            if (flipFlags == 0) {
                // Anchor 20 is TOP plus LEFT, so (x1, y1) is the image's top-left corner.
                g.drawImage(i, x1, y1, 20);
            } else {
                // FF holds DirectGraphics manipulation values: 8192 mirrors horizontally, 16384
                // vertically, and the rotation in degrees is added. DirectGraphics counts rotation
                // counter-clockwise, so the clockwise quarter turn is 270.
                int FF = 0;
                if ((flipFlags & FLIP_HORIZONTAL) != 0) {
                    FF = 8192;
                }
                if ((flipFlags & FLIP_VERTICAL) != 0) {
                    FF |= 16384;
                }
                if ((flipFlags & FLIP_90_CW) != 0) {
                    FF |= 270;
                } else if ((flipFlags & FLIP_180) != 0) {
                    FF |= 180;
                } else if ((flipFlags & FLIP_90_CCW) != 0) {
                    FF |= 90;
                }
                // With a viewport, a mirrored draw is shifted by i.getWidth() − viewWidth across and
                // i.getHeight() − viewHeight down.
                if (scopeSet) {
                    if ((flipFlags & FLIP_HORIZONTAL) != 0) {
                        x1 -= i.getWidth() - (0 + c.viewWidth);
                    }
                    if ((flipFlags & FLIP_VERTICAL) != 0) {
                        y1 -= i.getHeight() - (0 + c.viewHeight);
                    }
                }
                com.nokia.mid.ui.DirectUtils.getDirectGraphics(g).drawImage(i, x1, y1, FF);
            }

            if (scopeSet) {
               g.setClip(ClipX, ClipY, ClipW, ClipH);
            }
            return;
        }

        // Slow path: stages are rebuilt unless the snapshot matches every slot but the colour.
        boolean shouldGenerate = true;

        final int[] snapshot = c.stateSnapshot;

        // Position, mode and blur count as changes here, so moving a sprite between paints
        // rebuilds the stages from the tint on, though not the source read.
        if (snapshot != null) {
            int counter = 13; // Equal to state.length
            boolean changed = false;
            while (--counter >= 0) {
                // The color does not affect the cached pixels
                if ((counter == 12)) {
                    continue;
                }

                if (snapshot[counter] != state[counter]) {
                    changed = true;
                    break;
                }
            }
            if (!changed) {
                shouldGenerate = false;
            }
        }

        // Slots of c.stageBuffers: 0 source pixels after flips, 1 tinted copy, 2 rotated or scaled
        // result, 3 blurred result, 4 summed-area table.
        int[][] stages = c.stageBuffers;

        // The five stage slots are made lazily for each canvas and kept with it between paints.
        if (stages == null) {
            stages = new int[5][];
            c.stageBuffers = stages;
        }

        width = c.getWidth();
        height = c.getHeight();
        // The source pixels are read again when there is no snapshot, when setTarget has raised the
        // change counter since the last paint, or when the flip flags differ; any of these forces
        // every later stage to run.
        if ((snapshot == null) || (snapshot[5] != 0) || (flipFlags != snapshot[6])) {

            // Stage 0 is sized exactly to the canvas and refilled with its pixels.
            ensureBuffer(0, width * height, false, stages);
            c.readPixels(stages[0], 0, width, 0, 0, width, height);
            // When c.surface.isMutable() holds, pixels equal to the transparent key become 0 so later
            // stages see them as fully transparent.
            if (c.surface.isMutable()) {
                final int[] buffers = stages[0];
                final int GREENKEY = getTransparentKey();

                int i = width * height;
                while (--i >= 0) {
                    if (buffers[i] == GREENKEY) {
                        buffers[i] = 0;
                    }
                }
            }

            // Flips work in place on stage 0.
            int[] pixels = stages[0];
            int w = width;
            int h = height;

            if (flipFlags != 0) {
                final int FF = flipFlags & (FLIP_HORIZONTAL | FLIP_VERTICAL);

                // Both mirrors together equal reversing the whole array: swapping from both ends
                // turns a 2×2 [a b c d] into [d c b a].
                if (FF == (FLIP_HORIZONTAL | FLIP_VERTICAL)) {
                    int I = w * h;
                    int n = 0;
                    int i = I - 1;
                    for (; i >= I >> 1; i--, n++) {
                        final int tmp = pixels[i];
                        pixels[i] = pixels[n];
                        pixels[n] = tmp;
                    }
                } else {
                    if ((flipFlags & FLIP_HORIZONTAL) != 0) {
                        // Horizontal mirror: each row is reversed by swapping its first half with
                        // its second.
                        final int W_2 = w >> 1;
                        int i = 0;
                        int j = h;
                        while (--j >= 0) {
                            int k = i + (w - 1);
                            for (int n = i; n < (i + W_2); n++) {
                                final int T = pixels[n];
                                pixels[n] = pixels[k];
                                pixels[k] = T;
                                k--;
                            }
                            i += w;
                        }
                    }
                    if ((flipFlags & FLIP_VERTICAL) != 0) {
                        // Vertical mirror: in each column, row r swaps with row h−1−r for the top
                        // (h >> 1) rows.
                        final int H_2 = (h - 1) * w;
                        final int W_2 = (h >> 1) * w;

                        int j = w;
                        while (--j >= 0) {
                            for (int yy = H_2 + j, l = j; l < (j + W_2); l += w, yy -= w) {
                                final int tmp = pixels[l];
                                pixels[l] = pixels[yy];
                                pixels[yy] = tmp;
                            }
                        }
                    }
                }
                // FLIP_180 reverses the array again, so it combines with the mirrors; with both
                // mirrors set the pixels come back unchanged.
                if ((flipFlags & FLIP_180) != 0) {
                    int n = 0;
                    int I = w * h;
                    int i = I - 1;
                    for (; i >= I >> 1; i--, n++) {
                        final int tmp = pixels[i];
                        pixels[i] = pixels[n];
                        pixels[n] = tmp;
                    }
                } else if (((flipFlags & FLIP_90_CW) != 0) || ((flipFlags & FLIP_90_CCW) != 0)) {
                    ensureBuffer(0, w * h, true, buffers);
                    final int[] temp = buffers[0];

                    int h0 = w * h;
                    while (--h0 >= 0) {
                        temp[h0] = pixels[h0];
                    }

                    int dest = 0;

                    // Clockwise: each source column, read bottom to top, becomes a row. For w 2, h
                    // 3 and rows [a b], [c d], [e f], the rows become [e c a] and [f d b].
                    if ((flipFlags & FLIP_90_CW) != 0) {
                        for (int col = 0; col < w; col++) {
                            int newY = (((h) - 1) * w) + col;
                            for (int u = h; --u >= 0; dest++) {
                                pixels[dest] = temp[newY];
                                newY -= w;
                            }
                        }
                    } else {
                        // Counter-clockwise: columns from the right, read top to bottom, become
                        // rows, giving [b d f] and [a c e] for the same example.
                        for (int col = w; --col >= 0;) {
                            int newY = col;
                            for (int u = h; --u >= 0; dest++) {
                                pixels[dest] = temp[newY];
                                newY += w;
                            }
                        }
                    }
                }
            }

            // Fresh source pixels invalidate every later stage.
            shouldGenerate = true;
        }

        // Width and height are swapped to match the turned pixels so later stages index them
        // correctly.
        if (((flipFlags & FLIP_90_CW) != 0) || ((flipFlags & FLIP_90_CCW) != 0)) {
            final int T = width;
            width = height;
            height = T;
        }

        int tWW = width;
        // The unscaled width is kept for the rotated placement below.
        final int originalTWCLIPPED = tWW;

        int SCALEX = state[3];
        int SCALEY = state[4];

        // Scaled size in Q10: width 100 with scale 512 gives 50. A size of zero or less draws
        // nothing and leaves the snapshot untouched.
        tWW = (tWW * SCALEX) >> 10;
        if (tWW > 0) {
            int tHH = height;
            tHH = (tHH * SCALEY) >> 10;
            if (tHH > 0) {
                final int tR = state[2];
                final int hasTint = 0xFF808080;

                // The tint stage runs on a rebuild or a tint change; with a neutral tint it writes
                // nothing, and selectBuffer then reads stage 0.
                if (shouldGenerate || (snapshot == null) || (state[0] != snapshot[0])) {
                    if (state[0] != hasTint) {
                        final int[] pixels = stages[0];
                        ensureBuffer(1, width * height, false, stages);
                        final int[] tinted = stages[1];

                        // Each tint channel gives an offset from 0x80, doubled: red 0xC0 gives
                        // (0xC00000 − 0x800000) << 1, which adds 128 to red, and 0x00 takes away
                        // 256.
                        final int redAdd = ((state[0] & 0xFF0000) - 0x800000) << 1;
                        final int GREENADD = ((state[0] & 0xff00) - 0x8000) << 1;
                        final int BLUEADD = ((state[0] & 0xff) - 0x80) << 1;
                        final int ALPHA = state[0] & 0xff000000;

                        // A channel of 0xFF would add only 0xFE, so it is raised to the full 255.
                        int cancB = redAdd == 0xFE0000 ? 0xFF0000 : redAdd;
                        int cancG = GREENADD == 0xFE00 ? 0xFF00 : GREENADD;
                        int cancBL = BLUEADD == 0xFE ? 0xFF : BLUEADD;

                        // When c.surface.isMutable() holds, the tint alpha replaces the alpha of every
                        // visible pixel and fully transparent pixels stay 0.
                        if (c.surface.isMutable()) {
                            // With no colour change, only the alpha is swapped for the tint alpha.
                            if ((redAdd == 0) && (GREENADD == 0) && (BLUEADD == 0)) {
                                int i = width * height;
                                while (--i >= 0) {
                                    final int p = pixels[i];
                                    if ((p & 0xFF000000) == 0) {
                                        tinted[i] = 0;
                                    } else {
                                        tinted[i] = (p & 0xFFFFFF) | ALPHA;
                                    }
                                }
                            } else {
                                int i = width * height;
                                final int newA = ALPHA;
                                while (--i >= 0) {
                                    final int p = pixels[i];
                                    if ((p & 0xFF000000) == 0) {

                                        tinted[i] = 0;
                                    } else {
                                        int newR = (p & 0xFF0000) + cancB;
                                        if (newR > 0xFF0000) {
                                            newR = 0xFF0000;
                                        } else if (newR < 0) {
                                            newR = 0;
                                        }
                                        int newG = (p & 0x00FF00) + cancG;
                                        if (newG > 0x00FF00) {
                                            newG = 0x00FF00;
                                        } else if (newG < 0) {
                                            newG = 0;
                                        }
                                        int newB = (p & 0x0000FF) + cancBL;
                                        if (newB > 0x0000FF) {
                                            newB = 0x0000FF;
                                        } else if (newB < 0) {
                                            newB = 0;
                                        }
                                        tinted[i] = newB | newG | newR | newA;
                                    }
                                }
                            }

                        } else {
                            // An opaque tint keeps each pixel's own alpha and only shifts the
                            // colour channels.
                            if (ALPHA == (255 << 24)) {
                                int i = width * height;
                                while (--i >= 0) {
                                    final int p = pixels[i];
                                    int newR = (p & 0xFF0000) + cancB;
                                    if (newR > 0xFF0000) {
                                        newR = 0xFF0000;
                                    } else if (newR < 0) {
                                        newR = 0;
                                    }
                                    int newG = (p & 0x00FF00) + cancG;
                                    if (newG > 0x00FF00) {
                                        newG = 0x00FF00;
                                    } else if (newG < 0) {
                                        newG = 0;
                                    }
                                    int newB = (p & 0x0000FF) + cancBL;
                                    if (newB > 0x0000FF) {
                                        newB = 0x0000FF;
                                    } else if (newB < 0) {
                                        newB = 0;
                                    }
                                    final int newA = p & 0xff000000;

                                    tinted[i] = newB | newG | newR | newA;
                                }
                            } else {
                                // alpha is the tint alpha moved down to bits 16 to 23, so the
                                // product with the pixel alpha lands in the top byte scaled by
                                // 1/256. Example: pixel alpha 255 and tint alpha 0x80 give
                                // 0x7F800000, which masks to alpha 0x7F.
                                final int alpha = ALPHA >>> 8;
                                if (redAdd != 0 || GREENADD != 0 || BLUEADD != 0) {
                                    int i = width * height;
                                    while (--i >= 0) {
                                        final int p = pixels[i];

                                        int newR = (p & 0xFF0000) + cancB;
                                        if (newR > 0xFF0000) {
                                            newR = 0xFF0000;
                                        } else if (newR < 0) {
                                            newR = 0;
                                        }
                                        int newG = (p & 0x00FF00) + cancG;
                                        if (newG > 0x00FF00) {
                                            newG = 0x00FF00;
                                        } else if (newG < 0) {
                                            newG = 0;
                                        }
                                        int newB = (p & 0x0000FF) + cancBL;
                                        if (newB > 0x0000FF) {
                                            newB = 0x0000FF;
                                        } else if (newB < 0) {
                                            newB = 0;
                                        }
                                        final int newA = ((p >>> 24) * alpha) & 0xff000000;

                                        tinted[i] = newB | newG | newR | newA;
                                    }
                                } else {
                                    int i = width * height;
                                    while (--i >= 0) {
                                        final int p = pixels[i];
                                        final int newR = ((p >>> 24) * alpha) & 0xff000000;
                                        tinted[i] = (p & 0xFFFFFF) | newR;
                                    }
                                }
                            }
                        }

                    }
                    // A new tinted image forces rotation, scaling and blur to run again.
                    shouldGenerate = true;
                }

                // pixels is the input of the next stage and, after each stage, the image that is
                // finally drawn.
                int[] pixels = selectBuffer(stages);

                if (shouldGenerate || (snapshot == null) || (tR != snapshot[2]) || (SCALEX != snapshot[3]) || (SCALEY != snapshot[4])) {
                    shouldGenerate = true;
                }

                // With neither rotation nor scaling, the draw offset is just (x, y).
                int xx = x, yy = y;

                if (tR != 0) {
                    if (shouldGenerate) {
                        if (vertexY == null) {
                            vertexX = new int[4];
                            vertexY = new int[4];
                        }

                        final int[] input = selectBuffer(stages);
                        final int DX = width;
                        final int DY = height;

                        // The corners give the grid size and the origin cell used below.
                        computeCorners(tR, SCALEX, SCALEY);

                        ensureBuffer(2, gridWidth * gridHeight, true, stages);
                        final int[] rotated = stages[2];
                        final int dx = gridWidth;
                        // Rotating back by −tR maps output cells into the source. Dividing the Q15
                        // sine and cosine by the Q10 scale after << 10 keeps them Q15 per output
                        // pixel: cos 32768 at scale 2048 gives 16384, half a source pixel per
                        // output pixel.
                        final int C0 = Trig.sin(-tR);
                        final int C1 = Trig.cos(-tR);

                        final int STX = ((C0 << 10) / SCALEX);
                        final int STY = ((C0 << 10) / SCALEY);
                        final int DTX = ((C1 << 10) / SCALEX);
                        final int DTY = ((C1 << 10) / SCALEY);
                        // fx and fy are source coordinates in Q15 of the grid's top-left cell; DX
                        // << 14 and DY << 14 add half the source size, moving the origin from the
                        // centre to the corner.
                        int fx = originX * DTX - originY * STX + (DX << 14);
                        int fy = originY * DTY + originX * STY + (DY << 14);
                        final boolean LINEAR = hasFlag(FORCEBILINEAR);
                        // Bilinear sampling may start half a pixel before the source
                        final int lowLimit = LINEAR ? -32768 : 0;

                        int jx = 0;
                        int j = gridHeight;
                        while (--j >= 0) {
                            // The next row starts one grid step down from this row's start, so
                            // rounding from skipped cells does not carry across rows.
                            final int nextFx = fx - STX;
                            final int nextFy = fy + DTY;

                            // Pixels of this row outside the source on the left and right
                            int HL = 0;
                            int HR = 0;

                            int i = 0;

                            // Pass 0 checks the source x coordinate and pass 1 the y; each finds
                            // how many cells at the row's left (sL) and right (sR) fall outside
                            // lowLimit to szx, and the larger counts win.
                            while (i < 2) {
                                int sL = 0;
                                int sR = 0;
                                int zx, dtx, szx;
                                if (i == 1) {
                                    zx = fy;
                                    dtx = STY;
                                    szx = DY;
                                } else {
                                    zx = fx;
                                    dtx = DTX;
                                    szx = DX;
                                }

                                szx <<= 15;

                                // Leading cells below the range: with zx −65536, dtx 32768 and
                                // lowLimit 0, sL is 2, and the check confirms cell 2 lands on 0,
                                // inside. A step away from the range puts the whole row outside.
                                if (zx < lowLimit) {
                                    if (dtx > 0) {
                                        sL = -(zx - lowLimit) / dtx;
                                        if ((sL * dtx + zx) < lowLimit) {
                                            sL++;
                                        }
                                    } else {
                                        sL = dx;
                                    }
                                } else if (zx >= szx) {
                                    if (dtx < 0) {
                                        sL = (zx - szx) / -dtx;
                                        if ((sL * dtx + zx) >= szx) {
                                            sL++;
                                        }
                                    } else {
                                        sL = dx;
                                    }
                                }

                                // zEnd is the coordinate at the row's last cell, from which the
                                // trailing outside cells are counted the same way.
                                final int zEnd = zx + (dx * dtx - dtx);
                                if (zEnd < lowLimit) {
                                    if (dtx < 0) {
                                        sR = (zEnd - lowLimit) / dtx;
                                        if ((zEnd - dtx * sR) < lowLimit) {
                                            sR++;
                                        }
                                    } else {
                                        sR = dx;
                                    }
                                } else if (zEnd >= szx) {
                                    if (dtx > 0) {
                                        sR = (zEnd - szx) / dtx;
                                        if ((zEnd - dtx * sR) >= szx) {
                                            sR++;
                                        }
                                    } else {
                                        sR = dx;
                                    }
                                }

                                // A side that covers the whole row ends the checks early, and the
                                // row is then filled with zeros.
                                if (sR > HR) {
                                    if (sR >= dx) {
                                        HR = dx;
                                        break;
                                    }
                                    HR = sR;
                                }
                                if (sL > HL) {
                                    if (sL >= dx) {
                                        HL = dx;
                                        break;
                                    }
                                } else {
                                    sL = HL;
                                }

                                i++;
                                HL = sL;
                            }
                            // When the two sides overlap, the whole row is zero; otherwise the
                            // start point moves past the HL skipped cells.
                            if ((HR + HL) >= dx) {
                                HL = 0;
                                HR = dx;
                            } else if (HL != 0) {
                                fx += HL * DTX;
                                fy += HL * STY;
                            }

                            final int rowEnd = jx + dx;
                            final int leftEnd = HL + jx;
                            final int rightStart = rowEnd - HR;

                            for (; jx < leftEnd; jx++) {
                                rotated[jx] = 0;
                            }

                            if (!LINEAR) {
                                for (; jx < rightStart; jx++) {
                                    // Nearest sampling: >> 15 takes the integer source column and
                                    // row.
                                    rotated[jx] = input[(fx >> 15) + (fy >> 15) * DX];
                                    fx += DTX;
                                    fy += STY;
                                }
                            } else {
                                for (; jx < rightStart; jx++) {
                                    // >> 7 turns Q15 into the 24.8 form that sampleBilinear reads.
                                    rotated[jx] = sampleBilinear(input, fx >> 7, fy >> 7, DX, DY);
                                    fx += DTX;
                                    fy += STY;
                                }
                            }
                            for (; jx < rowEnd; jx++) {
                                rotated[jx] = 0;
                            }

                            fy = nextFy;
                            fx = nextFx;
                        }
                    } else {
                        // With an unchanged stage 2 the corners are still needed for the grid size
                        // and placement below.
                        computeCorners(tR, SCALEX, SCALEY);
                    }

                    final int sin = Trig.sin(tR), cos = Trig.cos(tR);
                    // The position is doubled and offset by the full size so the Q15 products and
                    // >> 16 give halves, placing the grid centre where the turned sprite centre
                    // falls. Example: angle 0, scale 1024, width 10 and grid 11 map x 10 to xx 10.
                    xx = (-(x << 1) - originalTWCLIPPED) * SCALEX >> 10;
                    yy = (-(y << 1) - height) * SCALEY >> 10;
                    tWW = gridWidth;
                    tHH = gridHeight;
                    final int rx = xx * cos - yy * sin;
                    yy = xx * sin + yy * cos;

                    xx = -((rx + (tWW << 15)) >> 16);
                    yy = -((yy + (tHH << 15)) >> 16);
                    pixels = stages[2];
                } else if ((SCALEX != 1024) || (SCALEY != 1024)) {
                    final int aw = tWW;
                    final int ah = tHH;
                    ensureBuffer(2, aw * ah, true, stages);
                    final int[] src = pixels;
                    pixels = stages[2];
                    if (shouldGenerate) {
                        // Source step per output pixel in Q10: width 100 drawn at 50 gives 2048,
                        // two source pixels per output pixel.
                        final int sx = (width << 10) / aw;
                        final int sy = (height << 10) / ah;
                        int rx = 0;

                        if (!hasFlag(FORCEBILINEAR)) {
                            int y1 = 0;
                            int y2 = ah;
                            while (--y2 >= 0) {
                                // t holds the row start plus the column, all in Q10, so width ×
                                // height × 1024 must fit in an int.
                                int t = ((y1 >> 10) * width) << 10;
                                int x2 = aw;
                                while (--x2 >= 0) {
                                    pixels[rx++] = src[t >> 10];
                                    t += sx;
                                    // When more than 8 pixels remain, 8 more are copied per turn,
                                    // and x2 drops by 9 in all to match the 9 pixels written.
                                    if (x2 > 8) {
                                        pixels[rx++] = src[t >> 10];
                                        t += sx;
                                        pixels[rx++] = src[t >> 10];
                                        t += sx;
                                        pixels[rx++] = src[t >> 10];
                                        t += sx;
                                        pixels[rx++] = src[t >> 10];
                                        t += sx;
                                        pixels[rx++] = src[t >> 10];
                                        t += sx;
                                        pixels[rx++] = src[t >> 10];
                                        t += sx;
                                        pixels[rx++] = src[t >> 10];
                                        t += sx;
                                        pixels[rx++] = src[t >> 10];
                                        t += sx;
                                        x2 -= 8;
                                    }
                                }
                                y1 += sy;
                            }
                        } else {
                            int y1 = 0;
                            int y2 = ah;
                            while (--y2 >= 0) {
                                // >> 2 turns the Q10 source positions into the 24.8 form of
                                // sampleBilinear.
                                final int l = y1 >> 2;
                                int sxy = 0;
                                int x2 = aw;
                                while (--x2 >= 0) {
                                    pixels[rx] = sampleBilinear(src, sxy >> 2, l, width, height);
                                    sxy += sx;
                                    rx++;
                                }
                                y1 += sy;
                            }
                        }
                    }
                    // The draw offset is scaled with the image, so (x, y) moves with the scale.
                    xx = xx * SCALEX >> 10;
                    yy = yy * SCALEY >> 10;

                }

                // Box blur with radii state[10] and state[11], run on the output of the earlier
                // stages and stored in stage 3 with its summed-area table in stage 4.
                if ((state[10] > 1) || (state[11] > 1)) {
                    if (shouldGenerate) {
                        int boxX = state[10];
                        int boxY = state[11];
                        if (boxX <= 0) {
                            boxX = 1;
                        }
                        if (boxY <= 0) {
                            boxY = 1;
                        }

                        final int w = tWW;
                        final int h = tHH;

                        ensureBuffer(3, (w * h), true, stages);
                        ensureBuffer(4, (w * h), true, stages);

                        final int[] sums = stages[4];
                        final int[] blurred = stages[3];
                        final int[] A = pixels;
                        final int AB = 256 * 256;

                        // Reciprocal of the box area in Q16: radius 1 on both axes gives 65536/9 =
                        // 7281, so nine 255s sum to 2295 and average to 2295 × 7281 >> 16 = 254.
                        final int nV = (AB) / ((1 + (boxX << 1)) * (1 + (boxY << 1)));

                        // Channels are ORed into blurred one by one, so it must start at zero.
                        int i0 = (w * h);
                        while (--i0 >= 0) {
                            blurred[i0] = 0;
                        }

                        // Box blur each 8-bit channel through a summed-area table
                        for (int shift = 0; shift <= 24; shift += 8) {
                            // sums[i] holds the channel sum over all pixels up to the row and column
                            // of i. The largest sum is 255 × w × h, so w × h must stay under about
                            // 8.4 million.
                            sums[0] = (A[0] >>> shift) & 255;
                            // The first row holds running sums along the row.
                            int i = 1;
                            while (i < w) {
                                sums[i] = ((A[i] >>> shift) & 255) + sums[i - 1];
                                i++;
                            }

                            int j = h;
                            // Each later row starts from the sum above, then adds left and above
                            // and takes off the overlap above-left.
                            while (--j > 0) {
                                sums[i] = ((A[i] >>> shift) & 255) + sums[i - w];
                                final int rowEnd = i + w;
                                i++;
                                while (i < rowEnd) {
                                    sums[i] = ((A[i] >>> shift) & 255) + sums[i - 1] - sums[i - w - 1] + sums[i - w];
                                    i++;
                                }
                            }

                            int r = 0;
                            for (int t = 0; t < h; t++) {
                                // Box rows are clamped to the image and turned into row offsets in
                                // sums.
                                int it = t - boxY;
                                int ib = t + boxY;
                                if (it < 0) {
                                    it = 0;
                                }
                                if (ib >= h) {
                                    ib = h - 1;
                                }

                                it *= w;
                                ib *= w;

                                for (i = 0; i < w; i++, r++) {

                                    // Calculate left and right limits for the
                                    // cursor's current scanline.
                                    int jl = i - boxX;
                                    int jr = i + boxX;

                                    // Check if the limits are outside image
                                    // bounds.
                                    if (jl < 0) {
                                        jl = 0;
                                    }
                                    if (jr >= w) {
                                        jr = w - 1;
                                    }

                                    // Only the sums above and left of the box are taken off,
                                    // so its top row and left column count too.
                                    int v = sums[jr + ib];
                                    if (jl > 0) {
                                        v -= sums[jl - 1 + ib];
                                    }
                                    if (it > 0) {
                                        v -= sums[jr + it - w];
                                        if (jl > 0) {
                                            v += sums[jl - 1 + it - w];
                                        }
                                    }

                                    // The box sum times nV, shifted back to 8 bits and into the
                                    // channel's byte position.
                                    int px = (v * nV) >> 16;
                                    px <<= shift;
                                    blurred[r] = blurred[r] | px;
                                }
                            }
                        }

                        pixels = blurred;
                    } else {
                        // An unchanged state reuses the blurred image left in stage 3.
                        final int[] blurred = stages[3];
                        pixels = blurred;
                    }

                }

                // The state position is added last, so translation never forces a new blit layout.
                blitClipped(pixels, state[7] + xx, state[8] + yy, tWW, tHH);
                // The counter is cleared and the flip stored before the state is copied into
                // c.stateSnapshot, so the next paint compares against this draw.
                state[5] = 0;
                state[6] = flipFlags;
                if (state != null) {
                    int len = state.length;
                    int[] copy = c.stateSnapshot;
                    if (copy == null) {
                        // c.stateSnapshot is reused once it exists and must hold 13 entries.
                        copy = new int[len];
                    }
                    // Every slot is copied, so the next paint's comparison covers position, mode
                    // and colour as well.
                    while (--len >= 0) {
                        copy[len] = state[len];
                    }

                    c.stateSnapshot = copy;
                } else {
                    c.stateSnapshot = null;
                }

            }
        }
    }

    /**
     * Turns curve data into a polygon and passes it to fillPolygon. V holds 6 values per segment
     * from index 3, and the last segment wraps back to index 3. The first pass counts points, the
     * second writes them as x, y pairs into the static curvePoints.
     */
    public final void fillCurvedPolygon(final int[] V, final int segmentCount) {
        // First pass counts the points, second pass generates them
        int s = 0;
        int counts = 0;
        for (int r = 0; r < 2; r++) {
            if (r == 1) {
                // Only the second pass needs the array, now that s holds the point count; it grows
                // to 2 × s and is kept.
                if ((curvePoints == null) || (curvePoints.length < (s << 1))) {
                    curvePoints = new int[(s << 1)];
                }
            }
            int v1, v2, v3, v4;
            int i = 3;
            for (int b = 0; b < segmentCount; b++) {
                // A segment uses its own start at i and the pair at i + 4, then the pair at +2 and
                // the start of the following segment as its last two control points.
                v1 = V[i];
                v2 = V[i + 1];
                v3 = V[i + 4];
                v4 = V[i + 5];

                i += 6;

                final int value;
                // The last segment takes the first segment as its next one, so the outline closes.
                if (b == segmentCount - 1) {
                    value = (0 + 3);
                }
                else {
                    value = i;
                }

                int previousvx = V[value + 2];
                int previousvy = V[value + 3];

                int previousvx2 = V[value];
                int previousvy2 = V[value + 1];

                // When both control pairs equal their neighbours, the segment is straight and adds
                // only its start point.
                if ((v1 == v3) && (v2 == v4) && (previousvx == previousvx2) && (previousvy == previousvy2)) {
                    if (r == 0) {
                        s++;
                    } else {
                        // The short casts keep the low 16 bits of each coordinate, with sign.
                        curvePoints[counts] = (short) v1;
                        curvePoints[counts + 1] = (short) v2;
                        counts += 2;
                    }
                    continue;
                }

                // The control polygon length sets the point count at one point per 8 units, at
                // least 1: a length of 40 gives 5 points.
                int p = approxDistance(v1 - v3, v2 - v4), p1 = approxDistance(v3 - previousvx, v4 - previousvy), p2 = approxDistance(
                        previousvx - previousvx2, previousvy - previousvy2);
                int dist = p + p1 + p2;
                int t = 1;

                if (dist > 8) {
                    t = dist / 8;
                }

                if (r != 0) {
                    // Parameters run 0, 1/t, and so on in Q15 and stop short of 32768, so each end
                    // point is emitted as the next segment's start: t 4 gives 0, 8192, 16384 and
                    // 24576.
                    final int t2 = 32768 / t;
                    int s2 = 0;
                    for (int k = 0; k < t; k++) {
                        curvePoints[counts++] = ((short) cubicInterpolate(v1, v3, previousvx, previousvx2, s2));
                        curvePoints[counts++] = ((short) cubicInterpolate(v2, v4, previousvy, previousvy2, s2));
                        s2 += t2;
                    }
                    continue;
                }
                s += t;

            }
        }
        // s counts points, not ints, matching fillPolygon's pointCount.
        fillPolygon(curvePoints, 0, s);

    }

    /**
     * Fills the polygon of pointCount points taken from V as x, y pairs from offset, after scale
     * (Q10), rotation (Q15) and translation. Spans are drawn scanline by scanline between pairs of
     * active edges.
     */
    public final void fillPolygon(final int[] V, int offset, final int pointCount) {

        final int scale_x = state[3];
        final int scale_y = state[4];

        final int offset_x = state[7];
        final int offset_y = state[8];

        int vx, vy;

        // pointX and pointY belong to this instance and only grow.
        if ((pointX == null) || (pointX.length < pointCount)) {
            pointX = new int[pointCount];
            pointY = new int[pointCount];
        }

        final int sin = Trig.sin(state[2]), cos = Trig.cos(state[2]);

        for (int b = 0; b < pointCount; b++) {
            vx = V[offset++];
            vy = V[offset++];

            // Scale first in Q10, then rotation in Q15: point (100, 0) at scale 1024 with sin
            // 32768 and cos 0 becomes (0, 100) before the offset.
            vx = (vx * scale_x) >> 10;
            vy = (vy * scale_y) >> 10;

            pointX[b] = ((((vx * cos - vy * sin)) >> 15) + offset_x);
            pointY[b] = ((((vy * cos + vx * sin)) >> 15) + offset_y);
        }

        // Gradient mode draws into a texture with faded edge steps and blits it once; otherwise
        // each span goes straight to Graphics with the current colour.
        final boolean useGradient = hasFlag(FLAG_LINEAR);
        final int textureColor = useGradient ? (this.state[12] | 0xff000000) : 0;

        // The static edge tables grow together to pointCount and are shared by all instances.
        if ((activeEdges == null) || (pointCount > activeEdges.length)) {
            activeEdges = new int[(pointCount)];
            rasterTop = new int[(pointCount)];
            rasterBottom = new int[(pointCount)];
            rasterX = new int[(pointCount)];
            rasterStep = new int[(pointCount)];
            bandEdges = new int[(pointCount)];
        }

        if (useGradient && ((textureMask == null) || (pointCount > textureMask.length))) {
            textureMask = new int[(pointCount)];
        }

        int textureWidth = 0;

        int textureLocalX = Integer.MAX_VALUE;
        int textureLocalY = Integer.MAX_VALUE;

        int blockLines = 0;

        int[] textureBuffer = null;

        // The points' bounding box, inclusive, sizes the texture, and its corner is where the
        // texture is blitted.
        if (useGradient) {
            int C = Integer.MIN_VALUE;
            int T = Integer.MIN_VALUE;

            for (int b = 0; b < pointCount; b++) {
                final int vvx = pointX[b];
                if (vvx > C) {
                    C = vvx;
                }
                if (vvx < textureLocalX) {
                    textureLocalX = vvx;
                }

                final int vvy = pointY[b];
                if (vvy > T) {
                    T = vvy;
                }
                if (vvy < textureLocalY) {
                    textureLocalY = vvy;
                }
            }

            blockLines = T - textureLocalY + 1;
            textureWidth = C - textureLocalX + 1;

            ensureBuffer(0, textureWidth * blockLines, true, buffers);
            textureBuffer = buffers[0];
        }

        // Edge x is kept in 16.16; in gradient mode coordinates are relative to the box, so
        // scanline numbers index texture rows.
        for (int b = 0; b < pointCount; b++) {
            if (useGradient) {
                rasterX[b] = ((pointX[b] - textureLocalX) << 16);
                rasterTop[b] = (pointY[b] - textureLocalY);

            } else {
                rasterX[b] = (pointX[b] << 16);
                rasterTop[b] = pointY[b];
            }
        }

        // Edge b runs from point b to the next point, with the last wrapping to point 0;
        // rasterStep briefly holds the end x.
        for (int b = 0; b < pointCount; b++) {
            int next = (b + 1) == pointCount ? 0 : (b + 1);

            rasterBottom[b] = rasterTop[next];

            rasterStep[b] = rasterX[next];

        }

        int n = 0;

        for (int b = 0; b < pointCount; b++) {
            // Each edge is turned to run top to bottom, and its step becomes x change per scanline
            // in 16.16: (0,0) to (10,5) gives 655360/5 = 131072, two pixels per line. A horizontal
            // edge keeps its end x as step but never becomes active.
            int C0 = rasterBottom[b] - rasterTop[b], C1;
            if (C0 != 0) {
                if (C0 < 0) {
                    C1 = rasterTop[b];
                    rasterTop[b] = rasterBottom[b];
                    rasterBottom[b] = C1;

                    C1 = rasterX[b];
                    rasterX[b] = rasterStep[b];
                    rasterStep[b] = C1;

                    C0 = -C0;
                }
                rasterStep[b] -= rasterX[b];
                rasterStep[b] /= C0;

            }
            // bandEdges collects each distinct top and bottom y.
            C0 = rasterTop[b];
            C1 = rasterBottom[b];
            boolean topFound = false;
            boolean bottomFound = false;
            int j = n;
            while (--j >= 0) {
                if (bandEdges[j] == C0) {
                    topFound = true;
                }
                if (bandEdges[j] == C1) {
                    bottomFound = true;
                }
            }

            if (topFound == false) {
                bandEdges[n++] = C0;
            }
            if (bottomFound == false) {
                bandEdges[n++] = C1;
            }

        }

        // Selection sort puts band y values in ascending order, so each band between them has a
        // fixed edge set.
        for (int b = 0; b < n; b++) {
            for (int i = b + 1; i < n; i++) {
                if (bandEdges[b] > bandEdges[i]) {
                    final int C0 = bandEdges[b];
                    bandEdges[b] = bandEdges[i];
                    bandEdges[i] = C0;
                }
            }
        }

        int I = 1;

        int dy = bandEdges[0];

        int lastCount = -1;

        while (true) {

            // Gather all the valid node indices into activeEdges
            int FW = 0;
            int b = pointCount;
            while (--b >= 0) {
                // Edges cover top to bottom half-open, so a vertex shared by two edges is counted
                // once.
                if ((rasterTop[b] <= dy) && (rasterBottom[b] > dy)) {
                    activeEdges[FW++] = b;
                }
            }

            // The previous span ends are tracked by slot in the sorted list, so they are forgotten
            // whenever the active count changes.
            if (useGradient && (FW != lastCount)) {
                int u = FW;
                while (--u >= 0) {
                    textureMask[u] = Integer.MAX_VALUE;
                }
                lastCount = FW;
            }

            for (int l = 0; l < FW; l++) {
                for (int u = l + 1; u < FW; u++) {
                    final int C0 = rasterX[activeEdges[l]];
                    final int C1 = rasterX[activeEdges[u]];
                    // Ties in x are broken by step, so edges leaving one vertex stay in
                    // left-to-right order.
                    if ((C0 > C1) || ((C0 == C1) && (rasterStep[activeEdges[l]] > rasterStep[activeEdges[u]]))) {
                        final int U2 = activeEdges[l];
                        activeEdges[l] = activeEdges[u];
                        activeEdges[u] = U2;
                    }
                }
            }

            final int nextI = I + 1;
            int TY = bandEdges[I];

            // The last band also draws its bottom line.
            if (nextI == n) {
                TY += 1;
            }

            for (; dy < TY; dy++) {
                if (useGradient) {
                    // Each texture row is cleared before its spans are written, which
                    // fillGradientSpan's OR relies on.
                    int k = dy * textureWidth;
                    final int rowEnd = k + textureWidth;
                    for (; k < rowEnd; k++) {
                        textureBuffer[k] = 0;
                    }
                }

                // D0 carries the previous span's end so adjacent spans on one line do not overlap.
                int D0 = Integer.MIN_VALUE;

                int U1 = 0;
                // Active edges are taken in pairs, the even-odd rule: each pair bounds one filled
                // span.
                while (U1 < FW) {
                    final int edge0 = activeEdges[U1++];
                    final int C0 = rasterX[edge0];
                    final int edge1 = activeEdges[U1++];
                    final int C1 = rasterX[edge1];

                    // (C & 0xffff) >> 15 is 1 when the fraction is at least one half, so x rounds
                    // to nearest; the right end gets +1 to make it inclusive: 5.5 gives 6 and D1
                    // 7.
                    final int left = (((C0 & 0x0000ffff) >> 15) + (C0 >> 16));
                    final int D1 = (((C1 & 0x0000ffff) >> 15) + (C1 >> 16)) + 1;

                    if (left >= D0) {
                        D0 = left;
                    }

                    if (useGradient) {
                        final int edgeL = U1 - 2;
                        final int edgeR = U1 - 1;

                        int bx = dy * textureWidth + D0;
                        final int spanEnd = bx + (D1 - D0);
                        for (; bx < spanEnd; bx++) {
                            textureBuffer[bx] = textureColor;
                        }

                        // Fade the steps between this and the previous scanline
                        if (textureMask[edgeL] != Integer.MAX_VALUE) {
                            // A left edge that moved left fades cells on the previous row from the
                            // new start; one that moved right fades cells on this row from the old
                            // start.
                            final int delta = D0 - textureMask[edgeL];
                            if (delta < 0) {
                                fillGradientSpan(textureBuffer, (dy - 1) * textureWidth + D0, -delta, textureColor, true);
                            } else if (delta > 0) {
                                fillGradientSpan(textureBuffer, dy * textureWidth + textureMask[edgeL], delta, textureColor, true);
                            }
                        }

                        if (textureMask[edgeR] != Integer.MAX_VALUE) {
                            final int delta = D1 - textureMask[edgeR];
                            if (delta < 0) {
                                fillGradientSpan(textureBuffer, dy * textureWidth + D1, -delta, textureColor, false);
                            } else if (delta > 0) {
                                fillGradientSpan(textureBuffer, (dy - 1) * textureWidth + textureMask[edgeR], delta, textureColor, false);
                            }
                        }

                        // This row's ends become the reference for the next scanline.
                        textureMask[edgeL] = D0;
                        textureMask[edgeR] = D1;
                    } else {
                        g.fillRect(D0, dy, D1 - D0, 1);
                    }

                    // Both edges step to the next scanline.
                    rasterX[edge0] += rasterStep[edge0];
                    rasterX[edge1] += rasterStep[edge1];
                    D0 = D1;
                }
            }
            if (nextI >= n) {
                break;
            }
            I = nextI;
        }
        if (useGradient) {
            // The finished texture is drawn once at the box corner through blitClipped, so blend
            // modes apply.
            blitClipped(textureBuffer, textureLocalX, textureLocalY, textureWidth, blockLines);
        }
    }

    /**
     * Scale and position apply, but rotation does not: x 10 at scale 2048 with position 5 draws at
     * 25.
     */
    public final void drawRect(final int x, final int y, final int w, final int h) {
        final int TX = this.state[3];
        final int TY = this.state[4];
        final int X = ((x * TX) >> 10) + this.state[7];
        final int Y = ((y * TY) >> 10) + this.state[8];
        g.drawRect(X, Y, (TX * w) >> 10, (TY * h) >> 10);
    }

    /**
     * Scaled about the origin, then rotated, then moved by the position; FLAG_LINEAR selects the
     * antialiased path.
     */
    public final void drawLine(int x1, int y1, int x2, int y2) {
        final int TX = this.state[3];
        final int TY = this.state[4];
        final int OX = this.state[7];
        final int OY = this.state[8];
        if ((TX != 1024) || (TY != 1024)) {
            x1 = (x1 * TX) >> 10;
            x2 = (TX * x2) >> 10;
            y1 = (y1 * TY) >> 10;
            y2 = (y2 * TY) >> 10;
        }
        if (this.state[2] != 0) {
            final int cos = Trig.cos(this.state[2]);
            final int sin = Trig.sin(this.state[2]);
            final int rx1 = (x1 * cos - y1 * sin) >> 15;
            y1 = (y1 * cos + x1 * sin) >> 15;
            final int rx2 = (x2 * cos - y2 * sin) >> 15;
            y2 = (cos * y2 + sin * x2) >> 15;
            x2 = rx2;
            x1 = rx1;
        }
        final int X1 = x1 + OX;
        final int X2 = x2 + OX;
        final int Y1 = y1 + OY;
        final int Y2 = OY + y2;
        if (hasFlag(FLAG_LINEAR)) {
            // Antialiased line: the alpha of each step is split between two neighbouring pixels
            int bw = Math.abs(X2 - X1) + 3;
            int bh = Math.abs(Y2 - Y1) + 3;
            ensureBuffer(3, bw * bh, true, buffers);
            final int[] P = buffers[3];
            final int color = this.state[12];
            int alpha = color >>> 24;
            // Alpha 255 is raised to 256 so full coverage gives 255: 65535 × 256 >> 16 is 255,
            // where 255 would give 254.
            if (alpha == 255) {
                alpha = 256;
            }
            final int rgb = color & 0xFFFFFF;
            if (bw >= bh) {
                // The stride becomes |dx| + 2, one more than the columns the line needs.
                bw--;
                final int startX, startY, endX, endY;
                // The line is always walked left to right.
                if (X2 < X1) {
                    startX = X2;
                    startY = Y2;
                    endX = X1;
                    endY = Y1;
                } else {
                    startX = X1;
                    startY = Y1;
                    endX = X2;
                    endY = Y2;
                }
                final int dx = endX - startX;
                final int step;
                if (dx != 0) {
                    // Slope in 16.16 rows per column; a vertical extent of 0 leaves it flat.
                    step = ((endY - startY) << 16) / dx;
                } else {
                    step = 0;
                }
                final int row;
                // A falling line starts at the box's lower rows so positions stay inside the box.
                if (step < 0) {
                    row = bh - 2;
                } else {
                    row = 0;
                }
                int start = row << 16;
                if (step <= 65535) {
                    start += step;
                }
                int pos = start;
                for (int i = 0; i <= dx; i++) {
                    // Coverage is split between this row and the one below by the fraction:
                    // fraction 0x4000 at alpha 256 gives 191 and 64.
                    final int k = (pos >> 16) * bw + i;
                    final int frac = pos & 0xFFFF;
                    P[k] = ((65535 - frac) * alpha >> 16) << 24 | rgb;
                    if (frac != 0) {
                        P[k + bw] = (frac * alpha >> 16) << 24 | rgb;
                    }
                    pos += step;
                }
                // The box's top row sits row lines above the line start.
                blitClipped(P, startX, startY - row, bw, bh);
                // Clear the used pixels again
                for (int i = 0; i <= dx; i++) {
                    final int k = (start >> 16) * bw + i;
                    P[k] = 0;
                    P[k + bw] = 0;
                    start += step;
                }
                return;
            }
            // Mostly vertical line: the same scheme with rows and columns swapped, walked top to
            // bottom.
            bh--;
            final int startX, startY, endX, endY;
            if (Y2 < Y1) {
                startX = X2;
                startY = Y2;
                endX = X1;
                endY = Y1;
            } else {
                startX = X1;
                startY = Y1;
                endX = X2;
                endY = Y2;
            }
            final int dy = endY - startY;
            final int step;
            if (dy != 0) {
                step = ((endX - startX) << 16) / dy;
            } else {
                step = 0;
            }
            final int col;
            if (step < 0) {
                col = bw - 2;
            } else {
                col = 0;
            }
            int start = col << 16;
            if (step <= 65535) {
                start += step;
            }
            final int end = dy * bw;
            int pos = start;
            for (int i = 0; i <= end; i += bw) {
                int k = (pos >> 16) + i;
                final int frac = pos & 0xFFFF;
                P[k] = ((65535 - frac) * alpha >> 16) << 24 | rgb;
                if (frac != 0) {
                    k++;
                    P[k] = (frac * alpha >> 16) << 24 | rgb;
                }
                pos += step;
            }
            blitClipped(P, startX - col, startY, bw, bh);
            // Clear the used pixels again
            for (int i = 0; i <= end; i += bw) {
                final int k = (start >> 16) + i;
                P[k] = 0;
                P[k + 1] = 0;
                start += step;
            }
            return;
        }
        // Without FLAG_LINEAR the platform draws the line with the current colour.
        g.drawLine(X1, Y1, X2, Y2);
    }

    /**
     * A colour with alpha 0 draws nothing. With rotation the rectangle goes through fillPolygon
     * as a 4-point polygon with inclusive corners; otherwise a translucent colour is blitted from
     * a filled buffer.
     */
    public final void fillRect(final int x, final int y, final int w, final int h) {
        final int COLOR = state[12];
        int alpha = COLOR >>> 24;

        if (alpha != 0) {
            if (this.state[2] != 0) {
                // The four corners go to fillPolygon as x, y pairs in buffers[0].
                ensureBuffer(0, 8, false, buffers);
                final int[] P = buffers[0];
                P[0] = x;
                P[1] = y;
                // The far corners are inclusive, since fillPolygon's right span end already adds
                // one pixel.
                P[2] = x + w - 1;
                P[3] = y;
                P[4] = P[2];
                P[5] = y + h - 1;
                P[6] = x;
                P[7] = P[5];
                // fillPolygon applies scale and position itself, so the raw corners are passed.
                fillPolygon(P, 0, 8 / 2);
            } else {
                final int TX = this.state[3];
                final int TY = this.state[4];
                final int X = ((x * TX) >> 10) + this.state[7];
                final int Y = ((y * TY) >> 10) + this.state[8];

                final int W = (TX * w) >> 10;
                final int H = (h * TY) >> 10;

                // A translucent colour is copied into a buffer and blitted so alpha and blend
                // modes apply; an opaque one goes straight to Graphics, where the mode has no
                // effect.
                if (alpha != 255) {
                    final int n = W * H;
                    ensureBuffer(0, n, true, buffers);

                    final int[] stages = buffers[0];
                    int i = n;
                    while (--i >= 0) {
                        stages[i] = COLOR;
                    }
                    blitClipped(stages, X, Y, W, H);
                } else {
                    g.fillRect(X, Y, W, H);
                }
            }
        }
    }

    /**
     * Clip getters pass through to the current Graphics, so after setTarget or restore they report
     * that surface's clip.
     */
    public final int getClipX() {
        return g.getClipX();
    }

    public final int getClipY() {
        return g.getClipY();
    }

    public final int getClipWidth() {
        return g.getClipWidth();
    }

    public final int getClipHeight() {
        return g.getClipHeight();
    }

    public final int getMode() {
        return state[9];
    }

    public final int getRotation() {
        return state[2];
    }

    public final int getScaleX() {
        return state[3];
    }

    public final int getScaleY() {
        return state[4];
    }

    public final int getBlurX() {
        return state[10];
    }

    public final int getBlurY() {
        return state[11];
    }

    public final int getTint() {
        return state[0];
    }

    public final Graphics getGraphics() {
        return g;
    }

    public final int getX() {
        return state[7];
    }

    public final int getY() {
        return state[8];
    }

    public final int getFlags() {
        return state[1];
    }

    public final void restore() {
        // Pops the top entry; calling restore with no earlier save throws, whether from the null
        // stack or an index of −1.
        final int pos = stateStack.size() - 1;
        final int[] s = (int[]) stateStack.elementAt(pos);

        stateStack.removeElementAt(pos);

        // The saved values are copied into the current array rather than swapping arrays, and the
        // saved array goes back to the pool.
        int k = 13;
        while (--k >= 0) {
            state[k] = s[k];
        }

        statePool.addElement(s);

        // setGraphics clears target, so target is restored after it.
        setGraphics((Graphics) graphicsStack.elementAt(pos));
        graphicsStack.removeElementAt(pos);

        target = (Canvas) targetStack.elementAt(pos);
        targetStack.removeElementAt(pos);

        // The restored colour is pushed into the restored Graphics as well.
        setArgbColor(state[12]);
    }

    public final void save() {
        if (stateStack == null) {
            stateStack = new Vector();
            statePool = new Vector();
            graphicsStack = new Vector();
            targetStack = new Vector();
        }

        // The current array itself is pushed and work continues on a copy, so the pushed values
        // stay as they were at save time.
        stateStack.addElement(state);
        graphicsStack.addElement(g);
        targetStack.addElement(target);

        int[] copy;

        if (statePool.size() > 0) {
            copy = (int[]) statePool.elementAt(0);
            statePool.removeElementAt(0);
        } else {
            copy = new int[13];
        }

        for (int b = 13; --b >= 0;) {
            copy[b] = state[b];
        }

        state = copy;
    }

    /**
     * Replaces every flag bit at once.
     */
    public final void setFlags(final int flags) {
        this.state[1] = flags;
    }

    public final void reset() {
        // Position, colour, change counter and flip slot are left as they were.
        this.state[0] = 0xFF808080;
        this.state[2] = 0;
        this.setScale(1024, 1024);
        this.state[9] = 0;
        this.state[10] = 0;
        this.state[11] = 0;
        this.state[1] = 0;
    }

    /**
     * Q10 scale, where 1024 is 1.0.
     */
    public final void setScale(final int tx, final int ty) {
        this.state[3] = tx;
        this.state[4] = ty;
    }

    public final void setRotation(final int rotation) {
        this.state[2] = rotation;
    }

    public final void clearLinearFlag() {
        // Clears only the FLAG_LINEAR bit, keeping the other flags.
        this.state[1] &= ~FLAG_LINEAR;
    }

    /**
     * Intersects the current clip with the rectangle; no overlap gives a zero-size clip at the
     * current corner. Example: clip 0, 0, 100, 100 and rectangle 90, −10, 20, 20 give setClip(90,
     * 0, 10, 10).
     */
    public final void clipTo(int x, int y, final int width, final int height) {
        int CL = g.getClipX();
        int CT = g.getClipY();
        int CW = g.getClipWidth();
        int CH = g.getClipHeight();
        if ((x + width) <= CL) {
            g.setClip(CL, CT, 0, 0);
            return;
        }

        if ((y + height) <= CT) {
            g.setClip(CL, CT, 0, 0);
            return;
        }

        if (x >= CL + CW) {
            g.setClip(CL, CT, 0, 0);
            return;
        }
        if (y >= CT + CH) {
            g.setClip(CL, CT, 0, 0);
            return;
        }

        int w = x + width;
        if (w > CL + CW) {
            w = CL + CW;
        }
        if (x < CL) {
            x = CL;
        }

        int h = y + height;
        if (h > CT + CH) {
            h = CT + CH;
        }
        if (y < CT) {
            y = CT;
        }

        g.setClip(x, y, w - x, h - y);
    }

    public final void setClip(final int x, final int y, final int w, final int h) {
        // Replaces the clip outright, unlike clipTo.
        g.setClip(x, y, w, h);
    }

    public final void setArgbColor(final int color) {
        // state[12] is also the colour of gradient polygons and antialiased lines.
        this.state[12] = color;
        g.setColor(color);
    }

    /**
     * A new target has no frame canvas, so non-zero modes draw nothing until setTarget.
     */
    public final void setGraphics(final Graphics g) {
        this.g = g;
        target = null;
    }

    public final void setTint(final int color) {
        // 0xFF808080 is neutral; each channel above or below 0x80 lightens or darkens, and the
        // alpha byte scales pixel alpha.
        this.state[0] = color;
    }

    public final void setPosition(final int x, final int y) {
        // The offset is added to every shape and to each paint.
        this.state[7] = x;
        this.state[8] = y;
    }

    /**
     * True when the snapshot in image.stateSnapshot matches tint, flags, rotation, scale, change counter
     * and flip; position, mode, blur and colour are ignored. No snapshot gives false.
     */
    public final boolean matchesState(final Canvas image) {
        final int[] snapshot = image.stateSnapshot;
        boolean e = false;
        if (snapshot != null) {
            int counter = 13; // Equal to state.length
            while (--counter >= 0) {
                switch (counter) {
                    case 8:
                    case 7:
                    case 11:
                    case 10:
                    case 9:
                    case 12:
                        break;
                    default:
                        if (this.state[counter] != snapshot[counter]) {
                            return e;
                        }
                }
            }
        } else {
            return e;
        }
        return true;
    }

    public final void setTarget(final Canvas canvas) {
        // setGraphics clears target, so target is set after it.
        setGraphics(canvas.graphics);

        target = canvas;

        final int snapshot[] = canvas.stateSnapshot;
        if (snapshot != null) {
            // A raised counter differs from the 0 that paint stores, so the next paint of this
            // canvas rereads its pixels and matchesState reports false.
            snapshot[5]++;
        }
    }

    public Sprite() {
        // reset sets a neutral transform; position and colour start at 0, and g stays null until
        // setGraphics or setTarget.
        this.reset();
    }
}
