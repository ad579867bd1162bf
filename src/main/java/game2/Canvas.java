package game2;

import platform.ui.graphics.Graphics;
import platform.ui.graphics.Image;

/**
 * Drawing canvas wrapping a backing surface and its graphics.
 *
 * Supports an optional view size that limits the clip area.
 */
public final class Canvas {

    int       offsetX;
    int       offsetY;
    int       viewWidth;
    int       viewHeight;
    int[]     stateSnapshot;
    Image surface;
    int[][]   stageBuffers;
    Graphics graphics;

    public Canvas(int resId) {
        // Wraps whatever surface loadImage returns for the id.
        this(GameScreen2.loadImage(resId));
    }

    public Canvas(int width, int height) {
        surface     = Image.createImage(width, height);
        graphics    = surface.getGraphics();
    }

    public Canvas(Image surface) {
        this.surface = surface;
        // graphics stays null when surface.isMutable() is false. setViewport checks the same condition
        // before using it.
        if (surface.isMutable())
            graphics = surface.getGraphics();
    }

    /**
     * Copies the pixels of a region of the surface into an array.
     *
     * @param pixels array that receives the pixels
     * @param offset offset into the array
     * @param stride row stride in the array
     * @param x  region x
     * @param y  region y
     * @param w  region width
     * @param h  region height
     */
    public final void readPixels(int pixels[], int offset, int stride, int x, int y, int w, int h) {
        hasViewport();
        surface.getRGB(pixels, offset, stride, x, y, w, h);
    }

    /** Sets the view size, resets the offset and updates the clip. */
    public final void setViewport(int width, int height) {
        // The offset is zeroed, so the clip starts at 0,0 and equals the view size.
        offsetX = 0;
        offsetY = 0;
        viewWidth  = width;
        viewHeight = height;
        if (surface.isMutable()) {
            if (hasViewport()) {
                graphics.setClip(0, 0, offsetX + viewWidth, offsetY + viewHeight);
            } else {
                // If either dimension is 0, the clip covers the full surface. It uses the surface size,
                // as getWidth and getHeight do.
                graphics.setClip(0, 0, surface.getWidth(), surface.getHeight());
            }
        }
    }

    public final boolean hasViewport() {
        // Both dimensions must be non-zero. getWidth and getHeight each test only their own, so a
        // width of 0 with a height of 100 still reports a height of 100.
        return viewWidth != 0 && viewHeight != 0;
    }

    public final int getHeight() {
        return (viewHeight == 0) ? surface.getHeight() : viewHeight;
    }

    public final int getWidth() {
        return (viewWidth == 0) ? surface.getWidth() : viewWidth;
    }
}
