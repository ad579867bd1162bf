package game2;

/**
 * Draws the 9 by 9 isometric board, its three-cell border ring and the sprites placed on them.
 */
public final class BoardRenderer {
    private static Font font;
    public boolean highlighted;
    private Animation2[] edgeSprites;
    private Animation2[] extras;
    private Animation2[] overlaySprites;
    private int[] flags;
    private Animation2[] anchorSprites;
    private int slideDirection;
    private boolean sliding;
    private int offsetY;
    public boolean active;
    private Animation2[] bulbSprites;
    public boolean boardCleared;
    private boolean[][] revealed;
    private int[] cursor;
    private Cell[][] borderCells;
    private Cell[][] bottomTiles;
    private Cell[][] cells;
    private boolean modeA;
    private Cell[][] cellsC;
    private Cell[][] cellsD;
    private int currentPiece;
    private boolean active2;
    private boolean armed2;
    private String captionA2;
    private String caption2;
    private String captionD2;
    private boolean active4;
    private GameState gameState;

    /**
     * This is the width of the border ring on each side of the 9 by 9 board. The loop bounds -3
     * and 12 are literals, so changing this constant alone breaks the border indexing.
     */
    private static final int BORDER_THICKNESS = 3;

    /**
     * The cell at (centerX, centerY) lands at the view origin. offX and offY are pixel offsets
     * added to every sprite placed relative to it.
     */
    private void drawGrid(int centerX, int centerY, int offX, int offY) {
        int state = gameState.getState();
        boolean cursorState;
        boolean cursorInModeA;
        // Only states 7 and 8 show the cursor. cursorInModeA stays false in all other states, so
        // the cursor-cell substitution below never applies outside them.
        if (state != 7 && state != 8) {
            cursorState = false;
            cursorInModeA = false;
        } else {
            cursorInModeA = modeA;
            cursorState = true;
        }

        // The ranges are exclusive on both sides. rangeX 3 shows columns centerX-2..centerX+2 (5
        // columns) and rangeY 4 shows 7 rows. State 6 widens the view to 7 by 9.
        int rangeX = 3;
        int rangeY = 4;
        if (state == 6) {
            rangeX = 4;
            rangeY = 5;
        }

        if (sliding) {
            if (slideDirection == 1 || slideDirection == 2) {
                ++rangeY;
            }

            if (slideDirection == 3 || slideDirection == 4) {
                ++rangeX;
            }
        }

        // While sliding, the floor window is two cells wider than the base window along the slide
        // axis. For example, outside state 6 a slide in direction 1 gives rangeY 5 and tileRangeY
        // 6, which covers rows centerY-5..centerY+5.
        int tileRangeX;
        int tileRangeY;
        if (sliding) {
            if (slideDirection != 1 && slideDirection != 2) {
                if (slideDirection == 3 || slideDirection == 4) {
                    tileRangeX = rangeX + 1;
                } else {
                    tileRangeX = rangeX;
                }

                tileRangeY = rangeY;
            } else {
                tileRangeX = rangeX;
                tileRangeY = rangeY + 1;
            }
        } else {
            tileRangeX = rangeX;
            tileRangeY = rangeY;
        }

        // first pass: floor tiles and pieces
        for (int x = -3; x < 12; ++x) {
            for (int y = -3; y < 12; ++y) {
                if (x > centerX - tileRangeX && x < centerX + tileRangeX && y > centerY - tileRangeY && y < centerY + tileRangeY) {
                    if (x >= 0 && x < 9 && y >= 0 && y < 9) {
                        // In mode A, while not sliding, a cursor cell with tile 4 or 5 is drawn at
                        // the view origin without offX/offY. It uses tile 0 once revealed and tile
                        // 3 before, and the piece drawn there always uses flags[0].
                        if (!sliding && cursorInModeA && x == cursor[0] && y == cursor[1] && (cells[x][y].tileType == 4 || cells[x][y].tileType == 5)) {
                            if (modeA && revealed[cursor[0]][cursor[1]]) {
                                positionSprite(0, 0, 0, 0, 0);
                                if (armed2) {
                                    drawPiece(true, true, 0, flags[0], 0, 0, 0, 0);
                                } else {
                                    drawPiece(false, false, 0, flags[0], 0, 0, 0, 0);
                                }
                            } else {
                                positionSprite(3, 0, 0, 0, 0);
                                drawPiece(false, false, 0, flags[0], 0, 0, 0, 0);
                            }
                        } else {
                            positionSprite(cells[x][y].tileType, x - centerX, y - centerY, offX, offY);
                            if (cells[x][y].tileType == 5) {
                                int dx = x - centerX;
                                int dy = y - centerY;
                                // Subtraction binds tighter than >>, so this is (screen width -
                                // anchor width) / 2, which centres the anchor sprite horizontally.
                                int originX = Screen.getWidth() - anchorSprites[0].getWidth() >> 1;
                                int originY = this.offsetY;
                                Offset axisX = anchorSprites[0].getFrame(0);
                                Offset axisY = anchorSprites[0].getFrame(1);
                                // isometric screen position of the tile
                                int screenX = originX + (axisX.width * dx - axisY.width * dy);
                                int screenY = dx * axisX.height + dy * axisY.height + originY;
                                int drawX = screenX + offX;
                                int drawY = screenY + offY;
                                boolean edgeUp = false;
                                boolean edgeDown = false;
                                boolean edgeLeft = false;
                                boolean edgeRight = false;
                                // Each type-4 neighbour adds an edge sprite. Only neighbours
                                // within 0..8 are checked, so a type-5 tile on the board rim gets
                                // no edge toward the border ring.
                                if (y > 0 && cells[x][y - 1].tileType == 4) {
                                    edgeUp = true;
                                    edgeSprites[0].draw(drawX, drawY);
                                }

                                if (y < 8 && cells[x][y + 1].tileType == 4) {
                                    edgeDown = true;
                                    edgeSprites[1].draw(drawX, drawY);
                                }

                                if (x > 0 && cells[x - 1][y].tileType == 4) {
                                    edgeLeft = true;
                                    edgeSprites[2].draw(drawX, drawY);
                                }

                                if (x < 8 && cells[x + 1][y].tileType == 4) {
                                    edgeRight = true;
                                    edgeSprites[3].draw(drawX, drawY);
                                }

                                // Outer corners are drawn only where both adjacent edges were
                                // found above, so these checks must follow the four edge checks.
                                if (edgeUp) {
                                    if (edgeLeft) {
                                        edgeSprites[4].draw(drawX, drawY);
                                    }

                                    if (edgeRight) {
                                        edgeSprites[5].draw(drawX, drawY);
                                    }
                                }

                                if (edgeDown) {
                                    if (edgeLeft) {
                                        edgeSprites[6].draw(drawX, drawY);
                                    }

                                    if (edgeRight) {
                                        edgeSprites[7].draw(drawX, drawY);
                                    }
                                }

                                // An inner corner is drawn where both orthogonal neighbours are
                                // type 5 and the diagonal between them is type 4.
                                if (x > 0 && cells[x - 1][y].tileType == 5 && y > 0 && cells[x][y - 1].tileType == 5 && x > 0 && y > 0 && cells[x - 1][y - 1].tileType == 4) {
                                    edgeSprites[8].draw(drawX, drawY);
                                }

                                if (x < 8 && cells[x + 1][y].tileType == 5 && y > 0 && cells[x][y - 1].tileType == 5 && x < 8 && y > 0 && cells[x + 1][y - 1].tileType == 4) {
                                    edgeSprites[9].draw(drawX, drawY);
                                }

                                if (x > 0 && cells[x - 1][y].tileType == 5 && y < 8 && cells[x][y + 1].tileType == 5 && x > 0 && y < 8 && cells[x - 1][y + 1].tileType == 4) {
                                    edgeSprites[10].draw(drawX, drawY);
                                }

                                if (x < 8 && cells[x + 1][y].tileType == 5 && y < 8 && cells[x][y + 1].tileType == 5 && x < 8 && y < 8 && cells[x + 1][y + 1].tileType == 4) {
                                    edgeSprites[11].draw(drawX, drawY);
                                }
                            } else if (cells[x][y].pieceId != -1) {
                                drawPiece(cells[x][y].glowing, cells[x][y].selected, cells[x][y].variant, cells[x][y].pieceId, x - centerX, y - centerY, offX, offY);
                            }

                            // Object type 14 is drawn in the floor pass, so it sits under
                            // everything from the second pass. All other objects wait for the
                            // second pass.
                            if (cells[x][y].objectType == 14) {
                                drawSprite(cells[x][y].objectSprite, x - centerX, y - centerY, offX, offY);
                            }
                        }
                    }

                    // Rows above the board index borderCells as [x + 3][y + 3]. The corner
                    // positions belong to this array and to bottomTiles, so both need 15 columns,
                    // while cellsC and cellsD cover only rows 0..8.
                    if (y < 0) {
                        int borderX = x + BORDER_THICKNESS;
                        int borderY = y + BORDER_THICKNESS;
                        positionSprite(borderCells[borderX][borderY].tileType, x - centerX, y - centerY, offX, offY);
                        if (borderCells[borderX][borderY].pieceId != -1) {
                            drawPieceSides(true, false, false, false, borderCells[borderX][borderY].pieceId, x - centerX, y - centerY, offX, offY);
                        }
                    }

                    if (y >= 9) {
                        int borderX = x + BORDER_THICKNESS;
                        int borderY = y - 9;
                        positionSprite(bottomTiles[borderX][borderY].tileType, x - centerX, y - centerY, offX, offY);
                        if (bottomTiles[borderX][borderY].pieceId != -1) {
                            drawPieceSides(false, true, false, false, bottomTiles[borderX][borderY].pieceId, x - centerX, y - centerY, offX, offY);
                        }
                    }

                    // The y range check keeps corner positions out of cellsC and cellsD, so each
                    // border position is drawn exactly once.
                    if (x < 0 && y >= 0 && y < 9) {
                        int borderX = x + BORDER_THICKNESS;
                        positionSprite(cellsC[borderX][y].tileType, x - centerX, y - centerY, offX, offY);
                        if (cellsC[borderX][y].pieceId != -1) {
                            drawPieceSides(false, false, true, false, cellsC[borderX][y].pieceId, x - centerX, y - centerY, offX, offY);
                        }
                    }

                    if (x >= 9 && y >= 0 && y < 9) {
                        int borderX = x - 9;
                        positionSprite(cellsD[borderX][y].tileType, x - centerX, y - centerY, offX, offY);
                        if (cellsD[borderX][y].pieceId != -1) {
                            drawPieceSides(false, false, false, true, cellsD[borderX][y].pieceId, x - centerX, y - centerY, offX, offY);
                        }
                    }
                }
            }
        }

        // The cursor overlay is drawn after the whole floor pass, so it sits above every tile and
        // below the second-pass sprites. cursor must lie within 0..8 on both axes, because it
        // indexes cells directly.
        if (cursorState) {
            int cursorTile = cells[cursor[0]][cursor[1]].tileType;
            // && binds tighter than ||. Outside mode A any non-zero tile selects sprite 2; in mode
            // A only tiles 4 and 6 do.
            if (!modeA && cursorTile != 0 || modeA && (cursorTile == 4 || cursorTile == 6)) {
                positionSprite(2, 0, 0, 0, 0);
            } else {
                positionSprite(1, 0, 0, 0, 0);
            }
        } else {
            int currentState = gameState.getState();
            // Outside the cursor states, states 13, 16, 18 and 20 draw one segment at the view
            // origin, in the direction from computeDirIndex. In states 13 and 16, a currentPiece
            // other than 5, 6 or 7 draws nothing.
            if (currentState == 13 || currentState == 16 || currentState == 18 || currentState == 20) {
                int dirIndex = computeDirIndex();
                if (currentState == 13 || currentState == 16) {
                    if (currentPiece == 5) {
                        drawCell(0, 1, dirIndex, 0, 0, 0, 0, false, false);
                    } else if (currentPiece == 7) {
                        drawCell(0, 3, dirIndex, 0, 0, 0, 0, false, false);
                    } else if (currentPiece == 6) {
                        drawCell(0, 2, dirIndex, 0, 0, 0, 0, false, false);
                    }
                } else if (currentState == 18 || currentState == 20) {
                    if (currentState == 20) {
                        drawCell(0, 3, dirIndex, 0, 0, 0, 0, false, false);
                    } else {
                        drawCell(0, 1, dirIndex, 0, 0, 0, 0, false, false);
                    }
                }
            }
        }

        // After this step rangeX and rangeY equal tileRangeX and tileRangeY, so the second pass
        // covers the same window as the floor pass. Both computations must change together, or
        // tiles and the sprites above them are clipped differently.
        if (sliding) {
            if (slideDirection != 1 && slideDirection != 2) {
                if (slideDirection == 3 || slideDirection == 4) {
                    ++rangeX;
                }
            } else {
                ++rangeY;
            }
        }

        int stateNow = gameState.getState();

        // second pass: objects, segments, bulbs and moving pieces over the tiles
        for (int x = -3; x < 12; ++x) {
            for (int y = -3; y < 12; ++y) {
                if (x > centerX - rangeX && x < centerX + rangeX && y > centerY - rangeY && y < centerY + rangeY) {
                    if (x >= 0 && x < 9 && y >= 0 && y < 9) {
                        // An object other than 14 replaces segment drawing for its cell. In mode
                        // A, while not sliding, the object on the cursor cell is hidden.
                        if (cells[x][y].objectType != -1 && cells[x][y].objectType != 14) {
                            if (!modeA) {
                                drawSprite(cells[x][y].objectSprite, x - centerX, y - centerY, offX, offY);
                            } else if (sliding) {
                                drawSprite(cells[x][y].objectSprite, x - centerX, y - centerY, offX, offY);
                            } else if (x != cursor[0] || y != cursor[1]) {
                                drawSprite(cells[x][y].objectSprite, x - centerX, y - centerY, offX, offY);
                            }
                        } else {
                            boolean nearCursor = false;
                            boolean variantThree = cells[x][y].variant == 3;

                            for (int part = 0; part < 9; ++part) {
                                if (cells[x][y].segments[part] != -1) {
                                    // nearCursor holds when the cursor is on the left, upper or
                                    // upper-left neighbour, and either the state is one of those
                                    // listed or both the cursor tile and this tile are type 0. The
                                    // test does not depend on part, so it gives the same result
                                    // for every segment of the cell.
                                    if ((cursor[0] == x - 1 && cursor[1] == y || cursor[0] == x - 1 && cursor[1] == y - 1
                                            || cursor[0] == x && cursor[1] == y - 1) && (stateNow == 8 || stateNow == 13 || stateNow == 16
                                            || stateNow == 14 || stateNow == 15 || stateNow == 19 || stateNow == 20
                                            || cells[cursor[0]][cursor[1]].tileType == 0 && cells[x][y].tileType == 0)) {
                                        nearCursor = true;
                                    }

                                    // On the cursor cell in state 21, segments are drawn only
                                    // while active2 is set.
                                    if (x == cursor[0] && y == cursor[1]) {
                                        if (stateNow == 21) {
                                            if (active2) {
                                                drawCell(cells[x][y].variant, cells[x][y].segments[part], part, x - centerX, y - centerY, offX, offY, nearCursor, true);
                                            }
                                        } else {
                                            drawCell(cells[x][y].variant, cells[x][y].segments[part], part, x - centerX, y - centerY, offX, offY, nearCursor, true);
                                        }
                                    } else {
                                        drawCell(cells[x][y].variant, cells[x][y].segments[part], part, x - centerX, y - centerY, offX, offY, nearCursor, false);
                                    }

                                    // In state 21 the cursor is positioned on every non-empty
                                    // part; in states 22 and 23 only on the part equal to
                                    // computeDirIndex().
                                    if (x == cursor[0] && y == cursor[1]) {
                                        if (stateNow == 21) {
                                            positionCursor(part, x - centerX, y - centerY, offX, offY);
                                        }

                                        if ((stateNow == 22 || stateNow == 23) && part == computeDirIndex()) {
                                            positionCursor(part, x - centerX, y - centerY, offX, offY);
                                        }
                                    }

                                    // Bulbs are drawn only alongside non-empty segments 0, 2 and
                                    // 6, offset by anchor frame 6. Part 0 can carry two bulbs,
                                    // with group three drawn first and group one on top.
                                    if (variantThree) {
                                        int pieceId = cells[x][y].pieceId;
                                        int dx = x - centerX;
                                        int dy = y - centerY;
                                        int originX = Screen.getWidth() - anchorSprites[0].getWidth() >> 1;
                                        int originY = this.offsetY;
                                        Offset axisX = anchorSprites[0].getFrame(0);
                                        Offset axisY = anchorSprites[0].getFrame(1);
                                        Offset bulbOffset = anchorSprites[0].getFrame(6);
                                        int screenX = originX + (axisX.width * dx - axisY.width * dy);
                                        int screenY = dx * axisX.height + dy * axisY.height + originY;
                                        int drawX = screenX + offX;
                                        int drawY = screenY + offY;
                                        if (part == 0) {
                                            if (isGroupThree(pieceId)) {
                                                bulbSprites[2].draw(bulbOffset.x + drawX, bulbOffset.y + drawY);
                                            }

                                            if (isGroupOne(pieceId)) {
                                                bulbSprites[0].draw(drawX + bulbOffset.x, drawY + bulbOffset.y);
                                            }
                                        } else if (part == 2) {
                                            if (isGroupFour(pieceId)) {
                                                bulbSprites[3].draw(drawX + bulbOffset.x, drawY + bulbOffset.y);
                                            }
                                        } else if (part == 6 && isGroupTwo(pieceId)) {
                                            bulbSprites[1].draw(drawX + bulbOffset.x, drawY + bulbOffset.y);
                                        }
                                    }
                                }

                                if (cells[x][y].tileType == 0 && cells[x][y].moveDirection != 0 && cells[x][y].glowing) {
                                    int direction = cells[x][y].moveDirection;
                                    int style = cells[x][y].moveStyle;
                                    int progress = cells[x][y].moveProgress;
                                    int dx = x - centerX;
                                    int dy = y - centerY;
                                    int targetPart = 0;
                                    // Splits the move into thirds by integer division. Progress
                                    // 0..666 gives phase 0, 667..1333 gives phase 1 and 1334..1999
                                    // gives phase 2. Progress 2000 or more gives phase 3, which
                                    // leaves targetPart at 0. Multiplying before dividing keeps
                                    // these boundaries exact.
                                    int phase = progress * 3 / 2000;
                                    if (phase == 0) {
                                        // In phase 0 the entry part depends on which group of four
                                        // the direction is in: 1-4 use part 1, 5-8 part 5, 9-12
                                        // part 7 and 13-16 part 3. Directions outside 1..16 keep
                                        // part 0.
                                        if (direction != 2 && direction != 3 && direction != 1 && direction != 4) {
                                            if (direction != 5 && direction != 6 && direction != 7 && direction != 8) {
                                                if (direction != 9 && direction != 10 && direction != 11 && direction != 12) {
                                                    if (direction == 13 || direction == 14 || direction == 15 || direction == 16) {
                                                        targetPart = 3;
                                                    }
                                                } else {
                                                    targetPart = 7;
                                                }
                                            } else {
                                                targetPart = 5;
                                            }
                                        } else {
                                            targetPart = 1;
                                        }
                                    } else if (phase == 1) {
                                        targetPart = 4;
                                    } else if (phase == 2) {
                                        // In phase 2 the exit part comes from a different grouping
                                        // than the entry part: {4,5,9,13} use part 1, {1,8,10,14}
                                        // part 5, {2,6,12,15} part 7 and {3,7,11,16} part 3. These
                                        // groups must match the second-half switch below, or the
                                        // sprite is drawn at a different point in the segment
                                        // order than the one it moves toward.
                                        if (direction != 5 && direction != 9 && direction != 13 && direction != 4) {
                                            if (direction != 1 && direction != 10 && direction != 14 && direction != 8) {
                                                if (direction != 2 && direction != 6 && direction != 15 && direction != 12) {
                                                    if (direction == 3 || direction == 7 || direction == 11 || direction == 16) {
                                                        targetPart = 3;
                                                    }
                                                } else {
                                                    targetPart = 7;
                                                }
                                            } else {
                                                targetPart = 5;
                                            }
                                        } else {
                                            targetPart = 1;
                                        }
                                    }

                                    // This block sits outside the segment check, so the moving
                                    // sprite is drawn even when segments[targetPart] is -1.
                                    // Because it is drawn inside the part loop, it lands after the
                                    // segments of lower parts and before those of higher parts.
                                    if (part == targetPart) {
                                        Offset axisX = anchorSprites[0].getFrame(0);
                                        Offset axisY = anchorSprites[0].getFrame(1);
                                        int originX = Screen.getWidth() - anchorSprites[0].getWidth() >> 1;
                                        int originY = this.offsetY;
                                        int screenX = originX + (axisX.width * dx - axisY.width * dy);
                                        int screenY = dx * axisX.height + dy * axisY.height + originY;
                                        // The reference point is the cell's screen position moved
                                        // half a step along the x axis and half a step back along
                                        // the y axis.
                                        int baseX = screenX + offX + (axisX.width >> 1);
                                        int baseY = screenY + offY + (axisX.height >> 1);
                                        int drawX = (axisY.width >> 1) + baseX;
                                        int drawY = baseY - (axisY.height >> 1);
                                        int frame = 0;
                                        // Style 0 selects frames 0-3 and style 1 frames 4-7, one
                                        // frame per movement direction. Any other style, or a
                                        // direction outside 1..16, keeps the frame set here.
                                        if (style == 0) {
                                            frame = 0;
                                        } else if (style == 1) {
                                            frame = 4;
                                        }

                                        // In the first half the sprite starts half a step from the
                                        // reference point on the entry side and reaches the point
                                        // at progress 1000. For direction 6 at progress 500 the
                                        // offset is axisX times (1/2 - 500/2000), which is a
                                        // quarter step on the +x side.
                                        if (progress < 1000) {
                                            switch (direction) {
                                                case 1:
                                                case 2:
                                                case 3:
                                                case 4: {
                                                    if (style == 0) {
                                                        frame = 2;
                                                    } else if (style == 1) {
                                                        frame = 6;
                                                    }
                                                    int startX = drawX + (axisY.width >> 1);
                                                    int startY = drawY - (axisY.height >> 1);
                                                    // Multiplying before dividing by 2000 keeps small
                                                    // progress values from truncating the offset to
                                                    // zero.
                                                    drawX = startX - axisY.width * progress / 2000;
                                                    drawY = startY + axisY.height * progress / 2000;
                                                    break;
                                                }
                                                case 5:
                                                case 6:
                                                case 7:
                                                case 8: {
                                                    if (style == 0) {
                                                        frame = 3;
                                                    } else if (style == 1) {
                                                        frame = 7;
                                                    }
                                                    int startX = drawX + (axisX.width >> 1);
                                                    int startY = drawY + (axisX.height >> 1);
                                                    drawX = startX - axisX.width * progress / 2000;
                                                    drawY = startY - axisX.height * progress / 2000;
                                                    break;
                                                }
                                                case 9:
                                                case 10:
                                                case 11:
                                                case 12: {
                                                    if (style == 0) {
                                                        frame = 0;
                                                    } else if (style == 1) {
                                                        frame = 4;
                                                    }
                                                    int startX = drawX - (axisY.width >> 1);
                                                    int startY = drawY + (axisY.height >> 1);
                                                    drawX = startX + axisY.width * progress / 2000;
                                                    drawY = startY - axisY.height * progress / 2000;
                                                    break;
                                                }
                                                case 13:
                                                case 14:
                                                case 15:
                                                case 16: {
                                                    if (style == 0) {
                                                        frame = 1;
                                                    } else if (style == 1) {
                                                        frame = 5;
                                                    }
                                                    int startX = drawX - (axisX.width >> 1);
                                                    int startY = drawY - (axisX.height >> 1);
                                                    drawX = startX + axisX.width * progress / 2000;
                                                    drawY = startY + axisX.height * progress / 2000;
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                        } else {
                                            // The second half uses the full progress, not progress
                                            // - 1000, against a start half a step behind the
                                            // point. So both halves meet the reference point at
                                            // 1000, and at 2000 the sprite is half a step past it
                                            // on the exit side. For direction 6 at progress 1500
                                            // the sprite is a quarter step along +y.
                                            switch (direction) {
                                                case 1:
                                                case 8:
                                                case 10:
                                                case 14: {
                                                    if (style == 0) {
                                                        frame = 1;
                                                    } else if (style == 1) {
                                                        frame = 5;
                                                    }
                                                    int startX = drawX - (axisX.width >> 1);
                                                    int startY = drawY - (axisX.height >> 1);
                                                    drawX = startX + axisX.width * progress / 2000;
                                                    drawY = startY + axisX.height * progress / 2000;
                                                    break;
                                                }
                                                case 2:
                                                case 6:
                                                case 12:
                                                case 15: {
                                                    if (style == 0) {
                                                        frame = 2;
                                                    } else if (style == 1) {
                                                        frame = 6;
                                                    }
                                                    int startX = drawX + (axisY.width >> 1);
                                                    int startY = drawY - (axisY.height >> 1);
                                                    drawX = startX - axisY.width * progress / 2000;
                                                    drawY = startY + axisY.height * progress / 2000;
                                                    break;
                                                }
                                                case 3:
                                                case 7:
                                                case 11:
                                                case 16: {
                                                    if (style == 0) {
                                                        frame = 3;
                                                    } else if (style == 1) {
                                                        frame = 7;
                                                    }
                                                    int startX = drawX + (axisX.width >> 1);
                                                    int startY = drawY + (axisX.height >> 1);
                                                    drawX = startX - axisX.width * progress / 2000;
                                                    drawY = startY - axisX.height * progress / 2000;
                                                    break;
                                                }
                                                case 4:
                                                case 5:
                                                case 9:
                                                case 13: {
                                                    if (style == 0) {
                                                        frame = 0;
                                                    } else if (style == 1) {
                                                        frame = 4;
                                                    }
                                                    int startX = drawX - (axisY.width >> 1);
                                                    int startY = drawY + (axisY.height >> 1);
                                                    drawX = startX + axisY.width * progress / 2000;
                                                    drawY = startY - axisY.height * progress / 2000;
                                                    break;
                                                }
                                                default:
                                                    break;
                                            }
                                        }

                                        extras[frame].draw(drawX, drawY);
                                    }
                                }
                            }
                        }
                    }

                    // Border segments are always drawn as variant 3, never near the cursor and
                    // never marked as the cursor cell.
                    if (y < 0) {
                        int borderX = x + BORDER_THICKNESS;
                        int borderY = y + BORDER_THICKNESS;
                        for (int part = 0; part < 9; ++part) {
                            if (borderCells[borderX][borderY].segments[part] != -1) {
                                drawCell(3, borderCells[borderX][borderY].segments[part], part, x - centerX, y - centerY, offX, offY, false, false);
                            }
                        }
                    }

                    if (y >= 9) {
                        int borderX = x + BORDER_THICKNESS;
                        int borderY = y - 9;
                        for (int part = 0; part < 9; ++part) {
                            if (bottomTiles[borderX][borderY].segments[part] != -1) {
                                drawCell(3, bottomTiles[borderX][borderY].segments[part], part, x - centerX, y - centerY, offX, offY, false, false);
                            }
                        }
                    }

                    if (x < 0 && y >= 0 && y < 9) {
                        int borderX = x + BORDER_THICKNESS;
                        for (int part = 0; part < 9; ++part) {
                            if (cellsC[borderX][y].segments[part] != -1) {
                                drawCell(3, cellsC[borderX][y].segments[part], part, x - centerX, y - centerY, offX, offY, false, false);
                            }
                        }
                    }

                    if (x >= 9 && y >= 0 && y < 9) {
                        int borderX = x - 9;
                        for (int part = 0; part < 9; ++part) {
                            if (cellsD[borderX][y].segments[part] != -1) {
                                drawCell(3, cellsD[borderX][y].segments[part], part, x - centerX, y - centerY, offX, offY, false, false);
                            }
                        }
                    }
                }
            }
        }
    }
}
