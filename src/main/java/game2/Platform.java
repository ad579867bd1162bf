package game2;

import platform.ui.graphics.Font;
import platform.ui.graphics.Graphics;

/**
 * The controller: the screen and menu state machine that builds GameScreen and drives it through
 * its callbacks. A state below 25 is a menu, whose type is the state; a state from 25 up is a
 * screen that GameScreen paints and updates itself. While a state loads, the state is -1 and the
 * progress bar shows.
 */
public class Platform {
   /** Set before every record-store or archive access. */
   public static boolean busy;
   /** A redraw request, cleared once a frame is drawn. */
   public static boolean dirty;
   /** The controller as the display that the game flushes after a popup layout. */
   public static Platform display;
   /** The controller as the touch state that GameScreen resets and turns active. */
   public static Platform touchState;
   boolean active;

   // Menu item commands of the controller's own. GameScreen.onKey leaves them alone; the lower
   // ones are its commands: 2 more games on the first visit, 3 leaving options, 4/5/6 modes 0/1/2,
   // 7/9 mini-game loaded or to load, 10 resume, 11 restart, 13/21 sound level, 14 new game,
   // 16 continue, 17/18 board to load or loaded, 19 new run, 24/28 language, 29 back from more games.
   private static final int MAIN = 30;
   private static final int PLAY = 31;
   private static final int BOARD = 32;
   private static final int CONTINUE = 33;
   private static final int NEW_GAME = 34;
   private static final int OPTIONS = 35;
   private static final int LANGUAGE = 36;
   private static final int HELP = 37;
   private static final int SCORES = 38;
   private static final int MORE = 39;
   private static final int BUY = 40;
   private static final int EXIT = 41;

   /**
    * The soft-key commands, three ints each: the command, its label's string id and its priority
    * (0 and 1 take the left key, higher ones the right). 0 select, 1 OK, 2 yes, 5 back, 6 exit,
    * 7 no, 9 menu, 12 next, 13 quit, 14 start, 23 retry, 42 place, 43 actions, 44/45 build.
    */
   private static final int[] SOFT_KEYS = {0, 3, 0, 1, 3, 1, 2, 11, 0, 5, 9, 2, 6, 7, 2, 7, 12, 2,
         9, 10, 2, 12, 16, 1, 13, 13, 2, 14, 15, 0, 23, 14, 0, 42, 17, 0, 43, 18, 0, 44, 21, 0,
         45, 21, 0};

   private GameScreen screen;
   int state = -1;
   MenuNode view;
   /** The state being loaded, the command that leads there, and the loading steps. */
   private int target;
   private int command;
   private int step;
   private int steps;
   /** The game screen (33 or 44) that is running, or -1 in the menus. */
   private int game = -1;
   private boolean menusLoaded;

   /**
    * Builds the fonts, the menus' shared arrows, the soft keys and GameScreen, then starts on the
    * first splash screen.
    */
   private void init() {
      display = this;
      touchState = this;
      BitmapFont title = new BitmapFont(null, null, Font.getFont(0, 1, 0), 0, -1);
      BitmapFont text = new BitmapFont(null, null, Font.getFont(0, 0, 0), 0, -1);
      MenuNode.defaultTitleFont = title;
      MenuNode.defaultTextFont = text;
      MenuNode.defaultItemFont = text;
      SpriteCache.initTables();
      MenuNode.scrollUpSource = new Animation2(131078);
      MenuNode.scrollDownSource = new Animation2(131079);
      MenuNode.leftIcon = new Animation2(131080);
      MenuNode.rightIcon = new Animation2(131082);
      MenuNode.topArrowSpace = MenuNode.scrollUpSource.getHeight();
      MenuNode.bottomArrowSpace = MenuNode.scrollDownSource.getHeight();
      MenuNode.leftIconWidth = MenuNode.leftIcon.getWidth();
      MenuNode.rightIconWidth = MenuNode.rightIcon.getWidth();
      cacheSoftKeys();
      BitmapFont red = new BitmapFont(null, null, Font.getFont(0, 0, 0), 0xFF0000, -1);
      BitmapFont light = new BitmapFont(null, null, Font.getFont(0, 1, 0), 0xFFFFFF, 0);
      screen = new GameScreen(this, text, red, light, title);
      decode();
      go(0, 25);
   }

   private static void cacheSoftKeys() {
      for (int i = 0; i < SOFT_KEYS.length; i += 3) {
         GameScreen2.defineCommand(SOFT_KEYS[i], SOFT_KEYS[i + 1], SOFT_KEYS[i + 2]);
      }
   }

   /** Decodes the images that loading has queued. */
   private static void decode() {
      while (SpriteCache.getPendingCount() > 0) {
         SpriteCache.decodeNext();
      }
   }

   /** Runs every loading step of a resource group: 4 splash, 3 forms and menus, 0 main menu. */
   private void loadGroup(int group) {
      for (int i = 0, count = screen.getItemCount(group); i < count; i++) {
         screen.initMenus(group, i);
         decode();
      }
   }

   /**
    * Leaves the state shown for target, reached by command. Going into a game screen drops the main
    * menu's resources, leaving the game for the menus lets it go; the in-game menu (9) keeps it.
    */
   private void go(int command, int target) {
      if (target == 33 || target == 44) {
         if (game == -1) {
            screen.releaseResources(0);
            menusLoaded = false;
         } else if (game != target) {
            screen.handleSuspend(game);
         }
         game = target;
      } else if (game != -1 && target != 9) {
         screen.handleSuspend(game);
         screen.releaseResources(2);
         game = -1;
      }

      if (target == 25) {
         loadGroup(4);
      } else if (target == 0 && !menusLoaded) {
         loadGroup(0);
         menusLoaded = true;
      }

      this.command = command;
      this.target = target;
      state = -1;
      view = null;
      step = 0;
      steps = screen.getProgress(target);
      if (steps == 0) {
         show();
      }
   }

   private void show() {
      state = target;
      GameScreen2.clearSoftKeys();
      view = state < 25 ? buildMenu(state) : null;
      screen.onViewChanged(command, state, view);
      if (view != null) {
         view.reset();
      }
   }

   private MenuNode buildMenu(int type) {
      MenuNode menu;
      switch (type) {
      case 0:
         menu = menu(0, 0, 11, -1, 0, 6);
         item(0, menu, 0, 45, BUY);
         item(0, menu, 1, 8, 2);
         item(0, menu, 2, 4, PLAY);
         item(0, menu, 3, 43, SCORES);
         item(0, menu, 5, 5, OPTIONS);
         item(0, menu, 6, 8, MORE);
         item(0, menu, 8, 6, HELP);
         item(0, menu, 9, 7, EXIT);
         break;
      case 1:
         menu = menu(1, 0, 3, 4, 0, 5);
         item(1, menu, 0, 22, BOARD);
         item(1, menu, 1, 23, 5);
         item(1, menu, 2, 24, 6);
         break;
      case 2:
         menu = menu(2, 0, 2, 22, 0, 5);
         item(2, menu, 0, 25, CONTINUE);
         item(2, menu, 1, 26, NEW_GAME);
         break;
      case 14:
         menu = menu(14, 0, 2, 27, 0, 5);
         item(14, menu, 0, 11, 14);
         item(14, menu, 1, 12, BOARD);
         break;
      case 3:
         menu = menu(3, 0, 5, 5, 0, 5);
         level(3, menu, 1, 21);
         item(3, menu, 4, 29, LANGUAGE);
         break;
      case 6:
         menu = menu(6, 1, 1, 6, -1, 5);
         screen.addSelectableOption(6, menu, 0, 1, GameScreen2.readString(35), null, null, 0);
         break;
      case 7:
      case 8:
         menu = menu(type, 0, 0, 29, 0, type == 8 ? 5 : -1);
         break;
      default:
         menu = menu(9, 0, 8, 30, 0, 5);
         item(9, menu, 0, 31, 10);
         item(9, menu, 1, 32, 11);
         item(9, menu, 2, 33, 19);
         level(9, menu, 4, 13);
         item(9, menu, 7, 34, MAIN);
         break;
      }
      screen.prepareMenu(type, menu, 2);
      GameScreen.centerView(menu);
      return menu;
   }

   /**
    * A menu of the given type and kind (0 list, 1 text) with a title (a string id, or -1 for
    * none) and the commands of its left and right soft keys (-1 for none).
    */
   private MenuNode menu(int type, int kind, int count, int title, int select, int back) {
      MenuNode menu = new MenuNode();
      GameScreen.setupMenu(type, menu, kind, count, kind == 0 ? 3 : 0);
      screen.prepareMenu(type, menu, 0);
      if (title != -1) {
         GameScreen.setItemLabel(menu, GameScreen2.readString(title), null, 1);
      }
      screen.prepareMenu(type, menu, 1);
      GameScreen.setItemValue(menu, select, 0);
      GameScreen.setItemValue(menu, back, 1);
      return menu;
   }

   private void item(int type, MenuNode menu, int index, int label, int command) {
      String text = screen.handleSoftKeyLabel(type, label, index);
      screen.addSelectableOption(type, menu, index, 0, text, null, null, command);
   }

   /** The sound level row: 0 (off) to 5. */
   private void level(int type, MenuNode menu, int index, int command) {
      String text = GameScreen2.readString(28);
      screen.addTextOption(type, menu, index, text, null, null, GameScreen2.getPlayMode(), 5, command);
   }

   /** Runs a menu item's command. */
   private void command(int c) {
      screen.onKey(c);
      switch (c) {
      case 2:
         go(2, 28);
         break;
      case 5:
      case 6:
         go(c, 33);
         break;
      case 10:
         screen.onKey(game == 33 ? 7 : 18);
         go(10, game);
         break;
      case 11:
      case 19:
         screen.onKey(7);
         go(c, 33);
         break;
      case 14:
         screen.onKey(4);
         go(4, 44);
         break;
      case 24:
         go(24, 3);
         break;
      case 28:
         afterLanguage(28);
         break;
      case MAIN:
         go(MAIN, 0);
         break;
      case PLAY:
         go(PLAY, 1);
         break;
      case BOARD:
         // Without a saved game there is nothing to lose, so a new game (as the question's Yes)
         // starts at once.
         if (screen.isNewGame()) {
            command(14);
         } else {
            go(BOARD, 2);
         }
         break;
      case CONTINUE:
         screen.onKey(4);
         screen.onKey(16);
         go(16, 44);
         break;
      case NEW_GAME:
         go(NEW_GAME, 14);
         break;
      case OPTIONS:
         go(OPTIONS, 3);
         break;
      case LANGUAGE:
         go(LANGUAGE, 8);
         break;
      case HELP:
         go(HELP, 6);
         break;
      case SCORES:
         go(SCORES, 27);
         break;
      case MORE:
         go(MORE, 29);
         break;
      case BUY:
         go(BUY, 32);
         break;
      case EXIT:
         AppHost.instance.exit(false);
         break;
      }
   }

   /** A menu's soft key: 6 exits, 5 goes back. */
   private void softKey(int key) {
      if (key == 6) {
         AppHost.instance.exit(false);
         return;
      }

      switch (state) {
      case 3:
         go(3, 0);
         break;
      case 8:
         go(OPTIONS, 3);
         break;
      case 2:
         go(PLAY, 1);
         break;
      case 14:
         go(BOARD, 2);
         break;
      case 9:
         command(10);
         break;
      default:
         go(MAIN, 0);
         break;
      }
   }

   /** After the language: the trial form while the trial is on, else the main menu. */
   private void afterLanguage(int command) {
      loadGroup(3);
      go(command, screen.canPerformAction(46) ? 30 : 0);
   }

   /** Follows what a screen's update returned. */
   private void result(int code) {
      if (code == -2 || code == -3) {
         if (state == 25) {
            go(0, 26);
         } else if (state == 26) {
            screen.releaseResources(4);
            if (screen.canPerformAction(45)) {
               go(0, 7);
            } else {
               afterLanguage(0);
            }
         } else {
            go(state == 28 || state == 29 ? 29 : MAIN, 0);
         }
      } else if (code == 7 || code == 18) {
         go(code, 9);
      } else if (code == 9) {
         screen.onKey(17);
         go(17, 44);
      } else if (code == 17) {
         screen.onKey(9);
         go(9, 33);
      }
   }

   /** One step of the game: loading, or the state's update by the elapsed milliseconds. */
   public void update(int elapsed) {
      if (screen == null) {
         init();
      }

      if (step < steps) {
         // A tenth of the steps per frame, so the bar fills in about ten frames.
         for (int n = steps / 10 + 1; n > 0 && step < steps; n--) {
            screen.handleDataCommand(target, step++);
            decode();
         }
         if (step < steps) {
            return;
         }
         // The state shown runs its first update before it is painted.
         show();
      }

      int code = screen.handleKeyPressed(state, elapsed);
      if (view != null) {
         int[] event = view.update(elapsed);
         if (event != null) {
            // An item carries its command; a soft key on the menu comes as its key.
            if (event[0] == 1) {
               command(event[1]);
            } else {
               softKey(event[1]);
            }
         }
      } else {
         result(code);
      }
   }

   public void onKey(int key, int type) {
      if (view != null) {
         view.handleKey(key, type);
      }
      if (screen != null) {
         screen.handleKeyEvent(state, key, type, 0);
      }
   }

   public void onPointer(int x, int y, int type) {
      if (view != null) {
         view.handlePointer(x, y, type);
      }
      if (screen != null) {
         screen.handlePointerEvent(state, x, y, type, 0);
      }
   }

   /** Paints the state (-1 while loading only hands the graphics on), then its menu or the progress bar. */
   public void paint(Graphics g) {
      screen.paintView(state, g);
      if (state == -1) {
         screen.paintProgressBar(g, step * 100 / steps);
      } else if (view != null) {
         screen.paintOverlay(state, g, view);
      }
   }

   public void afterPaint() {
      dirty = false;
   }

   /** Coming back to the front pauses a running game (requestReturn). */
   public void onShow() {
      screen.setFocused(true);
      screen.requestReturn();
   }

   public void onHide() {
      screen.setFocused(false);
   }

   /** GameScreen's language choice: sets it, then reads the soft-key labels again in it. */
   public void setLanguage(int index) {
      GameScreen2.setLanguage(index);
      cacheSoftKeys();
   }

   /** Drops the keys held down, so a popup just laid out does not take them. */
   public void flush() {
      GameScreen2.releaseHeldKeys(0);
   }

   public void reset() {
      active = false;
   }

   /** Opens the chosen link; false when nothing could open it. */
   public static boolean isLinkValid(String name) {
      MenuBuilder.pendingUrl = name;
      new MenuBuilder().run();
      return MenuBuilder.selectedIndex != -1;
   }
}
