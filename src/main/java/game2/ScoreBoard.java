/*
 * Keeps high scores in static arrays, stores them as the record "hs", and shows them in a
 * two-level menu. The constructor sizes the arrays and loads the record, and insertScore and
 * clearScores change the tables and save them. Instance methods pass key and pointer input to the
 * menu, and getResult hands back a one-shot exit flag. buildMenus must run before getResult, which
 * uses the menu without checking it.
 */
package game2;

import platform.ui.graphics.Image;
import platform.ui.graphics.Graphics;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.lang.reflect.Array;

public final class ScoreBoard {
   /**
    * Indexed [table][row][column]. Rows 0 to 4 hold scores ranked highest first and are saved; row
    * 5 only receives the entry pushed off the end.
    */
   private static int[][][] scores;
   private static String[][] labels;
   /**
    * Slot 0 is the table count (3) and slot 1 the column count (1). Slots 2 to 4 store the last
    * table inserted into, the flag set by handleCommand, and the last rank.
    */
   private static int[] scoreDimensions;
   private static final int[] levelTitleIds = new int[]{38, 39};
   /**
    * Only the lengths are read: level 0 gets two score lines and level 1 gets one, and buildMenus
    * numbers the tables consecutively as 0, 1, then 2.
    */
   private static final int[][] levelScoreSlots = new int[][]{{0, 1}, {2}};
   private MenuNode menu;
   /**
    * Set to 1 by the key press handled in onKeyEvent, returned once by getResult, then reset to 0.
    */
   private int result;
   private boolean dirty;
   private boolean scoresChanged;

   public ScoreBoard() {
      scoreDimensions = new int[5];
      scoreDimensions[0] = 3;
      scoreDimensions[1] = 1;
      // Same shape as new int[3][6][1]; the extra sixth row takes overflow on insert.
      scores = (int[][][])Array.newInstance(Integer.TYPE, new int[]{scoreDimensions[0], 6, scoreDimensions[1]});
      loadScores();
      this.result = 0;
      this.dirty = true;
   }

   /**
    * Only entry[0] is stored, and an entry longer than one element makes the copy throw. The rank
    * starts at 6 and drops by one for each row the score beats. Example: rows 90, 80, 70, 60, 50
    * and score 75 give rank 3, placed at row 2.
    */
   public static int insertScore(int table, int[] entry) {
      scoreDimensions[2] = table;
      int[] copy = new int[1];

      for(int index = 0; index < entry.length; ++index) {
         copy[index] = entry[index];
      }

      int rank;
      // The score must strictly beat row 4; a tie is rejected with -1 and nothing is saved.
      if(copy[0] > scores[table][4][0]) {
         rank = 6;

         for(int row = 4; row >= 0; --row) {
            if(copy[0] > scores[table][row][0]) {
               // Shifts the row reference down one place; the old row 4 lands in row 5, outside
               // the saved range.
               scores[table][row + 1] = scores[table][row];
               --rank;
               if(row == 0) {
                  scores[table][row] = copy;
                  break;
               }
            }

            if(copy[0] <= scores[table][row][0]) {
               scores[table][row + 1] = copy;
               break;
            }
         }

         saveScores();
      } else {
         rank = -1;
      }

      scoreDimensions[4] = rank;
      return scoreDimensions[4];
   }

   /**
    * Zeros rows 0 to 4 of each table, leaving row 5 unchanged, then saves.
    */
   public static void clearScores() {
      for(int table = 0; table < scoreDimensions[0]; ++table) {
         for(int row = 0; row < 5; ++row) {
            for(int column = 0; column < scoreDimensions[1]; scores[table][row][column++] = 0) {
               ;
            }
         }
      }

      saveScores();
   }

   public static String getTitle() {
      return GameScreen2.readString(43);
   }

   /**
    * The loop runs once, giving the top score of the table followed by a space, for example "1200
    * ".
    */
   private static String formatScores(int index) {
      String text = "";

      for(int count = 0; count <= 0; ++count) {
         text = String.valueOf(text) + scores[index][0][0];
         text = String.valueOf(text) + " ";
      }

      return text;
   }

   /**
    * Writes 3 x 5 x 1 = 15 big-endian ints in table, row, column order, which loadScores reads
    * back in the same order. Nothing is written while GameScreen.cheatUnlocked is set, and
    * exceptions are swallowed.
    */
   private static void saveScores() {
      boolean unlocked = GameScreen.cheatUnlocked;

      try {
         if(!unlocked) {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            DataOutputStream dataStream = new DataOutputStream(byteStream);

            for(int table = 0; table < scoreDimensions[0]; ++table) {
               for(int row = 0; row < 5; ++row) {
                  for(int column = 0; column < scoreDimensions[1]; dataStream.writeInt(scores[table][row][column++])) {
                     ;
                  }
               }
            }

            GameScreen2.saveRecord("hs", byteStream.toByteArray());
            dataStream.close();
            byteStream.close();
            return;
         }
      } catch (Exception exception) {
         ;
      }

   }

   /**
    * With no record, the zero-filled arrays stay as they are. A short record makes readInt throw
    * partway, leaving the earlier values loaded and the later ones zero.
    */
   private static void loadScores() {
      try {
         byte[] data = GameScreen2.readRecord("hs");
         if(data != null) {
            ByteArrayInputStream byteStream = new ByteArrayInputStream(data);
            DataInputStream dataStream = new DataInputStream(byteStream);

            for(int table = 0; table < scoreDimensions[0]; ++table) {
               for(int row = 0; row < 5; ++row) {
                  for(int column = 0; column < scoreDimensions[1]; scores[table][row][column++] = dataStream.readInt()) {
                     ;
                  }
               }
            }

            dataStream.close();
            byteStream.close();
            return;
         }
      } catch (Exception exception) {
         ;
      }

   }

   /**
    * Only action 3 with key 5 sets the result. On actions 0 and 1, keys that map to 52 or 54 mark
    * the soft keys for redrawing.
    */
   public final void onKeyEvent(int key, int action) {
      if(action == 3 && key == 5) {
         this.result = 1;
      }

      if(this.menu != null) {
         this.menu.handleKey(key, action);
         if(action == 0 || action == 1) {
            switch(GameScreen2.mapKey(key)) {
            case 52:
            case 54:
               this.dirty = true;
            default:
            }
         }
      }

   }

   public final void onPointerEvent(int action, int x, int y) {
      if(this.menu != null) {
         this.menu.handlePointer(action, x, y);
         this.dirty = true;
      }

      this.dirty = true;
   }

   public final void paint(Graphics g) {
      if(this.menu != null) {
         this.menu.paint(g);
      }

   }

   /**
    * Returns false for commands 1 and 2. Slot 3 becomes 1 for command 1, or whenever there is only
    * one table; with the three tables set up here, any other command sets it to 0.
    */
   public final boolean handleCommand(int command) {
      boolean handled = true;
      this.dirty = true;
      this.scoresChanged = command == 1;
      if(scoreDimensions[0] == 1 || this.scoresChanged) {
         scoreDimensions[3] = 1;
      } else {
         scoreDimensions[3] = 0;
      }

      if(command == 2 || command == 1) {
         handled = false;
      }

      return handled;
   }

   /**
    * The soft keys are redrawn only once per dirty mark. The result is cleared after it is read,
    * so two calls in a row give 1 and then 0.
    */
   public final int getResult(int delta) {
      if(this.dirty) {
         GameScreen2.clearSoftKeys();
         GameScreen2.setSoftKey(5, 0);
         this.dirty = false;
      }

      Platform.dirty = true;
      this.menu.update(delta);
      int previous = this.result;
      this.result = 0;
      return previous;
   }

   /**
    * Can be called again: earlier labels are cleared and the whole menu tree is rebuilt.
    */
   public final void buildMenus() {
      if(labels != null) {
         for(int row = 0; row < labels.length; ++row) {
            for(int column = 0; column < labels[row].length; labels[row][column++] = null) {
               ;
            }
         }

         labels = null;
      }

      // labels[level][0] is the level title; each score line uses labels[level][slot + 1].
      labels = new String[][]{{GameScreen2.readString(38), GameScreen2.readString(52), GameScreen2.readString(53)}, {GameScreen2.readString(39), GameScreen2.readString(54)}};
      this.menu = new MenuNode();
      this.menu.setup(3, levelTitleIds.length, 3);
      MenuNode[] levelMenus = new MenuNode[levelTitleIds.length];
      int[] fontStyles = new int[]{2, 2};
      int scoreIndex = 0;

      for(int level = 0; level < levelTitleIds.length; ++level) {
         levelMenus[level] = new MenuNode();
         levelMenus[level].setup(1, 5, 3);
         levelMenus[level].setTitleIcon(GameScreen2.readString(levelTitleIds[level]), null, 1);

         for(int slot = 0; slot < levelScoreSlots[level].length; ++slot) {
            String label = labels[level][slot + 1];
            // The scoreIndex carries across levels, so each table is shown exactly once.
            levelMenus[level].setItem(slot, 1, String.valueOf(label) + ": " + formatScores(scoreIndex), null, -1);
            ++scoreIndex;
         }

         levelMenus[level].itemFontStyles = fontStyles;
         levelMenus[level].layout(GameScreen2.getWidth(), GameScreen2.getPlayHeight(), false);
         MenuNode root = this.menu;
         MenuNode child = levelMenus[level];
         // Any item already in this slot is cleared before the submenu is attached; the child is
         // never null here, so the type is always set to 7.
         if(root.itemTypes[level] != -1) {
            root.clearItem(level);
         }

         if(child != null) {
            root.itemTypes[level] = 7;
         } else {
            root.itemTypes[level] = -1;
         }

         root.subMenus[level] = child;
      }

      this.menu.selectItem(0);
      this.menu.layout(GameScreen2.getWidth(), GameScreen2.getPlayHeight(), false);
   }
}
