package game2;

import engine.ui.gfx.Graphics;

/**
 * Advances the board's sprite animations and cell timers each tick, and draws the board, HUD
 * buttons and labels for the current game state.
 */
public final class BoardRenderer {

	private static BitmapFont altFont;
	private String label;
	private Animation2[] extras;
	private int[][] enemyStates;
	private int[][] boardValues;
	private Animation2 flashSprite;
	private Animation2 bannerSprite;
	private Animation2[] panelSprites;
	private Animation2 bannerSprite2;
	private Animation2[] anchorSprites;
	private int activeCount;
	private boolean active2;
	private Animation2 activeSlot;
	private int index;
	private int mode;
	private int frameA;
	private int frameB;
	private int slideDirection;
	private boolean sliding;
	public boolean active;
	private Animation2[] emblemSprites;
	private Animation2[] medalSprites;
	private Animation2[] colPanelsA;
	private Animation2[] colPanelsB;
	private Animation2[] coinSprites;
	private Animation2[] keySprites;
	private Animation2[] cardSprites;
	public boolean enabled;
	private int[] cursor;
	private Animation2 blankCell;
	private Animation2[] frames2;
	private Animation2 hudThird;
	private Animation2 hudFourth;
	private boolean labelVisible;
	private int labelX;
	private int labelY;
	private int frameLimit;
	private boolean dirty2;
	private Cell[][] cells;
	private Animation2 leftPanel;
	private Animation2 iconSprite;
	private Animation2 altIconSprite;
	private Animation2[] buttonSprites;
	private int[] sequence;
	private int currentPiece;
	private int gapWidth;
	private int hudSlotB;
	private int counter3;
	private int menuShift;
	private boolean leftArrow;
	private boolean rightArrow;
	private String nameText;
	private String hostAddr;
	private String title;
	private String footnoteA;
	private String footnoteB;
	private int boardLevel;
	private int tickCount;
	private int clearedCount;
	private int count2;
	private boolean active3;
	private String caption;
	private String subtitle;
	private String hintText;
	private int mode2;
	private boolean active4;
	/**
	 * In the pan, maxHeight and mode are the x and y shift per row step, and index and sizeMin the
	 * shift per column step.
	 */
	private int maxHeight = 62;
	private int sizeMin = 37;
	private int gap = 5;
	private GameMenu gameState;


	public final void advance(int lv, int dt) {
		anchorSprites[1].advance(dt);
		anchorSprites[2].advance(dt);

		cardSprites[1].advance(dt);
		cardSprites[2].advance(dt);
		cardSprites[3].advance(dt);
		if (extras != null) {
			for (int i = 0; i < extras.length; i++) {
				extras[i].advance(dt);
			}
		}

		// Age every occupied cell; once one has waited longer than 2 s the whole board is re-linked.
		boolean arrows = false;
		for (int r = 0; r < cells.length; r++) {
			if (cells[r] == null) continue;
			for (int c = 0; c < cells[r].length; c++) {
				// Cells whose status is not 0, and empty cells (pieceType 0), never age, so they
				// cannot trigger a relink.
				if (cells[r][c] == null || cells[r][c].status != 0) continue;
				if (cells[r][c].pieceType == 0) continue;
				cells[r][c].timer += dt;
				if (cells[r][c].timer > 2000) {
					arrows = true;
					// This break exits only the column loop. Later rows are still aged this tick,
					// but the rest of this row is not.
					break;
				}
			}
		}
		if (arrows) {
			for (int r = 0; r < cells.length; r++) {
				if (cells[r] == null) continue;
				for (int c = 0; c < cells[r].length; c++) {
					if (cells[r][c] == null || cells[r][c].status != 0) continue;
					if (cells[r][c].movable) {
						int[] states = enemyStates[r];
						boardValues[r][c] = -1;
						// Try to take over the value of an open neighbour: left, right, up, then down.
						boolean linkedLeft;
						// Neighbour cells are read without a null check, so every in-range
						// neighbour of a movable cell must exist.
						if (connectsLeft(cells[r][c].group) && c > 0) {
							Cell left = cells[r][c - 1];
							boolean open;
							if (left.status == 0) {
								switch (left.pieceType) {
								case 2:
								case 6:
								case 12:
								case 15:
									open = true;
									break;
								default:
									open = false;
									break;
								}
							} else {
								open = false;
							}
							if (open) {
								boardValues[r][c] = cells[r][c - 1].value;
								linkedLeft = true;
							} else {
								linkedLeft = false;
							}
						} else {
							linkedLeft = false;
						}
						// Each side gives its own direction range: left 1-4, down 5-8, right 9-12,
						// up 13-16. A group with several directions on that side picks one at
						// random. If no side links, the direction stays 0 and the value -1.
						int direction;
						if (linkedLeft) {
							int group = cells[r][c].group;
							int pick2 = NumberRenderer.randomBetween(1, 2);
							int pick3 = NumberRenderer.randomBetween(1, 3);
							switch (group) {
							case 0:
								direction = 4;
								break;
							case 4:
								direction = 2;
								break;
							case 6:
								direction = 1;
								break;
							case 9:
								direction = 3;
								break;
							case 10:
								direction = pick2 == 1 ? 2 : 1;
								break;
							case 12:
								direction = pick2 == 1 ? 2 : 3;
								break;
							case 13:
								direction = pick2 == 1 ? 3 : 1;
								break;
							case 14:
								direction = pick3 == 1 ? 2 : pick3 == 2 ? 3 : 1;
								break;
							default:
								direction = 0;
								break;
							}
						} else {
							boolean linkedRight;
							// The bounds c < 8 here and r < 8 below treat index 8 as the last
							// column and row.
							if (connectsRight(cells[r][c].group) && c < 8) {
								Cell right = cells[r][c + 1];
								boolean open;
								if (right.status == 0) {
									switch (right.pieceType) {
									case 4:
									case 5:
									case 9:
									case 13:
										open = true;
										break;
									default:
										open = false;
										break;
									}
								} else {
									open = false;
								}
								if (open) {
									boardValues[r][c] = cells[r][c + 1].value;
									linkedRight = true;
								} else {
									linkedRight = false;
								}
							} else {
								linkedRight = false;
							}
							if (linkedRight) {
								int group = cells[r][c].group;
								int pick2 = NumberRenderer.randomBetween(1, 2);
								int pick3 = NumberRenderer.randomBetween(1, 3);
								switch (group) {
								case 1:
									direction = 12;
									break;
								case 4:
									direction = 9;
									break;
								case 7:
									direction = 10;
									break;
								case 8:
									direction = 11;
									break;
								case 10:
									direction = pick2 == 1 ? 9 : 10;
									break;
								case 11:
									direction = pick2 == 1 ? 11 : 10;
									break;
								case 12:
									direction = pick2 == 1 ? 9 : 11;
									break;
								case 14:
									direction = pick3 == 1 ? 9 : pick3 == 2 ? 11 : 10;
									break;
								default:
									direction = 0;
									break;
								}
							} else {
								boolean linkedUp;
								if (connectsUp(cells[r][c].group) && r > 0) {
									Cell up = cells[r - 1][c];
									boolean open;
									if (up.status == 0) {
										switch (up.pieceType) {
										case 1:
										case 8:
										case 10:
										case 14:
											open = true;
											break;
										default:
											open = false;
											break;
										}
									} else {
										open = false;
									}
									if (open) {
										boardValues[r][c] = cells[r - 1][c].value;
										linkedUp = true;
									} else {
										linkedUp = false;
									}
								} else {
									linkedUp = false;
								}
								if (linkedUp) {
									int group = cells[r][c].group;
									int pick2 = NumberRenderer.randomBetween(1, 2);
									int pick3 = NumberRenderer.randomBetween(1, 3);
									switch (group) {
									case 2:
										direction = 16;
										break;
									case 5:
										direction = 14;
										break;
									case 8:
										direction = 15;
										break;
									case 9:
										direction = 13;
										break;
									case 11:
										direction = pick2 == 1 ? 15 : 14;
										break;
									case 12:
										direction = pick2 == 1 ? 13 : 15;
										break;
									case 13:
										direction = pick2 == 1 ? 13 : 14;
										break;
									case 14:
										direction = pick3 == 1 ? 13 : pick3 == 2 ? 15 : 14;
										break;
									default:
										direction = 0;
										break;
									}
								} else {
									boolean linkedDown;
									if (connectsDown(cells[r][c].group) && r < 8) {
										Cell down = cells[r + 1][c];
										boolean open;
										if (down.status == 0) {
											switch (down.pieceType) {
											case 3:
											case 7:
											case 11:
											case 16:
												open = true;
												break;
											default:
												open = false;
												break;
											}
										} else {
											open = false;
										}
										if (open) {
											boardValues[r][c] = cells[r + 1][c].value;
											linkedDown = true;
										} else {
											linkedDown = false;
										}
									} else {
										linkedDown = false;
									}
									if (linkedDown) {
										int group = cells[r][c].group;
										int pick2 = NumberRenderer.randomBetween(1, 2);
										int pick3 = NumberRenderer.randomBetween(1, 3);
										switch (group) {
										case 3:
											direction = 8;
											break;
										case 5:
											direction = 7;
											break;
										case 6:
											direction = 5;
											break;
										case 7:
											direction = 6;
											break;
										case 10:
											direction = pick2 == 1 ? 5 : 6;
											break;
										case 11:
											direction = pick2 == 1 ? 6 : 7;
											break;
										case 13:
											direction = pick2 == 1 ? 5 : 7;
											break;
										case 14:
											direction = pick3 == 1 ? 5 : pick3 == 2 ? 6 : 7;
											break;
										default:
											direction = 0;
											break;
										}
									} else {
										direction = 0;
									}
								}
							}
						}
						states[c] = direction;
					} else {
						// An immovable cell is cleared to state 0 and value -1. The refill below
						// skips cells that are not movable, so it stays empty.
						enemyStates[r][c] = 0;
						boardValues[r][c] = -1;
					}
				}
			}

			// Apply the computed states to the cells.
			for (int r = 0; r < cells.length; r++) {
				if (cells[r] == null) continue;
				for (int c = 0; c < cells[r].length; c++) {
					if (cells[r][c] != null && cells[r][c].status == 0) {
						cells[r][c].pieceType = enemyStates[r][c];
						cells[r][c].value = boardValues[r][c];
					}
				}
			}

			for (int r = 0; r < cells.length; r++) {
				if (cells[r] == null) continue;
				for (int c = 0; c < cells[r].length; c++) {
					if (cells[r][c] == null) continue;
					// Every cell's timer restarts, including cells whose status is not 0, so the
					// next relink needs another full 2 s.
					cells[r][c].timer = 0;
					if (cells[r][c].status == 0 && cells[r][c].pieceType == 0 && cells[r][c].movable) {
						// Only movable empty cells get a new piece. If pickSprite returns 0, the
						// cell stays empty with value -1.
						int piece = pickSprite(cells[r][c].group);
						cells[r][c].pieceType = piece;
						if (piece != 0) cells[r][c].value = NumberRenderer.randomBetween(0, 1);
						else cells[r][c].value = -1;
					}
				}
			}
		}

		if (bannerSprite2 != null) {
			bannerSprite2.advance(dt);
		}

		// Unlike the loops above, this loop dereferences every row and cell, so none may be null
		// here.
		for (int i = 0; i < cells.length; i++) {
			for (int j = 0; j < cells[i].length; j++) {
				if (cells[i][j].animId != -1 && cells[i][j].animation != null) {
					// Animation 14 advances but does not copy its position into frameValue.
					if (cells[i][j].animId == 14) {
						cells[i][j].animation.advance(dt);
					} else {
						cells[i][j].animation.advance(dt);
						cells[i][j].frameValue = cells[i][j].animation.getPosition();
					}
				}
			}
		}

		// Levels 13 and 16 animate one of two sprite sets, chosen by currentPiece 6 or 7. Other
		// values animate neither set.
		if (lv == 13 || lv == 16) {
			if (currentPiece == 6) {
				for (int i = 0; i < emblemSprites.length; i++) {
					if (emblemSprites[i] != null) emblemSprites[i].advance(dt);
				}
				for (int i = 0; i < colPanelsA.length; i++) {
					if (colPanelsA[i] != null) colPanelsA[i].advance(dt);
				}
				for (int i = 0; i < coinSprites.length; i++) {
					if (coinSprites[i] != null) coinSprites[i].advance(dt);
				}
			} else if (currentPiece == 7) {
				for (int i = 0; i < medalSprites.length; i++) {
					if (medalSprites[i] != null) medalSprites[i].advance(dt);
				}
				for (int i = 0; i < colPanelsB.length; i++) {
					if (colPanelsB[i] != null) colPanelsB[i].advance(dt);
				}
				for (int i = 0; i < keySprites.length; i++) {
					if (keySprites[i] != null) keySprites[i].advance(dt);
				}
			}
		}

		if (leftPanel != null) leftPanel.advance(dt);

		if (iconSprite != null) iconSprite.advance(dt);
		if ((lv == 27 || lv == 28) && altIconSprite != null) altIconSprite.advance(dt);

		if (flashSprite != null) flashSprite.advance(dt);

		if (bannerSprite != null) bannerSprite.advance(dt);

		// Slots 14 and 15 are the arrow buttons and are not animated.
		if ((lv == 14 || lv == 15) && buttonSprites != null) {
			for (int i = 0; i < buttonSprites.length; i++) {
				if (i != 14 && i != 15) {
					buttonSprites[i].advance(dt);
				}
			}
		}
	}


	public final void paint2(Graphics g) {
		int le = gameState.getState();

		if (le == 38) {
			drawGrid(cursor[0], cursor[1], 0, 0);
			if (mode2 == 0) { drawSprites(g); if (active4) { paint(g); paintSlot(g, le); } }
			else if (mode2 == 1) { drawSprites(g); if (active4) drawTitle(g); }
			else if (mode2 == 2) { drawSprites(g); if (active4) drawSubtitle(g); }
			else if (mode2 == 3 && active4) {
				paintLayers(g);
			}
		}

		// Camera pan in five stages of 1600 units each, driven by boardLevel counting down from 8000.
		else if (le == 6) {
			int x = cursor[0];
			int y = cursor[1];
			if (!active3) {
				int prevCleared = clearedCount;
				if (boardLevel > 6400) { clearedCount = 0; count2 = 8000 - boardLevel; }
				else if (boardLevel > 4800) { clearedCount = 1; count2 = 8000 - boardLevel - 1600; }
				else if (boardLevel > 3200) { clearedCount = 2; count2 = 8000 - boardLevel - 3200; }
				else if (boardLevel > 1600) { clearedCount = 3; count2 = 8000 - boardLevel - 4800; }
				else { clearedCount = 4; count2 = 8000 - boardLevel - 6400; }
				// count2 is the progress within the current stage, 0..1600. It is mapped to 0..64
				// before the << 12; for example, 800 gives 32, which becomes 131072. 6553600
				// equals 1600 << 12.
				count2 = FixedMath.fixedMultiply(NumberRenderer.scaleValue(((count2 << 6) / 1600) << 12), 6553600) >> 12;
				// On entering a new stage, hold the end of the previous one.
				if (prevCleared != clearedCount && !active3) {
					// The stage index is stepped back and boardLevel is pinned to that stage's
					// boundary, so count2 is exactly 1600. For example, leaving stage 0 pins
					// boardLevel at 6400. While active3 stays set, this block is skipped, and the
					// unscaled 1600 is used as is.
					clearedCount--;
					tickCount = 1000;
					active3 = true;
					if (clearedCount == 0)      { boardLevel = 6400; count2 = 8000 - boardLevel; }
					else if (clearedCount == 1) { boardLevel = 4800; count2 = 8000 - boardLevel - 1600; }
					else if (clearedCount == 2) { boardLevel = 3200; count2 = 8000 - boardLevel - 3200; }
					else if (clearedCount == 3) { boardLevel = 1600; count2 = 8000 - boardLevel - 4800; }
				}
			}

			int offX = 0;
			int offY;
			switch (clearedCount) {
			case 0: {
				// Worked example: with cursor[1] = 4, rows = 4 and a step lasts 1600 / 4 = 400.
				// With count2 = 1000, y moves 2 whole rows and rest = 200, so offX = 62 * 200 /
				// 400 = 31, half a step. cursor[1] must stay below 8 here, or the divisions throw
				// ArithmeticException.
				int rows = 8 - cursor[1];
				y += count2 * rows / 1600;
				int steps = count2 * rows / 1600;
				int rest = count2 - steps * 1600 / rows;
				offX = maxHeight * rest / (1600 / rows);
				offY = -(rest * mode / (1600 / rows));
				break;
			}
			case 1: {
				// cursor[0] and cursor[1] must be nonzero in stages 1 to 4, since both are used as
				// divisors.
				int cols = cursor[0];
				int rows = cursor[1];
				x -= count2 * cols / 1600;
				// Stages 1 and 4 count their axis back from 8, while stages 2 and 3 count up from
				// 0 on the axis they set outright.
				y = 8 - count2 * rows / 1600;
				int colSteps = count2 * cols / 1600;
				int colRest = count2 - colSteps * 1600 / cols;
				int rowSteps = count2 * rows / 1600;
				int rowRest = count2 - rowSteps * 1600 / rows;
				int colOffX = index * colRest / (1600 / cols);
				int colOffY = colRest * sizeMin / (1600 / cols);
				offX = colOffX - maxHeight * rowRest / (1600 / rows);
				offY = colOffY + mode * rowRest / (1600 / rows);
				break;
			}
			case 2: {
				int cols = cursor[0];
				int rows = cursor[1];
				x = count2 * cols / 1600;
				y -= count2 * rows / 1600;
				int colSteps = count2 * cols / 1600;
				int colRest = count2 - colSteps * 1600 / cols;
				int rowSteps = count2 * rows / 1600;
				int rowRest = count2 - rowSteps * 1600 / rows;
				int colOffX = -(index * colRest / (1600 / cols));
				int colOffY = -(colRest * sizeMin / (1600 / cols));
				offX = colOffX - maxHeight * rowRest / (1600 / rows);
				offY = colOffY + mode * rowRest / (1600 / rows);
				break;
			}
			case 3: {
				int cols = cursor[0];
				int rows = cursor[1];
				x += count2 * cols / 1600;
				y = count2 * rows / 1600;
				int colSteps = count2 * cols / 1600;
				int colRest = count2 - colSteps * 1600 / cols;
				int rowSteps = count2 * rows / 1600;
				int rowRest = count2 - rowSteps * 1600 / rows;
				int colOffX = -(index * colRest / (1600 / cols));
				int colOffY = -(colRest * sizeMin / (1600 / cols));
				offX = colOffX + maxHeight * rowRest / (1600 / rows);
				offY = colOffY - mode * rowRest / (1600 / rows);
				break;
			}
			case 4: {
				int cols = cursor[0];
				x = 8 - count2 * cols / 1600;
				int steps = count2 * cols / 1600;
				int rest = count2 - steps * 1600 / cols;
				offX = index * rest / (1600 / cols);
				offY = rest * sizeMin / (1600 / cols);
				break;
			}
			// Any stage outside 0..4 draws the grid with no sub-step offset.
			default:
				offY = 0;
				break;
			}
			drawGrid(x, y, offX, offY);
		}

		else if (le == 5) {
			drawGrid(cursor[0], cursor[1], 0, 0);
		}

		else {
			int px, py;
			if (sliding) {
				// Each direction pairs frameA and frameB with different signs and axes, so the
				// same two counters drive all four slide directions.
				if (slideDirection == 1) { px = -frameB; py = frameA; }
				else if (slideDirection == 2) { px = frameB; py = -frameA; }
				else if (slideDirection == 3) { px = frameA; py = frameB; }
				else if (slideDirection == 4) { px = -frameA; py = -frameB; }
				else { px = 0; py = 0; }
			} else {
				px = 0; py = 0;
			}
			drawGrid(cursor[0], cursor[1], px, py);

			if (le == 14 || le == 15) {
				int barW = GameScreen2.getWidth();
				int barH = GameScreen2.getBarGap();
				int fontH = altFont.getHeight();
				// startX begins left of the clip window, so with the usual three-slot clip the
				// first and last buttons of the sequence are drawn partly or wholly hidden.
				int startX = (barW >> 1) - (gapWidth >> 1) * 2 - gap - gap - gapWidth;
				int baseY = barH - GameScreen2.getBarHeight() - fontH;
				switch (counter3) {
				// While counter3 is 3 or 4, menuShift slides the row right or left between
				// selections.
				case 3: startX += menuShift; break;
				case 4: startX -= menuShift; break;
				default: break;
				}
				// Clip the button row to the three visible slots.
				g.setClip((barW >> 1) - (gapWidth >> 1) - gap - gapWidth, baseY - hudSlotB - 5,
						gapWidth * 3 + gap * 2, hudSlotB + 5);
				for (int i = 0; i < sequence.length; i++) {
					buttonSprites[sequence[i]].render(g, startX, baseY);
					startX += gapWidth + gap;
				}
				// The clip must be widened back to the whole bar before the arrows and text are
				// drawn, or they would be cut to the button window.
				g.setClip(0, 0, barW, barH);
				int arrowY = baseY - (hudSlotB >> 1);
				// Slots 14 and 15 are the pressed arrow images, and 12 and 13 are the idle ones.
				if (leftArrow) buttonSprites[14].render(g, 3, arrowY);
				else buttonSprites[12].render(g, 3, arrowY);
				int rx = barW - 3;
				if (rightArrow) buttonSprites[15].render(g, rx, arrowY);
				else buttonSprites[13].render(g, rx, arrowY);

				// The caption for the selected item is shown only while the row is at rest
				// (counter3 == 0).
				if (counter3 == 0) {
					int tx = barW >> 1;
					int ty = barH - GameScreen2.getBarHeight() - fontH;
					switch (currentPiece) {
					case 5: altFont.drawString(g, nameText, tx, ty, 17); break;
					case 6: altFont.drawString(g, hostAddr, tx, ty, 17); break;
					case 7: altFont.drawString(g, title, tx, ty, 17); break;
					case 8: altFont.drawString(g, footnoteA, tx, ty, 17); break;
					case 9: altFont.drawString(g, footnoteB, tx, ty, 17); break;
					default: break;
					}
				}
			}
			paintLayers(g);
			drawSprites(g);

			if (le == 40) {
				if (active4) { paint(g); paintSlot(g, le); }
			} else if (le != 26 && (!gameState.keyLocked && le == 27 || le != 27) && le != 28
					&& le != 29 && le != 30 && le != 31) {
				paint(g);
				paintSlot(g, le);
			}

			drawTitle(g);
			drawSubtitle(g);
			// In state 27, the label panel shows only while keys are not locked.
			if (labelVisible && (le == 13 || le == 16 || le == 17 || le == 27 && !gameState.keyLocked)) {
				int dirIdx = computeDirIndex();
				int x2 = labelX;
				int y2 = labelY;
				hudFourth.render(g, x2, y2);
				// Note that cursor[0] indexes the first dimension of cells here.
				int dir = cells[cursor[0]][cursor[1]].stages[dirIdx];
				Animation2 icon = null;
				// When dirty2 is set, only the first frameLimit icons are drawn. Icon slots up to
				// dir are filled, and the rest are blank.
				for (int i = 1; i <= 3 && (!dirty2 || i <= frameLimit); i++) {
					if (i == 1) {
						icon = frames2[0];
						x2 = labelX + hudFourth.getFrame(2).x;
					} else if (i == 2) {
						icon = frames2[1];
						x2 = labelX + hudFourth.getFrame(3).x;
					} else if (i == 3) {
						icon = frames2[2];
						x2 = labelX + hudFourth.getFrame(4).x;
					}
					if (i <= dir) icon.render(g, x2, y2);
					else blankCell.render(g, x2, y2);
				}
				x2 = labelX + hudFourth.getFrame(0).x;
				// The y offsets are taken relative to frame 3, so labelY is the top of the icon
				// row.
				y2 = labelY + (hudFourth.getFrame(0).y - hudFourth.getFrame(3).y);
				hudThird.render(g, x2, y2);
				x2 = labelX + hudFourth.getFrame(1).x;
				y2 = labelY + (hudFourth.getFrame(1).y - hudFourth.getFrame(3).y)
						+ (hudFourth.getFrame(1).height >> 1) - (altFont.getHeight() >> 1);
				altFont.drawString(g, label, x2, y2, 20);
			}

			if ((le == 11 || le == 12) && active2) {
				int cx = GameScreen2.getWidth() >> 1;
				int cy = GameScreen2.getBarGap() >> 1;
				NumberRenderer.drawNumber(g, activeSlot, activeCount, 'x', false, cx, cy, 65);
			}
		}
	}
}
