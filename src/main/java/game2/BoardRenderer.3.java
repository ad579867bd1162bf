package game2;

/**
 * Draws the 9x9 board and its pieces, and keeps the combo, level and gauge values that choose what
 * is drawn.
 */
public final class BoardRenderer {

	private static int [] codesGroupD;

	private boolean fastMode;
	private int lives;
	private int score;
	private int lineCount;
	private String heading;
	private String caption;

    public boolean highlighted;
    private Animation2[] extras;

    private int[][] enemyStates;

    private int[][] boardValues;
    
    private Animation2 cursorSprite;
	private Animation2 flashSprite;
    private Animation2 bannerSprite;
	
    private Animation2[] overlaySprites;
	private Animation2[] anchorSprites;
    private Animation2[] barSprites;
    
    private int offsetY;
    private boolean alive;
    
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
	private Animation2[] cardSprites;
	private Animation2[] boltSprites;
	private Animation2[] elevenSprites;
	private Animation2[] normalSpritesC;
	private Animation2[] cellSprites;
    
    private boolean[][] revealed;
    
	private StringBuffer textBuffer;

	private boolean bonusMode;
	private int[] bonusX;
    private int[] bonusY;
    private int[] cursor;

    private boolean hasNorth;
    private boolean hasEast;
    private boolean hasSouth;
    private boolean hasWest;
    
    private Cell[][] cells;
    private int comboCount;
    private int countB2;
    private int countC2;
    
    private boolean modeA;
    
    private boolean modeB;
    
    private boolean modeC;
    
    
    private boolean allowSkip;

    private int currentValue;
    private int anchorX;
    private int anchorY;
	private int gaugeWidth;
    
    private int currentPiece;
    private int bottomX;
    private int bottomY;
    private int gaugeInsetY;
    private int badgeX;
    private int badgeY;
    private int cursorX;
    private int cursorY;
	private int bounceY;
	private String title;
	private String caption2;

	/**
	 * updateCombo never lowers these below these starting values.
	 */
	private int baseLevelA = 3;
    private int baseLevelB = 2;
    private int baseLevelC = 1;
    
    /**
     * This is the divisor in adjustGauge, so it must stay nonzero.
     */
    private int gaugeMax = 650;
    
    private GameMenu gameState;
	
	/**
	 * Values 12-14 raise comboCount, and each time it passes baseLevelA all three levels rise
	 * together. Values 15-17 fill countB2 up to baseLevelB and undo one combo step. Values 18-20
	 * fill countC2 up to baseLevelC and drain countB2 by one. Any other value changes nothing. For
	 * example, from the start levels 3/2/1, four values of 12 bring comboCount to 4 and the levels
	 * to 4/3/2.
	 */
	private void updateCombo() {
		if (this.currentValue != 12 && this.currentValue != 13 && this.currentValue != 14) {
			if (this.currentValue != 15 && this.currentValue != 16 && this.currentValue != 17) {
				if (this.currentValue == 18 || this.currentValue == 19 || this.currentValue == 20) {
					if (this.countC2 < this.baseLevelC) {
						++this.countC2;
						if (this.fastMode) {
							// allowSkip is set only when fastMode is on and a count actually rose.
							// A count already at its cap leaves allowSkip unchanged.
							this.allowSkip = true;
						}
					}

					if (this.countB2 > 0) {
						--this.countB2;
					}
				}
			} else {
				if (this.countB2 < this.baseLevelB) {
					++this.countB2;
					if (this.fastMode) {
						this.allowSkip = true;
					}
				}

				if (this.comboCount > 0) {
					--this.comboCount;
					// Levels never fall below their start values 3/2/1. The counts are clamped
					// after each drop so that countB2 <= baseLevelB and countC2 <= baseLevelC
					// still hold.
					if (this.baseLevelA > 3) {
						--this.baseLevelA;
						if (this.baseLevelB > 2) {
							--this.baseLevelB;
							if (this.countB2 > this.baseLevelB) {
								this.countB2 = this.baseLevelB;
							}
						}

						if (this.baseLevelC > 1) {
							--this.baseLevelC;
							if (this.countC2 > this.baseLevelC) {
								this.countC2 = this.baseLevelC;
							}
						}
					}
				}

				// This runs after any level drop, so a value of 15-17 ends the run whenever
				// baseLevelA is back at its floor of 3. That includes a run where the levels never
				// rose at all.
				if (this.baseLevelA <= 3) {
					this.alive = false;
				}
			}
		} else {
			++this.comboCount;
			if (this.fastMode) {
				this.allowSkip = true;
			}

			if (this.comboCount > this.baseLevelA) {
				++this.baseLevelA;
				++this.baseLevelB;
				++this.baseLevelC;
			}
		}

	}

	private void updateScoreText() {
		int total = this.lives + this.score;
		// textBuffer is shared scratch space. It must be empty on entry and is emptied again after
		// use.
		this.textBuffer.append(total);
		this.heading = this.textBuffer.toString();
		this.textBuffer.delete(0, this.textBuffer.length());
	}

	private void updateLineText() {
		this.textBuffer.append(this.lineCount);
		this.caption = this.textBuffer.toString();
		this.textBuffer.delete(0, this.textBuffer.length());
	}
	
	// A cell in state 4 or 5 is revealed when any in-bounds neighbour is in another state;
	// enclosed cells are not revealed and cells in state 5 among them are reset to state 4.
	private void updateLitCells() {
	      // The board is 9x9, so cells and revealed must be at least that size.
	      for(int x = 0; x < 9; ++x) {
	         for(int y = 0; y < 9; ++y) {
	            if (this.cells[x][y].state != 4 && this.cells[x][y].state != 5) {
	               this.revealed[x][y] = false;
	            } else if (y > 0 && this.cells[x][y - 1].state != 4 && this.cells[x][y - 1].state != 5
	                  || y > 0 && x > 0 && this.cells[x - 1][y - 1].state != 4 && this.cells[x - 1][y - 1].state != 5
	                  || y > 0 && x < 8 && this.cells[x + 1][y - 1].state != 4 && this.cells[x + 1][y - 1].state != 5
	                  || y < 8 && this.cells[x][y + 1].state != 4 && this.cells[x][y + 1].state != 5
	                  || y < 8 && x > 0 && this.cells[x - 1][y + 1].state != 4 && this.cells[x - 1][y + 1].state != 5
	                  || y < 8 && x < 8 && this.cells[x + 1][y + 1].state != 4 && this.cells[x + 1][y + 1].state != 5
	                  || x > 0 && this.cells[x - 1][y].state != 4 && this.cells[x - 1][y].state != 5
	                  || x < 8 && this.cells[x + 1][y].state != 4 && this.cells[x + 1][y].state != 5) {
	               this.revealed[x][y] = true;
	               if (this.cells[x][y].state == 4) {
	                  this.markNeighbor(x, y);
	               }
	            } else {
	               this.revealed[x][y] = false;
	               // Resetting a cell from 5 to 4 does not by itself change later neighbour tests
	               // in this pass, because those tests treat 4 and 5 alike.
	               if (this.cells[x][y].state == 5 && x >= 0 && x < 9 && y >= 0 && y < 9) {
	                  this.cells[x][y].state = 4;

	                  for(int k = 0; k < this.cells[x][y].pieces.length; ++k) {
	                     this.cells[x][y].pieces[k] = -1;
	                  }

	                  this.cells[x][y].pieceCount = 0;
	                  this.cells[x][y].selectedPiece = -1;
	                  // effect is released and then cleared, so a later pass finds null and does
	                  // not release it again.
	                  if (this.cells[x][y].effect != null) {
	                     this.cells[x][y].effect.release();
	                     this.cells[x][y].effect = null;
	                  }
	               }
	            }
	         }
	      }

	   }
	
	private boolean hasLinePiece() {

        for(int i = 0; i < 9; ++i) {
            // This reads the first 9 entries of the cursor cell's pieces. The cursor must lie
            // inside the board and pieces must hold at least 9 entries.
            if (this.cells[this.cursor[0]][this.cursor[1]].pieces[i] == 12 || this.cells[this.cursor[0]][this.cursor[1]].pieces[i] == 13 || this.cells[this.cursor[0]][this.cursor[1]].pieces[i] == 14 || this.cells[this.cursor[0]][this.cursor[1]].pieces[i] == 15 || this.cells[this.cursor[0]][this.cursor[1]].pieces[i] == 16 || this.cells[this.cursor[0]][this.cursor[1]].pieces[i] == 17 || (this.cells[this.cursor[0]][this.cursor[1]].pieces[i] == 18 || this.cells[this.cursor[0]][this.cursor[1]].pieces[i] == 19 || this.cells[this.cursor[0]][this.cursor[1]].pieces[i] == 20) ) {
               return true;
            }
         }
		return false;
	}

   private boolean hasMatchPiece() {
      // With modeA set this always returns false. modeB takes priority over modeC, so under modeB
      // only pieces 12-14 count.
      if (!this.modeA) {
         for(int i = 0; i < 9; ++i) {
            if (this.modeB) {
               if (this.cells[this.cursor[0]][this.cursor[1]].pieces[i] == 12 || this.cells[this.cursor[0]][this.cursor[1]].pieces[i] == 13 || this.cells[this.cursor[0]][this.cursor[1]].pieces[i] == 14) {
                  return true;
               }
            } else if (this.modeC && (this.cells[this.cursor[0]][this.cursor[1]].pieces[i] == 15 || this.cells[this.cursor[0]][this.cursor[1]].pieces[i] == 16 || this.cells[this.cursor[0]][this.cursor[1]].pieces[i] == 17)) {
            	return true;
             }
          }
      }
      return false;
   }

   // Sums durability and rank of the pieces 12-20 in the cursor cell and grades the average rank.
   private void updateCellStats() {
	   int itemCount = 0;
	   int rank = 0;
	   int durability = 0;
	   
	   // This scans every entry of pieces. hasLinePiece and hasMatchPiece look only at the first
	   // 9.
	   for(int i = 0; i < cells[cursor[0]][cursor[1]].pieces.length; ++i) {
	       	switch (cells[cursor[0]][cursor[1]].pieces[i]) {
	       	case 12: case 13: case 14: case 15: case 16: case 17: case 18: case 19: case 20:
	       		++itemCount;
	       		rank += cells[cursor[0]][cursor[1]].ranks[i];
	       		durability += cells[cursor[0]][cursor[1]].durabilities[i];
	       		break;
	       	}
	   }
	   
	   
	   // Scaling by 1000 before the integer division keeps the fractional part of the average
	   // rank. Ranks 1,1,2 give 4000/3 = 1333, which is level 1. Ranks 1,2 give 1500, which is
	   // level 2.
	   rank *= 1000;
       cells[cursor[0]][cursor[1]].totalDurability = durability;
       int average = 0;
       // A cell with no pieces in 12-20 gets average 0, so rankLevel 0 and totalDurability 0.
       if (itemCount > 0) {
           average = rank / itemCount;
       }
	   if (average < 1000) {
		      this.cells[this.cursor[0]][this.cursor[1]].rankLevel = 0;
		   } else if (average >= 1000 && average < 1500) {
		      this.cells[this.cursor[0]][this.cursor[1]].rankLevel = 1;
		   } else if (average >= 1500 && average < 2500) {
		      this.cells[this.cursor[0]][this.cursor[1]].rankLevel = 2;
		   } else if (average >= 2500) {
		      this.cells[this.cursor[0]][this.cursor[1]].rankLevel = 3;
		   }
   }
    
   
   private void drawCell(int kind, int currentPiece1, int currentPiece2, int piece, int piece2, int colnum, int colnum2, boolean colHidden, boolean pieceHidden) {
		int stateNum = this.gameState.getState();
	    int winsizex = Screen.getWidth();
	    // The shift binds after the subtraction, so this is (width - anchor length) / 2, centring
	    // the anchor. Frames 0 and 1 of the anchor give the per-column and per-row steps, and the
	    // column step in x is subtracted for rows.
	    int c = (winsizex - this.anchorSprites[0].getLength() >> 1) + (this.anchorSprites[0].getFrame(0).dx * piece - this.anchorSprites[0].getFrame(1).dx * piece2) + colnum;
	    int r = this.offsetY + (this.anchorSprites[0].getFrame(0).dy * piece + this.anchorSprites[0].getFrame(1).dy * piece2) + colnum2;
	    // The clamp keeps the frame index used below within 2..10.
	    if (currentPiece2 < 0) currentPiece2 = 0;
	    if (currentPiece2 > 8) currentPiece2 = 8;

	      Point frame3 = this.anchorSprites[0].getFrame(currentPiece2 + 2);
	      // Pieces 12-20 map to sprite index 0-8, and pieces 21-27 map to 0-6. Every other value
	      // indexes cardSprites directly, so cardSprites must cover those raw values.
	      if (currentPiece1 >= 12 && currentPiece1 <= 20) {
	         int currentPiece0 = currentPiece1 - 12;
	         if(colHidden) {
	            this.cellSprites[currentPiece0].drawAt(frame3.x + c, r + frame3.y);
	         } else {
	        	 int dirIndex = this.computeDirIndex();
	        	 switch(kind) {
	        	 	case 0: case 1:
	        	 		if (pieceHidden && (stateNum == 13 || stateNum == 16) ) {
		        	 		// A break inside this if leaves the switch, so the default boltSprites
		        	 		// draw is skipped. The alternate sprites need both states 13 or 16 and
		        	 		// a match between the clamped index and computeDirIndex.
		        	 		if(this.currentPiece == 6  && currentPiece2 == dirIndex) { this.medalSprites[currentPiece0].drawAt(frame3.x + c, r + frame3.y);break;}
			               if(this.currentPiece == 7  && currentPiece2 == dirIndex) { this.emblemSprites[currentPiece0].drawAt(frame3.x + c, r + frame3.y);break;}	               
			               this.boltSprites[currentPiece0].drawAt(frame3.x + c, r + frame3.y);
	        	 		} else {
	        	 			this.boltSprites[currentPiece0].drawAt(frame3.x + c, r + frame3.y);
	        	 		}
	        	 		break;				        	 		
	        	 	case 2:		        	 					        	
			            if (pieceHidden && (stateNum == 13 || stateNum == 16)) {
	        	 		if(this.currentPiece == 6  && currentPiece2 == dirIndex) { this.colPanelsA[currentPiece0].drawAt(frame3.x + c, r + frame3.y);break;}
			        	if(this.currentPiece == 7  && currentPiece2 == dirIndex) { this.colPanelsB[currentPiece0].drawAt(frame3.x + c, r + frame3.y);break;}
			            this.elevenSprites[currentPiece0].drawAt(frame3.x + c, r + frame3.y);
			           } else {
			        	   this.elevenSprites[currentPiece0].drawAt(frame3.x + c, r + frame3.y);
			           }
			           break;
			        case 3:		        	 					        	
				        if(pieceHidden && (stateNum == 13 || stateNum == 16) ) {
				        	 if(this.currentPiece == 6  && currentPiece2 == dirIndex) { this.coinSprites[currentPiece0].drawAt(frame3.x + c, r + frame3.y);break;}
				             if(this.currentPiece == 7  && currentPiece2 == dirIndex) { this.keySprites[currentPiece0].drawAt(frame3.x + c, r + frame3.y);break;}		           
				             this.normalSpritesC[currentPiece0].drawAt(frame3.x + c, r + frame3.y);
				        } else {
				        	this.normalSpritesC[currentPiece0].drawAt(frame3.x + c, r + frame3.y);
				        }
				        break;
			        // A kind outside 0-3 draws nothing for pieces 12-27.
			        default:
			        	break;		        		
	        	 }
	            	    
	         } 	         
	         } else if (currentPiece1 >= 21 && currentPiece1 <= 27) {
	            
	            int currentPiece2a = currentPiece1 - 21;
	            switch(kind) {
	            	case 0: case 1:
	            		if(colHidden) {	            		
		                    // Entries in these arrays may be null, and a null entry draws nothing.
		                    if(this.eighteenSprites[currentPiece2a] != null) this.eighteenSprites[currentPiece2a].drawAt(frame3.x + c, r + frame3.y);
		                } else {	                
		                	if(this.altOverlaySpritesA[currentPiece2a] != null) this.altOverlaySpritesA[currentPiece2a].drawAt(frame3.x + c, r + frame3.y);
		                }
	            		break;
	            	case 2:
	            		if(colHidden) {	            		            	                
		                	if(this.bannerTwoSprites[currentPiece2a] != null) this.bannerTwoSprites[currentPiece2a].drawAt(frame3.x + c, r + frame3.y);
		                } else {
		                	if(this.altOverlaySpritesB[currentPiece2a] != null) this.altOverlaySpritesB[currentPiece2a].drawAt(frame3.x + c, r + frame3.y);
		                }
	            		break;
	            	case 3:
	            		if(colHidden) {	            		            	                
		                	if(this.crestSprites[currentPiece2a] != null) this.crestSprites[currentPiece2a].drawAt(frame3.x + c, r + frame3.y);
		                } else {
		                	if(this.altOverlaySpritesC[currentPiece2a] != null) this.altOverlaySpritesC[currentPiece2a].drawAt(frame3.x + c, r + frame3.y);
		                }
	            		break;
	            	default:
	            		break;
	            	
	            }	            	            	  	                          	            
	         } else {
	            this.cardSprites[currentPiece1].drawAt(frame3.x + c, r + frame3.y);
	         } 
   }

   private void drawSprite(Animation2 sprite, int piece1, int piece2, int colnum, int colnum2) {
	      if (sprite != null) {
	         // This uses the same board origin as drawCell without the frame offset. A null sprite
	         // draws nothing.
	         int winsizex = Screen.getWidth();
	         int c = (winsizex - this.anchorSprites[0].getLength() >> 1) + (this.anchorSprites[0].getFrame(0).dx * piece1 - this.anchorSprites[0].getFrame(1).dx * piece2) + colnum;
	         int r = this.offsetY + (this.anchorSprites[0].getFrame(0).dy * piece1 + this.anchorSprites[0].getFrame(1).dy * piece2) + colnum2;
	         if (sprite != null) sprite.drawAt(c, r);	            
	      }

	   }

	private void adjustGauge(boolean increase, int amount) {
		if (increase) {
			this.bounceY += amount;
			// bounceY stays within 0..gaugeMax.
			if (this.bounceY > this.gaugeMax) {
				this.bounceY = this.gaugeMax;
			}
		} else {
			this.bounceY -= amount;
			if (this.bounceY < 0) {
				this.bounceY = 0;
			}
		}

		// Each position scales linearly with bounceY/gaugeMax. Multiplying before dividing keeps
		// integer precision. With gaugeMax 650, bounceY 325 and anchorX + gaugeWidth = 200, badgeX
		// is 100.
		this.badgeX = (this.anchorX + this.gaugeWidth) * this.bounceY / this.gaugeMax;
		this.badgeY = (this.anchorY + this.bottomX) * this.bounceY / this.gaugeMax;
		this.cursorX = (this.anchorX + this.bottomY) * this.bounceY / this.gaugeMax;
		this.cursorY = (this.anchorY + this.gaugeInsetY) * this.bounceY / this.gaugeMax;
	}
	
	
	
	private void drawPiece(boolean active, boolean selected, int level, int spriteIndex, int col, int row, int shiftX, int shiftY) {
		int screenWidth = Screen.getWidth();
		int x = (screenWidth - this.anchorSprites[0].getLength() >> 1);
		x += this.anchorSprites[0].getFrame(0).dx * col - this.anchorSprites[0].getFrame(1).dx * row;
		x += shiftX;
		int y = this.offsetY;
		y += this.anchorSprites[0].getFrame(0).dy * col + this.anchorSprites[0].getFrame(1).dy * row;
		y += shiftY;
		int state = this.gameState.getState();
		if (state == 9) {
			// In state 9 the check for spriteIndex 15 comes before the origin-cell check, so
			// sprite 15 at (0,0) still takes the bar/bonus choice.
			if (spriteIndex == 15) {
				if (!this.bonusMode) {
					this.barSprites[spriteIndex].drawAt(this.anchorSprites[0].getFrame(6).x + x, this.anchorSprites[0].getFrame(6).y + y);
					return;
				}

				this.bonusLargeSprites[spriteIndex].drawAt(this.anchorSprites[0].getFrame(6).x + x, this.anchorSprites[0].getFrame(6).y + y);
				return;
			}

			if (col == 0 && row == 0) {
				if (!this.bonusMode) {
					this.baseSprites[spriteIndex].drawAt(this.anchorSprites[0].getFrame(6).x + x, this.anchorSprites[0].getFrame(6).y + y);
					return;
				}

				this.bonusSmallSprites[spriteIndex].drawAt(this.anchorSprites[0].getFrame(6).x + x, this.anchorSprites[0].getFrame(6).y + y);
				return;
			}

			if (selected && active) {
				if (this.bonusMode) {
					boolean found = false;

					// bonusX and bonusY are read as parallel lists of (col,row) pairs. bonusY must
					// be at least as long as bonusX.
					for(int k = 0; k < this.bonusX.length; ++k) {
						if (col == this.bonusX[k] && row == this.bonusY[k]) {
							found = true;
							break;
						}
					}

					if (found) {
						// level above 1 picks the large variant throughout this method.
						if (level > 1) {
							this.bonusLargeSprites[spriteIndex].drawAt(this.anchorSprites[0].getFrame(6).x + x, this.anchorSprites[0].getFrame(6).y + y);
							return;
						}

						this.bonusSmallSprites[spriteIndex].drawAt(this.anchorSprites[0].getFrame(6).x + x, this.anchorSprites[0].getFrame(6).y + y);
						return;
					}

					if (level > 1) {
						this.barSprites[spriteIndex].drawAt(this.anchorSprites[0].getFrame(6).x + x, this.anchorSprites[0].getFrame(6).y + y);
						return;
					}

					this.dialSprites[spriteIndex].drawAt(this.anchorSprites[0].getFrame(6).x + x, this.anchorSprites[0].getFrame(6).y + y);
					return;
				}

				if (level > 1) {
					this.barSprites[spriteIndex].drawAt(this.anchorSprites[0].getFrame(6).x + x, this.anchorSprites[0].getFrame(6).y + y);
					return;
				}

				this.dialSprites[spriteIndex].drawAt(this.anchorSprites[0].getFrame(6).x + x, this.anchorSprites[0].getFrame(6).y + y);
				return;
			}

			if (!selected && active) {
				if (level > 1) {
					this.fiveSprites[spriteIndex].drawAt(this.anchorSprites[0].getFrame(6).x + x, this.anchorSprites[0].getFrame(6).y + y);
					return;
				}

				this.bottomSprites[spriteIndex].drawAt(this.anchorSprites[0].getFrame(6).x + x, this.anchorSprites[0].getFrame(6).y + y);
				return;
			}

			// In state 9 a selected but inactive piece is not drawn. Only a piece that is neither
			// selected nor active falls through to baseSprites.
			if (selected || active) {
				return;
			}
		} else if (state == 10) {
			if (spriteIndex == 15) {
				this.barSprites[spriteIndex].drawAt(this.anchorSprites[0].getFrame(6).x + x, this.anchorSprites[0].getFrame(6).y + y);
				return;
			}

			if (selected && !active) {
				if (level > 1) {
					this.downLargeSprites[spriteIndex].drawAt(this.anchorSprites[0].getFrame(6).x + x, this.anchorSprites[0].getFrame(6).y + y);
					return;
				}

				this.downSmallSprites[spriteIndex].drawAt(this.anchorSprites[0].getFrame(6).x + x, this.anchorSprites[0].getFrame(6).y + y);
				return;
			}

			if (selected && active) {
				if (level > 1) {
					this.barSprites[spriteIndex].drawAt(this.anchorSprites[0].getFrame(6).x + x, this.anchorSprites[0].getFrame(6).y + y);
					return;
				}

				this.dialSprites[spriteIndex].drawAt(this.anchorSprites[0].getFrame(6).x + x, this.anchorSprites[0].getFrame(6).y + y);
				return;
			}

			// In state 10 an active but unselected piece is not drawn.
			if (selected || active) {
				return;
			}
		} else {
			if (spriteIndex == 15) {
				this.barSprites[spriteIndex].drawAt(this.anchorSprites[0].getFrame(6).x + x, this.anchorSprites[0].getFrame(6).y + y);
				return;
			}

			if (active) {
				if (level > 1) {
					this.barSprites[spriteIndex].drawAt(this.anchorSprites[0].getFrame(6).x + x, this.anchorSprites[0].getFrame(6).y + y);
					return;
				}

				this.dialSprites[spriteIndex].drawAt(this.anchorSprites[0].getFrame(6).x + x, this.anchorSprites[0].getFrame(6).y + y);
				return;
			}
		}

		this.baseSprites[spriteIndex].drawAt(this.anchorSprites[0].getFrame(6).x + x, this.anchorSprites[0].getFrame(6).y + y);
	}
	
	private void drawPieceSides(boolean north, boolean east, boolean south, boolean west, int spriteIndex, int col, int row, int shiftX, int shiftY) {
		int screenWidth = Screen.getWidth();
	      int x = (screenWidth - this.anchorSprites[0].getLength() >> 1);
	      x += this.anchorSprites[0].getFrame(0).dx * col - this.anchorSprites[0].getFrame(1).dx * row;
	      x += shiftX;
	      int y = this.offsetY;
	      y += this.anchorSprites[0].getFrame(0).dy * col + this.anchorSprites[0].getFrame(1).dy * row;
	      y += shiftY;
	      if (this.gameState.getState() == 9) {
	         boolean matched = false;
	         // The nesting gives a match when any side is both passed in and enabled by its has*
	         // field. Such a match draws the large bonus sprite.
	         if (!north || !this.hasNorth) {
	            if (!east || !this.hasEast) {
	               if (!south || !this.hasSouth) {
	                  if (west && this.hasWest) {
	                     matched = true;
	                  }
	               } else {
	                  matched = true;
	               }
	            } else {
	               matched = true;
	            }
	         } else {
	            matched = true;
	         }

	         if (matched) {
	            this.bonusLargeSprites[spriteIndex].drawAt(x + this.anchorSprites[0].getFrame(6).x, y + this.anchorSprites[0].getFrame(6).y);
	         } else {
	            this.barSprites[spriteIndex].drawAt(x + this.anchorSprites[0].getFrame(6).x, y + this.anchorSprites[0].getFrame(6).y);
	         }
	      } else {
	         // Outside state 9 the side flags are ignored.
	         this.barSprites[spriteIndex].drawAt(x + this.anchorSprites[0].getFrame(6).x, y + this.anchorSprites[0].getFrame(6).y);
	      }
	}
}
