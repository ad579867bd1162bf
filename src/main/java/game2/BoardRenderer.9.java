package game2;

/**
 * Board state for the 9x9 grid: turn setup, score totals, hints and loading of saved state.
 */
public final class BoardRenderer {
   private static final int[] PATTERN_A;
   private static final int[] PATTERN_B;

   private int seekPosition;
   private int lives;
   private int score;
   private int baseTotal2;
   private int totalA;
   private int heightCache;
   private int draws;
   private int netB;
   private int[][] valueGrid;
   private int frameB;
   private Animation2 cursorSprite;
   private Animation2 activeSprite;
   private boolean dirty;
   private int[] flags;
   private int animationStep;
   private boolean flagAc;
   private boolean flagAe;
   private boolean flagAf;
   private boolean lockFlag;
   private int activeCount;
   private int offsetX;
   private int pendingCount;
   private int offsetY;
   private boolean sliding;
   private int delayC;
   private int maxPages;
   private boolean armed;
   private int anchor;
   private Animation2[] colPanelsC;
   public boolean active;
   private Animation2[] emblemSprites;
   private Animation2[] medalSprites;
   private Animation2[] colPanelsA;
   private Animation2[] colPanelsB;
   private Animation2[] coinSprites;
   private Animation2[] keySprites;
   private boolean[][] revealed;
   private int[] countA;
   private int[] countB;
   private int[] countC;
   private int[] bottomFlags;
   /** Cursor cell [row, col] */
   private int[] cursor;
   private int[] anchor2;
   private Cell[][] borderCells;
   private Cell[][] bottomTiles;
   private int[] countersC;
   private Cell[][] cells;
   private int comboCount;
   private int countB2;
   private int countC2;
   private boolean modeA;
   private boolean modeB;
   private boolean modeC;
   private boolean allowSkip;
   private Cell[][] cellsC;
   private Cell[][] cellsD;
   private int counter2;
   private int currentPiece;
   private int counter3;
   private boolean moveAllowed;
   private int lastScore;
   private boolean pending;
   private String title;
   private int currentValue;
   private boolean alive;
   private String caption;
   private String subCaption;
   private String hintText;
   private int baseX = 250;
   private int maxHeight = 62;
   private int sizeMin = 37;
   private int activeIndex = -1;
   /**
    * These start values are the floors that releaseSlot never lowers below.
    */
   private int baseLevelA = 3;
   private int baseLevelB = 2;
   private int baseLevelC = 1;
   private GameState gameState;

   public final void startTurn() {
      this.dirty = true;
      // Every step below acts on the cursor cell, so cursor must already point inside cells.
      this.cells[this.cursor[0]][this.cursor[1]].state = 0;
      this.cells[this.cursor[0]][this.cursor[1]].variant = this.flags[0];
      this.cells[this.cursor[0]][this.cursor[1]].points = 0;
      this.cells[this.cursor[0]][this.cursor[1]].level = 0;
      this.cells[this.cursor[0]][this.cursor[1]].stage = 0;
      this.cells[this.cursor[0]][this.cursor[1]].owner = -1;
      // The sprite is released before the reference is dropped.
      if(this.cells[this.cursor[0]][this.cursor[1]].sprite != null) {
         this.cells[this.cursor[0]][this.cursor[1]].sprite.release();
         this.cells[this.cursor[0]][this.cursor[1]].sprite = null;
      }

      int i;
      for(i = 0; i < this.countA.length; ++i) {
         this.countA[i] = 0;
      }

      for(i = 0; i < this.countB.length; ++i) {
         this.countB[i] = 0;
      }

      for(i = 0; i < this.countC.length; ++i) {
         this.countC[i] = 0;
      }

      for(i = 0; i < this.bottomFlags.length; ++i) {
         this.bottomFlags[i] = 0;
      }

      // These run after the count arrays and bottomFlags are zeroed, so they start from empty
      // counts.
      this.updateEdges();
      this.updateCornerFlags();
      this.updateLitCells();
      this.cells[this.cursor[0]][this.cursor[1]].carry = 0;
      this.cells[this.cursor[0]][this.cursor[1]].bonus = 0;
      this.cells[this.cursor[0]][this.cursor[1]].slot = -1;
      boolean filled = this.cells[this.cursor[0]][this.cursor[1]].filled;
      if(filled) {
         boolean found = false;

         // The scan has no break, so carry comes from the last other state-0 cell in row-major
         // order, not the first.
         for(int row = 0; row < this.cells.length; ++row) {
            for(int col = 0; col < this.cells[row].length; ++col) {
               if(this.cells[row][col].state == 0 && (row != this.cursor[0] || col != this.cursor[1])) {
                  this.cells[this.cursor[0]][this.cursor[1]].carry = this.cells[row][col].carry;
                  found = true;
               }
            }
         }

         // Only when no other state-0 cell exists does a filled cell roll a bonus; a slot of 0 or
         // 1 is chosen only for a nonzero bonus.
         if(!found && filled) {
            int bonus = pickSprite(this.flags[0]);
            this.cells[this.cursor[0]][this.cursor[1]].bonus = bonus;
            if(bonus != 0) {
               this.cells[this.cursor[0]][this.cursor[1]].slot = NumberRenderer.randomBetween(0, 1);
            } else {
               this.cells[this.cursor[0]][this.cursor[1]].slot = -1;
            }
         }
      }

      // Sides 0 to 8 start at -1. Index 4 is never assigned below, so it stays -1.
      for(i = 0; i < 9; ++i) {
         this.cells[this.cursor[0]][this.cursor[1]].sides[i] = -1;
      }

      this.countersC[0] = 0;
      this.countersC[1] = 0;
      this.countersC[2] = 0;
      this.countersC[3] = 0;
      // The variant decides how many corner slots get a random decoration
      int cornerRule;
      // Variants 0 to 3 map to rule 4, 4 to 9 to rule 3, 10 to 14 to rule 2, and anything else to
      // rule 0.
      switch(this.cells[this.cursor[0]][this.cursor[1]].variant) {
      case 0:
      case 1:
      case 2:
      case 3:
         cornerRule = 4;
         break;
      case 4:
      case 5:
      case 6:
      case 7:
      case 8:
      case 9:
         cornerRule = 3;
         break;
      case 10:
      case 11:
      case 12:
      case 13:
      case 14:
         cornerRule = 2;
         break;
      default:
         cornerRule = 0;
      }

      int first;
      int second;
      // Rule 2 decorates two distinct corners and rule 3 decorates one. Rules 4 and 0 have no case
      // here, so all four corners stay 0.
      switch(cornerRule) {
      case 2:
         first = NumberRenderer.randomBetween(0, 3);
         // A decorated corner gets 21 plus a random offset, which is never 0, so it never counts
         // as an empty side.
         this.countersC[first] = NumberRenderer.randomBetween(0, 2) + 21;

         do {
            second = NumberRenderer.randomBetween(0, 3);
         } while(second == first);

         this.countersC[second] = NumberRenderer.randomBetween(0, 2) + 21;
         break;
      case 3:
         first = NumberRenderer.randomBetween(0, 3);
         this.countersC[first] = NumberRenderer.randomBetween(0, 2) + 21;
      }

      // Sides 0, 2, 6 and 8 are the corners and take the four corner counters in that order.
      this.cells[this.cursor[0]][this.cursor[1]].sides[0] = this.countersC[0];
      this.cells[this.cursor[0]][this.cursor[1]].sides[2] = this.countersC[1];
      this.cells[this.cursor[0]][this.cursor[1]].sides[6] = this.countersC[2];
      this.cells[this.cursor[0]][this.cursor[1]].sides[8] = this.countersC[3];
      // countersC is reused for edge values. Indices 0 and 3 get 26 plus an offset, and 1 and 2
      // get 24 plus an offset.
      this.countersC[0] = NumberRenderer.randomBetween(0, 1) + 26;
      this.countersC[3] = NumberRenderer.randomBetween(0, 1) + 26;
      this.countersC[1] = NumberRenderer.randomBetween(0, 1) + 24;
      this.countersC[2] = NumberRenderer.randomBetween(0, 1) + 24;
      // Each edge is set unless randomBetween returns 1, and never when flags[0] is in the
      // matching group. Unset edges stay -1, not 0.
      if(NumberRenderer.randomBetween(1, 3) != 1 && !isGroupOne(this.flags[0])) {
         this.cells[this.cursor[0]][this.cursor[1]].sides[1] = this.countersC[0];
      }

      if(NumberRenderer.randomBetween(1, 3) != 1 && !isGroupTwo(this.flags[0])) {
         this.cells[this.cursor[0]][this.cursor[1]].sides[7] = this.countersC[3];
      }

      if(NumberRenderer.randomBetween(1, 3) != 1 && !isGroupThree(this.flags[0])) {
         this.cells[this.cursor[0]][this.cursor[1]].sides[3] = this.countersC[1];
      }

      if(NumberRenderer.randomBetween(1, 3) != 1 && !isGroupFour(this.flags[0])) {
         this.cells[this.cursor[0]][this.cursor[1]].sides[5] = this.countersC[2];
      }

      // Only sides equal to 0 count, which are the undecorated corners. For example, variant 5
      // gives rule 3 and one decorated corner, so emptySides is 3. With comboCount 1 and
      // baseLevelA 3 the sum is 4, which is over 3, so armed becomes true and maxPages becomes 4.
      int emptySides = 0;

      for(i = 0; i < this.cells[this.cursor[0]][this.cursor[1]].sides.length; ++i) {
         if(this.cells[this.cursor[0]][this.cursor[1]].sides[i] == 0) {
            ++emptySides;
         }
      }

      if(this.comboCount + emptySides > this.baseLevelA) {
         this.armed = true;
         this.maxPages = this.comboCount + emptySides;
      } else {
         this.armed = false;
      }

   }

   public final int getNetA() {
      return this.draws;
   }

   public final int getNetB() {
      return this.netB;
   }

   public final void computeTotals() {
      this.totalA = 0;

      int i;
      for(i = 0; i < this.cells.length; ++i) {
         for(int j = 0; j < this.cells[i].length; ++j) {
            if(this.cells[i][j].state == 0 && this.cells[i][j].filled) {
               // Each level counts 100 toward totalA; points are summed unscaled into heightCache
               // below.
               this.totalA += this.cells[i][j].level * 100;
            }
         }
      }

      this.heightCache = 0;

      for(i = 0; i < this.cells.length; ++i) {
         for(int j = 0; j < this.cells[i].length; ++j) {
            if(this.cells[i][j].state == 0 && this.cells[i][j].filled) {
               this.heightCache += this.cells[i][j].points;
            }
         }
      }

      // The totals become differences against lives and baseTotal2. For example, filled state-0
      // cells at level 2 and 3 give a totalA of 500, and with lives at 300 draws becomes 200.
      this.draws = this.totalA - this.lives;
      this.netB = this.heightCache - this.baseTotal2;
   }

   public final void settle() {
      // Returns only once stepAnimation has brought both draws and netB to exactly 0.
      while(this.draws != 0 || this.netB != 0) {
         this.stepAnimation();
      }

      this.animationStep = 0;
   }

   public final void releaseSlot() {
      int i = this.computeDirIndex();
      // Side codes 12 to 14, 15 to 17 and 18 to 20 each release one unit from a different counter.
      // Other codes only clear the side.
      switch(this.cells[this.cursor[0]][this.cursor[1]].sides[i]) {
      case 12:
      case 13:
      case 14:
         if(this.comboCount > 0) {
            --this.comboCount;
            // Each level has a floor: A stops at 3, B at 2 and C at 1. After a level drops,
            // countB2 and countC2 are clamped to the new level so neither exceeds it.
            if(this.baseLevelA > 3) {
               --this.baseLevelA;
               if(this.baseLevelB > 2) {
                  --this.baseLevelB;
                  if(this.countB2 > this.baseLevelB) {
                     this.countB2 = this.baseLevelB;
                  }
               }

               if(this.baseLevelC > 1) {
                  --this.baseLevelC;
                  if(this.countC2 > this.baseLevelC) {
                     this.countC2 = this.baseLevelC;
                  }
               }
            }
         }
         break;
      case 15:
      case 16:
      case 17:
         if(this.countB2 > 0) {
            --this.countB2;
         }
         break;
      case 18:
      case 19:
      case 20:
         if(this.countC2 > 0) {
            --this.countC2;
         }
      }
      // The side, mark and timer at this index are cleared whatever code the side held.
      this.cells[this.cursor[0]][this.cursor[1]].sides[i] = 0;
      this.cells[this.cursor[0]][this.cursor[1]].marks[i] = 0;
      this.cells[this.cursor[0]][this.cursor[1]].timers[i] = 0;
   }

   public final void refreshPieces() {
      int i;
      // Piece 6 replays the emblem, panel A and coin sprites, and piece 7 replays the medal, panel
      // B and key sprites. Other pieces change nothing. Null entries are skipped, but the arrays
      // themselves must exist.
      if(this.currentPiece == 6) {
         for(i = 0; i < this.emblemSprites.length; ++i) {
            if(this.emblemSprites[i] != null) {
               this.emblemSprites[i].play(0, -1, false);
            }
         }

         for(i = 0; i < this.colPanelsA.length; ++i) {
            if(this.colPanelsA[i] != null) {
               this.colPanelsA[i].play(0, -1, false);
            }
         }

         for(i = 0; i < this.coinSprites.length; ++i) {
            if(this.coinSprites[i] != null) {
               this.coinSprites[i].play(0, -1, false);
            }
         }

      } else if(this.currentPiece == 7) {
         for(i = 0; i < this.medalSprites.length; ++i) {
            if(this.medalSprites[i] != null) {
               this.medalSprites[i].play(0, -1, false);
            }
         }

         for(i = 0; i < this.colPanelsB.length; ++i) {
            if(this.colPanelsB[i] != null) {
               this.colPanelsB[i].play(0, -1, false);
            }
         }

         for(i = 0; i < this.keySprites.length; ++i) {
            if(this.keySprites[i] != null) {
               this.keySprites[i].play(0, -1, false);
            }
         }

      }
   }

   /**
    * Slot 9 is set after clearing in every state; the later calls add a hint for the current state
    * and piece.
    */
   public final void sendHint() {
      GameScreen2.clearSlots();
      GameScreen2.setActiveSlot(9, 0);
      int state = this.gameState.getState();
      // In state 7 while not sliding, a revealed cursor cell in modeA takes precedence over the
      // state-0 hint.
      if(state == 7 && !this.sliding) {
         if(this.modeA && this.revealed[this.cursor[0]][this.cursor[1]]) {
            GameScreen2.setActiveSlot(42, 0);
         } else if(this.cells[this.cursor[0]][this.cursor[1]].state == 0) {
            GameScreen2.setActiveSlot(43, 0);
         }
      } else if(state != 13 && state != 16) {
         // States 14 and 15 show slot 0 only while counter3 is 0.
         if((state == 14 || state == 15) && this.counter3 == 0) {
            GameScreen2.setActiveSlot(0, 0);
         }
      } else {
         int cursorValue = this.getCursorValue();
         if(state == 13) {
            if(cursorValue == 0) {
               switch(this.currentPiece) {
               case 5:
                  GameScreen2.setActiveSlot(42, 0);
                  break;
               case 7:
                  GameScreen2.setActiveSlot(45, 0);
               }
            } else if(cursorValue >= 12 && cursorValue <= 20) {
               switch(this.currentPiece) {
               case 7:
                  GameScreen2.setActiveSlot(45, 0);
               }
            }
         } else if(state == 16 && cursorValue >= 12 && cursorValue <= 20) {
            switch(this.currentPiece) {
            case 6:
               GameScreen2.setActiveSlot(44, 0);
               break;
            case 7:
               GameScreen2.setActiveSlot(45, 0);
            }
         }
      }

   }

   public final void updateMoveFlag() {
      int row = this.cursor[0];
      int col = this.cursor[1];
      boolean allowed = false;
      // Moves are only considered when the cursor cell is in state 5; any other state leaves
      // moveAllowed false.
      if(this.cells[row][col].state == 5) {
         int flag = this.flags[0];
         // A neighbouring filled cell must have a matching group on the facing side
         allowed = row >= 0 && col >= 0 && row < 9 && col < 9 && this.cells[row][col].state != 4?(col > 0 && this.cells[row][col - 1].state != 4 && this.cells[row][col - 1].state != 5 && this.cells[row][col - 1].filled && isGroupOne(flag) && isGroupTwo(this.cells[row][col - 1].variant)?true:(col < 8 && this.cells[row][col + 1].state != 4 && this.cells[row][col + 1].state != 5 && this.cells[row][col + 1].filled && isGroupTwo(flag) && isGroupOne(this.cells[row][col + 1].variant)?true:(row > 0 && this.cells[row - 1][col].state != 4 && this.cells[row - 1][col].state != 5 && this.cells[row - 1][col].filled && isGroupThree(flag) && isGroupFour(this.cells[row - 1][col].variant)?true:(row < 8 && this.cells[row + 1][col].state != 4 && this.cells[row + 1][col].state != 5 && this.cells[row + 1][col].filled && isGroupFour(flag) && isGroupThree(this.cells[row + 1][col].variant)?true:false)))):false;
      }

      this.moveAllowed = allowed;
   }

   public final boolean isPending() {
      return this.pending;
   }

   public final void clearPending() {
      this.pending = false;
   }

   public final int getLastScore() {
      return this.lastScore;
   }

   public final int getCellState() {
      return this.cells[this.cursor[0]][this.cursor[1]].state;
   }

   /**
    * Fields must be read in exactly the order and types shown; one read out of step shifts every
    * value after it. An array is allocated from the stored size only when it is still null. An
    * existing array keeps its length, and that length decides how many values are read, so the
    * size read just before it is consumed but otherwise ignored.
    */
   public final DataStream readState(DataStream stream) {
      int i;
      int j;
      int k;
      int size = stream.readInt();
      if(this.cursor == null) {
         this.cursor = new int[size];
      }

      for(i = 0; i < this.cursor.length; ++i) {
         this.cursor[i] = stream.readInt();
      }

      size = stream.readInt();
      if(this.anchor2 == null) {
         this.anchor2 = new int[size];
      }

      for(i = 0; i < this.anchor2.length; ++i) {
         this.anchor2[i] = stream.readInt();
      }

      this.pendingCount = stream.readInt();
      this.sliding = stream.readBoolean();
      this.moveAllowed = stream.readBoolean();
      this.baseLevelA = stream.readInt();
      this.baseLevelB = stream.readInt();
      this.baseLevelC = stream.readInt();
      this.comboCount = stream.readInt();
      this.countB2 = stream.readInt();
      this.countC2 = stream.readInt();
      this.modeA = stream.readBoolean();
      this.modeB = stream.readBoolean();
      this.modeC = stream.readBoolean();
      this.allowSkip = stream.readBoolean();
      this.active = stream.readBoolean();
      this.maxPages = stream.readInt();
      this.armed = stream.readBoolean();
      this.lives = stream.readInt();
      this.score = stream.readInt();
      this.baseTotal2 = stream.readInt();
      this.flagAc = stream.readBoolean();
      this.flagAe = stream.readBoolean();
      this.flagAf = stream.readBoolean();
      this.lockFlag = stream.readBoolean();
      this.counter2 = stream.readInt();
      this.anchor = stream.readInt();
      this.activeCount = stream.readInt();
      this.dirty = stream.readBoolean();
      size = stream.readInt();
      if(this.flags == null) {
         this.flags = new int[size];
      }

      for(i = 0; i < this.flags.length; ++i) {
         this.flags[i] = stream.readInt();
      }

      this.activeIndex = stream.readInt();
      size = stream.readInt();
      if(this.revealed == null) {
         this.revealed = new boolean[size][];
      }

      int rowSize;
      for(i = 0; i < this.revealed.length; ++i) {
         rowSize = stream.readInt();
         if(this.revealed[i] == null) {
            this.revealed[i] = new boolean[rowSize];
         }

         for(j = 0; j < this.revealed[i].length; ++j) {
            this.revealed[i][j] = stream.readBoolean();
         }
      }

      size = stream.readInt();
      if(this.cells == null) {
         this.cells = new Cell[size][];
      }

      int arraySize;
      for(i = 0; i < this.cells.length; ++i) {
         rowSize = stream.readInt();
         if(this.cells[i] == null) {
            this.cells[i] = new Cell[rowSize];
         }

         for(j = 0; j < this.cells[i].length; ++j) {
            // Each cell is preceded by a presence flag. When it is false nothing more is read for
            // that cell, and any cell object already there is left unchanged rather than cleared.
            if(stream.readBoolean()) {
               if(this.cells[i][j] == null) {
                  this.cells[i][j] = new Cell();
               }

               // Only these cell fields are restored; carry, stage and sprite keep whatever they
               // held before the load.
               this.cells[i][j].state = stream.readInt();
               this.cells[i][j].variant = stream.readInt();
               this.cells[i][j].level = stream.readInt();
               this.cells[i][j].points = stream.readInt();
               this.cells[i][j].bonus = stream.readInt();
               this.cells[i][j].slot = stream.readInt();
               this.cells[i][j].filled = stream.readBoolean();
               this.cells[i][j].locked = stream.readBoolean();
               arraySize = stream.readInt();
               if(this.cells[i][j].sides == null) {
                  this.cells[i][j].sides = new int[arraySize];
               }

               for(k = 0; k < this.cells[i][j].sides.length; ++k) {
                  this.cells[i][j].sides[k] = stream.readInt();
               }

               arraySize = stream.readInt();
               if(this.cells[i][j].marks == null) {
                  this.cells[i][j].marks = new int[arraySize];
               }

               for(k = 0; k < this.cells[i][j].marks.length; ++k) {
                  this.cells[i][j].marks[k] = stream.readInt();
               }

               arraySize = stream.readInt();
               if(this.cells[i][j].timers == null) {
                  this.cells[i][j].timers = new int[arraySize];
               }

               for(k = 0; k < this.cells[i][j].timers.length; ++k) {
                  this.cells[i][j].timers[k] = stream.readInt();
               }

               this.cells[i][j].owner = stream.readInt();
            }
         }
      }

      size = stream.readInt();
      if(this.borderCells == null) {
         this.borderCells = new Cell[size][];
      }

      for(i = 0; i < this.borderCells.length; ++i) {
         rowSize = stream.readInt();
         if(this.borderCells[i] == null) {
            this.borderCells[i] = new Cell[rowSize];
         }

         for(j = 0; j < this.borderCells[i].length; ++j) {
            if(stream.readBoolean()) {
               if(this.borderCells[i][j] == null) {
                  this.borderCells[i][j] = new Cell();
               }

               // Border, bottom, cellsC and cellsD entries store only state, variant and sides, in
               // that order.
               this.borderCells[i][j].state = stream.readInt();
               this.borderCells[i][j].variant = stream.readInt();
               arraySize = stream.readInt();
               if(this.borderCells[i][j].sides == null) {
                  this.borderCells[i][j].sides = new int[arraySize];
               }

               for(k = 0; k < this.borderCells[i][j].sides.length; ++k) {
                  this.borderCells[i][j].sides[k] = stream.readInt();
               }
            }
         }
      }

      size = stream.readInt();
      if(this.bottomTiles == null) {
         this.bottomTiles = new Cell[size][];
      }

      for(i = 0; i < this.bottomTiles.length; ++i) {
         rowSize = stream.readInt();
         if(this.bottomTiles[i] == null) {
            this.bottomTiles[i] = new Cell[rowSize];
         }

         for(j = 0; j < this.bottomTiles[i].length; ++j) {
            if(stream.readBoolean()) {
               if(this.bottomTiles[i][j] == null) {
                  this.bottomTiles[i][j] = new Cell();
               }

               this.bottomTiles[i][j].state = stream.readInt();
               this.bottomTiles[i][j].variant = stream.readInt();
               arraySize = stream.readInt();
               if(this.bottomTiles[i][j].sides == null) {
                  this.bottomTiles[i][j].sides = new int[arraySize];
               }

               for(k = 0; k < this.bottomTiles[i][j].sides.length; ++k) {
                  this.bottomTiles[i][j].sides[k] = stream.readInt();
               }
            }
         }
      }

      size = stream.readInt();
      if(this.cellsC == null) {
         this.cellsC = new Cell[size][];
      }

      for(i = 0; i < this.cellsC.length; ++i) {
         rowSize = stream.readInt();
         if(this.cellsC[i] == null) {
            this.cellsC[i] = new Cell[rowSize];
         }

         for(j = 0; j < this.cellsC[i].length; ++j) {
            if(stream.readBoolean()) {
               if(this.cellsC[i][j] == null) {
                  this.cellsC[i][j] = new Cell();
               }

               this.cellsC[i][j].state = stream.readInt();
               this.cellsC[i][j].variant = stream.readInt();
               arraySize = stream.readInt();
               if(this.cellsC[i][j].sides == null) {
                  this.cellsC[i][j].sides = new int[arraySize];
               }

               for(k = 0; k < this.cellsC[i][j].sides.length; ++k) {
                  this.cellsC[i][j].sides[k] = stream.readInt();
               }
            }
         }
      }

      size = stream.readInt();
      if(this.cellsD == null) {
         this.cellsD = new Cell[size][];
      }

      for(i = 0; i < this.cellsD.length; ++i) {
         rowSize = stream.readInt();
         if(this.cellsD[i] == null) {
            this.cellsD[i] = new Cell[rowSize];
         }

         for(j = 0; j < this.cellsD[i].length; ++j) {
            if(stream.readBoolean()) {
               if(this.cellsD[i][j] == null) {
                  this.cellsD[i][j] = new Cell();
               }

               this.cellsD[i][j].state = stream.readInt();
               this.cellsD[i][j].variant = stream.readInt();
               arraySize = stream.readInt();
               if(this.cellsD[i][j].sides == null) {
                  this.cellsD[i][j].sides = new int[arraySize];
               }

               for(k = 0; k < this.cellsD[i][j].sides.length; ++k) {
                  this.cellsD[i][j].sides[k] = stream.readInt();
               }
            }
         }
      }

      // The same stream is returned so further reads can follow on from where this one ended.
      return stream;
   }

   public final void getPeriod() {
      // Row 4, column 4 is the centre of the 9x9 grid.
      this.cursor[0] = 4;
      this.cursor[1] = 4;
   }

   public final void seek(int position) {
      this.seekPosition = position;
   }
}
