package game2;

import platform.ui.graphics.Graphics;

/**
 * Draws the three-slot board row, title and subtitle, and the cursor label. It also runs the tile
 * path search and keeps the A/B/C mode counters and the timer sequence.
 */
public final class BoardRenderer {
    private static BitmapFont font;
    private static BitmapFont altFont;
    private int cooldown;
    private String captionD;
    private String titleText;
    private String messageText;
    private String hintText;
    private int counter2;
    private int[] pick;
    private String[] menuLabels;
    private String[] helpLines;
    private int spawnProgress;
    private int ghostAlpha;
    private boolean found1;
    private int maxA;
    private int posX;
    private int posY;
    private int areaWidth;
    private int areaHeight;
    private int marginX;
    private String heading;   // title text
    private String caption;   // subtitle text
    private String label;     // text on hovered piece
    private int boxX;
    private int boxY;
    private int boxWidth;
    private int boxHeight;
    private Animation2 cursorSprite;
    private Animation2 flashSprite;
    private Animation2 bannerSprite;
    private Animation2[] overlaySprites;
    private Animation2 cursorSprite2;
    private Animation2 bannerSprite2;
    private int[] baseCounts;
    private int[] pathY;
    private int[] flags;
    private Animation2[] anchorSprites;
    private int offsetY;
    private int maxPages;
    private boolean alive;
    public boolean active;
    private Animation2[] downLargeSprites;
    private Animation2[] downSmallSprites;
    private Animation2[] boltSprites;
    private Animation2[] elevenSprites;
    private Animation2[] normalSpritesC;
    private int[][] tileMap;
    private StringBuffer textBuffer;
    private boolean bonusMode;
    private int[] bonusX;
    private int[] bonusY;
    private int[] countA;
    private int[] countB;
    private int[] delaysA;
    private int[] delaysB;
    private int[] distance;
    private int[] lineLengths;
    private int curNode;
    private int stepB;
    private int gridWidth;
    private int cellCount;
    private int goalIndex;
    private int startIndex;
    private int[] cursor;
    private int elapsed;
    private int bossIndex;
    private boolean hasB;
    private boolean extraActive;
    private Animation2 headerSprite;
    private Animation2[] frames2;
    private boolean labelVisible;
    private int labelX;
    private int labelY;
    private int frameLimit;
    private boolean dirty2;
    private boolean hudReady;
    private Cell[][] cells;
    private int limitA;
    private int comboCount;
    private int countB2;
    private int countC2;
    private int target;
    private boolean modeA;
    private boolean modeB;
    private boolean modeC;
    private Animation2 leftPanel;
    private Animation2 altIconSprite;
    private int baseY2;
    private int menuRows;
    private int phase;
    private int barFill;
    private Animation2[] barSprites2;
    private int[] sequence;
    private int currentPiece;
    private int counter3;
    private int phaseElapsed;
    private int menuShift;
    private boolean finished;
    private int bounceY;
    private Animation2 fontSprite;
    private int maxCount2;
    private int rangeHi;
    private int scrollAccumulator;
    private boolean overRange;
    private String nameText;
    private boolean found2;
    private String infoText;
    private String promptText;
    private String footerText;
    /**
     * -1 selects the resting layout in paintLayers; advancePhase moves it upward.
     */
    private int activeIndex = -1;
    /**
     * These initial levels match the values resetPhases restores.
     */
    private int baseLevelA = 3;
    private int baseLevelB = 2;
    private int baseLevelC = 1;
    private int gaugeMax = 650;
    private GameMenu menuA;
    private String captionText;

    /**
     * Draws the three slots at (baseCounts[i], pathY[i]). activeIndex picks the layout: -1 is the
     * resting one and 0..4 are the later phases that advancePhase steps through. Values outside
     * -1..4 draw nothing. Slot 0 takes overlay flags[i] and slots 1 and 2 take flags[i] + 15, so
     * overlaySprites needs 15 entries beyond the largest flag.
     */
    private void paintLayers(Graphics drawer) {
        // Calculate boolean once
        int currentStage = menuA.getState();

        // True only in modeA with a stage outside 24..31. Otherwise the resting layout leaves out
        // slot 0's banner and overlay.
        boolean shouldDrawMiddle = modeA && currentStage != 24 && currentStage != 25 && currentStage != 26 && currentStage != 27 && currentStage != 28 && currentStage != 29 && currentStage != 30 && currentStage != 31;

        for (int i = 0; i < 3; i++) {
            if (activeIndex == -1) {
                int drawX = baseCounts[i];
                int drawY = pathY[i];
                if (i == 0 && bannerSprite2 != null) {
                    if (shouldDrawMiddle) {
                        bannerSprite2.render(drawer, drawX, drawY);
                    }
                } else if (cursorSprite2 != null) {
                    cursorSprite2.render(drawer, drawX, drawY);
                }
                if (overlaySprites[flags[i]] != null) {
                    if(i == 0){
                        if(shouldDrawMiddle){
                            overlaySprites[flags[i]].render(drawer, drawX, drawY);
                        }
                    } else {
                        overlaySprites[flags[i] + 15].render(drawer, drawX, drawY);
                    }
                }
            } else if (activeIndex == 0) {
                int drawX = baseCounts[i];
                int drawY = pathY[i];
                if (i == 0 && barSprites2[0] != null) {
                    barSprites2[0].render(drawer, drawX, drawY);
                } else if (cursorSprite2 != null) {
                    cursorSprite2.render(drawer, drawX, drawY);
                }
                // Slot 0 is drawn with barSprites2[0] and gets no overlay.
                if (overlaySprites[flags[i]] != null && i > 0) {
                    overlaySprites[flags[i] + 15].render(drawer, drawX, drawY);
                }
            } else if (activeIndex == 1) {
                int drawX = baseCounts[i];
                int drawY = pathY[i];
                // Only slots 1 and 2 are drawn.
                if (i > 0) {
                    if (cursorSprite2 != null) {
                        cursorSprite2.render(drawer, drawX, drawY);
                    }
                    if (overlaySprites[flags[i]] != null) {
                        overlaySprites[flags[i] + 15].render(drawer, drawX, drawY);
                    }
                }
            } else if (activeIndex == 2) {
                if (i != 0) {
                    int drawX = baseCounts[i];
                    // Slots 1 and 2 are lifted by barFill pixels.
                    int drawY = pathY[i] - barFill;
                    if (cursorSprite2 != null) {
                        cursorSprite2.render(drawer, drawX, drawY);
                    }
                    if (overlaySprites[flags[i]] != null) {
                        overlaySprites[flags[i] + 15].render(drawer, drawX, drawY);
                    }
                }
            } else if (activeIndex == 3) {
                if (i != 0) {
                    // Slots 1 and 2 are drawn at the positions of slots 0 and 1, so the row
                    // appears shifted by one.
                    int drawX = baseCounts[i - 1];
                    int drawY = pathY[i - 1];
                    if (i == 1 && barSprites2[3] != null) {
                        barSprites2[3].render(drawer, drawX, drawY);
                    } else if (cursorSprite2 != null) {
                        cursorSprite2.render(drawer, drawX, drawY);
                    }
                    if (overlaySprites[flags[i]] != null) {
                        overlaySprites[flags[i] + 15].render(drawer, drawX, drawY);
                    }
                }
            } else if (activeIndex == 4) {
                int drawX = baseCounts[i];
                int drawY = pathY[i];
                if (i == 0 && bannerSprite2 != null) {
                    bannerSprite2.render(drawer, drawX, drawY);
                } else if (i == 2 && barSprites2[4] != null) {
                    barSprites2[4].render(drawer, drawX, drawY);
                } else if (cursorSprite2 != null) {
                    cursorSprite2.render(drawer, drawX, drawY);
                }
                // Slot 2 gets no overlay in this layout; barSprites2[4] already replaced its base.
                if (overlaySprites[flags[i]] != null) {
                    if (i == 0) {
                        overlaySprites[flags[i]].render(drawer, drawX, drawY);
                    } else if (i < 2) {
                        overlaySprites[flags[i] + 15].render(drawer, drawX, drawY);
                    }
                }
            }
        }
    }

    /**
     * Breadth-first search over tileMap, indexed row-major, from the type 3 cell to the type 2
     * cell. Returns false if the goal is not reached within distance.length dequeues. With
     * isFinalPath it then walks the path back, filling bonusX/bonusY and the countA/countB flags.
     * bonusMode stays false during the search and turns true only when that walk begins.
     */
    private boolean findPath(boolean isFinalPath) {
        if (isFinalPath) {
            this.bonusMode = false;
        }

        // 1. Initialize Dimensions (row-major: index = row * width + col)
        this.gridWidth = this.tileMap[0].length;
        this.cellCount = this.tileMap.length * this.gridWidth;

        // 2. Reset Pathfinding Arrays
        for (int k = 0; k < this.cellCount; k++) {
            // distance is both the reached mark and the queue link: -1 reads as unreached, -2 is a
            // wall, and any other value is the next cell in the queue. lineLengths holds, for each
            // reached cell, the offset back to the cell it was reached from.
            this.distance[k] = -1;
            this.lineLengths[k] = -1;

            int cellType = this.tileMap[k / gridWidth][k % gridWidth];

            if (cellType == 0) {
                distance[k] = -2; // blocked / wall
            } else if (cellType == 2) {
                this.goalIndex = k;
            } else if (cellType == 3) {
                this.startIndex = k;
            }
        }

        // 3. Initialize Search State
        this.curNode = this.startIndex;
        // stepB is the queue tail and curNode the head. Appending writes into the tail's entry, so
        // the start cell stops reading -1 after the first append.
        this.stepB = this.startIndex;
        int stepCounter = 0;
        int maxSteps = distance.length;

        // 4. BFS Loop; distance[] links the visited nodes into a queue
        while (curNode != goalIndex) {
            // Explore 4 neighbors
            setParent(curNode, 1);
            setParent(curNode, -1);
            setParent(curNode, gridWidth);
            setParent(curNode, -gridWidth);

            // Move to next node in the queue
            if (curNode >= 0 && curNode < distance.length) {
                // When the queue runs dry, the head reads a link that is still -1. curNode then
                // stays out of range, and only the step cap ends the loop.
                curNode = distance[curNode];
            }

            // Safety break
            if (++stepCounter == maxSteps) {
                return false;
            }
        }

        // 5. Trace Path and Find Branches
        if (!isFinalPath) {
            return true;
        }

        this.bonusMode = true;

        int currentDir = 0; // 1=up, 2=down, 3=left, 4=right
        // lineIndex and rowIndex start at the cursor and move one cell per record, in step with
        // bonusX/bonusY. Left/right moves change lineIndex, so cells is indexed
        // [horizontal][vertical] here.
        int lineIndex = cursor[0];
        int rowIndex = cursor[1];
        int segmentLength = 1;
        int prevX = -1;
        int prevY = -1;
        int pathLen = 0;

        // Backtrack from the end of the path to the start, recording every third step
        while (curNode != startIndex) {
            // segmentLength starts at 1, so the first record is made one step back from the goal
            // and then at every third cell after that.
            if (++segmentLength == 3) {
                // Get the direction of the segment
                if (curNode >= 0 && curNode < lineLengths.length) {
                    // The stored offset points from this cell toward its parent, so the direction
                    // is that of the walk back to the start. With gridWidth 5, an offset of 5
                    // gives 2 (down) and -5 gives 1 (up).
                    int step = lineLengths[curNode];
                    if (step > 0) {
                        currentDir = (step == 1) ? 4 : 2;
                    } else if (step == -1) {
                        currentDir = 3;
                    } else {
                        currentDir = 1;
                    }
                }

                // Carry over accumulated offset
                if (pathLen > 0) {
                    // Each record adds exactly one unit to the previous total, whatever the
                    // three-cell spacing, so entries are running offsets: directions 4, 4, 2 give
                    // (1,0), (2,0), (2,1).
                    prevX = bonusX[pathLen - 1];
                    prevY = bonusY[pathLen - 1];
                }

                if (curNode >= 0 && curNode < lineLengths.length) {
                    if (currentDir == 1) {
                        rowIndex--;
                        if (pathLen == 0) {
                            bonusX[pathLen] = 0;
                            bonusY[pathLen] = -1;
                        } else {
                            bonusX[pathLen] = prevX;
                            bonusY[pathLen] = prevY - 1;
                        }
                    } else if (currentDir == 2) {
                        rowIndex++;
                        if (pathLen == 0) {
                            bonusX[pathLen] = 0;
                            bonusY[pathLen] = 1;
                        } else {
                            bonusX[pathLen] = prevX;
                            bonusY[pathLen] = prevY + 1;
                        }
                    } else if (currentDir == 3) {
                        lineIndex--;
                        if (pathLen == 0) {
                            bonusX[pathLen] = -1;
                            bonusY[pathLen] = 0;
                        } else {
                            bonusX[pathLen] = prevX - 1;
                            bonusY[pathLen] = prevY;
                        }
                    } else if (currentDir == 4) {
                        lineIndex++;
                        if (pathLen == 0) {
                            bonusX[pathLen] = 1;
                            bonusY[pathLen] = 0;
                        } else {
                            bonusX[pathLen] = prevX + 1;
                            bonusY[pathLen] = prevY;
                        }
                    }

                    // Scan 3x5 area around the cursor
                    if (lineIndex >= cursor[0] - 1 && lineIndex <= cursor[0] + 1 && rowIndex >= cursor[1] - 2 && rowIndex <= cursor[1] + 2) {
                        // Kind 6, or a level above 1, flags the cell's group in countA; levels 0
                        // and 1 flag it in countB. This method only ever sets flags to 1, never
                        // clears them.
                        if (cells[lineIndex][rowIndex].kind == 6) {
                            countA[cells[lineIndex][rowIndex].group] = 1;
                        } else if (cells[lineIndex][rowIndex].level <= 1) {
                            countB[cells[lineIndex][rowIndex].group] = 1;
                        } else {
                            countA[cells[lineIndex][rowIndex].group] = 1;
                        }
                    }
                } else {
                    // For an out-of-range cell the entry repeats the previous offset, or (0,0) for
                    // the first, so the record count still advances.
                    if (pathLen == 0) {
                        bonusX[pathLen] = 0;
                        bonusY[pathLen] = 0;
                    } else {
                        bonusX[pathLen] = prevX;
                        bonusY[pathLen] = prevY;
                    }
                }

                pathLen++;

                // Stops once bonusX is full; bonusY must be at least as long as bonusX.
                if (pathLen >= bonusX.length) {
                    return true;
                }
                segmentLength = 0;
            }

            if (curNode >= 0 && curNode < lineLengths.length) {
                curNode += lineLengths[curNode];
            }
        }

        return true;
    }

    /**
     * Appends curNode + step if that index lies inside distance and still reads -1, so walls (-2)
     * and linked cells are skipped. The link goes into the current tail, so the newly appended
     * cell keeps -1 until another cell follows it. Storing -step lets the walk back add
     * lineLengths[n] to reach the parent: from cell 7 with step 5, cell 12 gets -5, and 12 + -5 =
     * 7.
     */
    private void setParent(int curNode, int step) {

        // Bound checks
        if ((curNode + step) >= 0 && (curNode + step) < distance.length && distance[curNode + step] == -1) {
            // Mark as visited
            // Set direction for traceback
            distance[stepB] = curNode + step;
            stepB = curNode + step;
            lineLengths[curNode + step] = -step;
        }
    }

    private void drawTitle(Graphics drawer) {
        int screenW = GameScreen2.getWidth();
        flashSprite.render(drawer, screenW, 0);
        Point frame = flashSprite.getFrame(0);
        int x = screenW + frame.x;
        // Text is centred vertically in frame 0: with frame.y 10, height 40 and font height 16, y
        // = 10 + 20 - 8 = 22. x starts at the frame's offset measured from the screen width.
        int y = frame.y + (frame.height >> 1) - (font.getHeight() >> 1);
        font.drawString(drawer, heading, x, y, 20);
    }

    // Render regular caption
    private void drawSubtitle(Graphics drawer) {
        int screenW = GameScreen2.getWidth();
        bannerSprite.render(drawer, screenW, 0);
        Point frame = bannerSprite.getFrame(0);
        int x = screenW + frame.x;
        int y = frame.y + (frame.height >> 1) - (font.getHeight() >> 1);
        font.drawString(drawer, caption, x, y, 20);
    }

    /**
     * Masks 0..3 map to one fixed sprite. Masks 4..9 choose between two sprites, 10..13 choose by
     * a pair from three options, and 14 by a pair from four. Any other mask gives 0. The option
     * count equals the number of isGroup tests the mask passes.
     */
    private static int pickSprite(int mask) {
        int sprite = 0;
        int indexA = NumberRenderer.randomBetween(0, 3);
        int indexB = NumberRenderer.randomBetween(0, 3);
        switch (mask) {
            case 0:
                sprite = 4;
                break;
            case 1:
                sprite = 12;
                break;
            case 2:
                sprite = 16;
                break;
            case 3:
                sprite = 8;
                break;
            case 4:
                sprite = indexA > 1 ? 2 : 9;
                break;
            case 5:
                sprite = indexA > 1 ? 14 : 7;
                break;
            case 6:
                sprite = indexA > 1 ? 1 : 5;
                break;
            case 7:
                sprite = indexA > 1 ? 10 : 6;
                break;
            case 8:
                sprite = indexA > 1 ? 11 : 15;
                break;
            case 9:
                sprite = indexA > 1 ? 3 : 13;
                break;
            case 10:
                // Redraws until indexA is in 0..2 and indexB is in 0..2 and differs from it, so
                // the pair always names two different options.
                while (indexA > 2) {
                    indexA = NumberRenderer.randomBetween(0, 2);
                }
                while (indexB > 2 || indexB == indexA) {
                    indexB = NumberRenderer.randomBetween(0, 2);
                }

                switch (indexA) {
                    case 0:
                        sprite = indexB == 1 ? 2 : 1;
                        break;

                    case 1:
                        sprite = indexB == 0 ? 9 : 10;
                        break;

                    case 2:
                        sprite = indexB == 0 ? 5 : 6;
                        break;

                    default:
                        break;
                }
                break;
            case 11:
                while (indexA > 2) {
                    indexA = NumberRenderer.randomBetween(0, 2);
                }
                while (indexB > 2 || indexB == indexA) {
                    indexB = NumberRenderer.randomBetween(0, 2);
                }

                switch (indexA) {
                    case 0:
                        sprite = indexB == 1 ? 11 : 10;
                        break;

                    case 1:
                        sprite = indexB == 0 ? 15 : 14;
                        break;

                    case 2:
                        sprite = indexB == 0 ? 6 : 7;
                        break;

                    default:
                        break;
                }
                break;
            case 12:
                while (indexA > 2) {
                    indexA = NumberRenderer.randomBetween(0, 2);
                }
                while (indexB > 2 || indexB == indexA) {
                    indexB = NumberRenderer.randomBetween(0, 2);
                }

                switch (indexA) {
                    case 0:
                        sprite = indexB == 1 ? 2 : 3;
                        break;

                    case 1:
                        sprite = indexB == 0 ? 9 : 11;
                        break;

                    case 2:
                        sprite = indexB == 0 ? 13 : 15;
                        break;

                    default:
                        break;
                }
                break;
            case 13:
                while (indexA > 2) {
                    indexA = NumberRenderer.randomBetween(0, 2);
                }
                while (indexB > 2 || indexB == indexA) {
                    indexB = NumberRenderer.randomBetween(0, 2);
                }

                switch (indexA) {
                    case 0:
                        sprite = indexB == 1 ? 3 : 1;
                        break;

                    case 1:
                        sprite = indexB == 0 ? 13 : 14;
                        break;

                    case 2:
                        sprite = indexB == 0 ? 5 : 7;
                        break;

                    default:
                        break;
                }
                break;
            case 14:
                // Only indexB is redrawn here; both come from randomBetween(0, 3) and end up
                // different.
                while (indexB == indexA) {
                    indexB = NumberRenderer.randomBetween(0, 3);
                }
                switch (indexA) {
                    case 0:
                        sprite = indexB == 1 ? 2 :
                                indexB == 2 ? 3 :
                                        1;
                        break;

                    case 1:
                        sprite = indexB == 0 ? 9 :
                                indexB == 2 ? 11 :
                                        10;
                        break;

                    case 2:
                        sprite = indexB == 0 ? 13 :
                                indexB == 1 ? 15 :
                                        14;
                        break;

                    case 3:
                        sprite = indexB == 0 ? 5 :
                                indexB == 1 ? 6 :
                                        7;
                        break;

                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return sprite;
    }

    /**
     * Masks 0..3 pass exactly one of the four group tests, 4..9 pass two, 10..13 pass three, and
     * 14 and 15 pass all four.
     */
    private static boolean isGroupOne(int mask) {
        return mask == 0 || mask == 4 || mask == 6 || mask == 9 || mask == 10 || mask == 12 || mask == 13 || mask == 14 || mask == 15;
    }

    private static boolean isGroupTwo(int mask) {
        return mask == 1 || mask == 4 || mask == 7 || mask == 8 || mask == 10 || mask == 11 || mask == 12 || mask == 14 || mask == 15;
    }

    private static boolean isGroupThree(int mask) {
        return mask == 2 || mask == 5 || mask == 8 || mask == 9 || mask == 11 || mask == 12 || mask == 13 || mask == 14 || mask == 15;
    }

    private static boolean isGroupFour(int mask) {
        return mask == 3 || mask == 5 || mask == 6 || mask == 7 || mask == 10 || mask == 11 || mask == 13 || mask == 14 || mask == 15;
    }

    /**
     * hasB and extraActive become true when any delaysA or delaysB entry equals 1, and those
     * entries' animations are restarted. elapsed ends at 0 if either is set, otherwise at
     * bossIndex.
     */
    public final void refreshSlots() {
        this.hasB = false;
        this.extraActive = false;
        int i = 0;
        while (true) {
            if (i >= this.delaysA.length) break;
            if (this.delaysA[i] == 1) {
                this.hasB = true;
                break;
            }
            i++;
        }
        int i2 = 0;
        while (true) {
            if (i2 >= this.delaysB.length) break;
            if (this.delaysB[i2] == 1) {
                this.extraActive = true;
                break;
            }
            i2++;
        }
        if (this.hasB) {
            this.elapsed = 0;
            for (int i3 = 0; i3 < this.delaysA.length; i3++) {
                if (this.delaysA[i3] == 1 && this.downLargeSprites[i3] != null) {
                    this.downLargeSprites[i3].play(0, 1, false);
                }
            }
        }
        if (this.extraActive) {
            this.elapsed = 0;
            for (int i4 = 0; i4 < this.delaysB.length; i4++) {
                if (this.delaysB[i4] == 1 && this.downSmallSprites[i4] != null) {
                    this.downSmallSprites[i4].play(0, 1, false);
                }
            }
        }
        if (!this.hasB && !this.extraActive) {
            this.elapsed = this.bossIndex;
        } else {
            this.elapsed = 0;
        }
    }

    /**
     * Returns true at most once for each time hudReady is set, because reading it clears it.
     */
    public final boolean consumeRedraw() {
        if (!hudReady) return false;
        hudReady = false;
        return true;
    }

    public final void requestRedraw() {
        frameLimit = 1;
        dirty2 = true;
    }

    /**
     * Each of the three panes gets its own Animation2, seeded from headerSprite by copyStateTo.
     */
    public final void createPanes() {
        this.frames2 = new Animation2[3];
        for (int i = 0; i < this.frames2.length; i++) {
            this.frames2[i] = new Animation2();
            this.headerSprite.copyStateTo(this.frames2[i]);
        }
    }

    /**
     * The label shows only for cursor values 12..20, which index entries 0..8 of the bolt, eleven
     * and normalC arrays; a value of 15 uses entry 3.
     */
    public final void layoutLabel() {
        int i = 8;
        int cursorValue = getCursorValue();
        if (cursorValue < 12 || cursorValue > 20) {
            this.labelVisible = false;
            return;
        }
        int i2 = getCursorValue();
        int dir = computeDirIndex();
        if (dir < 0) {
            dir = 0;
        }
        // The direction index is clamped to 0..8, with values above 8 using 8, and selects anchor
        // frame i + 2, which covers frames 2..10.
        if (dir <= 8) {
            i = dir;
        }
        int x = (GameScreen2.getWidth() - this.anchorSprites[0].getLength()) >> 1;
        int y = this.offsetY;
        int x2 = x + this.anchorSprites[0].getFrame(i + 2).x;
        int y2 = y + this.anchorSprites[0].getFrame(i + 2).y;
        // Levels outside 0..3 leave the label at the anchor-frame position.
        switch (this.cells[cursor[0]][cursor[1]].level) {
            case 0:
            case 1:
                x2 += this.boltSprites[i2 - 12].getFrame(0).x;
                y2 += this.boltSprites[i2 - 12].getFrame(0).y;
                break;
            case 2:
                x2 += this.elevenSprites[i2 - 12].getFrame(0).x;
                y2 += this.elevenSprites[i2 - 12].getFrame(0).y;
                break;
            case 3:
                x2 += this.normalSpritesC[i2 - 12].getFrame(0).x;
                y2 += this.normalSpritesC[i2 - 12].getFrame(0).y;
                break;
        }
        this.labelX = x2;
        this.labelY = y2;
        this.labelVisible = true;
        int num = this.cells[cursor[0]][cursor[1]].values[computeDirIndex()];
        this.textBuffer.append(captionText);
        this.textBuffer.append(num);
        this.label = this.textBuffer.toString();
        // textBuffer is emptied after use so the next call starts from captionText alone.
        this.textBuffer.delete(0, this.textBuffer.length());
    }


    public final int getPhase() {
        return this.activeIndex;
    }

    /**
     * Returns true on the call that brings phase to 0, without moving activeIndex; otherwise it
     * steps activeIndex. Starting from phase 3 and activeIndex -1, the calls give 0, then 1, then
     * true with activeIndex still 1.
     */
    public final boolean advancePhase() {
        this.phase--;
        if (this.phase == 0) return true;
        this.activeIndex++;
        return false;
    }

    public final boolean isFinished2() {
        return this.finished;
    }

    /**
     * The setup methods store 11 only when hasLinePiece() was false. This therefore marks the
     * timer finished once a line piece exists while an 11 is still in the sequence.
     */
    public final void checkFlags() {
        if (!modeA) return;
        for (int i = 0; i < this.sequence.length; i++) {
            if (this.sequence[i] == 11 && hasLinePiece()) {
                this.finished = true;
            }
        }
    }

    public final void markFinished() {
        this.finished = true;
    }

    public final int getCounter() {
        return this.counter3;
    }

    public final int getLimit() {
        return this.currentPiece;
    }

    /**
     * sequence needs at least five entries. currentPiece, which getLimit returns, is always
     * sequence[2]: 5 here, and 6 or 9 in setupTimerB.
     */
    public final void setupTimerA() {
        this.finished = false;
        this.phaseElapsed = 0;
        this.menuShift = 0;
        if (hasLinePiece()) {
            this.sequence[0] = 2;
        } else {
            this.sequence[0] = 11;
        }
        this.sequence[1] = 3;
        this.sequence[2] = 5;
        if (hasLinePiece()) {
            this.sequence[3] = 2;
        } else {
            this.sequence[3] = 11;
        }
        this.sequence[4] = 3;
        this.currentPiece = this.sequence[2];
    }

    public final void setupTimerB() {
        this.finished = false;
        this.phaseElapsed = 0;
        this.menuShift = 0;
        if (hasMatchPiece()) {
            this.sequence[0] = 3;
            this.sequence[1] = 4;
            this.sequence[2] = 6;
            if (hasLinePiece()) {
                this.sequence[3] = 2;
            } else {
                this.sequence[3] = 11;
            }
            this.sequence[4] = 3;
        } else {
            this.sequence[0] = 2;
            this.sequence[1] = 3;
            this.sequence[2] = 9;
            if (hasMatchPiece()) {
                this.sequence[3] = 1;
            } else {
                this.sequence[3] = 10;
            }
            if (hasLinePiece()) {
                this.sequence[4] = 2;
            } else {
                this.sequence[4] = 11;
            }
        }
        this.currentPiece = this.sequence[2];
    }

    public final int getDistance() {
        return Math.abs(this.leftPanel.isEndless()) + this.baseY2;
    }

    public final int getEdgeValue() {
        return this.fontSprite.getFrame(1).y;
    }

    /**
     * At exactly gaugeMax / 2 (325 with the default 650), both this and isAtOrBelowHalf return
     * true.
     */
    public final boolean isAboveHalf() {
        return this.bounceY >= this.gaugeMax / 2;
    }

    public final boolean isAtOrBelowHalf() {
        return this.bounceY <= this.gaugeMax / 2;
    }

    /**
     * If none of modeA/B/C is set, target and limitA keep their old values, but active is still
     * set.
     */
    public final void startPhase() {
        if (this.modeA) {
            this.target = this.comboCount;
            if (this.alive) {
                this.limitA = this.maxPages;
            } else {
                this.limitA = this.baseLevelA;
            }
        } else if (this.modeB) {
            this.target = this.countB2;
            this.limitA = this.baseLevelB;
        } else if (this.modeC) {
            this.target = this.countC2;
            this.limitA = this.baseLevelC;
        }
        this.active = true;
    }

    public final boolean hasPending() {
        return this.maxCount2 != this.rangeHi;
    }

    /**
     * maxCount2 and rangeHi scale menuRows by progress with integer division. With menuRows 60,
     * comboCount 2, baseLevelA 3, inactive and not alive: maxCount2 = 1*60/3 = 20 and rangeHi =
     * 2*60/3 = 40. When active, maxCount2 uses target/limitA from startPhase, so limitA must be
     * nonzero. maxPages must be nonzero when alive.
     */
    public final void computeRange() {
        if (this.modeA) {
            if (this.alive) {
                if (this.active) {
                    this.maxCount2 = (this.menuRows * this.target) / this.limitA;
                } else {
                    this.maxCount2 = ((this.comboCount - 1) * this.menuRows) / this.maxPages;
                }
                this.rangeHi = (this.menuRows * this.comboCount) / this.maxPages;
            } else {
                if (this.active) {
                    this.maxCount2 = (this.menuRows * this.target) / this.limitA;
                } else {
                    this.maxCount2 = ((this.comboCount - 1) * this.menuRows) / this.baseLevelA;
                }
                this.rangeHi = (this.menuRows * this.comboCount) / this.baseLevelA;
            }
        } else if (this.modeB) {
            if (this.active) {
                this.maxCount2 = (this.menuRows * this.target) / this.limitA;
            } else {
                this.maxCount2 = ((this.countB2 - 1) * this.menuRows) / this.baseLevelB;
            }
            this.rangeHi = (this.menuRows * this.countB2) / this.baseLevelB;
        } else if (this.modeC) {
            if (this.active) {
                this.maxCount2 = (this.menuRows * this.target) / this.limitA;
            } else {
                this.maxCount2 = ((this.countC2 - 1) * this.menuRows) / this.baseLevelC;
            }
            this.rangeHi = (this.menuRows * this.countC2) / this.baseLevelC;
        }
        // overRange is true once maxCount2 has reached rangeHi; hasPending reports their
        // inequality.
        if (this.maxCount2 < this.rangeHi) {
            this.overRange = false;
        } else {
            this.overRange = true;
        }
        this.scrollAccumulator = 0;
        this.altIconSprite.play(0, -1, false);
    }

    /**
     * Picks the first mode, in order A, B, C, whose count is below its level. When all are
     * reached, the counts clear, the levels return to their initial 3, 2, 1, modeA restarts and
     * alive is cleared.
     */
    public final void resetPhases() {
        if (this.comboCount < this.baseLevelA) {
            this.modeA = true;
            this.modeB = false;
            this.modeC = false;
        } else if (this.countB2 < this.baseLevelB) {
            this.modeA = false;
            this.modeB = true;
            this.modeC = false;
        } else if (this.countC2 < this.baseLevelC) {
            this.modeA = false;
            this.modeB = false;
            this.modeC = true;
        } else {
            this.comboCount = 0;
            this.countB2 = 0;
            this.countC2 = 0;
            this.baseLevelA = 3;
            this.baseLevelB = 2;
            this.baseLevelC = 1;
            this.modeA = true;
            this.modeB = false;
            this.modeC = false;
            this.alive = false;
        }
    }

    /**
     * Works out the mode resetPhases would choose: A unless comboCount has reached baseLevelA and
     * B or C is still short, and A again once all levels are reached. Returns true when any set
     * mode flag differs from that choice. With no flag set it returns false.
     */
    public final boolean isBlocked() {
        boolean result = true;
        boolean currentA = this.modeA;
        boolean currentB = this.modeB;
        boolean currentC = this.modeC;
        boolean finishedA;
        boolean finishedB;
        boolean finishedC;
        if (this.comboCount >= this.baseLevelA) {
            if (this.countB2 < this.baseLevelB) {
                finishedA = false;
                finishedB = true;
                finishedC = false;
            } else if (this.countC2 < this.baseLevelC) {
                finishedA = false;
                finishedB = false;
                finishedC = true;
            } else {
                finishedA = true;
                finishedB = false;
                finishedC = false;
            }
        } else {
            finishedA = true;
            finishedB = false;
            finishedC = false;
        }
        if ((!currentA || finishedA) && ((!currentB || finishedB) && (!currentC || finishedC))) {
            result = false;
        }
        return result;
    }

    public final int getMaxA() {
        return this.baseLevelA;
    }

    public final boolean isModeA() {
        return this.modeA;
    }

    public final boolean isModeB() {
        return this.modeB;
    }

}
