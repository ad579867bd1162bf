package game2;

import java.lang.reflect.Array;

import platform.ui.graphics.Graphics;

/**
 * The board game: draws the 9 by 9 isometric board, its three-cell border ring, the cursor, the
 * three-slot queue of next pieces, the title and subtitle, the gauge with its icon and badge, and
 * the HUD buttons and labels for the current game state. It also keeps the state behind them:
 * cell layout and turn setup, the combo, level and gauge values, score totals, hints, the tile path
 * search, the A/B/C mode counters and action row, loaded texts, and the saved state.
 *
 * Each tick advances the sprite animations and cell timers. The current game state is read from
 * the menu given to the constructor; handleTouch reads it from there too.
 *
 * releaseBoard drops the sprites, cell grids and strings. Drawing after releaseBoard needs the nulled sprite
 * fields set again.
 *
 * This class cannot be subclassed. Its id tables and both fonts are class-wide, while everything
 * else is per instance.
 */
public final class BoardRenderer {
    private static BitmapFont font;
    private static BitmapFont altFont; // its height sizes the bottom touch zone
    // Resource id tables
    private static final int[] bodyPieceIds;
    private static final int[] edgeSpriteIds;
    private static final int[] moverSpriteIds;
    private static final int[] queueSpriteIds;
    private static final int[] anchorSpriteIds;
    private static final int[] barSpriteIds;
    private static final int[] dialSpriteIds;
    private static final int[] baseSpriteIds;
    private static final int[] bonusLargeSpriteIds;
    private static final int[] bottomLargeSpriteIds;
    private static final int[] bonusSmallSpriteIds;
    private static final int[] bottomSmallSpriteIds;
    private static final int[] downLargeSpriteIds;
    private static final int[] downSmallSpriteIds;
    private static final int[] bulbSpriteIds;
    private static final int[] cardSpriteIds;
    private static final int[] normalSpriteIdsA;
    private static final int[] normalSpriteIdsB;
    private static final int[] normalSpriteIdsC;
    private static final int[] cellSpriteIds;
    private static final int[] emblemSpriteIds;
    private static final int[] medalSpriteIds;
    private static final int[] actionSixSpriteIdsB;
    private static final int[] actionSevenSpriteIdsB;
    private static final int[] coinSpriteIds;
    private static final int[] keySpriteIds;
    private static final int[] overlayIdsA;
    private static final int[] overlayIdsB;
    private static final int[] overlayIdsC;
    private static final int[] nearOverlayIdsA;
    private static final int[] nearOverlayIdsB;
    private static final int[] nearOverlayIdsC;
    private static final int[] buttonIds;
    private static final int[] phaseSlotFrameIds;
    private static final int[] buttonSpriteIds;
    private int cooldown;
    private String firstStageCaption;
    private String secondStageCaption;
    private String thirdStageCaption;
    private String fourthStageCaption;
    private int stageIndex;
    private int[] stageOrder;
    private String[] scoreGoalTexts;
    private String[] pointsGoalTexts;
    private int scoreGoalIndex;
    private int pointsGoalIndex;
    private boolean fastMode;
    private int levelScore;
    private int score;
    private int extraScore;
    private int buildingKind;
    private int buildingDurability;
    private int buildingRank;
    private String scoreText;   // title text
    private String pointsText;   // subtitle text
    private String label;     // text on hovered piece
    private int levelTotal;
    private int pointsTotal;
    private int levelDelta;
    private int pointsDelta;
    public boolean highlighted;
    private int maxCount;
    private Animation2[] edgeSprites;
    private Animation2[] moverSprites;
    private int[][] nextMoverDirections;
    private int[][] nextMoverStyles;
    private Animation2 cursorSprite;
    private Animation2 flashSprite;
    private Animation2 bannerSprite;
    private int tileWidth;
    private Animation2[] queueSprites;
    private Animation2 slotFrameSprite;
    private Animation2 firstSlotFrameSprite;
    private int[] queueSlotX;
    private int[] queueSlotY;
    private boolean dirty;
    /**
     * Three piece indices in the range 0..14, written by rollLayout.
     */
    private int[] pieceQueue;
    private int[] rolls;
    private int[] allowed;
    private Animation2[] anchorSprites;
    private Animation2[] barSprites;
    private int animationStep;
    private boolean northOpen;
    private boolean eastOpen;
    private boolean southOpen;
    private boolean westOpen;
    private int activeCount;
    private int countShownTime;
    private boolean countChanged;
    private Animation2 activeSlot;
    private int columnStepX;
    private int rowStepY;
    private int slideOffsetMain;
    private int slideOffsetCross;
    private int slideDirection;
    private int slideElapsed;
    private boolean sliding;
    private int offsetY;
    private int extendedLevelA;
    private boolean levelAExtended;
    private int secondSpareValue;
    private Animation2[] bodyPieces;
    public boolean active;
    private Animation2[] emblemSprites;
    private Animation2[] medalSprites;
    private Animation2[] actionSixSpritesB;
    private Animation2[] actionSevenSpritesB;
    private Animation2[] coinSprites;
    private Animation2[] keySprites;
    private Animation2[] overlaySpritesA;
    private Animation2[] overlaySpritesB;
    private Animation2[] overlaySpritesC;
    private Animation2[] nearOverlaySpritesA;
    private Animation2[] nearOverlaySpritesB;
    private Animation2[] nearOverlaySpritesC;
    private Animation2[] dialSprites;
    private Animation2[] baseSprites;
    private Animation2[] bonusLargeSprites;
    private Animation2[] bottomLargeSprites;
    private Animation2[] bonusSmallSprites;
    private Animation2[] bottomSmallSprites;
    private Animation2[] downLargeSprites;
    private Animation2[] downSmallSprites;
    private Animation2[] bulbSprites;
    private Animation2[] cardSprites;
    private Animation2[] normalSpritesA;
    private Animation2[] normalSpritesB;
    private Animation2[] normalSpritesC;
    private Animation2[] cellSprites;
    public boolean retryFlag;
    private boolean[][] revealed;
    private int[][] edgeBits;
    private StringBuffer textBuffer;
    private int selectedRow;
    private int selectedCol;
    private boolean bonusMode;
    private int[] bonusX;
    private int[] bonusY;
    private int[] bonusLargeFlags;
    private int[] bonusSmallFlags;
    private int[] bottomLargeFlags;
    private int[] bottomSmallFlags;
    private int[] downLargeFlags;
    private int[] downSmallFlags;
    private int[] distance;
    private int[] lineLengths;
    private int curNode;
    private int searchTail;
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
    private int[] targetCorner;         // [0], [1] chosen by the aimed quadrant
    private Cell[][] topBorderCells;
    private Cell[][] bottomBorderCells;
    private int elapsed;
    private int groupPeriod;
    private boolean bonusLargeActive;
    private boolean bonusSmallActive;
    private boolean bottomLargeActive;
    private boolean bottomSmallActive;
    private boolean downLargeActive;
    private boolean downSmallActive;
    private boolean hasNorth;
    private boolean hasEast;
    private boolean hasSouth;
    private boolean hasWest;
    private Animation2[] buttons;
    private Animation2 headerSprite;
    private Animation2 blankCell;
    private Animation2[] labelIcons;
    private Animation2 labelPlate;
    private Animation2 labelPanel;
    private boolean labelVisible;
    private int labelX;
    private int labelY;
    private int frameLimit;
    private boolean iconsAnimating;
    private boolean hudReady;
    private int[] sideValues;
    private Cell[][] cells;
    private int gaugeLimit;
    private int comboCount;
    private int comboCountB;
    private int comboCountC;
    private int gaugeCount;
    private boolean modeA;
    private boolean modeB;
    private boolean modeC;
    private boolean allowSkip;
    private Animation2 mainSprite;
    private Animation2 countSprite;
    private Animation2 badgeSpriteB;
    private Animation2 badgeSpriteC;
    private Animation2 leftPanel;
    private Animation2 iconSprite;
    private Animation2 altIconSprite;
    private int lastBuiltType;
    private int leftPanelHeight;
    private int gaugeCapWidth;
    private int gaugeLength;
    private int anchorX;
    private int anchorY;
    private int badgeOffsetX;
    private Cell[][] leftBorderCells;
    private Cell[][] rightBorderCells;
    private int phase;
    private int barElapsed;
    private int barFill;
    private int barMax;
    private Animation2[] phaseSlotFrameSprites;
    private int firstSpareValue;
    private Animation2[] buttonSprites;
    private int[] sequence;
    private int selectedAction;
    private int buttonWidth;
    private int buttonHeight;
    private int shiftDirection;
    private int phaseElapsed;
    private int menuShift;
    private boolean finished;
    private boolean repeatStep;
    private boolean leftArrow;
    private boolean rightArrow;
    private int badgeOffsetY;
    private int gaugeOffsetX;
    private int gaugeOffsetY;
    private int badgeX;
    private int badgeY;
    private int cursorX;
    private int cursorY;
    private int bounceY;
    private Animation2 fontSprite;
    private int gaugeFill;
    private int gaugeFillTarget;
    private int scrollAccumulator;
    private boolean overRange;
    private boolean layoutPending;
    private String[] formatArgs;
    private boolean moveAllowed;
    private boolean placedPieceLit;
    private boolean rightPressed;
    private int lastScore;
    private boolean pending;
    private String firstActionCaption;
    private String secondActionCaption;
    private String thirdActionCaption;
    private String fourthActionCaption;
    private String fifthActionCaption;
    private int panRemaining;
    private int panPauseTime;
    private int panStage;
    private int panProgress;
    private boolean panPaused;
    private String firstIntroCaption;
    private String secondIntroCaption;
    private String thirdIntroCaption;
    private String fourthIntroCaption;
    private String activatedLotHint;
    private String blankLotHint;
    private String centreHint;
    private int introPage;
    private int[] introOrder;
    private boolean popupShown;
    /**
     * These initial values are assigned before the constructor body runs, and the constructor
     * leaves them unchanged.
     * Defaults in milliseconds where used as durations: countStepTime is the fixed animation step,
     * slideDuration the slide length, barDuration and phaseDuration the bar and piece-shift times.
     */
    private int countStepTime = 8;
    private int slideDuration = 250;
    /**
     * In the pan, rowStepX and rowStepY are the x and y shift per row step, and columnStepX and columnStepY the
     * shift per column step.
     */
    private int rowStepX = 62;
    private int columnStepY = 37;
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
     * Divisor for the mode A gauge when neither active nor levelAExtended is set. A count of 3 fills
     * exactly gaugeLength.
     * These start values are the floors that releaseSlot never lowers below.
     */
    private int baseLevelA = 3;
    /**
     * Divisor for the mode B gauge. A count of 2 fills exactly gaugeLength.
     */
    private int baseLevelB = 2;
    /**
     * Divisor for the mode C gauge. Each count adds a whole gaugeLength to the width.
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
        bodyPieceIds = new int[]{131399, 131395, 131398, 131401, 131396, 131402, 131400, 131397, 131406, 131403, 131404, 131405,
                131407, 131408, 131179};
        edgeSpriteIds = new int[]{131373, 131370, 131362, 131374, 131372, 131368, 131366, 131367, 131365, 131363, 131369, 131371};
        moverSpriteIds = new int[]{131182, 131175, 131174, 131180, 131186, 131189, 131184, 131196};
        // There are 30 entries here, in two runs: indices 0 to 14 and indices 15 to 29.
        queueSpriteIds = new int[]{131147, 131146, 131145, 131148, 131130, 131118, 131129, 131121, 131131, 131115, 131120, 131137,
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
        bottomLargeSpriteIds = new int[]{131553, 131589, 131625, 131575, 131546, 131615, 131598, 131582, 131530, 131608, 131570, 131545,
                131618, 131568, 131594, -1};
        bonusSmallSpriteIds = new int[]{131637, 131687, 131667, 131648, 131656, 131697, 131653, 131676, 131690, 131700, 131646, 131694,
                131642, 131693, 131670, -1};
        bottomSmallSpriteIds = new int[]{131688, 131677, 131681, 131669, 131680, 131665, 131691, 131666, 131668, 131686, 131674, 131685,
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
        normalSpriteIdsA = new int[]{131380, 131383, -1, 131385, 131382, -1, 131381, 131384, -1};
        normalSpriteIdsB = new int[]{131167, 131155, 131158, 131160, 131153, 131172, 131178, 131181, 131163};
        normalSpriteIdsC = new int[]{131393, 131387, 131388, 131392, 131386, 131391, 131394, 131390, 131389};
        cellSpriteIds = new int[]{131350, 131354, 131349, 131352, 131348, 131355, 131353, 131347, 131351};
        emblemSpriteIds = new int[]{131451, 131478, -1, 131440, 131456, -1, 131467, 131479, -1};
        medalSpriteIds = new int[]{131457, 131454, -1, 131450, 131482, -1, 131476, 131448, -1};
        actionSixSpriteIdsB = new int[]{131439, 131477, 131453, 131465, 131459, 131461, 131470, 131484, 131483};
        actionSevenSpriteIdsB = new int[]{131463, 131471, 131444, 131441, 131455, 131468, 131481, 131443, 131464};
        coinSpriteIds = new int[]{131474, 131446, 131447, 131445, 131442, 131473, 131485, 131469, 131472};
        keySpriteIds = new int[]{131475, 131452, 131449, 131462, 131460, 131458, 131466, 131480, 131438};
        // Each of the six strip tables has 7 entries. The fourth, fifth and sixth tables repeat
        // the first, second and third entry for entry, except at index 2. A change to any other
        // shared id therefore has to be made in both copies.
        overlayIdsA = new int[]{131113, 131326, 131192, 131344, 131340, 131339, 131338};
        overlayIdsB = new int[]{131138, 131332, 131195, 131343, 131345, 131336, 131342};
        overlayIdsC = new int[]{131135, 131319, 131169, 131341, 131346, 131335, 131337};
        nearOverlayIdsA = new int[]{131113, 131326, 131493, 131344, 131340, 131339, 131338};
        nearOverlayIdsB = new int[]{131138, 131332, 131497, 131343, 131345, 131336, 131342};
        nearOverlayIdsC = new int[]{131135, 131319, 131490, 131341, 131346, 131335, 131337};
        buttonIds = new int[]{131357};
        // Only indices 0, 3 and 4 carry ids. Indices 1 and 2 are -1, so code indexing this table
        // must test the value before using it.
        phaseSlotFrameIds = new int[]{131487, -1, -1, 131511, 131513};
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
                        // 3 before, and the piece drawn there always uses pieceQueue[0].
                        if (!sliding && cursorInModeA && x == cursor[0] && y == cursor[1] && (cells[x][y].state == 4 || cells[x][y].state == 5)) {
                            if (modeA && revealed[cursor[0]][cursor[1]]) {
                                positionSprite(0, 0, 0, 0, 0);
                                if (placedPieceLit) {
                                    drawPiece(true, true, 0, pieceQueue[0], 0, 0, 0, 0);
                                } else {
                                    drawPiece(false, false, 0, pieceQueue[0], 0, 0, 0, 0);
                                }
                            } else {
                                positionSprite(3, 0, 0, 0, 0);
                                drawPiece(false, false, 0, pieceQueue[0], 0, 0, 0, 0);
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
                            } else if (cells[x][y].connections != -1) {
                                drawPiece(cells[x][y].filled, cells[x][y].locked, cells[x][y].level, cells[x][y].connections, x - centerX, y - centerY, offX, offY);
                            }

                            // Object type 14 is drawn in the floor pass, so it sits under
                            // everything from the second pass. All other objects wait for the
                            // second pass.
                            if (cells[x][y].owner == 14) {
                                drawSprite(cells[x][y].sprite, x - centerX, y - centerY, offX, offY);
                            }
                        }
                    }

                    // Rows above the board index topBorderCells as [x + 3][y + 3]. The corner
                    // positions belong to this array and to bottomBorderCells, so both need 15 columns,
                    // while leftBorderCells and rightBorderCells cover only rows 0..8.
                    if (y < 0) {
                        int borderX = x + BORDER_THICKNESS;
                        int borderY = y + BORDER_THICKNESS;
                        positionSprite(topBorderCells[borderX][borderY].state, x - centerX, y - centerY, offX, offY);
                        if (topBorderCells[borderX][borderY].connections != -1) {
                            drawPieceSides(true, false, false, false, topBorderCells[borderX][borderY].connections, x - centerX, y - centerY, offX, offY);
                        }
                    }

                    if (y >= 9) {
                        int borderX = x + BORDER_THICKNESS;
                        int borderY = y - 9;
                        positionSprite(bottomBorderCells[borderX][borderY].state, x - centerX, y - centerY, offX, offY);
                        if (bottomBorderCells[borderX][borderY].connections != -1) {
                            drawPieceSides(false, true, false, false, bottomBorderCells[borderX][borderY].connections, x - centerX, y - centerY, offX, offY);
                        }
                    }

                    // The y range check keeps corner positions out of leftBorderCells and rightBorderCells, so each
                    // border position is drawn exactly once.
                    if (x < 0 && y >= 0 && y < 9) {
                        int borderX = x + BORDER_THICKNESS;
                        positionSprite(leftBorderCells[borderX][y].state, x - centerX, y - centerY, offX, offY);
                        if (leftBorderCells[borderX][y].connections != -1) {
                            drawPieceSides(false, false, true, false, leftBorderCells[borderX][y].connections, x - centerX, y - centerY, offX, offY);
                        }
                    }

                    if (x >= 9 && y >= 0 && y < 9) {
                        int borderX = x - 9;
                        positionSprite(rightBorderCells[borderX][y].state, x - centerX, y - centerY, offX, offY);
                        if (rightBorderCells[borderX][y].connections != -1) {
                            drawPieceSides(false, false, false, true, rightBorderCells[borderX][y].connections, x - centerX, y - centerY, offX, offY);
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
            // origin, in the direction from computeDirIndex. In states 13 and 16, a selectedAction
            // other than 5, 6 or 7 draws nothing.
            if (currentState == 13 || currentState == 16 || currentState == 18 || currentState == 20) {
                int dirIndex = computeDirIndex();
                if (currentState == 13 || currentState == 16) {
                    if (selectedAction == 5) {
                        drawCell(0, 1, dirIndex, 0, 0, 0, 0, false, false);
                    } else if (selectedAction == 7) {
                        drawCell(0, 3, dirIndex, 0, 0, 0, 0, false, false);
                    } else if (selectedAction == 6) {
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
                            boolean levelThree = cells[x][y].level == 3;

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
                                    // while moveAllowed is set.
                                    if (x == cursor[0] && y == cursor[1]) {
                                        if (stateNow == 21) {
                                            if (moveAllowed) {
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
                                    if (levelThree) {
                                        int pieceId = cells[x][y].connections;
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

                                if (cells[x][y].state == 0 && cells[x][y].moverDirection != 0 && cells[x][y].filled) {
                                    int direction = cells[x][y].moverDirection;
                                    int style = cells[x][y].moverStyle;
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

                                        moverSprites[frame].drawAt(drawX, drawY);
                                    }
                                }
                            }
                        }
                    }

                    // Border segments are always drawn at level 3, never near the cursor and
                    // never marked as the cursor cell.
                    if (y < 0) {
                        int borderX = x + BORDER_THICKNESS;
                        int borderY = y + BORDER_THICKNESS;
                        for (int part = 0; part < 9; ++part) {
                            if (topBorderCells[borderX][borderY].sides[part] != -1) {
                                drawCell(3, topBorderCells[borderX][borderY].sides[part], part, x - centerX, y - centerY, offX, offY, false, false);
                            }
                        }
                    }

                    if (y >= 9) {
                        int borderX = x + BORDER_THICKNESS;
                        int borderY = y - 9;
                        for (int part = 0; part < 9; ++part) {
                            if (bottomBorderCells[borderX][borderY].sides[part] != -1) {
                                drawCell(3, bottomBorderCells[borderX][borderY].sides[part], part, x - centerX, y - centerY, offX, offY, false, false);
                            }
                        }
                    }

                    if (x < 0 && y >= 0 && y < 9) {
                        int borderX = x + BORDER_THICKNESS;
                        for (int part = 0; part < 9; ++part) {
                            if (leftBorderCells[borderX][y].sides[part] != -1) {
                                drawCell(3, leftBorderCells[borderX][y].sides[part], part, x - centerX, y - centerY, offX, offY, false, false);
                            }
                        }
                    }

                    if (x >= 9 && y >= 0 && y < 9) {
                        int borderX = x - 9;
                        for (int part = 0; part < 9; ++part) {
                            if (rightBorderCells[borderX][y].sides[part] != -1) {
                                drawCell(3, rightBorderCells[borderX][y].sides[part], part, x - centerX, y - centerY, offX, offY, false, false);
                            }
                        }
                    }
                }
            }
        }
    }

	/**
	 * Values 12-14 raise comboCount, and each time it passes baseLevelA all three levels rise
	 * together. Values 15-17 fill comboCountB up to baseLevelB and undo one combo step. Values 18-20
	 * fill comboCountC up to baseLevelC and drain comboCountB by one. Any other value changes nothing. For
	 * example, from the start levels 3/2/1, four values of 12 bring comboCount to 4 and the levels
	 * to 4/3/2.
	 */
	private void updateCombo() {
		if (this.lastBuiltType != 12 && this.lastBuiltType != 13 && this.lastBuiltType != 14) {
			if (this.lastBuiltType != 15 && this.lastBuiltType != 16 && this.lastBuiltType != 17) {
				if (this.lastBuiltType == 18 || this.lastBuiltType == 19 || this.lastBuiltType == 20) {
					if (this.comboCountC < this.baseLevelC) {
						++this.comboCountC;
						if (this.fastMode) {
							// allowSkip is set only when fastMode is on and a count actually rose.
							// A count already at its cap leaves allowSkip unchanged.
							this.allowSkip = true;
						}
					}

					if (this.comboCountB > 0) {
						--this.comboCountB;
					}
				}
			} else {
				if (this.comboCountB < this.baseLevelB) {
					++this.comboCountB;
					if (this.fastMode) {
						this.allowSkip = true;
					}
				}

				if (this.comboCount > 0) {
					--this.comboCount;
					// Levels never fall below their start values 3/2/1. The counts are clamped
					// after each drop so that comboCountB <= baseLevelB and comboCountC <= baseLevelC
					// still hold.
					if (this.baseLevelA > 3) {
						--this.baseLevelA;
						if (this.baseLevelB > 2) {
							--this.baseLevelB;
							if (this.comboCountB > this.baseLevelB) {
								this.comboCountB = this.baseLevelB;
							}
						}

						if (this.baseLevelC > 1) {
							--this.baseLevelC;
							if (this.comboCountC > this.baseLevelC) {
								this.comboCountC = this.baseLevelC;
							}
						}
					}
				}

				// This runs after any level drop, so a value of 15-17 clears levelAExtended whenever
				// baseLevelA is back at its floor of 3. That includes a case where the levels never
				// rose at all.
				if (this.baseLevelA <= 3) {
					this.levelAExtended = false;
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
		int total = this.levelScore + this.score;
		// textBuffer is shared scratch space. It must be empty on entry and is emptied again after
		// use.
		this.textBuffer.append(total);
		this.scoreText = this.textBuffer.toString();
		this.textBuffer.delete(0, this.textBuffer.length());
	}

	private void updateLineText() {
		this.textBuffer.append(this.extraScore);
		this.pointsText = this.textBuffer.toString();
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

   private void drawCell(int level, int sideType, int part, int col, int row, int shiftX, int shiftY, boolean nearCursor, boolean onCursor) {
		int stateNum = this.gameState.getState();
	    int screenWidth = GameScreen2.getWidth();
	    // The shift binds after the subtraction, so this is (width - anchor length) / 2, centring
	    // the anchor. Frames 0 and 1 of the anchor give the per-column and per-row steps, and the
	    // column step in x is subtracted for rows.
	    int x = (screenWidth - this.anchorSprites[0].getWidth() >> 1) + (this.anchorSprites[0].getFrame(0).width * col - this.anchorSprites[0].getFrame(1).width * row) + shiftX;
	    int y = this.offsetY + (this.anchorSprites[0].getFrame(0).height * col + this.anchorSprites[0].getFrame(1).height * row) + shiftY;
	    // The clamp keeps the frame index used below within 2..10.
	    if (part < 0) part = 0;
	    if (part > 8) part = 8;

	      Point partOffset = this.anchorSprites[0].getFrame(part + 2);
	      // Pieces 12-20 map to sprite index 0-8, and pieces 21-27 map to 0-6. Every other value
	      // indexes cardSprites directly, so cardSprites must cover those raw values.
	      if (sideType >= 12 && sideType <= 20) {
	         int spriteIndex = sideType - 12;
	         if(nearCursor) {
	            this.cellSprites[spriteIndex].drawAt(partOffset.x + x, y + partOffset.y);
	         } else {
	        	 int dirIndex = this.computeDirIndex();
	        	 switch(level) {
	        	 	case 0: case 1:
	        	 		if (onCursor && (stateNum == 13 || stateNum == 16) ) {
		        	 		// A break inside this if leaves the switch, so the default normalSpritesA
		        	 		// draw is skipped. The alternate sprites need both states 13 or 16 and
		        	 		// a match between the clamped index and computeDirIndex.
		        	 		if(this.selectedAction == 6  && part == dirIndex) { this.medalSprites[spriteIndex].drawAt(partOffset.x + x, y + partOffset.y);break;}
			               if(this.selectedAction == 7  && part == dirIndex) { this.emblemSprites[spriteIndex].drawAt(partOffset.x + x, y + partOffset.y);break;}	               
			               this.normalSpritesA[spriteIndex].drawAt(partOffset.x + x, y + partOffset.y);
	        	 		} else {
	        	 			this.normalSpritesA[spriteIndex].drawAt(partOffset.x + x, y + partOffset.y);
	        	 		}
	        	 		break;				        	 		
	        	 	case 2:		        	 					        	
			            if (onCursor && (stateNum == 13 || stateNum == 16)) {
	        	 		if(this.selectedAction == 6  && part == dirIndex) { this.actionSixSpritesB[spriteIndex].drawAt(partOffset.x + x, y + partOffset.y);break;}
			        	if(this.selectedAction == 7  && part == dirIndex) { this.actionSevenSpritesB[spriteIndex].drawAt(partOffset.x + x, y + partOffset.y);break;}
			            this.normalSpritesB[spriteIndex].drawAt(partOffset.x + x, y + partOffset.y);
			           } else {
			        	   this.normalSpritesB[spriteIndex].drawAt(partOffset.x + x, y + partOffset.y);
			           }
			           break;
			        case 3:		        	 					        	
				        if(onCursor && (stateNum == 13 || stateNum == 16) ) {
				        	 if(this.selectedAction == 6  && part == dirIndex) { this.coinSprites[spriteIndex].drawAt(partOffset.x + x, y + partOffset.y);break;}
				             if(this.selectedAction == 7  && part == dirIndex) { this.keySprites[spriteIndex].drawAt(partOffset.x + x, y + partOffset.y);break;}		           
				             this.normalSpritesC[spriteIndex].drawAt(partOffset.x + x, y + partOffset.y);
				        } else {
				        	this.normalSpritesC[spriteIndex].drawAt(partOffset.x + x, y + partOffset.y);
				        }
				        break;
			        // A level outside 0-3 draws nothing for pieces 12-27.
			        default:
			        	break;		        		
	        	 }
	            	    
	         } 	         
	         } else if (sideType >= 21 && sideType <= 27) {
	            
	            int overlayIndex = sideType - 21;
	            switch(level) {
	            	case 0: case 1:
	            		if(nearCursor) {	            		
		                    // Entries in these arrays may be null, and a null entry draws nothing.
		                    if(this.nearOverlaySpritesA[overlayIndex] != null) this.nearOverlaySpritesA[overlayIndex].drawAt(partOffset.x + x, y + partOffset.y);
		                } else {	                
		                	if(this.overlaySpritesA[overlayIndex] != null) this.overlaySpritesA[overlayIndex].drawAt(partOffset.x + x, y + partOffset.y);
		                }
	            		break;
	            	case 2:
	            		if(nearCursor) {	            		            	                
		                	if(this.nearOverlaySpritesB[overlayIndex] != null) this.nearOverlaySpritesB[overlayIndex].drawAt(partOffset.x + x, y + partOffset.y);
		                } else {
		                	if(this.overlaySpritesB[overlayIndex] != null) this.overlaySpritesB[overlayIndex].drawAt(partOffset.x + x, y + partOffset.y);
		                }
	            		break;
	            	case 3:
	            		if(nearCursor) {	            		            	                
		                	if(this.nearOverlaySpritesC[overlayIndex] != null) this.nearOverlaySpritesC[overlayIndex].drawAt(partOffset.x + x, y + partOffset.y);
		                } else {
		                	if(this.overlaySpritesC[overlayIndex] != null) this.overlaySpritesC[overlayIndex].drawAt(partOffset.x + x, y + partOffset.y);
		                }
	            		break;
	            	default:
	            		break;
	            	
	            }	            	            	  	                          	            
	         } else {
	            this.cardSprites[sideType].drawAt(partOffset.x + x, y + partOffset.y);
	         } 
   }

   private void drawSprite(Animation2 sprite, int col, int row, int shiftX, int shiftY) {
	      if (sprite != null) {
	         // This uses the same board origin as drawCell without the frame offset. A null sprite
	         // draws nothing.
	         int screenWidth = GameScreen2.getWidth();
	         int x = (screenWidth - this.anchorSprites[0].getWidth() >> 1) + (this.anchorSprites[0].getFrame(0).width * col - this.anchorSprites[0].getFrame(1).width * row) + shiftX;
	         int y = this.offsetY + (this.anchorSprites[0].getFrame(0).height * col + this.anchorSprites[0].getFrame(1).height * row) + shiftY;
	         if (sprite != null) sprite.drawAt(x, y);	            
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
		// integer precision. With gaugeMax 650, bounceY 325 and anchorX + badgeOffsetX = 200, badgeX
		// is 100.
		this.badgeX = (this.anchorX + this.badgeOffsetX) * this.bounceY / this.gaugeMax;
		this.badgeY = (this.anchorY + this.badgeOffsetY) * this.bounceY / this.gaugeMax;
		this.cursorX = (this.anchorX + this.gaugeOffsetX) * this.bounceY / this.gaugeMax;
		this.cursorY = (this.anchorY + this.gaugeOffsetY) * this.bounceY / this.gaugeMax;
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
					this.bottomLargeSprites[spriteIndex].drawAt(this.anchorSprites[0].getFrame(6).x + x, this.anchorSprites[0].getFrame(6).y + y);
					return;
				}

				this.bottomSmallSprites[spriteIndex].drawAt(this.anchorSprites[0].getFrame(6).x + x, this.anchorSprites[0].getFrame(6).y + y);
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
                    switch (cells[gy][gx].connections) {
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
                                    bonusSmallFlags[cells[gx][gy].connections] = 1;
                                } else {
                                    bonusLargeFlags[cells[gx][gy].connections] = 1;
                                }
                            }
                        }
                    }
                    if (cells[gx][gy].locked && !cells[gx][gy].filled) {
                        if (gx >= cursor[0] - 1 && gx <= cursor[0] + 1) {
                            if (gy >= cursor[1] - 2 && gy <= cursor[1] + 2) {
                                if (cells[gx][gy].level <= 1) {
                                    downSmallFlags[cells[gx][gy].connections] = 1;
                                } else {
                                    downLargeFlags[cells[gx][gy].connections] = 1;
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
                && isGroupOne(cells[4][0].connections)) {
            northOpen = true;
            count++;
        }
        if (cells[4][8].state == 0 && cells[4][8].filled
                && isGroupTwo(cells[4][8].connections)) {
            eastOpen = true;
            count++;
        }
        if (cells[0][4].state == 0 && cells[0][4].filled
                && isGroupThree(cells[0][4].connections)) {
            southOpen = true;
            count++;
        }
        if (cells[8][4].state == 0 && cells[8][4].filled
                && isGroupFour(cells[8][4].connections)) {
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
        if (targetCorner[1] == 0) {
            if (targetCorner[0] != 0) {
                dirIndex = 2;
            }
        } else {
            if (targetCorner[0] == 0) {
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
        // levelDelta holds the level score still to be added or removed, and it moves one unit per call
        // toward 0. For example, levelDelta = 3 with activeCount = 3 gives levelScore +3 and score +6 over
        // three calls.
        if (levelDelta > 0) {
            levelScore++;
            levelDelta--;
            // With only the base count (1), levelScore still changes but the score does not.
            if (activeCount > 1) {
                score += (activeCount - 1);
            }
            updateScoreText();
        } else if (levelDelta < 0) {
            levelScore--;
            levelDelta++;
            if (activeCount > 1) {
                score -= (activeCount - 1);
            }
            updateScoreText();
        }
        // pointsDelta drives extraScore in the same way, one unit per call with no score effect.
        if (pointsDelta > 0) {
            extraScore++;
            pointsDelta--;
            updateLineText();
        } else if (pointsDelta < 0) {
            extraScore--;
            pointsDelta++;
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
        if (piece == 13 && selectedAction == 5) {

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

        } else if (piece == 13 && selectedAction == 7) {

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

        } else if (piece == 16 && selectedAction == 6) {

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
     * Draws the three slots at (queueSlotX[i], queueSlotY[i]). activeIndex picks the layout: -1 is the
     * resting one and 0..4 are the later phases that advancePhase steps through. Values outside
     * -1..4 draw nothing. Slot 0 takes overlay pieceQueue[i] and slots 1 and 2 take pieceQueue[i] + 15, so
     * queueSprites needs 15 entries beyond the largest flag.
     */
    private void paintLayers(Graphics drawer) {
        // Calculate boolean once
        int currentStage = gameState.getState();

        // True only in modeA with a stage outside 24..31. Otherwise the resting layout leaves out
        // slot 0's banner and overlay.
        boolean shouldDrawMiddle = modeA && currentStage != 24 && currentStage != 25 && currentStage != 26 && currentStage != 27 && currentStage != 28 && currentStage != 29 && currentStage != 30 && currentStage != 31;

        for (int i = 0; i < 3; i++) {
            if (activeIndex == -1) {
                int drawX = queueSlotX[i];
                int drawY = queueSlotY[i];
                if (i == 0 && firstSlotFrameSprite != null) {
                    if (shouldDrawMiddle) {
                        firstSlotFrameSprite.render(drawer, drawX, drawY);
                    }
                } else if (slotFrameSprite != null) {
                    slotFrameSprite.render(drawer, drawX, drawY);
                }
                if (queueSprites[pieceQueue[i]] != null) {
                    if(i == 0){
                        if(shouldDrawMiddle){
                            queueSprites[pieceQueue[i]].render(drawer, drawX, drawY);
                        }
                    } else {
                        queueSprites[pieceQueue[i] + 15].render(drawer, drawX, drawY);
                    }
                }
            } else if (activeIndex == 0) {
                int drawX = queueSlotX[i];
                int drawY = queueSlotY[i];
                if (i == 0 && phaseSlotFrameSprites[0] != null) {
                    phaseSlotFrameSprites[0].render(drawer, drawX, drawY);
                } else if (slotFrameSprite != null) {
                    slotFrameSprite.render(drawer, drawX, drawY);
                }
                // Slot 0 is drawn with phaseSlotFrameSprites[0] and gets no overlay.
                if (queueSprites[pieceQueue[i]] != null && i > 0) {
                    queueSprites[pieceQueue[i] + 15].render(drawer, drawX, drawY);
                }
            } else if (activeIndex == 1) {
                int drawX = queueSlotX[i];
                int drawY = queueSlotY[i];
                // Only slots 1 and 2 are drawn.
                if (i > 0) {
                    if (slotFrameSprite != null) {
                        slotFrameSprite.render(drawer, drawX, drawY);
                    }
                    if (queueSprites[pieceQueue[i]] != null) {
                        queueSprites[pieceQueue[i] + 15].render(drawer, drawX, drawY);
                    }
                }
            } else if (activeIndex == 2) {
                if (i != 0) {
                    int drawX = queueSlotX[i];
                    // Slots 1 and 2 are lifted by barFill pixels.
                    int drawY = queueSlotY[i] - barFill;
                    if (slotFrameSprite != null) {
                        slotFrameSprite.render(drawer, drawX, drawY);
                    }
                    if (queueSprites[pieceQueue[i]] != null) {
                        queueSprites[pieceQueue[i] + 15].render(drawer, drawX, drawY);
                    }
                }
            } else if (activeIndex == 3) {
                if (i != 0) {
                    // Slots 1 and 2 are drawn at the positions of slots 0 and 1, so the row
                    // appears shifted by one.
                    int drawX = queueSlotX[i - 1];
                    int drawY = queueSlotY[i - 1];
                    if (i == 1 && phaseSlotFrameSprites[3] != null) {
                        phaseSlotFrameSprites[3].render(drawer, drawX, drawY);
                    } else if (slotFrameSprite != null) {
                        slotFrameSprite.render(drawer, drawX, drawY);
                    }
                    if (queueSprites[pieceQueue[i]] != null) {
                        queueSprites[pieceQueue[i] + 15].render(drawer, drawX, drawY);
                    }
                }
            } else if (activeIndex == 4) {
                int drawX = queueSlotX[i];
                int drawY = queueSlotY[i];
                if (i == 0 && firstSlotFrameSprite != null) {
                    firstSlotFrameSprite.render(drawer, drawX, drawY);
                } else if (i == 2 && phaseSlotFrameSprites[4] != null) {
                    phaseSlotFrameSprites[4].render(drawer, drawX, drawY);
                } else if (slotFrameSprite != null) {
                    slotFrameSprite.render(drawer, drawX, drawY);
                }
                // Slot 2 gets no overlay in this layout; phaseSlotFrameSprites[4] already replaced its base.
                if (queueSprites[pieceQueue[i]] != null) {
                    if (i == 0) {
                        queueSprites[pieceQueue[i]].render(drawer, drawX, drawY);
                    } else if (i < 2) {
                        queueSprites[pieceQueue[i] + 15].render(drawer, drawX, drawY);
                    }
                }
            }
        }
    }

    /**
     * Breadth-first search over edgeBits, indexed row-major, from the type 3 cell to the type 2
     * cell. Returns false if the goal is not reached within distance.length dequeues. With
     * isFinalPath it then walks the path back, filling bonusX/bonusY, bonusLargeFlags and bonusSmallFlags.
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
        // searchTail is the queue tail and curNode the head. Appending writes into the tail's entry, so
        // the start cell stops reading -1 after the first append.
        this.searchTail = this.startIndex;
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
                        // Kind 6, or a level above 1, flags the cell's group in bonusLargeFlags; levels 0
                        // and 1 flag it in bonusSmallFlags. This method only ever sets flags to 1, never
                        // clears them.
                        if (cells[lineIndex][rowIndex].state == 6) {
                            bonusLargeFlags[cells[lineIndex][rowIndex].connections] = 1;
                        } else if (cells[lineIndex][rowIndex].level <= 1) {
                            bonusSmallFlags[cells[lineIndex][rowIndex].connections] = 1;
                        } else {
                            bonusLargeFlags[cells[lineIndex][rowIndex].connections] = 1;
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
            distance[searchTail] = curNode + step;
            searchTail = curNode + step;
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
        font.drawString(drawer, scoreText, x, y, 20);
    }

    // Render regular caption
    private void drawSubtitle(Graphics drawer) {
        int screenW = GameScreen2.getWidth();
        bannerSprite.render(drawer, screenW, 0);
        Point frame = bannerSprite.getFrame(0);
        int x = screenW + frame.x;
        int y = frame.y + (frame.height >> 1) - (font.getHeight() >> 1);
        font.drawString(drawer, pointsText, x, y, 20);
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
     * downLargeActive and downSmallActive become true when any downLargeFlags or downSmallFlags entry equals 1, and those
     * entries' animations are restarted. elapsed ends at 0 if either is set, otherwise at
     * groupPeriod.
     */
    public final void refreshDownGroups() {
        this.downLargeActive = false;
        this.downSmallActive = false;
        int i = 0;
        while (true) {
            if (i >= this.downLargeFlags.length) break;
            if (this.downLargeFlags[i] == 1) {
                this.downLargeActive = true;
                break;
            }
            i++;
        }
        int i2 = 0;
        while (true) {
            if (i2 >= this.downSmallFlags.length) break;
            if (this.downSmallFlags[i2] == 1) {
                this.downSmallActive = true;
                break;
            }
            i2++;
        }
        if (this.downLargeActive) {
            this.elapsed = 0;
            for (int i3 = 0; i3 < this.downLargeFlags.length; i3++) {
                if (this.downLargeFlags[i3] == 1 && this.downLargeSprites[i3] != null) {
                    this.downLargeSprites[i3].play(0, 1, false);
                }
            }
        }
        if (this.downSmallActive) {
            this.elapsed = 0;
            for (int i4 = 0; i4 < this.downSmallFlags.length; i4++) {
                if (this.downSmallFlags[i4] == 1 && this.downSmallSprites[i4] != null) {
                    this.downSmallSprites[i4].play(0, 1, false);
                }
            }
        }
        if (!this.downLargeActive && !this.downSmallActive) {
            this.elapsed = this.groupPeriod;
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
        iconsAnimating = true;
    }

    /**
     * Each of the three label icons gets its own Animation2, seeded from headerSprite by copyStateTo.
     */
    public final void createLabelIcons() {
        this.labelIcons = new Animation2[3];
        for (int i = 0; i < this.labelIcons.length; i++) {
            this.labelIcons[i] = new Animation2();
            this.headerSprite.copyStateTo(this.labelIcons[i]);
        }
    }

    /**
     * The label shows only for cursor values 12..20, which index entries 0..8 of the normalSpritesA, normalSpritesB
     * and normalSpritesC arrays; a value of 15 uses entry 3.
     */
    public final void layoutLabel() {
        int part = 8;
        int cursorValue = getCursorValue();
        if (cursorValue < 12 || cursorValue > 20) {
            this.labelVisible = false;
            return;
        }
        int sideType = getCursorValue();
        int dir = computeDirIndex();
        if (dir < 0) {
            dir = 0;
        }
        // The direction index is clamped to 0..8, with values above 8 using 8, and selects anchor
        // frame part + 2, which covers frames 2..10.
        if (dir <= 8) {
            part = dir;
        }
        int x = (GameScreen2.getWidth() - this.anchorSprites[0].getWidth()) >> 1;
        int y = this.offsetY;
        int x2 = x + this.anchorSprites[0].getFrame(part + 2).x;
        int y2 = y + this.anchorSprites[0].getFrame(part + 2).y;
        // Levels outside 0..3 leave the label at the anchor-frame position.
        switch (this.cells[cursor[0]][cursor[1]].level) {
            case 0:
            case 1:
                x2 += this.normalSpritesA[sideType - 12].getFrame(0).x;
                y2 += this.normalSpritesA[sideType - 12].getFrame(0).y;
                break;
            case 2:
                x2 += this.normalSpritesB[sideType - 12].getFrame(0).x;
                y2 += this.normalSpritesB[sideType - 12].getFrame(0).y;
                break;
            case 3:
                x2 += this.normalSpritesC[sideType - 12].getFrame(0).x;
                y2 += this.normalSpritesC[sideType - 12].getFrame(0).y;
                break;
        }
        this.labelX = x2;
        this.labelY = y2;
        this.labelVisible = true;
        int durability = this.cells[cursor[0]][cursor[1]].timers[computeDirIndex()];
        this.textBuffer.append(captionText);
        this.textBuffer.append(durability);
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

    public final boolean isFinished() {
        return this.finished;
    }

    /**
     * The setup methods store 11 only when hasLinePiece() was false. This therefore marks the
     * action row finished once a line piece exists while an 11 is still in the sequence.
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

    public final int getShiftDirection() {
        return this.shiftDirection;
    }

    public final int getSelectedAction() {
        return this.selectedAction;
    }

    /**
     * sequence needs at least five entries. selectedAction, which getSelectedAction returns, is always
     * sequence[2]: 5 here, and 6 or 9 in setupActionRowB.
     */
    public final void setupActionRowA() {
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
        this.selectedAction = this.sequence[2];
    }

    public final void setupActionRowB() {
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
        this.selectedAction = this.sequence[2];
    }

    public final int getLeftPanelExtent() {
        return Math.abs(this.leftPanel.getOffsetY()) + this.leftPanelHeight;
    }

    public final int getBadgeOffsetY() {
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
     * If none of modeA/B/C is set, gaugeCount and gaugeLimit keep their old values, but active is still
     * set.
     */
    public final void startPhase() {
        if (this.modeA) {
            this.gaugeCount = this.comboCount;
            if (this.levelAExtended) {
                this.gaugeLimit = this.extendedLevelA;
            } else {
                this.gaugeLimit = this.baseLevelA;
            }
        } else if (this.modeB) {
            this.gaugeCount = this.comboCountB;
            this.gaugeLimit = this.baseLevelB;
        } else if (this.modeC) {
            this.gaugeCount = this.comboCountC;
            this.gaugeLimit = this.baseLevelC;
        }
        this.active = true;
    }

    public final boolean hasPending() {
        return this.gaugeFill != this.gaugeFillTarget;
    }

    /**
     * gaugeFill and gaugeFillTarget scale gaugeLength by progress with integer division. With gaugeLength 60,
     * comboCount 2, baseLevelA 3, inactive and not levelAExtended: gaugeFill = 1*60/3 = 20 and gaugeFillTarget =
     * 2*60/3 = 40. When active, gaugeFill uses gaugeCount/gaugeLimit from startPhase, so gaugeLimit must be
     * nonzero. extendedLevelA must be nonzero when levelAExtended.
     */
    public final void computeRange() {
        if (this.modeA) {
            if (this.levelAExtended) {
                if (this.active) {
                    this.gaugeFill = (this.gaugeLength * this.gaugeCount) / this.gaugeLimit;
                } else {
                    this.gaugeFill = ((this.comboCount - 1) * this.gaugeLength) / this.extendedLevelA;
                }
                this.gaugeFillTarget = (this.gaugeLength * this.comboCount) / this.extendedLevelA;
            } else {
                if (this.active) {
                    this.gaugeFill = (this.gaugeLength * this.gaugeCount) / this.gaugeLimit;
                } else {
                    this.gaugeFill = ((this.comboCount - 1) * this.gaugeLength) / this.baseLevelA;
                }
                this.gaugeFillTarget = (this.gaugeLength * this.comboCount) / this.baseLevelA;
            }
        } else if (this.modeB) {
            if (this.active) {
                this.gaugeFill = (this.gaugeLength * this.gaugeCount) / this.gaugeLimit;
            } else {
                this.gaugeFill = ((this.comboCountB - 1) * this.gaugeLength) / this.baseLevelB;
            }
            this.gaugeFillTarget = (this.gaugeLength * this.comboCountB) / this.baseLevelB;
        } else if (this.modeC) {
            if (this.active) {
                this.gaugeFill = (this.gaugeLength * this.gaugeCount) / this.gaugeLimit;
            } else {
                this.gaugeFill = ((this.comboCountC - 1) * this.gaugeLength) / this.baseLevelC;
            }
            this.gaugeFillTarget = (this.gaugeLength * this.comboCountC) / this.baseLevelC;
        }
        // overRange is true once gaugeFill has reached gaugeFillTarget; hasPending reports their
        // inequality.
        if (this.gaugeFill < this.gaugeFillTarget) {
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
     * levelAExtended is cleared.
     */
    public final void resetPhases() {
        if (this.comboCount < this.baseLevelA) {
            this.modeA = true;
            this.modeB = false;
            this.modeC = false;
        } else if (this.comboCountB < this.baseLevelB) {
            this.modeA = false;
            this.modeB = true;
            this.modeC = false;
        } else if (this.comboCountC < this.baseLevelC) {
            this.modeA = false;
            this.modeB = false;
            this.modeC = true;
        } else {
            this.comboCount = 0;
            this.comboCountB = 0;
            this.comboCountC = 0;
            this.baseLevelA = 3;
            this.baseLevelB = 2;
            this.baseLevelC = 1;
            this.modeA = true;
            this.modeB = false;
            this.modeC = false;
            this.levelAExtended = false;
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
        boolean expectedA;
        boolean expectedB;
        boolean expectedC;
        if (this.comboCount >= this.baseLevelA) {
            if (this.comboCountB < this.baseLevelB) {
                expectedA = false;
                expectedB = true;
                expectedC = false;
            } else if (this.comboCountC < this.baseLevelC) {
                expectedA = false;
                expectedB = false;
                expectedC = true;
            } else {
                expectedA = true;
                expectedB = false;
                expectedC = false;
            }
        } else {
            expectedA = true;
            expectedB = false;
            expectedC = false;
        }
        if ((!currentA || expectedA) && ((!currentB || expectedB) && (!currentC || expectedC))) {
            result = false;
        }
        return result;
    }

    public final int getBaseLevelA() {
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
        out.writeInt(targetCorner.length);
        for (int i = 0; i < targetCorner.length; i++)
            out.writeInt(targetCorner[i]);

        out.writeInt(slideDirection);
        out.writeBoolean(sliding);
        out.writeBoolean(moveAllowed);

        out.writeInt(baseLevelA);
        out.writeInt(baseLevelB);
        out.writeInt(baseLevelC);

        out.writeInt(comboCount);
        out.writeInt(comboCountB);
        out.writeInt(comboCountC);

        out.writeBoolean(modeA);
        out.writeBoolean(modeB);
        out.writeBoolean(modeC);
        out.writeBoolean(allowSkip);

        out.writeBoolean(active);
        out.writeInt(extendedLevelA);
        out.writeBoolean(levelAExtended);
        out.writeInt(levelScore);
        out.writeInt(score);
        out.writeInt(extraScore);

        out.writeBoolean(northOpen);
        out.writeBoolean(eastOpen);
        out.writeBoolean(southOpen);
        out.writeBoolean(westOpen);

        out.writeInt(firstSpareValue);
        out.writeInt(secondSpareValue);
        out.writeInt(activeCount);
        out.writeBoolean(dirty);

        // Write int array 'pieceQueue'
        out.writeInt(pieceQueue.length);
        for (int i = 0; i < pieceQueue.length; i++)
            out.writeInt(pieceQueue[i]);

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
                    out.writeInt(cells[row][col].connections);
                    out.writeInt(cells[row][col].level);
                    out.writeInt(cells[row][col].points);
                    out.writeInt(cells[row][col].moverDirection);
                    out.writeInt(cells[row][col].moverStyle);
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

        // Write 'topBorderCells' grid
        out.writeInt(topBorderCells.length);
        for (int row = 0; row < topBorderCells.length; row++) {
            out.writeInt(topBorderCells[row].length);
            for (int col = 0; col < topBorderCells[row].length; col++) {
                if (topBorderCells[row][col] == null) {
                    out.writeBoolean(false);
                } else {
                    out.writeBoolean(true);
                }
                if (topBorderCells[row][col] != null) {
                    // The four border grids store a shorter record than cells: state, connections
                    // and the sides array only.
                    out.writeInt(topBorderCells[row][col].state);
                    out.writeInt(topBorderCells[row][col].connections);
                    out.writeInt(topBorderCells[row][col].sides.length);
                    for (int i = 0; i < topBorderCells[row][col].sides.length; i++)
                        out.writeInt(topBorderCells[row][col].sides[i]);
                }
            }
        }

        // Write 'bottomBorderCells' grid
        out.writeInt(bottomBorderCells.length);
        for (int row = 0; row < bottomBorderCells.length; row++) {
            out.writeInt(bottomBorderCells[row].length);
            for (int col = 0; col < bottomBorderCells[row].length; col++) {
                if (bottomBorderCells[row][col] == null) {
                    out.writeBoolean(false);
                } else {
                    out.writeBoolean(true);
                }
                if (bottomBorderCells[row][col] != null) {
                    out.writeInt(bottomBorderCells[row][col].state);
                    out.writeInt(bottomBorderCells[row][col].connections);
                    out.writeInt(bottomBorderCells[row][col].sides.length);
                    for (int i = 0; i < bottomBorderCells[row][col].sides.length; i++)
                        out.writeInt(bottomBorderCells[row][col].sides[i]);
                }
            }
        }

        // Write 'leftBorderCells' grid
        out.writeInt(leftBorderCells.length);
        for (int row = 0; row < leftBorderCells.length; row++) {
            out.writeInt(leftBorderCells[row].length);
            for (int col = 0; col < leftBorderCells[row].length; col++) {
                if (leftBorderCells[row][col] == null) {
                    out.writeBoolean(false);
                } else {
                    out.writeBoolean(true);
                }
                if (leftBorderCells[row][col] != null) {
                    out.writeInt(leftBorderCells[row][col].state);
                    out.writeInt(leftBorderCells[row][col].connections);
                    out.writeInt(leftBorderCells[row][col].sides.length);
                    for (int i = 0; i < leftBorderCells[row][col].sides.length; i++)
                        out.writeInt(leftBorderCells[row][col].sides[i]);
                }
            }
        }

        // Write 'rightBorderCells' grid
        out.writeInt(rightBorderCells.length);
        for (int row = 0; row < rightBorderCells.length; row++) {
            out.writeInt(rightBorderCells[row].length);
            for (int col = 0; col < rightBorderCells[row].length; col++) {
                if (rightBorderCells[row][col] == null) {
                    out.writeBoolean(false);
                } else {
                    out.writeBoolean(true);
                }
                if (rightBorderCells[row][col] != null) {
                    out.writeInt(rightBorderCells[row][col].state);
                    out.writeInt(rightBorderCells[row][col].connections);
                    out.writeInt(rightBorderCells[row][col].sides.length);
                    for (int i = 0; i < rightBorderCells[row][col].sides.length; i++)
                        out.writeInt(rightBorderCells[row][col].sides[i]);
                }
            }
        }

        return out;
    }

    public final void resetTimers() {
        panRemaining = 8000;
        panStage = 0;
        panPaused = false;
    }

    /**
     * Counts down by the elapsed step and flips popupShown each time the count reaches zero or below,
     * then reloads it to 400. Any overshoot is dropped: with cooldown at 30 and a step of 50 the
     * value goes to -20 and is reset to 400, not 380. cooldown starts at 0, so the first call with
     * a non-negative step flips popupShown at once. A step of 0 never flips it.
     */
    public final void tickCooldown(int step) {
        cooldown -= step;
        if (cooldown <= 0) {
            cooldown = 400;
            popupShown = !popupShown;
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
            // Step 6 writes groupPeriod again, so once both steps have run it holds the period of
            // downLargeSprites[0].
            groupPeriod = bonusLargeSprites[0].getPeriod();
        } else if (target == base + 5) {
            bottomLargeSprites = new Animation2[bottomLargeSpriteIds.length];
            for (int k = 0; k < bottomLargeSpriteIds.length; k++)
                bottomLargeSprites[k] = IconCache.getIcon(bottomLargeSpriteIds[k]);
            bottomSmallSprites = new Animation2[bottomSmallSpriteIds.length];
            for (int k = 0; k < bottomSmallSpriteIds.length; k++)
                bottomSmallSprites[k] = IconCache.getIcon(bottomSmallSpriteIds[k]);
        } else if (target == base + 6) {
            downLargeSprites = new Animation2[downLargeSpriteIds.length];
            for (int k = 0; k < downLargeSpriteIds.length; k++)
                downLargeSprites[k] = IconCache.getIcon(downLargeSpriteIds[k]);
            downSmallSprites = new Animation2[downSmallSpriteIds.length];
            for (int k = 0; k < downSmallSpriteIds.length; k++)
                downSmallSprites[k] = IconCache.getIcon(downSmallSpriteIds[k]);
            groupPeriod = downLargeSprites[0].getPeriod();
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
            bodyPieces = new Animation2[bodyPieceIds.length];
            for (int k = 0; k < bodyPieceIds.length; k++) {
                bodyPieces[k] = IconCache.getIcon(bodyPieceIds[k]);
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
            normalSpritesA = new Animation2[normalSpriteIdsA.length];
            for (int k = 0; k < normalSpriteIdsA.length; k++)
                normalSpritesA[k] = IconCache.getIcon(normalSpriteIdsA[k]);
            emblemSprites = new Animation2[emblemSpriteIds.length];
            for (int k = 0; k < emblemSpriteIds.length; k++)
                emblemSprites[k] = IconCache.getIcon(emblemSpriteIds[k]);
            medalSprites = new Animation2[medalSpriteIds.length];
            for (int k = 0; k < medalSpriteIds.length; k++)
                medalSprites[k] = IconCache.getIcon(medalSpriteIds[k]);
        } else if (target == base + 11) {
            normalSpritesB = new Animation2[normalSpriteIdsB.length];
            for (int k = 0; k < normalSpriteIdsB.length; k++)
                normalSpritesB[k] = IconCache.getIcon(normalSpriteIdsB[k]);
            actionSixSpritesB = new Animation2[actionSixSpriteIdsB.length];
            for (int k = 0; k < actionSixSpriteIdsB.length; k++)
                actionSixSpritesB[k] = IconCache.getIcon(actionSixSpriteIdsB[k]);
            actionSevenSpritesB = new Animation2[actionSevenSpriteIdsB.length];
            for (int k = 0; k < actionSevenSpriteIdsB.length; k++)
                actionSevenSpritesB[k] = IconCache.getIcon(actionSevenSpriteIdsB[k]);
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
                overlaySpritesA = new Animation2[overlayIdsA.length];
                for (int k = 0; k < overlayIdsA.length; k++)
                    overlaySpritesA[k] = IconCache.getIcon(overlayIdsA[k]);
            } else if (target == base + 16) {
                overlaySpritesB = new Animation2[overlayIdsB.length];
                for (int k = 0; k < overlayIdsB.length; k++)
                    overlaySpritesB[k] = IconCache.getIcon(overlayIdsB[k]);
            } else if (target == base + 17) {
                overlaySpritesC = new Animation2[overlayIdsC.length];
                for (int k = 0; k < overlayIdsC.length; k++)
                    overlaySpritesC[k] = IconCache.getIcon(overlayIdsC[k]);
            } else if (target == base + 18) {
                nearOverlaySpritesA = new Animation2[nearOverlayIdsA.length];
                for (int k = 0; k < nearOverlayIdsA.length; k++)
                    nearOverlaySpritesA[k] = IconCache.getIcon(nearOverlayIdsA[k]);
            } else if (target == base + 19) {
                nearOverlaySpritesB = new Animation2[nearOverlayIdsB.length];
                for (int k = 0; k < nearOverlayIdsB.length; k++)
                    nearOverlaySpritesB[k] = IconCache.getIcon(nearOverlayIdsB[k]);
            } else if (target == base + 20) {
                nearOverlaySpritesC = new Animation2[nearOverlayIdsC.length];
                for (int k = 0; k < nearOverlayIdsC.length; k++)
                    nearOverlaySpritesC[k] = IconCache.getIcon(nearOverlayIdsC[k]);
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
            badgeSpriteB = IconCache.getIcon(131727);
            badgeSpriteC = IconCache.getIcon(131729);
            leftPanel = IconCache.getIcon(131296);
            iconSprite = IconCache.getIcon(131295);
            altIconSprite = IconCache.getIcon(131726);
            fontSprite = IconCache.getIcon(131728);
            // iconSprite and leftPanel are used without a null check, so both icons must be
            // available at this step.
            gaugeLength = iconSprite.getWidth();
            leftPanelHeight = leftPanel.getHeight();
            gaugeCapWidth = iconSprite.getFrame(0).width;
        } else if (target == base + 23) {
            queueSprites = new Animation2[queueSpriteIds.length];
            for (int k = 0; k < queueSpriteIds.length; k++)
                queueSprites[k] = IconCache.getIcon(queueSpriteIds[k]);
            slotFrameSprite = IconCache.getIcon(131133);
            firstSlotFrameSprite = IconCache.getIcon(131377);
            phaseSlotFrameSprites = new Animation2[phaseSlotFrameIds.length];
            for (int k = 0; k < phaseSlotFrameIds.length; k++)
                phaseSlotFrameSprites[k] = IconCache.getIcon(phaseSlotFrameIds[k]);
            // The queue slot positions are built only once. Later runs of this step keep
            // the first values. They are read from the first three cells in reverse order, so
            // mainSprite must supply at least three cells.
            if (queueSlotX == null && queueSlotY == null) {
                queueSlotX = new int[3];
                queueSlotY = new int[3];
                Point[] points = mainSprite.getCells();
                for (int k = 0; k < 3; k++) {
                    queueSlotX[k] = points[2 - k].x;
                    queueSlotY[k] = points[2 - k].y;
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
            buttonWidth = buttonSprites[6].getWidth();
            buttonHeight = buttonSprites[6].getHeight();
        } else if (target == base + 25) {
            headerSprite = IconCache.getIcon(131531);
            blankCell = IconCache.getIcon(131556);
            labelPlate = IconCache.getIcon(131621);
            labelPanel = IconCache.getIcon(131702);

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
            moverSprites = new Animation2[moverSpriteIds.length];
            for (int k = 0; k < moverSpriteIds.length; k++)
                moverSprites[k] = IconCache.getIcon(moverSpriteIds[k]);
        } else if (target == base + 30) {
            // layoutPending makes this layout setup one-shot. It runs once and clears the flag, so
            // later calls skip it until layoutPending is set again.
            if (layoutPending) {
                layoutPending = false;
                // Half the bar height plus a quarter of the anchor value, both rounded down by the
                // shifts. With a bar height of 40 and an anchor of 24 this gives 20 + 6 = 26.
                offsetY = (GameScreen2.getBarHeight() >> 1)
                        + (anchorSprites[0].getHeight() >> 2);
                columnStepX = 147;
                rowStepY = 122;
                badgeOffsetX = fontSprite.getFrame(1).x;
                badgeOffsetY = fontSprite.getFrame(1).y;
                gaugeOffsetX = fontSprite.getFrame(0).x;
                gaugeOffsetY = fontSprite.getFrame(0).y;
                finished = true;
                curNode = 0;
                searchTail = 0;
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
            if(sideValues==null)
            {
                sideValues = new int[4];
            }
            if(rolls == null)
            {
                rolls = new int[5];
            }
            if(allowed==null)
            {
                allowed = new int[15];
            }
            // nextMoverDirections and nextMoverStyles copy the row lengths of cells, jagged rows included.
            // Because they are built only once, a later change to the shape of cells is not
            // reflected here.
            if(nextMoverDirections==null)
            {
                nextMoverDirections = new int[cells.length][];
                for (int k = 0; k < nextMoverDirections.length; k++) {
                    nextMoverDirections[k] = new int[cells[k].length];
                }
            }
            if(nextMoverStyles == null)
            {
                nextMoverStyles = new int[cells.length][];
                for (int k = 0; k < nextMoverStyles.length; k++) {
                    nextMoverStyles[k] = new int[cells[k].length];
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
            if(bonusLargeFlags == null)
            {
                bonusLargeFlags = new int[16];
            }
            if(bonusSmallFlags==null)
            {
                bonusSmallFlags = new int[16];
            }
            if(bottomLargeFlags==null)
            {
                bottomLargeFlags = new int[16];
            }
            if(bottomSmallFlags==null)
            {
                bottomSmallFlags = new int[16];
            }
            if(downLargeFlags==null)
            {
                downLargeFlags = new int[15];
            }
            if(downSmallFlags==null)
            {
                downSmallFlags = new int[15];
            }
        }
    }

    /**
     * Puts the gauge anchor at the centre of the given rectangle, moved down by leftPanelHeight plus the
     * screen adjustment. Only anchor-placed slots in paintSlot read it, so call this before
     * painting them.
     */
    public final void layout(int x, int y, int w, int h, int nScreenAdjustY) {
        // w >> 1 halves and drops any remainder: x 0 and w 241 give 120.
        this.anchorX = x + (w >> 1);
        // Example: y 0, h 320, leftPanelHeight 4 and nScreenAdjustY -10 give 160 + 4 - 10 = 154.
        this.anchorY = y + (h >> 1) + this.leftPanelHeight + nScreenAdjustY;
    }

    /**
     * Draws only the main sprite at the origin. After releaseBoard has nulled mainSprite this throws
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
        int anchorPlaced = 0;
        int fixedPlaced = 0;
        // anchorPlaced: placed relative to the anchor, fixedPlaced: placed at fixed positions, neither: at the origin
        if ((this.gameState.keyLocked && nSlot == 27) || nSlot == 28 || nSlot == 29 || nSlot == 30) {
            // Slot 27 uses the anchor placement only while gameState.keyLocked is set. Otherwise it
            // falls through to the origin placement, like any slot not listed here.
            anchorPlaced = 1;
        } else if (nSlot == 26 || nSlot == 31) {
            fixedPlaced = 1;
        }

        // These stay 0 for origin-placed slots, so the gauge bar, icon and badge below are also
        // drawn at 0, 0 for those slots.
        int drawX = 0;
        int drawY = 0;
        if (anchorPlaced != 0) {
            drawX = this.anchorX + this.gaugeOffsetX;
            drawY = this.anchorY + this.gaugeOffsetY;
            this.leftPanel.render(g, drawX, drawY);
        } else if (fixedPlaced != 0) {
            drawX = this.cursorX;
            drawY = this.cursorY;
            this.leftPanel.render(g, drawX, drawY);

        } else {
            this.leftPanel.render(g, 0, 0);
        }
        // The modes are tested in the order A, B, C. If several are set only the first is drawn,
        // and with none set only the left panel appears.
        if (this.modeA) {
            int nWidth = 0;
            int nCombo = this.comboCount;
            // With allowSkip the count is drawn one lower, but it never goes below 0. A count of
            // 1 draws no gauge part, so the bar is only gaugeCapWidth wide.
            if (this.allowSkip && nCombo > 0) {
                nCombo--;
            }
            // In mode A slot 27 shows the fixed gaugeFill width whatever the counts are. Modes B
            // and C use slot 28 for this.
            if (nSlot == 27) {
                nWidth = this.gaugeFill;
            } else if (this.active) {
                // Multiplying before dividing keeps the integer result as large as possible. With
                // gaugeLength 100, gaugeCount 7 and gaugeLimit 3 the width is 700 / 3 = 233. A
                // zero gaugeLimit throws ArithmeticException.
                nWidth = this.gaugeLength * this.gaugeCount / this.gaugeLimit;
            } else if (this.levelAExtended) {
                // Only mode A has this branch. A zero extendedLevelA throws ArithmeticException.
                nWidth = nCombo * this.gaugeLength / this.extendedLevelA;
            } else {
                // Example: a count of 2, gaugeLength 90 and baseLevelA 3 give a width of 60.
                nWidth = nCombo * this.gaugeLength / this.baseLevelA;
            }
            // The icon below is clipped to the gauge width plus gaugeCapWidth and to leftPanelHeight.
            g.setClip(drawX, drawY, nWidth + this.gaugeCapWidth, this.leftPanelHeight);
            // アイコン
            if (anchorPlaced != 0) {
                // This is the same position the panel used, so the icon sits over the start of the
                // bar.
                drawX = this.anchorX + this.gaugeOffsetX;
                drawY = this.anchorY + this.gaugeOffsetY;
            } else if (fixedPlaced != 0) {
                drawX = this.cursorX;
                drawY = this.cursorY;
            }
            // The slot that shows the fixed width also switches to the alternate icon, keeping the
            // two in step.
            if (nSlot == 27) {
                this.altIconSprite.render(g, drawX, drawY);
            } else {
                this.iconSprite.render(g, drawX, drawY);
            }
            // The clip opens again to the whole play area, GameScreen2.getPlayHeight() high.
            g.setClip(0, 0, GameScreen2.getWidth(), GameScreen2.getPlayHeight());
            if (anchorPlaced != 0) {
                // Anchor-relative badges are offset by badgeOffsetX and badgeOffsetY, and fixed
                // badges use badgeX and badgeY. Origin slots keep 0, 0.
                drawX = this.anchorX + this.badgeOffsetX;
                drawY = this.anchorY + this.badgeOffsetY;
            } else if (fixedPlaced != 0) {
                drawX = this.badgeX;
                drawY = this.badgeY;
            }
            // Mode A's badge is countSprite. Modes B and C draw badgeSpriteB and badgeSpriteC here.
            this.countSprite.render(g, drawX, drawY);

        } else if (this.modeB) {
            int nWidth = 0;
            int nCount = this.comboCountB;
            if (this.allowSkip && nCount > 0) {
                nCount--;
            }
            if (nSlot == 28) {
                nWidth = this.gaugeFill;
            } else if (this.active) {
                nWidth = this.gaugeLength * this.gaugeCount / this.gaugeLimit;
            } else {
                // Example: a count of 1, gaugeLength 90 and baseLevelB 2 give a width of 45.
                nWidth = nCount * this.gaugeLength / this.baseLevelB;
            }
            g.setClip(drawX, drawY, nWidth + this.gaugeCapWidth, this.leftPanelHeight);
            // アイコン
            if (anchorPlaced != 0) {
                drawX = this.anchorX + this.gaugeOffsetX;
                drawY = this.anchorY + this.gaugeOffsetY;
            } else if (fixedPlaced != 0) {
                drawX = this.cursorX;
                drawY = this.cursorY;
            }
            if (nSlot == 28) {
                this.altIconSprite.render(g, drawX, drawY);
            } else {
                this.iconSprite.render(g, drawX, drawY);
            }
            g.setClip(0, 0, GameScreen2.getWidth(), GameScreen2.getPlayHeight());
            if (anchorPlaced != 0) {
                drawX = this.anchorX + this.badgeOffsetX;
                drawY = this.anchorY + this.badgeOffsetY;
            } else if (fixedPlaced != 0) {
                drawX = this.badgeX;
                drawY = this.badgeY;
            }
            this.badgeSpriteB.render(g, drawX, drawY);
        } else if (this.modeC) {
            int nWidth = 0;
            int nCount = this.comboCountC;
            if (this.allowSkip && nCount > 0) {
                nCount--;
            }
            if (nSlot == 28) {
                nWidth = this.gaugeFill;
            } else if (this.active) {
                nWidth = this.gaugeLength * this.gaugeCount / this.gaugeLimit;
            } else {
                // With baseLevelC at 1 this is simply the count times gaugeLength. Products past
                // Integer.MAX_VALUE wrap to negative widths.
                nWidth = nCount * this.gaugeLength / this.baseLevelC;
            }
            g.setClip(drawX, drawY, nWidth + this.gaugeCapWidth, this.leftPanelHeight);
            // アイコン
            if (anchorPlaced != 0) {
                drawX = this.anchorX + this.gaugeOffsetX;
                drawY = this.anchorY + this.gaugeOffsetY;
            } else if (fixedPlaced != 0) {
                drawX = this.cursorX;
                drawY = this.cursorY;
            }
            if (nSlot == 28) {
                this.altIconSprite.render(g, drawX, drawY);
            } else {
                this.iconSprite.render(g, drawX, drawY);
            }
            g.setClip(0, 0, GameScreen2.getWidth(), GameScreen2.getPlayHeight());
            if (anchorPlaced != 0) {
                drawX = this.anchorX + this.badgeOffsetX;
                drawY = this.anchorY + this.badgeOffsetY;
            } else if (fixedPlaced != 0) {
                drawX = this.badgeX;
                drawY = this.badgeY;
            }
            this.badgeSpriteC.render(g, drawX, drawY);
        }
    }

    /**
     * Only stores fast in fastMode. Nothing else changes here.
     */
    public final void setFastMode(final boolean fast) {
        this.fastMode = fast;
    }

    /**
     * Drops the four display strings. releaseBoard does not touch these four, so both methods are needed
     * for a full clear.
     */
    public final void clearText() {
        scoreText = null;

        pointsText = null;

        label = null;
        firstStageCaption = null;
    }

    /**
     * Drops the strings, arrays, grids' animations and sprite references this class holds. Every
     * block checks for null first, so a second call changes nothing further. paint and paintSlot
     * dereference sprites nulled here, so they must not run afterwards unless those fields are set
     * again.
     */
    public final void releaseBoard() {
        int i = 0;

        // The buffer is emptied before the reference is dropped, so any other holder of the same
        // buffer also sees it empty.
        if (this.textBuffer != null) {
            this.textBuffer.delete(0, textBuffer.length());
            this.textBuffer = null;

        }
        this.formatArgs = null;
        this.firstActionCaption = null;
        this.secondActionCaption = null;

        this.thirdActionCaption = null;
        this.fourthActionCaption = null;
        this.fifthActionCaption = null;

        this.firstIntroCaption = null;
        this.secondIntroCaption = null;
        this.thirdIntroCaption = null;
        this.fourthIntroCaption = null;
        this.activatedLotHint = null;
        this.blankLotHint = null;
        this.secondStageCaption = null;

        this.thirdStageCaption = null;
        this.fourthStageCaption = null;

        if (this.pointsGoalTexts != null) {
            for (int j = 0; j < this.pointsGoalTexts.length; j++) {
                pointsGoalTexts[j] = null;
            }
            this.pointsGoalTexts = null;
        }

        if (this.scoreGoalTexts != null) {
            for (int j = 0; j < this.scoreGoalTexts.length; j++) {
                this.scoreGoalTexts[j] = null;
            }
            this.scoreGoalTexts = null;
        }
        this.sideValues = null;

        this.allowed = null;
        this.rolls = null;

        // In the five cell grids only each cell's animation is released and nulled. The grid
        // arrays and Cell objects stay, so later code can still index them. Null rows and null
        // cells are skipped.
        if (this.topBorderCells != null) {
            for (int j = 0; j < this.topBorderCells.length; j++) {
                if (this.topBorderCells[j] != null) {
                    for (int k = 0; k < this.topBorderCells[j].length; k++) {
                        if (this.topBorderCells[j][k] != null && this.topBorderCells[j][k].sprite != null) {
                            this.topBorderCells[j][k].sprite.release();
                            this.topBorderCells[j][k].sprite = null;
                        }
                    }
                }
            }
        }

        if (this.bottomBorderCells != null) {
            for (int j = 0; j < this.bottomBorderCells.length; j++) {
                if (bottomBorderCells[j] != null) {
                    for (int k = 0; k < this.bottomBorderCells[j].length; k++) {
                        if (this.bottomBorderCells[j][k] != null && this.bottomBorderCells[j][k].sprite != null) {
                            this.bottomBorderCells[j][k].sprite.release();
                            this.bottomBorderCells[j][k].sprite = null;
                        }
                    }
                }
            }
        }

        if (this.leftBorderCells != null) {
            for (int j = 0; j < this.leftBorderCells.length; j++) {
                if (leftBorderCells[j] != null) {
                    for (int k = 0; k < this.leftBorderCells[j].length; k++) {
                        if (this.leftBorderCells[j][k] != null && this.leftBorderCells[j][k].sprite != null) {
                            this.leftBorderCells[j][k].sprite.release();
                            this.leftBorderCells[j][k].sprite = null;
                        }
                    }
                }
            }
        }

        if (this.rightBorderCells != null) {
            for (int j = 0; j < this.rightBorderCells.length; j++) {
                if (rightBorderCells[j] != null) {
                    for (int k = 0; k < this.rightBorderCells[j].length; k++) {
                        if (this.rightBorderCells[j][k] != null && this.rightBorderCells[j][k].sprite != null) {
                            this.rightBorderCells[j][k].sprite.release();
                            this.rightBorderCells[j][k].sprite = null;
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

        this.bonusLargeFlags = null;
        this.bonusSmallFlags = null;
        this.bottomLargeFlags = null;

        this.bottomSmallFlags = null;
        this.downLargeFlags = null;
        this.downSmallFlags = null;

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

        if (this.moverSprites != null) {
            for (int j = 0; j < moverSprites.length; j++) {
                if (moverSprites[j] != null) {
                    moverSprites[j] = null;
                }
            }
            this.moverSprites = null;
        }

        if (this.nextMoverDirections != null) {
            for (int j = 0; j < nextMoverDirections.length; j++) {
                if (nextMoverDirections[j] != null) {
                    nextMoverDirections[j] = null;
                }
            }
            this.nextMoverDirections = null;
        }

        if (this.nextMoverStyles != null) {
            for (int j = 0; j < nextMoverStyles.length; j++) {
                if (nextMoverStyles[j] != null) {
                    nextMoverStyles[j] = null;
                }
            }
            this.nextMoverStyles = null;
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

        if (this.bottomLargeSprites != null) {
            for (int j = 0; j < bottomLargeSprites.length; j++) {
                if (bottomLargeSprites[j] != null) {
                    bottomLargeSprites[j] = null;
                }
            }
            this.bottomLargeSprites = null;
        }

        if (this.bonusSmallSprites != null) {
            for (int j = 0; j < bonusSmallSprites.length; j++) {
                if (bonusSmallSprites[j] != null) {
                    bonusSmallSprites[j] = null;
                }
            }
            this.bonusSmallSprites = null;
        }

        if (this.bottomSmallSprites != null) {
            for (int j = 0; j < bottomSmallSprites.length; j++) {
                if (bottomSmallSprites[j] != null) {
                    bottomSmallSprites[j] = null;
                }
            }
            this.bottomSmallSprites = null;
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


        if (this.normalSpritesA != null) {
            for (int i2 = 0; i2 < normalSpritesA.length; i2++) {
                if (normalSpritesA[i2] != null) {
                    normalSpritesA[i2] = null;
                }
            }
            this.normalSpritesA = null;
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

        if (this.normalSpritesB != null) {
            for (int i2 = 0; i2 < normalSpritesB.length; i2++) {
                if (normalSpritesB[i2] != null) {
                    normalSpritesB[i2] = null;
                }
            }
            this.normalSpritesB = null;
        }

        if (this.actionSixSpritesB != null) {
            for (int i2 = 0; i2 < actionSixSpritesB.length; i2++) {
                if (actionSixSpritesB[i2] != null) {
                    actionSixSpritesB[i2] = null;
                }
            }
            this.actionSixSpritesB = null;
        }

        if (this.actionSevenSpritesB != null) {
            for (int i2 = 0; i2 < actionSevenSpritesB.length; i2++) {
                if (actionSevenSpritesB[i2] != null) {
                    actionSevenSpritesB[i2] = null;
                }
            }
            this.actionSevenSpritesB = null;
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

        if (this.overlaySpritesA != null) {
            for (int i2 = 0; i2 < overlaySpritesA.length; i2++) {
                if (overlaySpritesA[i2] != null) {
                    overlaySpritesA[i2] = null;
                }
            }
            this.overlaySpritesA = null;
        }

        if (this.overlaySpritesB != null) {
            for (int i2 = 0; i2 < overlaySpritesB.length; i2++) {
                if (overlaySpritesB[i2] != null) {
                    overlaySpritesB[i2] = null;
                }
            }
            this.overlaySpritesB = null;
        }

        if (this.overlaySpritesC != null) {
            for (int i2 = 0; i2 < overlaySpritesC.length; i2++) {
                if (overlaySpritesC[i2] != null) {
                    overlaySpritesC[i2] = null;
                }
            }
            this.overlaySpritesC = null;
        }

        if (this.nearOverlaySpritesA != null) {
            for (int i2 = 0; i2 < nearOverlaySpritesA.length; i2++) {
                if (nearOverlaySpritesA[i2] != null) {
                    nearOverlaySpritesA[i2] = null;
                }
            }
            this.nearOverlaySpritesA = null;
        }

        if (this.nearOverlaySpritesB != null) {
            for (int i2 = 0; i2 < nearOverlaySpritesB.length; i2++) {
                if (nearOverlaySpritesB[i2] != null) {
                    nearOverlaySpritesB[i2] = null;
                }
            }
            this.nearOverlaySpritesB = null;
        }

        if (this.nearOverlaySpritesC != null) {
            for (int i2 = 0; i2 < nearOverlaySpritesC.length; i2++) {
                if (nearOverlaySpritesC[i2] != null) {
                    nearOverlaySpritesC[i2] = null;
                }
            }
            this.nearOverlaySpritesC = null;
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

        if (this.badgeSpriteB != null) {
            this.badgeSpriteB = null;
        }

        if (this.badgeSpriteC != null) {
            this.badgeSpriteC = null;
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

        if (this.queueSprites != null) {
            for (int j = 0; j < queueSprites.length; j++) {
                if (queueSprites[j] != null) {
                    queueSprites[j] = null;
                }
            }
            this.queueSprites = null;
        }

        if (this.slotFrameSprite != null) {
            this.slotFrameSprite = null;
        }

        if (this.firstSlotFrameSprite != null) {
            this.firstSlotFrameSprite = null;
        }

        if (this.phaseSlotFrameSprites != null) {
            for (int j = 0; j < phaseSlotFrameSprites.length; j++) {
                if (phaseSlotFrameSprites[j] != null) {
                    phaseSlotFrameSprites[j] = null;
                }
            }
            this.phaseSlotFrameSprites = null;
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
        if (this.labelIcons != null) {
            for (int j = 0; j < labelIcons.length; j++) {
                if (labelIcons[j] != null) {
                    labelIcons[j].release();
                    labelIcons[j] = null;
                }
            }
            this.labelIcons = null;
        }

        if (this.headerSprite != null) {
            this.headerSprite = null;
        }

        if (this.blankCell != null) {
            this.blankCell = null;
        }

        if (this.labelPlate != null) {
            this.labelPlate = null;
        }

        if (this.labelPanel != null) {
            this.labelPanel = null;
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
        // sideValues is scratch space for the four corner values of each cell built below. It is
        // reallocated on every reset.
        this.sideValues = new int[4];
        this.dirty = false;
        // These arrays are allocated only once and kept across resets. revealed is not cleared
        // here, so its contents survive a reset.
        if (this.pieceQueue == null) {
            this.pieceQueue = new int[3];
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
        if (this.targetCorner == null) {
            this.targetCorner = new int[2];
        }
        this.targetCorner[1] = 0;
        this.targetCorner[0] = 0;
        // Each old sprite is released before its cell reference is dropped. Cells without a sprite
        // are simply cleared.
        if (this.cells != null) {
            for (int row = 0; row < this.cells.length; row++) {
                for (int col = 0; col < this.cells[row].length; col++) {
                    if (this.cells[row][col] != null) {
                        if (this.cells[row][col].sprite != null) {
                            this.cells[row][col].sprite.release();
                            this.cells[row][col].sprite = null;
                        }
                        this.cells[row][col] = null;
                    }
                }
                this.cells[row] = null;
            }
            this.cells = null;
        }
        this.cells = new Cell[9][9];
        for (int row = 0; row < 9; row++) {
            for (int col = 0; col < 9; col++) {
                this.cells[row][col] = new Cell();
            }
        }
        // Only the centre cell gets kind 6, so right after a reset needsCentreHint is true whenever
        // setting 8 is 0.
        this.cells[this.cursor[0]][this.cursor[1]].state = 6;
        this.cells[this.cursor[0]][this.cursor[1]].connections = 15;
        this.cells[this.cursor[0]][this.cursor[1]].owner = 14;
        this.cells[this.cursor[0]][this.cursor[1]].filled = true;
        // topBorderCells and bottomBorderCells are 15 by 3, while leftBorderCells and rightBorderCells are 3 by 9. Each
        // array has one marked cell whose mask stays 14 and whose corners are all drawn from the
        // 21 range.
        this.topBorderCells = new Cell[15][3];
        this.bottomBorderCells = new Cell[15][3];
        this.leftBorderCells = new Cell[3][9];
        this.rightBorderCells = new Cell[3][9];
        for (int row = 0; row < 15; row++) {
            for (int col = 0; col < 3; col++) {
                this.topBorderCells[row][col] = new Cell();
                this.topBorderCells[row][col].state = 0;
                this.topBorderCells[row][col].level = 3;
                // Rows 3..11 of column 2 take mask 13, except row 7. Every other cell takes 14.
                if (col == 2) {
                    if (row <= 2 || row >= 12) {
                        this.topBorderCells[row][col].connections = 14;
                    } else if (row != 7) {
                        this.topBorderCells[row][col].connections = 13;
                    } else {
                        this.topBorderCells[row][col].connections = 14;
                    }
                } else {
                    this.topBorderCells[row][col].connections = 14;
                }
                this.topBorderCells[row][col].filled = true;
                // Only the corner entries 0, 2, 6 and 8 receive values; the other five of the nine
                // sides stay -1.
                for (int part = 0; part < 9; part++) {
                    this.topBorderCells[row][col].sides[part] = -1;
                }
                // Every cell except topBorderCells[7][2] gets mixed corners. That cell, the one
                // mask-14 cell in column 2 between rows 3 and 11, gets the 21 range on all four
                // corners instead. The same pattern repeats below for bottomBorderCells[7][0],
                // leftBorderCells[2][4] and rightBorderCells[0][4].
                if (col != 2 || row != 7) {
                    // Two distinct corners get 21..22, the remaining corners 4..11.
                    this.sideValues[0] = 0;
                    this.sideValues[1] = 0;
                    this.sideValues[2] = 0;
                    this.sideValues[3] = 0;
                    int firstSlot = NumberRenderer.randomBetween(0, 3);
                    this.sideValues[firstSlot] = NumberRenderer.randomBetween(0, 1) + 21;
                    int secondSlot;
                    // This loop always ends: at most two of the four slots are excluded, so a free
                    // slot always exists.
                    do {
                        secondSlot = NumberRenderer.randomBetween(0, 3);
                    } while (secondSlot == firstSlot);
                    this.sideValues[secondSlot] = NumberRenderer.randomBetween(0, 1) + 21;
                    int thirdSlot;
                    do {
                        thirdSlot = NumberRenderer.randomBetween(0, 3);
                    } while (thirdSlot == firstSlot || thirdSlot == secondSlot);
                    this.sideValues[thirdSlot] = NumberRenderer.randomBetween(0, 7) + 4;
                    // The zero test finds the one untouched slot only because every value written
                    // above is at least 4. This holds only while both ranges stay clear of 0.
                    for (int slot = 0; slot < this.sideValues.length; slot++) {
                        if (this.sideValues[slot] == 0) {
                            this.sideValues[slot] = NumberRenderer.randomBetween(0, 7) + 4;
                        }
                    }
                    this.topBorderCells[row][col].sides[0] = this.sideValues[0];
                    this.topBorderCells[row][col].sides[2] = this.sideValues[1];
                    this.topBorderCells[row][col].sides[6] = this.sideValues[2];
                    this.topBorderCells[row][col].sides[8] = this.sideValues[3];
                } else {
                    this.topBorderCells[row][col].sides[0] = NumberRenderer.randomBetween(0, 1) + 21;
                    this.topBorderCells[row][col].sides[2] = NumberRenderer.randomBetween(0, 1) + 21;
                    this.topBorderCells[row][col].sides[6] = NumberRenderer.randomBetween(0, 1) + 21;
                    this.topBorderCells[row][col].sides[8] = NumberRenderer.randomBetween(0, 1) + 21;
                }
                this.bottomBorderCells[row][col] = new Cell();
                this.bottomBorderCells[row][col].state = 0;
                this.bottomBorderCells[row][col].level = 3;
                // Rows 3..11 of column 0 take mask 11, except row 7. Every other cell takes 14.
                if (col == 0) {
                    if (row <= 2 || row >= 12) {
                        this.bottomBorderCells[row][col].connections = 14;
                    } else if (row != 7) {
                        this.bottomBorderCells[row][col].connections = 11;
                    } else {
                        this.bottomBorderCells[row][col].connections = 14;
                    }
                } else {
                    this.bottomBorderCells[row][col].connections = 14;
                }
                this.bottomBorderCells[row][col].filled = true;
                for (int part = 0; part < 9; part++) {
                    this.bottomBorderCells[row][col].sides[part] = -1;
                }
                if (col != 0 || row != 7) {
                    this.sideValues[0] = 0;
                    this.sideValues[1] = 0;
                    this.sideValues[2] = 0;
                    this.sideValues[3] = 0;
                    int firstSlot = NumberRenderer.randomBetween(0, 3);
                    this.sideValues[firstSlot] = NumberRenderer.randomBetween(0, 1) + 21;
                    int secondSlot;
                    do {
                        secondSlot = NumberRenderer.randomBetween(0, 3);
                    } while (secondSlot == firstSlot);
                    this.sideValues[secondSlot] = NumberRenderer.randomBetween(0, 1) + 21;
                    int thirdSlot;
                    do {
                        thirdSlot = NumberRenderer.randomBetween(0, 3);
                    } while (thirdSlot == firstSlot || thirdSlot == secondSlot);
                    this.sideValues[thirdSlot] = NumberRenderer.randomBetween(0, 7) + 4;
                    for (int slot = 0; slot < this.sideValues.length; slot++) {
                        if (this.sideValues[slot] == 0) {
                            this.sideValues[slot] = NumberRenderer.randomBetween(0, 7) + 4;
                        }
                    }
                    this.bottomBorderCells[row][col].sides[0] = this.sideValues[0];
                    this.bottomBorderCells[row][col].sides[2] = this.sideValues[1];
                    this.bottomBorderCells[row][col].sides[6] = this.sideValues[2];
                    this.bottomBorderCells[row][col].sides[8] = this.sideValues[3];
                } else {
                    this.bottomBorderCells[row][col].sides[0] = NumberRenderer.randomBetween(0, 1) + 21;
                    this.bottomBorderCells[row][col].sides[2] = NumberRenderer.randomBetween(0, 1) + 21;
                    this.bottomBorderCells[row][col].sides[6] = NumberRenderer.randomBetween(0, 1) + 21;
                    this.bottomBorderCells[row][col].sides[8] = NumberRenderer.randomBetween(0, 1) + 21;
                }
            }
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                this.leftBorderCells[row][col] = new Cell();
                this.leftBorderCells[row][col].state = 0;
                this.leftBorderCells[row][col].level = 3;
                // Row 2 takes mask 12, except its middle cell 4. Every other cell takes 14.
                if (row == 2 && col != 4) {
                    this.leftBorderCells[row][col].connections = 12;
                } else {
                    this.leftBorderCells[row][col].connections = 14;
                }
                this.leftBorderCells[row][col].filled = true;
                for (int part = 0; part < 9; part++) {
                    this.leftBorderCells[row][col].sides[part] = -1;
                }
                if (row != 2 || col != 4) {
                    this.sideValues[0] = 0;
                    this.sideValues[1] = 0;
                    this.sideValues[2] = 0;
                    this.sideValues[3] = 0;
                    int firstSlot = NumberRenderer.randomBetween(0, 3);
                    this.sideValues[firstSlot] = NumberRenderer.randomBetween(0, 1) + 21;
                    int secondSlot;
                    do {
                        secondSlot = NumberRenderer.randomBetween(0, 3);
                    } while (secondSlot == firstSlot);
                    this.sideValues[secondSlot] = NumberRenderer.randomBetween(0, 1) + 21;
                    int thirdSlot;
                    do {
                        thirdSlot = NumberRenderer.randomBetween(0, 3);
                    } while (thirdSlot == firstSlot || thirdSlot == secondSlot);
                    this.sideValues[thirdSlot] = NumberRenderer.randomBetween(0, 7) + 4;
                    for (int slot = 0; slot < this.sideValues.length; slot++) {
                        if (this.sideValues[slot] == 0) {
                            this.sideValues[slot] = NumberRenderer.randomBetween(0, 7) + 4;
                        }
                    }
                    this.leftBorderCells[row][col].sides[0] = this.sideValues[0];
                    this.leftBorderCells[row][col].sides[2] = this.sideValues[1];
                    this.leftBorderCells[row][col].sides[6] = this.sideValues[2];
                    this.leftBorderCells[row][col].sides[8] = this.sideValues[3];
                } else {
                    this.leftBorderCells[row][col].sides[0] = NumberRenderer.randomBetween(0, 1) + 21;
                    this.leftBorderCells[row][col].sides[2] = NumberRenderer.randomBetween(0, 1) + 21;
                    this.leftBorderCells[row][col].sides[6] = NumberRenderer.randomBetween(0, 1) + 21;
                    this.leftBorderCells[row][col].sides[8] = NumberRenderer.randomBetween(0, 1) + 21;
                }
                this.rightBorderCells[row][col] = new Cell();
                this.rightBorderCells[row][col].state = 0;
                this.rightBorderCells[row][col].level = 3;
                // Row 0 takes mask 10, except its middle cell 4. Every other cell takes 14.
                if (row == 0 && col != 4) {
                    this.rightBorderCells[row][col].connections = 10;
                } else {
                    this.rightBorderCells[row][col].connections = 14;
                }
                this.rightBorderCells[row][col].filled = true;
                for (int part = 0; part < 9; part++) {
                    this.rightBorderCells[row][col].sides[part] = -1;
                }
                if (row != 0 || col != 4) {
                    this.sideValues[0] = 0;
                    this.sideValues[1] = 0;
                    this.sideValues[2] = 0;
                    this.sideValues[3] = 0;
                    int firstSlot = NumberRenderer.randomBetween(0, 3);
                    this.sideValues[firstSlot] = NumberRenderer.randomBetween(0, 1) + 21;
                    int secondSlot;
                    do {
                        secondSlot = NumberRenderer.randomBetween(0, 3);
                    } while (secondSlot == firstSlot);
                    this.sideValues[secondSlot] = NumberRenderer.randomBetween(0, 1) + 21;
                    int thirdSlot;
                    do {
                        thirdSlot = NumberRenderer.randomBetween(0, 3);
                    } while (thirdSlot == firstSlot || thirdSlot == secondSlot);
                    this.sideValues[thirdSlot] = NumberRenderer.randomBetween(0, 7) + 4;
                    for (int slot = 0; slot < this.sideValues.length; slot++) {
                        if (this.sideValues[slot] == 0) {
                            this.sideValues[slot] = NumberRenderer.randomBetween(0, 7) + 4;
                        }
                    }
                    this.rightBorderCells[row][col].sides[0] = this.sideValues[0];
                    this.rightBorderCells[row][col].sides[2] = this.sideValues[1];
                    this.rightBorderCells[row][col].sides[6] = this.sideValues[2];
                    this.rightBorderCells[row][col].sides[8] = this.sideValues[3];
                } else {
                    this.rightBorderCells[row][col].sides[0] = NumberRenderer.randomBetween(0, 1) + 21;
                    this.rightBorderCells[row][col].sides[2] = NumberRenderer.randomBetween(0, 1) + 21;
                    this.rightBorderCells[row][col].sides[6] = NumberRenderer.randomBetween(0, 1) + 21;
                    this.rightBorderCells[row][col].sides[8] = NumberRenderer.randomBetween(0, 1) + 21;
                }
            }
        }
        // These values repeat the field initializers, including weights -1, 3, 2 and 1. Turning
        // modeA on and modeB and modeC off makes playBadge use countSprite and keeps needsActivatedLotHint
        // false.
        this.levelScore = 0;
        this.score = 0;
        this.extraScore = 0;
        this.buildingKind = 0;
        this.buildingDurability = 0;
        this.buildingRank = 0;
        this.levelTotal = 0;
        this.activeIndex = -1;
        this.buttonWidth = 0;
        this.comboCount = 0;
        this.comboCountB = 0;
        this.comboCountC = 0;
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
        this.slideElapsed = -1;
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

    public final void requestLayout() {
        this.layoutPending = true;
    }

    /**
     * Each text is loaded only when its setting is 0; otherwise the field keeps whatever it held
     * before. Settings 8, 9 and 10 also gate needsCentreHint, needsActivatedLotHint and needsBlankLotHint.
     */
    public final void loadStrings() {
        if (this.formatArgs == null) {
            this.formatArgs = new String[1];
        }
        this.firstActionCaption = GameScreen2.readString(68);
        this.secondActionCaption = GameScreen2.readString(69);
        this.thirdActionCaption = GameScreen2.readString(70);
        this.fourthActionCaption = GameScreen2.readString(71);
        this.fifthActionCaption = GameScreen2.readString(72);
        if (this.gameState.getCounter(7) == 0) {
            this.firstIntroCaption = GameScreen2.readString(83);
            this.secondIntroCaption = GameScreen2.readString(84);
            this.thirdIntroCaption = GameScreen2.readString(85);
            this.fourthIntroCaption = GameScreen2.readString(86);
        }
        if (this.gameState.getCounter(8) == 0) {
            this.activatedLotHint = GameScreen2.readString(87);
        }
        if (this.gameState.getCounter(9) == 0) {
            this.blankLotHint = GameScreen2.readString(88);
        }
        if (this.gameState.getCounter(10) == 0) {
            this.centreHint = GameScreen2.readString(89);
        }
        if (this.pointsGoalTexts != null) {
            for (int i = 0; i < this.pointsGoalTexts.length; i++) {
                this.pointsGoalTexts[i] = null;
            }
            this.pointsGoalTexts = null;
        }
        // Points goals pair 2000, 5000, 10000 and 20000 with texts 121, 123, 125 and 127 under
        // settings 15..18. An entry stays null when its setting is nonzero.
        this.pointsGoalTexts = new String[4];
        for (int goal = 0; goal < this.pointsGoalTexts.length; goal++) {
            switch (goal) {
                case 0:
                    if (this.gameState.getCounter(15) == 0) {
                        // formatArgs has a single slot that is overwritten before each
                        // Screen.format call. Each text therefore takes the number set just before
                        // it.
                        this.formatArgs[0] = "2000";
                        this.pointsGoalTexts[goal] = GameScreen2.formatArgs(GameScreen2.readString(121), this.formatArgs);
                    }
                    break;
                case 1:
                    if (this.gameState.getCounter(16) == 0) {
                        this.formatArgs[0] = "5000";
                        this.pointsGoalTexts[goal] = GameScreen2.formatArgs(GameScreen2.readString(123), this.formatArgs);
                    }
                    break;
                case 2:
                    if (this.gameState.getCounter(17) == 0) {
                        this.formatArgs[0] = "10000";
                        this.pointsGoalTexts[goal] = GameScreen2.formatArgs(GameScreen2.readString(125), this.formatArgs);
                    }
                    break;
                case 3:
                    if (this.gameState.getCounter(18) == 0) {
                        this.formatArgs[0] = "20000";
                        this.pointsGoalTexts[goal] = GameScreen2.formatArgs(GameScreen2.readString(127), this.formatArgs);
                    }
                    break;
            }
        }
        if (this.scoreGoalTexts != null) {
            for (int goal = 0; goal < this.scoreGoalTexts.length; goal++) {
                this.scoreGoalTexts[goal] = null;
            }
            this.scoreGoalTexts = null;
        }
        // Score goals pair 1500, 4000, 8000 and 15000 with texts 122, 124, 126 and 128 under
        // settings 19..22. An entry stays null when its setting is nonzero.
        this.scoreGoalTexts = new String[4];
        for (int goal = 0; goal < this.scoreGoalTexts.length; goal++) {
            switch (goal) {
                case 0:
                    if (this.gameState.getCounter(19) == 0) {
                        this.formatArgs[0] = "1500";
                        this.scoreGoalTexts[goal] = GameScreen2.formatArgs(GameScreen2.readString(122), this.formatArgs);
                    }
                    break;
                case 1:
                    if (this.gameState.getCounter(20) == 0) {
                        this.formatArgs[0] = "4000";
                        this.scoreGoalTexts[goal] = GameScreen2.formatArgs(GameScreen2.readString(124), this.formatArgs);
                    }
                    break;
                case 2:
                    if (this.gameState.getCounter(21) == 0) {
                        this.formatArgs[0] = "8000";
                        this.scoreGoalTexts[goal] = GameScreen2.formatArgs(GameScreen2.readString(126), this.formatArgs);
                    }
                    break;
                case 3:
                    if (this.gameState.getCounter(22) == 0) {
                        this.formatArgs[0] = "15000";
                        this.scoreGoalTexts[goal] = GameScreen2.formatArgs(GameScreen2.readString(128), this.formatArgs);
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
            this.firstStageCaption = GameScreen2.readString(90);
            this.secondStageCaption = GameScreen2.readString(91);
            this.thirdStageCaption = GameScreen2.readString(92);
            this.fourthStageCaption = GameScreen2.readString(93);
        }
    }

    /**
     * Every cursor query indexes cells or revealed through cursor, so resetBoard must
     * have run first.
     */
    public final boolean needsCentreHint() {
        return this.gameState.getCounter(10) == 0 && this.cells[this.cursor[0]][this.cursor[1]].state == 6;
    }

    public final boolean needsActivatedLotHint() {
        // This also needs modeA off. Since resetBoard turns modeA on, this stays false after a
        // reset until the mode changes.
        return this.gameState.getCounter(8) == 0 && this.cells[this.cursor[0]][this.cursor[1]].state == 5 && !this.modeA;
    }

    public final boolean needsBlankLotHint() {
        return this.gameState.getCounter(9) == 0 && this.cells[this.cursor[0]][this.cursor[1]].state == 4;
    }

    public final boolean isCursorRevealed() {
        return this.revealed[this.cursor[0]][this.cursor[1]];
    }

    public final boolean isEmpty() {
        return this.cells[this.cursor[0]][this.cursor[1]].state == 0;
    }

    /**
     * Activates the eight neighbours of the cursor cell, then fills pieceQueue with three
     * independent piece picks. The same index may appear more than once.
     */
    public final void rollLayout() {
        int row = this.cursor[0];
        int col = this.cursor[1];
        activateCell(row - 1, col - 1);
        activateCell(row, col - 1);
        activateCell(row + 1, col - 1);
        activateCell(row - 1, col);
        activateCell(row + 1, col);
        activateCell(row - 1, col + 1);
        activateCell(row, col + 1);
        activateCell(row + 1, col + 1);
        updateLitCells();
        for (int slot = 0; slot < 3; slot++) {
            // Each group is enabled with its own percent chance; the last one always is.
            for (int group = 0; group < 5; group++) {
                int chance = 0;
                switch (group) {
                    case 0:
                        chance = 40;
                        break;
                    case 1:
                        chance = 90;
                        break;
                    case 2:
                        chance = 80;
                        break;
                    case 3:
                        chance = 80;
                        break;
                    case 4:
                        // Keep this at 100. A lower value allows every group to be disabled, and
                        // the draw loop below would then never end.
                        chance = 100;
                        break;
                }
                if (NumberRenderer.randomBetween(1, 100) <= chance) {
                    this.rolls[group] = 1;
                } else {
                    this.rolls[group] = 0;
                }
            }
            // allowed is cleared on every pass so that picks from an earlier pass do not
            // carry over.
            for (int piece = 0; piece < this.allowed.length; piece++) {
                this.allowed[piece] = 0;
            }
            // Group-to-piece mapping: group 0 covers 0..3, group 1 covers 4..5, group 2 covers
            // 6..9, group 3 covers 10..13 and group 4 covers 14. allowed needs indices 0..14
            // and rolls needs 0..4.
            for (int group = 0; group < 5; group++) {
                switch (group) {
                    case 0:
                        if (this.rolls[group] == 1) {
                            this.allowed[0] = 1;
                            this.allowed[1] = 1;
                            this.allowed[2] = 1;
                            this.allowed[3] = 1;
                            break;
                        } else {
                            break;
                        }
                    case 1:
                        if (this.rolls[group] == 1) {
                            this.allowed[4] = 1;
                            this.allowed[5] = 1;
                            break;
                        } else {
                            break;
                        }
                    case 2:
                        if (this.rolls[group] == 1) {
                            this.allowed[6] = 1;
                            this.allowed[7] = 1;
                            this.allowed[8] = 1;
                            this.allowed[9] = 1;
                            break;
                        } else {
                            break;
                        }
                    case 3:
                        if (this.rolls[group] == 1) {
                            this.allowed[10] = 1;
                            this.allowed[11] = 1;
                            this.allowed[12] = 1;
                            this.allowed[13] = 1;
                            break;
                        } else {
                            break;
                        }
                    case 4:
                        if (this.rolls[group] == 1) {
                            this.allowed[14] = 1;
                            break;
                        } else {
                            break;
                        }
                }
            }
            int nextPiece;
            do {
                nextPiece = NumberRenderer.randomBetween(0, 14);
            } while (this.allowed[nextPiece] == 0);
            this.pieceQueue[slot] = nextPiece;
        }
    }

    /**
     * Stores the first matching corner of the cursor cell in targetCorner, testing sides in the order
     * 0, 2, 6, 8. Corner 0 gives {0,0}, 2 gives {1,0}, 6 gives {0,1} and 8 gives {1,1}. What
     * matches depends on selectedAction. Action 5 wants an empty corner (0). Action 6 wants 0
     * or 12..14 in modeB, 0 or 15..17 in modeC, and nothing otherwise. Action 7 wants 12..20
     * and never 0. Any other action wants 0 or 12..20. Example: corners {5, 13, 0, 9} give {1,0}
     * with selectedAction 7 but {0,1} with selectedAction 5.
     */
    public final void chooseTarget() {
        if (this.selectedAction == 5) {
            if (this.cells[this.cursor[0]][this.cursor[1]].sides[0] == 0) {
                this.targetCorner[0] = 0;
                this.targetCorner[1] = 0;
                return;
            } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[2] == 0) {
                this.targetCorner[0] = 1;
                this.targetCorner[1] = 0;
                return;
            } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[6] == 0) {
                this.targetCorner[0] = 0;
                this.targetCorner[1] = 1;
                return;
            } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[8] != 0) {
                // Corner 8 is also non-empty, so no corner qualifies and targetCorner is left unchanged.
                return;
            }
        } else if (this.selectedAction == 6) {
            if (this.modeB) {
                if (this.cells[this.cursor[0]][this.cursor[1]].sides[0] == 0 || (this.cells[this.cursor[0]][this.cursor[1]].sides[0] >= 12 && this.cells[this.cursor[0]][this.cursor[1]].sides[0] <= 14)) {
                    this.targetCorner[0] = 0;
                    this.targetCorner[1] = 0;
                    return;
                } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[2] == 0 || (this.cells[this.cursor[0]][this.cursor[1]].sides[2] >= 12 && this.cells[this.cursor[0]][this.cursor[1]].sides[2] <= 14)) {
                    this.targetCorner[0] = 1;
                    this.targetCorner[1] = 0;
                    return;
                } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[6] == 0 || (this.cells[this.cursor[0]][this.cursor[1]].sides[6] >= 12 && this.cells[this.cursor[0]][this.cursor[1]].sides[6] <= 14)) {
                    this.targetCorner[0] = 0;
                    this.targetCorner[1] = 1;
                    return;
                } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[8] != 0 && (this.cells[this.cursor[0]][this.cursor[1]].sides[8] < 12 || this.cells[this.cursor[0]][this.cursor[1]].sides[8] > 14)) {
                    return;
                }
            } else if (this.modeC) {
                if (this.cells[this.cursor[0]][this.cursor[1]].sides[0] == 0 || (this.cells[this.cursor[0]][this.cursor[1]].sides[0] >= 15 && this.cells[this.cursor[0]][this.cursor[1]].sides[0] <= 17)) {
                    this.targetCorner[0] = 0;
                    this.targetCorner[1] = 0;
                    return;
                } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[2] == 0 || (this.cells[this.cursor[0]][this.cursor[1]].sides[2] >= 15 && this.cells[this.cursor[0]][this.cursor[1]].sides[2] <= 17)) {
                    this.targetCorner[0] = 1;
                    this.targetCorner[1] = 0;
                    return;
                } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[6] == 0 || (this.cells[this.cursor[0]][this.cursor[1]].sides[6] >= 15 && this.cells[this.cursor[0]][this.cursor[1]].sides[6] <= 17)) {
                    this.targetCorner[0] = 0;
                    this.targetCorner[1] = 1;
                    return;
                } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[8] != 0 && (this.cells[this.cursor[0]][this.cursor[1]].sides[8] < 15 || this.cells[this.cursor[0]][this.cursor[1]].sides[8] > 17)) {
                    return;
                }
            } else {
                // Neither modeB nor modeC is set, so nothing can match and targetCorner is left unchanged.
                return;
            }
        } else if (this.selectedAction == 7) {
            if (this.cells[this.cursor[0]][this.cursor[1]].sides[0] >= 12 && this.cells[this.cursor[0]][this.cursor[1]].sides[0] <= 20) {
                this.targetCorner[0] = 0;
                this.targetCorner[1] = 0;
                return;
            } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[2] >= 12 && this.cells[this.cursor[0]][this.cursor[1]].sides[2] <= 20) {
                this.targetCorner[0] = 1;
                this.targetCorner[1] = 0;
                return;
            } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[6] >= 12 && this.cells[this.cursor[0]][this.cursor[1]].sides[6] <= 20) {
                this.targetCorner[0] = 0;
                this.targetCorner[1] = 1;
                return;
            } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[8] < 12 || this.cells[this.cursor[0]][this.cursor[1]].sides[8] > 20) {
                return;
            }
        } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[0] == 0 || (this.cells[this.cursor[0]][this.cursor[1]].sides[0] >= 12 && this.cells[this.cursor[0]][this.cursor[1]].sides[0] <= 20)) {
            this.targetCorner[0] = 0;
            this.targetCorner[1] = 0;
            return;
        } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[2] == 0 || (this.cells[this.cursor[0]][this.cursor[1]].sides[2] >= 12 && this.cells[this.cursor[0]][this.cursor[1]].sides[2] <= 20)) {
            this.targetCorner[0] = 1;
            this.targetCorner[1] = 0;
            return;
        } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[6] == 0 || (this.cells[this.cursor[0]][this.cursor[1]].sides[6] >= 12 && this.cells[this.cursor[0]][this.cursor[1]].sides[6] <= 20)) {
            this.targetCorner[0] = 0;
            this.targetCorner[1] = 1;
            return;
        } else if (this.cells[this.cursor[0]][this.cursor[1]].sides[8] != 0 && (this.cells[this.cursor[0]][this.cursor[1]].sides[8] < 12 || this.cells[this.cursor[0]][this.cursor[1]].sides[8] > 20)) {
            return;
        }
        // Reached only when corner 8 meets the same rule as the earlier corners. Whenever no
        // corner matches, the method returns early and targetCorner keeps its previous value.
        this.targetCorner[0] = 1;
        this.targetCorner[1] = 1;
    }

    public final int getSlideDirection() {
        return this.slideDirection;
    }

    /**
     * Modes are checked in the order A, B, C and only the first one set plays. Nothing plays when
     * all three are off.
     */
    public final void playBadge() {
        if (this.modeA) {
            this.countSprite.play(0, 1, false);
        } else if (this.modeB) {
            this.badgeSpriteB.play(0, 1, false);
        } else if (this.modeC) {
            this.badgeSpriteC.play(0, 1, false);
        }
    }

   public final void startTurn() {
      this.dirty = true;
      // Every step below acts on the cursor cell, so cursor must already point inside cells.
      this.cells[this.cursor[0]][this.cursor[1]].state = 0;
      this.cells[this.cursor[0]][this.cursor[1]].connections = this.pieceQueue[0];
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
      for(i = 0; i < this.bonusLargeFlags.length; ++i) {
         this.bonusLargeFlags[i] = 0;
      }

      for(i = 0; i < this.bonusSmallFlags.length; ++i) {
         this.bonusSmallFlags[i] = 0;
      }

      for(i = 0; i < this.bottomLargeFlags.length; ++i) {
         this.bottomLargeFlags[i] = 0;
      }

      for(i = 0; i < this.bottomSmallFlags.length; ++i) {
         this.bottomSmallFlags[i] = 0;
      }

      // These run after the flag arrays are zeroed, so they start from empty
      // counts.
      this.updateEdges();
      this.updateCornerFlags();
      this.updateLitCells();
      this.cells[this.cursor[0]][this.cursor[1]].timer = 0;
      this.cells[this.cursor[0]][this.cursor[1]].moverDirection = 0;
      this.cells[this.cursor[0]][this.cursor[1]].moverStyle = -1;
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

         // Only when no other state-0 cell exists does a filled cell roll a mover direction; a style of 0 or
         // 1 is chosen only for a nonzero direction.
         if(!found && filled) {
            int direction = pickSprite(this.pieceQueue[0]);
            this.cells[this.cursor[0]][this.cursor[1]].moverDirection = direction;
            if(direction != 0) {
               this.cells[this.cursor[0]][this.cursor[1]].moverStyle = NumberRenderer.randomBetween(0, 1);
            } else {
               this.cells[this.cursor[0]][this.cursor[1]].moverStyle = -1;
            }
         }
      }

      // Sides 0 to 8 start at -1. Index 4 is never assigned below, so it stays -1.
      for(i = 0; i < 9; ++i) {
         this.cells[this.cursor[0]][this.cursor[1]].sides[i] = -1;
      }

      this.sideValues[0] = 0;
      this.sideValues[1] = 0;
      this.sideValues[2] = 0;
      this.sideValues[3] = 0;
      // The connection mask decides how many corner slots get a random decoration
      int cornerRule;
      // Masks 0 to 3 map to rule 4, 4 to 9 to rule 3, 10 to 14 to rule 2, and anything else to
      // rule 0.
      switch(this.cells[this.cursor[0]][this.cursor[1]].connections) {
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
         this.sideValues[first] = NumberRenderer.randomBetween(0, 2) + 21;

         do {
            second = NumberRenderer.randomBetween(0, 3);
         } while(second == first);

         this.sideValues[second] = NumberRenderer.randomBetween(0, 2) + 21;
         break;
      case 3:
         first = NumberRenderer.randomBetween(0, 3);
         this.sideValues[first] = NumberRenderer.randomBetween(0, 2) + 21;
      }

      // Sides 0, 2, 6 and 8 are the corners and take the four corner counters in that order.
      this.cells[this.cursor[0]][this.cursor[1]].sides[0] = this.sideValues[0];
      this.cells[this.cursor[0]][this.cursor[1]].sides[2] = this.sideValues[1];
      this.cells[this.cursor[0]][this.cursor[1]].sides[6] = this.sideValues[2];
      this.cells[this.cursor[0]][this.cursor[1]].sides[8] = this.sideValues[3];
      // sideValues is reused for edge values. Indices 0 and 3 get 26 plus an offset, and 1 and 2
      // get 24 plus an offset.
      this.sideValues[0] = NumberRenderer.randomBetween(0, 1) + 26;
      this.sideValues[3] = NumberRenderer.randomBetween(0, 1) + 26;
      this.sideValues[1] = NumberRenderer.randomBetween(0, 1) + 24;
      this.sideValues[2] = NumberRenderer.randomBetween(0, 1) + 24;
      // Each edge is set unless randomBetween returns 1, and never when pieceQueue[0] is in the
      // matching group. Unset edges stay -1, not 0.
      if(NumberRenderer.randomBetween(1, 3) != 1 && !isGroupOne(this.pieceQueue[0])) {
         this.cells[this.cursor[0]][this.cursor[1]].sides[1] = this.sideValues[0];
      }

      if(NumberRenderer.randomBetween(1, 3) != 1 && !isGroupTwo(this.pieceQueue[0])) {
         this.cells[this.cursor[0]][this.cursor[1]].sides[7] = this.sideValues[3];
      }

      if(NumberRenderer.randomBetween(1, 3) != 1 && !isGroupThree(this.pieceQueue[0])) {
         this.cells[this.cursor[0]][this.cursor[1]].sides[3] = this.sideValues[1];
      }

      if(NumberRenderer.randomBetween(1, 3) != 1 && !isGroupFour(this.pieceQueue[0])) {
         this.cells[this.cursor[0]][this.cursor[1]].sides[5] = this.sideValues[2];
      }

      // Only sides equal to 0 count, which are the undecorated corners. For example, mask 5
      // gives rule 3 and one decorated corner, so emptySides is 3. With comboCount 1 and
      // baseLevelA 3 the sum is 4, which is over 3, so levelAExtended becomes true and extendedLevelA becomes 4.
      int emptySides = 0;

      for(i = 0; i < this.cells[this.cursor[0]][this.cursor[1]].sides.length; ++i) {
         if(this.cells[this.cursor[0]][this.cursor[1]].sides[i] == 0) {
            ++emptySides;
         }
      }

      if(this.comboCount + emptySides > this.baseLevelA) {
         this.levelAExtended = true;
         this.extendedLevelA = this.comboCount + emptySides;
      } else {
         this.levelAExtended = false;
      }

   }

   public final int getLevelDelta() {
      return this.levelDelta;
   }

   public final int getPointsDelta() {
      return this.pointsDelta;
   }

   public final void computeTotals() {
      this.levelTotal = 0;

      int i;
      for(i = 0; i < this.cells.length; ++i) {
         for(int j = 0; j < this.cells[i].length; ++j) {
            if(this.cells[i][j].state == 0 && this.cells[i][j].filled) {
               // Each level counts 100 toward levelTotal; points are summed unscaled into pointsTotal
               // below.
               this.levelTotal += this.cells[i][j].level * 100;
            }
         }
      }

      this.pointsTotal = 0;

      for(i = 0; i < this.cells.length; ++i) {
         for(int j = 0; j < this.cells[i].length; ++j) {
            if(this.cells[i][j].state == 0 && this.cells[i][j].filled) {
               this.pointsTotal += this.cells[i][j].points;
            }
         }
      }

      // The totals become differences against levelScore and extraScore. For example, filled state-0
      // cells at level 2 and 3 give a levelTotal of 500, and with levelScore at 300 levelDelta becomes 200.
      this.levelDelta = this.levelTotal - this.levelScore;
      this.pointsDelta = this.pointsTotal - this.extraScore;
   }

   public final void settle() {
      // Returns only once stepAnimation has brought both levelDelta and pointsDelta to exactly 0.
      while(this.levelDelta != 0 || this.pointsDelta != 0) {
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
            // comboCountB and comboCountC are clamped to the new level so neither exceeds it.
            if(this.baseLevelA > 3) {
               --this.baseLevelA;
               if(this.baseLevelB > 2) {
                  --this.baseLevelB;
                  if(this.comboCountB > this.baseLevelB) {
                     this.comboCountB = this.baseLevelB;
                  }
               }

               if(this.baseLevelC > 1) {
                  --this.baseLevelC;
                  if(this.comboCountC > this.baseLevelC) {
                     this.comboCountC = this.baseLevelC;
                  }
               }
            }
         }
         break;
      case 15:
      case 16:
      case 17:
         if(this.comboCountB > 0) {
            --this.comboCountB;
         }
         break;
      case 18:
      case 19:
      case 20:
         if(this.comboCountC > 0) {
            --this.comboCountC;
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
      if(this.selectedAction == 6) {
         for(i = 0; i < this.emblemSprites.length; ++i) {
            if(this.emblemSprites[i] != null) {
               this.emblemSprites[i].play(0, -1, false);
            }
         }

         for(i = 0; i < this.actionSixSpritesB.length; ++i) {
            if(this.actionSixSpritesB[i] != null) {
               this.actionSixSpritesB[i].play(0, -1, false);
            }
         }

         for(i = 0; i < this.coinSprites.length; ++i) {
            if(this.coinSprites[i] != null) {
               this.coinSprites[i].play(0, -1, false);
            }
         }

      } else if(this.selectedAction == 7) {
         for(i = 0; i < this.medalSprites.length; ++i) {
            if(this.medalSprites[i] != null) {
               this.medalSprites[i].play(0, -1, false);
            }
         }

         for(i = 0; i < this.actionSevenSpritesB.length; ++i) {
            if(this.actionSevenSpritesB[i] != null) {
               this.actionSevenSpritesB[i].play(0, -1, false);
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
      GameScreen2.clearSoftKeys();
      GameScreen2.setSoftKey(9, 0);
      int state = this.gameState.getState();
      // In state 7 while not sliding, a revealed cursor cell in modeA takes precedence over the
      // state-0 hint.
      if(state == 7 && !this.sliding) {
         if(this.modeA && this.revealed[this.cursor[0]][this.cursor[1]]) {
            GameScreen2.setSoftKey(42, 0);
         } else if(this.cells[this.cursor[0]][this.cursor[1]].state == 0) {
            GameScreen2.setSoftKey(43, 0);
         }
      } else if(state != 13 && state != 16) {
         // States 14 and 15 show slot 0 only while shiftDirection is 0.
         if((state == 14 || state == 15) && this.shiftDirection == 0) {
            GameScreen2.setSoftKey(0, 0);
         }
      } else {
         int cursorValue = this.getCursorValue();
         if(state == 13) {
            if(cursorValue == 0) {
               switch(this.selectedAction) {
               case 5:
                  GameScreen2.setSoftKey(42, 0);
                  break;
               case 7:
                  GameScreen2.setSoftKey(45, 0);
               }
            } else if(cursorValue >= 12 && cursorValue <= 20) {
               switch(this.selectedAction) {
               case 7:
                  GameScreen2.setSoftKey(45, 0);
               }
            }
         } else if(state == 16 && cursorValue >= 12 && cursorValue <= 20) {
            switch(this.selectedAction) {
            case 6:
               GameScreen2.setSoftKey(44, 0);
               break;
            case 7:
               GameScreen2.setSoftKey(45, 0);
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
         int nextPiece = this.pieceQueue[0];
         // A neighbouring filled cell must have a matching group on the facing side
         allowed = row >= 0 && col >= 0 && row < 9 && col < 9 && this.cells[row][col].state != 4?(col > 0 && this.cells[row][col - 1].state != 4 && this.cells[row][col - 1].state != 5 && this.cells[row][col - 1].filled && isGroupOne(nextPiece) && isGroupTwo(this.cells[row][col - 1].connections)?true:(col < 8 && this.cells[row][col + 1].state != 4 && this.cells[row][col + 1].state != 5 && this.cells[row][col + 1].filled && isGroupTwo(nextPiece) && isGroupOne(this.cells[row][col + 1].connections)?true:(row > 0 && this.cells[row - 1][col].state != 4 && this.cells[row - 1][col].state != 5 && this.cells[row - 1][col].filled && isGroupThree(nextPiece) && isGroupFour(this.cells[row - 1][col].connections)?true:(row < 8 && this.cells[row + 1][col].state != 4 && this.cells[row + 1][col].state != 5 && this.cells[row + 1][col].filled && isGroupFour(nextPiece) && isGroupThree(this.cells[row + 1][col].connections)?true:false)))):false;
      }

      this.moveAllowed = allowed;
   }

   public final boolean isMoveAllowed() {
      return this.moveAllowed;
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
      if(this.targetCorner == null) {
         this.targetCorner = new int[size];
      }

      for(i = 0; i < this.targetCorner.length; ++i) {
         this.targetCorner[i] = stream.readInt();
      }

      this.slideDirection = stream.readInt();
      this.sliding = stream.readBoolean();
      this.moveAllowed = stream.readBoolean();
      this.baseLevelA = stream.readInt();
      this.baseLevelB = stream.readInt();
      this.baseLevelC = stream.readInt();
      this.comboCount = stream.readInt();
      this.comboCountB = stream.readInt();
      this.comboCountC = stream.readInt();
      this.modeA = stream.readBoolean();
      this.modeB = stream.readBoolean();
      this.modeC = stream.readBoolean();
      this.allowSkip = stream.readBoolean();
      this.active = stream.readBoolean();
      this.extendedLevelA = stream.readInt();
      this.levelAExtended = stream.readBoolean();
      this.levelScore = stream.readInt();
      this.score = stream.readInt();
      this.extraScore = stream.readInt();
      this.northOpen = stream.readBoolean();
      this.eastOpen = stream.readBoolean();
      this.southOpen = stream.readBoolean();
      this.westOpen = stream.readBoolean();
      this.firstSpareValue = stream.readInt();
      this.secondSpareValue = stream.readInt();
      this.activeCount = stream.readInt();
      this.dirty = stream.readBoolean();
      size = stream.readInt();
      if(this.pieceQueue == null) {
         this.pieceQueue = new int[size];
      }

      for(i = 0; i < this.pieceQueue.length; ++i) {
         this.pieceQueue[i] = stream.readInt();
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
               this.cells[i][j].connections = stream.readInt();
               this.cells[i][j].level = stream.readInt();
               this.cells[i][j].points = stream.readInt();
               this.cells[i][j].moverDirection = stream.readInt();
               this.cells[i][j].moverStyle = stream.readInt();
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
      if(this.topBorderCells == null) {
         this.topBorderCells = new Cell[size][];
      }

      for(i = 0; i < this.topBorderCells.length; ++i) {
         rowSize = stream.readInt();
         if(this.topBorderCells[i] == null) {
            this.topBorderCells[i] = new Cell[rowSize];
         }

         for(j = 0; j < this.topBorderCells[i].length; ++j) {
            if(stream.readBoolean()) {
               if(this.topBorderCells[i][j] == null) {
                  this.topBorderCells[i][j] = new Cell();
               }

               // The four border grids store only state, connections and sides, in
               // that order.
               this.topBorderCells[i][j].state = stream.readInt();
               this.topBorderCells[i][j].connections = stream.readInt();
               arraySize = stream.readInt();
               if(this.topBorderCells[i][j].sides == null) {
                  this.topBorderCells[i][j].sides = new int[arraySize];
               }

               for(k = 0; k < this.topBorderCells[i][j].sides.length; ++k) {
                  this.topBorderCells[i][j].sides[k] = stream.readInt();
               }
            }
         }
      }

      size = stream.readInt();
      if(this.bottomBorderCells == null) {
         this.bottomBorderCells = new Cell[size][];
      }

      for(i = 0; i < this.bottomBorderCells.length; ++i) {
         rowSize = stream.readInt();
         if(this.bottomBorderCells[i] == null) {
            this.bottomBorderCells[i] = new Cell[rowSize];
         }

         for(j = 0; j < this.bottomBorderCells[i].length; ++j) {
            if(stream.readBoolean()) {
               if(this.bottomBorderCells[i][j] == null) {
                  this.bottomBorderCells[i][j] = new Cell();
               }

               this.bottomBorderCells[i][j].state = stream.readInt();
               this.bottomBorderCells[i][j].connections = stream.readInt();
               arraySize = stream.readInt();
               if(this.bottomBorderCells[i][j].sides == null) {
                  this.bottomBorderCells[i][j].sides = new int[arraySize];
               }

               for(k = 0; k < this.bottomBorderCells[i][j].sides.length; ++k) {
                  this.bottomBorderCells[i][j].sides[k] = stream.readInt();
               }
            }
         }
      }

      size = stream.readInt();
      if(this.leftBorderCells == null) {
         this.leftBorderCells = new Cell[size][];
      }

      for(i = 0; i < this.leftBorderCells.length; ++i) {
         rowSize = stream.readInt();
         if(this.leftBorderCells[i] == null) {
            this.leftBorderCells[i] = new Cell[rowSize];
         }

         for(j = 0; j < this.leftBorderCells[i].length; ++j) {
            if(stream.readBoolean()) {
               if(this.leftBorderCells[i][j] == null) {
                  this.leftBorderCells[i][j] = new Cell();
               }

               this.leftBorderCells[i][j].state = stream.readInt();
               this.leftBorderCells[i][j].connections = stream.readInt();
               arraySize = stream.readInt();
               if(this.leftBorderCells[i][j].sides == null) {
                  this.leftBorderCells[i][j].sides = new int[arraySize];
               }

               for(k = 0; k < this.leftBorderCells[i][j].sides.length; ++k) {
                  this.leftBorderCells[i][j].sides[k] = stream.readInt();
               }
            }
         }
      }

      size = stream.readInt();
      if(this.rightBorderCells == null) {
         this.rightBorderCells = new Cell[size][];
      }

      for(i = 0; i < this.rightBorderCells.length; ++i) {
         rowSize = stream.readInt();
         if(this.rightBorderCells[i] == null) {
            this.rightBorderCells[i] = new Cell[rowSize];
         }

         for(j = 0; j < this.rightBorderCells[i].length; ++j) {
            if(stream.readBoolean()) {
               if(this.rightBorderCells[i][j] == null) {
                  this.rightBorderCells[i][j] = new Cell();
               }

               this.rightBorderCells[i][j].state = stream.readInt();
               this.rightBorderCells[i][j].connections = stream.readInt();
               arraySize = stream.readInt();
               if(this.rightBorderCells[i][j].sides == null) {
                  this.rightBorderCells[i][j].sides = new int[arraySize];
               }

               for(k = 0; k < this.rightBorderCells[i][j].sides.length; ++k) {
                  this.rightBorderCells[i][j].sides[k] = stream.readInt();
               }
            }
         }
      }

      // The same stream is returned so further reads can follow on from where this one ended.
      return stream;
   }

   public final void centreCursor() {
      // Row 4, column 4 is the centre of the 9x9 grid.
      this.cursor[0] = 4;
      this.cursor[1] = 4;
   }

   public final void setCooldown(int cooldown) {
      this.cooldown = cooldown;
   }

	public final void advance(int state, int dt) {
		anchorSprites[1].advance(dt);
		anchorSprites[2].advance(dt);

		cardSprites[1].advance(dt);
		cardSprites[2].advance(dt);
		cardSprites[3].advance(dt);
		if (moverSprites != null) {
			for (int i = 0; i < moverSprites.length; i++) {
				moverSprites[i].advance(dt);
			}
		}

		// Age every occupied cell; once one has waited longer than 2 s the whole board is re-linked.
		boolean arrows = false;
		for (int r = 0; r < cells.length; r++) {
			if (cells[r] == null) continue;
			for (int c = 0; c < cells[r].length; c++) {
				// Cells whose status is not 0, and empty cells (direction 0), never age, so they
				// cannot trigger a relink.
				if (cells[r][c] == null || cells[r][c].state != 0) continue;
				if (cells[r][c].moverDirection == 0) continue;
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
						int[] rowDirections = nextMoverDirections[r];
						nextMoverStyles[r][c] = -1;
						// Try to take over the value of an open neighbour: left, right, up, then down.
						boolean linkedLeft;
						// Neighbour cells are read without a null check, so every in-range
						// neighbour of a movable cell must exist.
						if (isGroupOne(cells[r][c].connections) && c > 0) {
							Cell left = cells[r][c - 1];
							boolean open;
							if (left.state == 0) {
								switch (left.moverDirection) {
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
								nextMoverStyles[r][c] = cells[r][c - 1].moverStyle;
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
							int group = cells[r][c].connections;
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
							if (isGroupTwo(cells[r][c].connections) && c < 8) {
								Cell right = cells[r][c + 1];
								boolean open;
								if (right.state == 0) {
									switch (right.moverDirection) {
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
									nextMoverStyles[r][c] = cells[r][c + 1].moverStyle;
									linkedRight = true;
								} else {
									linkedRight = false;
								}
							} else {
								linkedRight = false;
							}
							if (linkedRight) {
								int group = cells[r][c].connections;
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
								if (isGroupThree(cells[r][c].connections) && r > 0) {
									Cell up = cells[r - 1][c];
									boolean open;
									if (up.state == 0) {
										switch (up.moverDirection) {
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
										nextMoverStyles[r][c] = cells[r - 1][c].moverStyle;
										linkedUp = true;
									} else {
										linkedUp = false;
									}
								} else {
									linkedUp = false;
								}
								if (linkedUp) {
									int group = cells[r][c].connections;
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
									if (isGroupFour(cells[r][c].connections) && r < 8) {
										Cell down = cells[r + 1][c];
										boolean open;
										if (down.state == 0) {
											switch (down.moverDirection) {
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
											nextMoverStyles[r][c] = cells[r + 1][c].moverStyle;
											linkedDown = true;
										} else {
											linkedDown = false;
										}
									} else {
										linkedDown = false;
									}
									if (linkedDown) {
										int group = cells[r][c].connections;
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
						rowDirections[c] = direction;
					} else {
						// An immovable cell is cleared to state 0 and value -1. The refill below
						// skips cells that are not movable, so it stays empty.
						nextMoverDirections[r][c] = 0;
						nextMoverStyles[r][c] = -1;
					}
				}
			}

			// Apply the computed states to the cells.
			for (int r = 0; r < cells.length; r++) {
				if (cells[r] == null) continue;
				for (int c = 0; c < cells[r].length; c++) {
					if (cells[r][c] != null && cells[r][c].state == 0) {
						cells[r][c].moverDirection = nextMoverDirections[r][c];
						cells[r][c].moverStyle = nextMoverStyles[r][c];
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
					if (cells[r][c].state == 0 && cells[r][c].moverDirection == 0 && cells[r][c].filled) {
						// Only movable empty cells get a new piece. If pickSprite returns 0, the
						// cell stays empty with value -1.
						int piece = pickSprite(cells[r][c].connections);
						cells[r][c].moverDirection = piece;
						if (piece != 0) cells[r][c].moverStyle = NumberRenderer.randomBetween(0, 1);
						else cells[r][c].moverStyle = -1;
					}
				}
			}
		}

		if (firstSlotFrameSprite != null) {
			firstSlotFrameSprite.advance(dt);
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

		// States 13 and 16 animate one of two sprite sets, chosen by selectedAction 6 or 7. Other
		// values animate neither set.
		if (state == 13 || state == 16) {
			if (selectedAction == 6) {
				for (int i = 0; i < emblemSprites.length; i++) {
					if (emblemSprites[i] != null) emblemSprites[i].advance(dt);
				}
				for (int i = 0; i < actionSixSpritesB.length; i++) {
					if (actionSixSpritesB[i] != null) actionSixSpritesB[i].advance(dt);
				}
				for (int i = 0; i < coinSprites.length; i++) {
					if (coinSprites[i] != null) coinSprites[i].advance(dt);
				}
			} else if (selectedAction == 7) {
				for (int i = 0; i < medalSprites.length; i++) {
					if (medalSprites[i] != null) medalSprites[i].advance(dt);
				}
				for (int i = 0; i < actionSevenSpritesB.length; i++) {
					if (actionSevenSpritesB[i] != null) actionSevenSpritesB[i].advance(dt);
				}
				for (int i = 0; i < keySprites.length; i++) {
					if (keySprites[i] != null) keySprites[i].advance(dt);
				}
			}
		}

		if (leftPanel != null) leftPanel.advance(dt);

		if (iconSprite != null) iconSprite.advance(dt);
		if ((state == 27 || state == 28) && altIconSprite != null) altIconSprite.advance(dt);

		if (flashSprite != null) flashSprite.advance(dt);

		if (bannerSprite != null) bannerSprite.advance(dt);

		// Slots 14 and 15 are the arrow buttons and are not animated.
		if ((state == 14 || state == 15) && buttonSprites != null) {
			for (int i = 0; i < buttonSprites.length; i++) {
				if (i != 14 && i != 15) {
					buttonSprites[i].advance(dt);
				}
			}
		}
	}

	public final void paintBoard(Graphics g) {
		int state = gameState.getState();

		if (state == 38) {
			drawGrid(cursor[0], cursor[1], 0, 0);
			if (introPage == 0) { drawSprites(g); if (popupShown) { paint(g); paintSlot(g, state); } }
			else if (introPage == 1) { drawSprites(g); if (popupShown) drawTitle(g); }
			else if (introPage == 2) { drawSprites(g); if (popupShown) drawSubtitle(g); }
			else if (introPage == 3 && popupShown) {
				paintLayers(g);
			}
		}

		// Camera pan in five stages of 1600 units each, driven by panRemaining counting down from 8000.
		else if (state == 6) {
			int x = cursor[0];
			int y = cursor[1];
			if (!panPaused) {
				int prevCleared = panStage;
				if (panRemaining > 6400) { panStage = 0; panProgress = 8000 - panRemaining; }
				else if (panRemaining > 4800) { panStage = 1; panProgress = 8000 - panRemaining - 1600; }
				else if (panRemaining > 3200) { panStage = 2; panProgress = 8000 - panRemaining - 3200; }
				else if (panRemaining > 1600) { panStage = 3; panProgress = 8000 - panRemaining - 4800; }
				else { panStage = 4; panProgress = 8000 - panRemaining - 6400; }
				// panProgress is the progress within the current stage, 0..1600. It is mapped to 0..64
				// before the << 12; for example, 800 gives 32, which becomes 131072. 6553600
				// equals 1600 << 12.
				panProgress = FixedMath.fixedMultiply(NumberRenderer.sine(((panProgress << 6) / 1600) << 12), 6553600) >> 12;
				// On entering a new stage, hold the end of the previous one.
				if (prevCleared != panStage && !panPaused) {
					// The stage index is stepped back and panRemaining is pinned to that stage's
					// boundary, so panProgress is exactly 1600. For example, leaving stage 0 pins
					// panRemaining at 6400. While panPaused stays set, this block is skipped, and the
					// unscaled 1600 is used as is.
					panStage--;
					panPauseTime = 1000;
					panPaused = true;
					if (panStage == 0)      { panRemaining = 6400; panProgress = 8000 - panRemaining; }
					else if (panStage == 1) { panRemaining = 4800; panProgress = 8000 - panRemaining - 1600; }
					else if (panStage == 2) { panRemaining = 3200; panProgress = 8000 - panRemaining - 3200; }
					else if (panStage == 3) { panRemaining = 1600; panProgress = 8000 - panRemaining - 4800; }
				}
			}

			int offX = 0;
			int offY;
			switch (panStage) {
			case 0: {
				// Worked example: with cursor[1] = 4, rows = 4 and a step lasts 1600 / 4 = 400.
				// With panProgress = 1000, y moves 2 whole rows and rest = 200, so offX = 62 * 200 /
				// 400 = 31, half a step. cursor[1] must stay below 8 here, or the divisions throw
				// ArithmeticException.
				int rows = 8 - cursor[1];
				y += panProgress * rows / 1600;
				int steps = panProgress * rows / 1600;
				int rest = panProgress - steps * 1600 / rows;
				offX = rowStepX * rest / (1600 / rows);
				offY = -(rest * rowStepY / (1600 / rows));
				break;
			}
			case 1: {
				// cursor[0] and cursor[1] must be nonzero in stages 1 to 4, since both are used as
				// divisors.
				int cols = cursor[0];
				int rows = cursor[1];
				x -= panProgress * cols / 1600;
				// Stages 1 and 4 count their axis back from 8, while stages 2 and 3 count up from
				// 0 on the axis they set outright.
				y = 8 - panProgress * rows / 1600;
				int colSteps = panProgress * cols / 1600;
				int colRest = panProgress - colSteps * 1600 / cols;
				int rowSteps = panProgress * rows / 1600;
				int rowRest = panProgress - rowSteps * 1600 / rows;
				int colOffX = columnStepX * colRest / (1600 / cols);
				int colOffY = colRest * columnStepY / (1600 / cols);
				offX = colOffX - rowStepX * rowRest / (1600 / rows);
				offY = colOffY + rowStepY * rowRest / (1600 / rows);
				break;
			}
			case 2: {
				int cols = cursor[0];
				int rows = cursor[1];
				x = panProgress * cols / 1600;
				y -= panProgress * rows / 1600;
				int colSteps = panProgress * cols / 1600;
				int colRest = panProgress - colSteps * 1600 / cols;
				int rowSteps = panProgress * rows / 1600;
				int rowRest = panProgress - rowSteps * 1600 / rows;
				int colOffX = -(columnStepX * colRest / (1600 / cols));
				int colOffY = -(colRest * columnStepY / (1600 / cols));
				offX = colOffX - rowStepX * rowRest / (1600 / rows);
				offY = colOffY + rowStepY * rowRest / (1600 / rows);
				break;
			}
			case 3: {
				int cols = cursor[0];
				int rows = cursor[1];
				x += panProgress * cols / 1600;
				y = panProgress * rows / 1600;
				int colSteps = panProgress * cols / 1600;
				int colRest = panProgress - colSteps * 1600 / cols;
				int rowSteps = panProgress * rows / 1600;
				int rowRest = panProgress - rowSteps * 1600 / rows;
				int colOffX = -(columnStepX * colRest / (1600 / cols));
				int colOffY = -(colRest * columnStepY / (1600 / cols));
				offX = colOffX + rowStepX * rowRest / (1600 / rows);
				offY = colOffY - rowStepY * rowRest / (1600 / rows);
				break;
			}
			case 4: {
				int cols = cursor[0];
				x = 8 - panProgress * cols / 1600;
				int steps = panProgress * cols / 1600;
				int rest = panProgress - steps * 1600 / cols;
				offX = columnStepX * rest / (1600 / cols);
				offY = rest * columnStepY / (1600 / cols);
				break;
			}
			// Any stage outside 0..4 draws the grid with no sub-step offset.
			default:
				offY = 0;
				break;
			}
			drawGrid(x, y, offX, offY);
		}

		else if (state == 5) {
			drawGrid(cursor[0], cursor[1], 0, 0);
		}

		else {
			int px, py;
			if (sliding) {
				// Each direction pairs slideOffsetMain and slideOffsetCross with different signs and axes, so the
				// same two counters drive all four slide directions.
				if (slideDirection == 1) { px = -slideOffsetCross; py = slideOffsetMain; }
				else if (slideDirection == 2) { px = slideOffsetCross; py = -slideOffsetMain; }
				else if (slideDirection == 3) { px = slideOffsetMain; py = slideOffsetCross; }
				else if (slideDirection == 4) { px = -slideOffsetMain; py = -slideOffsetCross; }
				else { px = 0; py = 0; }
			} else {
				px = 0; py = 0;
			}
			drawGrid(cursor[0], cursor[1], px, py);

			if (state == 14 || state == 15) {
				int barW = GameScreen2.getWidth();
				int barH = GameScreen2.getPlayHeight();
				int fontH = altFont.getHeight();
				// startX begins left of the clip window, so with the usual three-slot clip the
				// first and last buttons of the sequence are drawn partly or wholly hidden.
				int startX = (barW >> 1) - (buttonWidth >> 1) * 2 - gap - gap - buttonWidth;
				int baseY = barH - GameScreen2.getBarHeight() - fontH;
				switch (shiftDirection) {
				// While shiftDirection is 3 or 4, menuShift slides the row right or left between
				// selections.
				case 3: startX += menuShift; break;
				case 4: startX -= menuShift; break;
				default: break;
				}
				// Clip the button row to the three visible slots.
				g.setClip((barW >> 1) - (buttonWidth >> 1) - gap - buttonWidth, baseY - buttonHeight - 5,
						buttonWidth * 3 + gap * 2, buttonHeight + 5);
				for (int i = 0; i < sequence.length; i++) {
					buttonSprites[sequence[i]].render(g, startX, baseY);
					startX += buttonWidth + gap;
				}
				// The clip must be widened back to the whole bar before the arrows and text are
				// drawn, or they would be cut to the button window.
				g.setClip(0, 0, barW, barH);
				int arrowY = baseY - (buttonHeight >> 1);
				// Slots 14 and 15 are the pressed arrow images, and 12 and 13 are the idle ones.
				if (leftArrow) buttonSprites[14].render(g, 3, arrowY);
				else buttonSprites[12].render(g, 3, arrowY);
				int rx = barW - 3;
				if (rightArrow) buttonSprites[15].render(g, rx, arrowY);
				else buttonSprites[13].render(g, rx, arrowY);

				// The caption for the selected item is shown only while the row is at rest
				// (shiftDirection == 0).
				if (shiftDirection == 0) {
					int tx = barW >> 1;
					int ty = barH - GameScreen2.getBarHeight() - fontH;
					switch (selectedAction) {
					case 5: altFont.drawString(g, firstActionCaption, tx, ty, 17); break;
					case 6: altFont.drawString(g, secondActionCaption, tx, ty, 17); break;
					case 7: altFont.drawString(g, thirdActionCaption, tx, ty, 17); break;
					case 8: altFont.drawString(g, fourthActionCaption, tx, ty, 17); break;
					case 9: altFont.drawString(g, fifthActionCaption, tx, ty, 17); break;
					default: break;
					}
				}
			}
			paintLayers(g);
			drawSprites(g);

			if (state == 40) {
				if (popupShown) { paint(g); paintSlot(g, state); }
			} else if (state != 26 && (!gameState.keyLocked && state == 27 || state != 27) && state != 28
					&& state != 29 && state != 30 && state != 31) {
				paint(g);
				paintSlot(g, state);
			}

			drawTitle(g);
			drawSubtitle(g);
			// In state 27, the label panel shows only while keys are not locked.
			if (labelVisible && (state == 13 || state == 16 || state == 17 || state == 27 && !gameState.keyLocked)) {
				int dirIdx = computeDirIndex();
				int x2 = labelX;
				int y2 = labelY;
				labelPanel.render(g, x2, y2);
				// Note that cursor[0] indexes the first dimension of cells here.
				int rank = cells[cursor[0]][cursor[1]].marks[dirIdx];
				Animation2 icon = null;
				// When iconsAnimating is set, only the first frameLimit icons are drawn. Icon slots up to
				// rank are filled, and the rest are blank.
				for (int i = 1; i <= 3 && (!iconsAnimating || i <= frameLimit); i++) {
					if (i == 1) {
						icon = labelIcons[0];
						x2 = labelX + labelPanel.getFrame(2).x;
					} else if (i == 2) {
						icon = labelIcons[1];
						x2 = labelX + labelPanel.getFrame(3).x;
					} else if (i == 3) {
						icon = labelIcons[2];
						x2 = labelX + labelPanel.getFrame(4).x;
					}
					if (i <= rank) icon.render(g, x2, y2);
					else blankCell.render(g, x2, y2);
				}
				x2 = labelX + labelPanel.getFrame(0).x;
				// The y offsets are taken relative to frame 3, so labelY is the top of the icon
				// row.
				y2 = labelY + (labelPanel.getFrame(0).y - labelPanel.getFrame(3).y);
				labelPlate.render(g, x2, y2);
				x2 = labelX + labelPanel.getFrame(1).x;
				y2 = labelY + (labelPanel.getFrame(1).y - labelPanel.getFrame(3).y)
						+ (labelPanel.getFrame(1).height >> 1) - (altFont.getHeight() >> 1);
				altFont.drawString(g, label, x2, y2, 20);
			}

			if ((state == 11 || state == 12) && countChanged) {
				int cx = GameScreen2.getWidth() >> 1;
				int cy = GameScreen2.getPlayHeight() >> 1;
				NumberRenderer.drawNumber(g, activeSlot, activeCount, 'x', false, cx, cy, 65);
			}
		}
	}

    public final void setSubMode(int subMode) {
        buildingKind = subMode;
    }

    public final boolean isPopupShown() {
        return popupShown;
    }

    public final int getStageIndex() {
        return stageIndex;
    }

    /**
     * Moves to the next slot of introOrder and restarts the 400 timer. After isLastIntroPage is true, one
     * more call makes getIntroPage and getIntroCaption index past the 4-slot array.
     */
    public final void nextIntroPage() {
        introPage++;
        popupShown = true;
        cooldown = 400;
    }

    public final void setResultScore(int durability) {
        buildingDurability = durability;
    }

    public final void setResultGrade(int grade) {
        buildingRank = grade;
    }

    /**
     * Same as nextIntroPage but leaves introPage unchanged.
     */
    public final void restartPopup() {
        popupShown = true;
        cooldown = 400;
    }

    public final boolean isPanFinished() {
        return panRemaining <= 0;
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
            badgeX = badgeOffsetX + anchorX;
            badgeY = badgeOffsetY + anchorY;
            cursorX = gaugeOffsetX + anchorX;
            cursorY = gaugeOffsetY + anchorY;
        }
    }

    /**
     * Refills introOrder in order 0..3 and sets introPage to -1. nextIntroPage must run before
     * getIntroPage or getIntroCaption, or introOrder[-1] throws.
     */
    public final void resetIntroOrder() {
        introPage = -1;
        introOrder = new int[4];
        for (int i = 0; i < 4; i++) {
            switch (i) {
                case 0:
                    introOrder[0] = 0;
                    break;
                case 1:
                    introOrder[1] = 1;
                    break;
                case 2:
                    introOrder[2] = 2;
                    break;
                default:
                    introOrder[3] = 3;
                    break;
            }
        }
    }

    public final int getIntroPage() {
        return introOrder[introPage];
    }

    public final void reroll(boolean activate) {
        if (activate || dirty) {
            dirty = false;
            // pieceQueue is a three-slot queue: the older entries shift down and the new pick lands in
            // pieceQueue[2].
            pieceQueue[0] = pieceQueue[1];
            pieceQueue[1] = pieceQueue[2];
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
                    pieceQueue[2] = pick;
                    return;
                }
            }
        }
    }

    /** Touch input for the board screens; x, y in screen coordinates. Returns true when the touch hits the centre area. */
    public final boolean handleTouch(int x, int y) {
        boolean handled = false;
        int state = gameState.getState();
        int sw = GameScreen2.getWidth(), sh = GameScreen2.getPlayHeight();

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
                int prevX = targetCorner[0], prevY = targetCorner[1];
                if (radius < r / 2) {
                    // Shifting by 12 before angleOf and back afterwards keeps fractional
                    // precision in the angle (256ths of a turn).
                    int angle = NumberRenderer.angleOf(dx << 12, dy << 12) >> 12;
                    // The bands are 64 wide starting at 56. Anything under 56 or at 248 and beyond
                    // falls to the last branch. A choice applies only when valid marks it.
                    if (angle >= 56 && angle < 120) { if (valid[1]) { targetCorner[0] = 1; targetCorner[1] = 0; } }
                    else if (angle >= 120 && angle < 184) { if (valid[0]) { targetCorner[0] = 0; targetCorner[1] = 0; } }
                    else if (angle >= 184 && angle < 248) { if (valid[2]) { targetCorner[0] = 0; targetCorner[1] = 1; } }
                    else { if (valid[3]) { targetCorner[0] = 1; targetCorner[1] = 1; } }
                }
                // The label is laid out again only when the aimed quadrant actually changed.
                if (prevX != targetCorner[0] || prevY != targetCorner[1]) layoutLabel();
                beginSpin(0);
                sendHint();
            }
            case 14 -> {
                // Bottom zone: left of the centre gap steps left, right of it steps right
                if (y > sh - GameScreen2.getBarHeight() - buttonHeight - altFont.getHeight()) {
                    // A touch inside the centre gap is reported as handled and takes no step.
                    if (x < (sw >> 1) - (buttonWidth >> 1)) applyStep(3);
                    else if (x > (sw >> 1) + (buttonWidth >> 1)) applyStep(4);
                    else handled = true;
                }
            }
            case 15 -> {
                // Bottom zone: left of the centre gap jumps left, right of it jumps right
                if (y > sh - GameScreen2.getBarHeight() - buttonHeight - altFont.getHeight()) {
                    if (x < (sw >> 1) - (buttonWidth >> 1)) applyJump(3);
                    else if (x > (sw >> 1) + (buttonWidth >> 1)) applyJump(4);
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
                    int angle = NumberRenderer.angleOf(dx << 12, dy << 12) >> 12;
                    if (angle >= 19 && angle < 83) startTurn(4);
                    else if (angle >= 83 && angle < 147) startTurn(1);
                    else if (angle >= 147 && angle < 211) startTurn(3);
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
        this.slideOffsetMain = 0;
        this.slideOffsetCross = 0;
        this.slideElapsed = 0;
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
        this.slideOffsetMain = 0;
        this.slideOffsetCross = 0;
        this.slideElapsed = 0;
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
        this.shiftDirection = direction;
        if (direction == 3) {
            this.leftArrow = true;
        } else if (direction == 4) {
            this.rightArrow = true;
        }
        if (direction == 3 || direction == 4) {
            // sequence[1] is checked for the left step and sequence[3] for the right; only value
            // 11 sets repeatStep.
            if (direction == 4 && this.sequence[3] == 11) {
                this.repeatStep = true;
            } else if (direction == 3 && this.sequence[1] == 11) {
                this.repeatStep = true;
            } else {
                this.repeatStep = false;
            }
            // A centre slot of 7 or 8 drops by 5, for example 8 becomes 3. Other values stay.
            switch (this.sequence[2]) {
                case 7 -> this.sequence[2] = 2;
                case 8 -> this.sequence[2] = 3;
            }
        }
        sendHint();
    }

    public final void applyJump(int direction) {
        this.shiftDirection = direction;
        if (direction == 3) {
            this.leftArrow = true;
        } else if (direction == 4) {
            this.rightArrow = true;
        }
        if (direction == 3 || direction == 4) {
            // A jump also counts value 10 on the side slot for repeatStep.
            if (direction == 4 && (this.sequence[3] == 10 || this.sequence[3] == 11)) {
                this.repeatStep = true;
            } else if (direction == 3 && (this.sequence[1] == 10 || this.sequence[1] == 11)) {
                this.repeatStep = true;
            } else {
                this.repeatStep = false;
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
                return this.activatedLotHint;
            case 40:
                return this.blankLotHint;
            case 41:
                return this.centreHint;
            default:
                return "";
        }
    }

    /**
     * True once the last of the four introOrder slots is current.
     */
    public final boolean isLastIntroPage() {
        return this.introPage == 3;
    }

    /**
     * Returns null for an introOrder value outside 0..3.
     */
    public final String getIntroCaption() {
        switch (introOrder[this.introPage]) {
            case 0:
                return this.firstIntroCaption;
            case 1:
                return this.secondIntroCaption;
            case 2:
                return this.thirdIntroCaption;
            case 3:
                return this.fourthIntroCaption;
            default:
                return null;
        }
    }

    /**
     * Only modes 0 and 2 set a slot and play sprites, but activeIndex records any mode.
     */
    public final void setQueuePhase(int mode) {
        switch (mode) {
            case 0:
                this.phase = 1;
                this.phaseSlotFrameSprites[0].play(0, 1, false);
                break;
            case 2:
                this.phase = 3;
                this.barElapsed = 0;
                this.barFill = 0;
                this.phaseSlotFrameSprites[3].play(0, 1, false);
                this.phaseSlotFrameSprites[4].play(0, 1, false);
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
            this.placedPieceLit = true;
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
        // The flag is consumed once, so createLabelIcons() runs on the first update after it is set,
        // before the phase work.
        if (hudReady) {
            hudReady = false;
            createLabelIcons();
        }
        int phase = gameState.getState();
        switch (phase) {
            case 6 -> {
                if (panPaused) {
                    // While panPaused is set, panPauseTime counts down. When it reaches 0 or below,
                    // panStage rises exactly once, and from then on panRemaining counts down
                    // instead. This phase never returns 2.
                    panPauseTime -= dt;
                    if (panPauseTime <= 0) {
                        panStage++;
                        panPaused = false;
                    }
                } else {
                    panRemaining -= dt;
                }
            }
            case 7 -> {
                if (sliding) {
                    slideElapsed += dt;

                    if (slideDirection == 1 || slideDirection == 2) {
                        // Progress is linear in slideElapsed. With slideDuration 250, slideElapsed 125 and rowStepY 40,
                        // slideOffsetMain is 20. Only slideOffsetMain is capped, so slideOffsetCross can pass its full
                        // distance on the last tick, for example 62 * 260 / 250 = 64.
                        slideOffsetMain = rowStepY * slideElapsed / slideDuration;
                        slideOffsetCross = rowStepX * slideElapsed / slideDuration;
                        if (slideOffsetMain > rowStepY) {
                            slideOffsetMain = rowStepY;
                        }
                    } else if (slideDirection == 3 || slideDirection == 4) {
                        slideOffsetMain = columnStepX * slideElapsed / slideDuration;
                        slideOffsetCross = columnStepY * slideElapsed / slideDuration;
                        if (slideOffsetMain > columnStepX) {
                            slideOffsetMain = columnStepX;
                        }
                    }
                    if (slideElapsed >= slideDuration) {  // If animation ended, init animation variables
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
                if (elapsed >= groupPeriod) {
                    returnValue = 2;
                    break;
                }
                // This advances the sprite of the cell under the cursor. It is skipped when bonusSmallActive
                // is set and bonusSmallFlags[index] is nonzero, because the bonusSmallActive loop below already
                // advances entries whose flag is 1, so no sprite moves twice in one tick.
                if (cells[cursor[0]][cursor[1]].filled) {
                    int index = cells[cursor[0]][cursor[1]].connections;
                    if (!bonusSmallActive || bonusSmallFlags[index] == 0) {
                        bonusSmallSprites[index].advance(dt);
                    }
                }
                if (bonusLargeActive) {
                    // An entry plays only when its flag is 1 and its sprite exists, so null
                    // sprites are skipped.
                    for (int i = 0; i < bonusLargeFlags.length; i++) {
                        if (bonusLargeFlags[i] == 1 && bonusLargeSprites[i] != null) {
                            bonusLargeSprites[i].advance(dt);
                        }
                    }
                }
                if (bonusSmallActive) {
                    for (int i = 0; i < bonusSmallFlags.length; i++) {
                        if (bonusSmallFlags[i] == 1 && bonusSmallSprites[i] != null) {
                            bonusSmallSprites[i].advance(dt);
                        }
                    }
                }
                if (bottomLargeActive) {
                    for (int i = 0; i < bottomLargeFlags.length; i++) {
                        if (bottomLargeFlags[i] == 1 && bottomLargeSprites[i] != null) {
                            bottomLargeSprites[i].advance(dt);
                        }
                    }
                }
                if (bottomSmallActive) {
                    for (int i = 0; i < bottomSmallFlags.length; i++) {
                        if (bottomSmallFlags[i] == 1 && bottomSmallSprites[i] != null) {
                            bottomSmallSprites[i].advance(dt);
                        }
                    }
                }
                elapsed += dt;
                if (elapsed >= groupPeriod) {
                    returnValue = 2;
                }
            }
            case 10 -> {
                if (elapsed >= groupPeriod) {
                    returnValue = 2;
                    break;
                }
                if (downLargeActive) {
                    for (int i = 0; i < downLargeFlags.length; i++) {
                        if (downLargeFlags[i] == 1 && downLargeSprites[i] != null) {
                            downLargeSprites[i].advance(dt);
                        }
                    }
                }
                if (downSmallActive) {
                    for (int i = 0; i < downSmallFlags.length; i++) {
                        if (downSmallFlags[i] == 1 && downSmallSprites[i] != null) {
                            downSmallSprites[i].advance(dt);
                        }
                    }
                }
                elapsed += dt;
                if (elapsed >= groupPeriod) {
                    returnValue = 2;
                }
            }
            case 11, 12 -> {
                // If countChanged is already false the phase ends at once. Otherwise it lasts 1500
                // ms of accumulated countShownTime, and countShownTime is not reset here.
                if (!countChanged) {
                    returnValue = 2;
                    break;
                }
                countShownTime += dt;
                if (countShownTime >= 1500) {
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
                int prevX = targetCorner[0];
                int prevY = targetCorner[1];
                int state = computeDirIndex();
                boolean[] availables = computeValidMoves();
                if (slideDirection == 1) {
                    switch (state) {
                        case 0 -> {
                            if (availables[2]) {
                                targetCorner[1]++;
                            }
                        }
                        case 2 -> {
                            if (availables[3]) {
                                targetCorner[1]++;
                            }
                        }
                        case 6 -> {
                            if (availables[0]) {
                                targetCorner[1]--;
                            }
                        }
                        case 8 -> {
                            if (availables[1]) {
                                targetCorner[1]--;
                            }
                        }
                    }
                } else if (slideDirection == 2) {
                    switch (state) {
                        case 0 -> {
                            if (availables[2]) {
                                targetCorner[1]++;
                            }
                        }
                        case 2 -> {
                            if (availables[3]) {
                                targetCorner[1]++;
                            }
                        }
                        case 6 -> {
                            if (availables[0]) {
                                targetCorner[1]--;
                            }
                        }
                        case 8 -> {
                            if (availables[1]) {
                                targetCorner[1]--;
                            }
                        }
                    }
                } else if (slideDirection == 3) {
                    switch (state) {
                        case 0 -> {
                            if (availables[3]) {
                                targetCorner[0]++;
                                targetCorner[1]++;
                            } else if (availables[2]) {
                                targetCorner[1]++;
                            } else if (availables[1]) {
                                targetCorner[0]++;
                            }
                        }
                        case 2 -> {
                            if (availables[0]) {
                                targetCorner[0]--;
                            } else if (availables[3]) {
                                targetCorner[1]++;
                            } else if (availables[2]) {
                                targetCorner[0]--;
                                targetCorner[1]++;
                            }
                        }
                        case 6 -> {
                            if (availables[1]) {
                                targetCorner[0]++;
                                targetCorner[1]--;
                            } else if (availables[0]) {
                                targetCorner[1]--;
                            } else if (availables[3]) {
                                targetCorner[0]++;
                            }
                        }
                        case 8 -> {
                            if (availables[2]) {
                                targetCorner[0]--;
                            } else if (availables[1]) {
                                targetCorner[1]--;
                            } else if (availables[0]) {
                                targetCorner[0]--;
                                targetCorner[1]--;
                            }
                        }
                    }
                } else if (slideDirection == 4) {
                    switch (state) {
                        case 0 -> {
                            if (availables[1]) {
                                targetCorner[0]++;
                            } else if (availables[2]) {
                                targetCorner[1]++;
                            } else if (availables[3]) {
                                targetCorner[0]++;
                                targetCorner[1]++;
                            }
                        }
                        case 2 -> {
                            if (availables[2]) {
                                targetCorner[0]--;
                                targetCorner[1]++;
                            } else if (availables[3]) {
                                targetCorner[1]++;
                            } else if (availables[0]) {
                                targetCorner[0]--;
                            }
                        }
                        case 6 -> {
                            if (availables[3]) {
                                targetCorner[0]++;
                            } else if (availables[0]) {
                                targetCorner[1]--;
                            } else if (availables[1]) {
                                targetCorner[0]++;
                                targetCorner[1]--;
                            }
                        }
                        case 8 -> {
                            if (availables[0]) {
                                targetCorner[0]--;
                                targetCorner[1]--;
                            } else if (availables[1]) {
                                targetCorner[1]--;
                            } else if (availables[2]) {
                                targetCorner[0]--;
                            }
                        }
                    }
                }
                // The label is laid out again only when the anchor actually moved. beginSpin(0)
                // and sendHint() run on every tick while sliding.
                if ((prevX != targetCorner[0]) || (prevY != targetCorner[1])) {
                    layoutLabel();
                }
                beginSpin(0);
                sendHint();
            }
            case 14, 15 -> {
                // Only shiftDirection values 3 and 4 animate the shift. menuShift grows linearly and is
                // capped at buttonWidth: with buttonWidth 40, phaseElapsed 105 and phaseDuration 210 it
                // is 20.
                if ((shiftDirection == 3) || (shiftDirection == 4)) {
                    phaseElapsed += dt;
                    if ((shiftDirection == 3) || (shiftDirection == 4)) {
                        menuShift = buttonWidth * phaseElapsed / phaseDuration;
                        if (menuShift > buttonWidth) {
                            menuShift = buttonWidth;
                        }
                    }

                    // The test is strict, so the step completes on the first tick after
                    // phaseDuration ms.
                    if (phaseElapsed > phaseDuration) {
                        phaseElapsed = 0;
                        // At this point shiftDirection is 3 or 4. Value 4 takes the piece from
                        // sequence[3] and value 3 from sequence[1], the two neighbours of the
                        // centre slot 2. A value not listed in the switch below leaves
                        // selectedAction as it was, so the previous centre is rebuilt.
                        if (phase == 14) {
                            int neighbourAction;
                            if (shiftDirection == 4) {
                                neighbourAction = sequence[3];
                            } else if (shiftDirection == 3) {
                                neighbourAction = sequence[1];
                            } else {
                                neighbourAction = 0;
                            }
                            switch (neighbourAction) {
                                case 0 -> selectedAction = 5;
                                case 2 -> selectedAction = 7;
                                case 3 -> selectedAction = 8;
                                case 11 -> selectedAction = 11;
                            }
                            switch (selectedAction) {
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
                            // gives sequence[2] = 11 and selectedAction 11.
                            selectedAction = sequence[2];
                            phaseElapsed = 0;
                            menuShift = 0;
                            // With repeatStep set the step continues through applyStep(shiftDirection).
                            // Otherwise shiftDirection returns to 0 and the move ends.
                            if (repeatStep) {
                                applyStep(shiftDirection);
                            } else {
                                shiftDirection = 0;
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
                            int neighbourAction;
                            if (shiftDirection == 4) {
                                neighbourAction = sequence[3];
                            } else if (shiftDirection == 3) {
                                neighbourAction = sequence[1];
                            } else {
                                neighbourAction = 0;
                            }
                            switch (neighbourAction) {
                                case 1 -> selectedAction = 6;
                                case 2 -> selectedAction = 7;
                                case 3 -> selectedAction = 8;
                                case 4 -> selectedAction = 9;
                                case 10 -> selectedAction = 10;
                                case 11 -> selectedAction = 11;
                            }
                            switch (selectedAction) {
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
                            selectedAction = sequence[2];
                            phaseElapsed = 0;
                            menuShift = 0;
                            if (repeatStep) {
                                applyJump(shiftDirection);
                            } else {
                                shiftDirection = 0;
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
            // The animations in labelIcons play one after another, and frameLimit counts them from 1,
            // so it must be at least 1. Each finished animation is rewound. The phase ends when
            // the last one finishes, and frameLimit is not reset here.
            case 17 -> {
                labelIcons[frameLimit - 1].advance(dt);
                if (labelIcons[frameLimit - 1].isFinished()) {
                    labelIcons[frameLimit - 1].restart(0);
                    if (frameLimit == labelIcons.length) {
                        iconsAnimating = false;
                        returnValue = 2;
                    } else {
                        frameLimit++;
                    }
                }
            }
            case 18 -> {
                int part = computeDirIndex();
                // The type code is 12 + 3 * buildingKind plus a buildingRank tier: buildingRank 0 or 1 adds 0, 2
                // adds 1, and anything else adds 2. For example, buildingKind 1 with buildingRank 2 gives 16.
                // A buildingKind outside 0..2 writes no type, but the steps below still run.
                switch (buildingKind) {
                    case 0 -> {
                        if ((buildingRank == 0) || (buildingRank == 1)) {
                            cells[cursor[0]][cursor[1]].sides[part] = 12;
                            lastBuiltType = 12;
                        } else if (buildingRank == 2) {
                            cells[cursor[0]][cursor[1]].sides[part] = 13;
                            lastBuiltType = 13;
                        } else {
                            cells[cursor[0]][cursor[1]].sides[part] = 14;
                            lastBuiltType = 14;
                        }
                    }
                    case 1 -> {
                        if ((buildingRank == 0) || (buildingRank == 1)) {
                            cells[cursor[0]][cursor[1]].sides[part] = 15;
                            lastBuiltType = 15;
                        } else if (buildingRank == 2) {
                            cells[cursor[0]][cursor[1]].sides[part] = 16;
                            lastBuiltType = 16;
                        } else {
                            cells[cursor[0]][cursor[1]].sides[part] = 17;
                            lastBuiltType = 17;
                        }
                    }
                    case 2 -> {
                        if ((buildingRank == 0) || (buildingRank == 1)) {
                            cells[cursor[0]][cursor[1]].sides[part] = 18;
                            lastBuiltType = 18;
                        } else if (buildingRank == 2) {
                            cells[cursor[0]][cursor[1]].sides[part] = 19;
                            lastBuiltType = 19;
                        } else {
                            cells[cursor[0]][cursor[1]].sides[part] = 20;
                            lastBuiltType = 20;
                        }
                    }
                }
                updateCombo();
                // In fast mode the slot also stores buildingDurability and the buildingRank tier.
                if (fastMode) {
                    cells[cursor[0]][cursor[1]].timers[part] = buildingDurability;
                    cells[cursor[0]][cursor[1]].marks[part] = buildingRank;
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
                // placedPieceLit is cleared as soon as the animation reaches frame 2, before it finishes.
                if (buttons[0].getCurrentFrame() == 2) {
                    placedPieceLit = false;
                }
                if (buttons[0].isFinished()) {
                    retryFlag = true;
                    // The cell returns to kind 5 with no index. Its animation is released before
                    // the reference is dropped.
                    cells[cursor[0]][cursor[1]].state = 5;
                    cells[cursor[0]][cursor[1]].connections = -1;
                    cells[cursor[0]][cursor[1]].filled = false;
                    cells[cursor[0]][cursor[1]].timer = 0;
                    cells[cursor[0]][cursor[1]].stage = 0;
                    if (cells[cursor[0]][cursor[1]].sprite != null) {
                        cells[cursor[0]][cursor[1]].sprite.release();
                        cells[cursor[0]][cursor[1]].sprite = null;
                    }
                    for (int i = 0; i < downLargeFlags.length; i++) {
                        downLargeFlags[i] = 0;
                    }
                    for (int i = 0; i < downSmallFlags.length; i++) {
                        downSmallFlags[i] = 0;
                    }
                    updateEdges();
                    updateCornerFlags();
                    updateLitCells();
                    // Each of the nine slots lowers the counter of its type group, never below 0,
                    // and is then marked -1. Types 12 to 14 also step the levels down, but not
                    // below their starting values of 3, 2 and 1. Levels B and C drop only while
                    // level A is above 3, and comboCountB and comboCountC are capped to the lowered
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
                                            if (comboCountB > baseLevelB) {
                                                comboCountB = baseLevelB;
                                            }
                                        }
                                        if (baseLevelC > 1) {
                                            baseLevelC--;
                                            if (comboCountC > baseLevelC) {
                                                comboCountC = baseLevelC;
                                            }
                                        }
                                    }
                                }
                            }
                            case 15, 16, 17 -> {
                                if (comboCountB > 0) {
                                    comboCountB--;
                                }
                            }
                            case 18, 19, 20 -> {
                                if (comboCountC > 0) {
                                    comboCountC--;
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
                // Time is consumed in fixed steps of countStepTime ms, one stepAnimation() call per
                // step, and any remainder carries over. With dt 20 and countStepTime 8 there are two
                // steps and 4 ms is kept. The loop stops early once levelDelta and pointsDelta are both 0, and
                // the unused time stays in animationStep.
                animationStep += dt;
                while (true) {
                    if (animationStep < countStepTime) {
                        break;
                    }
                    animationStep -= countStepTime;
                    stepAnimation();
                    if ((levelDelta == 0) && (pointsDelta == 0)) {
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
                // Each full 25 ms moves gaugeFill one unit toward gaugeFillTarget, and the result is
                // clamped so it cannot pass gaugeFillTarget. Because the test is strict, exactly 25 ms
                // stays in the accumulator. For example, 60 ms gives two units with 10 ms left
                // over.
                while (scrollAccumulator > 25) {
                    scrollAccumulator -= 25;
                    if (overRange) {
                        gaugeFill--;
                    } else {
                        gaugeFill++;
                    }
                }
                if (overRange) {
                    if (gaugeFill <= gaugeFillTarget) {
                        gaugeFill = gaugeFillTarget;
                    }
                } else {
                    if (gaugeFill >= gaugeFillTarget) {
                        gaugeFill = gaugeFillTarget;
                    }
                }
                // Reaching gaugeFillTarget ends the phase. startPhase() runs only while active is set.
                if (gaugeFill == gaugeFillTarget) {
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
                    badgeSpriteB.advance(dt);
                    if (badgeSpriteB.isFinished()) {
                        returnValue = 2;
                    }
                } else if (modeC) {
                    badgeSpriteC.advance(dt);
                    if (badgeSpriteC.isFinished()) {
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
                    phaseSlotFrameSprites[activeIndex].advance(dt);
                    if (phaseSlotFrameSprites[activeIndex].isFinished()) {
                        // reroll(false) runs only when animation 3 finishes while active is clear.
                        if (activeIndex == 3 && !active) {
                            reroll(false);
                        }
                        returnValue = 2;
                    }
                }
            }
            case 38 -> {
                // Only introPage values 0 to 3 advance the frame in phase 38.
                if ((introPage == 0) || (introPage == 1) || (introPage == 2) || (introPage == 3)) {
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
        stageIndex = -1;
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
        // stageIndex has no upper bound here. Callers stop once isLastStage() is true, because
        // stageOrder holds only four entries.
        stageIndex++;
        popupShown = true;
        // Each caption restarts the 400 ms cooldown.
        cooldown = 400;
    }

    public final void setPendingScore(int lastScore) {
        this.lastScore = lastScore;
        // The flag marks lastScore as not yet consumed.
        pending = true;
    }

    /**
     * Stores the rank and derives the value from the spacing table entry of {@link #buildingKind}.
     */
    public final void setBuildingRank(int rank) {
        buildingRank = rank;
        // buildingDurability is the spacing times 2, 3 or 6 for ranks 1, 2 and 3. A spacing of 10 gives
        // 20, 30 and 60. Any other rank keeps the previous buildingDurability, and buildingKind must already be
        // set.
        switch (rank) {
            case 1 -> buildingDurability = LayoutTables.SPACINGS[buildingKind] << 1;
            case 2 -> buildingDurability = LayoutTables.SPACINGS[buildingKind] * 3;
            case 3 -> buildingDurability = LayoutTables.SPACINGS[buildingKind] * 6;
        }
    }

    /**
     * True when the last of the four captions is shown.
     */
    public final boolean isLastStage() {
        return stageIndex == 3;
    }

    /**
     * Returns the caption for the current position in the caption order.
     */
    public final String getCurrentCaption() {
        // Entries outside 0..3 yield null.
        return switch (stageOrder[stageIndex]) {
            case 0 -> firstStageCaption;
            case 1 -> secondStageCaption;
            case 2 -> thirdStageCaption;
            case 3 -> fourthStageCaption;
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
            lastBuiltType = 0;

            // Only empty slots (0) are filled; slots that already hold a tile are left as they
            // are.
            switch (cells[cursor[0]][cursor[1]].sides[corner]) {
                case 0:
                    if (mode == 1) {
                        cells[cursor[0]][cursor[1]].sides[corner] = 12;
                        lastBuiltType = 12;
                    } else if (mode == 2) {
                        cells[cursor[0]][cursor[1]].sides[corner] = 13;
                        lastBuiltType = 13;
                    } else {
                        cells[cursor[0]][cursor[1]].sides[corner] = 14;
                        lastBuiltType = 14;
                    }
                    break;
            }

            if (lastBuiltType >= 12 &&
                    lastBuiltType <= 14) {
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
        // Level score and score count together, so 1000 levelScore plus 500 score reaches the 1500 tier.
        int total = levelScore + score;

        // Tiers are checked from the highest down, and at most one tier is granted per call.
        // Setting a high flag also sets every lower flag, so a big jump never leaves gaps below
        // it.
        if (total >= 15000 && gameState.getCounter(22) == 0) {
            // scoreGoalIndex indexes scoreGoalTexts in getScoreGoalText and must stay within 0..3.
            scoreGoalIndex = 3;
            gameState.incrementCounter(22);
            if (gameState.getCounter(21) == 0) gameState.incrementCounter(21);
            if (gameState.getCounter(20) == 0) gameState.incrementCounter(20);
            if (gameState.getCounter(19) == 0) gameState.incrementCounter(19);
        } else if (total >= 8000 && gameState.getCounter(21) == 0) {
            scoreGoalIndex = 2;
            gameState.incrementCounter(21);
            if (gameState.getCounter(20) == 0) gameState.incrementCounter(20);
            if (gameState.getCounter(19) == 0) gameState.incrementCounter(19);
        } else if (total >= 4000 && gameState.getCounter(20) == 0) {
            scoreGoalIndex = 1;
            gameState.incrementCounter(20);
            if (gameState.getCounter(19) == 0) gameState.incrementCounter(19);
        } else if (total >= 1500 && gameState.getCounter(19) == 0) {
            scoreGoalIndex = 0;
            gameState.incrementCounter(19);
        } else {
            // Returns false when no tier was newly reached, including when every reached flag was
            // already set.
            result = false;
        }

        return result;
    }

    // Unlocks the highest reached points flag (15..18) together with all lower ones.
    public final boolean checkPointsUnlocks() {
        boolean result = true;

        // Same top-down scheme as the score check, but driven by extraScore alone and using flags
        // 15..18.
        if (extraScore >= 20000 && gameState.getCounter(18) == 0) {
            // pointsGoalIndex indexes pointsGoalTexts in getPointsGoalText and must stay within 0..3.
            pointsGoalIndex = 3;
            gameState.incrementCounter(18);
            if (gameState.getCounter(17) == 0) gameState.incrementCounter(17);
            if (gameState.getCounter(16) == 0) gameState.incrementCounter(16);
            if (gameState.getCounter(15) == 0) gameState.incrementCounter(15);
        } else if (extraScore >= 10000 && gameState.getCounter(17) == 0) {
            pointsGoalIndex = 2;
            gameState.incrementCounter(17);
            if (gameState.getCounter(16) == 0) gameState.incrementCounter(16);
            if (gameState.getCounter(15) == 0) gameState.incrementCounter(15);
        } else if (extraScore >= 5000 && gameState.getCounter(16) == 0) {
            pointsGoalIndex = 1;
            gameState.incrementCounter(16);
            if (gameState.getCounter(15) == 0) gameState.incrementCounter(15);
        } else if (extraScore >= 2000 && gameState.getCounter(15) == 0) {
            pointsGoalIndex = 0;
            gameState.incrementCounter(15);
        } else {
            result = false;
        }

        return result;
    }

    public final String getScoreGoalText() {
        return scoreGoalTexts[scoreGoalIndex];
    }

    public final String getPointsGoalText() {
        return pointsGoalTexts[pointsGoalIndex];
    }

    public final void resetCountShownTime() {
        countShownTime = 0;
    }

    public final boolean allSidesOpen() {
        return northOpen && eastOpen && southOpen && westOpen;
    }

    public final boolean isFastMode() {
        return fastMode;
    }

    public final void clearLevelAExtended() {
        levelAExtended = false;
    }

    public final int getCaptionBarExtent() {
        return Math.abs(bannerSprite.getOffsetX()) + bannerSprite.getWidth();
    }

    public final int getFirstSlotExtent() {
        return queueSlotX[0] + firstSlotFrameSprite.getHeight();
    }

    public final void refreshBonusGroups() {
        bonusLargeActive = false;
        bonusSmallActive = false;
        bottomLargeActive = false;
        bottomSmallActive = false;

        if (hasNorth || hasEast || hasSouth || hasWest) {
            bonusLargeActive = true;
            // Any direction sets slot 14, and each direction also sets its own slot: north 13,
            // east 11, south 12, west 10. These slots are never cleared here, so they remain set
            // for later calls.
            bonusLargeFlags[14] = 1;

            if (hasNorth) bonusLargeFlags[13] = 1;
            if (hasEast) bonusLargeFlags[11] = 1;
            if (hasSouth) bonusLargeFlags[12] = 1;
            if (hasWest) bonusLargeFlags[10] = 1;
        }

        if (!bonusLargeActive) {
            for (int i = 0; i < bonusLargeFlags.length; i++) {
                if (bonusLargeFlags[i] == 1) {
                    bonusLargeActive = true;
                    break;
                }
            }
        }

        for (int i = 0; i < bonusSmallFlags.length; i++) {
            if (bonusSmallFlags[i] == 1) {
                bonusSmallActive = true;
                break;
            }
        }

        for (int i = 0; i < bottomLargeFlags.length; i++) {
            if (bottomLargeFlags[i] == 1) {
                bottomLargeActive = true;
                break;
            }
        }

        for (int i = 0; i < bottomSmallFlags.length; i++) {
            if (bottomSmallFlags[i] == 1) {
                bottomSmallActive = true;
                break;
            }
        }

        // Only slots equal to 1 with a non-null sprite are played. Each sprite array must be at
        // least as long as its flag array.
        if (bonusLargeActive) {
            for (int i = 0; i < bonusLargeFlags.length; i++) {
                if (bonusLargeFlags[i] == 1 && bonusLargeSprites[i] != null) {
                    bonusLargeSprites[i].play(0, 1, false);
                }
            }
        }

        if (bonusSmallActive) {
            for (int i = 0; i < bonusSmallFlags.length; i++) {
                if (bonusSmallFlags[i] == 1 && bonusSmallSprites[i] != null) {
                    bonusSmallSprites[i].play(0, 1, false);
                }
            }
        }

        if (bottomLargeActive) {
            for (int i = 0; i < bottomLargeFlags.length; i++) {
                if (bottomLargeFlags[i] == 1 && bottomLargeSprites[i] != null) {
                    bottomLargeSprites[i].play(0, 1, false);
                }
            }
        }

        if (bottomSmallActive) {
            for (int i = 0; i < bottomSmallFlags.length; i++) {
                if (bottomSmallFlags[i] == 1 && bottomSmallSprites[i] != null) {
                    bottomSmallSprites[i].play(0, 1, false);
                }
            }
        }

        // elapsed restarts at 0 whenever any sprite group was played. Otherwise it is set to
        // groupPeriod.
        if (bonusLargeActive || bonusSmallActive || bottomLargeActive || bottomSmallActive) {
            elapsed = 0;
        } else {
            elapsed = groupPeriod;
        }
    }
}
