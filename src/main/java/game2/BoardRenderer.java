package game2;

/**
 * This class cannot be subclassed. Its id tables and both fonts are class-wide, while everything
 * else is per instance.
 */
public final class BoardRenderer {
    private static BitmapFont primaryFont;
    private static BitmapFont secondaryFont;
    // Resource id tables
    private static final int[] panelImageIds;
    private static final int[] menuImageIds;
    private static final int[] iconImageIds;
    private static final int[] largeImageIds;
    private static final int[] extraImageIds;
    private static final int[] firstSetImageIds;
    private static final int[] secondSetImageIds;
    private static final int[] thirdSetImageIds;
    private static final int[] fourthSetImageIds;
    private static final int[] fifthSetImageIds;
    private static final int[] sixthSetImageIds;
    private static final int[] seventhSetImageIds;
    private static final int[] eighthSetImageIds;
    private static final int[] ninthSetImageIds;
    private static final int[] cornerImageIds;
    private static final int[] rowImageIds;
    private static final int[] firstGridImageIds;
    private static final int[] secondGridImageIds;
    private static final int[] thirdGridImageIds;
    private static final int[] fourthGridImageIds;
    private static final int[] fifthGridImageIds;
    private static final int[] sixthGridImageIds;
    private static final int[] seventhGridImageIds;
    private static final int[] eighthGridImageIds;
    private static final int[] ninthGridImageIds;
    private static final int[] tenthGridImageIds;
    private static final int[] firstStripImageIds;
    private static final int[] secondStripImageIds;
    private static final int[] thirdStripImageIds;
    private static final int[] fourthStripImageIds;
    private static final int[] fifthStripImageIds;
    private static final int[] sixthStripImageIds;
    private static final int[] singleImageIds;
    private static final int[] slotImageIds;
    private static final int[] symbolImageIds;
    private int selectedIndex;
    private String titleText;
    private String subtitleText;
    private String headerText;
    private String footerText;
    private int itemCount;
    private int[] itemValues;
    private String[] itemLabels;
    private String[] itemDescriptions;
    private int cursorX;
    private int cursorY;
    private boolean cursorVisible;
    private int scrollOffset;
    private int scrollTarget;
    private int scrollSpeed;
    private int visibleRows;
    private int rowHeight;
    private int columnWidth;
    private String messageText;
    private String hintText;
    private String statusText;
    private int messageX;
    private int messageY;
    private int messageWidth;
    private int messageHeight;
    public boolean finished;
    private int frameCounter;
    private GameImage[] menuSprites;
    private GameImage[] iconSprites;
    private int[][] tileLayout;
    private int[][] tileStates;
    private GameImage backgroundImage;
    private GameImage frameImage;
    private GameImage cursorImage;
    private int animationFrame;
    private GameImage[] largeSprites;
    private GameImage arrowLeftImage;
    private GameImage arrowRightImage;
    private int[] columnOffsets;
    private int[] rowOffsets;
    private boolean layoutReady;
    private int[] xPositions;
    private int[] yPositions;
    private int[] frameDelays;
    private GameImage[] extraSprites;
    private GameImage[] firstSetSprites;
    private int blinkTimer;
    private boolean blinkOn;
    private boolean soundEnabled;
    private boolean vibrationEnabled;
    private boolean paused;
    private int pauseTimer;
    private int fadeLevel;
    private boolean fading;
    private GameImage fadeImage;
    private int screenWidth;
    private int screenHeight;
    private int centerX;
    private int centerY;
    private int offsetX;
    private int offsetY;
    private boolean dragging;
    private int dragStartX;
    private int dragStartY;
    private boolean pointerPressed;
    private int pointerX;
    private GameImage[] panelSprites;
    public boolean visible;
    private GameImage[] fourthGridSprites;
    private GameImage[] fifthGridSprites;
    private GameImage[] sixthGridSprites;
    private GameImage[] seventhGridSprites;
    private GameImage[] eighthGridSprites;
    private GameImage[] ninthGridSprites;
    private GameImage[] tenthGridSprites;
    private GameImage[] firstStripSprites;
    private GameImage[] secondStripSprites;
    private GameImage[] thirdStripSprites;
    private GameImage[] fourthStripSprites;
    private GameImage[] fifthStripSprites;
    private GameImage[] secondSetSprites;
    private GameImage[] thirdSetSprites;
    private GameImage[] fourthSetSprites;
    private GameImage[] fifthSetSprites;
    private GameImage[] sixthSetSprites;
    private GameImage[] seventhSetSprites;
    private GameImage[] eighthSetSprites;
    private GameImage[] ninthSetSprites;
    private GameImage[] cornerSprites;
    private GameImage[] rowSprites;
    private GameImage[] overlaySprites;
    private GameImage[] firstGridSprites;
    private GameImage[] secondGridSprites;
    private GameImage[] thirdGridSprites;
    public boolean active;
    private boolean[][] cellFlags;
    private int[][] cellValues;
    private StringBuffer textBuffer;
    private int textLength;
    private int textIndex;
    private boolean textComplete;
    private int[] lineStarts;
    private int[] lineEnds;
    private int[] lineWidths;
    private int[] lineColors;
    private int[] particleX;
    private int[] particleY;
    private int[] particleSpeedX;
    private int[] particleSpeedY;
    private int[] particleLife;
    private int[] particleType;
    private int particleCount;
    private int shakeTimer;
    private int shakeX;
    private int shakeY;
    private int flashTimer;
    private int flashColor;
    private int[] starX;
    private int[] starY;
    private Cell[][] upperCells;
    private Cell[][] lowerCells;
    private int level;
    private int stage;
    private boolean levelLoaded;
    private boolean stageCleared;
    private boolean gameOver;
    private boolean showHelp;
    private boolean showScore;
    private boolean showTimer;
    private boolean showLives;
    private boolean bonusActive;
    private boolean comboActive;
    private boolean warningActive;
    private GameImage[] digitSprites;
    private GameImage heartImage;
    private GameImage starImage;
    private GameImage[] buttonSprites;
    private GameImage okButtonImage;
    private GameImage backButtonImage;
    private boolean buttonsVisible;
    private int buttonIndex;
    private int buttonX;
    private int buttonY;
    private boolean okPressed;
    private boolean backPressed;
    private int[] scoreDigits;
    private Cell[][] boardCells;
    private int bonusTimer;
    private int bonusValue;
    private int comboCount;
    private int comboTimer;
    private int comboMultiplier;
    private boolean hintShown;
    private boolean hintPending;
    private boolean tutorialActive;
    private boolean tutorialDone;
    private GameImage hintImage;
    private GameImage tutorialImage;
    private GameImage pointerImage;
    private GameImage lockImage;
    private GameImage unlockImage;
    private GameImage medalImage;
    private GameImage trophyImage;
    private int tutorialStep;
    private int tutorialTimer;
    private int pointerTargetX;
    private int pointerTargetY;
    private int medalCount;
    private int trophyCount;
    private int unlockedCount;
    private Cell[][] previewCells;
    private Cell[][] savedCells;
    private int score;
    private int highScore;
    private int lives;
    private int timeLeft;
    private GameImage[] slotSprites;
    private int slotIndex;
    private GameImage[] symbolSprites;
    private int[] symbolValues;
    private int moveCount;
    private int moveLimit;
    private int targetScore;
    private int bronzeScore;
    private int silverScore;
    private int goldScore;
    private boolean newHighScore;
    private boolean scoreSaved;
    private boolean resultShown;
    private boolean resultAccepted;
    private int resultTimer;
    private int resultStep;
    private int displayedScore;
    private int displayedBonus;
    private int countUpSpeed;
    private int resultX;
    private int resultY;
    private int resultPage;
    private GameImage resultImage;
    private int popupTimer;
    private int popupX;
    private int popupY;
    private boolean popupVisible;
    private boolean popupClosing;
    private String[] popupLines;
    private boolean confirmVisible;
    private boolean confirmChoice;
    private boolean confirmResult;
    private int confirmTimer;
    private boolean exitRequested;
    private String playerName;
    private String levelName;
    private String scoreLabel;
    private String timeLabel;
    private String livesLabel;
    private int labelX;
    private int labelY;
    private int labelSpacing;
    private int labelColor;
    private boolean labelsVisible;
    private String okLabel;
    private String backLabel;
    private String pauseLabel;
    private String resumeLabel;
    private String retryLabel;
    private String menuLabel;
    private String nextLabel;
    private int menuSelection;
    private int[] menuItemIds;
    private boolean menuOpen;
    /**
     * These initial values are assigned before the constructor body runs, and the constructor
     * leaves them unchanged.
     */
    private int maxVisibleItems = 8;
    private int fadeDuration = 250;
    private int buttonWidth = 62;
    private int buttonHeight = 37;
    /**
     * This starts at -1, unlike the other numeric settings here, which all start positive.
     */
    private int pendingLevel = -1;
    private int bonusDuration = 500;
    private int resultPanelWidth = 210;
    private int popupSpeed = 5;
    private int goldStarCount = 3;
    private int silverStarCount = 2;
    private int bronzeStarCount = 1;
    private int resultDelay = 650;
    private Game game;
    private String separator;

    static {
        int[] emptySlots = {-1, -1, -1, -1};
        // There are 15 entries here. Index 14 is the one id outside the 1313xx/1314xx sequence the
        // rest follow.
        panelImageIds = new int[]{131399, 131395, 131398, 131401, 131396, 131402, 131400, 131397, 131406, 131403, 131404, 131405,
                131407, 131408, 131179};
        menuImageIds = new int[]{131373, 131370, 131362, 131374, 131372, 131368, 131366, 131367, 131365, 131363, 131369, 131371};
        iconImageIds = new int[]{131182, 131175, 131174, 131180, 131186, 131189, 131184, 131196};
        // There are 30 entries here, in two runs: indices 0 to 14 and indices 15 to 29.
        largeImageIds = new int[]{131147, 131146, 131145, 131148, 131130, 131118, 131129, 131121, 131131, 131115, 131120, 131137,
                131127, 131114, 131126, 131423, 131432, 131428, 131427, 131425, 131429, 131437, 131436, 131424, 131434,
                131431, 131433, 131435, 131426, 131430};
        extraImageIds = new int[]{131156, 131149, 131708, 131197, 131183, 131364};
        // Each of the nine set tables holds 16 entries, so an index from 0 to 15 is in range for
        // all of them. Only the first and fourth end in a real id. The other seven have -1 at
        // index 15, so a lookup at that index has to check for -1 before using the value.
        firstSetImageIds = new int[]{131123, 131125, 131124, 131134, 131141, 131144, 131143, 131122, 131132, 131140, 131117, 131142,
                131119, 131116, 131136, 196627};
        secondSetImageIds = new int[]{131302, 131300, 131318, 131306, 131304, 131316, 131312, 131314, 131317, 131301, 131303, 131305,
                131309, 131308, 131311, -1};
        thirdSetImageIds = new int[]{131333, 131356, 131331, 131320, 131328, 131334, 131323, 131324, 131322, 131330, 131325, 131321,
                131329, 131327, 131358, -1};
        fourthSetImageIds = new int[]{131579, 131554, 131529, 131558, 131574, 131588, 131555, 131551, 131610, 131592, 131543, 131605,
                131562, 131549, 131581, 196628};
        fifthSetImageIds = new int[]{131553, 131589, 131625, 131575, 131546, 131615, 131598, 131582, 131530, 131608, 131570, 131545,
                131618, 131568, 131594, -1};
        sixthSetImageIds = new int[]{131637, 131687, 131667, 131648, 131656, 131697, 131653, 131676, 131690, 131700, 131646, 131694,
                131642, 131693, 131670, -1};
        seventhSetImageIds = new int[]{131688, 131677, 131681, 131669, 131680, 131665, 131691, 131666, 131668, 131686, 131674, 131685,
                131672, 131663, 131701, -1};
        eighthSetImageIds = new int[]{131522, 131590, 131596, 131587, 131539, 131586, 131606, 131576, 131540, 131614, 131537, 131526,
                131616, 131557, 131535, -1};
        ninthSetImageIds = new int[]{131698, 131664, 131695, 131678, 131671, 131689, 131696, 131675, 131683, 131684, 131699, 131673,
                131679, 131692, 131682, -1};
        cornerImageIds = new int[]{131307, 131310, 131315, 131313};
        // Indices 4, 5 and 6 hold the same ids as index 2 of the first, second and third strip
        // tables (131192, 131195, 131169). Editing one of these without the other makes the two
        // tables disagree.
        rowImageIds = new int[]{131139, 131161, 131705, 131710, 131192, 131195, 131169, 131173, 131162, 131176, 131190, 131187};
        // Every grid table holds 9 entries. In the first, fifth and sixth tables, indices 2, 5 and
        // 8 are -1, which is the third entry of each group of three. The other seven grid tables
        // have an id at every index.
        firstGridImageIds = new int[]{131380, 131383, -1, 131385, 131382, -1, 131381, 131384, -1};
        secondGridImageIds = new int[]{131167, 131155, 131158, 131160, 131153, 131172, 131178, 131181, 131163};
        thirdGridImageIds = new int[]{131393, 131387, 131388, 131392, 131386, 131391, 131394, 131390, 131389};
        fourthGridImageIds = new int[]{131350, 131354, 131349, 131352, 131348, 131355, 131353, 131347, 131351};
        fifthGridImageIds = new int[]{131451, 131478, -1, 131440, 131456, -1, 131467, 131479, -1};
        sixthGridImageIds = new int[]{131457, 131454, -1, 131450, 131482, -1, 131476, 131448, -1};
        seventhGridImageIds = new int[]{131439, 131477, 131453, 131465, 131459, 131461, 131470, 131484, 131483};
        eighthGridImageIds = new int[]{131463, 131471, 131444, 131441, 131455, 131468, 131481, 131443, 131464};
        ninthGridImageIds = new int[]{131474, 131446, 131447, 131445, 131442, 131473, 131485, 131469, 131472};
        tenthGridImageIds = new int[]{131475, 131452, 131449, 131462, 131460, 131458, 131466, 131480, 131438};
        // Each of the six strip tables has 7 entries. The fourth, fifth and sixth tables repeat
        // the first, second and third entry for entry, except at index 2. A change to any other
        // shared id therefore has to be made in both copies.
        firstStripImageIds = new int[]{131113, 131326, 131192, 131344, 131340, 131339, 131338};
        secondStripImageIds = new int[]{131138, 131332, 131195, 131343, 131345, 131336, 131342};
        thirdStripImageIds = new int[]{131135, 131319, 131169, 131341, 131346, 131335, 131337};
        fourthStripImageIds = new int[]{131113, 131326, 131493, 131344, 131340, 131339, 131338};
        fifthStripImageIds = new int[]{131138, 131332, 131497, 131343, 131345, 131336, 131342};
        sixthStripImageIds = new int[]{131135, 131319, 131490, 131341, 131346, 131335, 131337};
        singleImageIds = new int[]{131357};
        // Only indices 0, 3 and 4 carry ids. Indices 1 and 2 are -1, so code indexing this table
        // must test the value before using it.
        slotImageIds = new int[]{131487, -1, -1, 131511, 131513};
        // This table has 16 entries, the same length as each set table.
        symbolImageIds = new int[]{131417, 131263, 131415, 131413, 131421, 131419, 131422, 131416, 131418, 131410, 131409, 131420,
                131264, 131262, 131297, 131298};
    }

    /**
     * Only the game reference is stored per instance. The constructor loads no images and fills
     * none of the sprite arrays, so those fields are still null when it returns.
     */
    public BoardRenderer(Game game, BitmapFont primaryFont, BitmapFont secondaryFont) {
        this.game = game;
        // The fonts are static, so this assignment replaces them for every BoardRenderer already
        // created. The most recently constructed renderer decides which fonts all instances use.
        BoardRenderer.primaryFont = primaryFont;
        BoardRenderer.secondaryFont = secondaryFont;
        // Every instance gets a single space as its separator. It is set here rather than at the
        // declaration, but the result is the same.
        separator = " ";
    }
}
