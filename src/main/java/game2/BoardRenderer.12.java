package game2;

public final class BoardRenderer {

    private static Font altFont;
    private static final int[] codesGroupD;
    private static final int[] codeTable;
    private int cooldown;
    private String captionA;
    private String captionB;
    private String captionC;
    private String captionD;
    private int count;
    private int[] stageOrder;
    private boolean fastMode;
    private int baseX;
    private int baseY;
    private int gravity;
    private String heading;
    private int draws;
    private int netB;
    public boolean highlighted;
    private int[][] boardValues;
    private Animation2 cursorSprite;
    private Animation2 flashSprite;
    private Animation2 bannerSprite;
    private int counterK;
    private Animation2[] overlaySprites;
    private Animation2 bannerSprite2;
    private int[] baseCounts;
    private int pendingCount;
    private int counter;
    private boolean countChanged;
    private int sizeMin;
    private int mode;
    private int frameA;
    private int frameB;
    private int slideDirection;
    private int frameC;
    private boolean sliding;
    private int offsetY;
    private int maxPages;
    public boolean active;
    private Animation2[] bonusLargeSprites;
    private Animation2[] fiveSprites;
    private Animation2[] bonusSmallSprites;
    private Animation2[] bottomSprites;
    private Animation2[] downLargeSprites;
    private Animation2[] downSmallSprites;
    public boolean boardCleared;
    private int[] countA;
    private int[] countB;
    private int[] countC;
    private int[] bottomFlags;
    private int[] delaysA;
    private int[] delaysB;
    private int[] cursor;
    private int[] anchor2;
    private int elapsed;
    private int bossIndex;
    private boolean dirtyA;
    private boolean dirtyB;
    private boolean dirtyC;
    private boolean bottomActive;
    private boolean extraActive;
    private boolean hasB;
    private Animation2[] buttons;
    private Animation2[] frames2;
    private int frameLimit;
    private boolean dirty2;
    private boolean hudReady;
    private Cell[][] cells;
    private int comboCount;
    private int countB2;
    private int countC2;
    private boolean modeA;
    private boolean modeB;
    private boolean modeC;
    private boolean allowSkip;
    private Animation2 countSprite;
    private Animation2 handB;
    private Animation2 handC;
    private int currentValue;
    private int barElapsed;
    private int barFill;
    private int barMax;
    private Animation2[] barSprites2;
    private Animation2[] buttonSprites;
    private int[] sequence;
    private int currentPiece;
    private int gapWidth;
    private int counter3;
    private int phaseElapsed;
    private int menuShift;
    private boolean bonus;
    private boolean leftArrow;
    private boolean rightArrow;
    private int bounceY;
    private int maxCount2;
    private int rangeHi;
    private int scrollAccumulator;
    private boolean overRange;
    private boolean armed2;
    private boolean rightPressed;
    private int lastScore;
    private boolean pending;
    private String title;
    private String footnoteA;
    private int boardLevel;
    private int tickCount;
    private int clearedCount;
    private int count2;
    private boolean active3;
    private int mode2;
    private boolean active4;
    /**
     * Defaults in milliseconds where used as durations: maxDepth is the fixed animation step,
     * maxSteps the slide length, barDuration and phaseDuration the bar and piece-shift times.
     */
    private int maxDepth = 8;
    private int maxSteps = 250;
    private int maxHeight = 62;
    private int sizeMinLimit = 37;
    private int activeIndex = -1;
    private int barDuration = 500;
    private int phaseDuration = 210;
    private int baseLevelA = 3;
    private int baseLevelB = 2;
    private int baseLevelC = 1;
    private int gaugeMax = 650;
    private GameState gameState;

    /**
     * Advances the current phase by {@code dt} milliseconds. Returns 2 once the
     * phase has finished, otherwise 0.
     */
    public final int update(int dt) {
        // 0 means the phase is still running and 2 means it has finished.
        int returnValue = 0;
        // The flag is consumed once, so createPanes() runs on the first update after it is set,
        // before the phase work.
        if (hudReady) {
            hudReady = false;
            createPanes();
        }
        int phase = gameState.getState();
        switch (phase) {
            case 6 -> {
                if (active3) {
                    // While active3 is set, tickCount counts down. When it reaches 0 or below,
                    // clearedCount rises exactly once, and from then on boardLevel counts down
                    // instead. This phase never returns 2.
                    tickCount -= dt;
                    if (tickCount <= 0) {
                        clearedCount++;
                        active3 = false;
                    }
                } else {
                    boardLevel -= dt;
                }
            }
            case 7 -> {
                if (sliding) {
                    frameC += dt;

                    if (slideDirection == 1 || slideDirection == 2) {
                        // Progress is linear in frameC. With maxSteps 250, frameC 125 and mode 40,
                        // frameA is 20. Only frameA is capped, so frameB can pass its full
                        // distance on the last tick, for example 62 * 260 / 250 = 64.
                        frameA = mode * frameC / maxSteps;
                        frameB = maxHeight * frameC / maxSteps;
                        if (frameA > mode) {
                            frameA = mode;
                        }
                    } else if (slideDirection == 3 || slideDirection == 4) {
                        frameA = sizeMin * frameC / maxSteps;
                        frameB = sizeMinLimit * frameC / maxSteps;
                        if (frameA > sizeMin) {
                            frameA = sizeMin;
                        }
                    }
                    if (frameC >= maxSteps) {  // If animation ended, init animation variables
                        // The cursor changes only after the slide completes. Directions 3 and 4
                        // move cursor[0] and directions 1 and 2 move cursor[1]. It is updated
                        // before updateMoveFlag() and sendHint() so both see the new cell.
                        if (slideDirection == 3) {
                            cursor[0]--;
                        }
                        if (slideDirection == 4) {
                            cursor[0]++;
                        }
                        if (slideDirection == 1) {
                            cursor[1]--;
                        }
                        if (slideDirection == 2) {
                            cursor[1]++;
                        }
                        setSlideDirection(0);
                        updateMoveFlag();
                        sendHint();
                    }
                }
            }
            case 8 -> {
                // This phase ends on the same tick that startTurn() runs.
                startTurn();
                returnValue = 2;
            }
            case 9 -> {
                // Once the time has run out the phase returns 2 without touching any sprite. The
                // second check after adding dt reports the end on the same tick the time runs out.
                if (elapsed >= bossIndex) {
                    returnValue = 2;
                    break;
                }
                // This advances the sprite of the cell under the cursor. It is skipped when dirtyB
                // is set and countB[index] is nonzero, because the dirtyB loop below already
                // advances entries whose flag is 1, so no sprite moves twice in one tick.
                if (cells[cursor[0]][cursor[1]].ready) {
                    int index = cells[cursor[0]][cursor[1]].index;
                    if (!dirtyB || countB[index] == 0) {
                        bonusSmallSprites[index].advance(dt);
                    }
                }
                if (dirtyA) {
                    // An entry plays only when its flag is 1 and its sprite exists, so null
                    // sprites are skipped.
                    for (int i = 0; i < countA.length; i++) {
                        if (countA[i] == 1 && bonusLargeSprites[i] != null) {
                            bonusLargeSprites[i].advance(dt);
                        }
                    }
                }
                if (dirtyB) {
                    for (int i = 0; i < countB.length; i++) {
                        if (countB[i] == 1 && bonusSmallSprites[i] != null) {
                            bonusSmallSprites[i].advance(dt);
                        }
                    }
                }
                if (dirtyC) {
                    for (int i = 0; i < countC.length; i++) {
                        if (countC[i] == 1 && fiveSprites[i] != null) {
                            fiveSprites[i].advance(dt);
                        }
                    }
                }
                if (bottomActive) {
                    for (int i = 0; i < bottomFlags.length; i++) {
                        if (bottomFlags[i] == 1 && bottomSprites[i] != null) {
                            bottomSprites[i].advance(dt);
                        }
                    }
                }
                elapsed += dt;
                if (elapsed >= bossIndex) {
                    returnValue = 2;
                }
            }
            case 10 -> {
                if (elapsed >= bossIndex) {
                    returnValue = 2;
                    break;
                }
                if (extraActive) {
                    for (int i = 0; i < delaysA.length; i++) {
                        if (delaysA[i] == 1 && downLargeSprites[i] != null) {
                            downLargeSprites[i].advance(dt);
                        }
                    }
                }
                if (hasB) {
                    for (int i = 0; i < delaysB.length; i++) {
                        if (delaysB[i] == 1 && downSmallSprites[i] != null) {
                            downSmallSprites[i].advance(dt);
                        }
                    }
                }
                elapsed += dt;
                if (elapsed >= bossIndex) {
                    returnValue = 2;
                }
            }
            case 11, 12 -> {
                // If countChanged is already false the phase ends at once. Otherwise it lasts 1500
                // ms of accumulated counter, and counter is not reset here.
                if (!countChanged) {
                    returnValue = 2;
                    break;
                }
                counter += dt;
                if (counter >= 1500) {
                    countChanged = false;
                    returnValue = 2;
                }
            }
            case 13, 16 -> {
                if (!sliding) {
                    break;
                }
                // The anchor moves at most one cell per tick. Only the corner indices 0, 2, 6 and
                // 8 from computeDirIndex() have entries, and directions 1 and 2 share the same
                // table. For directions 3 and 4 the first available neighbour in the listed order
                // wins, so reordering the branches changes the route.
                int prevX = anchor2[0];
                int prevY = anchor2[1];
                int state = computeDirIndex();
                boolean[] availables = computeValidMoves();
                if (slideDirection == 1) {
                    switch (state) {
                        case 0 -> {
                            if (availables[2]) {
                                anchor2[1]++;
                            }
                        }
                        case 2 -> {
                            if (availables[3]) {
                                anchor2[1]++;
                            }
                        }
                        case 6 -> {
                            if (availables[0]) {
                                anchor2[1]--;
                            }
                        }
                        case 8 -> {
                            if (availables[1]) {
                                anchor2[1]--;
                            }
                        }
                    }
                } else if (slideDirection == 2) {
                    switch (state) {
                        case 0 -> {
                            if (availables[2]) {
                                anchor2[1]++;
                            }
                        }
                        case 2 -> {
                            if (availables[3]) {
                                anchor2[1]++;
                            }
                        }
                        case 6 -> {
                            if (availables[0]) {
                                anchor2[1]--;
                            }
                        }
                        case 8 -> {
                            if (availables[1]) {
                                anchor2[1]--;
                            }
                        }
                    }
                } else if (slideDirection == 3) {
                    switch (state) {
                        case 0 -> {
                            if (availables[3]) {
                                anchor2[0]++;
                                anchor2[1]++;
                            } else if (availables[2]) {
                                anchor2[1]++;
                            } else if (availables[1]) {
                                anchor2[0]++;
                            }
                        }
                        case 2 -> {
                            if (availables[0]) {
                                anchor2[0]--;
                            } else if (availables[3]) {
                                anchor2[1]++;
                            } else if (availables[2]) {
                                anchor2[0]--;
                                anchor2[1]++;
                            }
                        }
                        case 6 -> {
                            if (availables[1]) {
                                anchor2[0]++;
                                anchor2[1]--;
                            } else if (availables[0]) {
                                anchor2[1]--;
                            } else if (availables[3]) {
                                anchor2[0]++;
                            }
                        }
                        case 8 -> {
                            if (availables[2]) {
                                anchor2[0]--;
                            } else if (availables[1]) {
                                anchor2[1]--;
                            } else if (availables[0]) {
                                anchor2[0]--;
                                anchor2[1]--;
                            }
                        }
                    }
                } else if (slideDirection == 4) {
                    switch (state) {
                        case 0 -> {
                            if (availables[1]) {
                                anchor2[0]++;
                            } else if (availables[2]) {
                                anchor2[1]++;
                            } else if (availables[3]) {
                                anchor2[0]++;
                                anchor2[1]++;
                            }
                        }
                        case 2 -> {
                            if (availables[2]) {
                                anchor2[0]--;
                                anchor2[1]++;
                            } else if (availables[3]) {
                                anchor2[1]++;
                            } else if (availables[0]) {
                                anchor2[0]--;
                            }
                        }
                        case 6 -> {
                            if (availables[3]) {
                                anchor2[0]++;
                            } else if (availables[0]) {
                                anchor2[1]--;
                            } else if (availables[1]) {
                                anchor2[0]++;
                                anchor2[1]--;
                            }
                        }
                        case 8 -> {
                            if (availables[0]) {
                                anchor2[0]--;
                                anchor2[1]--;
                            } else if (availables[1]) {
                                anchor2[1]--;
                            } else if (availables[2]) {
                                anchor2[0]--;
                            }
                        }
                    }
                }
                // The label is laid out again only when the anchor actually moved. beginSpin(0)
                // and sendHint() run on every tick while sliding.
                if ((prevX != anchor2[0]) || (prevY != anchor2[1])) {
                    layoutLabel();
                }
                beginSpin(0);
                sendHint();
            }
            case 14, 15 -> {
                // Only counter3 values 3 and 4 animate the shift. menuShift grows linearly and is
                // capped at gapWidth: with gapWidth 40, phaseElapsed 105 and phaseDuration 210 it
                // is 20.
                if ((counter3 == 3) || (counter3 == 4)) {
                    phaseElapsed += dt;
                    if ((counter3 == 3) || (counter3 == 4)) {
                        menuShift = gapWidth * phaseElapsed / phaseDuration;
                        if (menuShift > gapWidth) {
                            menuShift = gapWidth;
                        }
                    }

                    // The test is strict, so the step completes on the first tick after
                    // phaseDuration ms.
                    if (phaseElapsed > phaseDuration) {
                        phaseElapsed = 0;
                        // At this point counter3 is 3 or 4. Value 4 takes the piece from
                        // sequence[3] and value 3 from sequence[1], the two neighbours of the
                        // centre slot 2. A value not listed in the switch below leaves
                        // currentPiece as it was, so the previous centre is rebuilt.
                        if (phase == 14) {
                            int shellValue;
                            if (counter3 == 4) {
                                shellValue = sequence[3];
                            } else if (counter3 == 3) {
                                shellValue = sequence[1];
                            } else {
                                shellValue = 0;
                            }
                            switch (shellValue) {
                                case 0 -> currentPiece = 5;
                                case 2 -> currentPiece = 7;
                                case 3 -> currentPiece = 8;
                                case 11 -> currentPiece = 11;
                            }
                            switch (currentPiece) {
                                case 5 -> {
                                    if (hasLinePiece()) {
                                        sequence[0] = 2;
                                    } else {
                                        sequence[0] = 11;
                                    }
                                    sequence[1] = 3;
                                    sequence[2] = 5;
                                    if (hasLinePiece()) {
                                        sequence[3] = 2;
                                    } else {
                                        sequence[3] = 11;
                                    }
                                    sequence[4] = 3;
                                }
                                case 7, 11 -> {
                                    sequence[0] = 3;
                                    sequence[1] = 0;
                                    if (hasLinePiece()) {
                                        sequence[2] = 7;
                                    } else {
                                        sequence[2] = 11;
                                    }
                                    sequence[3] = 3;
                                    sequence[4] = 0;
                                }
                                case 8 -> {
                                    sequence[0] = 0;
                                    if (hasLinePiece()) {
                                        sequence[1] = 2;
                                    } else {
                                        sequence[1] = 11;
                                    }
                                    sequence[2] = 8;
                                    sequence[3] = 0;
                                    if (hasLinePiece()) {
                                        sequence[4] = 2;
                                    } else {
                                        sequence[4] = 11;
                                    }
                                }
                            }
                            // The centre is re-read from the rebuilt window, so it can differ from
                            // the piece chosen above. For example, choosing 7 without a line piece
                            // gives sequence[2] = 11 and currentPiece 11.
                            currentPiece = sequence[2];
                            phaseElapsed = 0;
                            menuShift = 0;
                            // With bonus set the step continues through applyStep(counter3).
                            // Otherwise counter3 returns to 0 and the move ends.
                            if (bonus) {
                                applyStep(counter3);
                            } else {
                                counter3 = 0;
                                sendHint();
                            }
                            leftArrow = false;
                            rightArrow = false;
                            // Both arrow animations are rewound to frame 0 while the arrow flags
                            // are cleared.
                            buttonSprites[14].play(0, 1, false);
                            buttonSprites[15].play(0, 1, false);
                        } else {
                            // Phase 15 uses the larger set 1, 2, 3, 4, 10 and 11, and its windows
                            // also depend on hasMatchPiece(). Every window keeps the chosen piece
                            // or its substitute at index 2.
                            int shellValue;
                            if (counter3 == 4) {
                                shellValue = sequence[3];
                            } else if (counter3 == 3) {
                                shellValue = sequence[1];
                            } else {
                                shellValue = 0;
                            }
                            switch (shellValue) {
                                case 1 -> currentPiece = 6;
                                case 2 -> currentPiece = 7;
                                case 3 -> currentPiece = 8;
                                case 4 -> currentPiece = 9;
                                case 10 -> currentPiece = 10;
                                case 11 -> currentPiece = 11;
                            }
                            switch (currentPiece) {
                                case 6, 10 -> {
                                    sequence[0] = 3;
                                    sequence[1] = 4;
                                    if (hasMatchPiece()) {
                                        sequence[2] = 6;
                                    } else {
                                        sequence[2] = 10;
                                    }
                                    if (hasLinePiece()) {
                                        sequence[3] = 2;
                                    } else {
                                        sequence[3] = 11;
                                    }
                                    sequence[4] = 3;
                                }
                                case 7, 11 -> {
                                    sequence[0] = 4;
                                    if (hasMatchPiece()) {
                                        sequence[1] = 1;
                                    } else {
                                        sequence[1] = 10;
                                    }
                                    if (hasLinePiece()) {
                                        sequence[2] = 7;
                                    } else {
                                        sequence[2] = 11;
                                    }
                                    sequence[3] = 3;
                                    sequence[4] = 4;
                                }
                                case 8 -> {
                                    if (hasMatchPiece()) {
                                        sequence[0] = 1;
                                    } else {
                                        sequence[0] = 10;
                                    }
                                    if (hasLinePiece()) {
                                        sequence[1] = 2;
                                    } else {
                                        sequence[1] = 11;
                                    }
                                    sequence[2] = 8;
                                    sequence[3] = 4;
                                    if (hasMatchPiece()) {
                                        sequence[4] = 1;
                                    } else {
                                        sequence[4] = 10;
                                    }
                                }
                                case 9 -> {
                                    if (hasLinePiece()) {
                                        sequence[0] = 2;
                                    } else {
                                        sequence[0] = 11;
                                    }
                                    sequence[1] = 3;
                                    sequence[2] = 9;
                                    if (hasMatchPiece()) {
                                        sequence[3] = 1;
                                    } else {
                                        sequence[3] = 10;
                                    }
                                    if (hasLinePiece()) {
                                        sequence[4] = 2;
                                    } else {
                                        sequence[4] = 11;
                                    }
                                }
                            }
                            currentPiece = sequence[2];
                            phaseElapsed = 0;
                            menuShift = 0;
                            if (bonus) {
                                applyJump(counter3);
                            } else {
                                counter3 = 0;
                                sendHint();
                            }
                            leftArrow = false;
                            rightArrow = false;
                            buttonSprites[14].play(0, 1, false);
                            buttonSprites[15].play(0, 1, false);
                        }
                    }
                }
                if (leftArrow) {
                    buttonSprites[14].advance(dt);
                }
                if (rightArrow) {
                    buttonSprites[15].advance(dt);
                }
            }
            // The animations in frames2 play one after another, and frameLimit counts them from 1,
            // so it must be at least 1. Each finished animation is rewound. The phase ends when
            // the last one finishes, and frameLimit is not reset here.
            case 17 -> {
                frames2[frameLimit - 1].advance(dt);
                if (frames2[frameLimit - 1].isFinished()) {
                    frames2[frameLimit - 1].restart(0);
                    if (frameLimit == frames2.length) {
                        dirty2 = false;
                        returnValue = 2;
                    } else {
                        frameLimit++;
                    }
                }
            }
            case 18 -> {
                int dpos = computeDirIndex();
                // The type code is 12 + 3 * baseX plus a gravity tier: gravity 0 or 1 adds 0, 2
                // adds 1, and anything else adds 2. For example, baseX 1 with gravity 2 gives 16.
                // A baseX outside 0..2 writes no type, but the steps below still run.
                switch (baseX) {
                    case 0 -> {
                        if ((gravity == 0) || (gravity == 1)) {
                            cells[cursor[0]][cursor[1]].types[dpos] = 12;
                            currentValue = 12;
                        } else if (gravity == 2) {
                            cells[cursor[0]][cursor[1]].types[dpos] = 13;
                            currentValue = 13;
                        } else {
                            cells[cursor[0]][cursor[1]].types[dpos] = 14;
                            currentValue = 14;
                        }
                    }
                    case 1 -> {
                        if ((gravity == 0) || (gravity == 1)) {
                            cells[cursor[0]][cursor[1]].types[dpos] = 15;
                            currentValue = 15;
                        } else if (gravity == 2) {
                            cells[cursor[0]][cursor[1]].types[dpos] = 16;
                            currentValue = 16;
                        } else {
                            cells[cursor[0]][cursor[1]].types[dpos] = 17;
                            currentValue = 17;
                        }
                    }
                    case 2 -> {
                        if ((gravity == 0) || (gravity == 1)) {
                            cells[cursor[0]][cursor[1]].types[dpos] = 18;
                            currentValue = 18;
                        } else if (gravity == 2) {
                            cells[cursor[0]][cursor[1]].types[dpos] = 19;
                            currentValue = 19;
                        } else {
                            cells[cursor[0]][cursor[1]].types[dpos] = 20;
                            currentValue = 20;
                        }
                    }
                }
                updateCombo();
                // In fast mode the slot also stores baseY and the gravity tier.
                if (fastMode) {
                    cells[cursor[0]][cursor[1]].values[dpos] = baseY;
                    cells[cursor[0]][cursor[1]].sides[dpos] = gravity;
                    updateCellStats();
                }
                highlighted = true;
                // The cell stays highlighted only when all four corner slots 0, 2, 6 and 8 hold a
                // nonzero type.
                if ((cells[cursor[0]][cursor[1]].types[0] == 0) || (cells[cursor[0]][cursor[1]].types[2] == 0) || (cells[cursor[0]][cursor[1]].types[6] == 0) ||
                        (cells[cursor[0]][cursor[1]].types[8] == 0)) {
                    highlighted = false;
                }
                returnValue = 2;
            }
            case 21 -> {
                buttons[0].advance(dt);
                // armed2 is cleared as soon as the animation reaches frame 2, before it finishes.
                if (buttons[0].getCurrentFrame() == 2) {
                    armed2 = false;
                }
                if (buttons[0].isFinished()) {
                    boardCleared = true;
                    // The cell returns to kind 5 with no index. Its animation is released before
                    // the reference is dropped.
                    cells[cursor[0]][cursor[1]].kind = 5;
                    cells[cursor[0]][cursor[1]].index = -1;
                    cells[cursor[0]][cursor[1]].ready = false;
                    cells[cursor[0]][cursor[1]].timer = 0;
                    cells[cursor[0]][cursor[1]].wait = 0;
                    if (cells[cursor[0]][cursor[1]].anim != null) {
                        cells[cursor[0]][cursor[1]].anim.release();
                        cells[cursor[0]][cursor[1]].anim = null;
                    }
                    for (int i = 0; i < delaysA.length; i++) {
                        delaysA[i] = 0;
                    }
                    for (int i = 0; i < delaysB.length; i++) {
                        delaysB[i] = 0;
                    }
                    updateEdges();
                    updateCornerFlags();
                    updateLitCells();
                    // Each of the nine slots lowers the counter of its type group, never below 0,
                    // and is then marked -1. Types 12 to 14 also step the levels down, but not
                    // below their starting values of 3, 2 and 1. Levels B and C drop only while
                    // level A is above 3, and countB2 and countC2 are capped to the lowered
                    // levels.
                    for (int i = 0; i < 9; i++) {
                        switch (cells[cursor[0]][cursor[1]].types[i]) {
                            case 12, 13, 14 -> {
                                if (comboCount > 0) {
                                    comboCount--;
                                    if (baseLevelA > 3) {
                                        baseLevelA--;
                                        if (baseLevelB > 2) {
                                            baseLevelB--;
                                            if (countB2 > baseLevelB) {
                                                countB2 = baseLevelB;
                                            }
                                        }
                                        if (baseLevelC > 1) {
                                            baseLevelC--;
                                            if (countC2 > baseLevelC) {
                                                countC2 = baseLevelC;
                                            }
                                        }
                                    }
                                }
                            }
                            case 15, 16, 17 -> {
                                if (countB2 > 0) {
                                    countB2--;
                                }
                            }
                            case 18, 19, 20 -> {
                                if (countC2 > 0) {
                                    countC2--;
                                }
                            }
                        }
                        cells[cursor[0]][cursor[1]].types[i] = -1;
                    }
                    for (int i = 0; i < cells[cursor[0]][cursor[1]].values.length; i++) {
                        cells[cursor[0]][cursor[1]].values[i] = 0;
                    }
                    returnValue = 2;
                }
            }
            case 22, 23 -> {
                buttons[0].advance(dt);
                // From frame 2 on, the slot is released once: rightPressed is cleared so later
                // ticks skip this block, and the mode switches to A.
                if (buttons[0].getCurrentFrame() >= 2) {
                    if (rightPressed) {
                        rightPressed = false;
                        releaseSlot();
                        modeA = true;
                        modeB = false;
                        modeC = false;
                    }
                }
                if (buttons[0].isFinished()) {
                    returnValue = 2;
                }
            }
            case 24 -> {
                // Time is consumed in fixed steps of maxDepth ms, one stepAnimation() call per
                // step, and any remainder carries over. With dt 20 and maxDepth 8 there are two
                // steps and 4 ms is kept. The loop stops early once draws and netB are both 0, and
                // the unused time stays in pendingCount.
                pendingCount += dt;
                while (true) {
                    if (pendingCount < maxDepth) {
                        break;
                    }
                    pendingCount -= maxDepth;
                    stepAnimation();
                    if ((draws == 0) && (netB == 0)) {
                        returnValue = 2;
                        break;
                    }
                }
            }
            case 26 -> {
                adjustGauge(true, dt);
                // The phase ends only when bounceY equals gaugeMax exactly.
                if (bounceY == gaugeMax) {
                    returnValue = 2;
                }
            }
            case 27, 28 -> {
                scrollAccumulator += dt;
                // Each full 25 ms moves maxCount2 one unit toward rangeHi, and the result is
                // clamped so it cannot pass rangeHi. Because the test is strict, exactly 25 ms
                // stays in the accumulator. For example, 60 ms gives two units with 10 ms left
                // over.
                while (scrollAccumulator > 25) {
                    scrollAccumulator -= 25;
                    if (overRange) {
                        maxCount2--;
                    } else {
                        maxCount2++;
                    }
                }
                if (overRange) {
                    if (maxCount2 <= rangeHi) {
                        maxCount2 = rangeHi;
                    }
                } else {
                    if (maxCount2 >= rangeHi) {
                        maxCount2 = rangeHi;
                    }
                }
                // Reaching rangeHi ends the phase. startPhase() runs only while active is set.
                if (maxCount2 == rangeHi) {
                    allowSkip = false;
                    if (active) {
                        startPhase();
                    }
                    returnValue = 2;
                }
            }
            case 29 -> {
                // Only the first mode that is set advances. If none is set, the phase never
                // returns 2.
                if (modeA) {
                    countSprite.advance(dt);
                    if (countSprite.isFinished()) {
                        returnValue = 2;
                    }
                } else if (modeB) {
                    handB.advance(dt);
                    if (handB.isFinished()) {
                        returnValue = 2;
                    }
                } else if (modeC) {
                    handC.advance(dt);
                    if (handC.isFinished()) {
                        returnValue = 2;
                    }
                }
            }
            case 31 -> {
                adjustGauge(false, dt);
                // The phase ends only when bounceY is exactly 0.
                if (bounceY == 0) {
                    returnValue = 2;
                }
            }
            case 37 -> {
                if (activeIndex == 2) {
                    barElapsed += dt;
                    // The fill is proportional to the elapsed time and capped at barMax. For
                    // example, barMax 100 after 250 of 500 ms gives 50.
                    barFill = barMax * barElapsed / barDuration;
                    if (barFill > barMax) {
                        barFill = barMax;
                    }
                    if (barElapsed > barDuration) {
                        returnValue = 2;
                    }
                } else {
                    barSprites2[activeIndex].advance(dt);
                    if (barSprites2[activeIndex].isFinished()) {
                        // reroll(false) runs only when animation 3 finishes while active is clear.
                        if (activeIndex == 3 && !active) {
                            reroll(false);
                        }
                        returnValue = 2;
                    }
                }
            }
            case 38 -> {
                // Only mode2 values 0 to 3 advance the frame in phase 38.
                if ((mode2 == 0) || (mode2 == 1) || (mode2 == 2) || (mode2 == 3)) {
                    getFrame(dt);
                }
            }
            case 40 -> {
                getFrame(dt);
            }
        }
        return returnValue;
    }

    /**
     * Resets the caption index and sets the caption order to 0, 1, 2, 3.
     */
    public final void resetStageOrder() {
        // Starting at -1 makes the first advanceStage() land on index 0. getCurrentCaption()
        // therefore needs at least one advanceStage() call first.
        count = -1;
        stageOrder = new int[4];
        for (int i = 0; i < 4; i++) {
            switch (i) {
                case 0 -> stageOrder[0] = 0;
                case 1 -> stageOrder[1] = 1;
                case 2 -> stageOrder[2] = 2;
                default -> stageOrder[3] = 3;
            }
        }
    }

    /**
     * Moves on to the next caption and restarts its timer.
     */
    public final void advanceStage() {
        // count has no upper bound here. Callers stop once isLastStage() is true, because
        // stageOrder holds only four entries.
        count++;
        active4 = true;
        // Each caption restarts the 400 ms cooldown.
        cooldown = 400;
    }

    public final void setPendingScore(int lastScore) {
        this.lastScore = lastScore;
        // The flag marks lastScore as not yet consumed.
        pending = true;
    }

    /**
     * Stores the direction and derives the value from the spacing table entry of {@link #baseX}.
     */
    public final void setGravity(int direction) {
        gravity = direction;
        // baseY is the spacing times 2, 3 or 6 for directions 1, 2 and 3. A spacing of 10 gives
        // 20, 30 and 60. Any other direction keeps the previous baseY, and baseX must already be
        // set.
        switch (direction) {
            case 1 -> baseY = LayoutTables.SPACINGS[baseX] << 1;
            case 2 -> baseY = LayoutTables.SPACINGS[baseX] * 3;
            case 3 -> baseY = LayoutTables.SPACINGS[baseX] * 6;
        }
    }

    /**
     * True when the last of the four captions is shown.
     */
    public final boolean isLastStage() {
        return count == 3;
    }

    /**
     * Returns the caption for the current position in the caption order.
     */
    public final String getCurrentCaption() {
        // Entries outside 0..3 yield null.
        return switch (stageOrder[count]) {
            case 0 -> captionA;
            case 1 -> captionB;
            case 2 -> captionC;
            case 3 -> captionD;
            default -> null;
        };

    }

}
