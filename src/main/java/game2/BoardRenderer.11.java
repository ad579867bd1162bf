package game2;

/**
 * Board screen state plus touch handling; handleTouch reads the current state from the menu field.
 */
public final class BoardRenderer {
    private static BitmapFont altFont; // its height sizes the bottom touch zone
    private int timer;
    private String labelText;
    private int count;
    private int boardY;
    private int boardX;
    private int[] markers;
    private boolean dirty;
    private int[] flags;
    private int[] rolls;
    private int[] allowed;
    private Animation2[] anchorSprites;
    private int counter1;
    private int counter2;
    private int moveDirection;
    private int counter3;
    private boolean flag;
    private int hintValue;
    public boolean active;
    public boolean boardCleared;
    private int[] cursor;          // [0]=col, [1]=row — board grid cursor position
    private int[] anchor2;         // [0], [1] chosen by the aimed quadrant
    private Animation2[] triggerSprites;
    private int anchorX;
    private int anchorY;
    private int gaugeWidth;
    private int activeSlot;
    private int phase;
    private int barFill;
    private Animation2[] barSprites2;
    private int[] cells;
    private int gapWidth;
    private int hudSlotB;
    private int sideDirection;
    private boolean bonus;
    private boolean leftArrow;
    private boolean rightArrow;
    private int bottomX;
    private int bottomY;
    private int gaugeInsetY;
    private int badgeX;
    private int badgeY;
    private int cursorX;
    private int cursorY;
    private int bounceY;
    private boolean primaryTriggered;
    private boolean secondaryTriggered;
    private String titleText;
    private String infoText;
    private String promptText;
    private String detailText;
    private int gravity;
    private String captionA2;
    private String caption2;
    private String captionC2;
    private String captionD2;
    private String labelU;
    private String code;
    private String labelW;
    private int frameIndex;
    private int[] history;
    private boolean active4;
    private int activeIndex = -1;
    private int gaugeMax = 650;
    private GameMenu menu;         // supplies the current game state

    public final void advance(int midY) {
        boardY = midY;
    }

    public final boolean getCells() {
        return active4;
    }

    public final int isEndless() {
        return count;
    }

    /**
     * Moves to the next slot of history and restarts the 400 timer. After isFinished is true, one
     * more call makes getFrameIndex and getCount index past the 4-slot array.
     */
    public final void getCurrentFrame() {
        frameIndex++;
        active4 = true;
        timer = 400;
    }

    public final void restart(int leftX) {
        boardX = leftX;
    }

    /**
     * Same as getCurrentFrame but leaves frameIndex unchanged.
     */
    public final void getFrameSet() {
        active4 = true;
        timer = 400;
    }

    public final boolean getPosition() {
        return gravity <= 0;
    }

    /**
     * Frozen zeroes every badge and cursor position. Otherwise each position is an inset added to
     * anchorX or anchorY.
     */
    public final void setFrozen(boolean frozen) {
        if (frozen) {
            bounceY = 0;
            badgeX = 0;
            badgeY = 0;
            cursorX = 0;
            cursorY = 0;
        } else {
            bounceY = gaugeMax;
            badgeX = gaugeWidth + anchorX;
            badgeY = bottomX + anchorY;
            cursorX = bottomY + anchorX;
            cursorY = gaugeInsetY + anchorY;
        }
    }

    /**
     * Refills history in order 0..3 and sets frameIndex to -1. getCurrentFrame must run before
     * getFrameIndex or getCount, or history[-1] throws.
     */
    public final void getFrameCount() {
        frameIndex = -1;
        history = new int[4];
        for (int i = 0; i < 4; i++) {
            switch (i) {
                case 0:
                    history[0] = 0;
                    break;
                case 1:
                    history[1] = 1;
                    break;
                case 2:
                    history[2] = 2;
                    break;
                default:
                    history[3] = 3;
                    break;
            }
        }
    }

    public final int getFrameIndex() {
        return history[frameIndex];
    }

    public final void reroll(boolean activate) {
        if (activate || dirty) {
            dirty = false;
            // flags is a three-slot queue: the older entries shift down and the new pick lands in
            // flags[2].
            flags[0] = flags[1];
            flags[1] = flags[2];
            // Each group of allowed picks is enabled by its own chance roll
            for (int i = 0; i < 5; i++) {
                // Group 4 rolls against 100, which keeps pick 14 open so the retry loop below
                // always has a slot to land on.
                int chance = switch (i) {
                    case 0 -> 40;
                    case 1 -> 90;
                    case 2 -> 80;
                    case 3 -> 80;
                    case 4 -> 100;
                    default -> 0;
                };
                if (NumberRenderer.randomBetween(1, 100) <= chance) {
                    rolls[i] = 1;
                } else {
                    rolls[i] = 0;
                }
            }
            // allowed needs at least 15 slots. The groups cover indices 0-3, 4-5, 6-9, 10-13 and
            // 14.
            for (int i = 0; i < allowed.length; i++) {
                allowed[i] = 0;
            }
            for (int i = 0; i < 5; i++) {
                switch (i) {
                    case 0:
                        if (rolls[i] == 1) {
                            allowed[0] = 1;
                            allowed[1] = 1;
                            allowed[2] = 1;
                            allowed[3] = 1;
                        }
                        break;
                    case 1:
                        if (rolls[i] == 1) {
                            allowed[4] = 1;
                            allowed[5] = 1;
                        }
                        break;
                    case 2:
                        if (rolls[i] == 1) {
                            allowed[6] = 1;
                            allowed[7] = 1;
                            allowed[8] = 1;
                            allowed[9] = 1;
                        }
                        break;
                    case 3:
                        if (rolls[i] == 1) {
                            allowed[10] = 1;
                            allowed[11] = 1;
                            allowed[12] = 1;
                            allowed[13] = 1;
                        }
                        break;
                    case 4:
                        if (rolls[i] == 1) {
                            allowed[14] = 1;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Redraws from 0..14 until it hits an enabled slot, so groups with more slots are
            // picked more often.
            while (true) {
                int pick = NumberRenderer.randomBetween(0, 14);
                if (allowed[pick] != 0) {
                    flags[2] = pick;
                    return;
                }
            }
        }
    }

    /** Touch input for the board screens; x, y in screen coordinates. Returns true when the touch hits the centre area. */
    public final boolean handleTouch(int x, int y) {
        boolean handled = false;
        int state = menu.getState();
        int sw = Screen.getWidth(), sh = Screen.getHeight();

        switch (state) {
            case 13, 16 -> {
                // Offsets are taken from the screen centre, and distances are compared squared to
                // avoid a root.
                int dx = x - (sw >> 1), dy = y - (sh >> 1);
                int radius = dx * dx + dy * dy;
                Point f0 = anchorSprites[0].getFrame(0);
                Point f1 = anchorSprites[0].getFrame(1);
                int w = (f0.width >> 1) + (f1.width >> 1), h = (f0.height >> 1) + (f1.height >> 1);
                // r is the squared diagonal of the two half-frame sizes; radius < r / 2 keeps only
                // touches inside that area.
                int r = h * h + w * w;
                boolean[] valid = computeValidMoves();
                int prevX = anchor2[0], prevY = anchor2[1];
                if (radius < r / 2) {
                    // Shifting by 12 before hypotenuse and back afterwards keeps fractional
                    // precision in the distance.
                    int dist = NumberRenderer.hypotenuse(dx << 12, dy << 12) >> 12;
                    // The bands are 64 wide starting at 56. Anything under 56 or at 248 and beyond
                    // falls to the last branch. A choice applies only when valid marks it.
                    if (dist >= 56 && dist < 120) { if (valid[1]) { anchor2[0] = 1; anchor2[1] = 0; } }
                    else if (dist >= 120 && dist < 184) { if (valid[0]) { anchor2[0] = 0; anchor2[1] = 0; } }
                    else if (dist >= 184 && dist < 248) { if (valid[2]) { anchor2[0] = 0; anchor2[1] = 1; } }
                    else { if (valid[3]) { anchor2[0] = 1; anchor2[1] = 1; } }
                }
                // The label is laid out again only when the aimed quadrant actually changed.
                if (prevX != anchor2[0] || prevY != anchor2[1]) layoutLabel();
                beginSpin(0);
                sendHint();
            }
            case 14 -> {
                // Bottom zone: left of the centre gap steps left, right of it steps right
                if (y > sh - Screen.getBottomMargin() - hudSlotB - altFont.getHeight()) {
                    // A touch inside the centre gap is reported as handled and takes no step.
                    if (x < (sw >> 1) - (gapWidth >> 1)) applyStep(3);
                    else if (x > (sw >> 1) + (gapWidth >> 1)) applyStep(4);
                    else handled = true;
                }
            }
            case 15 -> {
                // Bottom zone: left of the centre gap jumps left, right of it jumps right
                if (y > sh - Screen.getBottomMargin() - hudSlotB - altFont.getHeight()) {
                    if (x < (sw >> 1) - (gapWidth >> 1)) applyJump(3);
                    else if (x > (sw >> 1) + (gapWidth >> 1)) applyJump(4);
                    else handled = true;
                }
            }
            case 7 -> {
                int dx = x - (sw >> 1), dy = y - (sh >> 1);
                int radius = dx * dx + dy * dy;
                Point f0 = anchorSprites[0].getFrame(0);
                Point f1 = anchorSprites[0].getFrame(1);
                int w = (f0.width >> 1) + (f1.width >> 1), h = (f0.height >> 1) + (f1.height >> 1);
                int r = h * h + w * w;
                // Unlike states 13 and 16, this state acts only on touches outside r / 2. The
                // bands are 64 wide from 19, and the last branch catches everything else.
                if (radius > r / 2) {
                    int dist = NumberRenderer.hypotenuse(dx << 12, dy << 12) >> 12;
                    if (dist >= 19 && dist < 83) startTurn(4);
                    else if (dist >= 83 && dist < 147) startTurn(1);
                    else if (dist >= 147 && dist < 211) startTurn(3);
                    else startTurn(2);
                } else {
                    // A touch in the centre area takes no turn and is reported to the caller.
                    handled = true;
                }
            }
        }
        return handled;
    }

    public final void startTurn(int direction) {
        this.counter1 = 0;
        this.counter2 = 0;
        this.counter3 = 0;
        // Direction 3 needs col > 0, 4 needs col < 8, 1 needs row > 0, and 2 needs row < 8. A move
        // off the 0..8 grid clears the turn instead.
        if (direction != 0) {
            if (!(this.cursor[0] > 0 && direction == 3) && !((this.cursor[0] < 8 && direction == 4) || (this.cursor[1] > 0 && direction == 1) || (this.cursor[1] < 8 && direction == 2))) {
                this.flag = false;
                this.moveDirection = 0;
                return;
            }
            this.flag = true;
            this.moveDirection = direction;
            sendHint();
            return;
        }
        this.flag = false;
        this.moveDirection = 0;
    }

    /**
     * Same reset as startTurn, but without the grid bounds check.
     */
    public final void beginSpin(int direction) {
        this.counter1 = 0;
        this.counter2 = 0;
        this.counter3 = 0;
        if (direction != 0) {
            this.flag = true;
            this.moveDirection = direction;
            sendHint();
        } else {
            this.flag = false;
            this.moveDirection = 0;
        }
    }

    public final void applyStep(int direction) {
        this.sideDirection = direction;
        if (direction == 3) {
            this.leftArrow = true;
        } else if (direction == 4) {
            this.rightArrow = true;
        }
        if (direction == 3 || direction == 4) {
            // cells[1] is checked for the left step and cells[3] for the right; only value 11 sets
            // bonus.
            if (direction == 4 && this.cells[3] == 11) {
                this.bonus = true;
            } else if (direction == 3 && this.cells[1] == 11) {
                this.bonus = true;
            } else {
                this.bonus = false;
            }
            // A centre cell of 7 or 8 drops by 5, for example 8 becomes 3. Other values stay.
            switch (this.cells[2]) {
                case 7 -> this.cells[2] = 2;
                case 8 -> this.cells[2] = 3;
            }
        }
        sendHint();
    }

    public final void applyJump(int direction) {
        this.sideDirection = direction;
        if (direction == 3) {
            this.leftArrow = true;
        } else if (direction == 4) {
            this.rightArrow = true;
        }
        if (direction == 3 || direction == 4) {
            // A jump also counts value 10 on the side cell as a bonus.
            if (direction == 4 && (this.cells[3] == 10 || this.cells[3] == 11)) {
                this.bonus = true;
            } else if (direction == 3 && (this.cells[1] == 10 || this.cells[1] == 11)) {
                this.bonus = true;
            } else {
                this.bonus = false;
            }
            // Centre values 6..9 drop by 5 to 1..4; other values stay.
            switch (this.cells[2]) {
                case 6 -> this.cells[2] = 1;
                case 7 -> this.cells[2] = 2;
                case 8 -> this.cells[2] = 3;
                case 9 -> this.cells[2] = 4;
            }
        }
        sendHint();
    }

    /**
     * Ids other than 39, 40 and 41 give an empty string.
     */
    public final String getLabel(int id) {
        switch (id) {
            case 39:
                return this.labelU;
            case 40:
                return this.code;
            case 41:
                return this.labelW;
            default:
                return "";
        }
    }

    /**
     * True once the last of the four history slots is current.
     */
    public final boolean isFinished() {
        return this.frameIndex == 3;
    }

    /**
     * Returns null for a history value outside 0..3.
     */
    public final String getCount() {
        switch (history[this.frameIndex]) {
            case 0:
                return this.captionA2;
            case 1:
                return this.caption2;
            case 2:
                return this.captionC2;
            case 3:
                return this.captionD2;
            default:
                return null;
        }
    }

    /**
     * Only modes 0 and 2 set a slot and play sprites, but activeIndex records any mode.
     */
    public final void setMode2(int mode) {
        switch (mode) {
            case 0:
                this.activeSlot = 1;
                this.barSprites2[0].play(0, 1, false);
                break;
            case 2:
                this.activeSlot = 3;
                this.phase = 0;
                this.barFill = 0;
                this.barSprites2[3].play(0, 1, false);
                this.barSprites2[4].play(0, 1, false);
                break;
        }
        this.activeIndex = mode;
    }

    public final void trigger(int type) {
        switch (type) {
            case 21:
            case 22:
            case 23:
                this.triggerSprites[0].play(0, 1, false);
                break;
            default:
                break;
        }
        // These flags are only ever set here, never cleared.
        if (type == 21) {
            this.primaryTriggered = true;
        }
        if (type == 22 || type == 23) {
            this.secondaryTriggered = true;
        }
    }

}
