/*
 * Draws a layered background whose vertical placement follows a display level. The constructor
 * loads the layer sprites and reads the band positions from icon 131247. draw fills the screen
 * with the top band color, paints gradients between band offsets, then renders the sprite layers
 * back to front, each shifted by its own parallax factor. Levels are turned into pixels by a
 * 20/256 scale, and the pixel getters divide by the same factor.
 */
package game2;

import platform.ui.graphics.Graphics;

public final class DialGauge {
    private static final int[] spriteIds = {131238, 131209, 131236, 131208, 131235, 131201};
    /**
     * Per-layer scroll factors in 1000ths, indexed like spriteIds.
     */
    public static final int[] parallaxFactors = {1000, 500, 505, 515, 525, 530};
    private static final int[] bandColors = {12116991, 5620223, 4548312, 1712458, 1249337};
    private int baseLevel;
    private int levelCount;
    private Animation2[] sprites;
    private int startOffset;
    private int endOffset;
    /**
     * Negated y of each level point, or -1 where the point is missing.
     */
    private int[] levelOffsets;

    DialGauge() {
        levelCount = 5;
        sprites = new Animation2[spriteIds.length];

        for (int i = 0; i < spriteIds.length; i++) {
            // The index test holds for every index 0 to 5, so only the mode check filters: in mode
            // 0, the layers with ids 131235 and 131201 stay null, and both advance and draw skip
            // them.
            if ((i == 0 || i == 1 || i == 2 || i == 3 || i == 4 || i == 5) && (GameMenu.getMode() != 0 || spriteIds[i] != 131235 && spriteIds[i] != 131201)) {
                sprites[i] = IconCache.getIcon(spriteIds[i]);
            }
        }

        // Frame 0 of the first layer gives the start and end offsets.
        startOffset = sprites[0].getFrame(0).y;
        endOffset = sprites[0].getFrame(0).height;
        levelOffsets = new int[levelCount];
        Animation2 levels = IconCache.getIcon(131247);

        for (int i = 0; i < levelCount; i++) {
            Point p = levels.getFrame(i);
            if (p == null) {
                levelOffsets[i] = -1;
            } else {
                levelOffsets[i] = -p.y;
            }
        }
    }

    /**
     * Steps every loaded layer by n and always returns -1.
     */
    public final int advance(int n) {
        for (int i = spriteIds.length - 1; i >= 0; i--) {
            if (sprites[i] != null) {
                sprites[i].advance(n);
            }
        }

        return -1;
    }

    public final void releaseLevels() {
        // draw reads levelOffsets, so it must not run after this.
        levelOffsets = null;
    }

    public final void draw(Graphics g, int x, int y, int displayLevel) {
        int screenW = GameScreen2.getWidth();
        int screenH = GameScreen2.getPlayHeight();
        // Scales displayLevel by 20/256. For example, displayLevel -128 gives 20 * 128 >> 8 = 10,
        // so barBottom is y - 10.
        int barBottom = y - (20 * (0 - displayLevel) >> 8);
        int topBandOffset = levelOffsets[levelCount - 1];
        // The screen is filled with the last band color only when the top band edge reaches the
        // screen.
        if ((screenH >> 1) - topBandOffset + barBottom >= 0) {
            g.setColor(bandColors[levelCount - 1]);
            g.fillRect(0, 0, screenW, screenH);
        }

        // Each gradient runs between two consecutive band offsets and is painted only when it
        // overlaps the screen vertically.
        for (int i = 0; i < levelCount - 1; i++) {
            int ay = y - (20 * (0 - displayLevel) >> 8);
            int sy = ay - levelOffsets[i + 1];
            int ey = ay - levelOffsets[i];
            if (sy < screenH && ey >= 0) {
                MenuNode.paintGradientBar(g, 0, sy, screenW, ey - sy, bandColors[i + 1], bandColors[i], 5);
            }
        }

        // each layer scrolls with its own parallax factor
        for (int i = spriteIds.length - 1; i >= 0; i--) {
            if (sprites[i] != null) {
                // A layer moves by (factor - 50)/1000 of baseLevel - displayLevel. Example: baseLevel
                // 0, displayLevel -100 and factor 500 give (100 * 450 / 1000) * 20 >> 8 = 3.
                int layerShift = (-baseLevel + (baseLevel - displayLevel) * (parallaxFactors[i] - 50) / 1000) * 20 >> 8;
                sprites[i].render(g, x, y - layerShift);
            }
        }
    }

    public final int getStartOffset() {
        return -startOffset;
    }

    public final void setBaseLevel(int n) {
        baseLevel = n;
    }

    public final int getStartPixels() {
        // 0.078125 * 256 is 20, so this inverts the 20/256 level scale: -startOffset 10 gives 2560
        // / 20 = 128.
        return (-startOffset << 8) / (int) (0.078125d * 256.0d);
    }

    public final int getEndOffset() {
        return endOffset;
    }

    public final int getEndPixels() {
        return (endOffset << 8) / (int) (0.078125d * 256.0d);
    }

    public final int getBaseLevel() {
        return baseLevel;
    }
}
