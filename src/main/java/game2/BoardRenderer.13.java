package game2;

public final class BoardRenderer {
    private static final int[] codesGroupD;
    private String[] itemNames;
    private String[] highPrizeLabels;
    private int frame;
    private int level;
    private boolean fastMode;
    private int lives;
    private int score;
    private int extraScore;
    public boolean highlighted;
    private Animation2 bannerSprite;
    private Animation2 bannerSprite2;
    private int[] baseCounts;
    private boolean flagAc;
    private boolean armed;
    private boolean flagAe;
    private boolean flagAf;
    private int counter;
    private boolean alive;
    private Animation2[] bonusLargeSprites;
    private Animation2[] fiveSprites;
    private Animation2[] bonusSmallSprites;
    private Animation2[] bottomSprites;
    private int[] countA;
    private int[] countB;
    private int[] countC;
    private int[] bottomFlags;
    private int[] cursor;
    private int elapsed;
    private int bossIndex;
    private boolean dirtyA;
    private boolean dirtyB;
    private boolean dirtyC;
    private boolean bottomActive;
    private boolean hasNorth;
    private boolean hasEast;
    private boolean hasSouth;
    private boolean hasWest;
    private Cell[][] cells;
    private boolean allowSkip;
    private int currentValue;
    private String title;
    private int count2;
    private boolean active3;
    private String captionA2;
    private String caption2;
    private String captionD2;
    private String code;
    private int mode2;
    private int[] history;
    private boolean active4;
    private GameState gameState;

    // Fills the empty corners (even indices) of the cell under the cursor with the tile for the given mode.
    public final void applyMode(int mode) {
        // Visits corners 0, 2, 4, 6 and 8, so the centre slot 4 is filled as well as the four
        // corners.
        for (int corner = 0; corner <= 8; corner += 2) {
            // Reset each pass so that only a corner filled in this pass triggers the combo and
            // timer update below.
            currentValue = 0;

            // Only empty slots (0) are filled; slots that already hold a tile are left as they
            // are.
            switch (cells[cursor[0]][cursor[1]].tiles[corner]) {
                case 0:
                    if (mode == 1) {
                        cells[cursor[0]][cursor[1]].tiles[corner] = 12;
                        currentValue = 12;
                    } else if (mode == 2) {
                        cells[cursor[0]][cursor[1]].tiles[corner] = 13;
                        currentValue = 13;
                    } else {
                        cells[cursor[0]][cursor[1]].tiles[corner] = 14;
                        currentValue = 14;
                    }
                    break;
            }

            if (currentValue >= 12 &&
                    currentValue <= 14) {
                updateCombo();

                // The timer scales with the mode. For example, if SPACINGS[0] is 10, mode 1 gives
                // 20, mode 2 gives 30 and any other mode gives 60.
                int timerValue = 0;
                if (mode == 1) {
                    timerValue = LayoutTables.SPACINGS[0] << 1;
                } else if (mode == 2) {
                    timerValue = LayoutTables.SPACINGS[0] * 3;
                } else {
                    timerValue = LayoutTables.SPACINGS[0] * 6;
                }

                cells[cursor[0]][cursor[1]].timers[corner] = timerValue;
                cells[cursor[0]][cursor[1]].modes[corner] = mode;
            }
        }

        // The cell counts as complete only when corners 0, 2, 6 and 8 are all filled; the centre
        // slot 4 is not checked.
        highlighted = true;
        if (cells[cursor[0]][cursor[1]].tiles[0] == 0 ||
                cells[cursor[0]][cursor[1]].tiles[2] == 0 ||
                cells[cursor[0]][cursor[1]].tiles[6] == 0 ||
                cells[cursor[0]][cursor[1]].tiles[8] == 0) {
            highlighted = false;
        }

        updateCellStats();
        allowSkip = true;
    }

    // Unlocks the highest reached score flag (19..22) together with all lower ones.
    public final boolean checkScoreUnlocks() {
        boolean result = true;
        // Lives and score count together, so 1000 lives plus 500 score reaches the 1500 tier.
        int total = lives + score;

        // Tiers are checked from the highest down, and at most one tier is granted per call.
        // Setting a high flag also sets every lower flag, so a big jump never leaves gaps below
        // it.
        if (total >= 15000 && gameState.getFlag(22) == 0) {
            // frame indexes itemNames in getRankName and must stay within 0..3.
            frame = 3;
            gameState.setFlag(22);
            if (gameState.getFlag(21) == 0) gameState.setFlag(21);
            if (gameState.getFlag(20) == 0) gameState.setFlag(20);
            if (gameState.getFlag(19) == 0) gameState.setFlag(19);
        } else if (total >= 8000 && gameState.getFlag(21) == 0) {
            frame = 2;
            gameState.setFlag(21);
            if (gameState.getFlag(20) == 0) gameState.setFlag(20);
            if (gameState.getFlag(19) == 0) gameState.setFlag(19);
        } else if (total >= 4000 && gameState.getFlag(20) == 0) {
            frame = 1;
            gameState.setFlag(20);
            if (gameState.getFlag(19) == 0) gameState.setFlag(19);
        } else if (total >= 1500 && gameState.getFlag(19) == 0) {
            frame = 0;
            gameState.setFlag(19);
        } else {
            // Returns false when no tier was newly reached, including when every reached flag was
            // already set.
            result = false;
        }

        return result;
    }

    // Unlocks the highest reached level flag (15..18) together with all lower ones.
    public final boolean checkLevelUnlocks() {
        boolean result = true;

        // Same top-down scheme as the score check, but driven by extraScore alone and using flags
        // 15..18.
        if (extraScore >= 20000 && gameState.getFlag(18) == 0) {
            // level indexes highPrizeLabels in getLevelName and must stay within 0..3.
            level = 3;
            gameState.setFlag(18);
            if (gameState.getFlag(17) == 0) gameState.setFlag(17);
            if (gameState.getFlag(16) == 0) gameState.setFlag(16);
            if (gameState.getFlag(15) == 0) gameState.setFlag(15);
        } else if (extraScore >= 10000 && gameState.getFlag(17) == 0) {
            level = 2;
            gameState.setFlag(17);
            if (gameState.getFlag(16) == 0) gameState.setFlag(16);
            if (gameState.getFlag(15) == 0) gameState.setFlag(15);
        } else if (extraScore >= 5000 && gameState.getFlag(16) == 0) {
            level = 1;
            gameState.setFlag(16);
            if (gameState.getFlag(15) == 0) gameState.setFlag(15);
        } else if (extraScore >= 2000 && gameState.getFlag(15) == 0) {
            level = 0;
            gameState.setFlag(15);
        } else {
            result = false;
        }

        return result;
    }

    public final String getRankName() {
        return itemNames[frame];
    }

    public final String getLevelName() {
        return highPrizeLabels[level];
    }

    public final void resetCounter() {
        counter = 0;
    }

    public final boolean allFlagsSet() {
        return flagAc && armed && flagAe && flagAf;
    }

    public final boolean isFinished3() {
        return fastMode;
    }

    public final void clearPending2() {
        alive = false;
    }

    public final int getDistance2() {
        return Math.abs(bannerSprite.getOffsetX()) + bannerSprite.getWidth();
    }

    public final int getTotal2() {
        return baseCounts[0] + bannerSprite2.getHeight();
    }

    public final void refreshDirtyFlags() {
        dirtyA = false;
        dirtyB = false;
        dirtyC = false;
        bottomActive = false;

        if (hasNorth || hasEast || hasSouth || hasWest) {
            dirtyA = true;
            // Any direction sets slot 14, and each direction also sets its own slot: north 13,
            // east 11, south 12, west 10. These slots are never cleared here, so they remain set
            // for later calls.
            countA[14] = 1;

            if (hasNorth) countA[13] = 1;
            if (hasEast) countA[11] = 1;
            if (hasSouth) countA[12] = 1;
            if (hasWest) countA[10] = 1;
        }

        if (!dirtyA) {
            for (int i = 0; i < countA.length; i++) {
                if (countA[i] == 1) {
                    dirtyA = true;
                    break;
                }
            }
        }

        for (int i = 0; i < countB.length; i++) {
            if (countB[i] == 1) {
                dirtyB = true;
                break;
            }
        }

        for (int i = 0; i < countC.length; i++) {
            if (countC[i] == 1) {
                dirtyC = true;
                break;
            }
        }

        for (int i = 0; i < bottomFlags.length; i++) {
            if (bottomFlags[i] == 1) {
                bottomActive = true;
                break;
            }
        }

        // Only slots equal to 1 with a non-null sprite are played. Each sprite array must be at
        // least as long as its count array.
        if (dirtyA) {
            for (int i = 0; i < countA.length; i++) {
                if (countA[i] == 1 && bonusLargeSprites[i] != null) {
                    bonusLargeSprites[i].play(0, 1, false);
                }
            }
        }

        if (dirtyB) {
            for (int i = 0; i < countB.length; i++) {
                if (countB[i] == 1 && bonusSmallSprites[i] != null) {
                    bonusSmallSprites[i].play(0, 1, false);
                }
            }
        }

        if (dirtyC) {
            for (int i = 0; i < countC.length; i++) {
                if (countC[i] == 1 && fiveSprites[i] != null) {
                    fiveSprites[i].play(0, 1, false);
                }
            }
        }

        if (bottomActive) {
            for (int i = 0; i < bottomFlags.length; i++) {
                if (bottomFlags[i] == 1 && bottomSprites[i] != null) {
                    bottomSprites[i].play(0, 1, false);
                }
            }
        }

        // elapsed restarts at 0 whenever any sprite group was played. Otherwise it is set to
        // bossIndex.
        if (dirtyA || dirtyB || dirtyC || bottomActive) {
            elapsed = 0;
        } else {
            elapsed = bossIndex;
        }
    }
}
