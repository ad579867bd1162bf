package game2;

import platform.ui.graphics.Graphics;

/**
 * The swinging hold point of the stacking game. The player hangs from it while waiting (states
 * 1 and 6) and is dropped from it. Positions are world units, 8-bit fixed point at 20 per pixel
 * like the rest of RhythmGame.
 */
public final class Camera {
    /** The rope; the y of its first frame is the length the player hangs below the hook. */
    Animation2 rope = IconCache.getIcon(131207);

    int holdX, holdY;
    /** Index into the 256-entry sine table of NumberRenderer. */
    int swingAngle;
    int swingTime, swingPeriod;
    int amplitudeX, amplitudeY;
    int dropOffset, lift, span;
    /** Height of the hook with no lift, where the finale piece hangs. */
    int goalY;

    /**
     * Called on every change of the step count. The swing keeps its period and amplitudes, which
     * RhythmGame.reset sets for the run.
     */
    public final void update(int mode, int difficulty, int steps, int columnCount) {
    }

    /** Keeps the hook at the top of the view while the view scrolls. */
    public final void setLevel(int level, int steps, int columnCount) {
        goalY = level;
    }

    /**
     * Advances the swing by delta ms and moves the hook along it, as RhythmGame.reset places it
     * at time 0. A waiting player hangs from the hook with the swing's angle.
     */
    public final void follow(Player player, int delta) {
        swingTime += delta;
        swingAngle = swingTime * 200 / swingPeriod % 256;
        holdX = amplitudeX * NumberRenderer.sineAt(swingAngle) >> 8;
        holdY = -(amplitudeY * NumberRenderer.negCosineAt(swingAngle) >> 8) + (goalY - dropOffset - lift);
        if (player.getState() == 1 || player.getState() == 6) {
            player.setShift(holdX, holdY);
            player.setTiltRaw(swingAngle);
        }
    }

    /** Starts the swing again from its centre. */
    public final void reset() {
        swingTime = 0;
        swingAngle = 0;
        dropOffset = 0;
    }

    /**
     * Draws the rope at the hook. RhythmGame calls it before or after the sprites, so onTop and
     * the player only choose the order.
     */
    public final void draw(Graphics g, int x, int y, int level, boolean onTop, Player player) {
        rope.render(g, x + (holdX * 20 >> 8), y - ((holdY - level) * 20 >> 8));
    }
}
