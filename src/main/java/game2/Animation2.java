/*
 * Plays either one Animation or a list of them and draws the current track through the shared
 * renderer from GameScreen2. Every constructor and copyStateTo go through assign, which releases
 * the animations held before, takes one SpriteCache reference on each new one, and then calls
 * play, which picks the active animation and restarts playback. advance moves a fixed-point
 * position (track index plus time) forward and counts passes. drawAt reads that position to sample
 * modulation curves and the scene, and draws either directly or through an offscreen Canvas. The
 * Canvas comes from the scene's own cache or from a static buffer pool that all instances share.
 */
package game2;

import java.util.Vector;

import platform.ui.graphics.Graphics;

public final class Animation2 {
    /**
     * Static pool of offscreen canvases shared by all instances. activeBuffers holds the ones in
     * use during a draw and freeBuffers the ones ready for reuse.
     */
    private static Vector activeBuffers, freeBuffers;
    /**
     * When true and the animation reports isReady, buffered draws use the scene's cached image
     * instead of a pool buffer.
     */
    private static boolean useCache = true;
    /**
     * frameTime and speedScale carry 10 fractional bits, so fixedPointOne is 1024 and stands for
     * one whole time unit or a speed of 1.0.
     */
    private static int fixedPointBits = 10;
    private static int fixedPointOne = 1 << fixedPointBits;
    private Animation[] animations;
    private Animation animation;
    /**
     * Index of the current track within the current animation.
     */
    private int frameIndex;
    /**
     * Time spent in the current track, in fixed point: 2560 means 2.5 units.
     */
    private int frameTime;
    private boolean stopAtEnd;
    /**
     * -2 takes looping from the animation's isLooping flag, -1 loops endlessly, and any other
     * value is a pass count. restart turns this into remainingLoops.
     */
    private int loopMode;
    /**
     * -1 means endless, 0 means finished, and a positive value is the number of passes left,
     * counting the current one.
     */
    private int remainingLoops;
    /**
     * Passes completed since the last restart. drawAt uses it to keep sample time rising across
     * loops, and seek sets it.
     */
    private int loopsDone;
    /**
     * Multiplier applied to positive advance deltas, in 1024ths.
     */
    private int speedScale;

    /**
     * Leaves animation null, so the instance needs copyStateTo before it can be played, measured
     * or drawn.
     */
    public Animation2() {
        speedScale = fixedPointOne;
    }

    public Animation2(int spriteId) {
        this(SpriteCache.load(spriteId));
    }

    /**
     * Loop mode -2, so looping follows the animation's own flag.
     */
    public Animation2(Animation animation) {
        speedScale = fixedPointOne;
        assign(null, animation, -2);
    }

    /**
     * Used by copy to keep an explicit loop mode: endless becomes -1 and anything else becomes a
     * single pass.
     */
    private Animation2(Animation animation, boolean endless) {
        speedScale = fixedPointOne;
        assign(null, animation, endless ? -1 : 1);
    }

    public Animation2(int[] spriteIds) {
        this(SpriteCache.loadAll(spriteIds));
    }

    public Animation2(Animation[] animations) {
        speedScale = fixedPointOne;
        // A one-element array is unwrapped so that animations stays null and getFrameCount reports
        // 1.
        if (animations.length == 1) {
            assign(null, animations[0], -2);
        } else {
            assign(animations, null, -2);
        }
    }

    private Animation2(Animation[] animations, boolean endless) {
        speedScale = fixedPointOne;
        if (animations.length == 1) {
            assign(null, animations[0], !endless ? 1 : -1);
        } else {
            assign(animations, null, !endless ? 1 : -1);
        }
    }

    /**
     * Releases the old state before taking references on the new one. With a list, animation is
     * set by play to list[0]; with a single animation, list is null and single becomes the current
     * animation.
     */
    private void assign(Animation[] list, Animation single, int mode) {
        if (animations != null) {
            release();
        } else if (animation != null) {
            animation.release();
        }

        animations = list;
        if (list != null) {
            int i = list.length;
            while (--i >= 0) {
                SpriteCache.addReferences(list[i], 1);
            }
        } else {
            SpriteCache.addReferences(single, 1);
            animation = single;
        }

        // Starts at entry 0 with stopOnEnd true, which also resets position and loop count.
        play(0, mode, true);
    }

    /**
     * True when the remaining passes include a wrap to the start. seek and the curve sampling then
     * wrap time instead of clamping it.
     */
    private boolean hasLoops() {
        return remainingLoops == -1 || remainingLoops > 1;
    }

    /**
     * Builds a new instance on the same animations with the same loop setting; position and speed
     * start fresh. Any positive loop count is recreated as a single pass, because the private
     * constructors only accept an endless flag.
     */
    public final Animation2 copy() {
        return loopMode == -2
                ? (animations == null ? new Animation2(animation) : new Animation2(animations))
                : (animations == null ? new Animation2(animation, loopMode == -1) : new Animation2(animations, loopMode == -1));
    }

    /**
     * Looks up the point with this id in the scene of the current track.
     */
    public final Point getFrame(int id) {
        return animation.getTrack(frameIndex).findFrame(id);
    }

    /**
     * Saves the renderer's tint, rotation and scale, and applies modulation curves on top of them.
     * It then chooses between drawing the animation straight to the target and painting an
     * offscreen image. Any renderer state it changes is restored before returning.
     */
    public final void drawAt(int x, int y) {
        Animation animation = this.animation;
        Scene scene = animation.getTrack(this.frameIndex);
        int[][] cmdData = scene.getCommands();
        int cmdLen = cmdData.length;

        if (cmdLen != 0) {
            Sprite renderer = GameScreen2.getRenderer();
            int origTint = renderer.getTint();
            int origAngle = renderer.getRotation();
            int origScaleX = renderer.getScaleX();
            int origScaleY = renderer.getScaleY();
            // Playback position in whole time units, used to sample every curve.
            int pos = getPosition();
            boolean hasModulation = animation.hasModulation();

            int tint;
            int angle;
            int scaleX;
            int scaleY;
            if (hasModulation) {
                boolean hasLoops = hasLoops();
                // Curve channels used here are 0 tint, 1 x, 2 y, 3 scale x, 4 scale y and 5
                // rotation.
                x += (animation.hasModulation() ? animation.curveValue(1, getPosition(), hasLoops) : 0);
                y += (animation.hasModulation() ? animation.curveValue(2, getPosition(), hasLoops) : 0);
                angle = origAngle + animation.curveValue(5, pos, hasLoops);
                // The effect tint applies only while the renderer tint equals -8355712.
                tint = origTint == -8355712 ? animation.curveValue(0, pos, hasLoops) : origTint;
                // Scale curves are in 1024ths: a renderer scale of 1024 and a curve value of 512
                // give 512.
                scaleX = origScaleX * animation.curveValue(3, pos, hasLoops) >> 10;
                scaleY = origScaleY * animation.curveValue(4, pos, hasLoops) >> 10;
            } else {
                tint = origTint;
                angle = origAngle;
                scaleX = origScaleX;
                scaleY = origScaleY;
            }

            // nothing to draw when the tint is fully transparent
            if ((tint & -16777216) != 0) {
                // Saved so that the modulated tint, rotation and scale apply only to this draw.
                // The matching restore is in either the buffered branch or the direct branch.
                if (hasModulation) {
                    renderer.save();
                    renderer.setTint(tint);
                    renderer.setRotation(angle);
                    renderer.setScale(scaleX, scaleY);
                }

                boolean buffered = false;
                boolean prebuilt = false;
                // The pivot is used to place the animation inside its buffer. For a prebuilt frame
                // it is replaced by the command's negated position.
                int offsetX = animation.getPivotX();
                int offsetY = animation.getPivotY();
                Canvas image = null;
                int flipFlags = 0;

                // a single image command is drawn directly from its prebuilt frame
                if (cmdLen == 1 && cmdData[0][0] == 1) {
                    buffered = true;
                    prebuilt = true;
                    // The command holds its type, x, y, a frame id for SpriteCache.getFrame, and
                    // flags. Flag bits 1 and 2 are copied into flipFlags, which is passed to
                    // paint.
                    int[] cmd = cmdData[0];
                    offsetX = -cmd[1];
                    offsetY = -cmd[2];
                    image = SpriteCache.getFrame(cmd[3]);
                    int flags = cmd[4];
                    if ((flags & 1) != 0) {
                        flipFlags |= 1;
                    }
                    if ((flags & 2) != 0) {
                        flipFlags |= 2;
                    }
                }

                // Other scenes are buffered when the tint is not -8355712, when blur is above 1 or
                // the mode is nonzero, or when the renderer is scaled or rotated and some command
                // is of type 1, 5, 7 or 9.
                if (!buffered) {
                    if (tint != -8355712) {
                        buffered = true;
                    } else if (renderer.getBlurX() > 1 || renderer.getBlurY() > 1 || renderer.getMode() != 0) {
                        buffered = true;
                    } else if (renderer.getScaleX() != 1024 || renderer.getScaleY() != 1024 || renderer.getRotation() != 0) {
                        for (int i = 0; i < cmdLen; i++) {
                            switch (cmdData[i][0]) {
                                case 1:
                                case 5:
                                case 7:
                                case 9:
                                    // Setting i to cmdLen ends the scan at the first matching
                                    // command.
                                    i = cmdLen;
                                    buffered = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                // Adds the completed passes so that sampling keeps moving forward across loops:
                // position 30, two loops done and a length of 100 give 230.
                int sampleTime = pos + loopsDone * animation.getLength();
                if (buffered) {
                    boolean useSceneImage;
                    if (useCache && animation.isReady()) {
                        useSceneImage = true;
                    } else {
                        useSceneImage = false;
                    }

                    if (!prebuilt) {
                        int areaWidth = animation.getAreaWidth();
                        int areaHeight = animation.getAreaHeight();
                        boolean needsRedraw = true;
                        if (!useSceneImage) {
                            scene.dropCachedImage();
                            // The buffer pool is created lazily. The first free buffer large
                            // enough is reused. New buffers get 20% headroom, so areaWidth 100 gives
                            // 120.
                            if (activeBuffers == null) {
                                activeBuffers = new Vector();
                                freeBuffers = new Vector();
                            }

                            boolean found = false;
                            image = null;
                            int fi = freeBuffers.size();
                            while (--fi >= 0) {
                                image = (Canvas) freeBuffers.elementAt(fi);
                                // Clears the viewport left from the buffer's previous use before
                                // its size is compared.
                                image.setViewport(0, 0);
                                if (areaWidth <= image.getWidth() && areaHeight <= image.getHeight()) {
                                    freeBuffers.removeElementAt(fi);
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                int bw = areaWidth * 12 / 10;
                                int bh = areaHeight * 12 / 10;
                                image = new Canvas(bw, bh);
                            }

                            // A buffer larger than the area is limited by a viewport of exactly
                            // areaWidth by areaHeight.
                            if (areaWidth != image.getWidth() || areaHeight != image.getHeight()) {
                                image.setViewport(areaWidth, areaHeight);
                            }

                            // The buffer stays active until it has been painted and is returned to
                            // freeBuffers below.
                            activeBuffers.addElement(image);
                        } else {
                            image = scene.getCachedImage();
                            // The scene's own image is redrawn only when it holds a sprite or no
                            // longer matches the renderer state.
                            needsRedraw = scene.hasAnimation() || !renderer.matchesState(image);
                        }

                        if (needsRedraw) {
                            // Only the flags survive the reset, so that drawing into the buffer
                            // starts from a plain renderer state. The earlier state is restored
                            // afterwards.
                            renderer.save();
                            int flags = renderer.getFlags();
                            renderer.reset();
                            renderer.setFlags(flags);
                            // The buffer is filled, made the render target at the origin, and the
                            // animation is drawn into it at the pivot offset and sampleTime.
                            Sprite.fillBackground(image, areaWidth, areaHeight);
                            renderer.setPosition(0, 0);
                            renderer.setTarget(image);
                            animation.draw(offsetX, offsetY, sampleTime);
                            renderer.restore();
                        }
                    }

                    // The renderer position is moved to x, y for the paint and then put back.
                    // Painting at the negated offset places the pivot on x, y.
                    int ox = renderer.getX();
                    int oy = renderer.getY();
                    renderer.setPosition(x, y);
                    renderer.paint(image, -offsetX, -offsetY, flipFlags);
                    renderer.setPosition(ox, oy);

                    // Prebuilt frames and scene images do not belong to the pool, so only pool
                    // buffers are returned.
                    if (!useSceneImage && !prebuilt) {
                        activeBuffers.removeElement(image);
                        freeBuffers.addElement(image);
                    }

                    if (hasModulation) {
                        renderer.restore();
                    }
                } else {
                    // The unbuffered path draws the animation straight to the current target with
                    // the renderer state as it is.
                    animation.draw(x, y, sampleTime);
                    if (hasModulation) {
                        renderer.restore();
                    }
                }
            }
        }
    }

    /**
     * With a list, index selects the animation; with a single animation, index is ignored.
     * restart(0) resets the position and resolves the loop count.
     */
    public final void play(int index, int loops, boolean stopOnEnd) {
        if (animations != null) {
            animation = animations[index];
        }
        loopMode = loops;
        stopAtEnd = stopOnEnd;
        restart(0);
    }

    /**
     * Points the shared renderer at g for this draw only, then restores its previous Graphics.
     */
    public final void render(Graphics g, int x, int y) {
        Sprite renderer = GameScreen2.getRenderer();
        Graphics old = renderer.getGraphics();
        renderer.setGraphics(g);
        drawAt(x, y);
        renderer.setGraphics(old);
    }

    public final void copyStateTo(Animation2 other) {
        // The other instance releases what it held, takes its own references on these animations
        // and restarts at entry 0 with the same loop mode; speed and position are not carried
        // over.
        other.assign(animations, animation, loopMode);
    }

    public final int getPeriod() {
        return animation.getLength();
    }

    /**
     * Jumps to an absolute time by restarting and replaying the time through advance at speed 1.0
     * with stopAtEnd off, then restores both. When looping, period must be nonzero. Example:
     * period 100 and time 250 advance by 50 and set loopsDone to 2; without looping, 250 is
     * clamped to 100, which ends the last pass.
     */
    public final void seek(int time) {
        int period = animation.getLength();
        boolean looping = hasLoops();
        int normalized = looping ? time % period : time > period ? period : time;
        restart(0);
        boolean prevStop = stopAtEnd;
        int prevSpeed = speedScale;
        stopAtEnd = false;
        speedScale = fixedPointOne;
        advance(normalized);
        speedScale = prevSpeed;
        stopAtEnd = prevStop;
        if (looping) {
            loopsDone = time / period;
        }
    }

    public final int getPosition() {
        // Track start offset plus the whole part of frameTime: offset 40 and frameTime 2560 give
        // 42.
        return animation.getOffset(frameIndex) + (frameTime >> fixedPointBits);
    }

    public final void advance(int delta) {
        // Does nothing once finished. Positive deltas are multiplied by speedScale into fixed
        // point; negative deltas are added as they are.
        if (remainingLoops != 0) {
            if (delta > 0) {
                delta *= speedScale;
                if (delta == 0 && speedScale > 0) {
                    delta = 1;
                }
            }

            int duration = animation.getDuration(frameIndex);
            frameTime += delta;
            if (frameTime < 0) {
                // Subtracting Integer.MIN_VALUE wraps a negative value into the non-negative
                // range, so -1 becomes 2147483647.
                frameTime -= Integer.MIN_VALUE;
            }

            // Each pass moves to the next track and carries the leftover time into it. With
            // stopAtEnd, the leftover is dropped and each track starts from 0.
            while (frameTime >> fixedPointBits >= duration) {
                int msDuration = duration << fixedPointBits;
                frameTime -= msDuration;
                if (stopAtEnd) {
                    frameTime = 0;
                }

                int numTracks = animation.getTrackCount();
                // Passing the last track completes one pass. A counted pass total is decremented,
                // while endless (-1) stays as it is.
                if (++frameIndex >= numTracks) {
                    if (remainingLoops > 0) {
                        remainingLoops--;
                    }
                    // On the last pass, playback stays on the final track with frameTime one below
                    // its end: a duration of 5 gives 5119, which getPosition reads as 4 past the
                    // track start.
                    if (remainingLoops == 0) {
                        frameIndex = numTracks - 1;
                        frameTime = msDuration - 1;
                        return;
                    }
                    frameIndex = 0;
                    loopsDone++;
                }

                duration = animation.getDuration(frameIndex);
            }
        }
    }

    public final Animation getAnimation() {
        return animation;
    }

    /**
     * Loop mode -2 is resolved here from the animation's own isLooping flag.
     */
    public final void restart(int trackIndex) {
        frameIndex = trackIndex;
        loopsDone = 0;
        if (loopMode == -2) {
            remainingLoops = animation.isLooping() ? -1 : 1;
        } else {
            remainingLoops = loopMode;
        }
        frameTime = 0;
    }

    public final Point[] getCells() {
        return animation.getTrack(frameIndex).getFrames();
    }

    public final int getFrameIndex() {
        // Index of the current animation within the list, or 0 when a single animation is held.
        int i = 0;

        // animation must be one of animations, otherwise the search runs past the end.
        if (animations != null) {
            while (animation != animations[i]) {
                i++;
            }
        }

        return i;
    }

    public final int getFrameCount() {
        // 0 when nothing is assigned, 1 for a single animation, otherwise the list length.
        return animations == null ? (animation != null ? 1 : 0) : animations.length;
    }

    public final int getCurrentFrame() {
        return frameIndex;
    }

    /**
     * True only after a counted number of passes has run out; endless playback never finishes.
     */
    public final boolean isFinished() {
        return remainingLoops == 0;
    }

    public final int getOffsetX() {
        return animation.getOriginX();
    }

    public final int getOffsetY() {
        return animation.getOriginY();
    }

    public final int getWidth() {
        return animation.getExtentX();
    }

    public final int getHeight() {
        return animation.getExtentY();
    }

    /**
     * Releases each held animation and then asks SpriteCache to free unused entries. Both fields
     * are null afterwards.
     */
    public final void release() {
        if (animations != null) {
            int i = animations.length;
            while (--i >= 0) {
                animations[i].release();
            }
            SpriteCache.releaseUnused();
            animations = null;
        } else if (animation != null) {
            animation.release();
            SpriteCache.releaseUnused();
        }
        animation = null;
    }
}
