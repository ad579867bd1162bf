package game2;

// Board grid state: cell layout setup, cursor queries and loaded texts.
public final class BoardRenderer {

    private static final int[] SHARED_TABLE;
    private String firstHintLine;
    private String secondHintLine;
    private String thirdHintLine;
    private String fourthHintLine;
    private String[] lowerGoalTexts;
    private String[] scoreGoalTexts;
    private boolean lockArm;
    private int cameraBgOff;
    private int pieceSize;
    private int tileHeight;
    private int rowCount;
    private int colCount;
    private int stageGoal;
    private int stageNo;
    private Animation2[] piecesSnake;
    private int[][] frameJewelSnake;
    private int[][] frameJewelShared;
    private boolean dirty;
    /**
     * Three piece indices in the range 0..14, written by rollLayout.
     */
    private int[] polyEdges;
    private int[] groupEnabled;
    private int[] pieceEnabled;
    private boolean hasBlock;
    private boolean hasBlocks;
    private boolean hasGimmickB;
    private boolean paused;
    private int mSel;
    private int phaseCnt;
    private boolean armed;
    private Animation2 piecesLogo;
    private int phaseNeed;
    private int nRotations;
    private int goalMains;
    private int slideDirection;
    private int cachedTarget;
    public boolean initialized;
    private boolean[][] gridHit;
    /**
     * These are the two indices into boardCells and gridHit, set to 4,4 by resetBoard.
     */
    private int[] cameraCursorC;
    /**
     * The corner picked by chooseTarget; both entries are always 0 or 1.
     */
    private int[] yCap;
    private Cell[][] boardExtra;
    private Cell[][] segColors;
    private int[] needs;
    private Cell[][] boardCells;
    private int bonusWaves;
    private int goalSubs;
    private int spawnC;
    private boolean modeA;
    private boolean modeB;
    private boolean modeC;
    private boolean triggered;
    private Animation2 countSprite;
    private Animation2 handB;
    private Animation2 handC;
    private Cell[][] segShapes;
    private Cell[][] segMasks;
    private int throwFrom;
    private int piecesCnt;
    private int remBonusWaves;
    private boolean prebuiltA;
    private String[] formatArgs;
    private boolean allFull;
    private String firstCaption;
    private String secondCaption;
    private String thirdCaption;
    private String fourthCaption;
    private String fifthCaption;
    private String firstInfoLine;
    private String secondInfoLine;
    private String thirdInfoLine;
    private String fourthInfoLine;
    private String jackpotText;
    private String bonusText;
    private String retryText;
    private int sprCount = 8;
    private int curBlueWeight = -1;
    private int curGreenWeight = 3;
    private int curRedWeight = 2;
    private int curPurpleWeight = 1;
    private GameState appState;

    public final void resetBoard() {
        // needs is scratch space for the four corner values of each cell built below. It is
        // reallocated on every reset.
        this.needs = new int[4];
        this.dirty = false;
        // These arrays are allocated only once and kept across resets. gridHit is not cleared
        // here, so its contents survive a reset.
        if (this.polyEdges == null) {
            this.polyEdges = new int[3];
        }
        if (this.gridHit == null) {
            this.gridHit = new boolean[9][9];
        }
        if (this.cameraCursorC == null) {
            this.cameraCursorC = new int[2];
        }
        // The cursor starts on the centre of the 9x9 board. The special cell below is placed
        // through these values, so changing them moves that cell too.
        this.cameraCursorC[0] = 4;
        this.cameraCursorC[1] = 4;
        if (this.yCap == null) {
            this.yCap = new int[2];
        }
        int[] iArr = this.yCap;
        this.yCap[1] = 0;
        iArr[0] = 0;
        // Each old sprite is released before its cell reference is dropped. Cells without a sprite
        // are simply cleared.
        if (this.boardCells != null) {
            for (int i = 0; i < this.boardCells.length; i++) {
                for (int i2 = 0; i2 < this.boardCells[i].length; i2++) {
                    if (this.boardCells[i][i2] != null) {
                        if (this.boardCells[i][i2].sprite != null) {
                            this.boardCells[i][i2].sprite.release();
                            this.boardCells[i][i2].sprite = null;
                        }
                        this.boardCells[i][i2] = null;
                    }
                }
                this.boardCells[i] = null;
            }
            this.boardCells = null;
        }
        this.boardCells = new Cell[9][9];
        for (int i3 = 0; i3 < 9; i3++) {
            for (int i4 = 0; i4 < 9; i4++) {
                this.boardCells[i3][i4] = new Cell();
            }
        }
        // Only the centre cell gets kind 6, so right after a reset isJackpot is true whenever
        // setting 8 is 0.
        this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].kind = 6;
        this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].style = 15;
        this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].overlay = 14;
        this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].filled = true;
        // boardExtra and segColors are 15 by 3, while segShapes and segMasks are 3 by 9. Each
        // array has one marked cell whose style stays 14 and whose corners are all drawn from the
        // 21 range.
        this.boardExtra = new Cell[15][3];
        this.segColors = new Cell[15][3];
        this.segShapes = new Cell[3][9];
        this.segMasks = new Cell[3][9];
        for (int i5 = 0; i5 < 15; i5++) {
            for (int i6 = 0; i6 < 3; i6++) {
                this.boardExtra[i5][i6] = new Cell();
                this.boardExtra[i5][i6].kind = 0;
                this.boardExtra[i5][i6].frame = 3;
                // Rows 3..11 of column 2 take style 13, except row 7. Every other cell takes 14.
                if (i6 == 2) {
                    if (i5 <= 2 || i5 >= 12) {
                        this.boardExtra[i5][i6].style = 14;
                    } else if (i5 != 7) {
                        this.boardExtra[i5][i6].style = 13;
                    } else {
                        this.boardExtra[i5][i6].style = 14;
                    }
                } else {
                    this.boardExtra[i5][i6].style = 14;
                }
                this.boardExtra[i5][i6].filled = true;
                // Only the corner entries 0, 2, 6 and 8 receive values; the other five of the nine
                // subTiles stay -1.
                for (int i7 = 0; i7 < 9; i7++) {
                    this.boardExtra[i5][i6].subTiles[i7] = -1;
                }
                // Every cell except boardExtra[7][2] gets mixed corners. That cell, the one
                // style-14 cell in column 2 between rows 3 and 11, gets the 21 range on all four
                // corners instead. The same pattern repeats below for segColors[7][0],
                // segShapes[2][4] and segMasks[0][4].
                if (i6 != 2 || i5 != 7) {
                    // Two distinct corners get 21..22, the remaining corners 4..11.
                    this.needs[0] = 0;
                    this.needs[1] = 0;
                    this.needs[2] = 0;
                    this.needs[3] = 0;
                    int nextInt = Draw.random(0, 3);
                    this.needs[nextInt] = Draw.random(0, 1) + 21;
                    int secondSlot;
                    // This loop always ends: at most two of the four slots are excluded, so a free
                    // slot always exists.
                    do {
                        secondSlot = Draw.random(0, 3);
                    } while (secondSlot == nextInt);
                    this.needs[secondSlot] = Draw.random(0, 1) + 21;
                    int thirdSlot;
                    do {
                        thirdSlot = Draw.random(0, 3);
                    } while (thirdSlot == nextInt || thirdSlot == secondSlot);
                    this.needs[thirdSlot] = Draw.random(0, 7) + 4;
                    // The zero test finds the one untouched slot only because every value written
                    // above is at least 4. This holds only while both ranges stay clear of 0.
                    for (int i8 = 0; i8 < this.needs.length; i8++) {
                        if (this.needs[i8] == 0) {
                            this.needs[i8] = Draw.random(0, 7) + 4;
                        }
                    }
                    this.boardExtra[i5][i6].subTiles[0] = this.needs[0];
                    this.boardExtra[i5][i6].subTiles[2] = this.needs[1];
                    this.boardExtra[i5][i6].subTiles[6] = this.needs[2];
                    this.boardExtra[i5][i6].subTiles[8] = this.needs[3];
                } else {
                    this.boardExtra[i5][i6].subTiles[0] = Draw.random(0, 1) + 21;
                    this.boardExtra[i5][i6].subTiles[2] = Draw.random(0, 1) + 21;
                    this.boardExtra[i5][i6].subTiles[6] = Draw.random(0, 1) + 21;
                    this.boardExtra[i5][i6].subTiles[8] = Draw.random(0, 1) + 21;
                }
                this.segColors[i5][i6] = new Cell();
                this.segColors[i5][i6].kind = 0;
                this.segColors[i5][i6].frame = 3;
                // Rows 3..11 of column 0 take style 11, except row 7. Every other cell takes 14.
                if (i6 == 0) {
                    if (i5 <= 2 || i5 >= 12) {
                        this.segColors[i5][i6].style = 14;
                    } else if (i5 != 7) {
                        this.segColors[i5][i6].style = 11;
                    } else {
                        this.segColors[i5][i6].style = 14;
                    }
                } else {
                    this.segColors[i5][i6].style = 14;
                }
                this.segColors[i5][i6].filled = true;
                for (int i9 = 0; i9 < 9; i9++) {
                    this.segColors[i5][i6].subTiles[i9] = -1;
                }
                if (i6 != 0 || i5 != 7) {
                    this.needs[0] = 0;
                    this.needs[1] = 0;
                    this.needs[2] = 0;
                    this.needs[3] = 0;
                    int nextInt2 = Draw.random(0, 3);
                    this.needs[nextInt2] = Draw.random(0, 1) + 21;
                    int secondSlot;
                    do {
                        secondSlot = Draw.random(0, 3);
                    } while (secondSlot == nextInt2);
                    this.needs[secondSlot] = Draw.random(0, 1) + 21;
                    int thirdSlot;
                    do {
                        thirdSlot = Draw.random(0, 3);
                    } while (thirdSlot == nextInt2 || thirdSlot == secondSlot);
                    this.needs[thirdSlot] = Draw.random(0, 7) + 4;
                    for (int i10 = 0; i10 < this.needs.length; i10++) {
                        if (this.needs[i10] == 0) {
                            this.needs[i10] = Draw.random(0, 7) + 4;
                        }
                    }
                    this.segColors[i5][i6].subTiles[0] = this.needs[0];
                    this.segColors[i5][i6].subTiles[2] = this.needs[1];
                    this.segColors[i5][i6].subTiles[6] = this.needs[2];
                    this.segColors[i5][i6].subTiles[8] = this.needs[3];
                } else {
                    this.segColors[i5][i6].subTiles[0] = Draw.random(0, 1) + 21;
                    this.segColors[i5][i6].subTiles[2] = Draw.random(0, 1) + 21;
                    this.segColors[i5][i6].subTiles[6] = Draw.random(0, 1) + 21;
                    this.segColors[i5][i6].subTiles[8] = Draw.random(0, 1) + 21;
                }
            }
        }
        for (int i11 = 0; i11 < 3; i11++) {
            for (int i12 = 0; i12 < 9; i12++) {
                this.segShapes[i11][i12] = new Cell();
                this.segShapes[i11][i12].kind = 0;
                this.segShapes[i11][i12].frame = 3;
                // Row 2 takes style 12, except its middle cell 4. Every other cell takes 14.
                if (i11 == 2 && i12 != 4) {
                    this.segShapes[i11][i12].style = 12;
                } else {
                    this.segShapes[i11][i12].style = 14;
                }
                this.segShapes[i11][i12].filled = true;
                for (int i13 = 0; i13 < 9; i13++) {
                    this.segShapes[i11][i12].subTiles[i13] = -1;
                }
                if (i11 != 2 || i12 != 4) {
                    this.needs[0] = 0;
                    this.needs[1] = 0;
                    this.needs[2] = 0;
                    this.needs[3] = 0;
                    int nextInt3 = Draw.random(0, 3);
                    this.needs[nextInt3] = Draw.random(0, 1) + 21;
                    int secondSlot;
                    do {
                        secondSlot = Draw.random(0, 3);
                    } while (secondSlot == nextInt3);
                    this.needs[secondSlot] = Draw.random(0, 1) + 21;
                    int thirdSlot;
                    do {
                        thirdSlot = Draw.random(0, 3);
                    } while (thirdSlot == nextInt3 || thirdSlot == secondSlot);
                    this.needs[thirdSlot] = Draw.random(0, 7) + 4;
                    for (int i14 = 0; i14 < this.needs.length; i14++) {
                        if (this.needs[i14] == 0) {
                            this.needs[i14] = Draw.random(0, 7) + 4;
                        }
                    }
                    this.segShapes[i11][i12].subTiles[0] = this.needs[0];
                    this.segShapes[i11][i12].subTiles[2] = this.needs[1];
                    this.segShapes[i11][i12].subTiles[6] = this.needs[2];
                    this.segShapes[i11][i12].subTiles[8] = this.needs[3];
                } else {
                    this.segShapes[i11][i12].subTiles[0] = Draw.random(0, 1) + 21;
                    this.segShapes[i11][i12].subTiles[2] = Draw.random(0, 1) + 21;
                    this.segShapes[i11][i12].subTiles[6] = Draw.random(0, 1) + 21;
                    this.segShapes[i11][i12].subTiles[8] = Draw.random(0, 1) + 21;
                }
                this.segMasks[i11][i12] = new Cell();
                this.segMasks[i11][i12].kind = 0;
                this.segMasks[i11][i12].frame = 3;
                // Row 0 takes style 10, except its middle cell 4. Every other cell takes 14.
                if (i11 == 0 && i12 != 4) {
                    this.segMasks[i11][i12].style = 10;
                } else {
                    this.segMasks[i11][i12].style = 14;
                }
                this.segMasks[i11][i12].filled = true;
                for (int i15 = 0; i15 < 9; i15++) {
                    this.segMasks[i11][i12].subTiles[i15] = -1;
                }
                if (i11 != 0 || i12 != 4) {
                    this.needs[0] = 0;
                    this.needs[1] = 0;
                    this.needs[2] = 0;
                    this.needs[3] = 0;
                    int nextInt4 = Draw.random(0, 3);
                    this.needs[nextInt4] = Draw.random(0, 1) + 21;
                    int secondSlot;
                    do {
                        secondSlot = Draw.random(0, 3);
                    } while (secondSlot == nextInt4);
                    this.needs[secondSlot] = Draw.random(0, 1) + 21;
                    int thirdSlot;
                    do {
                        thirdSlot = Draw.random(0, 3);
                    } while (thirdSlot == nextInt4 || thirdSlot == secondSlot);
                    this.needs[thirdSlot] = Draw.random(0, 7) + 4;
                    for (int i16 = 0; i16 < this.needs.length; i16++) {
                        if (this.needs[i16] == 0) {
                            this.needs[i16] = Draw.random(0, 7) + 4;
                        }
                    }
                    this.segMasks[i11][i12].subTiles[0] = this.needs[0];
                    this.segMasks[i11][i12].subTiles[2] = this.needs[1];
                    this.segMasks[i11][i12].subTiles[6] = this.needs[2];
                    this.segMasks[i11][i12].subTiles[8] = this.needs[3];
                } else {
                    this.segMasks[i11][i12].subTiles[0] = Draw.random(0, 1) + 21;
                    this.segMasks[i11][i12].subTiles[2] = Draw.random(0, 1) + 21;
                    this.segMasks[i11][i12].subTiles[6] = Draw.random(0, 1) + 21;
                    this.segMasks[i11][i12].subTiles[8] = Draw.random(0, 1) + 21;
                }
            }
        }
        // These values repeat the field initializers, including weights -1, 3, 2 and 1. Turning
        // modeA on and modeB and modeC off makes playHand use countSprite and keeps isBonusState
        // false.
        this.cameraBgOff = 0;
        this.pieceSize = 0;
        this.tileHeight = 0;
        this.rowCount = 0;
        this.colCount = 0;
        this.stageGoal = 0;
        this.stageNo = 0;
        this.curBlueWeight = -1;
        this.remBonusWaves = 0;
        this.bonusWaves = 0;
        this.goalSubs = 0;
        this.spawnC = 0;
        this.triggered = false;
        this.initialized = false;
        this.curGreenWeight = 3;
        this.curRedWeight = 2;
        this.curPurpleWeight = 1;
        this.allFull = false;
        this.hasBlock = false;
        this.hasBlocks = false;
        this.hasGimmickB = false;
        this.paused = false;
        this.throwFrom = 0;
        this.cachedTarget = -1;
        this.mSel = 1;
        this.lockArm = false;
        this.modeA = true;
        this.modeB = false;
        this.modeC = false;
        this.triggered = false;
        this.initialized = false;
    }

    public final boolean isModeC() {
        return this.modeC;
    }

    public final void finish() {
        this.prebuiltA = true;
    }

    /**
     * Each text is loaded only when its setting is 0; otherwise the field keeps whatever it held
     * before. Settings 8, 9 and 10 also gate isJackpot, isBonusState and isRetryState.
     */
    public final void loadStrings() {
        if (this.formatArgs == null) {
            this.formatArgs = new String[1];
        }
        this.firstCaption = Screen.text(68);
        this.secondCaption = Screen.text(69);
        this.thirdCaption = Screen.text(70);
        this.fourthCaption = Screen.text(71);
        this.fifthCaption = Screen.text(72);
        if (this.appState.getSetting(7) == 0) {
            this.firstInfoLine = Screen.text(83);
            this.secondInfoLine = Screen.text(84);
            this.thirdInfoLine = Screen.text(85);
            this.fourthInfoLine = Screen.text(86);
        }
        if (this.appState.getSetting(8) == 0) {
            this.jackpotText = Screen.text(87);
        }
        if (this.appState.getSetting(9) == 0) {
            this.bonusText = Screen.text(88);
        }
        if (this.appState.getSetting(10) == 0) {
            this.retryText = Screen.text(89);
        }
        if (this.scoreGoalTexts != null) {
            for (int i = 0; i < this.scoreGoalTexts.length; i++) {
                this.scoreGoalTexts[i] = null;
            }
            this.scoreGoalTexts = null;
        }
        // Score goals pair 2000, 5000, 10000 and 20000 with texts 121, 123, 125 and 127 under
        // settings 15..18. An entry stays null when its setting is nonzero.
        this.scoreGoalTexts = new String[4];
        for (int i2 = 0; i2 < this.scoreGoalTexts.length; i2++) {
            switch (i2) {
                case 0:
                    if (this.appState.getSetting(15) == 0) {
                        // formatArgs has a single slot that is overwritten before each
                        // Screen.format call. Each text therefore takes the number set just before
                        // it.
                        this.formatArgs[0] = "2000";
                        this.scoreGoalTexts[i2] = Screen.format(Screen.text(121), this.formatArgs);
                    }
                    break;
                case 1:
                    if (this.appState.getSetting(16) == 0) {
                        this.formatArgs[0] = "5000";
                        this.scoreGoalTexts[i2] = Screen.format(Screen.text(123), this.formatArgs);
                    }
                    break;
                case 2:
                    if (this.appState.getSetting(17) == 0) {
                        this.formatArgs[0] = "10000";
                        this.scoreGoalTexts[i2] = Screen.format(Screen.text(125), this.formatArgs);
                    }
                    break;
                case 3:
                    if (this.appState.getSetting(18) == 0) {
                        this.formatArgs[0] = "20000";
                        this.scoreGoalTexts[i2] = Screen.format(Screen.text(127), this.formatArgs);
                    }
                    break;
            }
        }
        if (this.lowerGoalTexts != null) {
            for (int i3 = 0; i3 < this.lowerGoalTexts.length; i3++) {
                this.lowerGoalTexts[i3] = null;
            }
            this.lowerGoalTexts = null;
        }
        // Lower goals pair 1500, 4000, 8000 and 15000 with texts 122, 124, 126 and 128 under
        // settings 19..22. An entry stays null when its setting is nonzero.
        this.lowerGoalTexts = new String[4];
        for (int i4 = 0; i4 < this.lowerGoalTexts.length; i4++) {
            switch (i4) {
                case 0:
                    if (this.appState.getSetting(19) == 0) {
                        this.formatArgs[0] = "1500";
                        this.lowerGoalTexts[i4] = Screen.format(Screen.text(122), this.formatArgs);
                    }
                    break;
                case 1:
                    if (this.appState.getSetting(20) == 0) {
                        this.formatArgs[0] = "4000";
                        this.lowerGoalTexts[i4] = Screen.format(Screen.text(124), this.formatArgs);
                    }
                    break;
                case 2:
                    if (this.appState.getSetting(21) == 0) {
                        this.formatArgs[0] = "8000";
                        this.lowerGoalTexts[i4] = Screen.format(Screen.text(126), this.formatArgs);
                    }
                    break;
                case 3:
                    if (this.appState.getSetting(22) == 0) {
                        this.formatArgs[0] = "15000";
                        this.lowerGoalTexts[i4] = Screen.format(Screen.text(128), this.formatArgs);
                    }
                    break;
            }
        }
        // These refreshes run after both goal arrays are rebuilt, so they see the new texts.
        this.refreshLabels();
        this.refreshGoalLabels();
    }

    public final void loadLabels() {
        if (this.appState.getSetting(11) == 0) {
            this.firstHintLine = Screen.text(90);
            this.secondHintLine = Screen.text(91);
            this.thirdHintLine = Screen.text(92);
            this.fourthHintLine = Screen.text(93);
        }
    }

    /**
     * Every cursor query indexes boardCells or gridHit through cameraCursorC, so resetBoard must
     * have run first.
     */
    public final boolean isJackpot() {
        return this.appState.getSetting(8) == 0 && this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].kind == 6;
    }

    public final boolean isBonusState() {
        // This also needs modeA off. Since resetBoard turns modeA on, this stays false after a
        // reset until the mode changes.
        return this.appState.getSetting(9) == 0 && this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].kind == 5 && !this.modeA;
    }

    public final boolean isRetryState() {
        return this.appState.getSetting(10) == 0 && this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].kind == 4;
    }

    public final boolean isCursorBlocked() {
        return this.gridHit[this.cameraCursorC[0]][this.cameraCursorC[1]];
    }

    public final boolean isEmpty() {
        return this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].kind == 0;
    }

    /**
     * Activates the eight neighbours of the cursor cell, then fills polyEdges with three
     * independent piece picks. The same index may appear more than once.
     */
    public final void rollLayout() {
        int i = this.cameraCursorC[0];
        int i2 = this.cameraCursorC[1];
        activateCell(i - 1, i2 - 1);
        activateCell(i, i2 - 1);
        activateCell(i + 1, i2 - 1);
        activateCell(i - 1, i2);
        activateCell(i + 1, i2);
        activateCell(i - 1, i2 + 1);
        activateCell(i, i2 + 1);
        activateCell(i + 1, i2 + 1);
        updateLitCells();
        for (int i3 = 0; i3 < 3; i3++) {
            // Each group is enabled with its own percent chance; the last one always is.
            for (int i4 = 0; i4 < 5; i4++) {
                int i5 = 0;
                switch (i4) {
                    case 0:
                        i5 = 40;
                        break;
                    case 1:
                        i5 = 90;
                        break;
                    case 2:
                        i5 = 80;
                        break;
                    case 3:
                        i5 = 80;
                        break;
                    case 4:
                        // Keep this at 100. A lower value allows every group to be disabled, and
                        // the draw loop below would then never end.
                        i5 = 100;
                        break;
                }
                if (Draw.random(1, 100) <= i5) {
                    this.groupEnabled[i4] = 1;
                } else {
                    this.groupEnabled[i4] = 0;
                }
            }
            // pieceEnabled is cleared on every pass so that picks from an earlier pass do not
            // carry over.
            for (int i6 = 0; i6 < this.pieceEnabled.length; i6++) {
                this.pieceEnabled[i6] = 0;
            }
            // Group-to-piece mapping: group 0 covers 0..3, group 1 covers 4..5, group 2 covers
            // 6..9, group 3 covers 10..13 and group 4 covers 14. pieceEnabled needs indices 0..14
            // and groupEnabled needs 0..4.
            for (int i7 = 0; i7 < 5; i7++) {
                switch (i7) {
                    case 0:
                        if (this.groupEnabled[i7] == 1) {
                            this.pieceEnabled[0] = 1;
                            this.pieceEnabled[1] = 1;
                            this.pieceEnabled[2] = 1;
                            this.pieceEnabled[3] = 1;
                            break;
                        } else {
                            break;
                        }
                    case 1:
                        if (this.groupEnabled[i7] == 1) {
                            this.pieceEnabled[4] = 1;
                            this.pieceEnabled[5] = 1;
                            break;
                        } else {
                            break;
                        }
                    case 2:
                        if (this.groupEnabled[i7] == 1) {
                            this.pieceEnabled[6] = 1;
                            this.pieceEnabled[7] = 1;
                            this.pieceEnabled[8] = 1;
                            this.pieceEnabled[9] = 1;
                            break;
                        } else {
                            break;
                        }
                    case 3:
                        if (this.groupEnabled[i7] == 1) {
                            this.pieceEnabled[10] = 1;
                            this.pieceEnabled[11] = 1;
                            this.pieceEnabled[12] = 1;
                            this.pieceEnabled[13] = 1;
                            break;
                        } else {
                            break;
                        }
                    case 4:
                        if (this.groupEnabled[i7] == 1) {
                            this.pieceEnabled[14] = 1;
                            break;
                        } else {
                            break;
                        }
                }
            }
            int b;
            do {
                b = Draw.random(0, 14);
            } while (this.pieceEnabled[b] == 0);
            this.polyEdges[i3] = b;
        }
    }

    /**
     * Stores the first matching corner of the cursor cell in yCap, testing subTiles in the order
     * 0, 2, 6, 8. Corner 0 gives {0,0}, 2 gives {1,0}, 6 gives {0,1} and 8 gives {1,1}. What
     * matches depends on piecesCnt. A count of 5 wants an empty corner (0). A count of 6 wants 0
     * or 12..14 in modeB, 0 or 15..17 in modeC, and nothing otherwise. A count of 7 wants 12..20
     * and never 0. Any other count wants 0 or 12..20. Example: corners {5, 13, 0, 9} give {1,0}
     * with piecesCnt 7 but {0,1} with piecesCnt 5.
     */
    public final void chooseTarget() {
        if (this.piecesCnt == 5) {
            if (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[0] == 0) {
                this.yCap[0] = 0;
                this.yCap[1] = 0;
                return;
            } else if (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[2] == 0) {
                this.yCap[0] = 1;
                this.yCap[1] = 0;
                return;
            } else if (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[6] == 0) {
                this.yCap[0] = 0;
                this.yCap[1] = 1;
                return;
            } else if (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[8] != 0) {
                // Corner 8 is also non-empty, so no corner qualifies and yCap is left unchanged.
                return;
            }
        } else if (this.piecesCnt == 6) {
            if (this.modeB) {
                if (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[0] == 0 || (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[0] >= 12 && this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[0] <= 14)) {
                    this.yCap[0] = 0;
                    this.yCap[1] = 0;
                    return;
                } else if (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[2] == 0 || (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[2] >= 12 && this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[2] <= 14)) {
                    this.yCap[0] = 1;
                    this.yCap[1] = 0;
                    return;
                } else if (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[6] == 0 || (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[6] >= 12 && this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[6] <= 14)) {
                    this.yCap[0] = 0;
                    this.yCap[1] = 1;
                    return;
                } else if (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[8] != 0 && (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[8] < 12 || this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[8] > 14)) {
                    return;
                }
            } else if (this.modeC) {
                if (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[0] == 0 || (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[0] >= 15 && this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[0] <= 17)) {
                    this.yCap[0] = 0;
                    this.yCap[1] = 0;
                    return;
                } else if (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[2] == 0 || (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[2] >= 15 && this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[2] <= 17)) {
                    this.yCap[0] = 1;
                    this.yCap[1] = 0;
                    return;
                } else if (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[6] == 0 || (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[6] >= 15 && this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[6] <= 17)) {
                    this.yCap[0] = 0;
                    this.yCap[1] = 1;
                    return;
                } else if (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[8] != 0 && (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[8] < 15 || this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[8] > 17)) {
                    return;
                }
            } else {
                // Neither modeB nor modeC is set, so nothing can match and yCap is left unchanged.
                return;
            }
        } else if (this.piecesCnt == 7) {
            if (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[0] >= 12 && this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[0] <= 20) {
                this.yCap[0] = 0;
                this.yCap[1] = 0;
                return;
            } else if (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[2] >= 12 && this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[2] <= 20) {
                this.yCap[0] = 1;
                this.yCap[1] = 0;
                return;
            } else if (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[6] >= 12 && this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[6] <= 20) {
                this.yCap[0] = 0;
                this.yCap[1] = 1;
                return;
            } else if (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[8] < 12 || this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[8] > 20) {
                return;
            }
        } else if (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[0] == 0 || (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[0] >= 12 && this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[0] <= 20)) {
            this.yCap[0] = 0;
            this.yCap[1] = 0;
            return;
        } else if (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[2] == 0 || (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[2] >= 12 && this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[2] <= 20)) {
            this.yCap[0] = 1;
            this.yCap[1] = 0;
            return;
        } else if (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[6] == 0 || (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[6] >= 12 && this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[6] <= 20)) {
            this.yCap[0] = 0;
            this.yCap[1] = 1;
            return;
        } else if (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[8] != 0 && (this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[8] < 12 || this.boardCells[this.cameraCursorC[0]][this.cameraCursorC[1]].subTiles[8] > 20)) {
            return;
        }
        // Reached only when corner 8 meets the same rule as the earlier corners. Whenever no
        // corner matches, the method returns early and yCap keeps its previous value.
        this.yCap[0] = 1;
        this.yCap[1] = 1;
    }

    public final int getTotal() {
        return this.slideDirection;
    }

    /**
     * Modes are checked in the order A, B, C and only the first one set plays. Nothing plays when
     * all three are off.
     */
    public final void playHand() {
        if (this.modeA) {
            this.countSprite.play(0, 1, false);
        } else if (this.modeB) {
            this.handB.play(0, 1, false);
        } else if (this.modeC) {
            this.handC.play(0, 1, false);
        }
    }

}
