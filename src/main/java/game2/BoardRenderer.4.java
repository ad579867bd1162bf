package game2;

import engine.ui.render.Graphics;

/**
 * Game board: a 9x9 grid of cells, the cursor on it and the sprites
 * that draw them.
 */
public final class BoardRenderer {

    private static final int[] VALUES;

    private int lives;
    private int score;
    private int netA;
    private int draws;
    private int netB;
    private int maxCount;

    private Animation2[] extras;
    private int[][] enemyStates;
    private Animation2 cursorSprite;
    private int tileWidth;
    private Animation2[] overlaySprites;
    private Animation2 cursorSprite2;
    private Animation2 bannerSprite2;
    private int[] baseCounts;
    private Animation2[] anchorSprites;

    private boolean northOpen;
    private boolean eastOpen;
    private boolean southOpen;
    private boolean westOpen;

    private int activeCount;
    private boolean countChanged;
    private int offsetY;
    private Animation2[] bodyPieces;

    public boolean boardCleared;
    public boolean active;

    private int[][] edgeBits;
    private int selectedRow;
    private int selectedCol;
    private int[] activatedHigh;
    private int[] activatedLow;
    private int[] deactivatedHigh;
    private int[] deactivatedLow;
    private int[] cursor;
    private int[] anchor2;

    private boolean hasNorth;
    private boolean hasEast;
    private boolean hasSouth;
    private boolean hasWest;

    private Animation2[] buttons;
    private Cell[][] cells;
    private boolean modeB;
    private boolean modeC;
    private int currentPiece;

    private String title;
    private String message;
    private String caption;
    private String detail;

    private GameState gameState;

    /**
     * Rebuilds the edge bit rows from the cell kinds, then refreshes the
     * active state of every cell in state 0 and records which of them
     * changed near the cursor.
     */
    private void updateEdges() {
        // The first pass expands every cell into a 3x3 block of bits. Row gx*3+part of edgeBits
        // holds part `part` of board column gx, and each cell along gy adds three bits, so a 9x9
        // board needs at least 27 rows of 27 entries.
        for (int gx = 0; gx < cells.length; gx++) {
            for (int part = 0; part < 3; part++) {
                int rowIdx = gx * 3 + part;
                int bitIdx = 0;
                for (int gy = 0; gy < cells[gx].length; gy++) {
                    // The index order is swapped relative to the loop bounds (cells[gy][gx]). That
                    // only lines up because the board is square. The centre bit of cells[a][b]
                    // therefore ends up at edgeBits[b*3+1][a*3+1].
                    switch (cells[gy][gx].kind) {
                        case -1:
                            edgeBits[rowIdx][bitIdx++] = 0;
                            edgeBits[rowIdx][bitIdx++] = 0;
                            edgeBits[rowIdx][bitIdx++] = 0;
                            break;

                        case 0:
                            if (part == 2) {
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 0;
                            } else {
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 0;
                            }
                            break;

                        case 4:
                            edgeBits[rowIdx][bitIdx++] = 0;
                            edgeBits[rowIdx][bitIdx++] = 1;
                            edgeBits[rowIdx][bitIdx++] = 0;
                            break;

                        case 1:
                            if (part == 0) {
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 0;
                            } else {
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 0;
                            }
                            break;

                        case 2:
                            if (part == 0 || part == 2) {
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 0;
                            } else {
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 0;
                            }
                            break;

                        case 6:
                            if (part == 0) {
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 0;
                            } else if (part == 1) {
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 1;
                            } else if (part == 2) {
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 0;
                            }
                            break;

                        case 3:
                            if (part == 0 || part == 2) {
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 0;
                            } else {
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 1;
                            }
                            break;

                        case 5:
                            if (part == 0 || part == 2) {
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 0;
                            } else {
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 1;
                            }
                            break;

                        case 7:
                            if (part == 0) {
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 0;
                            } else if (part == 1) {
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 1;
                            } else if (part == 2) {
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 0;
                            }
                            break;

                        case 9:
                            if (part == 0) {
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 0;
                            } else if (part == 1) {
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 0;
                            } else if (part == 2) {
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 0;
                            }
                            break;

                        case 8:
                            if (part == 0) {
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 0;
                            } else if (part == 1) {
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 0;
                            } else if (part == 2) {
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 0;
                            }
                            break;

                        case 10:
                            if (part == 0 || part == 2) {
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 0;
                            } else if (part == 1) {
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 1;
                            }
                            break;

                        case 11:
                            if (part == 0) {
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 0;
                            } else if (part == 1) {
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 1;
                            } else if (part == 2) {
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 0;
                            }
                            break;

                        case 12:
                            if (part == 0 || part == 2) {
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 0;
                            } else if (part == 1) {
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 0;
                            }
                            break;

                        case 13:
                            if (part == 0) {
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 0;
                            } else if (part == 1) {
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 1;
                            } else if (part == 2) {
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 0;
                            }
                            break;

                        case 14:
                        case 15:
                            if (part == 0 || part == 2) {
                                edgeBits[rowIdx][bitIdx++] = 0;
                                edgeBits[rowIdx][bitIdx++] = 1;
                                edgeBits[rowIdx][bitIdx++] = 0;
                            } else {
                                // Only the cell at (4, 4) with kind 14 or 15 gets the value 3 in
                                // its centre. Every other cell writes only 0 or 1 here.
                                if (gy == 4 && gx == 4) {
                                    edgeBits[rowIdx][bitIdx++] = 1;
                                    edgeBits[rowIdx][bitIdx++] = 3;
                                    edgeBits[rowIdx][bitIdx++] = 1;
                                } else {
                                    edgeBits[rowIdx][bitIdx++] = 1;
                                    edgeBits[rowIdx][bitIdx++] = 1;
                                    edgeBits[rowIdx][bitIdx++] = 1;
                                }
                            }
                            break;

                        default:
                            break;
                    }
                }
            }
        }

        // The second pass runs only after every block has been rebuilt, so each search below sees
        // the whole board's current bits.
        for (int gx = 0; gx < cells.length; gx++) {
            for (int gy = 0; gy < cells[gx].length; gy++) {
                if (cells[gx][gy].state == 0) {

                    selectedRow = gx;
                    selectedCol = gy;

                    // Mark the cell with 2 while its path is evaluated
                    int rowIdx = gy * 3 + 1;
                    // Only k == gx writes, so this sets edgeBits[gy*3+1][gx*3+1], which is the
                    // centre bit of cells[gx][gy] in the layout above.
                    for (int k = 0; k < cells[gy].length; k++) {
                        int bit = k * 3;
                        if (k == gx) {
                            edgeBits[rowIdx][bit + 1] = 2;
                        }
                    }

                    // The old value is kept so the two checks below can tell a rising change from
                    // a falling one.
                    cells[gx][gy].previousActive = cells[gx][gy].active;
                    // Only the cell under the cursor is searched with true.
                    if (gx == cursor[0] && gy == cursor[1]) {
                        cells[gx][gy].active = findPath(true);
                    } else {
                        cells[gx][gy].active = findPath(false);
                    }
                    // Changes are recorded only inside a window of rows cursor[0]-1..cursor[0]+1
                    // and columns cursor[1]-2..cursor[1]+2. This method only ever sets entries to
                    // 1, so clearing them is left to the caller.
                    if (!cells[gx][gy].previousActive && cells[gx][gy].active) {
                        if (gx >= cursor[0] - 1 && gx <= cursor[0] + 1) {
                            if (gy >= cursor[1] - 2 && gy <= cursor[1] + 2) {
                                if (cells[gx][gy].tier <= 1) {
                                    // These four arrays are indexed by kind. They must be longer
                                    // than the largest kind a state-0 cell can have.
                                    activatedLow[cells[gx][gy].kind] = 1;
                                } else {
                                    activatedHigh[cells[gx][gy].kind] = 1;
                                }
                            }
                        }
                    }
                    if (cells[gx][gy].previousActive && !cells[gx][gy].active) {
                        if (gx >= cursor[0] - 1 && gx <= cursor[0] + 1) {
                            if (gy >= cursor[1] - 2 && gy <= cursor[1] + 2) {
                                if (cells[gx][gy].tier <= 1) {
                                    deactivatedLow[cells[gx][gy].kind] = 1;
                                } else {
                                    deactivatedHigh[cells[gx][gy].kind] = 1;
                                }
                            }
                        }
                    }

                    // The centre goes back to 1 using the position stored before the search. That
                    // way at most one centre holds the marker 2 at a time.
                    int selRow = selectedRow;
                    int selCol = selectedCol;
                    int selRowIdx = selCol * 3 + 1;
                    for (int k = 0; k < cells[selCol].length; k++) {
                        int bit = k * 3;
                        if (k == selRow) {
                            edgeBits[selRowIdx][bit + 1] = 1;
                        }
                    }
                }
            }
        }
    }

    /**
     * Recomputes which of the four edge cells are open, updates the
     * active count and flags the edges that have just opened.
     */
    private void updateCornerFlags() {
        boolean wasNorth = northOpen;
        boolean wasEast = eastOpen;
        boolean wasSouth = southOpen;
        boolean wasWest = westOpen;

        northOpen = false;
        eastOpen = false;
        southOpen = false;
        westOpen = false;

        // The count starts at 1 and each open edge adds one, so it ranges from 1 to 5. The four
        // checked cells are the midpoints of the board's edges.
        int count = 1;

        if (cells[4][0].state == 0 && cells[4][0].active
                && isGroupOne(cells[4][0].kind)) {
            northOpen = true;
            count++;
        }
        if (cells[4][8].state == 0 && cells[4][8].active
                && isGroupTwo(cells[4][8].kind)) {
            eastOpen = true;
            count++;
        }
        if (cells[0][4].state == 0 && cells[0][4].active
                && isGroupThree(cells[0][4].kind)) {
            southOpen = true;
            count++;
        }
        if (cells[8][4].state == 0 && cells[8][4].active
                && isGroupFour(cells[8][4].kind)) {
            westOpen = true;
            count++;
        }

        // The count and its flag are only touched when the count actually changes. Score is zeroed
        // only when the count falls back to 1, not on every call at 1.
        if (count != activeCount) {
            activeCount = count;
            countChanged = true;
            if (activeCount == 1) {
                score = 0;
            }
        }

        hasNorth = false;
        hasEast = false;
        hasSouth = false;
        hasWest = false;
        // Each has-flag is true only on the call where its edge goes from closed to open. On the
        // next call it is false again, even if the edge stays open.
        if (!wasNorth && northOpen) hasNorth = true;
        if (!wasEast && eastOpen) hasEast = true;
        if (!wasSouth && southOpen) hasSouth = true;
        if (!wasWest && westOpen) hasWest = true;
    }

    /**
     * Convert the cursor's corner position into a neighbour index
     * (0, 2, 6 or 8).
     */
    private int computeDirIndex() {
        int dirIndex = 0;

        // Only zero versus non-zero matters. (0,0)→0, (x,0)→2, (0,y)→6 and (x,y)→8, which are the
        // four corners of a row-major 3x3 neighbour layout.
        if (anchor2[1] == 0) {
            if (anchor2[0] != 0) {
                dirIndex = 2;
            }
        } else {
            if (anchor2[0] == 0) {
                dirIndex = 6;
            } else {
                dirIndex = 8;
            }
        }
        return dirIndex;
    }

    /**
     * Return the neighbour value of the cursor cell in the direction
     * of the cursor's corner.
     */
    private int getCursorValue() {
        return cells[cursor[0]][cursor[1]].neighbors[computeDirIndex()];
    }

    /**
     * Step the counters one unit toward their targets and refresh the
     * texts when they change.
     */
    private void stepAnimation() {
        // draws holds the lives still to be added or removed, and it moves one unit per call
        // toward 0. For example, draws = 3 with activeCount = 3 gives lives +3 and score +6 over
        // three calls.
        if (draws > 0) {
            lives++;
            draws--;
            // With only the base count (1), lives still change but the score does not.
            if (activeCount > 1) {
                score += (activeCount - 1);
            }
            updateScoreText();
        } else if (draws < 0) {
            lives--;
            draws++;
            if (activeCount > 1) {
                score -= (activeCount - 1);
            }
            updateScoreText();
        }
        // netB drives netA in the same way, one unit per call with no score effect.
        if (netB > 0) {
            netA++;
            netB--;
            updateLineText();
        } else if (netB < 0) {
            netA--;
            netB++;
            updateLineText();
        }
    }

    /**
     * Compute which corner neighbours (0, 2, 6, 8) of the cursor cell
     * can be moved to; entries 0-3 of the returned array hold the result.
     */
    private boolean[] computeValidMoves() {
        // Only entries 0 to 3 are ever set. They map to neighbours 0, 2, 6 and 8 in that order,
        // and the other four entries stay false.
        boolean[] moves = new boolean[8];

        int piece = gameState.getPieceType();

        // With this combination only an empty neighbour (0) allows a move.
        if (piece == 13 && currentPiece == 5) {

            if (cells[cursor[0]][cursor[1]].neighbors[0] == 0) {
                moves[0] = true;
            }

            if (cells[cursor[0]][cursor[1]].neighbors[2] == 0) {
                moves[1] = true;
            }

            if (cells[cursor[0]][cursor[1]].neighbors[6] == 0) {
                moves[2] = true;
            }

            if (cells[cursor[0]][cursor[1]].neighbors[8] == 0) {
                moves[3] = true;
            }

        } else if (piece == 13 && currentPiece == 7) {

            // Here an empty neighbour is not enough; only values 12 to 20 allow a move.
            if (cells[cursor[0]][cursor[1]].neighbors[0] >= 12
                    && cells[cursor[0]][cursor[1]].neighbors[0] <= 20) {
                moves[0] = true;
            }

            if (cells[cursor[0]][cursor[1]].neighbors[2] >= 12
                    && cells[cursor[0]][cursor[1]].neighbors[2] <= 20) {
                moves[1] = true;
            }

            if (cells[cursor[0]][cursor[1]].neighbors[6] >= 12
                    && cells[cursor[0]][cursor[1]].neighbors[6] <= 20) {
                moves[2] = true;
            }

            if (cells[cursor[0]][cursor[1]].neighbors[8] >= 12
                    && cells[cursor[0]][cursor[1]].neighbors[8] <= 20) {
                moves[3] = true;
            }

        } else if (piece == 16 && currentPiece == 6) {

            // If neither modeB nor modeC is set, every move stays false for this piece
            // combination.
            if (modeB) {

                if (cells[cursor[0]][cursor[1]].neighbors[0] == 0
                        || (cells[cursor[0]][cursor[1]].neighbors[0] >= 12
                        && cells[cursor[0]][cursor[1]].neighbors[0] <= 14)) {
                    moves[0] = true;
                }

                if (cells[cursor[0]][cursor[1]].neighbors[2] == 0
                        || (cells[cursor[0]][cursor[1]].neighbors[2] >= 12
                        && cells[cursor[0]][cursor[1]].neighbors[2] <= 14)) {
                    moves[1] = true;
                }

                if (cells[cursor[0]][cursor[1]].neighbors[6] == 0
                        || (cells[cursor[0]][cursor[1]].neighbors[6] >= 12
                        && cells[cursor[0]][cursor[1]].neighbors[6] <= 14)) {
                    moves[2] = true;
                }

                if (cells[cursor[0]][cursor[1]].neighbors[8] == 0
                        || (cells[cursor[0]][cursor[1]].neighbors[8] >= 12
                        && cells[cursor[0]][cursor[1]].neighbors[8] <= 14)) {
                    moves[3] = true;
                }

            } else if (modeC) {

                if (cells[cursor[0]][cursor[1]].neighbors[0] == 0
                        || (cells[cursor[0]][cursor[1]].neighbors[0] >= 15
                        && cells[cursor[0]][cursor[1]].neighbors[0] <= 17)) {
                    moves[0] = true;
                }

                if (cells[cursor[0]][cursor[1]].neighbors[2] == 0
                        || (cells[cursor[0]][cursor[1]].neighbors[2] >= 15
                        && cells[cursor[0]][cursor[1]].neighbors[2] <= 17)) {
                    moves[1] = true;
                }

                if (cells[cursor[0]][cursor[1]].neighbors[6] == 0
                        || (cells[cursor[0]][cursor[1]].neighbors[6] >= 15
                        && cells[cursor[0]][cursor[1]].neighbors[6] <= 17)) {
                    moves[2] = true;
                }

                if (cells[cursor[0]][cursor[1]].neighbors[8] == 0
                        || (cells[cursor[0]][cursor[1]].neighbors[8] >= 15
                        && cells[cursor[0]][cursor[1]].neighbors[8] <= 17)) {
                    moves[3] = true;
                }
            }

        } else {

            if (cells[cursor[0]][cursor[1]].neighbors[0] == 0
                    || (cells[cursor[0]][cursor[1]].neighbors[0] >= 12
                    && cells[cursor[0]][cursor[1]].neighbors[0] <= 20)) {
                moves[0] = true;
            }

            if (cells[cursor[0]][cursor[1]].neighbors[2] == 0
                    || (cells[cursor[0]][cursor[1]].neighbors[2] >= 12
                    && cells[cursor[0]][cursor[1]].neighbors[2] <= 20)) {
                moves[1] = true;
            }

            if (cells[cursor[0]][cursor[1]].neighbors[6] == 0
                    || (cells[cursor[0]][cursor[1]].neighbors[6] >= 12
                    && cells[cursor[0]][cursor[1]].neighbors[6] <= 20)) {
                moves[2] = true;
            }

            if (cells[cursor[0]][cursor[1]].neighbors[8] == 0
                    || (cells[cursor[0]][cursor[1]].neighbors[8] >= 12
                    && cells[cursor[0]][cursor[1]].neighbors[8] <= 20)) {
                moves[3] = true;
            }
        }

        return moves;
    }

    /**
     * Draw an anchor sprite at a board position.
     * Index 6 draws the first anchor sprite; other indices map directly.
     */
    private void positionSprite(int index, int col, int row, int dx, int dy) {
        // Frames 0 and 1 of the first anchor sprite act as the two axis vectors of the grid. For
        // example, with basisX = (16, 8), basisY = (16, 8), col 2 and row 1, the origin is centerX
        // + 16, top + 24.
        int centerX = (Screen.getWidth() - anchorSprites[0].getLength()) >> 1;
        int top = offsetY;
        Offset basisX = anchorSprites[0].getFrame(0);
        Offset basisY = anchorSprites[0].getFrame(1);
        int originX = centerX + (basisX.ux * col - basisY.ux * row);
        int originY = top + (basisX.uy * col + basisY.uy * row);
        int drawX = originX + dx;
        int drawY = originY + dy;
        // No index other than 6 is checked, so any other value must be a valid slot of
        // anchorSprites.
        if (index == 6) {
            anchorSprites[0].drawAt(drawX, drawY);
        } else {
            anchorSprites[index].drawAt(drawX, drawY);
        }
    }

    /**
     * Draw the cursor at a grid position.
     * The index (clamped to 0-8) picks the frame offset inside the cell,
     * and (dx, dy) adds a pixel offset.
     */
    private void positionCursor(int index, int col, int row, int dx, int dy) {
        int centerX = (Screen.getWidth() - anchorSprites[0].getLength()) >> 1;
        int top = offsetY;
        Offset basisX = anchorSprites[0].getFrame(0);
        Offset basisY = anchorSprites[0].getFrame(1);
        int originX = centerX + (basisX.ux * col - basisY.ux * row);
        int originY = top + (basisX.uy * col + basisY.uy * row);
        int drawX = originX + dx;
        int drawY = originY + dy;
        // The clamp keeps the frame lookup in frames 2 to 10. The first anchor sprite must
        // therefore have at least 11 frames.
        if (index < 0) index = 0;
        if (index > 8) index = 8;
        Offset offset = anchorSprites[0].getFrame(index + 2);
        buttons[0].drawAt(drawX + offset.x, drawY + offset.y);
    }

    /**
     * Tile the strip sprite across the screen width at the top.
     */
    private void drawSprites(Graphics graphics) {
        // Without this guard a width of 0 would never advance x and the loop would not end.
        if (tileWidth > 0) {
            // Tiles start at x = 0 and repeat until they cover the width, so the last one may run
            // past the right edge.
            for (int x = 0, width = Screen.getWidth(); x < width; x += tileWidth) {
                cursorSprite.render(graphics, x, 0);
            }
        }
    }

    /**
     * Turn a cell in state 4 into state 5, clear its neighbours and
     * possibly place a random piece on it.
     */
    private void activateCell(int row, int col) {
        // Positions off the 9x9 board are ignored without error.
        if (row >= 0 && row < 9 && col >= 0 && col < 9) {
            // Only state 4 is changed, so calling this again on the same cell does nothing.
            if (cells[row][col].state == 4) {
                cells[row][col].state = 5;
                for (int k = 0; k < cells[row][col].neighbors.length; k++) {
                    cells[row][col].neighbors[k] = -1;
                }
                cells[row][col].amount = 0;
                cells[row][col].pieceType = -1;

                // Only a roll above 300 places a piece. Otherwise the cell is left with pieceType
                // -1 and amount 0.
                if (NumberRenderer.randomBetween(1, 1000) > 300) {
                    int pick = NumberRenderer.randomBetween(0, 7);
                    cells[row][col].pieceType = pick;
                    // Pieces 0 to 4 always start at amount 0. Higher pieces get a random amount up
                    // to maxCount, which is also the frame the sprite seeks to.
                    if (cells[row][col].pieceType <= 4) {
                        cells[row][col].amount = 0;
                    } else {
                        cells[row][col].amount = NumberRenderer.randomBetween(0, maxCount);
                    }
                    // Any previous sprite is released before it is replaced, so it is not left
                    // behind.
                    if (cells[row][col].sprite != null) {
                        cells[row][col].sprite.release();
                        cells[row][col].sprite = null;
                    }
                    cells[row][col].sprite = new Animation2();
                    // pieceType indexes bodyPieces, so every value randomBetween(0, 7) can return
                    // must be a valid slot there.
                    bodyPieces[cells[row][col].pieceType].copyStateTo(cells[row][col].sprite);
                    cells[row][col].sprite.seek(cells[row][col].amount);
                }
            }
        }
    }

}
