package game2;

import java.util.Vector;

import platform.ui.graphics.Graphics;

/**
 * Playback state over one Animation or a list of them. Frame time carries 10 fractional bits.
 */
public final class Animation2 {
    private static Vector activeBuffers, freeBuffers;
    private static boolean useCache = true;
    /**
     * With 10 bits, a speedScale of 1024 means normal speed.
     */
    private static int fixedPointBits = 10;
    private static int fixedPointOne = 1 << fixedPointBits;
    private Animation[] frames;
    private Animation frameSet;
    private int frameIndex;
    private int frameTime;
    private boolean stopAtEnd;
    private int loopMode;
    private int remainingLoops;
    private int loopsDone;
    private int speedScale;

    public Animation2() {
        speedScale = fixedPointOne;
    }

    public Animation2(int spriteId) {
        this(SpriteCache.load(spriteId));
    }

    public Animation2(Animation animation) {
        speedScale = fixedPointOne;
        // Loop mode -2 takes looping from the frame set: endless if it loops, otherwise once.
        assign((Animation[]) null, animation, -2);
    }

    private Animation2(Animation animation, boolean reverse) {
        speedScale = fixedPointOne;
        // The flag selects loop mode -1, which is endless, or 1, which plays once. copy maps -1
        // back to the flag.
        assign((Animation[]) null, animation, reverse ? -1 : 1);
    }

    public Animation2(int[] spriteIds) {
        this(SpriteCache.loadAll(spriteIds));
    }

    public Animation2(Animation[] animations) {
        speedScale = fixedPointOne;
        if (animations.length == 1) {
            assign((Animation[]) null, animations[0], -2);
        } else {
            assign(animations, (Animation) null, -2);
        }
    }

    private Animation2(Animation[] animations, boolean reverse) {
        speedScale = fixedPointOne;
        if (animations.length == 1) {
            assign((Animation[]) null, animations[0], !reverse ? 1 : -1);
        } else {
            assign(animations, (Animation) null, !reverse ? 1 : -1);
        }
    }

    /**
     * Releases whatever is held before registering the new animations with SpriteCache, then
     * restarts at entry 0.
     */
    private void assign(Animation[] framesArray, Animation singleFrame, int loopCount) {
        if (frames != null) {
            release();
        } else if (frameSet != null) {
            frameSet.release();
        }

        frames = framesArray;
        if (framesArray != null) {
            int i = framesArray.length;
            while (--i >= 0) {
                SpriteCache.updateAnimation(framesArray[i], 1);
            }
        } else {
            SpriteCache.updateAnimation(singleFrame, 1);
            frameSet = singleFrame;
        }

        play(0, loopCount, true);
    }

    private boolean hasLoops() {
        // -1 means endless. More than 1 means passes remain after the current one.
        return remainingLoops == -1 || remainingLoops > 1;
    }

    /**
     * The copy keeps the loop mode but starts from the beginning.
     */
    public final Animation2 copy() {
        return loopMode == -2
                ? (frames == null ? new Animation2(frameSet) : new Animation2(frames))
                : (frames == null ? new Animation2(frameSet, loopMode == -1) : new Animation2(frames, loopMode == -1));
    }

    public final Point getFrame(int track) {
        return frameSet.getTrack(frameIndex).findFrame(track);
    }

    public final void drawAt(int x, int y) {
        Animation frameSet = this.frameSet;
        Scene scene = frameSet.getTrack(this.frameIndex);
        int[][] cmdData = scene.getCommands();
        int cmdLen = cmdData.length;

        if (cmdLen != 0) {
            Sprite menu = GameScreen2.getMenu();
            int origTint = menu.getTint();
            int origAngle = menu.getRotation();
            int origScaleX = menu.getScaleX();
            int origScaleY = menu.getScaleY();
            int pos = getPosition();
            boolean hasModulation = frameSet.hasModulation();

            int tint;
            int angle;
            int scaleX;
            int scaleY;
            if (hasModulation) {
                boolean hasLoops = hasLoops();
                // Effect channels used here: 0 tint, 1 x, 2 y, 3 and 4 the scales, and 5 rotation.
                x += (frameSet.hasModulation() ? frameSet.applyEffect(1, getPosition(), hasLoops) : 0);
                y += (frameSet.hasModulation() ? frameSet.applyEffect(2, getPosition(), hasLoops) : 0);
                angle = origAngle + frameSet.applyEffect(5, pos, hasLoops);
                // The effect tint applies only while the menu tint equals -8355712.
                tint = origTint == -8355712 ? frameSet.applyEffect(0, pos, hasLoops) : origTint;
                // Scales are in 1/1024 units, so an effect of 1024 leaves the scale unchanged.
                scaleX = origScaleX * frameSet.applyEffect(3, pos, hasLoops) >> 10;
                scaleY = origScaleY * frameSet.applyEffect(4, pos, hasLoops) >> 10;
            } else {
                tint = origTint;
                angle = origAngle;
                scaleX = origScaleX;
                scaleY = origScaleY;
            }

            // nothing to draw when the tint is fully transparent
            if ((tint & -16777216) != 0) {
                if (hasModulation) {
                    menu.save();
                    menu.setTint(tint);
                    menu.setRotation(angle);
                    menu.setScale(scaleX, scaleY);
                }

                boolean cmdDrawn = false;
                boolean usedCache = false;
                int offsetX = frameSet.getPivotX();
                int offsetY = frameSet.getPivotY();
                Canvas cmdImage = null;
                int cmdAnchor = 0;

                // a single image command is drawn directly from its prebuilt frame
                if (cmdLen == 1 && cmdData[0][0] == 1) {
                    cmdDrawn = true;
                    usedCache = true;
                    int[] cmd = cmdData[0];
                    offsetX = -cmd[1];
                    offsetY = -cmd[2];
                    cmdImage = SpriteCache.getFrame(cmd[3]);
                    int flags = cmd[4];
                    if ((flags & 1) != 0) {
                        cmdAnchor |= 1;
                    }
                    if ((flags & 2) != 0) {
                        cmdAnchor |= 2;
                    }
                }

                // Drawing goes through a buffer when the tint differs, when blur or mode is set,
                // or when a transform is active and any command has type 1, 5, 7 or 9.
                if (!cmdDrawn) {
                    if (tint != -8355712) {
                        cmdDrawn = true;
                    } else if (menu.getBlurX() > 1 || menu.getBlurY() > 1 || menu.getMode() != 0) {
                        cmdDrawn = true;
                    } else if (menu.getScaleX() != 1024 || menu.getScaleY() != 1024 || menu.getRotation() != 0) {
                        for (int i = 0; i < cmdLen; i++) {
                            switch (cmdData[i][0]) {
                                case 1:
                                case 5:
                                case 7:
                                case 9:
                                    // Setting i to cmdLen ends the scan at the first match.
                                    i = cmdLen;
                                    cmdDrawn = true;
                                    break;
                                default:
                                    break;
                            }
                        }
                    }
                }

                // Adding completed loops keeps effect time increasing across loops.
                int sampleTime = pos + loopsDone * frameSet.getLength();
                if (cmdDrawn) {
                    boolean cacheValid;
                    if (useCache && frameSet.isReady()) {
                        cacheValid = true;
                    } else {
                        cacheValid = false;
                    }

                    if (!usedCache) {
                        int padding = frameSet.getAreaWidth();
                        int margin = frameSet.getAreaHeight();
                        boolean needsRedraw = true;
                        if (!cacheValid) {
                            scene.invalidateSize();
                            // The buffer pool is created lazily. The first free buffer large
                            // enough is reused. New buffers get 20% headroom, so padding 100 gives
                            // 120.
                            if (activeBuffers == null) {
                                activeBuffers = new Vector();
                                freeBuffers = new Vector();
                            }

                            boolean found = false;
                            cmdImage = null;
                            int fi = freeBuffers.size();
                            while (--fi >= 0) {
                                cmdImage = (Canvas) freeBuffers.elementAt(fi);
                                cmdImage.setViewport(0, 0);
                                if (padding <= cmdImage.getWidth() && margin <= cmdImage.getHeight()) {
                                    freeBuffers.removeElementAt(fi);
                                    found = true;
                                    break;
                                }
                            }

                            if (!found) {
                                int bw = padding * 12 / 10;
                                int bh = margin * 12 / 10;
                                cmdImage = new Canvas(bw, bh);
                            }

                            // A larger reused buffer is narrowed to the requested size.
                            if (padding != cmdImage.getWidth() || margin != cmdImage.getHeight()) {
                                cmdImage.setViewport(padding, margin);
                            }

                            activeBuffers.addElement(cmdImage);
                        } else {
                            cmdImage = scene.getSize();
                            // The scene's own image is redrawn only when it holds a sprite or no
                            // longer matches the menu state.
                            needsRedraw = scene.hasSprite() || !menu.hasStates(cmdImage);
                        }

                        if (needsRedraw) {
                            // Only the flags survive the reset, so that drawing into the buffer
                            // starts from a plain menu state. The earlier state is restored
                            // afterwards.
                            menu.save();
                            int flags = menu.getFlags();
                            menu.reset();
                            menu.setFlags(flags);
                            Sprite.fillBackground(cmdImage, padding, margin);
                            menu.setPosition(0, 0);
                            menu.setFrame(cmdImage);
                            frameSet.draw(offsetX, offsetY, sampleTime);
                            menu.restore();
                        }
                    }

                    int ox = menu.getX();
                    int oy = menu.getY();
                    menu.setPosition(x, y);
                    menu.paint(cmdImage, -offsetX, -offsetY, cmdAnchor);
                    menu.setPosition(ox, oy);

                    // Temporary buffers go back to the free pool once painted.
                    if (!cacheValid && !usedCache) {
                        activeBuffers.removeElement(cmdImage);
                        freeBuffers.addElement(cmdImage);
                    }

                    if (hasModulation) {
                        menu.restore();
                    }
                } else {
                    frameSet.draw(x, y, sampleTime);
                    if (hasModulation) {
                        menu.restore();
                    }
                }
            }
        }
    }

    /**
     * index selects the entry when a list is held. Loop count and position start over.
     */
    public final void play(int index, int loops, boolean stopOnEnd) {
        if (frames != null) {
            frameSet = frames[index];
        }
        loopMode = loops;
        stopAtEnd = stopOnEnd;
        restart(0);
    }

    public final void render(Graphics g, int x, int y) {
        Sprite menu = GameScreen2.getMenu();
        Graphics old = menu.getGraphics();
        menu.setGraphics(g);
        drawAt(x, y);
        menu.setGraphics(old);
    }

    public final void copyStateTo(Animation2 other) {
        other.assign(frames, frameSet, loopMode);
    }

    public final int getPeriod() {
        return frameSet.getLength();
    }

    public final void seek(int time) {
        int period = frameSet.getLength();
        boolean looping = hasLoops();
        // Looping wraps and non-looping clamps to the period. Example: period 500 and time 1200
        // while looping advance by 200, with loopsDone set to 2. Period must be nonzero when
        // looping.
        int normalized = looping ? time % period : time > period ? period : time;
        restart(0);
        boolean prevStop = stopAtEnd;
        int prevSpeed = speedScale;
        // Advances at normal speed without stopping, then puts the caller's settings back.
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
        return frameSet.getOffset(frameIndex) + (frameTime >> fixedPointBits);
    }

    public final void advance(int delta) {
        if (remainingLoops != 0) {
            if (delta > 0) {
                // Scales real time into fixed point by the playback speed.
                delta *= speedScale;
                if (delta == 0 && speedScale > 0) {
                    delta = 1;
                }
            }

            int duration = frameSet.getDuration(frameIndex);
            frameTime += delta;
            if (frameTime < 0) {
                frameTime -= Integer.MIN_VALUE;
            }

            while (frameTime >> fixedPointBits >= duration) {
                int msDuration = duration << fixedPointBits;
                frameTime -= msDuration;
                // When stopAtEnd is set, leftover time is dropped at each track boundary.
                if (stopAtEnd) {
                    frameTime = 0;
                }

                int numTracks = frameSet.getTrackCount();
                if (++frameIndex >= numTracks) {
                    if (remainingLoops > 0) {
                        remainingLoops--;
                    }
                    // On the last pass, playback parks on the final track just before its end, and
                    // isFinished becomes true.
                    if (remainingLoops == 0) {
                        frameIndex = numTracks - 1;
                        frameTime = msDuration - 1;
                        return;
                    }
                    frameIndex = 0;
                    loopsDone++;
                }

                duration = frameSet.getDuration(frameIndex);
            }
        }
    }

    public final Animation getFrameSet() {
        return frameSet;
    }

    public final void restart(int trackIndex) {
        frameIndex = trackIndex;
        loopsDone = 0;
        if (loopMode == -2) {
            remainingLoops = frameSet.isLooping() ? -1 : 1;
        } else {
            remainingLoops = loopMode;
        }
        frameTime = 0;
    }

    public final Point[] getCells() {
        return frameSet.getTrack(frameIndex).getFrames();
    }

    public final int getFrameIndex() {
        int i = 0;

        // frameSet must be one of frames, otherwise the search runs past the end.
        if (frames != null) {
            while (frameSet != frames[i]) {
                i++;
            }
        }

        return i;
    }

    public final int getFrameCount() {
        return frames == null ? (frameSet != null ? 1 : 0) : frames.length;
    }

    public final int getCurrentFrame() {
        return frameIndex;
    }

    public final boolean isFinished() {
        return remainingLoops == 0;
    }

    public final int getOffsetX() {
        return frameSet.getOriginX();
    }

    public final int getOffsetY() {
        return frameSet.getOriginY();
    }

    public final int getWidth() {
        return frameSet.getExtentX();
    }

    public final int getHeight() {
        return frameSet.getExtentY();
    }

    /**
     * Each held animation is released before unused cache entries are purged.
     */
    public final void release() {
        if (frames != null) {
            int i = frames.length;
            while (--i >= 0) {
                frames[i].release();
            }
            SpriteCache.releaseUnused();
            frames = null;
        } else if (frameSet != null) {
            frameSet.release();
            SpriteCache.releaseUnused();
        }
        frameSet = null;
    }
}
