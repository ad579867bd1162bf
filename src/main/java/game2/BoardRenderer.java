package game2;

import java.lang.reflect.Array;

import platform.ui.graphics.Graphics;

/**
 * This class cannot be subclassed. Its id tables and both fonts are class-wide, while everything
 * else is per instance.
 *
 * Draws the 9 by 9 isometric board, its three-cell border ring and the sprites placed on them.
 *
 * Draws the 9x9 board and its pieces, and keeps the combo, level and gauge values that choose what
 * is drawn.
 *
 * Game board: a 9x9 grid of cells, the cursor on it and the sprites
 * that draw them.
 *
 * Draws the three-slot board row, title and subtitle, and the cursor label. It also runs the tile
 * path search and keeps the A/B/C mode counters and the timer sequence.
 *
 * Draws a gauge with its icon and badge, and holds the sprites, cell grids and strings that reset2
 * drops. Drawing after reset2 needs the nulled sprite fields set again.
 *
 * Board grid state: cell layout setup, cursor queries and loaded texts.
 *
 * Board state for the 9x9 grid: turn setup, score totals, hints and loading of saved state.
 *
 * Advances the board's sprite animations and cell timers each tick, and draws the board, HUD
 * buttons and labels for the current game state.
 *
 * Board screen state plus touch handling; handleTouch reads the current state from the menu field.
 */
public final class BoardRenderer {
    private static BitmapFont font;
    private static BitmapFont altFont; // its height sizes the bottom touch zone
    // Resource id tables
    private static final int[] PATTERN_A;
    private static final int[] edgeSpriteIds;
    private static final int[] extraIds;
    private static final int[] PATTERN_B;
    private static final int[] anchorSpriteIds;
    private static final int[] barSpriteIds;
    private static final int[] dialSpriteIds;
    private static final int[] baseSpriteIds;
    private static final int[] bonusLargeSpriteIds;
    private static final int[] fiveSpriteIds;
    private static final int[] bonusSmallSpriteIds;
    private static final int[] bottomSpriteIds;
    private static final int[] downLargeSpriteIds;
    private static final int[] downSmallSpriteIds;
    private static final int[] bulbSpriteIds;
    private static final int[] cardSpriteIds;
    private static final int[] boltSpriteIds;
    private static final int[] elevenSpriteIds;
    private static final int[] normalSpriteIdsC;
    private static final int[] cellSpriteIds;
    private static final int[] emblemSpriteIds;
    private static final int[] medalSpriteIds;
    private static final int[] colPanelIdsA;
    private static final int[] colPanelIdsB;
    private static final int[] coinSpriteIds;
    private static final int[] keySpriteIds;
    private static final int[] altOverlayIdsA;
    private static final int[] altOverlayIdsB;
    private static final int[] altOverlayIdsC;
    private static final int[] eighteenSpriteIds;
    private static final int[] bannerTwoSpriteIds;
    private static final int[] crestSpriteIds;
    private static final int[] buttonIds;
    private static final int[] barSpriteIds2;
    private static final int[] buttonSpriteIds;
    private int cooldown;
    private String captionA;
    private String captionB;
    private String captionC;
    private String captionD;
    private int count;
    private int[] stageOrder;
    private String[] itemNames;
    private String[] highPrizeLabels;
    private int frame;
    private int level;
    private boolean fastMode;
    private int lives;
    private int score;
    private int extraScore;
    private int baseX;
    private int baseY;
    private int gravity;
    private String heading;   // title text
    private String caption;   // subtitle text
    private String label;     // text on hovered piece
    private int totalA;
    private int heightCache;
    private int draws;
    private int netB;
    public boolean highlighted;
    private int maxCount;
    /** 画像 */
    private Animation2[] edgeSprites;
    /** 画像 */
    private Animation2[] extras;
    /** 配列 */
    private int[][] enemyStates;
    /** 配列 */
    private int[][] boardValues;
    /** 画像 */
    private Animation2 cursorSprite;
    /** 画像 */
    private Animation2 flashSprite;
    /** 画像 */
    private Animation2 bannerSprite;
    private int tileWidth;
    /** 画像 */
    private Animation2[] overlaySprites;
    /** 画像 */
    private Animation2 cursorSprite2;
    /** 画像 */
    private Animation2 bannerSprite2;
    private int[] baseCounts;
    private int[] pathY;
    private boolean dirty;
    /**
     * Three piece indices in the range 0..14, written by rollLayout.
     */
    private int[] flags;
    /** 配列 */
    private int[] rolls;
    /** 配列 */
    private int[] allowed;
    /** 画像 */
    private Animation2[] anchorSprites;
    /** 画像 */
    private Animation2[] barSprites;
    private int animationStep;
    private boolean northOpen;
    private boolean eastOpen;
    private boolean southOpen;
    private boolean westOpen;
    private int activeCount;
    private int counter;
    private boolean countChanged;
    /** 画像 */
    private Animation2 activeSlot;
    private int index;
    private int mode;
    private int frameA;
    private int frameB;
    private int slideDirection;
    private int frameC;
    private boolean sliding;
    private int offsetY;
    private int maxPages;
    private boolean alive;
    private int anchor;
    /** 画像 */
    private Animation2[] bodyPieces;
    public boolean active;
    /** 画像 */
    private Animation2[] emblemSprites;
    /** 画像 */
    private Animation2[] medalSprites;
    /** 画像 */
    private Animation2[] colPanelsA;
    /** 画像 */
    private Animation2[] colPanelsB;
    /** 画像 */
    private Animation2[] coinSprites;
    /** 画像 */
    private Animation2[] keySprites;
    /** 画像 */
    private Animation2[] altOverlaySpritesA;
    /** 画像 */
    private Animation2[] altOverlaySpritesB;
    /** 画像 */
    private Animation2[] altOverlaySpritesC;
    /** 画像 */
    private Animation2[] eighteenSprites;
    /** 画像 */
    private Animation2[] bannerTwoSprites;
    /** 画像 */
    private Animation2[] crestSprites;
    /** 画像 */
    private Animation2[] dialSprites;
    /** 画像 */
    private Animation2[] baseSprites;
    /** 画像 */
    private Animation2[] bonusLargeSprites;
    /** 画像 */
    private Animation2[] fiveSprites;
    /** 画像 */
    private Animation2[] bonusSmallSprites;
    /** 画像 */
    private Animation2[] bottomSprites;
    /** 画像 */
    private Animation2[] downLargeSprites;
    /** 画像 */
    private Animation2[] downSmallSprites;
    /** 画像 */
    private Animation2[] bulbSprites;
    /** 画像 */
    private Animation2[] cardSprites;
    /** 画像 */
    private Animation2[] boltSprites;
    /** 画像 */
    private Animation2[] elevenSprites;
    /** 画像 */
    private Animation2[] normalSpritesC;
    /** 画像 */
    private Animation2[] cellSprites;
    public boolean retryFlag;
    private boolean[][] revealed;
    /** 配列 */
    private int[][] edgeBits;
    private StringBuffer textBuffer;
    private int selectedRow;
    private int selectedCol;
    private boolean bonusMode;
    /** 配列 */
    private int[] bonusX;
    /** 配列 */
    private int[] bonusY;
    /** 配列 */
    private int[] countA;
    /** 配列 */
    private int[] countB;
    /** 配列 */
    private int[] countC;
    /** 配列 */
    private int[] bottomFlags;
    /** 配列 */
    private int[] delaysA;
    /** 配列 */
    private int[] delaysB;
    /** 配列 */
    private int[] distance;
    /** 配列 */
    private int[] lineLengths;
    private int curNode;
    private int stepB;
    private int gridWidth;
    private int cellCount;
    private int goalIndex;
    private int startIndex;
    /**
     * These are the two indices into cells and revealed, set to 4,4 by resetBoard.
     * Cursor cell [row, col]
     */
    private int[] cursor;          // [0]=col, [1]=row — board grid cursor position
    /**
     * The corner picked by chooseTarget; both entries are always 0 or 1.
     */
    private int[] anchor2;         // [0], [1] chosen by the aimed quadrant
    private Cell[][] borderCells;
    private Cell[][] bottomTiles;
    private int elapsed;
    private int bossIndex;
    private boolean dirtyA;
    private boolean dirtyB;
    private boolean dirtyC;
    private boolean bottomActive;
    private boolean hasB;
    private boolean extraActive;
    private boolean hasNorth;
    private boolean hasEast;
    private boolean hasSouth;
    private boolean hasWest;
    /** 画像 */
    private Animation2[] buttons;
    /** 画像 */
    private Animation2 headerSprite;
    /** 画像 */
    private Animation2 blankCell;
    /** 画像 */
    private Animation2[] frames2;
    /** 画像 */
    private Animation2 hudThird;
    /** 画像 */
    private Animation2 hudFourth;
    private boolean labelVisible;
    private int labelX;
    private int labelY;
    private int frameLimit;
    private boolean dirty2;
    private boolean hudReady;
    /** 配列 */
    private int[] needs;
    private Cell[][] cells;
    private int limitA;
    private int comboCount;
    private int countB2;
    private int countC2;
    private int target;
    private boolean modeA;
    private boolean modeB;
    private boolean modeC;
    private boolean allowSkip;
    /** 画像 */
    private Animation2 mainSprite;
    /** 画像 */
    private Animation2 countSprite;
    /** 画像 */
    private Animation2 handB;
    /** 画像 */
    private Animation2 handC;
    /** 画像 */
    private Animation2 leftPanel;
    /** 画像 */
    private Animation2 iconSprite;
    /** 画像 */
    private Animation2 altIconSprite;
    private int currentValue;
    private int baseY2;
    private int menuHeight;
    private int menuRows;
    private int anchorX;
    private int anchorY;
    private int gaugeWidth;
    private Cell[][] cellsC;
    private Cell[][] cellsD;
    private int phase;
    private int barElapsed;
    private int barFill;
    private int barMax;
    /** 画像 */
    private Animation2[] barSprites2;
    private int counter2;
    /** 画像 */
    private Animation2[] buttonSprites;
    private int[] sequence;
    private int currentPiece;
    private int gapWidth;
    private int hudSlotB;
    private int counter3;
    private int phaseElapsed;
    private int menuShift;
    private boolean finished;
    private boolean bonus;
    private boolean leftArrow;
    private boolean rightArrow;
    private int bottomX;
    private int bottomY;
    private int gaugeInsetY;
    private int badgeX;
    private int badgeY;
    private int cursorX;
    private int cursorY;
    private int bounceY;
    /** 画像 */
    private Animation2 fontSprite;
    private int maxCount2;
    private int rangeHi;
    private int scrollAccumulator;
    private boolean overRange;
    private boolean finished2;
    private String[] formatArgs;
    private boolean active2;
    private boolean armed2;
    private boolean rightPressed;
    private int lastScore;
    private boolean pending;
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
    private String captionA2;
    private String caption2;
    private String captionC2;
    private String captionD2;
    private String labelU;
    private String code;
    private String labelW;
    private int mode2;
    private int[] history;
    private boolean active4;
    /**
     * These initial values are assigned before the constructor body runs, and the constructor
     * leaves them unchanged.
     * Defaults in milliseconds where used as durations: maxDepth is the fixed animation step,
     * maxSteps the slide length, barDuration and phaseDuration the bar and piece-shift times.
     */
    private int maxDepth = 8;
    private int maxSteps = 250;
    /**
     * In the pan, maxHeight and mode are the x and y shift per row step, and index and sizeMin the
     * shift per column step.
     */
    private int maxHeight = 62;
    private int sizeMin = 37;
    /**
     * This starts at -1, unlike the other numeric settings here, which all start positive.
     * -1 selects the resting layout in paintLayers; advancePhase moves it upward.
     */
    private int activeIndex = -1;
    private int barDuration = 500;
    private int phaseDuration = 210;
    private int gap = 5;
    /**
     * updateCombo never lowers these below these starting values.
     * These initial levels match the values resetPhases restores.
     * Divisor for the mode A gauge when neither active nor alive is set. A count of 3 fills
     * exactly menuRows.
     * These start values are the floors that releaseSlot never lowers below.
     */
    private int baseLevelA = 3;
    /**
     * Divisor for the mode B gauge. A count of 2 fills exactly menuRows.
     */
    private int baseLevelB = 2;
    /**
     * Divisor for the mode C gauge. Each count adds a whole menuRows to the width.
     */
    private int baseLevelC = 1;
    /**
     * This is the divisor in adjustGauge, so it must stay nonzero.
     */
    private int gaugeMax = 650;
    private GameMenu gameState;         // supplies the current game state
    private String captionText;


    /**
     * This is the width of the border ring on each side of the 9 by 9 board. The loop bounds -3
     * and 12 are literals, so changing this constant alone breaks the border indexing.
     */
    private static final int BORDER_THICKNESS = 3;


    static {
        int[] emptySlots = {-1, -1, -1, -1};
        // There are 15 entries here. Index 14 is the one id outside the 1313xx/1314xx sequence the
        // rest follow.
        PATTERN_A = new int[]{131399, 131395, 131398, 131401, 131396, 131402, 131400, 131397, 131406, 131403, 131404, 131405,
                131407, 131408, 131179};
        edgeSpriteIds = new int[]{131373, 131370, 131362, 131374, 131372, 131368, 131366, 131367, 131365, 131363, 131369, 131371};
        extraIds = new int[]{131182, 131175, 131174, 131180, 131186, 131189, 131184, 131196};
        // There are 30 entries here, in two runs: indices 0 to 14 and indices 15 to 29.
        PATTERN_B = new int[]{131147, 131146, 131145, 131148, 131130, 131118, 131129, 131121, 131131, 131115, 131120, 131137,
                131127, 131114, 131126, 131423, 131432, 131428, 131427, 131425, 131429, 131437, 131436, 131424, 131434,
                131431, 131433, 131435, 131426, 131430};
        anchorSpriteIds = new int[]{131156, 131149, 131708, 131197, 131183, 131364};
        // Each of the nine set tables holds 16 entries, so an index from 0 to 15 is in range for
        // all of them. Only the first and fourth end in a real id. The other seven have -1 at
        // index 15, so a lookup at that index has to check for -1 before using the value.
        barSpriteIds = new int[]{131123, 131125, 131124, 131134, 131141, 131144, 131143, 131122, 131132, 131140, 131117, 131142,
                131119, 131116, 131136, 196627};
        dialSpriteIds = new int[]{131302, 131300, 131318, 131306, 131304, 131316, 131312, 131314, 131317, 131301, 131303, 131305,
                131309, 131308, 131311, -1};
        baseSpriteIds = new int[]{131333, 131356, 131331, 131320, 131328, 131334, 131323, 131324, 131322, 131330, 131325, 131321,
                131329, 131327, 131358, -1};
        bonusLargeSpriteIds = new int[]{131579, 131554, 131529, 131558, 131574, 131588, 131555, 131551, 131610, 131592, 131543, 131605,
                131562, 131549, 131581, 196628};
        fiveSpriteIds = new int[]{131553, 131589, 131625, 131575, 131546, 131615, 131598, 131582, 131530, 131608, 131570, 131545,
                131618, 131568, 131594, -1};
        bonusSmallSpriteIds = new int[]{131637, 131687, 131667, 131648, 131656, 131697, 131653, 131676, 131690, 131700, 131646, 131694,
                131642, 131693, 131670, -1};
        bottomSpriteIds = new int[]{131688, 131677, 131681, 131669, 131680, 131665, 131691, 131666, 131668, 131686, 131674, 131685,
                131672, 131663, 131701, -1};
        downLargeSpriteIds = new int[]{131522, 131590, 131596, 131587, 131539, 131586, 131606, 131576, 131540, 131614, 131537, 131526,
                131616, 131557, 131535, -1};
        downSmallSpriteIds = new int[]{131698, 131664, 131695, 131678, 131671, 131689, 131696, 131675, 131683, 131684, 131699, 131673,
                131679, 131692, 131682, -1};
        bulbSpriteIds = new int[]{131307, 131310, 131315, 131313};
        // Indices 4, 5 and 6 hold the same ids as index 2 of the first, second and third strip
        // tables (131192, 131195, 131169). Editing one of these without the other makes the two
        // tables disagree.
        cardSpriteIds = new int[]{131139, 131161, 131705, 131710, 131192, 131195, 131169, 131173, 131162, 131176, 131190, 131187};
        // Every grid table holds 9 entries. In the first, fifth and sixth tables, indices 2, 5 and
        // 8 are -1, which is the third entry of each group of three. The other seven grid tables
        // have an id at every index.
        boltSpriteIds = new int[]{131380, 131383, -1, 131385, 131382, -1, 131381, 131384, -1};
        elevenSpriteIds = new int[]{131167, 131155, 131158, 131160, 131153, 131172, 131178, 131181, 131163};
        normalSpriteIdsC = new int[]{131393, 131387, 131388, 131392, 131386, 131391, 131394, 131390, 131389};
        cellSpriteIds = new int[]{131350, 131354, 131349, 131352, 131348, 131355, 131353, 131347, 131351};
        emblemSpriteIds = new int[]{131451, 131478, -1, 131440, 131456, -1, 131467, 131479, -1};
        medalSpriteIds = new int[]{131457, 131454, -1, 131450, 131482, -1, 131476, 131448, -1};
        colPanelIdsA = new int[]{131439, 131477, 131453, 131465, 131459, 131461, 131470, 131484, 131483};
        colPanelIdsB = new int[]{131463, 131471, 131444, 131441, 131455, 131468, 131481, 131443, 131464};
        coinSpriteIds = new int[]{131474, 131446, 131447, 131445, 131442, 131473, 131485, 131469, 131472};
        keySpriteIds = new int[]{131475, 131452, 131449, 131462, 131460, 131458, 131466, 131480, 131438};
        // Each of the six strip tables has 7 entries. The fourth, fifth and sixth tables repeat
        // the first, second and third entry for entry, except at index 2. A change to any other
        // shared id therefore has to be made in both copies.
        altOverlayIdsA = new int[]{131113, 131326, 131192, 131344, 131340, 131339, 131338};
        altOverlayIdsB = new int[]{131138, 131332, 131195, 131343, 131345, 131336, 131342};
        altOverlayIdsC = new int[]{131135, 131319, 131169, 131341, 131346, 131335, 131337};
        eighteenSpriteIds = new int[]{131113, 131326, 131493, 131344, 131340, 131339, 131338};
        bannerTwoSpriteIds = new int[]{131138, 131332, 131497, 131343, 131345, 131336, 131342};
        crestSpriteIds = new int[]{131135, 131319, 131490, 131341, 131346, 131335, 131337};
        buttonIds = new int[]{131357};
        // Only indices 0, 3 and 4 carry ids. Indices 1 and 2 are -1, so code indexing this table
        // must test the value before using it.
        barSpriteIds2 = new int[]{131487, -1, -1, 131511, 131513};
        // This table has 16 entries, the same length as each set table.
        buttonSpriteIds = new int[]{131417, 131263, 131415, 131413, 131421, 131419, 131422, 131416, 131418, 131410, 131409, 131420,
                131264, 131262, 131297, 131298};
    }


    /**
     * Only the game reference is stored per instance. The constructor loads no images and fills
     * none of the sprite arrays, so those fields are still null when it returns.
     */
    public BoardRenderer(GameMenu game, BitmapFont primaryFont, BitmapFont secondaryFont) {
        this.gameState = game;
        // The fonts are static, so this assignment replaces them for every BoardRenderer already
        // created. The most recently constructed renderer decides which fonts all instances use.
        BoardRenderer.font = primaryFont;
        BoardRenderer.altFont = secondaryFont;
        // Every instance gets a single space as its separator. It is set here rather than at the
        // declaration, but the result is the same.
        captionText = " ";
    }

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
                        if (!sliding && cursorInModeA && x == cursor[0] && y == cursor[1] && (cells[x][y].state == 4 || cells[x][y].state == 5)) {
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
                            positionSprite(cells[x][y].state, x - centerX, y - centerY, offX, offY);
                            if (cells[x][y].state == 5) {
                                int dx = x - centerX;
                                int dy = y - centerY;
                                // Subtraction binds tighter than >>, so this is (screen width -
                                // anchor width) / 2, which centres the anchor sprite horizontally.
                                int originX = GameScreen2.getWidth() - anchorSprites[0].getWidth() >> 1;
                                int originY = this.offsetY;
                                Point axisX = anchorSprites[0].getFrame(0);
                                Point axisY = anchorSprites[0].getFrame(1);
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
                                if (y > 0 && cells[x][y - 1].state == 4) {
                                    edgeUp = true;
                                    edgeSprites[0].drawAt(drawX, drawY);
                                }

                                if (y < 8 && cells[x][y + 1].state == 4) {
                                    edgeDown = true;
                                    edgeSprites[1].drawAt(drawX, drawY);
                                }

                                if (x > 0 && cells[x - 1][y].state == 4) {
                                    edgeLeft = true;
                                    edgeSprites[2].drawAt(drawX, drawY);
                                }

                                if (x < 8 && cells[x + 1][y].state == 4) {
                                    edgeRight = true;
                                    edgeSprites[3].drawAt(drawX, drawY);
                                }

                                // Outer corners are drawn only where both adjacent edges were
                                // found above, so these checks must follow the four edge checks.
                                if (edgeUp) {
                                    if (edgeLeft) {
                                        edgeSprites[4].drawAt(drawX, drawY);
                                    }

                                    if (edgeRight) {
                                        edgeSprites[5].drawAt(drawX, drawY);
                                    }
                                }

                                if (edgeDown) {
                                    if (edgeLeft) {
                                        edgeSprites[6].drawAt(drawX, drawY);
                                    }

                                    if (edgeRight) {
                                        edgeSprites[7].drawAt(drawX, drawY);
                                    }
                                }

                                // An inner corner is drawn where both orthogonal neighbours are
                                // type 5 and the diagonal between them is type 4.
                                if (x > 0 && cells[x - 1][y].state == 5 && y > 0 && cells[x][y - 1].state == 5 && x > 0 && y > 0 && cells[x - 1][y - 1].state == 4) {
                                    edgeSprites[8].drawAt(drawX, drawY);
                                }

                                if (x < 8 && cells[x + 1][y].state == 5 && y > 0 && cells[x][y - 1].state == 5 && x < 8 && y > 0 && cells[x + 1][y - 1].state == 4) {
                                    edgeSprites[9].drawAt(drawX, drawY);
                                }

                                if (x > 0 && cells[x - 1][y].state == 5 && y < 8 && cells[x][y + 1].state == 5 && x > 0 && y < 8 && cells[x - 1][y + 1].state == 4) {
                                    edgeSprites[10].drawAt(drawX, drawY);
                                }

                                if (x < 8 && cells[x + 1][y].state == 5 && y < 8 && cells[x][y + 1].state == 5 && x < 8 && y < 8 && cells[x + 1][y + 1].state == 4) {
                                    edgeSprites[11].drawAt(drawX, drawY);
                                }
                            } else if (cells[x][y].variant != -1) {
                                drawPiece(cells[x][y].filled, cells[x][y].locked, cells[x][y].level, cells[x][y].variant, x - centerX, y - centerY, offX, offY);
                            }

                            // Object type 14 is drawn in the floor pass, so it sits under
                            // everything from the second pass. All other objects wait for the
                            // second pass.
                            if (cells[x][y].owner == 14) {
                                drawSprite(cells[x][y].sprite, x - centerX, y - centerY, offX, offY);
                            }
                        }
                    }

                    // Rows above the board index borderCells as [x + 3][y + 3]. The corner
                    // positions belong to this array and to bottomTiles, so both need 15 columns,
                    // while cellsC and cellsD cover only rows 0..8.
                    if (y < 0) {
                        int borderX = x + BORDER_THICKNESS;
                        int borderY = y + BORDER_THICKNESS;
                        positionSprite(borderCells[borderX][borderY].state, x - centerX, y - centerY, offX, offY);
                        if (borderCells[borderX][borderY].variant != -1) {
                            drawPieceSides(true, false, false, false, borderCells[borderX][borderY].variant, x - centerX, y - centerY, offX, offY);
                        }
                    }

                    if (y >= 9) {
                        int borderX = x + BORDER_THICKNESS;
                        int borderY = y - 9;
                        positionSprite(bottomTiles[borderX][borderY].state, x - centerX, y - centerY, offX, offY);
                        if (bottomTiles[borderX][borderY].variant != -1) {
                            drawPieceSides(false, true, false, false, bottomTiles[borderX][borderY].variant, x - centerX, y - centerY, offX, offY);
                        }
                    }

                    // The y range check keeps corner positions out of cellsC and cellsD, so each
                    // border position is drawn exactly once.
                    if (x < 0 && y >= 0 && y < 9) {
                        int borderX = x + BORDER_THICKNESS;
                        positionSprite(cellsC[borderX][y].state, x - centerX, y - centerY, offX, offY);
                        if (cellsC[borderX][y].variant != -1) {
                            drawPieceSides(false, false, true, false, cellsC[borderX][y].variant, x - centerX, y - centerY, offX, offY);
                        }
                    }

                    if (x >= 9 && y >= 0 && y < 9) {
                        int borderX = x - 9;
                        positionSprite(cellsD[borderX][y].state, x - centerX, y - centerY, offX, offY);
                        if (cellsD[borderX][y].variant != -1) {
                            drawPieceSides(false, false, false, true, cellsD[borderX][y].variant, x - centerX, y - centerY, offX, offY);
                        }
                    }
                }
            }
        }

        // The cursor overlay is drawn after the whole floor pass, so it sits above every tile and
        // below the second-pass sprites. cursor must lie within 0..8 on both axes, because it
        // indexes cells directly.
        if (cursorState) {
            int cursorTile = cells[cursor[0]][cursor[1]].state;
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
                        if (cells[x][y].owner != -1 && cells[x][y].owner != 14) {
                            if (!modeA) {
                                drawSprite(cells[x][y].sprite, x - centerX, y - centerY, offX, offY);
                            } else if (sliding) {
                                drawSprite(cells[x][y].sprite, x - centerX, y - centerY, offX, offY);
                            } else if (x != cursor[0] || y != cursor[1]) {
                                drawSprite(cells[x][y].sprite, x - centerX, y - centerY, offX, offY);
                            }
                        } else {
                            boolean nearCursor = false;
                            boolean variantThree = cells[x][y].level == 3;

                            for (int part = 0; part < 9; ++part) {
                                if (cells[x][y].sides[part] != -1) {
                                    // nearCursor holds when the cursor is on the left, upper or
                                    // upper-left neighbour, and either the state is one of those
                                    // listed or both the cursor tile and this tile are type 0. The
                                    // test does not depend on part, so it gives the same result
                                    // for every segment of the cell.
                                    if ((cursor[0] == x - 1 && cursor[1] == y || cursor[0] == x - 1 && cursor[1] == y - 1
                                            || cursor[0] == x && cursor[1] == y - 1) && (stateNow == 8 || stateNow == 13 || stateNow == 16
                                            || stateNow == 14 || stateNow == 15 || stateNow == 19 || stateNow == 20
                                            || cells[cursor[0]][cursor[1]].state == 0 && cells[x][y].state == 0)) {
                                        nearCursor = true;
                                    }

                                    // On the cursor cell in state 21, segments are drawn only
                                    // while active2 is set.
                                    if (x == cursor[0] && y == cursor[1]) {
                                        if (stateNow == 21) {
                                            if (active2) {
                                                drawCell(cells[x][y].level, cells[x][y].sides[part], part, x - centerX, y - centerY, offX, offY, nearCursor, true);
                                            }
                                        } else {
                                            drawCell(cells[x][y].level, cells[x][y].sides[part], part, x - centerX, y - centerY, offX, offY, nearCursor, true);
                                        }
                                    } else {
                                        drawCell(cells[x][y].level, cells[x][y].sides[part], part, x - centerX, y - centerY, offX, offY, nearCursor, false);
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
                                        int pieceId = cells[x][y].variant;
                                        int dx = x - centerX;
                                        int dy = y - centerY;
                                        int originX = GameScreen2.getWidth() - anchorSprites[0].getWidth() >> 1;
                                        int originY = this.offsetY;
                                        Point axisX = anchorSprites[0].getFrame(0);
                                        Point axisY = anchorSprites[0].getFrame(1);
                                        Point bulbOffset = anchorSprites[0].getFrame(6);
                                        int screenX = originX + (axisX.width * dx - axisY.width * dy);
                                        int screenY = dx * axisX.height + dy * axisY.height + originY;
                                        int drawX = screenX + offX;
                                        int drawY = screenY + offY;
                                        if (part == 0) {
                                            if (isGroupThree(pieceId)) {
                                                bulbSprites[2].drawAt(bulbOffset.x + drawX, bulbOffset.y + drawY);
                                            }

                                            if (isGroupOne(pieceId)) {
                                                bulbSprites[0].drawAt(drawX + bulbOffset.x, drawY + bulbOffset.y);
                                            }
                                        } else if (part == 2) {
                                            if (isGroupFour(pieceId)) {
                                                bulbSprites[3].drawAt(drawX + bulbOffset.x, drawY + bulbOffset.y);
                                            }
                                        } else if (part == 6 && isGroupTwo(pieceId)) {
                                            bulbSprites[1].drawAt(drawX + bulbOffset.x, drawY + bulbOffset.y);
                                        }
                                    }
                                }

                                if (cells[x][y].state == 0 && cells[x][y].bonus != 0 && cells[x][y].filled) {
                                    int direction = cells[x][y].bonus;
                                    int style = cells[x][y].slot;
                                    int progress = cells[x][y].timer;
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
                                        Point axisX = anchorSprites[0].getFrame(0);
                                        Point axisY = anchorSprites[0].getFrame(1);
                                        int originX = GameScreen2.getWidth() - anchorSprites[0].getWidth() >> 1;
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

                                        extras[frame].drawAt(drawX, drawY);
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
                            if (borderCells[borderX][borderY].sides[part] != -1) {
                                drawCell(3, borderCells[borderX][borderY].sides[part], part, x - centerX, y - centerY, offX, offY, false, false);
                            }
                        }
                    }

                    if (y >= 9) {
                        int borderX = x + BORDER_THICKNESS;
                        int borderY = y - 9;
                        for (int part = 0; part < 9; ++part) {
                            if (bottomTiles[borderX][borderY].sides[part] != -1) {
                                drawCell(3, bottomTiles[borderX][borderY].sides[part], part, x - centerX, y - centerY, offX, offY, false, false);
                            }
                        }
                    }

                    if (x < 0 && y >= 0 && y < 9) {
                        int borderX = x + BORDER_THICKNESS;
                        for (int part = 0; part < 9; ++part) {
                            if (cellsC[borderX][y].sides[part] != -1) {
                                drawCell(3, cellsC[borderX][y].sides[part], part, x - centerX, y - centerY, offX, offY, false, false);
                            }
                        }
                    }

                    if (x >= 9 && y >= 0 && y < 9) {
                        int borderX = x - 9;
                        for (int part = 0; part < 9; ++part) {
                            if (cellsD[borderX][y].sides[part] != -1) {
                                drawCell(3, cellsD[borderX][y].sides[part], part, x - centerX, y - centerY, offX, offY, false, false);
                            }
                        }
                    }
                }
            }
        }
    }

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
		this.textBuffer.append(this.extraScore);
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
	                  this.activateCell(x, y);
	               }
	            } else {
	               this.revealed[x][y] = false;
	               // Resetting a cell from 5 to 4 does not by itself change later neighbour tests
	               // in this pass, because those tests treat 4 and 5 alike.
	               if (this.cells[x][y].state == 5 && x >= 0 && x < 9 && y >= 0 && y < 9) {
	                  this.cells[x][y].state = 4;

	                  for(int k = 0; k < this.cells[x][y].sides.length; ++k) {
	                     this.cells[x][y].sides[k] = -1;
	                  }

	                  this.cells[x][y].spriteOffset = 0;
	                  this.cells[x][y].owner = -1;
	                  // effect is released and then cleared, so a later pass finds null and does
	                  // not release it again.
	                  if (this.cells[x][y].sprite != null) {
	                     this.cells[x][y].sprite.release();
	                     this.cells[x][y].sprite = null;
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
            if (this.cells[this.cursor[0]][this.cursor[1]].sides[i] == 12 || this.cells[this.cursor[0]][this.cursor[1]].sides[i] == 13 || this.cells[this.cursor[0]][this.cursor[1]].sides[i] == 14 || this.cells[this.cursor[0]][this.cursor[1]].sides[i] == 15 || this.cells[this.cursor[0]][this.cursor[1]].sides[i] == 16 || this.cells[this.cursor[0]][this.cursor[1]].sides[i] == 17 || (this.cells[this.cursor[0]][this.cursor[1]].sides[i] == 18 || this.cells[this.cursor[0]][this.cursor[1]].sides[i] == 19 || this.cells[this.cursor[0]][this.cursor[1]].sides[i] == 20) ) {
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
               if (this.cells[this.cursor[0]][this.cursor[1]].sides[i] == 12 || this.cells[this.cursor[0]][this.cursor[1]].sides[i] == 13 || this.cells[this.cursor[0]][this.cursor[1]].sides[i] == 14) {
                  return true;
               }
            } else if (this.modeC && (this.cells[this.cursor[0]][this.cursor[1]].sides[i] == 15 || this.cells[this.cursor[0]][this.cursor[1]].sides[i] == 16 || this.cells[this.cursor[0]][this.cursor[1]].sides[i] == 17)) {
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
	   for(int i = 0; i < cells[cursor[0]][cursor[1]].sides.length; ++i) {
	       	switch (cells[cursor[0]][cursor[1]].sides[i]) {
	       	case 12: case 13: case 14: case 15: case 16: case 17: case 18: case 19: case 20:
	       		++itemCount;
	       		rank += cells[cursor[0]][cursor[1]].marks[i];
	       		durability += cells[cursor[0]][cursor[1]].timers[i];
	       		break;
	       	}
	   }
	   
	   
	   // Scaling by 1000 before the integer division keeps the fractional part of the average
	   // rank. Ranks 1,1,2 give 4000/3 = 1333, which is level 1. Ranks 1,2 give 1500, which is
	   // level 2.
	   rank *= 1000;
       cells[cursor[0]][cursor[1]].points = durability;
       int average = 0;
       // A cell with no pieces in 12-20 gets average 0, so level 0 and points 0.
       if (itemCount > 0) {
           average = rank / itemCount;
       }
	   if (average < 1000) {
		      this.cells[this.cursor[0]][this.cursor[1]].level = 0;
		   } else if (average >= 1000 && average < 1500) {
		      this.cells[this.cursor[0]][this.cursor[1]].level = 1;
		   } else if (average >= 1500 && average < 2500) {
		      this.cells[this.cursor[0]][this.cursor[1]].level = 2;
		   } else if (average >= 2500) {
		      this.cells[this.cursor[0]][this.cursor[1]].level = 3;
		   }
   }

   private void drawCell(int kind, int currentPiece1, int currentPiece2, int piece, int piece2, int colnum, int colnum2, boolean colHidden, boolean pieceHidden) {
		int stateNum = this.gameState.getState();
	    int winsizex = GameScreen2.getWidth();
	    // The shift binds after the subtraction, so this is (width - anchor length) / 2, centring
	    // the anchor. Frames 0 and 1 of the anchor give the per-column and per-row steps, and the
	    // column step in x is subtracted for rows.
	    int c = (winsizex - this.anchorSprites[0].getWidth() >> 1) + (this.anchorSprites[0].getFrame(0).width * piece - this.anchorSprites[0].getFrame(1).width * piece2) + colnum;
	    int r = this.offsetY + (this.anchorSprites[0].getFrame(0).height * piece + this.anchorSprites[0].getFrame(1).height * piece2) + colnum2;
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
	         int winsizex = GameScreen2.getWidth();
	         int c = (winsizex - this.anchorSprites[0].getWidth() >> 1) + (this.anchorSprites[0].getFrame(0).width * piece1 - this.anchorSprites[0].getFrame(1).width * piece2) + colnum;
	         int r = this.offsetY + (this.anchorSprites[0].getFrame(0).height * piece1 + this.anchorSprites[0].getFrame(1).height * piece2) + colnum2;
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
		int screenWidth = GameScreen2.getWidth();
		int x = (screenWidth - this.anchorSprites[0].getWidth() >> 1);
		x += this.anchorSprites[0].getFrame(0).width * col - this.anchorSprites[0].getFrame(1).width * row;
		x += shiftX;
		int y = this.offsetY;
		y += this.anchorSprites[0].getFrame(0).height * col + this.anchorSprites[0].getFrame(1).height * row;
		y += shiftY;
		int state = this.gameState.getState();
		if (state == 9) {
			// In state 9 the check for owner 15 comes before the origin-cell check, so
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
		int screenWidth = GameScreen2.getWidth();
	      int x = (screenWidth - this.anchorSprites[0].getWidth() >> 1);
	      x += this.anchorSprites[0].getFrame(0).width * col - this.anchorSprites[0].getFrame(1).width * row;
	      x += shiftX;
	      int y = this.offsetY;
	      y += this.anchorSprites[0].getFrame(0).height * col + this.anchorSprites[0].getFrame(1).height * row;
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
                    switch (cells[gy][gx].variant) {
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
                    cells[gx][gy].locked = cells[gx][gy].filled;
                    // Only the cell under the cursor is searched with true.
                    if (gx == cursor[0] && gy == cursor[1]) {
                        cells[gx][gy].filled = findPath(true);
                    } else {
                        cells[gx][gy].filled = findPath(false);
                    }
                    // Changes are recorded only inside a window of rows cursor[0]-1..cursor[0]+1
                    // and columns cursor[1]-2..cursor[1]+2. This method only ever sets entries to
                    // 1, so clearing them is left to the caller.
                    if (!cells[gx][gy].locked && cells[gx][gy].filled) {
                        if (gx >= cursor[0] - 1 && gx <= cursor[0] + 1) {
                            if (gy >= cursor[1] - 2 && gy <= cursor[1] + 2) {
                                if (cells[gx][gy].level <= 1) {
                                    // These four arrays are indexed by kind. They must be longer
                                    // than the largest kind a state-0 cell can have.
                                    countB[cells[gx][gy].variant] = 1;
                                } else {
                                    countA[cells[gx][gy].variant] = 1;
                                }
                            }
                        }
                    }
                    if (cells[gx][gy].locked && !cells[gx][gy].filled) {
                        if (gx >= cursor[0] - 1 && gx <= cursor[0] + 1) {
                            if (gy >= cursor[1] - 2 && gy <= cursor[1] + 2) {
                                if (cells[gx][gy].level <= 1) {
                                    delaysB[cells[gx][gy].variant] = 1;
                                } else {
                                    delaysA[cells[gx][gy].variant] = 1;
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

        if (cells[4][0].state == 0 && cells[4][0].filled
                && isGroupOne(cells[4][0].variant)) {
            northOpen = true;
            count++;
        }
        if (cells[4][8].state == 0 && cells[4][8].filled
                && isGroupTwo(cells[4][8].variant)) {
            eastOpen = true;
            count++;
        }
        if (cells[0][4].state == 0 && cells[0][4].filled
                && isGroupThree(cells[0][4].variant)) {
            southOpen = true;
            count++;
        }
        if (cells[8][4].state == 0 && cells[8][4].filled
                && isGroupFour(cells[8][4].variant)) {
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
        return cells[cursor[0]][cursor[1]].sides[computeDirIndex()];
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
        // netB drives extraScore in the same way, one unit per call with no score effect.
        if (netB > 0) {
            extraScore++;
            netB--;
            updateLineText();
        } else if (netB < 0) {
            extraScore--;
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

        int piece = gameState.getState();

        // With this combination only an empty neighbour (0) allows a move.
        if (piece == 13 && currentPiece == 5) {

            if (cells[cursor[0]][cursor[1]].sides[0] == 0) {
                moves[0] = true;
            }

            if (cells[cursor[0]][cursor[1]].sides[2] == 0) {
                moves[1] = true;
            }

            if (cells[cursor[0]][cursor[1]].sides[6] == 0) {
                moves[2] = true;
            }

            if (cells[cursor[0]][cursor[1]].sides[8] == 0) {
                moves[3] = true;
            }

        } else if (piece == 13 && currentPiece == 7) {

            // Here an empty neighbour is not enough; only values 12 to 20 allow a move.
            if (cells[cursor[0]][cursor[1]].sides[0] >= 12
                    && cells[cursor[0]][cursor[1]].sides[0] <= 20) {
                moves[0] = true;
            }

            if (cells[cursor[0]][cursor[1]].sides[2] >= 12
                    && cells[cursor[0]][cursor[1]].sides[2] <= 20) {
                moves[1] = true;
            }

            if (cells[cursor[0]][cursor[1]].sides[6] >= 12
                    && cells[cursor[0]][cursor[1]].sides[6] <= 20) {
                moves[2] = true;
            }

            if (cells[cursor[0]][cursor[1]].sides[8] >= 12
                    && cells[cursor[0]][cursor[1]].sides[8] <= 20) {
                moves[3] = true;
            }

        } else if (piece == 16 && currentPiece == 6) {

            // If neither modeB nor modeC is set, every move stays false for this piece
            // combination.
            if (modeB) {

                if (cells[cursor[0]][cursor[1]].sides[0] == 0
                        || (cells[cursor[0]][cursor[1]].sides[0] >= 12
                        && cells[cursor[0]][cursor[1]].sides[0] <= 14)) {
                    moves[0] = true;
                }

                if (cells[cursor[0]][cursor[1]].sides[2] == 0
                        || (cells[cursor[0]][cursor[1]].sides[2] >= 12
                        && cells[cursor[0]][cursor[1]].sides[2] <= 14)) {
                    moves[1] = true;
                }

                if (cells[cursor[0]][cursor[1]].sides[6] == 0
                        || (cells[cursor[0]][cursor[1]].sides[6] >= 12
                        && cells[cursor[0]][cursor[1]].sides[6] <= 14)) {
                    moves[2] = true;
                }

                if (cells[cursor[0]][cursor[1]].sides[8] == 0
                        || (cells[cursor[0]][cursor[1]].sides[8] >= 12
                        && cells[cursor[0]][cursor[1]].sides[8] <= 14)) {
                    moves[3] = true;
                }

            } else if (modeC) {

                if (cells[cursor[0]][cursor[1]].sides[0] == 0
                        || (cells[cursor[0]][cursor[1]].sides[0] >= 15
                        && cells[cursor[0]][cursor[1]].sides[0] <= 17)) {
                    moves[0] = true;
                }

                if (cells[cursor[0]][cursor[1]].sides[2] == 0
                        || (cells[cursor[0]][cursor[1]].sides[2] >= 15
                        && cells[cursor[0]][cursor[1]].sides[2] <= 17)) {
                    moves[1] = true;
                }

                if (cells[cursor[0]][cursor[1]].sides[6] == 0
                        || (cells[cursor[0]][cursor[1]].sides[6] >= 15
                        && cells[cursor[0]][cursor[1]].sides[6] <= 17)) {
                    moves[2] = true;
                }

                if (cells[cursor[0]][cursor[1]].sides[8] == 0
                        || (cells[cursor[0]][cursor[1]].sides[8] >= 15
                        && cells[cursor[0]][cursor[1]].sides[8] <= 17)) {
                    moves[3] = true;
                }
            }

        } else {

            if (cells[cursor[0]][cursor[1]].sides[0] == 0
                    || (cells[cursor[0]][cursor[1]].sides[0] >= 12
                    && cells[cursor[0]][cursor[1]].sides[0] <= 20)) {
                moves[0] = true;
            }

            if (cells[cursor[0]][cursor[1]].sides[2] == 0
                    || (cells[cursor[0]][cursor[1]].sides[2] >= 12
                    && cells[cursor[0]][cursor[1]].sides[2] <= 20)) {
                moves[1] = true;
            }

            if (cells[cursor[0]][cursor[1]].sides[6] == 0
                    || (cells[cursor[0]][cursor[1]].sides[6] >= 12
                    && cells[cursor[0]][cursor[1]].sides[6] <= 20)) {
                moves[2] = true;
            }

            if (cells[cursor[0]][cursor[1]].sides[8] == 0
                    || (cells[cursor[0]][cursor[1]].sides[8] >= 12
                    && cells[cursor[0]][cursor[1]].sides[8] <= 20)) {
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
        int centerX = (GameScreen2.getWidth() - anchorSprites[0].getWidth()) >> 1;
        int top = offsetY;
        Point basisX = anchorSprites[0].getFrame(0);
        Point basisY = anchorSprites[0].getFrame(1);
        int originX = centerX + (basisX.width * col - basisY.width * row);
        int originY = top + (basisX.height * col + basisY.height * row);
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
        int centerX = (GameScreen2.getWidth() - anchorSprites[0].getWidth()) >> 1;
        int top = offsetY;
        Point basisX = anchorSprites[0].getFrame(0);
        Point basisY = anchorSprites[0].getFrame(1);
        int originX = centerX + (basisX.width * col - basisY.width * row);
        int originY = top + (basisX.height * col + basisY.height * row);
        int drawX = originX + dx;
        int drawY = originY + dy;
        // The clamp keeps the frame lookup in frames 2 to 10. The first anchor sprite must
        // therefore have at least 11 frames.
        if (index < 0) index = 0;
        if (index > 8) index = 8;
        Point offset = anchorSprites[0].getFrame(index + 2);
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
            for (int x = 0, width = GameScreen2.getWidth(); x < width; x += tileWidth) {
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
                for (int k = 0; k < cells[row][col].sides.length; k++) {
                    cells[row][col].sides[k] = -1;
                }
                cells[row][col].spriteOffset = 0;
                cells[row][col].owner = -1;

                // Only a roll above 300 places a piece. Otherwise the cell is left with owner
                // -1 and spriteOffset 0.
                if (NumberRenderer.randomBetween(1, 1000) > 300) {
                    int pick = NumberRenderer.randomBetween(0, 7);
                    cells[row][col].owner = pick;
                    // Pieces 0 to 4 always start at spriteOffset 0. Higher pieces get a random offset up
                    // to maxCount, which is also the frame the sprite seeks to.
                    if (cells[row][col].owner <= 4) {
                        cells[row][col].spriteOffset = 0;
                    } else {
                        cells[row][col].spriteOffset = NumberRenderer.randomBetween(0, maxCount);
                    }
                    // Any previous sprite is released before it is replaced, so it is not left
                    // behind.
                    if (cells[row][col].sprite != null) {
                        cells[row][col].sprite.release();
                        cells[row][col].sprite = null;
                    }
                    cells[row][col].sprite = new Animation2();
                    // owner indexes bodyPieces, so every value randomBetween(0, 7) can return
                    // must be a valid slot there.
                    bodyPieces[cells[row][col].owner].copyStateTo(cells[row][col].sprite);
                    cells[row][col].sprite.seek(cells[row][col].spriteOffset);
                }
            }
        }
    }

    /**
     * Draws the three slots at (baseCounts[i], pathY[i]). activeIndex picks the layout: -1 is the
     * resting one and 0..4 are the later phases that advancePhase steps through. Values outside
     * -1..4 draw nothing. Slot 0 takes overlay flags[i] and slots 1 and 2 take flags[i] + 15, so
     * overlaySprites needs 15 entries beyond the largest flag.
     */
    private void paintLayers(Graphics drawer) {
        // Calculate boolean once
        int currentStage = gameState.getState();

        // True only in modeA with a stage outside 24..31. Otherwise the resting layout leaves out
        // slot 0's banner and overlay.
        boolean shouldDrawMiddle = modeA && currentStage != 24 && currentStage != 25 && currentStage != 26 && currentStage != 27 && currentStage != 28 && currentStage != 29 && currentStage != 30 && currentStage != 31;

        for (int i = 0; i < 3; i++) {
            if (activeIndex == -1) {
                int drawX = baseCounts[i];
                int drawY = pathY[i];
                if (i == 0 && bannerSprite2 != null) {
                    if (shouldDrawMiddle) {
                        bannerSprite2.render(drawer, drawX, drawY);
                    }
                } else if (cursorSprite2 != null) {
                    cursorSprite2.render(drawer, drawX, drawY);
                }
                if (overlaySprites[flags[i]] != null) {
                    if(i == 0){
                        if(shouldDrawMiddle){
                            overlaySprites[flags[i]].render(drawer, drawX, drawY);
                        }
                    } else {
                        overlaySprites[flags[i] + 15].render(drawer, drawX, drawY);
                    }
                }
            } else if (activeIndex == 0) {
                int drawX = baseCounts[i];
                int drawY = pathY[i];
                if (i == 0 && barSprites2[0] != null) {
                    barSprites2[0].render(drawer, drawX, drawY);
                } else if (cursorSprite2 != null) {
                    cursorSprite2.render(drawer, drawX, drawY);
                }
                // Slot 0 is drawn with barSprites2[0] and gets no overlay.
                if (overlaySprites[flags[i]] != null && i > 0) {
                    overlaySprites[flags[i] + 15].render(drawer, drawX, drawY);
                }
            } else if (activeIndex == 1) {
                int drawX = baseCounts[i];
                int drawY = pathY[i];
                // Only slots 1 and 2 are drawn.
                if (i > 0) {
                    if (cursorSprite2 != null) {
                        cursorSprite2.render(drawer, drawX, drawY);
                    }
                    if (overlaySprites[flags[i]] != null) {
                        overlaySprites[flags[i] + 15].render(drawer, drawX, drawY);
                    }
                }
            } else if (activeIndex == 2) {
                if (i != 0) {
                    int drawX = baseCounts[i];
                    // Slots 1 and 2 are lifted by barFill pixels.
                    int drawY = pathY[i] - barFill;
                    if (cursorSprite2 != null) {
                        cursorSprite2.render(drawer, drawX, drawY);
                    }
                    if (overlaySprites[flags[i]] != null) {
                        overlaySprites[flags[i] + 15].render(drawer, drawX, drawY);
                    }
                }
            } else if (activeIndex == 3) {
                if (i != 0) {
                    // Slots 1 and 2 are drawn at the positions of slots 0 and 1, so the row
                    // appears shifted by one.
                    int drawX = baseCounts[i - 1];
                    int drawY = pathY[i - 1];
                    if (i == 1 && barSprites2[3] != null) {
                        barSprites2[3].render(drawer, drawX, drawY);
                    } else if (cursorSprite2 != null) {
                        cursorSprite2.render(drawer, drawX, drawY);
                    }
                    if (overlaySprites[flags[i]] != null) {
                        overlaySprites[flags[i] + 15].render(drawer, drawX, drawY);
                    }
                }
            } else if (activeIndex == 4) {
                int drawX = baseCounts[i];
                int drawY = pathY[i];
                if (i == 0 && bannerSprite2 != null) {
                    bannerSprite2.render(drawer, drawX, drawY);
                } else if (i == 2 && barSprites2[4] != null) {
                    barSprites2[4].render(drawer, drawX, drawY);
                } else if (cursorSprite2 != null) {
                    cursorSprite2.render(drawer, drawX, drawY);
                }
                // Slot 2 gets no overlay in this layout; barSprites2[4] already replaced its base.
                if (overlaySprites[flags[i]] != null) {
                    if (i == 0) {
                        overlaySprites[flags[i]].render(drawer, drawX, drawY);
                    } else if (i < 2) {
                        overlaySprites[flags[i] + 15].render(drawer, drawX, drawY);
                    }
                }
            }
        }
    }

    /**
     * Breadth-first search over edgeBits, indexed row-major, from the type 3 cell to the type 2
     * cell. Returns false if the goal is not reached within distance.length dequeues. With
     * isFinalPath it then walks the path back, filling bonusX/bonusY and the countA/countB flags.
     * bonusMode stays false during the search and turns true only when that walk begins.
     */
    private boolean findPath(boolean isFinalPath) {
        if (isFinalPath) {
            this.bonusMode = false;
        }

        // 1. Initialize Dimensions (row-major: index = row * width + col)
        this.gridWidth = this.edgeBits[0].length;
        this.cellCount = this.edgeBits.length * this.gridWidth;

        // 2. Reset Pathfinding Arrays
        for (int k = 0; k < this.cellCount; k++) {
            // distance is both the reached mark and the queue link: -1 reads as unreached, -2 is a
            // wall, and any other value is the next cell in the queue. lineLengths holds, for each
            // reached cell, the offset back to the cell it was reached from.
            this.distance[k] = -1;
            this.lineLengths[k] = -1;

            int cellType = this.edgeBits[k / gridWidth][k % gridWidth];

            if (cellType == 0) {
                distance[k] = -2; // blocked / wall
            } else if (cellType == 2) {
                this.goalIndex = k;
            } else if (cellType == 3) {
                this.startIndex = k;
            }
        }

        // 3. Initialize Search State
        this.curNode = this.startIndex;
        // stepB is the queue tail and curNode the head. Appending writes into the tail's entry, so
        // the start cell stops reading -1 after the first append.
        this.stepB = this.startIndex;
        int stepCounter = 0;
        int maxSteps = distance.length;

        // 4. BFS Loop; distance[] links the visited nodes into a queue
        while (curNode != goalIndex) {
            // Explore 4 neighbors
            setParent(curNode, 1);
            setParent(curNode, -1);
            setParent(curNode, gridWidth);
            setParent(curNode, -gridWidth);

            // Move to next node in the queue
            if (curNode >= 0 && curNode < distance.length) {
                // When the queue runs dry, the head reads a link that is still -1. curNode then
                // stays out of range, and only the step cap ends the loop.
                curNode = distance[curNode];
            }

            // Safety break
            if (++stepCounter == maxSteps) {
                return false;
            }
        }

        // 5. Trace Path and Find Branches
        if (!isFinalPath) {
            return true;
        }

        this.bonusMode = true;

        int currentDir = 0; // 1=up, 2=down, 3=left, 4=right
        // lineIndex and rowIndex start at the cursor and move one cell per record, in step with
        // bonusX/bonusY. Left/right moves change lineIndex, so cells is indexed
        // [horizontal][vertical] here.
        int lineIndex = cursor[0];
        int rowIndex = cursor[1];
        int segmentLength = 1;
        int prevX = -1;
        int prevY = -1;
        int pathLen = 0;

        // Backtrack from the end of the path to the start, recording every third step
        while (curNode != startIndex) {
            // segmentLength starts at 1, so the first record is made one step back from the goal
            // and then at every third cell after that.
            if (++segmentLength == 3) {
                // Get the direction of the segment
                if (curNode >= 0 && curNode < lineLengths.length) {
                    // The stored offset points from this cell toward its parent, so the direction
                    // is that of the walk back to the start. With gridWidth 5, an offset of 5
                    // gives 2 (down) and -5 gives 1 (up).
                    int step = lineLengths[curNode];
                    if (step > 0) {
                        currentDir = (step == 1) ? 4 : 2;
                    } else if (step == -1) {
                        currentDir = 3;
                    } else {
                        currentDir = 1;
                    }
                }

                // Carry over accumulated offset
                if (pathLen > 0) {
                    // Each record adds exactly one unit to the previous total, whatever the
                    // three-cell spacing, so entries are running offsets: directions 4, 4, 2 give
                    // (1,0), (2,0), (2,1).
                    prevX = bonusX[pathLen - 1];
                    prevY = bonusY[pathLen - 1];
                }

                if (curNode >= 0 && curNode < lineLengths.length) {
                    if (currentDir == 1) {
                        rowIndex--;
                        if (pathLen == 0) {
                            bonusX[pathLen] = 0;
                            bonusY[pathLen] = -1;
                        } else {
                            bonusX[pathLen] = prevX;
                            bonusY[pathLen] = prevY - 1;
                        }
                    } else if (currentDir == 2) {
                        rowIndex++;
                        if (pathLen == 0) {
                            bonusX[pathLen] = 0;
                            bonusY[pathLen] = 1;
                        } else {
                            bonusX[pathLen] = prevX;
                            bonusY[pathLen] = prevY + 1;
                        }
                    } else if (currentDir == 3) {
                        lineIndex--;
                        if (pathLen == 0) {
                            bonusX[pathLen] = -1;
                            bonusY[pathLen] = 0;
                        } else {
                            bonusX[pathLen] = prevX - 1;
                            bonusY[pathLen] = prevY;
                        }
                    } else if (currentDir == 4) {
                        lineIndex++;
                        if (pathLen == 0) {
                            bonusX[pathLen] = 1;
                            bonusY[pathLen] = 0;
                        } else {
                            bonusX[pathLen] = prevX + 1;
                            bonusY[pathLen] = prevY;
                        }
                    }

                    // Scan 3x5 area around the cursor
                    if (lineIndex >= cursor[0] - 1 && lineIndex <= cursor[0] + 1 && rowIndex >= cursor[1] - 2 && rowIndex <= cursor[1] + 2) {
                        // Kind 6, or a level above 1, flags the cell's group in countA; levels 0
                        // and 1 flag it in countB. This method only ever sets flags to 1, never
                        // clears them.
                        if (cells[lineIndex][rowIndex].state == 6) {
                            countA[cells[lineIndex][rowIndex].variant] = 1;
                        } else if (cells[lineIndex][rowIndex].level <= 1) {
                            countB[cells[lineIndex][rowIndex].variant] = 1;
                        } else {
                            countA[cells[lineIndex][rowIndex].variant] = 1;
                        }
                    }
                } else {
                    // For an out-of-range cell the entry repeats the previous offset, or (0,0) for
                    // the first, so the record count still advances.
                    if (pathLen == 0) {
                        bonusX[pathLen] = 0;
                        bonusY[pathLen] = 0;
                    } else {
                        bonusX[pathLen] = prevX;
                        bonusY[pathLen] = prevY;
                    }
                }

                pathLen++;

                // Stops once bonusX is full; bonusY must be at least as long as bonusX.
                if (pathLen >= bonusX.length) {
                    return true;
                }
                segmentLength = 0;
            }

            if (curNode >= 0 && curNode < lineLengths.length) {
                curNode += lineLengths[curNode];
            }
        }

        return true;
    }

    /**
     * Appends curNode + step if that index lies inside distance and still reads -1, so walls (-2)
     * and linked cells are skipped. The link goes into the current tail, so the newly appended
     * cell keeps -1 until another cell follows it. Storing -step lets the walk back add
     * lineLengths[n] to reach the parent: from cell 7 with step 5, cell 12 gets -5, and 12 + -5 =
     * 7.
     */
    private void setParent(int curNode, int step) {

        // A step of one stays within its row, so the search never wraps to the next row.
        if ((step == 1 || step == -1) && (curNode + step) / gridWidth != curNode / gridWidth) {
            return;
        }

        // Bound checks
        if ((curNode + step) >= 0 && (curNode + step) < distance.length && distance[curNode + step] == -1) {
            // Mark as visited
            // Set direction for traceback
            distance[stepB] = curNode + step;
            stepB = curNode + step;
            lineLengths[curNode + step] = -step;
        }
    }

    private void drawTitle(Graphics drawer) {
        int screenW = GameScreen2.getWidth();
        flashSprite.render(drawer, screenW, 0);
        Point frame = flashSprite.getFrame(0);
        int x = screenW + frame.x;
        // Text is centred vertically in frame 0: with frame.y 10, height 40 and font height 16, y
        // = 10 + 20 - 8 = 22. x starts at the frame's offset measured from the screen width.
        int y = frame.y + (frame.height >> 1) - (font.getHeight() >> 1);
        font.drawString(drawer, heading, x, y, 20);
    }

    // Render regular caption
    private void drawSubtitle(Graphics drawer) {
        int screenW = GameScreen2.getWidth();
        bannerSprite.render(drawer, screenW, 0);
        Point frame = bannerSprite.getFrame(0);
        int x = screenW + frame.x;
        int y = frame.y + (frame.height >> 1) - (font.getHeight() >> 1);
        font.drawString(drawer, caption, x, y, 20);
    }

    /**
     * Masks 0..3 map to one fixed sprite. Masks 4..9 choose between two sprites, 10..13 choose by
     * a pair from three options, and 14 by a pair from four. Any other mask gives 0. The option
     * count equals the number of isGroup tests the mask passes.
     */
    private static int pickSprite(int mask) {
        int sprite = 0;
        int indexA = NumberRenderer.randomBetween(0, 3);
        int indexB = NumberRenderer.randomBetween(0, 3);
        switch (mask) {
            case 0:
                sprite = 4;
                break;
            case 1:
                sprite = 12;
                break;
            case 2:
                sprite = 16;
                break;
            case 3:
                sprite = 8;
                break;
            case 4:
                sprite = indexA > 1 ? 2 : 9;
                break;
            case 5:
                sprite = indexA > 1 ? 14 : 7;
                break;
            case 6:
                sprite = indexA > 1 ? 1 : 5;
                break;
            case 7:
                sprite = indexA > 1 ? 10 : 6;
                break;
            case 8:
                sprite = indexA > 1 ? 11 : 15;
                break;
            case 9:
                sprite = indexA > 1 ? 3 : 13;
                break;
            case 10:
                // Redraws until indexA is in 0..2 and indexB is in 0..2 and differs from it, so
                // the pair always names two different options.
                while (indexA > 2) {
                    indexA = NumberRenderer.randomBetween(0, 2);
                }
                while (indexB > 2 || indexB == indexA) {
                    indexB = NumberRenderer.randomBetween(0, 2);
                }

                switch (indexA) {
                    case 0:
                        sprite = indexB == 1 ? 2 : 1;
                        break;

                    case 1:
                        sprite = indexB == 0 ? 9 : 10;
                        break;

                    case 2:
                        sprite = indexB == 0 ? 5 : 6;
                        break;

                    default:
                        break;
                }
                break;
            case 11:
                while (indexA > 2) {
                    indexA = NumberRenderer.randomBetween(0, 2);
                }
                while (indexB > 2 || indexB == indexA) {
                    indexB = NumberRenderer.randomBetween(0, 2);
                }

                switch (indexA) {
                    case 0:
                        sprite = indexB == 1 ? 11 : 10;
                        break;

                    case 1:
                        sprite = indexB == 0 ? 15 : 14;
                        break;

                    case 2:
                        sprite = indexB == 0 ? 6 : 7;
                        break;

                    default:
                        break;
                }
                break;
            case 12:
                while (indexA > 2) {
                    indexA = NumberRenderer.randomBetween(0, 2);
                }
                while (indexB > 2 || indexB == indexA) {
                    indexB = NumberRenderer.randomBetween(0, 2);
                }

                switch (indexA) {
                    case 0:
                        sprite = indexB == 1 ? 2 : 3;
                        break;

                    case 1:
                        sprite = indexB == 0 ? 9 : 11;
                        break;

                    case 2:
                        sprite = indexB == 0 ? 13 : 15;
                        break;

                    default:
                        break;
                }
                break;
            case 13:
                while (indexA > 2) {
                    indexA = NumberRenderer.randomBetween(0, 2);
                }
                while (indexB > 2 || indexB == indexA) {
                    indexB = NumberRenderer.randomBetween(0, 2);
                }

                switch (indexA) {
                    case 0:
                        sprite = indexB == 1 ? 3 : 1;
                        break;

                    case 1:
                        sprite = indexB == 0 ? 13 : 14;
                        break;

                    case 2:
                        sprite = indexB == 0 ? 5 : 7;
                        break;

                    default:
                        break;
                }
                break;
            case 14:
                // Only indexB is redrawn here; both come from randomBetween(0, 3) and end up
                // different.
                while (indexB == indexA) {
                    indexB = NumberRenderer.randomBetween(0, 3);
                }
                switch (indexA) {
                    case 0:
                        sprite = indexB == 1 ? 2 :
                                indexB == 2 ? 3 :
                                        1;
                        break;

                    case 1:
                        sprite = indexB == 0 ? 9 :
                                indexB == 2 ? 11 :
                                        10;
                        break;

                    case 2:
                        sprite = indexB == 0 ? 13 :
                                indexB == 1 ? 15 :
                                        14;
                        break;

                    case 3:
                        sprite = indexB == 0 ? 5 :
                                indexB == 1 ? 6 :
                                        7;
                        break;

                    default:
                        break;
                }
                break;
            default:
                break;
        }
        return sprite;
    }

    /**
     * Masks 0..3 pass exactly one of the four group tests, 4..9 pass two, 10..13 pass three, and
     * 14 and 15 pass all four.
     */
    private static boolean isGroupOne(int mask) {
        return mask == 0 || mask == 4 || mask == 6 || mask == 9 || mask == 10 || mask == 12 || mask == 13 || mask == 14 || mask == 15;
    }

    private static boolean isGroupTwo(int mask) {
        return mask == 1 || mask == 4 || mask == 7 || mask == 8 || mask == 10 || mask == 11 || mask == 12 || mask == 14 || mask == 15;
    }

    private static boolean isGroupThree(int mask) {
        return mask == 2 || mask == 5 || mask == 8 || mask == 9 || mask == 11 || mask == 12 || mask == 13 || mask == 14 || mask == 15;
    }

    private static boolean isGroupFour(int mask) {
        return mask == 3 || mask == 5 || mask == 6 || mask == 7 || mask == 10 || mask == 11 || mask == 13 || mask == 14 || mask == 15;
    }

    /**
     * hasB and extraActive become true when any delaysA or delaysB entry equals 1, and those
     * entries' animations are restarted. elapsed ends at 0 if either is set, otherwise at
     * bossIndex.
     */
    public final void refreshSlots() {
        this.hasB = false;
        this.extraActive = false;
        int i = 0;
        while (true) {
            if (i >= this.delaysA.length) break;
            if (this.delaysA[i] == 1) {
                this.hasB = true;
                break;
            }
            i++;
        }
        int i2 = 0;
        while (true) {
            if (i2 >= this.delaysB.length) break;
            if (this.delaysB[i2] == 1) {
                this.extraActive = true;
                break;
            }
            i2++;
        }
        if (this.hasB) {
            this.elapsed = 0;
            for (int i3 = 0; i3 < this.delaysA.length; i3++) {
                if (this.delaysA[i3] == 1 && this.downLargeSprites[i3] != null) {
                    this.downLargeSprites[i3].play(0, 1, false);
                }
            }
        }
        if (this.extraActive) {
            this.elapsed = 0;
            for (int i4 = 0; i4 < this.delaysB.length; i4++) {
                if (this.delaysB[i4] == 1 && this.downSmallSprites[i4] != null) {
                    this.downSmallSprites[i4].play(0, 1, false);
                }
            }
        }
        if (!this.hasB && !this.extraActive) {
            this.elapsed = this.bossIndex;
        } else {
            this.elapsed = 0;
        }
    }

    /**
     * Returns true at most once for each time hudReady is set, because reading it clears it.
     */
    public final boolean consumeRedraw() {
        if (!hudReady) return false;
        hudReady = false;
        return true;
    }

    public final void requestRedraw() {
        frameLimit = 1;
        dirty2 = true;
    }

    /**
     * Each of the three panes gets its own Animation2, seeded from headerSprite by copyStateTo.
     */
    public final void createPanes() {
        this.frames2 = new Animation2[3];
        for (int i = 0; i < this.frames2.length; i++) {
            this.frames2[i] = new Animation2();
            this.headerSprite.copyStateTo(this.frames2[i]);
        }
    }

    /**
     * The label shows only for cursor values 12..20, which index entries 0..8 of the bolt, eleven
     * and normalC arrays; a value of 15 uses entry 3.
     */
    public final void layoutLabel() {
        int i = 8;
        int cursorValue = getCursorValue();
        if (cursorValue < 12 || cursorValue > 20) {
            this.labelVisible = false;
            return;
        }
        int i2 = getCursorValue();
        int dir = computeDirIndex();
        if (dir < 0) {
            dir = 0;
        }
        // The direction index is clamped to 0..8, with values above 8 using 8, and selects anchor
        // frame i + 2, which covers frames 2..10.
        if (dir <= 8) {
            i = dir;
        }
        int x = (GameScreen2.getWidth() - this.anchorSprites[0].getWidth()) >> 1;
        int y = this.offsetY;
        int x2 = x + this.anchorSprites[0].getFrame(i + 2).x;
        int y2 = y + this.anchorSprites[0].getFrame(i + 2).y;
        // Levels outside 0..3 leave the label at the anchor-frame position.
        switch (this.cells[cursor[0]][cursor[1]].level) {
            case 0:
            case 1:
                x2 += this.boltSprites[i2 - 12].getFrame(0).x;
                y2 += this.boltSprites[i2 - 12].getFrame(0).y;
                break;
            case 2:
                x2 += this.elevenSprites[i2 - 12].getFrame(0).x;
                y2 += this.elevenSprites[i2 - 12].getFrame(0).y;
                break;
            case 3:
                x2 += this.normalSpritesC[i2 - 12].getFrame(0).x;
                y2 += this.normalSpritesC[i2 - 12].getFrame(0).y;
                break;
        }
        this.labelX = x2;
        this.labelY = y2;
        this.labelVisible = true;
        int num = this.cells[cursor[0]][cursor[1]].timers[computeDirIndex()];
        this.textBuffer.append(captionText);
        this.textBuffer.append(num);
        this.label = this.textBuffer.toString();
        // textBuffer is emptied after use so the next call starts from captionText alone.
        this.textBuffer.delete(0, this.textBuffer.length());
    }

    public final int getPhase() {
        return this.activeIndex;
    }

    /**
     * Returns true on the call that brings phase to 0, without moving activeIndex; otherwise it
     * steps activeIndex. Starting from phase 3 and activeIndex -1, the calls give 0, then 1, then
     * true with activeIndex still 1.
     */
    public final boolean advancePhase() {
        this.phase--;
        if (this.phase == 0) return true;
        this.activeIndex++;
        return false;
    }

    public final boolean isFinished2() {
        return this.finished;
    }

    /**
     * The setup methods store 11 only when hasLinePiece() was false. This therefore marks the
     * timer finished once a line piece exists while an 11 is still in the sequence.
     */
    public final void checkFlags() {
        if (!modeA) return;
        for (int i = 0; i < this.sequence.length; i++) {
            if (this.sequence[i] == 11 && hasLinePiece()) {
                this.finished = true;
            }
        }
    }

    public final void markFinished() {
        this.finished = true;
    }

    public final int getCounter() {
        return this.counter3;
    }

    public final int getLimit() {
        return this.currentPiece;
    }

    /**
     * sequence needs at least five entries. currentPiece, which getLimit returns, is always
     * sequence[2]: 5 here, and 6 or 9 in setupTimerB.
     */
    public final void setupTimerA() {
        this.finished = false;
        this.phaseElapsed = 0;
        this.menuShift = 0;
        if (hasLinePiece()) {
            this.sequence[0] = 2;
        } else {
            this.sequence[0] = 11;
        }
        this.sequence[1] = 3;
        this.sequence[2] = 5;
        if (hasLinePiece()) {
            this.sequence[3] = 2;
        } else {
            this.sequence[3] = 11;
        }
        this.sequence[4] = 3;
        this.currentPiece = this.sequence[2];
    }

    public final void setupTimerB() {
        this.finished = false;
        this.phaseElapsed = 0;
        this.menuShift = 0;
        if (hasMatchPiece()) {
            this.sequence[0] = 3;
            this.sequence[1] = 4;
            this.sequence[2] = 6;
            if (hasLinePiece()) {
                this.sequence[3] = 2;
            } else {
                this.sequence[3] = 11;
            }
            this.sequence[4] = 3;
        } else {
            this.sequence[0] = 2;
            this.sequence[1] = 3;
            this.sequence[2] = 9;
            if (hasMatchPiece()) {
                this.sequence[3] = 1;
            } else {
                this.sequence[3] = 10;
            }
            if (hasLinePiece()) {
                this.sequence[4] = 2;
            } else {
                this.sequence[4] = 11;
            }
        }
        this.currentPiece = this.sequence[2];
    }

    public final int getDistance() {
        return Math.abs(this.leftPanel.getOffsetY()) + this.baseY2;
    }

    public final int getEdgeValue() {
        return this.fontSprite.getFrame(1).y;
    }

    /**
     * At exactly gaugeMax / 2 (325 with the default 650), both this and isAtOrBelowHalf return
     * true.
     */
    public final boolean isAboveHalf() {
        return this.bounceY >= this.gaugeMax / 2;
    }

    public final boolean isAtOrBelowHalf() {
        return this.bounceY <= this.gaugeMax / 2;
    }

    /**
     * If none of modeA/B/C is set, target and limitA keep their old values, but active is still
     * set.
     */
    public final void startPhase() {
        if (this.modeA) {
            this.target = this.comboCount;
            if (this.alive) {
                this.limitA = this.maxPages;
            } else {
                this.limitA = this.baseLevelA;
            }
        } else if (this.modeB) {
            this.target = this.countB2;
            this.limitA = this.baseLevelB;
        } else if (this.modeC) {
            this.target = this.countC2;
            this.limitA = this.baseLevelC;
        }
        this.active = true;
    }

    public final boolean hasPending() {
        return this.maxCount2 != this.rangeHi;
    }

    /**
     * maxCount2 and rangeHi scale menuRows by progress with integer division. With menuRows 60,
     * comboCount 2, baseLevelA 3, inactive and not alive: maxCount2 = 1*60/3 = 20 and rangeHi =
     * 2*60/3 = 40. When active, maxCount2 uses target/limitA from startPhase, so limitA must be
     * nonzero. maxPages must be nonzero when alive.
     */
    public final void computeRange() {
        if (this.modeA) {
            if (this.alive) {
                if (this.active) {
                    this.maxCount2 = (this.menuRows * this.target) / this.limitA;
                } else {
                    this.maxCount2 = ((this.comboCount - 1) * this.menuRows) / this.maxPages;
                }
                this.rangeHi = (this.menuRows * this.comboCount) / this.maxPages;
            } else {
                if (this.active) {
                    this.maxCount2 = (this.menuRows * this.target) / this.limitA;
                } else {
                    this.maxCount2 = ((this.comboCount - 1) * this.menuRows) / this.baseLevelA;
                }
                this.rangeHi = (this.menuRows * this.comboCount) / this.baseLevelA;
            }
        } else if (this.modeB) {
            if (this.active) {
                this.maxCount2 = (this.menuRows * this.target) / this.limitA;
            } else {
                this.maxCount2 = ((this.countB2 - 1) * this.menuRows) / this.baseLevelB;
            }
            this.rangeHi = (this.menuRows * this.countB2) / this.baseLevelB;
        } else if (this.modeC) {
            if (this.active) {
                this.maxCount2 = (this.menuRows * this.target) / this.limitA;
            } else {
                this.maxCount2 = ((this.countC2 - 1) * this.menuRows) / this.baseLevelC;
            }
            this.rangeHi = (this.menuRows * this.countC2) / this.baseLevelC;
        }
        // overRange is true once maxCount2 has reached rangeHi; hasPending reports their
        // inequality.
        if (this.maxCount2 < this.rangeHi) {
            this.overRange = false;
        } else {
            this.overRange = true;
        }
        this.scrollAccumulator = 0;
        this.altIconSprite.play(0, -1, false);
    }

    /**
     * Picks the first mode, in order A, B, C, whose count is below its level. When all are
     * reached, the counts clear, the levels return to their initial 3, 2, 1, modeA restarts and
     * alive is cleared.
     */
    public final void resetPhases() {
        if (this.comboCount < this.baseLevelA) {
            this.modeA = true;
            this.modeB = false;
            this.modeC = false;
        } else if (this.countB2 < this.baseLevelB) {
            this.modeA = false;
            this.modeB = true;
            this.modeC = false;
        } else if (this.countC2 < this.baseLevelC) {
            this.modeA = false;
            this.modeB = false;
            this.modeC = true;
        } else {
            this.comboCount = 0;
            this.countB2 = 0;
            this.countC2 = 0;
            this.baseLevelA = 3;
            this.baseLevelB = 2;
            this.baseLevelC = 1;
            this.modeA = true;
            this.modeB = false;
            this.modeC = false;
            this.alive = false;
        }
    }

    /**
     * Works out the mode resetPhases would choose: A unless comboCount has reached baseLevelA and
     * B or C is still short, and A again once all levels are reached. Returns true when any set
     * mode flag differs from that choice. With no flag set it returns false.
     */
    public final boolean isBlocked() {
        boolean result = true;
        boolean currentA = this.modeA;
        boolean currentB = this.modeB;
        boolean currentC = this.modeC;
        boolean finishedA;
        boolean finishedB;
        boolean finishedC;
        if (this.comboCount >= this.baseLevelA) {
            if (this.countB2 < this.baseLevelB) {
                finishedA = false;
                finishedB = true;
                finishedC = false;
            } else if (this.countC2 < this.baseLevelC) {
                finishedA = false;
                finishedB = false;
                finishedC = true;
            } else {
                finishedA = true;
                finishedB = false;
                finishedC = false;
            }
        } else {
            finishedA = true;
            finishedB = false;
            finishedC = false;
        }
        if ((!currentA || finishedA) && ((!currentB || finishedB) && (!currentC || finishedC))) {
            result = false;
        }
        return result;
    }

    public final int getMaxA() {
        return this.baseLevelA;
    }

    public final boolean isModeA() {
        return this.modeA;
    }

    public final boolean isModeB() {
        return this.modeB;
    }

    /**
     * Writes the state in a fixed order with no tags or version, so whatever reads it back must
     * read the same fields in exactly this order. Every array goes out as its length and then its
     * elements. Every grid slot goes out as a presence flag and then its fields. The arrays and
     * grids are dereferenced without checks, so all of them must be non-null before this is
     * called. Returns the same stream so calls can be chained.
     */
    public final DataStream writeState(DataStream out) {
        out.writeInt(cursor.length);
        for (int i = 0; i < cursor.length; i++)
            out.writeInt(cursor[i]);
        out.writeInt(anchor2.length);
        for (int i = 0; i < anchor2.length; i++)
            out.writeInt(anchor2[i]);

        out.writeInt(slideDirection);
        out.writeBoolean(sliding);
        out.writeBoolean(active2);

        out.writeInt(baseLevelA);
        out.writeInt(baseLevelB);
        out.writeInt(baseLevelC);

        out.writeInt(comboCount);
        out.writeInt(countB2);
        out.writeInt(countC2);

        out.writeBoolean(modeA);
        out.writeBoolean(modeB);
        out.writeBoolean(modeC);
        out.writeBoolean(allowSkip);

        out.writeBoolean(active);
        out.writeInt(maxPages);
        out.writeBoolean(alive);
        out.writeInt(lives);
        out.writeInt(score);
        out.writeInt(extraScore);

        out.writeBoolean(northOpen);
        out.writeBoolean(eastOpen);
        out.writeBoolean(southOpen);
        out.writeBoolean(westOpen);

        out.writeInt(counter2);
        out.writeInt(anchor);
        out.writeInt(activeCount);
        out.writeBoolean(dirty);

        // Write int array 'flags'
        out.writeInt(flags.length);
        for (int i = 0; i < flags.length; i++)
            out.writeInt(flags[i]);

        out.writeInt(activeIndex);

        // Write 2D array 'revealed'
        out.writeInt(revealed.length);
        for (int i = 0; i < revealed.length; i++) {
            out.writeInt(revealed[i].length);
            for (int j = 0; j < revealed[i].length; j++)
                out.writeBoolean(revealed[i][j]);
        }

        // Write 'cells' grid (full entries)
        out.writeInt(cells.length);
        for (int row = 0; row < cells.length; row++) {
            out.writeInt(cells[row].length);
            for (int col = 0; col < cells[row].length; col++) {
                // The presence flag is always written, even for an empty slot. The fields follow
                // only when the slot is non-null, so a reader must test the flag before reading
                // any of them.
                if (cells[row][col] == null) {
                    out.writeBoolean(false);
                } else {
                    out.writeBoolean(true);
                }
                if (cells[row][col] != null) {
                    out.writeInt(cells[row][col].state);
                    out.writeInt(cells[row][col].variant);
                    out.writeInt(cells[row][col].level);
                    out.writeInt(cells[row][col].points);
                    out.writeInt(cells[row][col].bonus);
                    out.writeInt(cells[row][col].slot);
                    out.writeBoolean(cells[row][col].filled);
                    out.writeBoolean(cells[row][col].locked);

                    // The sides, marks and timers arrays each go out length first, and
                    // each must be non-null for a present cell.
                    out.writeInt(cells[row][col].sides.length);
                    for (int i = 0; i < cells[row][col].sides.length; i++)
                        out.writeInt(cells[row][col].sides[i]);

                    out.writeInt(cells[row][col].marks.length);
                    for (int i = 0; i < cells[row][col].marks.length; i++)
                        out.writeInt(cells[row][col].marks[i]);

                    out.writeInt(cells[row][col].timers.length);
                    for (int i = 0; i < cells[row][col].timers.length; i++)
                        out.writeInt(cells[row][col].timers[i]);

                    // Only owner is written for the cell's animation. The live sprite and
                    // spriteOffset are not part of this record.
                    out.writeInt(cells[row][col].owner);
                }
            }
        }

        // Write 'borderCells' grid
        out.writeInt(borderCells.length);
        for (int row = 0; row < borderCells.length; row++) {
            out.writeInt(borderCells[row].length);
            for (int col = 0; col < borderCells[row].length; col++) {
                if (borderCells[row][col] == null) {
                    out.writeBoolean(false);
                } else {
                    out.writeBoolean(true);
                }
                if (borderCells[row][col] != null) {
                    // Border, bottom, C and D grids store a shorter record than cells: state, variant
                    // and the sides array only.
                    out.writeInt(borderCells[row][col].state);
                    out.writeInt(borderCells[row][col].variant);
                    out.writeInt(borderCells[row][col].sides.length);
                    for (int i = 0; i < borderCells[row][col].sides.length; i++)
                        out.writeInt(borderCells[row][col].sides[i]);
                }
            }
        }

        // Write 'bottomTiles' grid
        out.writeInt(bottomTiles.length);
        for (int row = 0; row < bottomTiles.length; row++) {
            out.writeInt(bottomTiles[row].length);
            for (int col = 0; col < bottomTiles[row].length; col++) {
                if (bottomTiles[row][col] == null) {
                    out.writeBoolean(false);
                } else {
                    out.writeBoolean(true);
                }
                if (bottomTiles[row][col] != null) {
                    out.writeInt(bottomTiles[row][col].state);
                    out.writeInt(bottomTiles[row][col].variant);
                    out.writeInt(bottomTiles[row][col].sides.length);
                    for (int i = 0; i < bottomTiles[row][col].sides.length; i++)
                        out.writeInt(bottomTiles[row][col].sides[i]);
                }
            }
        }

        // Write 'cellsC' grid
        out.writeInt(cellsC.length);
        for (int row = 0; row < cellsC.length; row++) {
            out.writeInt(cellsC[row].length);
            for (int col = 0; col < cellsC[row].length; col++) {
                if (cellsC[row][col] == null) {
                    out.writeBoolean(false);
                } else {
                    out.writeBoolean(true);
                }
                if (cellsC[row][col] != null) {
                    out.writeInt(cellsC[row][col].state);
                    out.writeInt(cellsC[row][col].variant);
                    out.writeInt(cellsC[row][col].sides.length);
                    for (int i = 0; i < cellsC[row][col].sides.length; i++)
                        out.writeInt(cellsC[row][col].sides[i]);
                }
            }
        }

        // Write 'cellsD' grid
        out.writeInt(cellsD.length);
        for (int row = 0; row < cellsD.length; row++) {
            out.writeInt(cellsD[row].length);
            for (int col = 0; col < cellsD[row].length; col++) {
                if (cellsD[row][col] == null) {
                    out.writeBoolean(false);
                } else {
                    out.writeBoolean(true);
                }
                if (cellsD[row][col] != null) {
                    out.writeInt(cellsD[row][col].state);
                    out.writeInt(cellsD[row][col].variant);
                    out.writeInt(cellsD[row][col].sides.length);
                    for (int i = 0; i < cellsD[row][col].sides.length; i++)
                        out.writeInt(cellsD[row][col].sides[i]);
                }
            }
        }

        return out;
    }

    public final void resetTimers() {
        boardLevel = 8000;
        clearedCount = 0;
        active3 = false;
    }

    /**
     * Counts down by the elapsed step and flips active4 each time the count reaches zero or below,
     * then reloads it to 400. Any overshoot is dropped: with cooldown at 30 and a step of 50 the
     * value goes to -20 and is reset to 400, not 380. cooldown starts at 0, so the first call with
     * a non-negative step flips active4 at once. A step of 0 never flips it.
     */
    public final void tickCooldown(int step) {
        cooldown -= step;
        if (cooldown <= 0) {
            cooldown = 400;
            active4 = !active4;
        }
    }

    /**
     * Runs one step of the staged loading; the step is given by how far target lies past base.
     */
    public final void loadGroupsFor(int base, int target) {
        // target minus base picks one step from 0 to 30, and any other difference loads nothing.
        // Later steps use results of earlier ones: step 8 and step 30 need cells, step 23 needs
        // mainSprite from step 22, and step 30 needs anchorSprites from step 0 and fontSprite from
        // step 22. So run the steps in ascending order.
        int start = 0;
        if (target == base) {
            anchorSprites = new Animation2[anchorSpriteIds.length];
            for (int k = 0; k < anchorSpriteIds.length; k++)
                anchorSprites[k] = IconCache.getIcon(anchorSpriteIds[k]);
            // Assumes at least one anchor id and a non-null icon for it.
            anchorSprites[0].play(0, 1, false);
        } else if (target == base + 1) {
            barSprites = new Animation2[barSpriteIds.length];
            for (int k = 0; k < barSpriteIds.length; k++)
                barSprites[k] = IconCache.getIcon(barSpriteIds[k]);
        } else if (target == base + 2) {
            dialSprites = new Animation2[dialSpriteIds.length];
            for (int k = 0; k < dialSpriteIds.length; k++)
                dialSprites[k] = IconCache.getIcon(dialSpriteIds[k]);
        } else if (target == base + 3) {
            baseSprites = new Animation2[baseSpriteIds.length];
            for (int k = 0; k < baseSpriteIds.length; k++)
                baseSprites[k] = IconCache.getIcon(baseSpriteIds[k]);
        } else if (target == base + 4) {
            bonusLargeSprites = new Animation2[bonusLargeSpriteIds.length];
            for (int k = 0; k < bonusLargeSpriteIds.length; k++)
                bonusLargeSprites[k] = IconCache.getIcon(bonusLargeSpriteIds[k]);
            bonusSmallSprites = new Animation2[bonusSmallSpriteIds.length];
            for (int k = 0; k < bonusSmallSpriteIds.length; k++)
                bonusSmallSprites[k] = IconCache.getIcon(bonusSmallSpriteIds[k]);
            // Step 6 writes bossIndex again, so once both steps have run it holds the period of
            // downLargeSprites[0].
            bossIndex = bonusLargeSprites[0].getPeriod();
        } else if (target == base + 5) {
            fiveSprites = new Animation2[fiveSpriteIds.length];
            for (int k = 0; k < fiveSpriteIds.length; k++)
                fiveSprites[k] = IconCache.getIcon(fiveSpriteIds[k]);
            bottomSprites = new Animation2[bottomSpriteIds.length];
            for (int k = 0; k < bottomSpriteIds.length; k++)
                bottomSprites[k] = IconCache.getIcon(bottomSpriteIds[k]);
        } else if (target == base + 6) {
            downLargeSprites = new Animation2[downLargeSpriteIds.length];
            for (int k = 0; k < downLargeSpriteIds.length; k++)
                downLargeSprites[k] = IconCache.getIcon(downLargeSpriteIds[k]);
            downSmallSprites = new Animation2[downSmallSpriteIds.length];
            for (int k = 0; k < downSmallSpriteIds.length; k++)
                downSmallSprites[k] = IconCache.getIcon(downSmallSpriteIds[k]);
            bossIndex = downLargeSprites[0].getPeriod();
        } else if (target == base + 7) {
            bulbSprites = new Animation2[bulbSpriteIds.length];
            for (int k = 0; k < bulbSpriteIds.length; k++)
                bulbSprites[k] = IconCache.getIcon(bulbSpriteIds[k]);
        } else if (target == base + 8) {
            // This animation is built only to read its period into maxCount, which bounds the
            // random offsets below. It is released right after.
            Animation2 m = new Animation2(SpriteCache.loadSprite(131185, true));
            maxCount = m.getPeriod();
            m.release();
            bodyPieces = new Animation2[PATTERN_A.length];
            for (int k = 0; k < PATTERN_A.length; k++) {
                bodyPieces[k] = IconCache.getIcon(PATTERN_A[k]);
                // Entries can be null, so only the pieces that were found are started.
                if (bodyPieces[k] != null)
                    bodyPieces[k].play(0, -1, false);
            }
            // Every cell is dereferenced, so cells and all of its entries must exist before this
            // step runs.
            for (int row = 0; row < cells.length; row++) {
                for (int col = 0; col < cells[row].length; col++) {
                    // An unassigned kind 4 cell gets a piece only when a draw from 1..1000 is
                    // above 500. It then takes an index in 8..13 and offset 0. Any sprite it
                    // already held is released before the new one replaces it.
                    if (cells[row][col].state == 4) {
                        if (cells[row][col].owner == -1) {
                            if (NumberRenderer.randomBetween(1, 1000) > 500) {
                                int value = NumberRenderer.randomBetween(8, 13);
                                cells[row][col].owner = value;
                                cells[row][col].spriteOffset = 0;
                                if (cells[row][col].sprite != null) {
                                    cells[row][col].sprite.release();
                                    cells[row][col].sprite = null;
                                }
                                cells[row][col].sprite = new Animation2();
                                bodyPieces[cells[row][col].owner].copyStateTo(
                                        cells[row][col].sprite);
                                cells[row][col].sprite.seek(cells[row][col].spriteOffset);
                            }
                        } else {
                            cells[row][col].sprite = new Animation2();
                            bodyPieces[cells[row][col].owner].copyStateTo(
                                    cells[row][col].sprite);
                            cells[row][col].sprite.seek(cells[row][col].spriteOffset);
                        }
                    } else if (cells[row][col].state == 5) {
                        if (cells[row][col].owner != -1) {
                            int value = NumberRenderer.randomBetween(0, maxCount);
                            cells[row][col].spriteOffset = value;
                            cells[row][col].sprite = new Animation2();
                            bodyPieces[cells[row][col].owner].copyStateTo(
                                    cells[row][col].sprite);
                            cells[row][col].sprite.seek(cells[row][col].spriteOffset);
                        }
                    } else if (cells[row][col].owner == 14) {
                        cells[row][col].sprite = new Animation2();
                        bodyPieces[cells[row][col].owner].copyStateTo(
                                cells[row][col].sprite);
                        cells[row][col].sprite.play(0, -1, false);
                    }
                }
            }
        } else if (target == base + 9) {
            edgeSprites = new Animation2[edgeSpriteIds.length];
            for (int k = 0; k < edgeSpriteIds.length; k++)
                edgeSprites[k] = IconCache.getIcon(edgeSpriteIds[k]);
        } else if (target == base + 10) {
            boltSprites = new Animation2[boltSpriteIds.length];
            for (int k = 0; k < boltSpriteIds.length; k++)
                boltSprites[k] = IconCache.getIcon(boltSpriteIds[k]);
            emblemSprites = new Animation2[emblemSpriteIds.length];
            for (int k = 0; k < emblemSpriteIds.length; k++)
                emblemSprites[k] = IconCache.getIcon(emblemSpriteIds[k]);
            medalSprites = new Animation2[medalSpriteIds.length];
            for (int k = 0; k < medalSpriteIds.length; k++)
                medalSprites[k] = IconCache.getIcon(medalSpriteIds[k]);
        } else if (target == base + 11) {
            elevenSprites = new Animation2[elevenSpriteIds.length];
            for (int k = 0; k < elevenSpriteIds.length; k++)
                elevenSprites[k] = IconCache.getIcon(elevenSpriteIds[k]);
            colPanelsA = new Animation2[colPanelIdsA.length];
            for (int k = 0; k < colPanelIdsA.length; k++)
                colPanelsA[k] = IconCache.getIcon(colPanelIdsA[k]);
            colPanelsB = new Animation2[colPanelIdsB.length];
            for (int k = 0; k < colPanelIdsB.length; k++)
                colPanelsB[k] = IconCache.getIcon(colPanelIdsB[k]);
        } else if (target == base + 12) {
            normalSpritesC = new Animation2[normalSpriteIdsC.length];
            for (int k = 0; k < normalSpriteIdsC.length; k++)
                normalSpritesC[k] = IconCache.getIcon(normalSpriteIdsC[k]);
            coinSprites = new Animation2[coinSpriteIds.length];
            for (int k = 0; k < coinSpriteIds.length; k++)
                coinSprites[k] = IconCache.getIcon(coinSpriteIds[k]);
            keySprites = new Animation2[keySpriteIds.length];
            for (int k = 0; k < keySpriteIds.length; k++)
                keySprites[k] = IconCache.getIcon(keySpriteIds[k]);
        } else if (target == base + 13) {
            cellSprites = new Animation2[cellSpriteIds.length];
            for (int k = 0; k < cellSpriteIds.length; k++)
                cellSprites[k] = IconCache.getIcon(cellSpriteIds[k]);
        } else if (target == base + 14) {
            cardSprites = new Animation2[cardSpriteIds.length];
            for (int k = 0; k < cardSpriteIds.length; k++)
                cardSprites[k] = IconCache.getIcon(cardSpriteIds[k]);
        } else if (target >= base + 15 && target <= base + 20) {
            if (target == base + 15) {
                altOverlaySpritesA = new Animation2[altOverlayIdsA.length];
                for (int k = 0; k < altOverlayIdsA.length; k++)
                    altOverlaySpritesA[k] = IconCache.getIcon(altOverlayIdsA[k]);
            } else if (target == base + 16) {
                altOverlaySpritesB = new Animation2[altOverlayIdsB.length];
                for (int k = 0; k < altOverlayIdsB.length; k++)
                    altOverlaySpritesB[k] = IconCache.getIcon(altOverlayIdsB[k]);
            } else if (target == base + 17) {
                altOverlaySpritesC = new Animation2[altOverlayIdsC.length];
                for (int k = 0; k < altOverlayIdsC.length; k++)
                    altOverlaySpritesC[k] = IconCache.getIcon(altOverlayIdsC[k]);
            } else if (target == base + 18) {
                eighteenSprites = new Animation2[eighteenSpriteIds.length];
                for (int k = 0; k < eighteenSpriteIds.length; k++)
                    eighteenSprites[k] = IconCache.getIcon(eighteenSpriteIds[k]);
            } else if (target == base + 19) {
                bannerTwoSprites = new Animation2[bannerTwoSpriteIds.length];
                for (int k = 0; k < bannerTwoSpriteIds.length; k++)
                    bannerTwoSprites[k] = IconCache.getIcon(bannerTwoSpriteIds[k]);
            } else if (target == base + 20) {
                crestSprites = new Animation2[crestSpriteIds.length];
                for (int k = 0; k < crestSpriteIds.length; k++)
                    crestSprites[k] = IconCache.getIcon(crestSpriteIds[k]);
            }
        } else if (target == base + 21) {
            // The icon lookup here can return null, so tileWidth is set only when it returns one.
            // Otherwise tileWidth keeps its previous value.
            cursorSprite = IconCache.getIcon(-1);
            flashSprite = IconCache.getIcon(131375);
            bannerSprite = IconCache.getIcon(131376);
            if (cursorSprite != null) {
                tileWidth = cursorSprite.getWidth();
            }
        } else if (target == base + 22) {
            mainSprite = IconCache.getIcon(131294);
            countSprite = IconCache.getIcon(131725);
            handB = IconCache.getIcon(131727);
            handC = IconCache.getIcon(131729);
            leftPanel = IconCache.getIcon(131296);
            iconSprite = IconCache.getIcon(131295);
            altIconSprite = IconCache.getIcon(131726);
            fontSprite = IconCache.getIcon(131728);
            // iconSprite and leftPanel are used without a null check, so both icons must be
            // available at this step.
            menuRows = iconSprite.getWidth();
            baseY2 = leftPanel.getHeight();
            menuHeight = iconSprite.getFrame(0).width;
        } else if (target == base + 23) {
            overlaySprites = new Animation2[PATTERN_B.length];
            for (int k = 0; k < PATTERN_B.length; k++)
                overlaySprites[k] = IconCache.getIcon(PATTERN_B[k]);
            cursorSprite2 = IconCache.getIcon(131133);
            bannerSprite2 = IconCache.getIcon(131377);
            barSprites2 = new Animation2[barSpriteIds2.length];
            for (int k = 0; k < barSpriteIds2.length; k++)
                barSprites2[k] = IconCache.getIcon(barSpriteIds2[k]);
            // The base counts and path y values are built only once. Later runs of this step keep
            // the first values. They are read from the first three cells in reverse order, so
            // mainSprite must supply at least three cells.
            if (baseCounts == null && pathY == null) {
                baseCounts = new int[3];
                pathY = new int[3];
                Point[] points = mainSprite.getCells();
                for (int k = 0; k < 3; k++) {
                    baseCounts[k] = points[2 - k].x;
                    pathY[k] = points[2 - k].y;
                }
                // Gap between the first two cells' y values: for y values 120 and 90, barMax is
                // 30.
                barMax = points[0].y - points[1].y;
                for (int k = 0; k < points.length; k++)
                    points[k] = null;
            }
        } else if (target == base + 24) {
            if (sequence == null) {
                sequence = new int[5];
            }
            buttonSprites = new Animation2[buttonSpriteIds.length];
            for (int k = 0; k < buttonSpriteIds.length; k++)
                buttonSprites[k] = IconCache.getIcon(buttonSpriteIds[k]);
            // Requires at least seven button ids, because the width and anchor are read from entry
            // 6.
            gapWidth = buttonSprites[6].getWidth();
            hudSlotB = buttonSprites[6].getHeight();
        } else if (target == base + 25) {
            headerSprite = IconCache.getIcon(131531);
            blankCell = IconCache.getIcon(131556);
            hudThird = IconCache.getIcon(131621);
            hudFourth = IconCache.getIcon(131702);

            // headerSprite must be non-null. hudReady is set only after all four HUD icons have
            // been fetched.
            headerSprite.play(0, 1, false);
            hudReady = true;
        } else if (target == base + 26) {
            buttons = new Animation2[buttonIds.length];
            for (int k = 0; k < buttonIds.length; k++)
                buttons[k] = IconCache.getIcon(buttonIds[k]);
            activeSlot = IconCache.getIcon(131260);
        } else if (target == base + 27 || target == base + 28) {
            // nothing is loaded at these steps
        } else if (target == base + 29) {
            extras = new Animation2[extraIds.length];
            for (int k = 0; k < extraIds.length; k++)
                extras[k] = IconCache.getIcon(extraIds[k]);
        } else if (target == base + 30) {
            // finished2 makes this layout setup one-shot. It runs once and clears the flag, so
            // later calls skip it until finished2 is set again.
            if (finished2) {
                finished2 = false;
                // Half the bar height plus a quarter of the anchor value, both rounded down by the
                // shifts. With a bar height of 40 and an anchor of 24 this gives 20 + 6 = 26.
                offsetY = (GameScreen2.getBarHeight() >> 1)
                        + (anchorSprites[0].getHeight() >> 2);
                index = 147;
                mode = 122;
                gaugeWidth = fontSprite.getFrame(1).x;
                bottomX = fontSprite.getFrame(1).y;
                bottomY = fontSprite.getFrame(0).x;
                gaugeInsetY = fontSprite.getFrame(0).y;
                finished = true;
                curNode = 0;
                stepB = 0;
                gridWidth = 0;
                cellCount = 0;
                goalIndex = 0;
                startIndex = 0;
            }
            
            // Each work buffer is allocated only when it is still null, so repeated calls keep the
            // existing arrays and their contents.
            if(textBuffer==null)
            {
                // 6 is only the starting capacity. The buffer grows as text is appended.
                textBuffer = new StringBuffer(6);
            }
            if(needs==null)
            {
                needs = new int[4];
            }
            if(rolls == null)
            {
                rolls = new int[5];
            }
            if(allowed==null)
            {
                allowed = new int[15];
            }
            // enemyStates and boardValues copy the row lengths of cells, jagged rows included.
            // Because they are built only once, a later change to the shape of cells is not
            // reflected here.
            if(enemyStates==null)
            {
                enemyStates = new int[cells.length][];
                for (int k = 0; k < enemyStates.length; k++) {
                    enemyStates[k] = new int[cells[k].length];
                }
            }
            if(boardValues == null)
            {
                boardValues = new int[cells.length][];
                for (int k = 0; k < boardValues.length; k++) {
                    boardValues[k] = new int[cells[k].length];
                }
            }
            if(edgeBits == null)
            {
                // Builds a 27 by 27 int grid through reflection. The result is the same as new
                // int[27][27].
                int[] sizes = new int[] {3*9, 3*9};
                edgeBits = (int[][])Array.newInstance(int.class, sizes);
            }
            if(distance == null)
            {
                // 9 * 81 gives 729 entries. lineLengths below has the same size.
                distance = new int[9 * 81];
            }
            if(lineLengths==null)
            {
                lineLengths = new int[9 * 81];
            }
            if(bonusX == null)
            {
                bonusX = new int[10];
            }
            if(bonusY == null)
            {
                bonusY = new int[10];
            }
            if(countA == null)
            {
                countA = new int[16];
            }
            if(countB==null)
            {
                countB = new int[16];
            }
            if(countC==null)
            {
                countC = new int[16];
            }
            if(bottomFlags==null)
            {
                bottomFlags = new int[16];
            }
            if(delaysA==null)
            {
                delaysA = new int[15];
            }
            if(delaysB==null)
            {
                delaysB = new int[15];
            }
        }
    }

    /**
     * Puts the gauge anchor at the centre of the given rectangle, moved down by baseY2 plus the
     * screen adjustment. Only anchor-placed slots in paintSlot read it, so call this before
     * painting them.
     */
    public final void layout(int x, int y, int w, int h, int nScreenAdjustY) {
        // w >> 1 halves and drops any remainder: x 0 and w 241 give 120.
        this.anchorX = x + (w >> 1);
        // Example: y 0, h 320, baseY2 4 and nScreenAdjustY -10 give 160 + 4 - 10 = 154.
        this.anchorY = y + (h >> 1) + this.baseY2 + nScreenAdjustY;
    }

    /**
     * Draws only the main sprite at the origin. After reset2 has nulled mainSprite this throws
     * NullPointerException.
     */
    public final void paint(final Graphics g) {
        this.mainSprite.render(g, 0, 0);
    }

    /**
     * Draws the left panel, then for the first enabled mode the icon clipped to its gauge and the
     * badge. Later calls paint over earlier ones, so the badge ends on top. The position comes
     * from one of three placements chosen by nSlot: anchor-relative, fixed fields, or the origin.
     */
    public final void paintSlot(final Graphics g, final int nSlot) {
        int x2 = 0;
        int y2 = 0;
        // x2: placed relative to the anchor, y2: placed at fixed positions, neither: at the origin
        if ((this.gameState.keyLocked && nSlot == 27) || nSlot == 28 || nSlot == 29 || nSlot == 30) {
            // Slot 27 uses the anchor placement only while gameState.keyLocked is set. Otherwise it
            // falls through to the origin placement, like any slot not listed here.
            x2 = 1;
        } else if (nSlot == 26 || nSlot == 31) {
            y2 = 1;
        }

        // These stay 0 for origin-placed slots, so the gauge bar, icon and badge below are also
        // drawn at 0, 0 for those slots.
        int n10 = 0;
        int n11 = 0;
        if (x2 != 0) {
            n10 = this.anchorX + this.bottomY;
            n11 = this.anchorY + this.gaugeInsetY;
            this.leftPanel.render(g, n10, n11);
        } else if (y2 != 0) {
            n10 = this.cursorX;
            n11 = this.cursorY;
            this.leftPanel.render(g, n10, n11);

        } else {
            this.leftPanel.render(g, 0, 0);
        }
        // The modes are tested in the order A, B, C. If several are set only the first is drawn,
        // and with none set only the left panel appears.
        if (this.modeA) {
            int nWidth = 0;
            int nCombo = this.comboCount;
            // With allowSkip the count is drawn one lower, but it never goes below 0. A count of
            // 1 draws no gauge part, so the bar is only menuHeight wide.
            if (this.allowSkip && nCombo > 0) {
                nCombo--;
            }
            // In mode A slot 27 shows the fixed maxCount2 width whatever the counts are. Modes B
            // and C use slot 28 for this.
            if (nSlot == 27) {
                nWidth = this.maxCount2;
            } else if (this.active) {
                // Multiplying before dividing keeps the integer result as large as possible. With
                // menuRows 100, target 7 and limitA 3 the width is 700 / 3 = 233. A
                // zero limitA throws ArithmeticException.
                nWidth = this.menuRows * this.target / this.limitA;
            } else if (this.alive) {
                // Only mode A has this branch. A zero maxPages throws ArithmeticException.
                nWidth = nCombo * this.menuRows / this.maxPages;
            } else {
                // Example: a count of 2, menuRows 90 and baseLevelA 3 give a width of 60.
                nWidth = nCombo * this.menuRows / this.baseLevelA;
            }
            // The icon below is clipped to the gauge width plus menuHeight and to baseY2.
            g.setClip(n10, n11, nWidth + this.menuHeight, this.baseY2);
            // アイコン
            if (x2 != 0) {
                // This is the same position the panel used, so the icon sits over the start of the
                // bar.
                n10 = this.anchorX + this.bottomY;
                n11 = this.anchorY + this.gaugeInsetY;
            } else if (y2 != 0) {
                n10 = this.cursorX;
                n11 = this.cursorY;
            }
            // The slot that shows the fixed width also switches to the alternate icon, keeping the
            // two in step.
            if (nSlot == 27) {
                this.altIconSprite.render(g, n10, n11);
            } else {
                this.iconSprite.render(g, n10, n11);
            }
            // The clip opens again to the whole play area, GameScreen2.getBarGap() high.
            g.setClip(0, 0, GameScreen2.getWidth(), GameScreen2.getBarGap());
            if (x2 != 0) {
                // Anchor-relative badges are offset by gaugeWidth and bottomX, and fixed
                // badges use badgeX and badgeY. Origin slots keep 0, 0.
                n10 = this.anchorX + this.gaugeWidth;
                n11 = this.anchorY + this.bottomX;
            } else if (y2 != 0) {
                n10 = this.badgeX;
                n11 = this.badgeY;
            }
            // Mode A's badge is countSprite. Modes B and C draw handB and handC here.
            this.countSprite.render(g, n10, n11);

        } else if (this.modeB) {
            int nWidth = 0;
            int nCount = this.countB2;
            if (this.allowSkip && nCount > 0) {
                nCount--;
            }
            if (nSlot == 28) {
                nWidth = this.maxCount2;
            } else if (this.active) {
                nWidth = this.menuRows * this.target / this.limitA;
            } else {
                // Example: a count of 1, menuRows 90 and baseLevelB 2 give a width of 45.
                nWidth = nCount * this.menuRows / this.baseLevelB;
            }
            g.setClip(n10, n11, nWidth + this.menuHeight, this.baseY2);
            // アイコン
            if (x2 != 0) {
                n10 = this.anchorX + this.bottomY;
                n11 = this.anchorY + this.gaugeInsetY;
            } else if (y2 != 0) {
                n10 = this.cursorX;
                n11 = this.cursorY;
            }
            if (nSlot == 28) {
                this.altIconSprite.render(g, n10, n11);
            } else {
                this.iconSprite.render(g, n10, n11);
            }
            g.setClip(0, 0, GameScreen2.getWidth(), GameScreen2.getBarGap());
            if (x2 != 0) {
                n10 = this.anchorX + this.gaugeWidth;
                n11 = this.anchorY + this.bottomX;
            } else if (y2 != 0) {
                n10 = this.badgeX;
                n11 = this.badgeY;
            }
            this.handB.render(g, n10, n11);
        } else if (this.modeC) {
            int nWidth = 0;
            int nCount = this.countC2;
            if (this.allowSkip && nCount > 0) {
                nCount--;
            }
            if (nSlot == 28) {
                nWidth = this.maxCount2;
            } else if (this.active) {
                nWidth = this.menuRows * this.target / this.limitA;
            } else {
                // With baseLevelC at 1 this is simply the count times menuRows. Products past
                // Integer.MAX_VALUE wrap to negative widths.
                nWidth = nCount * this.menuRows / this.baseLevelC;
            }
            g.setClip(n10, n11, nWidth + this.menuHeight, this.baseY2);
            // アイコン
            if (x2 != 0) {
                n10 = this.anchorX + this.bottomY;
                n11 = this.anchorY + this.gaugeInsetY;
            } else if (y2 != 0) {
                n10 = this.cursorX;
                n11 = this.cursorY;
            }
            if (nSlot == 28) {
                this.altIconSprite.render(g, n10, n11);
            } else {
                this.iconSprite.render(g, n10, n11);
            }
            g.setClip(0, 0, GameScreen2.getWidth(), GameScreen2.getBarGap());
            if (x2 != 0) {
                n10 = this.anchorX + this.gaugeWidth;
                n11 = this.anchorY + this.bottomX;
            } else if (y2 != 0) {
                n10 = this.badgeX;
                n11 = this.badgeY;
            }
            this.handC.render(g, n10, n11);
        }
    }

    /**
     * Only stores b in fastMode. Nothing else changes here.
     */
    public final void setVisible(final boolean b) {
        this.fastMode = b;
    }

    /**
     * Drops the four display strings. reset2 does not touch these four, so both methods are needed
     * for a full clear.
     */
    public final void clearText() {
        heading = null;

        caption = null;

        label = null;
        captionA = null;
    }

    /**
     * Drops the strings, arrays, grids' animations and sprite references this class holds. Every
     * block checks for null first, so a second call changes nothing further. paint and paintSlot
     * dereference sprites nulled here, so they must not run afterwards unless those fields are set
     * again.
     */
    public final void reset2() {
        int i = 0;

        // The buffer is emptied before the reference is dropped, so any other holder of the same
        // buffer also sees it empty.
        if (this.textBuffer != null) {
            this.textBuffer.delete(0, textBuffer.length());
            this.textBuffer = null;

        }
        this.formatArgs = null;
        this.nameText = null;
        this.hostAddr = null;

        this.title = null;
        this.footnoteA = null;
        this.footnoteB = null;

        this.captionA2 = null;
        this.caption2 = null;
        this.captionC2 = null;
        this.captionD2 = null;
        this.labelU = null;
        this.code = null;
        this.captionB = null;

        this.captionC = null;
        this.captionD = null;

        if (this.highPrizeLabels != null) {
            for (int j = 0; j < this.highPrizeLabels.length; j++) {
                highPrizeLabels[j] = null;
            }
            this.highPrizeLabels = null;
        }

        if (this.itemNames != null) {
            for (int j = 0; j < this.itemNames.length; j++) {
                this.itemNames[j] = null;
            }
            this.itemNames = null;
        }
        this.needs = null;

        this.allowed = null;
        this.rolls = null;

        // In the five cell grids only each cell's animation is released and nulled. The grid
        // arrays and Cell objects stay, so later code can still index them. Null rows and null
        // cells are skipped.
        if (this.borderCells != null) {
            for (int j = 0; j < this.borderCells.length; j++) {
                if (this.borderCells[j] != null) {
                    for (int k = 0; k < this.borderCells[j].length; k++) {
                        if (this.borderCells[j][k] != null && this.borderCells[j][k].sprite != null) {
                            this.borderCells[j][k].sprite.release();
                            this.borderCells[j][k].sprite = null;
                        }
                    }
                }
            }
        }

        if (this.bottomTiles != null) {
            for (int j = 0; j < this.bottomTiles.length; j++) {
                if (bottomTiles[j] != null) {
                    for (int k = 0; k < this.bottomTiles[j].length; k++) {
                        if (this.bottomTiles[j][k] != null && this.bottomTiles[j][k].sprite != null) {
                            this.bottomTiles[j][k].sprite.release();
                            this.bottomTiles[j][k].sprite = null;
                        }
                    }
                }
            }
        }

        if (this.cellsC != null) {
            for (int j = 0; j < this.cellsC.length; j++) {
                if (cellsC[j] != null) {
                    for (int k = 0; k < this.cellsC[j].length; k++) {
                        if (this.cellsC[j][k] != null && this.cellsC[j][k].sprite != null) {
                            this.cellsC[j][k].sprite.release();
                            this.cellsC[j][k].sprite = null;
                        }
                    }
                }
            }
        }

        if (this.cellsD != null) {
            for (int j = 0; j < this.cellsD.length; j++) {
                if (cellsD[j] != null) {
                    for (int k = 0; k < this.cellsD[j].length; k++) {
                        if (this.cellsD[j][k] != null && this.cellsD[j][k].sprite != null) {
                            this.cellsD[j][k].sprite.release();
                            this.cellsD[j][k].sprite = null;
                        }
                    }
                }
            }
        }

        if (this.cells != null) {
            for (int j = 0; j < this.cells.length; j++) {
                if (cells[j] != null) {
                    for (int k = 0; k < this.cells[j].length; k++) {
                        if (this.cells[j][k] != null && this.cells[j][k].sprite != null) {
                            this.cells[j][k].sprite.release();
                            this.cells[j][k].sprite = null;
                        }
                    }
                }
            }
        }

        this.edgeBits = null;
        this.distance = null;
        this.lineLengths = null;

        this.bonusX = null;
        this.bonusY = null;

        this.countA = null;
        this.countB = null;
        this.countC = null;

        this.bottomFlags = null;
        this.delaysA = null;
        this.delaysB = null;

        // From here each sprite array has its entries nulled and then the array itself. Null
        // entries are skipped.
        if (this.anchorSprites != null) {
            for (int j = 0; j < anchorSprites.length; j++) {
                if (anchorSprites[j] != null) {
                    anchorSprites[j] = null;
                }
            }
            this.anchorSprites = null;
        }

        if (this.extras != null) {
            for (int j = 0; j < extras.length; j++) {
                if (extras[j] != null) {
                    extras[j] = null;
                }
            }
            this.extras = null;
        }

        if (this.enemyStates != null) {
            for (int j = 0; j < enemyStates.length; j++) {
                if (enemyStates[j] != null) {
                    enemyStates[j] = null;
                }
            }
            this.enemyStates = null;
        }

        if (this.boardValues != null) {
            for (int j = 0; j < boardValues.length; j++) {
                if (boardValues[j] != null) {
                    boardValues[j] = null;
                }
            }
            this.boardValues = null;
        }

        if (this.barSprites != null) {
            for (int j = 0; j < barSprites.length; j++) {
                if (barSprites[j] != null) {
                    barSprites[j] = null;
                }
            }
            this.barSprites = null;
        }

        if (this.baseSprites != null) {
            for (int j = 0; j < baseSprites.length; j++) {
                if (baseSprites[j] != null) {
                    baseSprites[j] = null;
                }
            }
            this.baseSprites = null;
        }

        if (this.bonusLargeSprites != null) {
            for (int j = 0; j < bonusLargeSprites.length; j++) {
                if (bonusLargeSprites[j] != null) {
                    bonusLargeSprites[j] = null;
                }
            }
            this.bonusLargeSprites = null;
        }

        if (this.fiveSprites != null) {
            for (int j = 0; j < fiveSprites.length; j++) {
                if (fiveSprites[j] != null) {
                    fiveSprites[j] = null;
                }
            }
            this.fiveSprites = null;
        }

        if (this.bonusSmallSprites != null) {
            for (int j = 0; j < bonusSmallSprites.length; j++) {
                if (bonusSmallSprites[j] != null) {
                    bonusSmallSprites[j] = null;
                }
            }
            this.bonusSmallSprites = null;
        }

        if (this.bottomSprites != null) {
            for (int j = 0; j < bottomSprites.length; j++) {
                if (bottomSprites[j] != null) {
                    bottomSprites[j] = null;
                }
            }
            this.bottomSprites = null;
        }

        if (this.downLargeSprites != null) {
            for (int j = 0; j < downLargeSprites.length; j++) {
                if (downLargeSprites[j] != null) {
                    downLargeSprites[j] = null;
                }
            }
            this.downLargeSprites = null;
        }

        if (this.downSmallSprites != null) {
            for (int j = 0; j < downSmallSprites.length; j++) {
                if (downSmallSprites[j] != null) {
                    downSmallSprites[j] = null;
                }
            }
            this.downSmallSprites = null;
        }

        if (this.bulbSprites != null) {
            for (int j = 0; j < bulbSprites.length; j++) {
                if (bulbSprites[j] != null) {
                    bulbSprites[j] = null;
                }
            }
            this.bulbSprites = null;
        }

        if (this.bodyPieces != null) {
            for (int j = 0; j < bodyPieces.length; j++) {
                if (bodyPieces[j] != null) {
                    bodyPieces[j] = null;
                }
            }
            this.bodyPieces = null;
        }
        if (this.edgeSprites != null) {
            for (int j = 0; j < edgeSprites.length; j++) {
                if (edgeSprites[j] != null) {
                    edgeSprites[j] = null;
                }
            }
            this.edgeSprites = null;
        }


        if (this.boltSprites != null) {
            for (int i2 = 0; i2 < boltSprites.length; i2++) {
                if (boltSprites[i2] != null) {
                    boltSprites[i2] = null;
                }
            }
            this.boltSprites = null;
        }

        if (this.emblemSprites != null) {
            for (int i2 = 0; i2 < emblemSprites.length; i2++) {
                if (emblemSprites[i2] != null) {
                    emblemSprites[i2] = null;
                }
            }
            this.emblemSprites = null;
        }

        if (this.medalSprites != null) {
            for (int i2 = 0; i2 < medalSprites.length; i2++) {
                if (medalSprites[i2] != null) {
                    medalSprites[i2] = null;
                }
            }
            this.medalSprites = null;
        }

        if (this.elevenSprites != null) {
            for (int i2 = 0; i2 < elevenSprites.length; i2++) {
                if (elevenSprites[i2] != null) {
                    elevenSprites[i2] = null;
                }
            }
            this.elevenSprites = null;
        }

        if (this.colPanelsA != null) {
            for (int i2 = 0; i2 < colPanelsA.length; i2++) {
                if (colPanelsA[i2] != null) {
                    colPanelsA[i2] = null;
                }
            }
            this.colPanelsA = null;
        }

        if (this.colPanelsB != null) {
            for (int i2 = 0; i2 < colPanelsB.length; i2++) {
                if (colPanelsB[i2] != null) {
                    colPanelsB[i2] = null;
                }
            }
            this.colPanelsB = null;
        }

        if (this.normalSpritesC != null) {
            for (int i2 = 0; i2 < normalSpritesC.length; i2++) {
                if (normalSpritesC[i2] != null) {
                    normalSpritesC[i2] = null;
                }
            }
            this.normalSpritesC = null;
        }

        if (this.coinSprites != null) {
            for (int i2 = 0; i2 < coinSprites.length; i2++) {
                if (coinSprites[i2] != null) {
                    coinSprites[i2] = null;
                }
            }
            this.coinSprites = null;
        }

        if (this.keySprites != null) {
            for (int i2 = 0; i2 < keySprites.length; i2++) {
                if (keySprites[i2] != null) {
                    keySprites[i2] = null;
                }
            }
            this.keySprites = null;
        }

        if (this.cellSprites != null) {
            for (int i2 = 0; i2 < cellSprites.length; i2++) {
                if (cellSprites[i2] != null) {
                    cellSprites[i2] = null;
                }
            }
            this.cellSprites = null;
        }

        if (this.cardSprites != null) {
            for (int i2 = 0; i2 < cardSprites.length; i2++) {
                if (cardSprites[i2] != null) {
                    cardSprites[i2] = null;
                }
            }
            this.cardSprites = null;
        }

        if (this.altOverlaySpritesA != null) {
            for (int i2 = 0; i2 < altOverlaySpritesA.length; i2++) {
                if (altOverlaySpritesA[i2] != null) {
                    altOverlaySpritesA[i2] = null;
                }
            }
            this.altOverlaySpritesA = null;
        }

        if (this.altOverlaySpritesB != null) {
            for (int i2 = 0; i2 < altOverlaySpritesB.length; i2++) {
                if (altOverlaySpritesB[i2] != null) {
                    altOverlaySpritesB[i2] = null;
                }
            }
            this.altOverlaySpritesB = null;
        }

        if (this.altOverlaySpritesC != null) {
            for (int i2 = 0; i2 < altOverlaySpritesC.length; i2++) {
                if (altOverlaySpritesC[i2] != null) {
                    altOverlaySpritesC[i2] = null;
                }
            }
            this.altOverlaySpritesC = null;
        }

        if (this.eighteenSprites != null) {
            for (int i2 = 0; i2 < eighteenSprites.length; i2++) {
                if (eighteenSprites[i2] != null) {
                    eighteenSprites[i2] = null;
                }
            }
            this.eighteenSprites = null;
        }

        if (this.bannerTwoSprites != null) {
            for (int i2 = 0; i2 < bannerTwoSprites.length; i2++) {
                if (bannerTwoSprites[i2] != null) {
                    bannerTwoSprites[i2] = null;
                }
            }
            this.bannerTwoSprites = null;
        }

        if (this.crestSprites != null) {
            for (int i2 = 0; i2 < crestSprites.length; i2++) {
                if (crestSprites[i2] != null) {
                    crestSprites[i2] = null;
                }
            }
            this.crestSprites = null;
        }

        if (this.dialSprites != null) {
            for (int j = 0; j < dialSprites.length; j++) {
                if (dialSprites[j] != null) {
                    dialSprites[j] = null;
                }
            }
            this.dialSprites = null;
        }

        if (this.cursorSprite != null) {
            this.cursorSprite = null;
        }

        if (this.bannerSprite != null) {
            this.bannerSprite = null;
        }

        if (this.flashSprite != null) {
            this.flashSprite = null;
        }

        if (this.mainSprite != null) {
            this.mainSprite = null;
        }

        if (this.countSprite != null) {
            this.countSprite = null;
        }

        if (this.handB != null) {
            this.handB = null;
        }

        if (this.handC != null) {
            this.handC = null;
        }

        if (this.leftPanel != null) {
            this.leftPanel = null;
        }

        if (this.iconSprite != null) {
            this.iconSprite = null;
        }

        if (this.altIconSprite != null) {
            this.altIconSprite = null;
        }

        if (this.fontSprite != null) {
            this.fontSprite = null;
        }

        if (this.overlaySprites != null) {
            for (int j = 0; j < overlaySprites.length; j++) {
                if (overlaySprites[j] != null) {
                    overlaySprites[j] = null;
                }
            }
            this.overlaySprites = null;
        }

        if (this.cursorSprite2 != null) {
            this.cursorSprite2 = null;
        }

        if (this.bannerSprite2 != null) {
            this.bannerSprite2 = null;
        }

        if (this.barSprites2 != null) {
            for (int j = 0; j < barSprites2.length; j++) {
                if (barSprites2[j] != null) {
                    barSprites2[j] = null;
                }
            }
            this.barSprites2 = null;
        }

        if (this.buttonSprites != null) {
            for (int j = 0; j < buttonSprites.length; j++) {
                if (buttonSprites[j] != null) {
                    buttonSprites[j] = null;
                }
            }
            this.buttonSprites = null;
        }

        // This is the only sprite array whose entries get release() before being nulled. The other
        // arrays here only drop their references.
        if (this.frames2 != null) {
            for (int j = 0; j < frames2.length; j++) {
                if (frames2[j] != null) {
                    frames2[j].release();
                    frames2[j] = null;
                }
            }
            this.frames2 = null;
        }

        if (this.headerSprite != null) {
            this.headerSprite = null;
        }

        if (this.blankCell != null) {
            this.blankCell = null;
        }

        if (this.hudThird != null) {
            this.hudThird = null;
        }

        if (this.hudFourth != null) {
            this.hudFourth = null;
        }


        if (this.buttons != null) {
            // Reuses i declared at the top of the method. Its value after the loop is not read.
            for (i = 0; i < buttons.length; i++) {
                if (buttons[i] != null) {
                    buttons[i] = null;
                }
            }
            this.buttons = null;
        }

        if (this.activeSlot != null) {
            this.activeSlot = null;
        }

    }

    public final void resetBoard() {
        // needs is scratch space for the four corner values of each cell built below. It is
        // reallocated on every reset.
        this.needs = new int[4];
        this.dirty = false;
        // These arrays are allocated only once and kept across resets. revealed is not cleared
        // here, so its contents survive a reset.
        if (this.flags == null) {
            this.flags = new int[3];
        }
        if (this.revealed == null) {
            this.revealed = new boolean[9][9];
        }
        if (this.cursor == null) {
            this.cursor = new int[2];
        }
        // The cursor starts on the centre of the 9x9 board. The special cell below is placed
        // through these values, so changing them moves that cell too.
        this.cursor[0] = 4;
        this.cursor[1] = 4;
        if (this.anchor2 == null) {
            this.anchor2 = new int[2];
        }
        int[] iArr = this.anchor2;
        this.anchor2[1] = 0;
        iArr[0] = 0;
        // Each old sprite is released before its cell reference is dropped. Cells without a sprite
        // are simply cleared.
        if (this.cells != null) {
            for (int i = 0; i < this.cells.length; i++) {
                for (int i2 = 0; i2 < this.cells[i].length; i2++) {
                    if (this.cells[i][i2] != null) {
                        if (this.cells[i][i2].sprite != null) {
                            this.cells[i][i2].sprite.release();
                            this.cells[i][i2].sprite = null;
                        }
                        this.cells[i][i2] = null;
                    }
                }
                this.cells[i] = null;
            }
            this.cells = null;
        }
        this.cells = new Cell[9][9];
        for (int i3 = 0; i3 < 9; i3++) {
            for (int i4 = 0; i4 < 9; i4++) {
                this.cells[i3][i4] = new Cell();
            }
        }
        // Only the centre cell gets kind 6, so right after a reset isJackpot is true whenever
        // setting 8 is 0.
        this.cells[this.cursor[0]][this.cursor[1]].state = 6;
        this.cells[this.cursor[0]][this.cursor[1]].variant = 15;
        this.cells[this.cursor[0]][this.cursor[1]].owner = 14;
        this.cells[this.cursor[0]][this.cursor[1]].filled = true;
        // borderCells and bottomTiles are 15 by 3, while cellsC and cellsD are 3 by 9. Each
        // array has one marked cell whose style stays 14 and whose corners are all drawn from the
        // 21 range.
        this.borderCells = new Cell[15][3];
        this.bottomTiles = new Cell[15][3];
        this.cellsC = new Cell[3][9];
        this.cellsD = new Cell[3][9];
        for (int i5 = 0; i5 < 15; i5++) {
            for (int i6 = 0; i6 < 3; i6++) {
                this.borderCells[i5][i6] = new Cell();
                this.borderCells[i5][i6].state = 0;
                this.borderCells[i5][i6].level = 3;
                // Rows 3..11 of column 2 take style 13, except row 7. Every other cell takes 14.
                if (i6 == 2) {
                    if (i5 <= 2 || i5 >= 12) {
                        this.borderCells[i5][i6].variant = 14;
                    } else if (i5 != 7) {
                        this.borderCells[i5][i6].variant = 13;
                    } else {
                        this.borderCells[i5][i6].variant = 14;
                    }
                } else {
                    this.borderCells[i5][i6].variant = 14;
                }
                this.borderCells[i5][i6].filled = true;
                // Only the corner entries 0, 2, 6 and 8 receive values; the other five of the nine
                // sides stay -1.
                for (int i7 = 0; i7 < 9; i7++) {
                    this.borderCells[i5][i6].sides[i7] = -1;
                }
                // Every cell except borderCells[7][2] gets mixed corners. That cell, the one
                // style-14 cell in column 2 between rows 3 and 11, gets the 21 range on all four
                // corners instead. The same pattern repeats below for bottomTiles[7][0],
                // cellsC[2][4] and cellsD[0][4].
                if (i6 != 2 || i5 != 7) {
                    // Two distinct corners get 21..22, the remaining corners 4..11.
                    this.needs[0] = 0;
                    this.needs[1] = 0;
                    this.needs[2] = 0;
                    this.needs[3] = 0;
                    int nextInt = NumberRenderer.randomBetween(0, 3);
                    this.needs[nextInt] = NumberRenderer.randomBetween(0, 1) + 21;
                    int secondSlot;
                    // This loop always ends: at most two of the four slots are excluded, so a free
                    // slot always exists.
                    do {
                        secondSlot = NumberRenderer.randomBetween(0, 3);
                    } while (secondSlot == nextInt);
                    this.needs[secondSlot] = NumberRenderer.randomBetween(0, 1) + 21;
                    int thirdSlot;
                    do {
                        thirdSlot = NumberRenderer.randomBetween(0, 3);
                    } while (thirdSlot == nextInt || thirdSlot == secondSlot);
                    this.needs[thirdSlot] = NumberRenderer.randomBetween(0, 7) + 4;
                    // The zero test finds the one untouched slot only because every value written
                    // above is at least 4. This holds only while both ranges stay clear of 0.
                    for (int i8 = 0; i8 < this.needs.length; i8++) {
                        if (this.needs[i8] == 0) {
                            this.needs[i8] = NumberRenderer.randomBetween(0, 7) + 4;
                        }
                    }
                    this.borderCells[i5][i6].sides[0] = this.needs[0];
                    this.borderCells[i5][i6].sides[2] = this.needs[1];
                    this.borderCells[i5][i6].sides[6] = this.needs[2];
                    this.borderCells[i5][i6].sides[8] = this.needs[3];
                } else {
                    this.borderCells[i5][i6].sides[0] = NumberRenderer.randomBetween(0, 1) + 21;
                    this.borderCells[i5][i6].sides[2] = NumberRenderer.randomBetween(0, 1) + 21;
                    this.borderCells[i5][i6].sides[6] = NumberRenderer.randomBetween(0, 1) + 21;
                    this.borderCells[i5][i6].sides[8] = NumberRenderer.randomBetween(0, 1) + 21;
                }
                this.bottomTiles[i5][i6] = new Cell();
                this.bottomTiles[i5][i6].state = 0;
                this.bottomTiles[i5][i6].level = 3;
                // Rows 3..11 of column 0 take style 11, except row 7. Every other cell takes 14.
                if (i6 == 0) {
                    if (i5 <= 2 || i5 >= 12) {
                        this.bottomTiles[i5][i6].variant = 14;
                    } else if (i5 != 7) {
                        this.bottomTiles[i5][i6].variant = 11;
                    } else {
                        this.bottomTiles[i5][i6].variant = 14;
                    }
                } else {
                    this.bottomTiles[i5][i6].variant = 14;
                }
                this.bottomTiles[i5][i6].filled = true;
                for (int i9 = 0; i9 < 9; i9++) {
                    this.bottomTiles[i5][i6].sides[i9] = -1;
                }
                if (i6 != 0 || i5 != 7) {
                    this.needs[0] = 0;
                    this.needs[1] = 0;
                    this.needs[2] = 0;
                    this.needs[3] = 0;
                    int nextInt2 = NumberRenderer.randomBetween(0, 3);
                    this.needs[nextInt2] = NumberRenderer.randomBetween(0, 1) + 21;
                    int secondSlot;
                    do {
                        secondSlot = NumberRenderer.randomBetween(0, 3);
                    } while (secondSlot == nextInt2);
                    this.needs[secondSlot] = NumberRenderer.randomBetween(0, 1) + 21;
                    int thirdSlot;
                    do {
                        thirdSlot = NumberRenderer.randomBetween(0, 3);
                    } while (thirdSlot == nextInt2 || thirdSlot == secondSlot);
                    this.needs[thirdSlot] = NumberRenderer.randomBetween(0, 7) + 4;
                    for (int i10 = 0; i10 < this.needs.length; i10++) {
                        if (this.needs[i10] == 0) {
                            this.needs[i10] = NumberRenderer.randomBetween(0, 7) + 4;
                        }
                    }
                    this.bottomTiles[i5][i6].sides[0] = this.needs[0];
                    this.bottomTiles[i5][i6].sides[2] = this.needs[1];
                    this.bottomTiles[i5][i6].sides[6] = this.needs[2];
                    this.bottomTiles[i5][i6].sides[8] = this.needs[3];
                } else {
                    this.bottomTiles[i5][i6].sides[0] = NumberRenderer.randomBetween(0, 1) + 21;
                    this.bottomTiles[i5][i6].sides[2] = NumberRenderer.randomBetween(0, 1) + 21;
                    this.bottomTiles[i5][i6].sides[6] = NumberRenderer.randomBetween(0, 1) + 21;
                    this.bottomTiles[i5][i6].sides[8] = NumberRenderer.randomBetween(0, 1) + 21;
                }
            }
        }
        for (int i11 = 0; i11 < 3; i11++) {
            for (int i12 = 0; i12 < 9; i12++) {
                this.cellsC[i11][i12] = new Cell();
                this.cellsC[i11][i12].state = 0;
                this.cellsC[i11][i12].level = 3;
                // Row 2 takes style 12, except its middle cell 4. Every other cell takes 14.
                if (i11 == 2 && i12 != 4) {
                    this.cellsC[i11][i12].variant = 12;
                } else {
                    this.cellsC[i11][i12].variant = 14;
                }
                this.cellsC[i11][i12].filled = true;
                for (int i13 = 0; i13 < 9; i13++) {
                    this.cellsC[i11][i12].sides[i13] = -1;
                }
                if (i11 != 2 || i12 != 4) {
                    this.needs[0] = 0;
                    this.needs[1] = 0;
                    this.needs[2] = 0;
                    this.needs[3] = 0;
                    int nextInt3 = NumberRenderer.randomBetween(0, 3);
                    this.needs[nextInt3] = NumberRenderer.randomBetween(0, 1) + 21;
                    int secondSlot;
                    do {
                        secondSlot = NumberRenderer.randomBetween(0, 3);
                    } while (secondSlot == nextInt3);
                    this.needs[secondSlot] = NumberRenderer.randomBetween(0, 1) + 21;
                    int thirdSlot;
                    do {
                        thirdSlot = NumberRenderer.randomBetween(0, 3);
                    } while (thirdSlot == nextInt3 || thirdSlot == secondSlot);
                    this.needs[thirdSlot] = NumberRenderer.randomBetween(0, 7) + 4;
                    for (int i14 = 0; i14 < this.needs.length; i14++) {
                        if (this.needs[i14] == 0) {
                            this.needs[i14] = NumberRenderer.randomBetween(0, 7) + 4;
                        }
                    }
                    this.cellsC[i11][i12].sides[0] = this.needs[0];
                    this.cellsC[i11][i12].sides[2] = this.needs[1];
                    this.cellsC[i11][i12].sides[6] = this.needs[2];
                    this.cellsC[i11][i12].sides[8] = this.needs[3];
                } else {
                    this.cellsC[i11][i12].sides[0] = NumberRenderer.randomBetween(0, 1) + 21;
                    this.cellsC[i11][i12].sides[2] = NumberRenderer.randomBetween(0, 1) + 21;
                    this.cellsC[i11][i12].sides[6] = NumberRenderer.randomBetween(0, 1) + 21;
                    this.cellsC[i11][i12].sides[8] = NumberRenderer.randomBetween(0, 1) + 21;
                }
                this.cellsD[i11][i12] = new Cell();
                this.cellsD[i11][i12].state = 0;
                this.cellsD[i11][i12].level = 3;
                // Row 0 takes style 10, except its middle cell 4. Every other cell takes 14.
                if (i11 == 0 && i12 != 4) {
                    this.cellsD[i11][i12].variant = 10;
                } else {
                    this.cellsD[i11][i12].variant = 14;
                }
                this.cellsD[i11][i12].filled = true;
                for (int i15 = 0; i15 < 9; i15++) {
                    this.cellsD[i11][i12].sides[i15] = -1;
                }
                if (i11 != 0 || i12 != 4) {
                    this.needs[0] = 0;
                    this.needs[1] = 0;
                    this.needs[2] = 0;
                    this.needs[3] = 0;
                    int nextInt4 = NumberRenderer.randomBetween(0, 3);
                    this.needs[nextInt4] = NumberRenderer.randomBetween(0, 1) + 21;
                    int secondSlot;
                    do {
                        secondSlot = NumberRenderer.randomBetween(0, 3);
                    } while (secondSlot == nextInt4);
                    this.needs[secondSlot] = NumberRenderer.randomBetween(0, 1) + 21;
                    int thirdSlot;
                    do {
                        thirdSlot = NumberRenderer.randomBetween(0, 3);
                    } while (thirdSlot == nextInt4 || thirdSlot == secondSlot);
                    this.needs[thirdSlot] = NumberRenderer.randomBetween(0, 7) + 4;
                    for (int i16 = 0; i16 < this.needs.length; i16++) {
                        if (this.needs[i16] == 0) {
                            this.needs[i16] = NumberRenderer.randomBetween(0, 7) + 4;
                        }
                    }
                    this.cellsD[i11][i12].sides[0] = this.needs[0];
                    this.cellsD[i11][i12].sides[2] = this.needs[1];
                    this.cellsD[i11][i12].sides[6] = this.needs[2];
                    this.cellsD[i11][i12].sides[8] = this.needs[3];
                } else {
                    this.cellsD[i11][i12].sides[0] = NumberRenderer.randomBetween(0, 1) + 21;
                    this.cellsD[i11][i12].sides[2] = NumberRenderer.randomBetween(0, 1) + 21;
                    this.cellsD[i11][i12].sides[6] = NumberRenderer.randomBetween(0, 1) + 21;
                    this.cellsD[i11][i12].sides[8] = NumberRenderer.randomBetween(0, 1) + 21;
                }
            }
        }
        // These values repeat the field initializers, including weights -1, 3, 2 and 1. Turning
        // modeA on and modeB and modeC off makes playHand use countSprite and keeps isBonusState
        // false.
        this.lives = 0;
        this.score = 0;
        this.extraScore = 0;
        this.baseX = 0;
        this.baseY = 0;
        this.gravity = 0;
        this.totalA = 0;
        this.activeIndex = -1;
        this.gapWidth = 0;
        this.comboCount = 0;
        this.countB2 = 0;
        this.countC2 = 0;
        this.allowSkip = false;
        this.retryFlag = false;
        this.baseLevelA = 3;
        this.baseLevelB = 2;
        this.baseLevelC = 1;
        this.pending = false;
        this.northOpen = false;
        this.eastOpen = false;
        this.southOpen = false;
        this.westOpen = false;
        this.phase = 0;
        this.frameC = -1;
        this.activeCount = 1;
        this.fastMode = false;
        this.modeA = true;
        this.modeB = false;
        this.modeC = false;
        this.allowSkip = false;
        this.retryFlag = false;
    }

    public final boolean isModeC() {
        return this.modeC;
    }

    public final void finish() {
        this.finished2 = true;
    }

    /**
     * Each text is loaded only when its setting is 0; otherwise the field keeps whatever it held
     * before. Settings 8, 9 and 10 also gate isJackpot, isBonusState and isRetryState.
     */
    public final void loadStrings() {
        if (this.formatArgs == null) {
            this.formatArgs = new String[1];
        }
        this.nameText = GameScreen2.readString(68);
        this.hostAddr = GameScreen2.readString(69);
        this.title = GameScreen2.readString(70);
        this.footnoteA = GameScreen2.readString(71);
        this.footnoteB = GameScreen2.readString(72);
        if (this.gameState.getCounter(7) == 0) {
            this.captionA2 = GameScreen2.readString(83);
            this.caption2 = GameScreen2.readString(84);
            this.captionC2 = GameScreen2.readString(85);
            this.captionD2 = GameScreen2.readString(86);
        }
        if (this.gameState.getCounter(8) == 0) {
            this.labelU = GameScreen2.readString(87);
        }
        if (this.gameState.getCounter(9) == 0) {
            this.code = GameScreen2.readString(88);
        }
        if (this.gameState.getCounter(10) == 0) {
            this.labelW = GameScreen2.readString(89);
        }
        if (this.highPrizeLabels != null) {
            for (int i = 0; i < this.highPrizeLabels.length; i++) {
                this.highPrizeLabels[i] = null;
            }
            this.highPrizeLabels = null;
        }
        // Score goals pair 2000, 5000, 10000 and 20000 with texts 121, 123, 125 and 127 under
        // settings 15..18. An entry stays null when its setting is nonzero.
        this.highPrizeLabels = new String[4];
        for (int i2 = 0; i2 < this.highPrizeLabels.length; i2++) {
            switch (i2) {
                case 0:
                    if (this.gameState.getCounter(15) == 0) {
                        // formatArgs has a single slot that is overwritten before each
                        // Screen.format call. Each text therefore takes the number set just before
                        // it.
                        this.formatArgs[0] = "2000";
                        this.highPrizeLabels[i2] = GameScreen2.formatArgs(GameScreen2.readString(121), this.formatArgs);
                    }
                    break;
                case 1:
                    if (this.gameState.getCounter(16) == 0) {
                        this.formatArgs[0] = "5000";
                        this.highPrizeLabels[i2] = GameScreen2.formatArgs(GameScreen2.readString(123), this.formatArgs);
                    }
                    break;
                case 2:
                    if (this.gameState.getCounter(17) == 0) {
                        this.formatArgs[0] = "10000";
                        this.highPrizeLabels[i2] = GameScreen2.formatArgs(GameScreen2.readString(125), this.formatArgs);
                    }
                    break;
                case 3:
                    if (this.gameState.getCounter(18) == 0) {
                        this.formatArgs[0] = "20000";
                        this.highPrizeLabels[i2] = GameScreen2.formatArgs(GameScreen2.readString(127), this.formatArgs);
                    }
                    break;
            }
        }
        if (this.itemNames != null) {
            for (int i3 = 0; i3 < this.itemNames.length; i3++) {
                this.itemNames[i3] = null;
            }
            this.itemNames = null;
        }
        // Lower goals pair 1500, 4000, 8000 and 15000 with texts 122, 124, 126 and 128 under
        // settings 19..22. An entry stays null when its setting is nonzero.
        this.itemNames = new String[4];
        for (int i4 = 0; i4 < this.itemNames.length; i4++) {
            switch (i4) {
                case 0:
                    if (this.gameState.getCounter(19) == 0) {
                        this.formatArgs[0] = "1500";
                        this.itemNames[i4] = GameScreen2.formatArgs(GameScreen2.readString(122), this.formatArgs);
                    }
                    break;
                case 1:
                    if (this.gameState.getCounter(20) == 0) {
                        this.formatArgs[0] = "4000";
                        this.itemNames[i4] = GameScreen2.formatArgs(GameScreen2.readString(124), this.formatArgs);
                    }
                    break;
                case 2:
                    if (this.gameState.getCounter(21) == 0) {
                        this.formatArgs[0] = "8000";
                        this.itemNames[i4] = GameScreen2.formatArgs(GameScreen2.readString(126), this.formatArgs);
                    }
                    break;
                case 3:
                    if (this.gameState.getCounter(22) == 0) {
                        this.formatArgs[0] = "15000";
                        this.itemNames[i4] = GameScreen2.formatArgs(GameScreen2.readString(128), this.formatArgs);
                    }
                    break;
            }
        }
        // These refreshes run after both goal arrays are rebuilt, so they see the new texts.
        this.updateScoreText();
        this.updateLineText();
    }

    public final void loadLabels() {
        if (this.gameState.getCounter(11) == 0) {
            this.captionA = GameScreen2.readString(90);
            this.captionB = GameScreen2.readString(91);
            this.captionC = GameScreen2.readString(92);
            this.captionD = GameScreen2.readString(93);
        }
    }

    /**
     * Every cursor query indexes cells or revealed through cursor, so resetBoard must
     * have run first.
     */
    public final boolean isJackpot() {
        return this.gameState.getCounter(10) == 0 && this.cells[this.cursor[0]][this.cursor[1]].state == 6;
    }

    public final boolean isBonusState() {
        // This also needs modeA off. Since resetBoard turns modeA on, this stays false after a
        // reset until the mode changes.
        return this.gameState.getCounter(8) == 0 && this.cells[this.cursor[0]][this.cursor[1]].state == 5 && !this.modeA;
    }

    public final boolean isRetryState() {
        return this.gameState.getCounter(9) == 0 && this.cells[this.cursor[0]][this.cursor[1]].state == 4;
    }

    public final boolean isCursorBlocked() {
        return this.revealed[this.cursor[0]][this.cursor[1]];
    }

    public final boolean isEmpty() {
        return this.cells[this.cursor[0]][this.cursor[1]].state == 0;
    }

    /**
     * Activates the eight neighbours of the cursor cell, then fills flags with three
     * independent piece picks. The same index may appear more than once.
     */
    public final void rollLayout() {
        int i = this.cursor[0];
        int i2 = this.cursor[1];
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
                if (NumberRenderer.randomBetween(1, 100) <= i5) {
                    this.rolls[i4] = 1;
                } else {
                    this.rolls[i4] = 0;
                }
            }
            // allowed is cleared on every pass so that picks from an earlier pass do not
            // carry over.
            for (int i6 = 0; i6 < this.allowed.length; i6++) {
                this.allowed[i6] = 0;
            }
            // Group-to-piece mapping: group 0 covers 0..3, group 1 covers 4..5, group 2 covers
            // 6..9, group 3 covers 10..13 and group 4 covers 14. allowed needs indices 0..14
            // and rolls needs 0..4.
            for (int i7 = 0; i7 < 5; i7++) {
                switch (i7) {
                    case 0:
                        if (this.rolls[i7] == 1) {
                            this.allowed[0] = 1;
                            this.allowed[1] = 1;
                            this.allowed[2] = 1;
                            this.allowed[3] = 1;
                            break;
                        } else {
                            break;
                        }
                    case 1:
                        if (this.rolls[i7] == 1) {
                            this.allowed[4] = 1;
                            this.allowed[5] = 1;
                            break;
                        } else {
                            break;
                        }
                    case 2:
                        if (this.rolls[i7] == 1) {
                            this.allowed[6] = 1;
                            this.allowed[7] = 1;
                            this.allowed[8] = 1;
                            this.allowed[9] = 1;
                            break;
                        } else {
                            break;
                        }
                    case 3:
                        if (this.rolls[i7] == 1) {
                            this.allowed[10] = 1;
                            this.allowed[11] = 1;
                            this.allowed[12] = 1;
                            this.allowed[13] = 1;
                            break;
                        } else {
                            break;
                        }
                    case 4:
                        if (this.rolls[i7] == 1) {
                            this.allowed[14] = 1;
                            break;
                        } else {
                            break;
                        }
                }
            }
            int b;
            do {
                b = NumberRenderer.randomBetween(0, 14);
            } while (this.allowed[b] == 0);
            this.flags[i3] = b;
        }
    }

    /**
     * Stores the first matching corner of the cursor cell in anchor2, testing sides in the order
     * 0, 2, 6, 8. Corner 0 gives {0,0}, 2 gives {1,0}, 6 gives {0,1} and 8 gives {1,1}. What
     * matches depends on currentPiece. A count of 5 wants an empty corner (0). A count of 6 wants 0
     * or 12..14 in modeB, 0 or 15..17 in modeC, and nothing otherwise. A count of 7 wants 12..20
     * and never 0. Any other count wants 0 or 12..20. Example: corners {5, 13, 0, 9} give {1,0}
     * with currentPiece 7 but {0,1} with currentPiece 5.
     */
    public final void chooseTarget() {
        if (this.currentPiece == 5) {
            if (this.cells[this.cursor[0]][this.cursor[1]].sides[0] == 0) {
                this.anchor2[0] = 0;
                this.anchor2[1] = 0;
                return;
            } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[2] == 0) {
                this.anchor2[0] = 1;
                this.anchor2[1] = 0;
                return;
            } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[6] == 0) {
                this.anchor2[0] = 0;
                this.anchor2[1] = 1;
                return;
            } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[8] != 0) {
                // Corner 8 is also non-empty, so no corner qualifies and anchor2 is left unchanged.
                return;
            }
        } else if (this.currentPiece == 6) {
            if (this.modeB) {
                if (this.cells[this.cursor[0]][this.cursor[1]].sides[0] == 0 || (this.cells[this.cursor[0]][this.cursor[1]].sides[0] >= 12 && this.cells[this.cursor[0]][this.cursor[1]].sides[0] <= 14)) {
                    this.anchor2[0] = 0;
                    this.anchor2[1] = 0;
                    return;
                } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[2] == 0 || (this.cells[this.cursor[0]][this.cursor[1]].sides[2] >= 12 && this.cells[this.cursor[0]][this.cursor[1]].sides[2] <= 14)) {
                    this.anchor2[0] = 1;
                    this.anchor2[1] = 0;
                    return;
                } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[6] == 0 || (this.cells[this.cursor[0]][this.cursor[1]].sides[6] >= 12 && this.cells[this.cursor[0]][this.cursor[1]].sides[6] <= 14)) {
                    this.anchor2[0] = 0;
                    this.anchor2[1] = 1;
                    return;
                } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[8] != 0 && (this.cells[this.cursor[0]][this.cursor[1]].sides[8] < 12 || this.cells[this.cursor[0]][this.cursor[1]].sides[8] > 14)) {
                    return;
                }
            } else if (this.modeC) {
                if (this.cells[this.cursor[0]][this.cursor[1]].sides[0] == 0 || (this.cells[this.cursor[0]][this.cursor[1]].sides[0] >= 15 && this.cells[this.cursor[0]][this.cursor[1]].sides[0] <= 17)) {
                    this.anchor2[0] = 0;
                    this.anchor2[1] = 0;
                    return;
                } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[2] == 0 || (this.cells[this.cursor[0]][this.cursor[1]].sides[2] >= 15 && this.cells[this.cursor[0]][this.cursor[1]].sides[2] <= 17)) {
                    this.anchor2[0] = 1;
                    this.anchor2[1] = 0;
                    return;
                } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[6] == 0 || (this.cells[this.cursor[0]][this.cursor[1]].sides[6] >= 15 && this.cells[this.cursor[0]][this.cursor[1]].sides[6] <= 17)) {
                    this.anchor2[0] = 0;
                    this.anchor2[1] = 1;
                    return;
                } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[8] != 0 && (this.cells[this.cursor[0]][this.cursor[1]].sides[8] < 15 || this.cells[this.cursor[0]][this.cursor[1]].sides[8] > 17)) {
                    return;
                }
            } else {
                // Neither modeB nor modeC is set, so nothing can match and anchor2 is left unchanged.
                return;
            }
        } else if (this.currentPiece == 7) {
            if (this.cells[this.cursor[0]][this.cursor[1]].sides[0] >= 12 && this.cells[this.cursor[0]][this.cursor[1]].sides[0] <= 20) {
                this.anchor2[0] = 0;
                this.anchor2[1] = 0;
                return;
            } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[2] >= 12 && this.cells[this.cursor[0]][this.cursor[1]].sides[2] <= 20) {
                this.anchor2[0] = 1;
                this.anchor2[1] = 0;
                return;
            } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[6] >= 12 && this.cells[this.cursor[0]][this.cursor[1]].sides[6] <= 20) {
                this.anchor2[0] = 0;
                this.anchor2[1] = 1;
                return;
            } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[8] < 12 || this.cells[this.cursor[0]][this.cursor[1]].sides[8] > 20) {
                return;
            }
        } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[0] == 0 || (this.cells[this.cursor[0]][this.cursor[1]].sides[0] >= 12 && this.cells[this.cursor[0]][this.cursor[1]].sides[0] <= 20)) {
            this.anchor2[0] = 0;
            this.anchor2[1] = 0;
            return;
        } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[2] == 0 || (this.cells[this.cursor[0]][this.cursor[1]].sides[2] >= 12 && this.cells[this.cursor[0]][this.cursor[1]].sides[2] <= 20)) {
            this.anchor2[0] = 1;
            this.anchor2[1] = 0;
            return;
        } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[6] == 0 || (this.cells[this.cursor[0]][this.cursor[1]].sides[6] >= 12 && this.cells[this.cursor[0]][this.cursor[1]].sides[6] <= 20)) {
            this.anchor2[0] = 0;
            this.anchor2[1] = 1;
            return;
        } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[8] != 0 && (this.cells[this.cursor[0]][this.cursor[1]].sides[8] < 12 || this.cells[this.cursor[0]][this.cursor[1]].sides[8] > 20)) {
            return;
        }
        // Reached only when corner 8 meets the same rule as the earlier corners. Whenever no
        // corner matches, the method returns early and anchor2 keeps its previous value.
        this.anchor2[0] = 1;
        this.anchor2[1] = 1;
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
      this.cells[this.cursor[0]][this.cursor[1]].timer = 0;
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
                  this.cells[this.cursor[0]][this.cursor[1]].timer = this.cells[row][col].timer;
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

      this.needs[0] = 0;
      this.needs[1] = 0;
      this.needs[2] = 0;
      this.needs[3] = 0;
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
         this.needs[first] = NumberRenderer.randomBetween(0, 2) + 21;

         do {
            second = NumberRenderer.randomBetween(0, 3);
         } while(second == first);

         this.needs[second] = NumberRenderer.randomBetween(0, 2) + 21;
         break;
      case 3:
         first = NumberRenderer.randomBetween(0, 3);
         this.needs[first] = NumberRenderer.randomBetween(0, 2) + 21;
      }

      // Sides 0, 2, 6 and 8 are the corners and take the four corner counters in that order.
      this.cells[this.cursor[0]][this.cursor[1]].sides[0] = this.needs[0];
      this.cells[this.cursor[0]][this.cursor[1]].sides[2] = this.needs[1];
      this.cells[this.cursor[0]][this.cursor[1]].sides[6] = this.needs[2];
      this.cells[this.cursor[0]][this.cursor[1]].sides[8] = this.needs[3];
      // needs is reused for edge values. Indices 0 and 3 get 26 plus an offset, and 1 and 2
      // get 24 plus an offset.
      this.needs[0] = NumberRenderer.randomBetween(0, 1) + 26;
      this.needs[3] = NumberRenderer.randomBetween(0, 1) + 26;
      this.needs[1] = NumberRenderer.randomBetween(0, 1) + 24;
      this.needs[2] = NumberRenderer.randomBetween(0, 1) + 24;
      // Each edge is set unless randomBetween returns 1, and never when flags[0] is in the
      // matching group. Unset edges stay -1, not 0.
      if(NumberRenderer.randomBetween(1, 3) != 1 && !isGroupOne(this.flags[0])) {
         this.cells[this.cursor[0]][this.cursor[1]].sides[1] = this.needs[0];
      }

      if(NumberRenderer.randomBetween(1, 3) != 1 && !isGroupTwo(this.flags[0])) {
         this.cells[this.cursor[0]][this.cursor[1]].sides[7] = this.needs[3];
      }

      if(NumberRenderer.randomBetween(1, 3) != 1 && !isGroupThree(this.flags[0])) {
         this.cells[this.cursor[0]][this.cursor[1]].sides[3] = this.needs[1];
      }

      if(NumberRenderer.randomBetween(1, 3) != 1 && !isGroupFour(this.flags[0])) {
         this.cells[this.cursor[0]][this.cursor[1]].sides[5] = this.needs[2];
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
         this.alive = true;
         this.maxPages = this.comboCount + emptySides;
      } else {
         this.alive = false;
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

      // The totals become differences against lives and extraScore. For example, filled state-0
      // cells at level 2 and 3 give a totalA of 500, and with lives at 300 draws becomes 200.
      this.draws = this.totalA - this.lives;
      this.netB = this.heightCache - this.extraScore;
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
      // active2 false.
      if(this.cells[row][col].state == 5) {
         int flag = this.flags[0];
         // A neighbouring filled cell must have a matching group on the facing side
         allowed = row >= 0 && col >= 0 && row < 9 && col < 9 && this.cells[row][col].state != 4?(col > 0 && this.cells[row][col - 1].state != 4 && this.cells[row][col - 1].state != 5 && this.cells[row][col - 1].filled && isGroupOne(flag) && isGroupTwo(this.cells[row][col - 1].variant)?true:(col < 8 && this.cells[row][col + 1].state != 4 && this.cells[row][col + 1].state != 5 && this.cells[row][col + 1].filled && isGroupTwo(flag) && isGroupOne(this.cells[row][col + 1].variant)?true:(row > 0 && this.cells[row - 1][col].state != 4 && this.cells[row - 1][col].state != 5 && this.cells[row - 1][col].filled && isGroupThree(flag) && isGroupFour(this.cells[row - 1][col].variant)?true:(row < 8 && this.cells[row + 1][col].state != 4 && this.cells[row + 1][col].state != 5 && this.cells[row + 1][col].filled && isGroupFour(flag) && isGroupThree(this.cells[row + 1][col].variant)?true:false)))):false;
      }

      this.active2 = allowed;
   }

   public final boolean isMoveAllowed() {
      return this.active2;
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

      this.slideDirection = stream.readInt();
      this.sliding = stream.readBoolean();
      this.active2 = stream.readBoolean();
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
      this.alive = stream.readBoolean();
      this.lives = stream.readInt();
      this.score = stream.readInt();
      this.extraScore = stream.readInt();
      this.northOpen = stream.readBoolean();
      this.eastOpen = stream.readBoolean();
      this.southOpen = stream.readBoolean();
      this.westOpen = stream.readBoolean();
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
      this.cooldown = position;
   }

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
				// Cells whose status is not 0, and empty cells (bonus 0), never age, so they
				// cannot trigger a relink.
				if (cells[r][c] == null || cells[r][c].state != 0) continue;
				if (cells[r][c].bonus == 0) continue;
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
					if (cells[r][c] == null || cells[r][c].state != 0) continue;
					if (cells[r][c].filled) {
						int[] states = enemyStates[r];
						boardValues[r][c] = -1;
						// Try to take over the value of an open neighbour: left, right, up, then down.
						boolean linkedLeft;
						// Neighbour cells are read without a null check, so every in-range
						// neighbour of a movable cell must exist.
						if (isGroupOne(cells[r][c].variant) && c > 0) {
							Cell left = cells[r][c - 1];
							boolean open;
							if (left.state == 0) {
								switch (left.bonus) {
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
								boardValues[r][c] = cells[r][c - 1].slot;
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
							int group = cells[r][c].variant;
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
							if (isGroupTwo(cells[r][c].variant) && c < 8) {
								Cell right = cells[r][c + 1];
								boolean open;
								if (right.state == 0) {
									switch (right.bonus) {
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
									boardValues[r][c] = cells[r][c + 1].slot;
									linkedRight = true;
								} else {
									linkedRight = false;
								}
							} else {
								linkedRight = false;
							}
							if (linkedRight) {
								int group = cells[r][c].variant;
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
								if (isGroupThree(cells[r][c].variant) && r > 0) {
									Cell up = cells[r - 1][c];
									boolean open;
									if (up.state == 0) {
										switch (up.bonus) {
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
										boardValues[r][c] = cells[r - 1][c].slot;
										linkedUp = true;
									} else {
										linkedUp = false;
									}
								} else {
									linkedUp = false;
								}
								if (linkedUp) {
									int group = cells[r][c].variant;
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
									if (isGroupFour(cells[r][c].variant) && r < 8) {
										Cell down = cells[r + 1][c];
										boolean open;
										if (down.state == 0) {
											switch (down.bonus) {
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
											boardValues[r][c] = cells[r + 1][c].slot;
											linkedDown = true;
										} else {
											linkedDown = false;
										}
									} else {
										linkedDown = false;
									}
									if (linkedDown) {
										int group = cells[r][c].variant;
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
					if (cells[r][c] != null && cells[r][c].state == 0) {
						cells[r][c].bonus = enemyStates[r][c];
						cells[r][c].slot = boardValues[r][c];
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
					if (cells[r][c].state == 0 && cells[r][c].bonus == 0 && cells[r][c].filled) {
						// Only movable empty cells get a new piece. If pickSprite returns 0, the
						// cell stays empty with value -1.
						int piece = pickSprite(cells[r][c].variant);
						cells[r][c].bonus = piece;
						if (piece != 0) cells[r][c].slot = NumberRenderer.randomBetween(0, 1);
						else cells[r][c].slot = -1;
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
				if (cells[i][j].owner != -1 && cells[i][j].sprite != null) {
					// Animation 14 advances but does not copy its position into spriteOffset.
					if (cells[i][j].owner == 14) {
						cells[i][j].sprite.advance(dt);
					} else {
						cells[i][j].sprite.advance(dt);
						cells[i][j].spriteOffset = cells[i][j].sprite.getPosition();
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
				count2 = FixedMath.fixedMultiply(NumberRenderer.sine(((count2 << 6) / 1600) << 12), 6553600) >> 12;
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
				int dir = cells[cursor[0]][cursor[1]].marks[dirIdx];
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

			if ((le == 11 || le == 12) && countChanged) {
				int cx = GameScreen2.getWidth() >> 1;
				int cy = GameScreen2.getBarGap() >> 1;
				NumberRenderer.drawNumber(g, activeSlot, activeCount, 'x', false, cx, cy, 65);
			}
		}
	}

    public final void setSubMode(int midY) {
        baseX = midY;
    }

    public final boolean getCells() {
        return active4;
    }

    public final int getKind() {
        return count;
    }

    /**
     * Moves to the next slot of history and restarts the 400 timer. After isFinished is true, one
     * more call makes getFrameIndex and getCount index past the 4-slot array.
     */
    public final void getCurrentFrame() {
        mode2++;
        active4 = true;
        cooldown = 400;
    }

    public final void setResultScore(int leftX) {
        baseY = leftX;
    }

    public final void setResultGrade(int grade) {
        gravity = grade;
    }

    /**
     * Same as getCurrentFrame but leaves mode2 unchanged.
     */
    public final void getFrameSet() {
        active4 = true;
        cooldown = 400;
    }

    public final boolean getPosition() {
        return boardLevel <= 0;
    }

    /**
     * Frozen zeroes every badge and cursor position. Otherwise each position is an inset added to
     * anchorX or anchorY.
     */
    public final void setFrozen(boolean frozen) {
        if (frozen) {
            bounceY = 0;
            badgeX = 0;
            badgeY = 0;
            cursorX = 0;
            cursorY = 0;
        } else {
            bounceY = gaugeMax;
            badgeX = gaugeWidth + anchorX;
            badgeY = bottomX + anchorY;
            cursorX = bottomY + anchorX;
            cursorY = gaugeInsetY + anchorY;
        }
    }

    /**
     * Refills history in order 0..3 and sets mode2 to -1. getCurrentFrame must run before
     * getFrameIndex or getCount, or history[-1] throws.
     */
    public final void getFrameCount() {
        mode2 = -1;
        history = new int[4];
        for (int i = 0; i < 4; i++) {
            switch (i) {
                case 0:
                    history[0] = 0;
                    break;
                case 1:
                    history[1] = 1;
                    break;
                case 2:
                    history[2] = 2;
                    break;
                default:
                    history[3] = 3;
                    break;
            }
        }
    }

    public final int getFrameIndex() {
        return history[mode2];
    }

    public final void reroll(boolean activate) {
        if (activate || dirty) {
            dirty = false;
            // flags is a three-slot queue: the older entries shift down and the new pick lands in
            // flags[2].
            flags[0] = flags[1];
            flags[1] = flags[2];
            // Each group of allowed picks is enabled by its own chance roll
            for (int i = 0; i < 5; i++) {
                // Group 4 rolls against 100, which keeps pick 14 open so the retry loop below
                // always has a slot to land on.
                int chance = switch (i) {
                    case 0 -> 40;
                    case 1 -> 90;
                    case 2 -> 80;
                    case 3 -> 80;
                    case 4 -> 100;
                    default -> 0;
                };
                if (NumberRenderer.randomBetween(1, 100) <= chance) {
                    rolls[i] = 1;
                } else {
                    rolls[i] = 0;
                }
            }
            // allowed needs at least 15 slots. The groups cover indices 0-3, 4-5, 6-9, 10-13 and
            // 14.
            for (int i = 0; i < allowed.length; i++) {
                allowed[i] = 0;
            }
            for (int i = 0; i < 5; i++) {
                switch (i) {
                    case 0:
                        if (rolls[i] == 1) {
                            allowed[0] = 1;
                            allowed[1] = 1;
                            allowed[2] = 1;
                            allowed[3] = 1;
                        }
                        break;
                    case 1:
                        if (rolls[i] == 1) {
                            allowed[4] = 1;
                            allowed[5] = 1;
                        }
                        break;
                    case 2:
                        if (rolls[i] == 1) {
                            allowed[6] = 1;
                            allowed[7] = 1;
                            allowed[8] = 1;
                            allowed[9] = 1;
                        }
                        break;
                    case 3:
                        if (rolls[i] == 1) {
                            allowed[10] = 1;
                            allowed[11] = 1;
                            allowed[12] = 1;
                            allowed[13] = 1;
                        }
                        break;
                    case 4:
                        if (rolls[i] == 1) {
                            allowed[14] = 1;
                        }
                        break;
                    default:
                        break;
                }
            }
            // Redraws from 0..14 until it hits an enabled slot, so groups with more slots are
            // picked more often.
            while (true) {
                int pick = NumberRenderer.randomBetween(0, 14);
                if (allowed[pick] != 0) {
                    flags[2] = pick;
                    return;
                }
            }
        }
    }

    /** Touch input for the board screens; x, y in screen coordinates. Returns true when the touch hits the centre area. */
    public final boolean handleTouch(int x, int y) {
        boolean handled = false;
        int state = gameState.getState();
        int sw = GameScreen2.getWidth(), sh = GameScreen2.getBarGap();

        switch (state) {
            case 13, 16 -> {
                // Offsets are taken from the screen centre, and distances are compared squared to
                // avoid a root.
                int dx = x - (sw >> 1), dy = y - (sh >> 1);
                int radius = dx * dx + dy * dy;
                Point f0 = anchorSprites[0].getFrame(0);
                Point f1 = anchorSprites[0].getFrame(1);
                int w = (f0.width >> 1) + (f1.width >> 1), h = (f0.height >> 1) + (f1.height >> 1);
                // r is the squared diagonal of the two half-frame sizes; radius < r / 2 keeps only
                // touches inside that area.
                int r = h * h + w * w;
                boolean[] valid = computeValidMoves();
                int prevX = anchor2[0], prevY = anchor2[1];
                if (radius < r / 2) {
                    // Shifting by 12 before angleOf and back afterwards keeps fractional
                    // precision in the distance.
                    int dist = NumberRenderer.angleOf(dx << 12, dy << 12) >> 12;
                    // The bands are 64 wide starting at 56. Anything under 56 or at 248 and beyond
                    // falls to the last branch. A choice applies only when valid marks it.
                    if (dist >= 56 && dist < 120) { if (valid[1]) { anchor2[0] = 1; anchor2[1] = 0; } }
                    else if (dist >= 120 && dist < 184) { if (valid[0]) { anchor2[0] = 0; anchor2[1] = 0; } }
                    else if (dist >= 184 && dist < 248) { if (valid[2]) { anchor2[0] = 0; anchor2[1] = 1; } }
                    else { if (valid[3]) { anchor2[0] = 1; anchor2[1] = 1; } }
                }
                // The label is laid out again only when the aimed quadrant actually changed.
                if (prevX != anchor2[0] || prevY != anchor2[1]) layoutLabel();
                beginSpin(0);
                sendHint();
            }
            case 14 -> {
                // Bottom zone: left of the centre gap steps left, right of it steps right
                if (y > sh - GameScreen2.getBarHeight() - hudSlotB - altFont.getHeight()) {
                    // A touch inside the centre gap is reported as handled and takes no step.
                    if (x < (sw >> 1) - (gapWidth >> 1)) applyStep(3);
                    else if (x > (sw >> 1) + (gapWidth >> 1)) applyStep(4);
                    else handled = true;
                }
            }
            case 15 -> {
                // Bottom zone: left of the centre gap jumps left, right of it jumps right
                if (y > sh - GameScreen2.getBarHeight() - hudSlotB - altFont.getHeight()) {
                    if (x < (sw >> 1) - (gapWidth >> 1)) applyJump(3);
                    else if (x > (sw >> 1) + (gapWidth >> 1)) applyJump(4);
                    else handled = true;
                }
            }
            case 7 -> {
                int dx = x - (sw >> 1), dy = y - (sh >> 1);
                int radius = dx * dx + dy * dy;
                Point f0 = anchorSprites[0].getFrame(0);
                Point f1 = anchorSprites[0].getFrame(1);
                int w = (f0.width >> 1) + (f1.width >> 1), h = (f0.height >> 1) + (f1.height >> 1);
                int r = h * h + w * w;
                // Unlike states 13 and 16, this state acts only on touches outside r / 2. The
                // bands are 64 wide from 19, and the last branch catches everything else.
                if (radius > r / 2) {
                    int dist = NumberRenderer.angleOf(dx << 12, dy << 12) >> 12;
                    if (dist >= 19 && dist < 83) startTurn(4);
                    else if (dist >= 83 && dist < 147) startTurn(1);
                    else if (dist >= 147 && dist < 211) startTurn(3);
                    else startTurn(2);
                } else {
                    // A touch in the centre area takes no turn and is reported to the caller.
                    handled = true;
                }
            }
        }
        return handled;
    }

    public final void startTurn(int direction) {
        this.frameA = 0;
        this.frameB = 0;
        this.frameC = 0;
        // Direction 3 needs col > 0, 4 needs col < 8, 1 needs row > 0, and 2 needs row < 8. A move
        // off the 0..8 grid clears the turn instead.
        if (direction != 0) {
            if (!(this.cursor[0] > 0 && direction == 3) && !((this.cursor[0] < 8 && direction == 4) || (this.cursor[1] > 0 && direction == 1) || (this.cursor[1] < 8 && direction == 2))) {
                this.sliding = false;
                this.slideDirection = 0;
                return;
            }
            this.sliding = true;
            this.slideDirection = direction;
            sendHint();
            return;
        }
        this.sliding = false;
        this.slideDirection = 0;
    }

    /**
     * Same reset as startTurn, but without the grid bounds check.
     */
    public final void beginSpin(int direction) {
        this.frameA = 0;
        this.frameB = 0;
        this.frameC = 0;
        if (direction != 0) {
            this.sliding = true;
            this.slideDirection = direction;
            sendHint();
        } else {
            this.sliding = false;
            this.slideDirection = 0;
        }
    }

    public final void applyStep(int direction) {
        this.counter3 = direction;
        if (direction == 3) {
            this.leftArrow = true;
        } else if (direction == 4) {
            this.rightArrow = true;
        }
        if (direction == 3 || direction == 4) {
            // cells[1] is checked for the left step and cells[3] for the right; only value 11 sets
            // bonus.
            if (direction == 4 && this.sequence[3] == 11) {
                this.bonus = true;
            } else if (direction == 3 && this.sequence[1] == 11) {
                this.bonus = true;
            } else {
                this.bonus = false;
            }
            // A centre cell of 7 or 8 drops by 5, for example 8 becomes 3. Other values stay.
            switch (this.sequence[2]) {
                case 7 -> this.sequence[2] = 2;
                case 8 -> this.sequence[2] = 3;
            }
        }
        sendHint();
    }

    public final void applyJump(int direction) {
        this.counter3 = direction;
        if (direction == 3) {
            this.leftArrow = true;
        } else if (direction == 4) {
            this.rightArrow = true;
        }
        if (direction == 3 || direction == 4) {
            // A jump also counts value 10 on the side cell as a bonus.
            if (direction == 4 && (this.sequence[3] == 10 || this.sequence[3] == 11)) {
                this.bonus = true;
            } else if (direction == 3 && (this.sequence[1] == 10 || this.sequence[1] == 11)) {
                this.bonus = true;
            } else {
                this.bonus = false;
            }
            // Centre values 6..9 drop by 5 to 1..4; other values stay.
            switch (this.sequence[2]) {
                case 6 -> this.sequence[2] = 1;
                case 7 -> this.sequence[2] = 2;
                case 8 -> this.sequence[2] = 3;
                case 9 -> this.sequence[2] = 4;
            }
        }
        sendHint();
    }

    /**
     * Ids other than 39, 40 and 41 give an empty string.
     */
    public final String getLabel(int id) {
        switch (id) {
            case 39:
                return this.labelU;
            case 40:
                return this.code;
            case 41:
                return this.labelW;
            default:
                return "";
        }
    }

    /**
     * True once the last of the four history slots is current.
     */
    public final boolean isFinished() {
        return this.mode2 == 3;
    }

    /**
     * Returns null for a history value outside 0..3.
     */
    public final String getCount() {
        switch (history[this.mode2]) {
            case 0:
                return this.captionA2;
            case 1:
                return this.caption2;
            case 2:
                return this.captionC2;
            case 3:
                return this.captionD2;
            default:
                return null;
        }
    }

    /**
     * Only modes 0 and 2 set a slot and play sprites, but activeIndex records any mode.
     */
    public final void setMode2(int mode) {
        switch (mode) {
            case 0:
                this.phase = 1;
                this.barSprites2[0].play(0, 1, false);
                break;
            case 2:
                this.phase = 3;
                this.barElapsed = 0;
                this.barFill = 0;
                this.barSprites2[3].play(0, 1, false);
                this.barSprites2[4].play(0, 1, false);
                break;
        }
        this.activeIndex = mode;
    }

    public final void trigger(int type) {
        switch (type) {
            case 21:
            case 22:
            case 23:
                this.buttons[0].play(0, 1, false);
                break;
            default:
                break;
        }
        // These flags are only ever set here, never cleared.
        if (type == 21) {
            this.armed2 = true;
        }
        if (type == 22 || type == 23) {
            this.rightPressed = true;
        }
    }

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
                        frameA = index * frameC / maxSteps;
                        frameB = sizeMin * frameC / maxSteps;
                        if (frameA > index) {
                            frameA = index;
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
                        beginSpin(0);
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
                if (cells[cursor[0]][cursor[1]].filled) {
                    int index = cells[cursor[0]][cursor[1]].variant;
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
                if (hasB) {
                    for (int i = 0; i < delaysA.length; i++) {
                        if (delaysA[i] == 1 && downLargeSprites[i] != null) {
                            downLargeSprites[i].advance(dt);
                        }
                    }
                }
                if (extraActive) {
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
                            cells[cursor[0]][cursor[1]].sides[dpos] = 12;
                            currentValue = 12;
                        } else if (gravity == 2) {
                            cells[cursor[0]][cursor[1]].sides[dpos] = 13;
                            currentValue = 13;
                        } else {
                            cells[cursor[0]][cursor[1]].sides[dpos] = 14;
                            currentValue = 14;
                        }
                    }
                    case 1 -> {
                        if ((gravity == 0) || (gravity == 1)) {
                            cells[cursor[0]][cursor[1]].sides[dpos] = 15;
                            currentValue = 15;
                        } else if (gravity == 2) {
                            cells[cursor[0]][cursor[1]].sides[dpos] = 16;
                            currentValue = 16;
                        } else {
                            cells[cursor[0]][cursor[1]].sides[dpos] = 17;
                            currentValue = 17;
                        }
                    }
                    case 2 -> {
                        if ((gravity == 0) || (gravity == 1)) {
                            cells[cursor[0]][cursor[1]].sides[dpos] = 18;
                            currentValue = 18;
                        } else if (gravity == 2) {
                            cells[cursor[0]][cursor[1]].sides[dpos] = 19;
                            currentValue = 19;
                        } else {
                            cells[cursor[0]][cursor[1]].sides[dpos] = 20;
                            currentValue = 20;
                        }
                    }
                }
                updateCombo();
                // In fast mode the slot also stores baseY and the gravity tier.
                if (fastMode) {
                    cells[cursor[0]][cursor[1]].timers[dpos] = baseY;
                    cells[cursor[0]][cursor[1]].marks[dpos] = gravity;
                    updateCellStats();
                }
                highlighted = true;
                // The cell stays highlighted only when all four corner slots 0, 2, 6 and 8 hold a
                // nonzero type.
                if ((cells[cursor[0]][cursor[1]].sides[0] == 0) || (cells[cursor[0]][cursor[1]].sides[2] == 0) || (cells[cursor[0]][cursor[1]].sides[6] == 0) ||
                        (cells[cursor[0]][cursor[1]].sides[8] == 0)) {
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
                    retryFlag = true;
                    // The cell returns to kind 5 with no index. Its animation is released before
                    // the reference is dropped.
                    cells[cursor[0]][cursor[1]].state = 5;
                    cells[cursor[0]][cursor[1]].variant = -1;
                    cells[cursor[0]][cursor[1]].filled = false;
                    cells[cursor[0]][cursor[1]].timer = 0;
                    cells[cursor[0]][cursor[1]].stage = 0;
                    if (cells[cursor[0]][cursor[1]].sprite != null) {
                        cells[cursor[0]][cursor[1]].sprite.release();
                        cells[cursor[0]][cursor[1]].sprite = null;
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
                        switch (cells[cursor[0]][cursor[1]].sides[i]) {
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
                        cells[cursor[0]][cursor[1]].sides[i] = -1;
                    }
                    for (int i = 0; i < cells[cursor[0]][cursor[1]].timers.length; i++) {
                        cells[cursor[0]][cursor[1]].timers[i] = 0;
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
                // the unused time stays in animationStep.
                animationStep += dt;
                while (true) {
                    if (animationStep < maxDepth) {
                        break;
                    }
                    animationStep -= maxDepth;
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
                    tickCooldown(dt);
                }
            }
            case 40 -> {
                tickCooldown(dt);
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

    // Fills the empty corners (even indices) of the cell under the cursor with the tile for the given mode.
    public final void applyMode(int mode) {
        // Visits corners 0, 2, 4, 6 and 8, so the centre slot 4 is filled as well as the four
        // corners.
        for (int corner = 0; corner <= 8; corner += 2) {
            // Reset each pass so that only a corner filled in this pass triggers the combo and
            // timer update below.
            currentValue = 0;

            // Only empty slots (0) are filled; slots that already hold a tile are left as they
            // are.
            switch (cells[cursor[0]][cursor[1]].sides[corner]) {
                case 0:
                    if (mode == 1) {
                        cells[cursor[0]][cursor[1]].sides[corner] = 12;
                        currentValue = 12;
                    } else if (mode == 2) {
                        cells[cursor[0]][cursor[1]].sides[corner] = 13;
                        currentValue = 13;
                    } else {
                        cells[cursor[0]][cursor[1]].sides[corner] = 14;
                        currentValue = 14;
                    }
                    break;
            }

            if (currentValue >= 12 &&
                    currentValue <= 14) {
                updateCombo();

                // The timer scales with the mode. For example, if SPACINGS[0] is 10, mode 1 gives
                // 20, mode 2 gives 30 and any other mode gives 60.
                int timerValue = 0;
                if (mode == 1) {
                    timerValue = LayoutTables.SPACINGS[0] << 1;
                } else if (mode == 2) {
                    timerValue = LayoutTables.SPACINGS[0] * 3;
                } else {
                    timerValue = LayoutTables.SPACINGS[0] * 6;
                }

                cells[cursor[0]][cursor[1]].timers[corner] = timerValue;
                cells[cursor[0]][cursor[1]].marks[corner] = mode;
            }
        }

        // The cell counts as complete only when corners 0, 2, 6 and 8 are all filled; the centre
        // slot 4 is not checked.
        highlighted = true;
        if (cells[cursor[0]][cursor[1]].sides[0] == 0 ||
                cells[cursor[0]][cursor[1]].sides[2] == 0 ||
                cells[cursor[0]][cursor[1]].sides[6] == 0 ||
                cells[cursor[0]][cursor[1]].sides[8] == 0) {
            highlighted = false;
        }

        updateCellStats();
        allowSkip = true;
    }

    // Unlocks the highest reached score flag (19..22) together with all lower ones.
    public final boolean checkScoreUnlocks() {
        boolean result = true;
        // Lives and score count together, so 1000 lives plus 500 score reaches the 1500 tier.
        int total = lives + score;

        // Tiers are checked from the highest down, and at most one tier is granted per call.
        // Setting a high flag also sets every lower flag, so a big jump never leaves gaps below
        // it.
        if (total >= 15000 && gameState.getCounter(22) == 0) {
            // frame indexes itemNames in getRankName and must stay within 0..3.
            frame = 3;
            gameState.incrementCounter(22);
            if (gameState.getCounter(21) == 0) gameState.incrementCounter(21);
            if (gameState.getCounter(20) == 0) gameState.incrementCounter(20);
            if (gameState.getCounter(19) == 0) gameState.incrementCounter(19);
        } else if (total >= 8000 && gameState.getCounter(21) == 0) {
            frame = 2;
            gameState.incrementCounter(21);
            if (gameState.getCounter(20) == 0) gameState.incrementCounter(20);
            if (gameState.getCounter(19) == 0) gameState.incrementCounter(19);
        } else if (total >= 4000 && gameState.getCounter(20) == 0) {
            frame = 1;
            gameState.incrementCounter(20);
            if (gameState.getCounter(19) == 0) gameState.incrementCounter(19);
        } else if (total >= 1500 && gameState.getCounter(19) == 0) {
            frame = 0;
            gameState.incrementCounter(19);
        } else {
            // Returns false when no tier was newly reached, including when every reached flag was
            // already set.
            result = false;
        }

        return result;
    }

    // Unlocks the highest reached level flag (15..18) together with all lower ones.
    public final boolean checkLevelUnlocks() {
        boolean result = true;

        // Same top-down scheme as the score check, but driven by extraScore alone and using flags
        // 15..18.
        if (extraScore >= 20000 && gameState.getCounter(18) == 0) {
            // level indexes highPrizeLabels in getLevelName and must stay within 0..3.
            level = 3;
            gameState.incrementCounter(18);
            if (gameState.getCounter(17) == 0) gameState.incrementCounter(17);
            if (gameState.getCounter(16) == 0) gameState.incrementCounter(16);
            if (gameState.getCounter(15) == 0) gameState.incrementCounter(15);
        } else if (extraScore >= 10000 && gameState.getCounter(17) == 0) {
            level = 2;
            gameState.incrementCounter(17);
            if (gameState.getCounter(16) == 0) gameState.incrementCounter(16);
            if (gameState.getCounter(15) == 0) gameState.incrementCounter(15);
        } else if (extraScore >= 5000 && gameState.getCounter(16) == 0) {
            level = 1;
            gameState.incrementCounter(16);
            if (gameState.getCounter(15) == 0) gameState.incrementCounter(15);
        } else if (extraScore >= 2000 && gameState.getCounter(15) == 0) {
            level = 0;
            gameState.incrementCounter(15);
        } else {
            result = false;
        }

        return result;
    }

    public final String getRankName() {
        return itemNames[frame];
    }

    public final String getLevelName() {
        return highPrizeLabels[level];
    }

    public final void resetCounter() {
        counter = 0;
    }

    public final boolean allFlagsSet() {
        return northOpen && eastOpen && southOpen && westOpen;
    }

    public final boolean isFinished3() {
        return fastMode;
    }

    public final void clearPending2() {
        alive = false;
    }

    public final int getDistance2() {
        return Math.abs(bannerSprite.getOffsetX()) + bannerSprite.getWidth();
    }

    public final int getTotal2() {
        return baseCounts[0] + bannerSprite2.getHeight();
    }

    public final void refreshDirtyFlags() {
        dirtyA = false;
        dirtyB = false;
        dirtyC = false;
        bottomActive = false;

        if (hasNorth || hasEast || hasSouth || hasWest) {
            dirtyA = true;
            // Any direction sets slot 14, and each direction also sets its own slot: north 13,
            // east 11, south 12, west 10. These slots are never cleared here, so they remain set
            // for later calls.
            countA[14] = 1;

            if (hasNorth) countA[13] = 1;
            if (hasEast) countA[11] = 1;
            if (hasSouth) countA[12] = 1;
            if (hasWest) countA[10] = 1;
        }

        if (!dirtyA) {
            for (int i = 0; i < countA.length; i++) {
                if (countA[i] == 1) {
                    dirtyA = true;
                    break;
                }
            }
        }

        for (int i = 0; i < countB.length; i++) {
            if (countB[i] == 1) {
                dirtyB = true;
                break;
            }
        }

        for (int i = 0; i < countC.length; i++) {
            if (countC[i] == 1) {
                dirtyC = true;
                break;
            }
        }

        for (int i = 0; i < bottomFlags.length; i++) {
            if (bottomFlags[i] == 1) {
                bottomActive = true;
                break;
            }
        }

        // Only slots equal to 1 with a non-null sprite are played. Each sprite array must be at
        // least as long as its count array.
        if (dirtyA) {
            for (int i = 0; i < countA.length; i++) {
                if (countA[i] == 1 && bonusLargeSprites[i] != null) {
                    bonusLargeSprites[i].play(0, 1, false);
                }
            }
        }

        if (dirtyB) {
            for (int i = 0; i < countB.length; i++) {
                if (countB[i] == 1 && bonusSmallSprites[i] != null) {
                    bonusSmallSprites[i].play(0, 1, false);
                }
            }
        }

        if (dirtyC) {
            for (int i = 0; i < countC.length; i++) {
                if (countC[i] == 1 && fiveSprites[i] != null) {
                    fiveSprites[i].play(0, 1, false);
                }
            }
        }

        if (bottomActive) {
            for (int i = 0; i < bottomFlags.length; i++) {
                if (bottomFlags[i] == 1 && bottomSprites[i] != null) {
                    bottomSprites[i].play(0, 1, false);
                }
            }
        }

        // elapsed restarts at 0 whenever any sprite group was played. Otherwise it is set to
        // bossIndex.
        if (dirtyA || dirtyB || dirtyC || bottomActive) {
            elapsed = 0;
        } else {
            elapsed = bossIndex;
        }
    }
}
