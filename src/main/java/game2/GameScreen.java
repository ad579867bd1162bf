/*
 * Drives the game's menus, splash screens, link screens, score board and play screens through
 * numeric screen and state codes. The constructor loads fonts, a progress sprite, the saved
 * settings record and the saved game data. initMenus and getItemCount build each state's resources
 * step by step, and handleDataCommand runs the loading steps. Input, painting and view changes are
 * routed by state to GameMenu, ScoreBoard, the LoadingScreen forms or the static MenuBuilder link
 * pages. handleKeyPressed runs once per elapsed interval and returns navigation codes. onKey sets
 * the static load flags that getProgress and handleSuspend read, and onViewChanged records the
 * view and state that onKey and handleKeyPressed use.
 */
package game2;

import platform.ui.graphics.Image;
import platform.ui.graphics.Font;
import platform.ui.graphics.Graphics;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

public final class GameScreen {
	// State
	private MenuNode currentView;
	/**
	 * Set by onViewChanged after the music update. handleKeyPressed reads it when a refresh is
	 * requested.
	 */
	private int currentState;
	/**
	 * The command from the latest onViewChanged call. updateMusic checks it against 29 while a
	 * link is open.
	 */
	private int lastCommand;

	// Navigation flags
	private boolean pendingReturn;
	/**
	 * Set when the state-33 view is shown and cleared by states 0, 43, 3 and 9. While it is set,
	 * handleKeyPressed does not mark Platform dirty at its start.
	 */
	private boolean pendingTransition;
	/**
	 * Set by command 13. It makes the next updateMusic call restart its song even when that song
	 * is already previousSong.
	 */
	private static boolean forceSongRestart;
	/**
	 * True after a link screen ends with a valid link (result 1). While it is set, music changes
	 * tied to state or command 29 are skipped.
	 */
	private boolean overlayActive;
	/**
	 * The song id last chosen by updateMusic, or -1 for stopped. Resetting it to -1 makes the next
	 * menu song start again.
	 */
	private int previousSong = -1;
	/**
	 * A one-shot item index selected when a state 0 or 43 view appears. -1 means none.
	 */
	private int queuedSelection = -1;

	// Game data
	private GameMenu gameLogic;
	/**
	 * Read as the first field of the gamedata record, set true by startNewGame and written back
	 * first when the game is saved.
	 */
	private boolean newGame;
	/**
	 * Set by command 16 and by game result 2. releaseResources(2) disposes gameLogic once and
	 * clears it.
	 */
	private boolean needsRestore;
	/**
	 * Makes the next handleKeyPressed call return 0 at once, skipping the pending save, the music
	 * work and the state update for that call.
	 */
	private boolean suppressNextKey;

	// Cheat code detection
	private static final int[] cheatSequence = { '7', '8', '6', '3', '2', '2',
			'4', '3', '2', '8' };
	/**
	 * A ring buffer of the last ten key codes, allocated on the first counted press.
	 */
	private int[] keyHistory;
	/**
	 * Counts stored presses. Taken modulo the sequence length, it is the next slot to write.
	 */
	private int keyHistoryIndex;

	// Animations & sprites
	private Animation2 progressBar;
	/**
	 * Created by steps 0 and 1 of state 4 and drawn centred on screens 25 and 26.
	 */
	private Animation2 firstSplash, secondSplash;
	/**
	 * Built by initMenus(0, 0) and given to main-menu item 1 in addSelectableOption.
	 */
	private BitmapFont selectionFont;
	/**
	 * Wraps a system font. It stays null if construction throws. Menu types 6 and 7 use it in
	 * phase 1 of prepareMenu.
	 */
	private BitmapFont placeholderFont;
	/**
	 * The constructor's selection font, used as selectionFont whenever the bitmap font cannot be
	 * built.
	 */
	private static BitmapFont fallbackFont;
	/**
	 * Cleared again by releaseResources(0), so the next pass through state 0 rebuilds the font.
	 */
	private boolean selectionFontLoaded;

	// Sub-modules
	private ScoreBoard scoreBoard;
	/**
	 * Supplies the forms for screens 30 to 36. A type of 4 means premium mode.
	 */
	private LoadingScreen playerData;
	private Platform platform;

	// Player settings
	private boolean premiumMode = false;
	/**
	 * The result of scoreBoard.handleCommand(2) at construction. It gates step 1 of state 3 and
	 * action 48.
	 */
	private boolean scoreMenusEnabled;
	/**
	 * Stored as the third settings field and set by command 2. It decides whether main-menu item 1
	 * or item 6 is added.
	 */
	private boolean advancedMode;
	/**
	 * True when setting 5, the link list, is present.
	 */
	private boolean hasLinks;
	/**
	 * Set by a confirm key or a pointer button 0 on screens 25 and 26. handleKeyPressed consumes
	 * it to end the splash.
	 */
	private boolean skipSplash;

	// Per-screen resource state
	private int selectedLanguage = -1;
	// Whether entering screen 33 or 44 runs its loading steps (and leaving it releases them)
	private static boolean loadGameScreen;
	private static boolean loadBoardScreen;
	/**
	 * The result of playerData.onKey(2). It gates form building in state 3 and action 46.
	 */
	private boolean extraEnabled;

	// Hint overlay
	private MenuNode hintOverlay;
	private int messageTimer;

	/**
	 * Order matters here. gameLogic must exist before loadGameData restores into it, and the
	 * language chosen from settings is applied to the platform before the play mode is read.
	 */
	public GameScreen(Platform platform, BitmapFont menu, BitmapFont selection,
			BitmapFont light, BitmapFont dark) {
		this.platform = platform;

		NumberRenderer.initTables();
		NumberRenderer.initWaveTable();

		// These static flags outlive instances, so each new screen starts with no cheat, save or
		// refresh pending.
		saveRequested = false;
		cheatUnlocked = false;
		refreshRequested = false;

		gameLogic = new GameMenu(this, light, dark);
		progressBar = new Animation2(SpriteCache.loadSprite(131379, true));
		font = menu;
		fallbackFont = selection;

		hasLinks = GameScreen2.getString(5) != null;
		scoreBoard = GameScreen2.createScoreBoard();
		// Command 2 is asked once, and the answer is cached for all score-menu checks.
		scoreMenusEnabled = scoreBoard.handleCommand(2);

		playerData = GameScreen2.getSettings();
		premiumMode = playerData.getType() == 4;
		extraEnabled = playerData.onKey(2);

		try {
			// If the system font cannot be wrapped, the exception is ignored and placeholderFont
			// stays null.
			placeholderFont = new BitmapFont(null, null,
					Font.getFont(32, 0, 8), 0, 0xFFFFFFFF);
		} catch (Exception ex) {
		}

		// Both load flags start false. Only onKey commands 4, 5, 6, 9 and 17 set them, so nothing
		// loads before a game is chosen.
		loadBoardScreen = false;
		loadGameScreen = false;

		// loadGameData either restores the saved game or calls startNewGame, which writes an empty
		// gamedata record.
		needsRestore = false;
		loadGameData();

		previousSong = -1;

		// selectedLanguage stays -1 (no language chosen) unless setting 7 exists or there is only
		// one language. A saved settings record overrides both cases.
		if (GameScreen2.getString(7) != null) {
			selectedLanguage = GameScreen2.getLanguage();
		} else if (GameScreen2.getLanguages().length == 1) {
			selectedLanguage = 0;
		}

		DataStream stream = GameScreen2.loadStream("settings");
		if (stream != null) {
			try {
				// The settings record is a language byte, a play-mode byte and the advancedMode
				// flag, in the same order saveSettings writes them. An unset language of -1 is
				// written as a byte and read back as 255, which falls out of range and becomes 0.
				selectedLanguage = stream.readUnsignedByte();
				if (selectedLanguage < 0
						|| selectedLanguage >= GameScreen2.getLanguages().length) {
					selectedLanguage = 0;
				}
				this.platform.setLanguage(selectedLanguage);
				GameScreen2.setPlayMode(stream.readUnsignedByte());
				advancedMode = stream.readBoolean();
			} catch (Exception ex) {
			}
		}
	}

	/**
	 * For menu types 7 and 8 the passed count is ignored. The menu gets one item per language row,
	 * labelled with that row's column 0. Type 7 uses item flags 28 and type 8 uses 24.
	 */
	public static void setupMenu(int menuType, MenuNode menu, int id, int count,
			int flags) {
		if (menuType == 7 || menuType == 8) {
			String[][] table = GameScreen2.getLanguages();
			menu.setup(id, table.length, flags);
			int itemFlags = menuType == 7 ? 28 : 24;
			for (int i = 0; i < table.length; i++) {
				menu.setItem(i, 0, table[i][0], null, itemFlags);
			}
			return;
		}
		menu.setup(id, count, flags);
	}

	/**
	 * getItemCount gives the number of steps for each state. Each step index selects one piece of
	 * work, so loading can be spread across calls.
	 */
	public void initMenus(int state, int index) {
		switch (state) {
		case 0:
			if (index == 0) {
				// The font is loaded once. selectionFontLoaded is set even on failure, so
				// fallbackFont is kept and the load is not retried.
				if (index == 0 && !selectionFontLoaded) {
					selectionFont = fallbackFont;
					try {
						Canvas frame = SpriteCache.loadFrame(131077);
						selectionFont = new BitmapFont(frame,
								GameScreen2.readEntry(65540),
								null, 16711680, 0);
					} catch (Exception ex) {
					}
					selectionFontLoaded = true;
				}
			} else {
				// Steps after 0 pass index - 1, so step 1 passes 0.
				IconCache.preloadPage(1, index - 1);
			}
			break;
		case 4:
			if (index == 0) {
				firstSplash = new Animation2(131081);
				firstSplash.play(0, 1, true);
			} else if (index == 1) {
				secondSplash = new Animation2(196630);
				secondSplash.play(0, 1, true);
			} else if (index != 2) {
				IconCache.preloadPage(0, index - 2);
			}
			break;
		case 3:
			// Steps 0 to 3 match the count of 4 that getItemCount returns for state 3. Step 2 does
			// nothing.
			switch (index) {
			case 0:
				if (extraEnabled) {
					playerData.buildForms();
				}
				break;
			case 1:
				if (scoreMenusEnabled) {
					scoreBoard.buildMenus();
				}
				break;
			case 2:
				break;
			case 3:
				GameMenu.createOverlay();
				break;
			}
			break;
		}
	}

	public int getItemCount(int state) {
		switch (state) {
		case 0:
			// While the font is not yet loaded, one extra step is counted for step 0's load.
			return !selectionFontLoaded ? (IconCache.pageCount(1) + 1)
					: IconCache.pageCount(1);
		case 4:
			// Index 0 builds the first splash and index 1 the second. Index 2 does nothing,
			// and indexes 3 to 19 preload pages 1 to 17.
			return 20;
		case 3:
			return 4;
		default:
			return 0;
		}
	}

	/**
	 * Runs a loading step or a setting action for a command. Commands 44 and 40 step the board
	 * load and 33 steps the play load. For 27 and 32, param 1 rebuilds the menus or forms.
	 */
	public void handleDataCommand(int command, int param) {
		switch (command) {
		case 27:
			if (param == 1) {
				scoreBoard.handleCommand(0);
				scoreBoard.buildMenus();
			}
			break;
		case 32:
			if (param == 1) {
				playerData.onKey(4);
				playerData.buildForms();
			}
			break;
		case 44:
			gameLogic.loadBoardStep(param);
			break;
		case 28:
		case 29:
			if (param == 1) {
				// Resource 65549 holds a layout count byte, then four ints per layout. They are
				// stored transposed, so itemIndices[n][m] is value n of layout m. With a count of
				// 2, eight ints are read in the order m0n0, m0n1, m0n2, m0n3, m1n0 and so on.
				ByteArrayInputStream bis = new ByteArrayInputStream(
						GameScreen2.readResource(65549));
				DataInputStream dis = new DataInputStream(bis);
				try {
					byte layoutCount = dis.readByte();
					MenuBuilder.itemIndices = new int[4][layoutCount];
					for (int m = 0; m < layoutCount; m++) {
						for (int n = 0; n < 4; n++) {
							MenuBuilder.itemIndices[n][m] = dis.readInt();
						}
					}
					dis.close();
					bis.close();
				} catch (IOException e) {
				}
				GameScreen2.defineCommand(34, 134, 0);

				// Builds the link list from the "!.!"-separated setting
				String url = GameScreen2.getString(5);
				String[] urls;
				if (url != null) {
					// Counts segments by jumping from separator to separator, with pos += 3
					// stepping over each one. For "a!.!b", pos goes 0, then 1, then 4, and indexOf
					// then fails, so count is 2. A trailing separator adds no segment, because pos
					// then reaches the string's length.
					int count = 0;
					for (int pos = 0; pos < url.length(); pos += 3) {
						++count;
						pos = url.indexOf("!.!", pos);
						if (pos == -1) {
							break;
						}
					}
					urls = new String[count];
					String langParam = GameScreen2.readString(135);
					int pos = 0;
					// Each pass takes the text up to the next separator. An empty segment, as in
					// "!.!b" where the first separator starts at 0, becomes "nolink".
					for (int i = 0; i < count; i++) {
						int endPos = url.indexOf("!.!", pos);
						if (endPos == -1) {
							endPos = url.length();
						}
						if (pos < endPos) {
							String urlPart = url.substring(pos, endPos);
							if ("none".equals(urlPart)) {
								urls[i] = null;
							} else if ("nolink".equals(urlPart)) {
								urls[i] = "nolink";
							} else {
								// Missing query parameters are appended. Each check is a plain
								// substring search, and the language check looks for "lng" without
								// "=".
								if (urlPart.indexOf("aid=") == -1) {
									urlPart += "&aid=4";
								}
								if (urlPart.indexOf("clk=") == -1) {
									urlPart += "&clk=0";
								}
								if (urlPart.indexOf("car=") == -1) {
									urlPart += "&car="
											+ GameScreen2.getString(2);
								}
								if (urlPart.indexOf("lng") == -1) {
									urlPart += "&lng=" + langParam;
								}
								urls[i] = urlPart;
							}
						} else {
							urls[i] = "nolink";
						}
						// A non-empty app property overrides the parsed entry. If it is "none" or
						// equals setting 25, the entry becomes null.
						String propertyLink = GameScreen2.getAppProperty("DCHOC-GMG-"
								+ i);
						if (propertyLink != null
								&& !propertyLink.equals("")) {
							propertyLink = propertyLink.trim();
							if (propertyLink.equals("none")
									|| propertyLink.equals(GameScreen2
											.getString(25))) {
								propertyLink = null;
							}
							urls[i] = propertyLink;
						}
						// Moves past the three-character separator to the start of the next
						// segment.
						pos = endPos + 3;
					}
				} else {
					// Without setting 5 there is a single "none" entry.
					urls = new String[] { "none" };
				}
				// The four layout rows are passed in the order 1, 3, 0, 2.
				MenuBuilder.buildMenus(MenuBuilder.itemIndices[1],
						MenuBuilder.itemIndices[3], MenuBuilder.itemIndices[0],
						MenuBuilder.itemIndices[2], urls);
			} else if (param == 2) {
				// Param 2 only persists the current settings record.
				saveSettings();
			}
			break;
		case 40:
			gameLogic.loadBoardStep(param);
			break;
		case 33:
			gameLogic.loadPlayStep(param);
			break;
		}
	}

	/**
	 * Views with style 4 or 5 are sized and centred by centerView, and paintOverlay clears the
	 * screen behind them to white instead of painting the background.
	 */
	private static boolean usesCenteredLayout(MenuNode m) {
		return m.style == 4 || m.style == 5;
	}

	/**
	 * Gaining focus stops the music and resets previousSong, so the next updateMusic call starts a
	 * song again. Losing focus resets the touch state.
	 */
	public void setFocused(boolean focused) {
		if (focused) {
			GameScreen2.stopCurrent();
			previousSong = -1;
		} else {
			Platform.touchState.reset();
		}
	}

	/**
	 * Screens 33 and 44 report loading steps only when their load flag is set. Otherwise 0 means
	 * no steps to run. The menu and link screens always report 100.
	 */
	public int getProgress(int state) {
		switch (state) {
		case 33:
			return loadGameScreen ? gameLogic.getPlayLoadSteps() : 0;
		case 28:
		case 29:
		case 32:
		case 27:
			return 100;
		case 40:
			return 100;
		case 44:
			return loadBoardScreen ? gameLogic.getBoardLoadSteps() : 0;
		default:
			return 0;
		}
	}

	public boolean isNewGame() {
		return newGame;
	}

	/**
	 * Reports whether an action is available. Action 58 needs mode 0 and a game state from 5 to 41
	 * inclusive, and action 45 is available only while no language is chosen.
	 */
	public boolean canPerformAction(int action) {
		switch (action) {
		case 50:
			return playerData.onKey(5);
		case 49:
			return playerData.onKey(3);
		case 48:
			return scoreMenusEnabled;
		case 46:
			return extraEnabled;
		case 45:
			return selectedLanguage == -1;
		case 55:
		case 56:
			return false;
		case 54:
		case 52:
		case 51:
			return false;
		case 58:
			if (GameMenu.getMode() == 0) {
				int gameState = gameLogic.getState();
				return gameState >= 5 && gameState <= 41;
			}
			return false;
		case 57:
			return GameMenu.getMode() == 0;
		case 53:
			return true;
		case 47:
			return true;
		default:
			return false;
		}
	}

	public void clearNewGame() {
		newGame = false;
	}

	public void suppressInput() {
		suppressNextKey = true;
	}

	/**
	 * Falls back to a white fill of the play area when GameMenu.drawOverlay returns false.
	 */
	private static void paintBackground(Graphics g) {
		if (!GameMenu.drawOverlay(g)) {
			Sprite renderer = GameScreen2.getRenderer();
			renderer.setColor(16777215);
			renderer.fillRect(0, 0, GameScreen2.getWidth(),
					GameScreen2.getPlayHeight());
		}
	}

	/**
	 * alpha is on a 0 to 400 scale and maps to 0 to 255. For example, 400 gives 255 and 200 gives
	 * 127. The area is filled in tiles of a quarter size plus the remainder. A width of 130 gives
	 * tiles 34 wide at 0, 34, 68 and 102, and the clip trims the overflow. The colour is left
	 * opaque afterwards.
	 */
	private static void fillFade(int rgb, int alpha) {
		int screenW = GameScreen2.getWidth();
		int screenH = GameScreen2.getPlayHeight();
		Sprite renderer = GameScreen2.getRenderer();
		renderer.setClip(0, 0, screenW, screenH);
		renderer.setArgbColor(((alpha * 255 / 400) << 24) | (rgb & 16777215));
		int blockW = (screenW >> 2) + (screenW % (screenW >> 2));
		int blockH = (screenH >> 2) + (screenH % (screenH >> 2));
		for (int y = 0; y < screenH; y += blockH) {
			for (int x = 0; x < screenW; x += blockW) {
				renderer.fillRect(x, y, blockW, blockH);
			}
		}
		renderer.setArgbColor((255 << 24) | (rgb & 16777215));
	}

	/**
	 * States 6, 7, 25 and 26 are reported as non-interactive. Every other state is interactive.
	 */
	public static boolean isInteractiveState(int state) {
		switch (state) {
		case 6:
		case 7:
		case 25:
		case 26:
			return false;
		default:
			return true;
		}
	}

	/**
	 * State 0 also clears selectionFontLoaded, so initMenus rebuilds the font the next time the
	 * state is entered.
	 */
	public void releaseResources(int state) {
		switch (state) {
		case 0:
			selectionFont = null;
			selectionFontLoaded = false;
			IconCache.releasePage(1);
			break;
		case 2:
			if (needsRestore) {
				needsRestore = false;
				gameLogic.dispose();
			}
			break;
		case 4:
			// firstSplash is released without a null check, so step 0 of state 4 must have run.
			firstSplash.release();
			firstSplash = null;
			if (secondSplash != null) {
				secondSplash.release();
				secondSplash = null;
			}
			IconCache.releasePage(0);
			break;
		}
	}

	/**
	 * Board and play resources are released only when their load flag is set, and play resources
	 * only in mode 0.
	 */
	public void handleSuspend(int state) {
		switch (state) {
		case 44:
			if (loadBoardScreen) {
				gameLogic.clearLabels();
				IconCache.releasePage(2);
			}
			break;
		case 33:
			if (loadGameScreen && GameMenu.getMode() == 0) {
				gameLogic.release();
				IconCache.releasePage(3);
			}
			break;
		}
	}

	/**
	 * Decides whether addSelectableOption, addTextOption or addMultiOption adds an item. Any menu
	 * and index pair not listed is enabled. Main-menu items 1 and 6 are alternatives chosen by
	 * advancedMode.
	 */
	private boolean isActionEnabled(int menuType, int menuIndex) {
		switch (menuType) {
		case 0:
			switch (menuIndex) {
			case 0:
				return playerData.getTitle() != null;
			case 1:
				return hasLinks && !advancedMode;
			case 3:
				return ScoreBoard.getTitle() != null;
			case 7:
			case 10:
			case 4:
				return false;
			case 6:
				return hasLinks && advancedMode;
			}
			break;
		case 3:
			switch (menuIndex) {
			case 0:
				return false;
			case 1:
				return true;
			case 2:
				return false;
			case 4:
				return GameScreen2.getLanguages().length > 1;
			case 3:
				return false;
			}
			break;
		case 14:
			switch (menuIndex) {
			case 0:
				return true;
			}
			break;
		case 1:
			switch (menuIndex) {
			case 0:
				return true;
			}
			break;
		case 9:
			switch (menuIndex) {
			case 3:
				return false;
			case 4:
				return true;
			case 5:
			case 6:
				return false;
			case 1:
				return GameMenu.getMode() == 1 || GameMenu.getMode() == 2;
			case 2:
				return GameMenu.getMode() == 1;
			}
		}
		return true;
	}

	public void handleKeyEvent(int screen, int screenKey, int direction, int panel) {
		boolean confirmPressed = false;
		// A press of key code 53, the character '5', or a direction-3 event whose key has priority
		// 0 counts as confirm.
		int keyCode = GameScreen2.mapKey(screenKey);
		if ((direction == 0 && keyCode == 53)
				|| (direction == 3 && GameScreen2.getPriority(screenKey) == 0)) {
			confirmPressed = true;
		}

		switch (screen) {
		case 28:
		case 29:
			if (MenuBuilder.shownMenu != null) {
				if (MenuBuilder.linkPages != null) {
					// Page arrows react only to presses, because key stays 0 for other directions.
					// '4' and '6' wrap, so with three pages '4' moves index 0 to 2.
					int key = 0;
					if (direction == 0) {
						key = GameScreen2.mapKey(screenKey);
					}
					if (MenuBuilder.shownPage >= 0) {
						if (key == '4') {
							MenuBuilder.selectedIndex--;
							if (MenuBuilder.selectedIndex < 0) {
								MenuBuilder.selectedIndex = MenuBuilder.linkPages.length - 1;
							}
						} else if (key == '6') {
							MenuBuilder.selectedIndex++;
							if (MenuBuilder.selectedIndex > MenuBuilder.linkPages.length - 1) {
								MenuBuilder.selectedIndex = 0;
							}
						}
					}
				}
				// The key is passed on to the shown menu even after an arrow changed the page.
				MenuBuilder.shownMenu.handleKey(screenKey, direction);
			}
			break;
		case 0:
			// Only key presses (direction 0) count, and only when setting 16 is
			// present.
			if (direction == 0 && GameScreen2.getString(16) != null) {
				if (keyHistory == null) {
					keyHistory = new int[cheatSequence.length];
				}
				keyHistory[keyHistoryIndex % cheatSequence.length] = keyCode;

				boolean mismatch = false;
				// Checks from the oldest slot, (index + 1) mod 10, onward. After the tenth press,
				// index 9 has just written slot 9, so slots 0 to 9 are compared in order. Unfilled
				// slots hold 0, which never matches the sequence.
				for (int i = 0; i < cheatSequence.length && !mismatch; i++) {
					if (keyHistory[(keyHistoryIndex + 1 + i)
							% cheatSequence.length] != cheatSequence[i]) {
						mismatch = true;
					}
				}
				if (!mismatch) {
					cheatUnlocked = true;
					// The hint box is three quarters of the width and of the play height minus the
					// bar, and it is centred. A width of 240 gives rectW 180 and rectX 30.
					int rectW = GameScreen2.getWidth()
							- (GameScreen2.getWidth() >> 2);
					int rectH = GameScreen2.getPlayHeight()
							- (GameScreen2.getPlayHeight() >> 2)
							- GameScreen2.getBarHeight();
					int rectX = (GameScreen2.getWidth() - rectW) >> 1;
					int rectY = (GameScreen2.getPlayHeight() - rectH) >> 1;
					// handleKeyPressed counts this down by its elapsed argument and disposes the
					// overlay once it reaches zero or less.
					messageTimer = 2000;
					hintOverlay = new MenuNode();
					hintOverlay.setup(1, 1, 3);
					hintOverlay.setItem(0, 1, GameScreen2.readString(20),
							(Image[]) null, -1);
					hintOverlay.keyState[0] = 1;
					hintOverlay.setStyle(4);
					hintOverlay.setBounds(rectX, rectY, rectW, rectH);
				}
				keyHistoryIndex++;
			}
			break;
		case 33:
		case 38:
		case 39:
		case 40:
		case 44:
			if (panel == 0) {
				gameLogic.handleKeyEvent(screenKey, direction);
			}
			break;
		case 30:
		case 31:
		case 32:
		case 35:
		case 36:
			if (playerData.hasLink && !playerData.finished
					&& playerData.currentForm != null) {
				playerData.currentForm.handleKey(screenKey, direction);
			}
			break;
		case 25:
			if (confirmPressed) {
				skipSplash = true;
			}
			break;
		case 26:
			if (confirmPressed) {
				skipSplash = true;
			}
			break;
		case 27:
		case 34:
		case 37:
			scoreBoard.onKeyEvent(screenKey, direction);
			break;
		case 7:
			// After a '2' or '8' press, the title is set from column 1 of the language row at the
			// view's current selectedIndex.
			if (direction == 0 && (keyCode == '2' || keyCode == '8')) {
				int item = currentView.selectedIndex;
				GameScreen2.setTitle(GameScreen2.getLanguages()[item][1]);
			}
			break;
		}
	}

	public void handlePointerEvent(int type, int x, int y, int button, int panel) {
		switch (type) {
		case 28:
		case 29:
			if (MenuBuilder.shownMenu != null) {
				boolean arrowHandled = false;
				// Taps count as arrows only inside a band as tall as the arrow and centred
				// vertically. A play height of 200 with a 20-pixel arrow gives y from 90 to 110.
				// Each side zone is the arrow width plus 5 pixels from the edge.
				if (button == 0
						&& MenuBuilder.shownPage != -1
						&& MenuBuilder.linkUrls.length > 1
						&& y >= ((GameScreen2.getPlayHeight() - MenuBuilder.leftArrow.getHeight()) >> 1)
						&& y <= ((GameScreen2.getPlayHeight() + MenuBuilder.leftArrow.getHeight()) >> 1)) {
					if (x <= MenuBuilder.leftArrow.getWidth() + 5) {
						arrowHandled = true;
						MenuBuilder.selectedIndex--;
						if (MenuBuilder.selectedIndex < 0) {
							MenuBuilder.selectedIndex = MenuBuilder.linkPages.length - 1;
						}
					} else if (x >= GameScreen2.getWidth()
							- MenuBuilder.rightArrow.getWidth() - 5) {
						arrowHandled = true;
						MenuBuilder.selectedIndex++;
						if (MenuBuilder.selectedIndex > MenuBuilder.linkPages.length - 1) {
							MenuBuilder.selectedIndex = 0;
						}
					}
				}
				// Taps in an arrow zone only change the page. All other taps go to the shown menu.
				if (!arrowHandled) {
					MenuBuilder.shownMenu.handlePointer(x, y, button);
				}
			}
			break;
		case 33:
		case 44:
			if (panel == 0) {
				gameLogic.handlePointerEvent(x, y, button);
			}
			break;
		case 30:
		case 31:
		case 32:
		case 35:
		case 36:
			if (playerData.hasLink && !playerData.finished
					&& playerData.currentForm != null) {
				playerData.currentForm.handlePointer(x, y, button);
			}
			break;
		case 25:
			if (button == 0) {
				skipSplash = true;
			}
			break;
		case 26:
			if (button == 0) {
				skipSplash = true;
			}
			break;
		case 27:
		case 34:
		case 37:
			scoreBoard.onPointerEvent(x, y, button);
			break;
		case 7:
			if (button == 0) {
				int item = currentView.selectedIndex;
				GameScreen2.setTitle(GameScreen2.getLanguages()[item][1]);
			}
			break;
		}
	}

	/**
	 * Returns the soft-key label, or null for a missing or empty string. On menu 2, premium mode
	 * swaps the direction-0 key to string 19. Menu 0 returns the form or score-board titles
	 * directly.
	 */
	public String handleSoftKeyLabel(int menuType, int screenKey, int direction) {
		if (menuType == 2) {
			if (direction == 0 && premiumMode) {
				screenKey = 19;
			}
		} else if (menuType == 0) {
			if (direction == 0) {
				return playerData.getTitle();
			}
			if (direction == 3) {
				return ScoreBoard.getTitle();
			}
		}
		String label = GameScreen2.readString(screenKey);
		if (label != null && label.length() == 0) {
			label = null;
		}
		return label;
	}

	/**
	 * Records the new view and state after adjusting the transition flag, restoring a selection,
	 * saving on command 3 and updating the music.
	 */
	public void onViewChanged(int command, int state, MenuNode view) {
		switch (state) {
		case 33:
			pendingTransition = true;
			break;
		case 0:
		case 43:
			pendingTransition = false;
			if (command == 29) {
				view.selectItem(6);
			} else {
				if (queuedSelection != -1) {
					view.selectItem(queuedSelection);
					queuedSelection = -1;
				}
			}
			break;
		case 3:
		case 9:
			pendingTransition = false;
			break;
		case 41:
			Platform.touchState.active = true;
			break;
		}
		if (command == 3) {
			saveSettings();
		}
		lastCommand = command;
		// updateMusic gets the new state directly because currentState is updated only
		// afterwards.
		if (!overlayActive || command != 29) {
			updateMusic(state);
		}
		currentView = view;
		currentState = state;
	}

	/**
	 * Splash screens fill white and draw their animation centred. Link screens draw the failure or
	 * no-link menu when shownPage is negative. Otherwise they shift the page right by the arrow
	 * width when there is more than one link.
	 */
	public void paintView(int screen, Graphics g) {
		Sprite renderer = GameScreen2.getRenderer();
		renderer.setGraphics(g);

		switch (screen) {
		case 25:
			renderer.setColor(16777215);
			renderer.fillRect(0, 0, GameScreen2.getWidth(),
					GameScreen2.getPlayHeight());
			firstSplash.drawAt(GameScreen2.getWidth() >> 1,
					GameScreen2.getPlayHeight() >> 1);
			break;
		case 26:
			renderer.setColor(16777215);
			renderer.fillRect(0, 0, GameScreen2.getWidth(),
					GameScreen2.getPlayHeight());
			secondSplash.drawAt(GameScreen2.getWidth() >> 1,
					GameScreen2.getPlayHeight() >> 1);
			break;
		case 34:
		case 37:
		case 27:
			paintBackground(g);
			scoreBoard.paint(g);
			break;
		case 29:
		case 28:
			paintBackground(g);
			if (MenuBuilder.shownPage < 0) {
				if (MenuBuilder.shownPage == -1) {
					MenuBuilder.linkFailedMenu.paintAt(g, 0, 0);
				}
				if (MenuBuilder.shownPage == -2) {
					MenuBuilder.noLinkMenu.paintAt(g, 0, 0);
				}
			} else if (MenuBuilder.shownMenu != null) {
				int arrowW = 0;
				if (MenuBuilder.linkCount > 1) {
					arrowW = MenuBuilder.rightArrow.getWidth() + 5;
				}
				MenuBuilder.shownMenu.paintAt(g, arrowW, 0);
				if (MenuBuilder.shownPage >= 0 && MenuBuilder.linkCount > 1) {
					// The arrows shift by 0 to 4 pixels, stepping every 120 units of accumulated
					// arrowTime.
					int off = MenuBuilder.arrowTime / 120 % 5;
					g.drawImage(MenuBuilder.leftArrow, 5 - off,
							GameScreen2.getPlayHeight() / 2, 6);
					g.drawImage(MenuBuilder.rightArrow,
							GameScreen2.getWidth() - 5 + off,
							GameScreen2.getPlayHeight() / 2, 10);
				}
			}
			break;
		case 32:
		case 35:
		case 36:
		case 42:
		case 43:
		case 30:
		case 31:
			paintBackground(g);
			if (playerData.hasLink && playerData.currentForm != null) {
				playerData.currentForm.paintAt(g, 0, 0);
			}
			break;
		case 33:
		case 44:
			gameLogic.drawMenu(g);
			break;
		case 40:
		case 38:
		case 39:
		case 41:
			renderer.setColor(0);
			renderer.fillRect(0, 0, GameScreen2.getWidth(),
					GameScreen2.getPlayHeight());
			break;
		}
	}

	/**
	 * The hint overlay is painted only on state 0, above the view.
	 */
	public void paintOverlay(int state, Graphics g, MenuNode view) {
		if (usesCenteredLayout(view)) {
			Sprite renderer = GameScreen2.getRenderer();
			renderer.setColor(16777215);
			renderer.fillRect(0, 0, GameScreen2.getWidth(),
					GameScreen2.getPlayHeight());
		} else {
			paintBackground(g);
		}
		view.paint(g);
		if (state == 0 && hintOverlay != null) {
			hintOverlay.paint(g);
		}
	}

	/**
	 * Phase 1 sets placeholder fonts on menu types 6 and 7. Phase 2 copies the play mode into
	 * choice slot 1 for type 3 or slot 4 for type 9, the same slots onKey reads back.
	 */
	public void prepareMenu(int menuType, MenuNode menu, int phase) {
		if (phase != 0) {
			if (phase == 1) {
				switch (menuType) {
				case 6:
					menu.setFonts(null, placeholderFont, placeholderFont);
					break;
				case 7:
					menu.setFonts(null, placeholderFont, placeholderFont);
					break;
				default:
					break;
				}
			} else if (phase == 2) {
				int playMode = GameScreen2.getPlayMode();
				switch (menuType) {
				case 3:
					menu.choiceValues[1] = playMode;
					break;
				case 9:
					menu.choiceValues[4] = playMode;
					break;
				default:
					break;
				}
			}
		}
	}

	public static void setViewMode(MenuNode view, int mode) {
		view.setStyle(mode);
	}

	public static void setItemLabel(MenuNode menu, String text, Image titleImage,
			int layout) {
		// When an image is given, the text is dropped. setItemLabelImage does the same for an
		// icon.
		if (titleImage != null) {
			text = null;
		}
		menu.setTitle(text, titleImage, layout);
	}

	public static void setItemLabelImage(MenuNode menu, String text, Animation2 icon,
			int layout) {
		if (icon != null) {
			text = null;
		}
		menu.setTitleIcon(text, icon, layout);
	}

	public static void setItemValue(MenuNode menu, int value, int index) {
		menu.keyState[index] = value;
	}

	/**
	 * Style 4 and 5 menus get their minimum width and a height that fits above the bar, and are
	 * centred. A width of 240 with a minimum of 160 gives x 40. Other menus cover the whole play
	 * area.
	 */
	public static void centerView(MenuNode menu) {
		int x = 0;
		int y = 0;
		int width = GameScreen2.getWidth();
		int height = GameScreen2.getPlayHeight();
		if (usesCenteredLayout(menu)) {
			width = menu.getMinWidth(GameScreen2.getWidth());
			height = menu.getHeightFor(width, GameScreen2.getPlayHeight()
					- GameScreen2.getBarHeight());
			x = (GameScreen2.getWidth() - width) >> 1;
			y = (GameScreen2.getPlayHeight()
					- GameScreen2.getBarHeight() - height) >> 1;
		}
		menu.setBounds(x, y, width, height);
	}

	/**
	 * Mode 0 (command 4) arms both the board and play loads. Modes 1 and 2 arm only the play load.
	 * Commands 7, 9, 17 and 18 set or clear single load flags.
	 */
	public final void onKey(int command) {
		switch (command) {
		case 4:
			GameMenu.setMode(0);
			gameLogic.clearBoardLoaded();
			gameLogic.requestReset();
			loadBoardScreen = true;
			loadGameScreen = true;
			break;
		case 5:
			GameMenu.setMode(1);
			GameMenu.resetSubMode();
			gameLogic.requestReset();
			loadGameScreen = true;
			break;
		case 6:
			GameMenu.setMode(2);
			GameMenu.resetSubMode();
			gameLogic.requestReset();
			loadGameScreen = true;
			break;
		case 7:
			loadGameScreen = false;
			break;
		case 9:
			loadGameScreen = true;
			break;
		case 19:
			GameMenu.clearSavedRun();
			gameLogic.restartView();
			gameLogic.requestReset();
			break;
		case 17:
			loadBoardScreen = true;
			break;
		case 18:
			loadBoardScreen = false;
			break;
		case 11:
			gameLogic.restartView();
			gameLogic.requestReset();
			break;
		case 15:
		case 23:
		case 14:
		case 22:
		case 25:
			startNewGame();
			break;
		case 16:
			// In mode 0 the saved game is reloaded at once. In mode 1 the save is deferred to the
			// next handleKeyPressed.
			needsRestore = true;
			if (GameMenu.getMode() == 0) {
				gameLogic.cancelPendingSave();
				loadGameData();
			} else if (GameMenu.getMode() == 1) {
				saveRequested = true;
			}
			break;
		case 10:
			gameLogic.resetLayout();
			break;
		case 12:
		case 20:
		case 21:
		case 13:
			// Command 21 reads choice slot 1 and the others read slot 4. Command 13 also forces
			// the current song to restart on the next tick.
			int choice = command == 21 ? 1 : 4;
			GameScreen2.setPlayMode(currentView.choiceValues[choice]);
			GameScreen2.playSong(65544, 1);
			if (command == 13) {
				refreshRequested = true;
				forceSongRestart = true;
			}
			saveSettings();
			break;
		case 27:
			setSoundMode(false);
			break;
		case 26:
			setSoundMode(true);
			break;
		case 24:
			selectedLanguage = currentView.selectedIndex;
			// Persists only when the choice differs from the current language. Command 28 always
			// applies and saves.
			if (selectedLanguage != GameScreen2.getLanguage()) {
				platform.setLanguage(selectedLanguage);
				saveSettings();
			}
			break;
		case 28:
			selectedLanguage = currentView.selectedIndex;
			platform.setLanguage(selectedLanguage);
			saveSettings();
			break;
		case 2:
			advancedMode = true;
			break;
		}

	}

	/**
	 * Runs once per interval and returns -1 to stay on the current screen, or a navigation code.
	 * The steps run in this order: the dirty mark, the suppression check, the pending save, the
	 * pending return, the music refresh, the per-state update and the hint timer.
	 */
	public final int handleKeyPressed(int state, int elapsed) {
		if (!pendingTransition) {
			Platform.dirty = true;
		}
		if (suppressNextKey) {
			suppressNextKey = false;
			return 0;
		}
		if (saveRequested) {
			// Premium settings (type 4) or an unlocked cheat skip the save. The record holds
			// newGame, then the SettingsStore data, then the game state, which is the order
			// loadGameData reads back.
			if (GameScreen2.getSettings().getType() != 4 && !cheatUnlocked) {
				DataStream buffer = DataStream.createWriter();
				buffer.writeBoolean(newGame);
				DataStream saveStream = SettingsStore.getInstance()
						.save(buffer);
				GameScreen2.saveStream("gamedata",
						gameLogic.saveState(saveStream), 0);
			}
			saveRequested = false;
		}

		if (pendingReturn) {
			pendingReturn = false;
			// The return codes 7 and 18 are the same numbers onKey uses to clear loadGameScreen
			// and loadBoardScreen.
			if (state == 33) {
				return 7;
			}
			if (state == 44) {
				return 18;
			}
			updateMusic(state);
		}

		if (refreshRequested) {
			updateMusic(currentState);
			refreshRequested = false;
		}

		int linkResult;
		MenuNode target;
		switch (state) {
		case 33:
			int gameResult = gameLogic.update(elapsed);
			// Game results map as follows: 0 stays, 1 gives 7, 3 gives 9, and 2 asks for a restore
			// and, in mode 1, a save. Any other result falls through to the score-board update.
			if (gameResult == 0) {
				return -1;
			}
			if (gameResult == 1) {
				return 7;
			}
			if (gameResult == 3) {
				return 9;
			}
			if (gameResult == 2) {
				needsRestore = true;
				if (GameMenu.getMode() == 1) {
					saveRequested = true;
				}
				return -2;
			}
			// falls through to the score board handling
		case 34:
		case 37:
			GameMenu.advanceOverlay(elapsed);
			if (scoreBoard.getResult(elapsed) != 0) {
				return -2;
			}
			break;
		case 28:
		case 29:
			GameMenu.advanceOverlay(elapsed);
			Platform.dirty = true;
			MenuBuilder.arrowTime += elapsed;
			linkResult = 0;
			// With no link URLs, the screen ends at once with result 2.
			if (MenuBuilder.linkUrls.length == 0) {
				linkResult = 2;
			} else {
				// A selectedIndex of 0 or more picks a link page. -1 is the link-failed menu and -2 is
				// the no-link menu.
				if (MenuBuilder.selectedIndex >= 0) {
					target = MenuBuilder.linkPages[MenuBuilder.selectedIndex];
				} else if (MenuBuilder.selectedIndex == -1) {
					target = MenuBuilder.linkFailedMenu;
				} else if (MenuBuilder.selectedIndex == -2) {
					target = MenuBuilder.noLinkMenu;
				} else {
					target = null;
				}

				if (MenuBuilder.shownMenu != null && MenuBuilder.shownMenu == target) {
					int[] selection = MenuBuilder.shownMenu.update(elapsed);
					if (selection != null) {
						if (MenuBuilder.shownPage < 0) {
							if (MenuBuilder.shownPage == -2) {
								// Confirming on the no-link menu returns to the page saved in
								// savedPage when "nolink" was chosen.
								MenuBuilder.selectedIndex = MenuBuilder.savedPage;
								linkResult = 0;
							} else {
								linkResult = 2;
							}
						} else if (selection[1] == MenuBuilder.openCommand) {
							MenuBuilder.pendingUrl = MenuBuilder.linkUrls[MenuBuilder.shownPage];
							if (MenuBuilder.pendingUrl.equals("nolink")) {
								MenuBuilder.savedPage = MenuBuilder.shownPage;
								MenuBuilder.selectedIndex = -2;
								linkResult = 0;
							} else if (Platform.isLinkValid(MenuBuilder.pendingUrl)) {
								linkResult = 1;
							} else {
								MenuBuilder.selectedIndex = -1;
								linkResult = 0;
							}
						} else {
							linkResult = 2;
						}
					}
				} else {
					// Switching target records the page index in shownPage and resets the new
					// menu. The update runs on a later call.
					MenuBuilder.shownPage = MenuBuilder.selectedIndex;
					MenuBuilder.shownMenu = target;
					target.reset();
					linkResult = 0;
				}
				// Any final result clears the soft keys and drops every link menu and arrow image
				// held in MenuBuilder.
				if (linkResult != 0) {
					MenuBuilder.shownPage = 0;
					MenuBuilder.selectedIndex = 0;
					GameScreen2.clearSoftKeys();
					MenuBuilder.shownMenu = null;
					MenuBuilder.linkPages = null;
					MenuBuilder.linkFailedMenu = null;
					MenuBuilder.noLinkMenu = null;
					MenuBuilder.leftArrow = null;
					MenuBuilder.rightArrow = null;
				}
			}
			if (linkResult != 0) {
				// Only a valid opened link (result 1) leaves overlayActive set. Result 2 clears
				// it.
				overlayActive = linkResult == 1;
				return -3;
			}
			break;
		case 27:
			GameMenu.advanceOverlay(elapsed);
			if (scoreBoard.getResult(elapsed) != 0) {
				return -3;
			}
			break;
		case 44:
			int boardResult = gameLogic.update(elapsed);
			if (boardResult == 0) {
				return -1;
			}
			if (boardResult == 1) {
				return 18;
			}
			if (boardResult == 4) {
				return 17;
			}
			break;
		case 30:
		case 35:
		case 36:
		case 32:
		case 31:
			int formResult = playerData.update(elapsed);
			if (formResult != 0) {
				// A form result of 4 switches premium mode on, and any other nonzero result
				// switches it off.
				premiumMode = formResult == 4;
				return state == 32 ? -3 : -2;
			}
			break;
		case 25:
		case 42:
		case 43:
			// The animation screen ends when it finishes or after a soft-key press, which also
			// clears the skip.
			if (!skipSplash && !firstSplash.isFinished()) {
				firstSplash.advance(elapsed);
				break;
			}
			skipSplash = false;
			return -2;
		case 26:
			if (skipSplash) {
				return -2;
			}
			if (secondSplash.isFinished()) {
				return -2;
			}
			secondSplash.advance(elapsed);
			break;
		}

		// Counts down even when no overlay is shown. The overlay is disposed the first time the
		// timer reaches zero or less.
		if (messageTimer > 0) {
			messageTimer -= elapsed;
			if (messageTimer <= 0 && hintOverlay != null) {
				hintOverlay.dispose();
				hintOverlay = null;
			}
		}
		return -1;
	}

	/**
	 * The menu-like states share song 65543, state 33 uses 65545 and state 44 uses 65546. Other
	 * states stop the music. A song is started only when it changes or a restart is forced.
	 */
	private void updateMusic(int state) {
		if (overlayActive && (state == 29 || lastCommand == 29)) {
			return;
		}
		int songId;
		switch (state) {
		case 0:
		case 1:
		case 2:
		case 4:
		case 13:
		case 14:
		case 16:
		case 17:
		case 18:
		case 19:
		case 20:
		case 21:
		case 22:
		case 23:
		case 24:
		case 27:
		case 37:
		case 34:
			songId = 65543;
			break;
		case 33:
			songId = 65545;
			break;
		case 44:
			songId = 65546;
			break;
		default:
			songId = -1;
			break;
		}

		if (songId == -1) {
			GameScreen2.stopCurrent();
		} else if (songId != previousSong || forceSongRestart) {
			forceSongRestart = false;
			GameScreen2.playSong(songId, -1);
		}
		previousSong = songId;
	}

	/**
	 * Clearing previousSong makes the music update done by the next handleKeyPressed start its
	 * song again.
	 */
	public void requestReturn() {
		pendingReturn = true;
		previousSong = -1;
	}

	/**
	 * Disabled items are not added at all. An icon takes priority over the colour images.
	 */
	public void addSelectableOption(int menuType, MenuNode menu, int index,
			int optionId, String label, Animation2 icon, Image[] colors,
			int flags) {
		if (!isActionEnabled(menuType, index)) {
			return;
		}
		if (icon != null) {
			menu.setItemIcon(index, optionId, label, icon, flags);
		} else {
			menu.setItem(index, optionId, label, colors, flags);
		}
		if (menuType == 0 && index == 1) {
			// Only main-menu item 1 gets this timing pattern and selectionFont. The per-item
			// arrays are allocated lazily, sized to itemCount.
			int[] blinkPattern = { 300, 300, 300, 300, 1000, 300 };
			if (menu.blinkPatterns == null) {
				menu.blinkPatterns = new int[menu.itemCount][];
			}
			menu.blinkPatterns[index] = blinkPattern;
			if (menu.itemFonts == null) {
				menu.itemFonts = new BitmapFont[menu.itemCount];
			}
			menu.itemFonts[index] = selectionFont;
		}
	}

	public void addTextOption(int menuType, MenuNode menu, int index,
			String label, Animation2 icon, Image[] colors, int minVal,
			int maxVal, int defaultVal) {
		if (!isActionEnabled(menuType, index)) {
			return;
		}
		// With an icon, the colour images are dropped and the icon is stored in itemIcons.
		if (icon != null) {
			menu.setChoiceItem(index, label, null, minVal,
					maxVal, defaultVal);
			menu.itemIcons[index] = icon;
		} else {
			menu.setChoiceItem(index, label, colors, minVal, maxVal,
					defaultVal);
		}
	}

	public void addMultiOption(int menuType, MenuNode menu, int index,
			String label, Animation2 labelIcon, Image[] colors,
			String[] choices, Animation2 choiceIcon, Image[] choiceColors,
			int selected) {
		if (!isActionEnabled(menuType, index)) {
			return;
		}
		// With either icon, the colours are dropped, and the choice count is raised to the icon's
		// frame count. Three choices with a five-frame icon give 5.
		if (labelIcon == null && choiceIcon == null) {
			menu.setSliderItem(index, label, colors, choices,
					choiceColors, selected);
		} else {
			menu.setSliderItem(index, label, null, choices,
					null, selected);
			menu.choiceCounts[index] = Math.max(menu.choiceCounts[index],
					choiceIcon != null ? choiceIcon.getFrameCount() : 0);
			menu.itemIcons[index] = labelIcon;
			menu.choiceIcons[index] = choiceIcon;
		}
	}

	/**
	 * Frame 0 draws the empty bar. Frame 1 is then drawn clipped to progress percent of the bar's
	 * width from its left edge, so a 100-pixel bar at 40 shows 40 pixels.
	 */
	public void paintProgressBar(Graphics g, int progress) {
		int screenW = GameScreen2.getWidth();
		int screenH = GameScreen2.getPlayHeight();
		paintBackground(g);
		progressBar.restart(0);
		progressBar.drawAt(screenW >> 1, screenH);
		progressBar.restart(1);
		g.setClip((screenW >> 1) - (progressBar.getWidth() >> 1), 0,
				progressBar.getWidth() * progress / 100, screenH);
		progressBar.drawAt(screenW >> 1, screenH);
	}

	/**
	 * Any read or restore error falls back to startNewGame, the same as a missing record.
	 */
	private void loadGameData() {
		DataStream data = GameScreen2.loadStream("gamedata");
		if (data != null) {
			try {
				newGame = data.readBoolean();
				DataStream saveStream = SettingsStore.getInstance().load(data);
				gameLogic.restoreState(saveStream);
				return;
			} catch (Exception e) {
			}
		}
		startNewGame();
	}

	/**
	 * Resets the store, the scores, the "GHST" record and the game counters, then writes an empty
	 * gamedata record.
	 */
	private void startNewGame() {
		newGame = true;
		SettingsStore.getInstance().reset();
		ScoreBoard.clearScores();

		SoundBuffer ghost = new SoundBuffer();
		GameScreen2.saveRecord("GHST", null);
		ghost.ghostTimes = null;
		ghost.shownCount = 0;
		ghost.ghostCount = 0;

		gameLogic.resetCounters();
		GameScreen2.saveStream("gamedata", null, 1);
	}

	/**
	 * Disabling sets mode 0. Enabling keeps any nonzero mode and turns mode 0 into 3.
	 */
	private static void setSoundMode(boolean enable) {
		int mode = GameScreen2.getPlayMode();
		if (enable) {
			if (mode == 0) {
				mode = 3;
			}
		} else {
			mode = 0;
		}
		GameScreen2.setPlayMode(mode);
	}

	public static boolean hasMultipleLanguages(int menuType) {
		switch (menuType) {
		case 8:
			return GameScreen2.getLanguages().length != 1;
		}
		return true;
	}

	/**
	 * Returns the value in thousands, rounded with the rounding cascading through the three low
	 * digits. 1500 gives 2, and 123456 gives 124 because 6 carries into 5, then 5 into 4. Values
	 * under 1000, zero and negatives give 0.
	 */
	public static int roundedThousands(int value) {
		int digitCount = 0;
		for (int rest = value; rest > 0; rest /= 10) {
			digitCount++;
		}
		for (int i = 0; i < digitBuffer.length; i++) {
			digitBuffer[i] = 0;
		}
		int place = 1;
		while (value > 0) {
			int digit = value % 10;
			digitBuffer[digitCount - place] = digit;
			value /= 10;
			place++;
		}

		for (int i = digitCount - 1; i > digitCount - 4 && i > 0; i--) {
			if (digitBuffer[i] >= 5) {
				digitBuffer[i] = 0;
				digitBuffer[i - 1]++;
				if (digitBuffer[i - 1] > 9 && i - 1 > 0) {
					digitBuffer[i - 1] = 0;
					if (i > 1) {
						digitBuffer[i - 2]++;
					}
				}
			}
		}
		int result = 0;
		if (digitCount - 4 > 1) {
			result += 100 * digitBuffer[digitCount - 4 - 2];
		}
		if (digitCount - 3 > 1) {
			result += 10 * digitBuffer[digitCount - 3 - 2];
		}
		if (digitCount - 2 > 1) {
			result += digitBuffer[digitCount - 2 - 2];
		}
		return result;
	}

	private void saveSettings() {
		DataStream stream = DataStream.createWriter();
		// An unset language of -1 is written here as a byte.
		stream.writeByte(selectedLanguage);
		stream.writeByte(GameScreen2.getPlayMode());
		stream.writeBoolean(advancedMode);
		GameScreen2.saveStream("settings", stream, 1);
	}

	public static boolean eitherIsOne(int value, int option) {
		return option == 1 || value == 1;
	}

	/**
	 * Bit 1 inverts alpha as 400 - alpha, so the fade runs the other way. Bit 2 tints the colour
	 * when mode is not -1, and state 41 forces black over both.
	 */
	public static void fillOverlayFlagged(int flags, int mode, int state,
			int alpha) {
		boolean pulse = (flags & 1) != 0;
		boolean flash = (flags & 2) != 0;
		int bgColor = 16777215;
		if (flash && mode != -1) {
			bgColor = 15199988;
		}
		if (state == 41) {
			bgColor = 0;
		}
		if (pulse) {
			fillFade(bgColor, 400 - alpha);
		} else {
			fillFade(bgColor, alpha);
		}
	}

	/**
	 * Bit 1 always uses the tint with inverted alpha. Otherwise mode -1 fades white and any other
	 * mode fades the tint.
	 */
	public static void fillOverlay(int flags, int mode, int alpha) {
		if ((flags & 1) != 0) {
			fillFade(15199988, 400 - alpha);
		} else if (mode == -1) {
			fillFade(16777215, alpha);
		} else {
			fillFade(15199988, alpha);
		}
	}

	/**
	 * Scratch digits for roundedThousands. Ten places fit any positive int.
	 */
	private static final int[] digitBuffer = new int[10];

	/**
	 * Set when the key sequence matches. While it is set, handleKeyPressed does not write game
	 * data.
	 */
	public static boolean cheatUnlocked;
	/**
	 * Consumed by the next handleKeyPressed call, which writes the gamedata record.
	 */
	public static boolean saveRequested;

	/**
	 * Makes the next handleKeyPressed call rerun updateMusic for currentState.
	 */
	public static boolean refreshRequested;

	/**
	 * Holds the menu font passed to the constructor.
	 */
	public static BitmapFont font;
}
