package game2;

import java.lang.reflect.Array;

public final class BoardRenderer {

    private static final int[] PATTERN_A;
    private static final int[] edgeSpriteIds;
    private static final int[] extraIds;
    private static final int[] PATTERN_B;

    private static final int[] anchorSpriteIds;
    private static final int[] barSpriteIds;
    private static final int[] dialSpriteIds;
    private static final int[] baseSpriteIds;
    private static final int[] bonusLargeSpriteIds;
    private static final int[] fiveSpriteIds;
    private static final int[] bonusSmallSpriteIds;
    private static final int[] bottomSpriteIds;
    private static final int[] downLargeSpriteIds;
    private static final int[] downSmallSpriteIds;
    private static final int[] bulbSpriteIds;
    private static final int[] cardSpriteIds;
    private static final int[] boltSpriteIds;
    private static final int[] elevenSpriteIds;
    private static final int[] normalSpriteIdsC;
    private static final int[] cellSpriteIds;
    private static final int[] emblemSpriteIds;
    private static final int[] medalSpriteIds;
    private static final int[] colPanelIdsA;
    private static final int[] colPanelIdsB;
    private static final int[] coinSpriteIds;
    private static final int[] keySpriteIds;
    private static final int[] altOverlayIdsA;
    private static final int[] altOverlayIdsB;
    private static final int[] altOverlayIdsC;
    private static final int[] eighteenSpriteIds;
    private static final int[] bannerTwoSpriteIds;
    private static final int[] crestSpriteIds;
    private static final int[] buttonIds;
    private static final int[] barSpriteIds2;
    private static final int[] buttonSpriteIds;
    private int cooldown;
    private int lives;
    private int score;
    private int hitCount;
    public boolean highlighted = false;
    private int maxCount;
    private Animation2[] edgeSprites;
    private Animation2[] extras;
    private int[][] enemyStates;
    private int[][] boardValues;
    private Animation2 cursorSprite;
    private Animation2 flashSprite;
    private Animation2 bannerSprite;
    private int counterK;
    private Animation2[] overlaySprites;
    private Animation2 cursorSprite2;
    private Animation2 bannerSprite2;
    private int[] baseCounts;
    private int[] pathY;
    private boolean dirty;
    private int[] flags;
    private int[] rolls;
    private int[] allowed;
    private Animation2[] anchorSprites;
    private Animation2[] barSprites;
    private boolean flagAc;
    private boolean armed;
    private boolean flagAe;
    private boolean flagAf;
    private int activeCount;
    private Animation2 activeSlot;
    private int index;
    private int mode;
    private int slideDirection;
    private boolean sliding;
    private int offsetY;
    private int maxPages;
    private boolean alive;
    private int anchor;
    private Animation2[] bodyPieces;
    public boolean active;
    private Animation2[] emblemSprites;
    private Animation2[] medalSprites;
    private Animation2[] colPanelsA;
    private Animation2[] colPanelsB;
    private Animation2[] coinSprites;
    private Animation2[] keySprites;
    private Animation2[] altOverlaySpritesA;
    private Animation2[] altOverlaySpritesB;
    private Animation2[] altOverlaySpritesC;
    private Animation2[] eighteenSprites;
    private Animation2[] bannerTwoSprites;
    private Animation2[] crestSprites;
    private Animation2[] dialSprites;
    private Animation2[] baseSprites;
    private Animation2[] bonusLargeSprites;
    private Animation2[] fiveSprites;
    private Animation2[] bonusSmallSprites;
    private Animation2[] bottomSprites;
    private Animation2[] downLargeSprites;
    private Animation2[] downSmallSprites;
    private Animation2[] bulbSprites;
    private Animation2[] cardSprites;
    private Animation2[] boltSprites;
    private Animation2[] elevenSprites;
    private Animation2[] normalSpritesC;
    private Animation2[] cellSprites;
    private boolean[][] revealed;
    private int[][] edgeBits;
    private StringBuffer textBuffer;
    private int[] bonusX;
    private int[] bonusY;
    private int[] countA;
    private int[] countB;
    private int[] countC;
    private int[] bottomFlags;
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
    private int[] anchor2;
    private Cell[][] borderCells;
    private Cell[][] bottomTiles;
    private int bossIndex;
    private Animation2[] buttons;
    private Animation2 headerSprite;
    private Animation2 blankCell;
    private Animation2 hudThird;
    private Animation2 hudFourth;
    private boolean hudReady;
    private int[] countersC;
    private Cell[][] cells;
    private int comboCount;
    private int countB2;
    private int countC2;
    private boolean modeA;
    private boolean modeB;
    private boolean modeC;
    private boolean allowSkip;
    private Animation2 mainSprite;
    private Animation2 countSprite;
    private Animation2 handB;
    private Animation2 handC;
    private Animation2 leftPanel;
    private Animation2 iconSprite;
    private Animation2 altIconSprite;
    private int baseY2;
    private int menuHeight;
    private int menuRows;
    private int gaugeWidth;
    private Cell[][] cellsC;
    private Cell[][] cellsD;
    private int activeIndex = -1;
    private int barMax;
    private Animation2[] barSprites2;
    private int counter2;
    private Animation2[] buttonSprites;
    private int[] sequence;
    private int gapWidth;
    private int hudSlotB;
    private boolean finished;
    private int bottomX;
    private int bottomY;
    private int gaugeInsetY;
    private Animation2 fontSprite;
    private boolean finished2;
    private boolean active2;
    private String title;
    private int boardLevel;
    private int clearedCount;
    private boolean active3;
    private String caption2;
    private boolean active4;
    private int baseLevelA = 3;
    private int baseLevelB = 2;
    private int baseLevelC = 1;

    /**
     * Writes the state in a fixed order with no tags or version, so whatever reads it back must
     * read the same fields in exactly this order. Every array goes out as its length and then its
     * elements. Every grid slot goes out as a presence flag and then its fields. The arrays and
     * grids are dereferenced without checks, so all of them must be non-null before this is
     * called. Returns the same stream so calls can be chained.
     */
    public final DataStream writeState(DataStream out) {
        out.writeInt(cursor.length);
        for (int i = 0; i < cursor.length; i++)
            out.writeInt(cursor[i]);
        out.writeInt(anchor2.length);
        for (int i = 0; i < anchor2.length; i++)
            out.writeInt(anchor2[i]);

        out.writeInt(slideDirection);
        out.writeBoolean(sliding);
        out.writeBoolean(active2);

        out.writeInt(baseLevelA);
        out.writeInt(baseLevelB);
        out.writeInt(baseLevelC);

        out.writeInt(comboCount);
        out.writeInt(countB2);
        out.writeInt(countC2);

        out.writeBoolean(modeA);
        out.writeBoolean(modeB);
        out.writeBoolean(modeC);
        out.writeBoolean(allowSkip);

        out.writeBoolean(active);
        out.writeInt(maxPages);
        out.writeBoolean(alive);
        out.writeInt(lives);
        out.writeInt(score);
        out.writeInt(hitCount);

        out.writeBoolean(flagAc);
        out.writeBoolean(armed);
        out.writeBoolean(flagAe);
        out.writeBoolean(flagAf);

        out.writeInt(counter2);
        out.writeInt(anchor);
        out.writeInt(activeCount);
        out.writeBoolean(dirty);

        // Write int array 'flags'
        out.writeInt(flags.length);
        for (int i = 0; i < flags.length; i++)
            out.writeInt(flags[i]);

        out.writeInt(activeIndex);

        // Write 2D array 'revealed'
        out.writeInt(revealed.length);
        for (int i = 0; i < revealed.length; i++) {
            out.writeInt(revealed[i].length);
            for (int j = 0; j < revealed[i].length; j++)
                out.writeBoolean(revealed[i][j]);
        }

        // Write 'cells' grid (full entries)
        out.writeInt(cells.length);
        for (int row = 0; row < cells.length; row++) {
            out.writeInt(cells[row].length);
            for (int col = 0; col < cells[row].length; col++) {
                // The presence flag is always written, even for an empty slot. The fields follow
                // only when the slot is non-null, so a reader must test the flag before reading
                // any of them.
                if (cells[row][col] == null) {
                    out.writeBoolean(false);
                } else {
                    out.writeBoolean(true);
                }
                if (cells[row][col] != null) {
                    out.writeInt(cells[row][col].kind);
                    out.writeInt(cells[row][col].x);
                    out.writeInt(cells[row][col].y);
                    out.writeInt(cells[row][col].width);
                    out.writeInt(cells[row][col].height);
                    out.writeInt(cells[row][col].rotation);
                    out.writeBoolean(cells[row][col].mirrored);
                    out.writeBoolean(cells[row][col].flipped);

                    // The frames, altFrames and extraFrames arrays each go out length first, and
                    // each must be non-null for a present cell.
                    out.writeInt(cells[row][col].frames.length);
                    for (int i = 0; i < cells[row][col].frames.length; i++)
                        out.writeInt(cells[row][col].frames[i]);

                    out.writeInt(cells[row][col].altFrames.length);
                    for (int i = 0; i < cells[row][col].altFrames.length; i++)
                        out.writeInt(cells[row][col].altFrames[i]);

                    out.writeInt(cells[row][col].extraFrames.length);
                    for (int i = 0; i < cells[row][col].extraFrames.length; i++)
                        out.writeInt(cells[row][col].extraFrames[i]);

                    // Only spriteIndex is written for the cell's animation. The live sprite and
                    // spriteOffset are not part of this record.
                    out.writeInt(cells[row][col].spriteIndex);
                }
            }
        }

        // Write 'borderCells' grid
        out.writeInt(borderCells.length);
        for (int row = 0; row < borderCells.length; row++) {
            out.writeInt(borderCells[row].length);
            for (int col = 0; col < borderCells[row].length; col++) {
                if (borderCells[row][col] == null) {
                    out.writeBoolean(false);
                } else {
                    out.writeBoolean(true);
                }
                if (borderCells[row][col] != null) {
                    // Border, bottom, C and D grids store a shorter record than cells: kind, x and
                    // the frames array only.
                    out.writeInt(borderCells[row][col].kind);
                    out.writeInt(borderCells[row][col].x);
                    out.writeInt(borderCells[row][col].frames.length);
                    for (int i = 0; i < borderCells[row][col].frames.length; i++)
                        out.writeInt(borderCells[row][col].frames[i]);
                }
            }
        }

        // Write 'bottomTiles' grid
        out.writeInt(bottomTiles.length);
        for (int row = 0; row < bottomTiles.length; row++) {
            out.writeInt(bottomTiles[row].length);
            for (int col = 0; col < bottomTiles[row].length; col++) {
                if (bottomTiles[row][col] == null) {
                    out.writeBoolean(false);
                } else {
                    out.writeBoolean(true);
                }
                if (bottomTiles[row][col] != null) {
                    out.writeInt(bottomTiles[row][col].kind);
                    out.writeInt(bottomTiles[row][col].x);
                    out.writeInt(bottomTiles[row][col].frames.length);
                    for (int i = 0; i < bottomTiles[row][col].frames.length; i++)
                        out.writeInt(bottomTiles[row][col].frames[i]);
                }
            }
        }

        // Write 'cellsC' grid
        out.writeInt(cellsC.length);
        for (int row = 0; row < cellsC.length; row++) {
            out.writeInt(cellsC[row].length);
            for (int col = 0; col < cellsC[row].length; col++) {
                if (cellsC[row][col] == null) {
                    out.writeBoolean(false);
                } else {
                    out.writeBoolean(true);
                }
                if (cellsC[row][col] != null) {
                    out.writeInt(cellsC[row][col].kind);
                    out.writeInt(cellsC[row][col].x);
                    out.writeInt(cellsC[row][col].frames.length);
                    for (int i = 0; i < cellsC[row][col].frames.length; i++)
                        out.writeInt(cellsC[row][col].frames[i]);
                }
            }
        }

        // Write 'cellsD' grid
        out.writeInt(cellsD.length);
        for (int row = 0; row < cellsD.length; row++) {
            out.writeInt(cellsD[row].length);
            for (int col = 0; col < cellsD[row].length; col++) {
                if (cellsD[row][col] == null) {
                    out.writeBoolean(false);
                } else {
                    out.writeBoolean(true);
                }
                if (cellsD[row][col] != null) {
                    out.writeInt(cellsD[row][col].kind);
                    out.writeInt(cellsD[row][col].x);
                    out.writeInt(cellsD[row][col].frames.length);
                    for (int i = 0; i < cellsD[row][col].frames.length; i++)
                        out.writeInt(cellsD[row][col].frames[i]);
                }
            }
        }

        return out;
    }

    public final void resetTimers() {
        boardLevel = 8000;
        clearedCount = 0;
        active3 = false;
    }

    /**
     * Counts down by the elapsed step and flips active4 each time the count reaches zero or below,
     * then reloads it to 400. Any overshoot is dropped: with cooldown at 30 and a step of 50 the
     * value goes to -20 and is reset to 400, not 380. cooldown starts at 0, so the first call with
     * a non-negative step flips active4 at once. A step of 0 never flips it.
     */
    public final void tickCooldown(int step) {
        cooldown -= step;
        if (cooldown <= 0) {
            cooldown = 400;
            active4 = !active4;
        }
    }

    /**
     * Runs one step of the staged loading; the step is given by how far target lies past base.
     */
    public final void loadGroupsFor(int base, int target) {
        // target minus base picks one step from 0 to 30, and any other difference loads nothing.
        // Later steps use results of earlier ones: step 8 and step 30 need cells, step 23 needs
        // mainSprite from step 22, and step 30 needs anchorSprites from step 0 and fontSprite from
        // step 22. So run the steps in ascending order.
        int start = 0;
        if (target == base) {
            anchorSprites = new Animation2[anchorSpriteIds.length];
            for (int k = 0; k < anchorSpriteIds.length; k++)
                anchorSprites[k] = IconCache.getIcon(anchorSpriteIds[k]);
            // Assumes at least one anchor id and a non-null icon for it.
            anchorSprites[0].play(0, 1, false);
        } else if (target == base + 1) {
            barSprites = new Animation2[barSpriteIds.length];
            for (int k = 0; k < barSpriteIds.length; k++)
                barSprites[k] = IconCache.getIcon(barSpriteIds[k]);
        } else if (target == base + 2) {
            dialSprites = new Animation2[dialSpriteIds.length];
            for (int k = 0; k < dialSpriteIds.length; k++)
                dialSprites[k] = IconCache.getIcon(dialSpriteIds[k]);
        } else if (target == base + 3) {
            baseSprites = new Animation2[baseSpriteIds.length];
            for (int k = 0; k < baseSpriteIds.length; k++)
                baseSprites[k] = IconCache.getIcon(baseSpriteIds[k]);
        } else if (target == base + 4) {
            bonusLargeSprites = new Animation2[bonusLargeSpriteIds.length];
            for (int k = 0; k < bonusLargeSpriteIds.length; k++)
                bonusLargeSprites[k] = IconCache.getIcon(bonusLargeSpriteIds[k]);
            bonusSmallSprites = new Animation2[bonusSmallSpriteIds.length];
            for (int k = 0; k < bonusSmallSpriteIds.length; k++)
                bonusSmallSprites[k] = IconCache.getIcon(bonusSmallSpriteIds[k]);
            // Step 6 writes bossIndex again, so once both steps have run it holds the period of
            // downLargeSprites[0].
            bossIndex = bonusLargeSprites[0].getPeriod();
        } else if (target == base + 5) {
            fiveSprites = new Animation2[fiveSpriteIds.length];
            for (int k = 0; k < fiveSpriteIds.length; k++)
                fiveSprites[k] = IconCache.getIcon(fiveSpriteIds[k]);
            bottomSprites = new Animation2[bottomSpriteIds.length];
            for (int k = 0; k < bottomSpriteIds.length; k++)
                bottomSprites[k] = IconCache.getIcon(bottomSpriteIds[k]);
        } else if (target == base + 6) {
            downLargeSprites = new Animation2[downLargeSpriteIds.length];
            for (int k = 0; k < downLargeSpriteIds.length; k++)
                downLargeSprites[k] = IconCache.getIcon(downLargeSpriteIds[k]);
            downSmallSprites = new Animation2[downSmallSpriteIds.length];
            for (int k = 0; k < downSmallSpriteIds.length; k++)
                downSmallSprites[k] = IconCache.getIcon(downSmallSpriteIds[k]);
            bossIndex = downLargeSprites[0].getPeriod();
        } else if (target == base + 7) {
            bulbSprites = new Animation2[bulbSpriteIds.length];
            for (int k = 0; k < bulbSpriteIds.length; k++)
                bulbSprites[k] = IconCache.getIcon(bulbSpriteIds[k]);
        } else if (target == base + 8) {
            // This animation is built only to read its period into maxCount, which bounds the
            // random offsets below. It is released right after.
            Animation2 m = new Animation2(SpriteCache.loadSprite(131185, true));
            maxCount = m.getPeriod();
            m.release();
            bodyPieces = new Animation2[PATTERN_A.length];
            for (int k = 0; k < PATTERN_A.length; k++) {
                bodyPieces[k] = IconCache.getIcon(PATTERN_A[k]);
                // Entries can be null, so only the pieces that were found are started.
                if (bodyPieces[k] != null)
                    bodyPieces[k].play(0, -1, false);
            }
            // Every cell is dereferenced, so cells and all of its entries must exist before this
            // step runs.
            for (int row = 0; row < cells.length; row++) {
                for (int col = 0; col < cells[row].length; col++) {
                    // An unassigned kind 4 cell gets a piece only when a draw from 1..1000 is
                    // above 500. It then takes an index in 8..13 and offset 0. Any sprite it
                    // already held is released before the new one replaces it.
                    if (cells[row][col].kind == 4) {
                        if (cells[row][col].spriteIndex == -1) {
                            if (NumberRenderer.randomBetween(1, 1000) > 500) {
                                int value = NumberRenderer.randomBetween(8, 13);
                                cells[row][col].spriteIndex = value;
                                cells[row][col].spriteOffset = 0;
                                if (cells[row][col].sprite != null) {
                                    cells[row][col].sprite.release();
                                    cells[row][col].sprite = null;
                                }
                                cells[row][col].sprite = new Animation2();
                                bodyPieces[cells[row][col].spriteIndex].copyStateTo(
                                        cells[row][col].sprite);
                                cells[row][col].sprite.seek(cells[row][col].spriteOffset);
                            }
                        } else {
                            cells[row][col].sprite = new Animation2();
                            bodyPieces[cells[row][col].spriteIndex].copyStateTo(
                                    cells[row][col].sprite);
                            cells[row][col].sprite.seek(cells[row][col].spriteOffset);
                        }
                    } else if (cells[row][col].kind == 5) {
                        if (cells[row][col].spriteIndex != -1) {
                            int value = NumberRenderer.randomBetween(0, maxCount);
                            cells[row][col].spriteOffset = value;
                            cells[row][col].sprite = new Animation2();
                            bodyPieces[cells[row][col].spriteIndex].copyStateTo(
                                    cells[row][col].sprite);
                            cells[row][col].sprite.seek(cells[row][col].spriteOffset);
                        }
                    } else if (cells[row][col].spriteIndex == 14) {
                        cells[row][col].sprite = new Animation2();
                        bodyPieces[cells[row][col].spriteIndex].copyStateTo(
                                cells[row][col].sprite);
                        cells[row][col].sprite.play(0, -1, false);
                    }
                }
            }
        } else if (target == base + 9) {
            edgeSprites = new Animation2[edgeSpriteIds.length];
            for (int k = 0; k < edgeSpriteIds.length; k++)
                edgeSprites[k] = IconCache.getIcon(edgeSpriteIds[k]);
        } else if (target == base + 10) {
            boltSprites = new Animation2[boltSpriteIds.length];
            for (int k = 0; k < boltSpriteIds.length; k++)
                boltSprites[k] = IconCache.getIcon(boltSpriteIds[k]);
            emblemSprites = new Animation2[emblemSpriteIds.length];
            for (int k = 0; k < emblemSpriteIds.length; k++)
                emblemSprites[k] = IconCache.getIcon(emblemSpriteIds[k]);
            medalSprites = new Animation2[medalSpriteIds.length];
            for (int k = 0; k < medalSpriteIds.length; k++)
                medalSprites[k] = IconCache.getIcon(medalSpriteIds[k]);
        } else if (target == base + 11) {
            elevenSprites = new Animation2[elevenSpriteIds.length];
            for (int k = 0; k < elevenSpriteIds.length; k++)
                elevenSprites[k] = IconCache.getIcon(elevenSpriteIds[k]);
            colPanelsA = new Animation2[colPanelIdsA.length];
            for (int k = 0; k < colPanelIdsA.length; k++)
                colPanelsA[k] = IconCache.getIcon(colPanelIdsA[k]);
            colPanelsB = new Animation2[colPanelIdsB.length];
            for (int k = 0; k < colPanelIdsB.length; k++)
                colPanelsB[k] = IconCache.getIcon(colPanelIdsB[k]);
        } else if (target == base + 12) {
            normalSpritesC = new Animation2[normalSpriteIdsC.length];
            for (int k = 0; k < normalSpriteIdsC.length; k++)
                normalSpritesC[k] = IconCache.getIcon(normalSpriteIdsC[k]);
            coinSprites = new Animation2[coinSpriteIds.length];
            for (int k = 0; k < coinSpriteIds.length; k++)
                coinSprites[k] = IconCache.getIcon(coinSpriteIds[k]);
            keySprites = new Animation2[keySpriteIds.length];
            for (int k = 0; k < keySpriteIds.length; k++)
                keySprites[k] = IconCache.getIcon(keySpriteIds[k]);
        } else if (target == base + 13) {
            cellSprites = new Animation2[cellSpriteIds.length];
            for (int k = 0; k < cellSpriteIds.length; k++)
                cellSprites[k] = IconCache.getIcon(cellSpriteIds[k]);
        } else if (target == base + 14) {
            cardSprites = new Animation2[cardSpriteIds.length];
            for (int k = 0; k < cardSpriteIds.length; k++)
                cardSprites[k] = IconCache.getIcon(cardSpriteIds[k]);
        } else if (target >= base + 15 && target <= base + 20) {
            if (target == base + 15) {
                altOverlaySpritesA = new Animation2[altOverlayIdsA.length];
                for (int k = 0; k < altOverlayIdsA.length; k++)
                    altOverlaySpritesA[k] = IconCache.getIcon(altOverlayIdsA[k]);
            } else if (target == base + 16) {
                altOverlaySpritesB = new Animation2[altOverlayIdsB.length];
                for (int k = 0; k < altOverlayIdsB.length; k++)
                    altOverlaySpritesB[k] = IconCache.getIcon(altOverlayIdsB[k]);
            } else if (target == base + 17) {
                altOverlaySpritesC = new Animation2[altOverlayIdsC.length];
                for (int k = 0; k < altOverlayIdsC.length; k++)
                    altOverlaySpritesC[k] = IconCache.getIcon(altOverlayIdsC[k]);
            } else if (target == base + 18) {
                eighteenSprites = new Animation2[eighteenSpriteIds.length];
                for (int k = 0; k < eighteenSpriteIds.length; k++)
                    eighteenSprites[k] = IconCache.getIcon(eighteenSpriteIds[k]);
            } else if (target == base + 19) {
                bannerTwoSprites = new Animation2[bannerTwoSpriteIds.length];
                for (int k = 0; k < bannerTwoSpriteIds.length; k++)
                    bannerTwoSprites[k] = IconCache.getIcon(bannerTwoSpriteIds[k]);
            } else if (target == base + 20) {
                crestSprites = new Animation2[crestSpriteIds.length];
                for (int k = 0; k < crestSpriteIds.length; k++)
                    crestSprites[k] = IconCache.getIcon(crestSpriteIds[k]);
            }
        } else if (target == base + 21) {
            // The icon lookup here can return null, so counterK is set only when it returns one.
            // Otherwise counterK keeps its previous value.
            cursorSprite = IconCache.getIcon(-1);
            flashSprite = IconCache.getIcon(131375);
            bannerSprite = IconCache.getIcon(131376);
            if (cursorSprite != null) {
                counterK = cursorSprite.getLength();
            }
        } else if (target == base + 22) {
            mainSprite = IconCache.getIcon(131294);
            countSprite = IconCache.getIcon(131725);
            handB = IconCache.getIcon(131727);
            handC = IconCache.getIcon(131729);
            leftPanel = IconCache.getIcon(131296);
            iconSprite = IconCache.getIcon(131295);
            altIconSprite = IconCache.getIcon(131726);
            fontSprite = IconCache.getIcon(131728);
            // iconSprite and leftPanel are used without a null check, so both icons must be
            // available at this step.
            menuRows = iconSprite.getLength();
            baseY2 = leftPanel.hasAnchor();
            menuHeight = iconSprite.getFrame(0).loopEnd;
        } else if (target == base + 23) {
            overlaySprites = new Animation2[PATTERN_B.length];
            for (int k = 0; k < PATTERN_B.length; k++)
                overlaySprites[k] = IconCache.getIcon(PATTERN_B[k]);
            cursorSprite2 = IconCache.getIcon(131133);
            bannerSprite2 = IconCache.getIcon(131377);
            barSprites2 = new Animation2[barSpriteIds2.length];
            for (int k = 0; k < barSpriteIds2.length; k++)
                barSprites2[k] = IconCache.getIcon(barSpriteIds2[k]);
            // The base counts and path y values are built only once. Later runs of this step keep
            // the first values. They are read from the first three cells in reverse order, so
            // mainSprite must supply at least three cells.
            if (baseCounts == null && pathY == null) {
                baseCounts = new int[3];
                pathY = new int[3];
                Point[] points = mainSprite.getCells();
                for (int k = 0; k < 3; k++) {
                    baseCounts[k] = points[2 - k].x;
                    pathY[k] = points[2 - k].y;
                }
                // Gap between the first two cells' y values: for y values 120 and 90, barMax is
                // 30.
                barMax = points[0].y - points[1].y;
                for (int k = 0; k < points.length; k++)
                    points[k] = null;
            }
        } else if (target == base + 24) {
            if (sequence == null) {
                sequence = new int[5];
            }
            buttonSprites = new Animation2[buttonSpriteIds.length];
            for (int k = 0; k < buttonSpriteIds.length; k++)
                buttonSprites[k] = IconCache.getIcon(buttonSpriteIds[k]);
            // Requires at least seven button ids, because the width and anchor are read from entry
            // 6.
            gapWidth = buttonSprites[6].getLength();
            hudSlotB = buttonSprites[6].hasAnchor();
        } else if (target == base + 25) {
            headerSprite = IconCache.getIcon(131531);
            blankCell = IconCache.getIcon(131556);
            hudThird = IconCache.getIcon(131621);
            hudFourth = IconCache.getIcon(131702);

            // headerSprite must be non-null. hudReady is set only after all four HUD icons have
            // been fetched.
            headerSprite.play(0, 1, false);
            hudReady = true;
        } else if (target == base + 26) {
            buttons = new Animation2[buttonIds.length];
            for (int k = 0; k < buttonIds.length; k++)
                buttons[k] = IconCache.getIcon(buttonIds[k]);
            activeSlot = IconCache.getIcon(131260);
        } else if (target == base + 27 || target == base + 28) {
            // nothing is loaded at these steps
        } else if (target == base + 29) {
            extras = new Animation2[extraIds.length];
            for (int k = 0; k < extraIds.length; k++)
                extras[k] = IconCache.getIcon(extraIds[k]);
        } else if (target == base + 30) {
            // finished2 makes this layout setup one-shot. It runs once and clears the flag, so
            // later calls skip it until finished2 is set again.
            if (finished2) {
                finished2 = false;
                // Half the bar height plus a quarter of the anchor value, both rounded down by the
                // shifts. With a bar height of 40 and an anchor of 24 this gives 20 + 6 = 26.
                offsetY = (GameScreen2.getBarHeight() >> 1)
                        + (anchorSprites[0].hasAnchor() >> 2);
                index = 147;
                mode = 122;
                gaugeWidth = fontSprite.getFrame(1).firstIndex;
                bottomX = fontSprite.getFrame(1).loopStart;
                bottomY = fontSprite.getFrame(0).firstIndex;
                gaugeInsetY = fontSprite.getFrame(0).loopStart;
                finished = true;
                curNode = 0;
                stepB = 0;
                gridWidth = 0;
                cellCount = 0;
                goalIndex = 0;
                startIndex = 0;
            }
            
            // Each work buffer is allocated only when it is still null, so repeated calls keep the
            // existing arrays and their contents.
            if(textBuffer==null)
            {
                // 6 is only the starting capacity. The buffer grows as text is appended.
                textBuffer = new StringBuffer(6);
            }
            if(countersC==null)
            {
                countersC = new int[4];
            }
            if(rolls == null)
            {
                rolls = new int[5];
            }
            if(allowed==null)
            {
                allowed = new int[15];
            }
            // enemyStates and boardValues copy the row lengths of cells, jagged rows included.
            // Because they are built only once, a later change to the shape of cells is not
            // reflected here.
            if(enemyStates==null)
            {
                enemyStates = new int[cells.length][];
                for (int k = 0; k < enemyStates.length; k++) {
                    enemyStates[k] = new int[cells[k].length];
                }
            }
            if(boardValues == null)
            {
                boardValues = new int[cells.length][];
                for (int k = 0; k < boardValues.length; k++) {
                    boardValues[k] = new int[cells[k].length];
                }
            }
            if(edgeBits == null)
            {
                // Builds a 27 by 27 int grid through reflection. The result is the same as new
                // int[27][27].
                int[] sizes = new int[] {3*9, 3*9};
                edgeBits = (int[][])Array.newInstance(int.class, sizes);
            }
            if(distance == null)
            {
                // 9 * 81 gives 729 entries. lineLengths below has the same size.
                distance = new int[9 * 81];
            }
            if(lineLengths==null)
            {
                lineLengths = new int[9 * 81];
            }
            if(bonusX == null)
            {
                bonusX = new int[10];
            }
            if(bonusY == null)
            {
                bonusY = new int[10];
            }
            if(countA == null)
            {
                countA = new int[16];
            }
            if(countB==null)
            {
                countB = new int[16];
            }
            if(countC==null)
            {
                countC = new int[16];
            }
            if(bottomFlags==null)
            {
                bottomFlags = new int[16];
            }
            if(delaysA==null)
            {
                delaysA = new int[15];
            }
            if(delaysB==null)
            {
                delaysB = new int[15];
            }
        }
    }
}
