/*
 * Runs the screen flow of a game with three modes as a numbered state machine. Mode 0 is a board
 * game handled through BoardRenderer that hands over to a RhythmGame mini-game in states 42 to 44,
 * while modes 1 and 2 run the RhythmGame directly from states 1 and 3. Callers must run the load
 * steps first (getBoardLoadSteps then loadBoardStep, getPlayLoadSteps then loadPlayStep), because
 * loadPlayStep creates the RhythmGame and the HUD sprites that drawing and updating use.
 * handleKeyEvent and handlePointerEvent only record input or pass it to an open popup; update
 * consumes it, ticks the game and board, animates popups and moves between states, and drawMenu
 * paints from the same state, popup and origin fields. The counters array holds show-once markers
 * for intro and hint popups and is saved and restored along with the board state.
 */
package game2;

import platform.ui.graphics.Graphics;

/**
 * Each instance owns its popups, sprites and state, but mode, subMode, overlay and both fonts are
 * static, so they are shared by every instance and each constructor call replaces the fonts for
 * all of them.
 */
public final class GameMenu
{
    /**
     * Sprite ids for the popup frame, indexed as drawPanel uses them: 0 top edge, 1 bottom edge, 2
     * left edge, 3 right edge, 4 top-left corner, 5 top-right, 6 bottom-left and 7 bottom-right.
     */
    private static final int[] frameTileIds = new int[] {
        131509,
        131504,
        131503,
        131502,
        131506,
        131505,
        131507,
        131508 };

    /**
     * Set in state 31 once logic reports it is at or below half; while set, each logic step calls
     * closePopupAfterWait, which disposes menuPopup and clears the flag.
     */
    private boolean popupCloseWaiting;
    /**
     * While true, drawMenu shows only the panel frame and not popup content, and a logic step
     * calls finishTransition instead of acting further; finishTransition clears it.
     */
    private boolean finishing;
    /**
     * Set only when state 25 ends a round, so that finishTransition disposes subPopup as well as
     * menuPopup.
     */
    private boolean closeBothPopups;
    /**
     * Set when the mode 1 or 2 result popup is confirmed with command 23; finishTransition then
     * restarts the view and requeues the mode's starting state.
     */
    private boolean restartAfterClose;
    /**
     * Target state that finishTransition copies into pendingState.
     */
    private int nextState;
    /**
     * Value finishTransition returns through update: 2 after the mode 1 or 2 result popup is
     * confirmed with command 13, 3 after the mode 0 result popup. clearFlags sets it back to 0
     * when a popup is built.
     */
    private int resultCode;

    /**
     * 0 for the board game, 1 and 2 for the two direct RhythmGame modes; read by drawing, soft
     * keys, loading and update alike.
     */
    private static int mode = 0;
    /**
     * Chooses the gauge segment sprite in loadPlayStep and is passed to RhythmGame.start; update
     * sets it from logic before handing the board over to the mini-game.
     */
    private static int subMode = 0;

    /**
     * Top-left corner of the popup that was laid out last; drawPanel centres the frame on it and
     * paintAt draws content there.
     */
    private int originX;
    private int originY;
    /**
     * Open progress shared by menuPopup and subPopup, from 0 to 333; popup keys, soft-key tables
     * and content are live only at 333.
     */
    private int popupOpenTime;
    /**
     * Set by restartView, resetLayout and requestReset; the next update that applies no state
     * change refreshes the soft keys and clears it.
     */
    private boolean softKeysStale;

    /**
     * Static animation drawn at the screen centre by drawOverlay; it exists only after
     * createOverlay and advances only through advanceOverlay.
     */
    private static Animation2 overlay;
    /**
     * The text fields are read from GameScreen2 strings in loadBoardStep (board texts) or
     * loadPlayStep (result texts) and set back to null by clearLabels, release or dispose, so each
     * is null until its load step has run.
     */
    private String levelCompleteText;
    private String resultScoreLabel;
    private String heightLabel;
    private String targetLabel;
    private String notCompleteText;
    private String newBoardText;
    private String useLotQuestion;
    private String buildHereQuestion;
    private String totalsTitle;
    private String scoreLabel;
    private String timeLabel;
    private String continueLabel;
    private String endlessIntroText;
    private String timeAttackIntroText;
    /**
     * True from entering state 24 until entering state 7; it decides whether state 27 draws
     * logic.paint and whether 27 moves on to 29 or 30 instead of back to 14.
     */
    public boolean keyLocked;
    /**
     * 23 values written by saveState and read by restoreState. Indices 7 and 11 to 14 are compared
     * with 0 here to decide whether an intro popup or its text is needed, and confirming the
     * popups raises indices 7 to 14.
     */
    private int[] counters;
    /**
     * Created by the last loadPlayStep step and set to null by release or dispose; every HUD,
     * play-state and result path dereferences it.
     */
    private RhythmGame stackingGame;
    /**
     * Becomes true when the last loadBoardStep step runs; clearLabels and clearBoardLoaded clear
     * it.
     */
    private boolean boardLoaded;
    /**
     * Icon page counts from IconCache.pageCount, stored by getBoardLoadSteps and getPlayLoadSteps;
     * the step numbers of loadBoardStep and loadPlayStep are offset by them.
     */
    private int boardPageCount;
    private int playPageCount;
    /**
     * HUD sprites fetched from IconCache in the last loadPlayStep step. Only one of gaugeSegment
     * and gaugeFrame is fetched, chosen by mode.
     */
    private Animation2 gaugeTop;
    private Animation2 gaugeMiddle;
    private Animation2 gaugeBottom;
    private Animation2 gaugeFrame;
    private Animation2 gaugeSegment;
    private Animation2 topBarSprite;
    private Animation2 bottomBarSprite;
    private Animation2 counterSprite;
    private Animation2 timerSprite;
    /**
     * Popup frame sprites loaded in the constructor; clearFlags restarts them, advancePanelSprites
     * animates them and endPanelAnimation jumps them to their end.
     */
    private Animation2 panelBackground;
    private Animation2[] frameTiles;
    private Animation2 bannerSprite;
    /**
     * Cleared each time update applies a state change; only the entries for popup states 5, 19,
     * 20, 32 to 34, 38 to 41 and 45 to 47 set it again.
     */
    private boolean showBanner;
    private static BitmapFont smallFont;
    private static BitmapFont largeFont;
    /**
     * Board state, board drawing and board animation; most board rules are reached through its
     * methods.
     */
    private BoardRenderer logic;
    private GameScreen screen;
    /**
     * A pointer press recorded by handlePointerEvent and consumed by update, which turns it into a
     * jump or a board touch.
     */
    private boolean pointerPressed;
    private int pointerX;
    private int pointerY;
    /**
     * Set by requestReset so that the next update clears all input once more before doing anything
     * else.
     */
    private boolean pendingInit;
    /**
     * Bitmask of direction and fire presses waiting for update: 1 left, 2 right, 4 up, 8 down,
     * 0x10 fire.
     */
    private int heldKeys;
    /**
     * Each flag is set with its bit on a press and cleared with it when update consumes the press.
     * A release clears the bit only when the flag is already false, so a press released before
     * update runs still acts once.
     */
    private boolean upPressed;
    private boolean downPressed;
    private boolean leftPressed;
    private boolean rightPressed;
    private boolean firePressed;
    /**
     * When set, update runs whatever command the left soft key holds as the action, taking
     * priority over pendingKey.
     */
    private boolean leftSoftKeyQueued;
    /**
     * Command code from a type 3 key event, or -1 for none; update reads it as an action and
     * resetInput clears it.
     */
    private int pendingKey = -1;

    /**
     * Current state number. pendingState holds the next state, with 0 meaning none queued, and
     * returnState records where a detour such as popup 19 or 20, state 18 or the mini-game should
     * lead back to.
     */
    private int state;
    private int pendingState;
    private int returnState;

    /**
     * Time spent in state 43; at 2000 or more update leaves for the next state.
     */
    private int idleTime;
    /**
     * Elapsed time not yet spent on logic; once it reaches 16 it is used as one step, capped at
     * 333.
     */
    private int stepAccum;
    /**
     * Set when fire or a touch acts in state 7; after the next logic.update it selects at most one
     * of the hint popups 39, 40 or 41.
     */
    private boolean lotCheckPending;
    /**
     * Set when the intro is finished or state 25 is confirmed, cleared by requestReset and
     * cancelPendingSave; entering state 7 turns it into GameScreen.saveRequested.
     */
    private boolean pendingSave;
    /**
     * menuPopup holds single popups and, in state 24, the board overlay; subPopup holds the totals
     * popup. While subPopup exists menuPopup is neither drawn nor animated.
     */
    private MenuNode menuPopup;
    private MenuNode subPopup;
    /**
     * Result of the one-time fit check in loadBoardStep. When true the totals popup has 6 rows and
     * drawMenu draws the score and time lines itself; when false it has 7 rows carrying them as
     * items.
     */
    private boolean compactTotals;

    /**
     * Makes the fit check run only on the first board load of this instance.
     */
    private boolean fitCheckPending;    
    /**
     * Scratch buffer for number text; every use deletes its contents afterwards, so rows filled
     * from it while empty serve as spacer rows.
     */
    private StringBuffer textBuffer;
    private String zeroText;
    private String plusSign;
    /**
     * Per-row font styles for each popup layout; each array has one entry per row of the popup it
     * is assigned to.
     */
    private int[] heightTargetFontStyles;
    private int[] heightScoreTargetFontStyles;
    private int[] singleRowFontStyles;
    private int[] levelCompleteFontStyles;
    private int[] totalsFontStyles;
    
    public GameMenu(GameScreen screen, BitmapFont smallFont, BitmapFont largeFont)
    {
        this.screen = screen;
        
        // These fields are static, so assigning them here changes the fonts for every GameMenu.
        this.smallFont = smallFont;
        this.largeFont = largeFont;
        
        textBuffer = new StringBuffer(5);
        zeroText = "0";
        plusSign = "+";
        // Allocates the 23 counters; restoreState may overwrite them later.
        initCounters();
        
        // BoardRenderer receives this instance, so board code can call back into the menu.
        logic = new BoardRenderer(this, smallFont, largeFont);
        
        panelBackground = new Animation2(SpriteCache.loadSprite(131489, true));
        
        frameTiles = new Animation2[frameTileIds.length];
        
        // Loads the frame tile sprites in frameTileIds order so that frameTiles keeps the index
        // layout drawPanel relies on.
        for(int index = 0; index < frameTileIds.length; ++index)
            frameTiles[index] = new Animation2(SpriteCache.load(frameTileIds[index]));
        
        bannerSprite = new Animation2(SpriteCache.loadSprite(131737, true));
        showBanner = false;
        
        heightTargetFontStyles = new int[] { 1, 3, 1, 3 };
        heightScoreTargetFontStyles = new int[] { 1, 3, 1, 3, 1, 3 };
        // Makes the first loadBoardStep strings step run the totals fit check.
        fitCheckPending = true;
        singleRowFontStyles = new int[] { 3 };
        levelCompleteFontStyles = new int[] { 1, 3, 1, 3 };
        totalsFontStyles = new int[] { 1, 3, 3, 3, 3, 3, 3 };
    }

    /**
     * Allocates the array only on the first call, so later calls from restoreState keep the
     * existing array before filling it.
     */
    private void initCounters()
    {
        int count;
        
        if(counters == null)
        {
            counters = new int[23];
    
            for(count = 0; count < 23; ++count)
                counters[count] = 0;
        }
    }
    
    /**
     * Draws the left gauge. For a difficulty it stacks bottom, middle and top pieces upward, then
     * the filled segments from the bottom. The first segment uses frame 0, the one at length minus
     * 1 frame 2, and the others frame 1. Difficulty -1 draws only the fixed frame. The counter
     * sprite and its text follow.
     */
    private void drawGauge(Graphics g, int difficulty, int filled)
    {        
        int screenHeight = GameScreen2.getPlayHeight();
        
        if(difficulty != -1)
        {
            gaugeBottom.render(g, 0, screenHeight);
            // top starts at the upper edge of the bottom piece and climbs by one middle piece
            // height per iteration.
            int top = screenHeight - gaugeBottom.getOffsetY();

            // The number of middle pieces is SPACINGS[difficulty] / 5 - 1; for a spacing of 20
            // that is 3 pieces, and a spacing below 10 draws none.
            for(int count = LayoutTables.SPACINGS[difficulty] / 5 - 1; count > 0; --count)
            {
                gaugeMiddle.render(g, 0, top);
                top -= gaugeMiddle.getHeight();
            }

            gaugeTop.render(g, 0, top);
            // Segments start at the bottom piece's frame 0 y below the play height and stack
            // upward by the segment height of frame 0.
            int segmentY = gaugeBottom.getFrame(0).y + screenHeight;
            int segmentHeight = gaugeSegment.getFrame(0).height;
            
            for(int index = 0; index < filled; ++index)
            {
                if(index == 0)
                    gaugeSegment.restart(0);
                else if(index == LayoutTables.SPACINGS[difficulty] - 1)
                    gaugeSegment.restart(2);
                else
                    gaugeSegment.restart(1);

                gaugeSegment.render(g, 0, segmentY);
                segmentY -= segmentHeight;
            }
        }
        else
        {
            gaugeFrame.render(g, 0, screenHeight);
        }

        int textX;
        int textY;

        // Modes 1 and 2 place the text beside frame 0 of the counter sprite, other modes beside
        // frame 1. textY centres the font in that frame: rect.y 10, rect.height 20 and font height
        // 12 give screenHeight + 10 + 10 - 6.
        if(mode != 1 && mode != 2)
        {
            Point rect = counterSprite.getFrame(1);
            textX = rect.x + rect.width;
            textY = screenHeight + rect.y + (rect.height >> 1) - (smallFont.getHeight() >> 1);
        }
        else
        {
            Point rect = counterSprite.getFrame(0);
            textX = rect.x + rect.width;
            textY = screenHeight + rect.y + (rect.height >> 1) - (smallFont.getHeight() >> 1);
        }

        counterSprite.render(g, 0, screenHeight);
        // The step text comes from stackingGame, so this needs the game created by loadPlayStep.
        smallFont.drawString(g, stackingGame.getStepText(), textX, textY, 24);
    }

    /**
     * Draws a popup panel drawWidth by drawHeight, centred in the width by height box at originX,
     * originY. The background is tiled from panelBackground, then the four edges and four corners
     * come from frameTiles. The caller's clip is saved and restored around each pass.
     */
    private void drawPanel(Graphics g, int width, int height, int drawWidth, int drawHeight)
    {
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // Centring example: originX 12, width 216 and drawWidth 72 give left 12 + 108 - 36 = 84,
        // so a partly open panel grows from the centre of its final box.
        int left = originX + (width >> 1) - (drawWidth >> 1);
        int top = originY + (height >> 1) - (drawHeight >> 1);

        // Clip to the panel box so the last background tiles, which can overhang the right and
        // bottom edges, are cut off.
        g.setClip(left, top, drawWidth, drawHeight);
        
        if(panelBackground != null)
        {
            int tileWidth = panelBackground.getWidth();
            int tileHeight = panelBackground.getHeight();
            
            if(tileWidth > 0 && tileHeight > 0)
            {
                for(int y = top; y < top + drawHeight; y += tileHeight)
                    for(int x = left; x < left + drawWidth; x += tileWidth)
                        panelBackground.drawAt(x, y);
            }
        }
        else
        {
            // Without a background sprite a gradient bar is painted instead, 24 wider on each side
            // than the final box and not scaled by the opening size.
            MenuNode.paintGradientBar(g, originX - 24, originY, width + 48, height, 11781073, 13689327, 1);
        }

        // The clip is restored before each edge so that every edge can set its own strip.
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        boolean drewTop = false;
        boolean drewBottom = false;
        boolean drewLeft = false;
        boolean drewRight = false;
        int cornerWidth = frameTiles[4].getWidth();
        int cornerHeight = frameTiles[4].getHeight();
        int topWidth = frameTiles[0].getWidth();
        int topHeight = frameTiles[0].getHeight();

        // The top edge strip starts past the corner width minus its x offset and is that much
        // shorter at both ends, so edge tiles do not paint under the corners.
        g.setClip(cornerWidth - frameTiles[4].getOffsetX() + left, top - frameTiles[0].getOffsetY(), drawWidth - (cornerWidth - frameTiles[4].getOffsetX()) * 2, topHeight);

        // With drawWidth 0 the loop body never runs, which leaves drewTop false.
        for(int x = 0; x < drawWidth; x += topWidth)
        {
            drewTop = true;
            frameTiles[0].drawAt(left + x, top);
        }

        int rightWidth = frameTiles[3].getWidth();
        int rightHeight = frameTiles[3].getHeight();

        // The right edge strip runs between the top-right corner height and the matching amount at
        // the bottom.
        g.setClip(left + drawWidth - frameTiles[3].getOffsetX(), cornerHeight - frameTiles[5].getOffsetY() + top, rightWidth, drawHeight - (cornerHeight - frameTiles[5].getOffsetY()) * 2);

        for(int y = 0; y < drawHeight; y += rightHeight)
        {
            drewRight = true;
            frameTiles[3].drawAt(left + drawWidth, top + y);
        }

        int bottomCornerWidth = frameTiles[7].getWidth();
        int bottomWidth = frameTiles[1].getWidth();
        int bottomHeight = frameTiles[1].getHeight();

        // The bottom edge strip is trimmed at both ends in the same way as the top edge.
        g.setClip(bottomCornerWidth - frameTiles[4].getOffsetX() + left, top + drawHeight, drawWidth - (bottomCornerWidth - frameTiles[4].getOffsetX()) * 2, bottomHeight);

        for(int x = 0; x < drawWidth; x += bottomWidth)
        {
            drewBottom = true;
            frameTiles[1].render(g, left + x, top + drawHeight);
        }

        int leftCornerHeight = frameTiles[4].getHeight();
        int leftWidth = frameTiles[2].getWidth();
        int leftHeight = frameTiles[2].getHeight();

        // The left edge strip runs between the corner heights, measured from the top-left corner.
        g.setClip(left - frameTiles[2].getOffsetX(), leftCornerHeight - frameTiles[4].getOffsetY() + top, leftWidth, drawHeight - (leftCornerHeight - frameTiles[4].getOffsetY()) * 2);

        for(int y = 0; y < drawHeight; y += leftHeight)
        {
            drewLeft = true;
            frameTiles[2].drawAt(left, top + y);
        }

        // Restoring the clip lets the corners draw in full outside the edge strips.
        g.setClip(clipX, clipY, clipWidth, clipHeight);

        // Corners are drawn only if an edge loop ran, that is when drawWidth or drawHeight is
        // above 0. At popupOpenTime 0 a menuPopup shows no frame.
        if(drewTop || drewBottom || drewLeft || drewRight)
        {
            frameTiles[4].drawAt(left, top);
            frameTiles[5].drawAt(left + drawWidth, top);
            frameTiles[7].drawAt(left + drawWidth, top + drawHeight);
            frameTiles[6].drawAt(left, top + drawHeight);
        }
    }

    /**
     * Builds a one-row text popup and sets its size and origin for the current state. Height is
     * the popup's preferred height for the width, capped at what fits. With showBanner the popup
     * sits below the banner sprite; otherwise it is centred in its area.
     */
    private void buildPopup(String text)
    {
        // Any earlier menuPopup is disposed and the close flags and frame animations are reset
        // before the new popup starts opening from 0.
        disposePopup();
        clearFlags();
        popupOpenTime = 0;
        menuPopup = new MenuNode();
        // A single row holding the text.
        menuPopup.setup(1, 1, 3);
        menuPopup.setStyle(2);
        menuPopup.setItemIcon(0, 1, text, null, 0);
        int screenWidth = GameScreen2.getWidth();
        int areaHeight = GameScreen2.getPlayHeight() - GameScreen2.getBarHeight();
        int leftInset = frameTiles[2].getOffsetX();
        int topInset = frameTiles[0].getOffsetY();
        // Popups are 9/10 of the screen wide; without the banner sprite the height limit is 8/10
        // of the area above the bar, so an area of 300 gives 240.
        int popupWidth = GameScreen2.getWidth() * 9 / 10;
        int defaultHeight = (areaHeight << 3) / 10;
        // With the banner sprite, its space above is removed instead. Both cases then lose the top
        // frame inset.
        int maxHeight = (showBanner ? areaHeight - getBannerHeight() : defaultHeight) - topInset;
        
        // The default origin centres the popup horizontally; the narrower layouts below replace
        // it.
        originX = (screenWidth >> 1) - (popupWidth >> 1);
        
        // Intro page 0 keeps clear the height logic reports for its left panel, and with the
        // banner sprite one more top inset.
        if(state == 38 && logic.getIntroPage() == 0)
        {
            int distance = logic.getLeftPanelExtent();
            int available = maxHeight - distance;
            
            if(showBanner)
                available -= topInset;
            
            int fitHeight = menuPopup.getHeightFor(popupWidth, available);
            
            if(fitHeight > available)
                fitHeight = available;
            
            menuPopup.layout(popupWidth, fitHeight, false);
            
            if(showBanner)
            {
                int bannerHeight = getBannerHeight();
                
                // A popup that fills all space is pinned just under the banner sprite; otherwise
                // the slack is split evenly. Example: available 200, fitHeight 120, banner 30,
                // distance 40 gives 40 + 30 + 40 = 110.
                if(fitHeight == available)
                    originY = distance + bannerHeight + topInset;
                else
                    originY = (available - fitHeight >> 1) + (bannerHeight + distance);
            }
            else
                originY = (GameScreen2.getPlayHeight() >> 1) - (fitHeight >> 1);
        }
        else if(state == 38 && logic.getIntroPage() == 2)
        {
            int distance = logic.getCaptionBarExtent();
            
            if(showBanner)
                maxHeight -= 5;
            else
                maxHeight = areaHeight - GameScreen2.getBarHeight() - distance - topInset;
            
            int fitHeight = menuPopup.getHeightFor(popupWidth, maxHeight);
            
            if(fitHeight > maxHeight)
                fitHeight = maxHeight;
            
            menuPopup.layout(popupWidth, fitHeight, false);
            
            if(showBanner)
            {
                int bannerHeight = getBannerHeight();
                
                if(fitHeight == maxHeight)
                    originY = bannerHeight + 5;
                else
                    originY = (maxHeight - fitHeight >> 1) + (bannerHeight + 5);
            }
            else if(fitHeight == maxHeight)
                originY = distance + topInset;
            else
                originY = (maxHeight - fitHeight >> 1) + distance;
        }
        else if(state == 38 && logic.getIntroPage() == 3)
        {
            if(showBanner)
                maxHeight -= 5;
            
            int narrowWidth = GameScreen2.getWidth() - logic.getFirstSlotExtent() - 4;
            int fitHeight = menuPopup.getHeightFor(narrowWidth, maxHeight);
            
            if(fitHeight > maxHeight)
                fitHeight = maxHeight;
            
            menuPopup.layout(narrowWidth, fitHeight, false);
            originX = GameScreen2.getWidth() - 2 - narrowWidth;
            originX -= leftInset;
            
            if(showBanner)
            {
                int bannerHeight = getBannerHeight();
                
                if(fitHeight == maxHeight)
                    originY = bannerHeight + 5;
                else
                    originY = (maxHeight - fitHeight >> 1) + (bannerHeight + 5);
            }
            else
                originY = (GameScreen2.getPlayHeight() >> 1) - (fitHeight >> 1);
        }
        else if(state == 45 && logic.getStageIndex() == 0)
        {
            int headerHeight = stackingGame.getIconHeight();
            int available;
            
            if(showBanner)
                available = maxHeight - headerHeight;
            else
                available = areaHeight - (headerHeight << 1);
            
            int fitHeight = menuPopup.getHeightFor(popupWidth, available);
            
            if(fitHeight > available)
                fitHeight = available;
            
            menuPopup.layout(popupWidth, fitHeight, false);
            
            if(showBanner)
            {
                int bannerHeight = getBannerHeight();
                
                if(fitHeight == available)
                    originY = headerHeight + bannerHeight;
                else
                    originY = (available - fitHeight >> 1) + (bannerHeight + headerHeight);
            }
            else if(fitHeight == available)
                originY = headerHeight << 1;
            else
                originY = (available - fitHeight >> 1) + (headerHeight << 1);
        }
        else if(state == 45 && logic.getStageIndex() == 1)
        {
            if(showBanner)
                maxHeight -= 5;
            
            int narrowWidth = popupWidth - gaugeSegment.getWidth();
            int fitHeight = menuPopup.getHeightFor(narrowWidth, maxHeight);
            
            if(fitHeight > maxHeight)
                fitHeight = maxHeight;
            
            menuPopup.layout(narrowWidth, fitHeight, false);
            originX = (screenWidth >> 1) - (narrowWidth >> 1) + gaugeSegment.getWidth();
            
            if(showBanner)
            {
                int bannerHeight = getBannerHeight();
                
                if(fitHeight == maxHeight)
                    originY = bannerHeight + 5;
                else
                    originY = (maxHeight - fitHeight >> 1) + (bannerHeight + 5);
            }
            else
                originY = (GameScreen2.getPlayHeight() >> 1) - (fitHeight >> 1);
        }
        else if(state == 46)
        {
            // The space between the bottom of the top bar and the top of the bottom bar; without
            // the banner the popup is centred in that gap.
            int barOffset = Math.abs(topBarSprite.getOffsetY());
            int barBottom = topBarSprite.getHeight() + barOffset;
            int bottomBarTop = GameScreen2.getPlayHeight() - bottomBarSprite.getOffsetY();
            // The gap between the bottom bar's top and the area height; with the banner sprite
            // half of it is taken off the available height.
            int difference = Math.abs(bottomBarTop - areaHeight);
            int available;
            
            if(showBanner)
            {
                available = maxHeight - difference / 2;
                
                if(showBanner)
                    available -= 5;
            }
            else
                available = bottomBarTop - barBottom - ((topInset << 1) + 4);
            
            int fitHeight = menuPopup.getHeightFor(popupWidth, available);
            
            if(fitHeight > available)
                fitHeight = available;
            
            menuPopup.layout(popupWidth, fitHeight, false);
            
            if(showBanner)
            {
                int bannerHeight = getBannerHeight();
                
                if(fitHeight == available)
                    originY = bannerHeight + 5;
                else
                    originY = (available - fitHeight >> 1) + (bannerHeight + 5);
            }
            else
                originY = (bottomBarTop - barBottom - fitHeight) / 2 + barBottom;
        }
        else
        {
            if(showBanner)
                maxHeight -= 5;
            
            int fitHeight = menuPopup.getHeightFor(popupWidth, maxHeight);
            
            if(fitHeight > maxHeight)
                fitHeight = maxHeight;
            
            menuPopup.layout(popupWidth, fitHeight, false);
                
            if(showBanner)
            {
                int bannerHeight = getBannerHeight();
                
                if(fitHeight == maxHeight)
                    originY = bannerHeight + 5;
                else
                    originY = (maxHeight - fitHeight >> 1) + (bannerHeight + 5);
            }
            else
            {
                originY = (GameScreen2.getPlayHeight() >> 1) - (fitHeight >> 1);

                // Stage 3 shows the bottom bar, so a centred popup that would overlap it is
                // lifted.
                if(state == 45 && logic.getStageIndex() == 3)
                {                     
                    int limit = GameScreen2.getPlayHeight() - bottomBarSprite.getOffsetY();

                    // keep the popup above the bottom bar
                    if(originY + fitHeight + topInset > limit)
                        originY -= fitHeight + originY + topInset - limit + 2;
                }
            }
        }

        Platform.display.flush();
    }

    /**
     * Returns true only when an overlay exists and was drawn.
     */
    public static boolean drawOverlay(Graphics g)
    {
        boolean drawn = false;
        
        if(overlay != null)
        {
            overlay.render(g, GameScreen2.getWidth() >> 1, GameScreen2.getPlayHeight() >> 1);

            drawn = true;
        }
        
        return drawn;
    }

    /**
     * Draws the HUD over the mini-game: gauge, score bar and lives bar, the timer only in
     * stackingGame mode 2 and the stackingGame icons only in mode 0.
     */
    private void drawHud(Graphics g)
    {
        drawLeftGauge(g);
        drawTopBar(g);
        drawBottomBar(g);
        int screenWidth = GameScreen2.getWidth();

        // Mode 2 shows the timer in place of the score and lives bars, which drawTopBar and
        // drawBottomBar skip in that mode.
        if(stackingGame.getMode() == 2)
        {
            Point rect = timerSprite.getFrame(0);
            int textX = screenWidth + rect.x;
            int textY = rect.y + (rect.height >> 1) - (smallFont.getHeight() >> 1);

            timerSprite.render(g, screenWidth, 0);
            smallFont.drawString(g, stackingGame.getTimeText(), textX, textY, 20);
        }

        if(mode == 0)
            stackingGame.paintIcons(g);
    }

    /**
     * Advances the static overlay; it does nothing before createOverlay.
     */
    public static void advanceOverlay(int elapsed)
    {
        if(overlay != null)
            overlay.advance(elapsed);
    }

    /**
     * Only mode 0 gives a real difficulty; modes 1 and 2 pass -1, so drawGauge draws gaugeFrame,
     * the sprite loadPlayStep fetches in those modes. Any other mode draws nothing.
     */
    private void drawLeftGauge(Graphics g)
    {
        int difficulty = stackingGame.getDifficulty();
        int stepCount = stackingGame.getSteps();

        if(mode == 0)
            drawGauge(g, difficulty, stepCount);
        else if(mode == 1)
            drawGauge(g, -1, stepCount);
        else if(mode == 2)
            drawGauge(g, -1, stepCount);
    }

    /**
     * Leaving mode 0 also resets subMode, while switching to mode 0 keeps the current subMode.
     */
    public static void setMode(int newMode)
    {
        mode = newMode;

        if(newMode != 0)
            subMode = 0;
    }

    private void drawTopBar(Graphics g)
    {
        int screenWidth = GameScreen2.getWidth();

        // The score bar is skipped in stackingGame mode 2 and when its sprite has not been loaded.
        if((stackingGame.getMode() == 2 ? false : true) && topBarSprite != null)
        {
            Point rect = topBarSprite.getFrame(0);
            // The sprite is rendered at the right screen edge, and its frame 0 rect, relative to
            // that point, gives where the text goes.
            int textX = rect.x + screenWidth;
            int textY = rect.y + (rect.height >> 1) - (smallFont.getHeight() >> 1);

            topBarSprite.render(g, screenWidth, 0);
            smallFont.drawString(g, stackingGame.getScoreText(), textX, textY, 20);
        }
    }

    private void drawBottomBar(Graphics g)
    {
        // Same layout as the top bar, anchored at the bottom-right corner of the play area and
        // showing the lives text.
        int screenWidth = GameScreen2.getWidth();
        int screenHeight = GameScreen2.getPlayHeight();
        
        if((stackingGame.getMode() == 2 ? false : true) && bottomBarSprite != null)
        {
            Point rect = bottomBarSprite.getFrame(0);
            int textX = screenWidth + rect.x;
            int textY = rect.y + screenHeight + (rect.height >> 1) - (smallFont.getHeight() >> 1);

            bottomBarSprite.render(g, screenWidth, screenHeight);
            smallFont.drawString(g, stackingGame.getLivesText(), textX, textY, 20);
        }
    }

    /**
     * Writes 0 to settings key 0, the saved run progress, and asks the screen to save.
     */
    public static void clearSavedRun()
    {
        SettingsStore store = SettingsStore.getInstance();
        store.setValue(0, 0);
        GameScreen.saveRequested = true;
    }

    /**
     * Steps the frame animations that clearFlags restarted; null tiles are skipped.
     */
    private void advancePanelSprites(int elapsed)
    {
        if(panelBackground != null)
            panelBackground.advance(elapsed);

        for(int index = 0; index < frameTiles.length; ++index)
            if(frameTiles[index] != null)
                frameTiles[index].advance(elapsed);
    }

    /**
     * A new overlay replaces any previous one and starts with the same -1 play count that
     * clearFlags gives the looping banner sprite.
     */
    public static void createOverlay()
    {
        overlay = new Animation2(SpriteCache.loadSprite(131378, true));
        overlay.play(0, -1, false);
    }

    public static int getMode()
    {
        return mode;
    }

    public static void resetSubMode()
    {
        subMode = 0;
    }

    public static int getSubMode()
    {
        return subMode;
    }

    /**
     * Closes menuPopup only while state 31 is current; in any other state the waiting flag stays
     * set.
     */
    private void closePopupAfterWait()
    {
        if(state == 31)
        {
            disposePopup();
            popupCloseWaiting = false;
        }
    }

    /**
     * Completes a popup close. It disposes menuPopup (and subPopup too when closeBothPopups is
     * set), queues nextState for the next update and returns resultCode, or 0.
     */
    private int finishTransition()
    {
        int result = 0;
        // Cleared first, so a later logic step does not reach finishTransition a second time for
        // the same close.
        finishing = false;

        if(closeBothPopups)
        {
            closeBothPopups = false;
            disposePopup();
            disposeSubPopup();
        }
        else
        {
            disposePopup();
        }

        // The next state is queued and not entered, so its entry actions run at the start of the
        // next update.
        pendingState = nextState;

        // With restartAfterClose, requestReset runs after nextState is queued and replaces it with
        // its own starting state for the mode.
        if(restartAfterClose)
        {
            restartView();
            requestReset();
        }

        // resultCode is not cleared here; it keeps its value until clearFlags runs for the next
        // popup.
        if(resultCode != 0)
            result = resultCode;

        return result;
    }
    
    /**
     * Resets the close flags and resultCode for a newly built popup and restarts the frame
     * animations from frame 0.
     */
    private void clearFlags()
    {
        popupCloseWaiting = false;
        finishing = false;
        restartAfterClose = false;
        resultCode = 0;

        // Frame sprites restart and play once; the banner sprite loops while showBanner is set.
        if(panelBackground != null)
            panelBackground.play(0, 1, false);

        if(frameTiles != null)
        {
            for(int index = 0; index < frameTiles.length; ++index)
                if(frameTiles[index] != null)
                    frameTiles[index].play(0, 1, false);
        }

        if(showBanner && bannerSprite != null)
        {
            bannerSprite.play(0, -1, false);
        }
    }

    /**
     * Seeking each frame sprite to its period end leaves it on its final frame once the popup is
     * fully open.
     */
    private void endPanelAnimation()
    {
        if(panelBackground != null)
            panelBackground.seek(panelBackground.getPeriod());

        for(int index = 0; index < frameTiles.length; ++index)
            if(frameTiles[index] != null)
                frameTiles[index].seek(frameTiles[index].getPeriod());
    }

    /**
     * Popups are disposed before being dropped, and a second call does nothing.
     */
    private void disposePopup()
    {
        if(menuPopup != null)
        {
            menuPopup.dispose();
            menuPopup = null;
        }
    }

    private void disposeSubPopup()
    {
        if(subPopup != null)
        {
            subPopup.dispose();
            subPopup = null;
        }
    }

    /**
     * Space kept above a popup for the banner sprite, which is drawn 5 below the popup top.
     */
    private int getBannerHeight()
    {
        return bannerSprite.getHeight() - 5;
    }

    /**
     * Mode 1 records steps in score table 0 and score in table 1, mode 2 records steps in table 2,
     * and mode 0 records nothing.
     */
    private void addScores()
    {
        if(stackingGame.getMode() == 1)
        {
            ScoreBoard.insertScore(0, new int[] {stackingGame.getSteps()} );
            ScoreBoard.insertScore(1, new int[] {stackingGame.getScore()} );
        }
        else if(stackingGame.getMode() == 2)
            ScoreBoard.insertScore(2, new int[] {stackingGame.getSteps()} );
    }

    /**
     * Clears the soft keys and sets them for the current state. Until a popup has opened only
     * command 9 is put on a soft key; at exactly 333 the popup's keyState table is written and the
     * popup reset instead. The codes are those update later compares: 2 and 7 in states 19 and 20,
     * 23 and 13 in state 44, 14 in state 6.
     */
    private void updateSoftKeys()
    {
        GameScreen2.clearSoftKeys();

        if(mode == 0)
        {
            switch(state)
            {
            case 5:
            case 32:
            case 33:                
            case 34:
            case 38:
            case 39:
            case 40:
            case 41:
            case 44:
            case 45:
                if(popupOpenTime == 333)
                {
                    menuPopup.keyState[0] = 1;
                    menuPopup.keyState[1] = 9;
                    menuPopup.reset();
                }
                else
                    GameScreen2.setSoftKey(9, 0);

                // Returning here skips the setSoftKey(9, 0) after the switch; only case 6 breaks
                // out and reaches it.
                return;
            case 6:
                GameScreen2.setSoftKey(14, 0);
                break;
            case 7:
            case 13:
            case 14:
            case 15:
            case 16:
                // Board states 7 and 13 to 16 leave their keys to logic.sendHint.
                logic.sendHint();
                return;
            case 19:
            case 20:
                if(popupOpenTime == 333)
                {
                    menuPopup.keyState[0] = 2;
                    menuPopup.keyState[1] = 7;
                    menuPopup.reset();
                }
                else
                    GameScreen2.setSoftKey(9, 0);

                return;
            case 24:
                // The totals popup gets command 14 only once open; before that no soft key is set.
                if(popupOpenTime == 333)
                {
                    subPopup.keyState[0] = 14;
                    subPopup.reset();
                }

                return;
            // Command 1 is offered only when logic has no pending or blocked work, the same test
            // update uses to end the round when state 25 is confirmed.
            case 25:
                if(!logic.hasPending() && !logic.isBlocked())
                    subPopup.keyState[0] = 1;
                else
                    subPopup.keyState[0] = 12;

                // keep the scroll position across the reset
                subPopup.savedScroll = subPopup.scrollOffset;
                subPopup.reset();
                subPopup.scrollOffset = subPopup.savedScroll;
                
                return;
            // State 30 writes its key table whether or not the popup has finished opening.
            case 30:
                menuPopup.keyState[0] = 1;
                menuPopup.reset();
                return;
            case 42:
                GameScreen2.setSoftKey(9, 0);
                return;
            default:
                return;
            }

            GameScreen2.setSoftKey(9, 0);
        }
        else if(mode == 1)
        {
            // Modes 1 and 2 use one intro popup each (46 and 47) and the result popup 44, which
            // offers commands 23 and 13.
            if(state == 46)
            {
                if(popupOpenTime == 333)
                {
                    menuPopup.keyState[0] = 1;
                    menuPopup.keyState[1] = 9;
                    menuPopup.reset();
                }
                else
                    GameScreen2.setSoftKey(9, 0);
            }
            else if(state == 44)
            {
                if(popupOpenTime == 333)
                {
                    menuPopup.keyState[0] = 23;
                    menuPopup.keyState[1] = 13;
                    menuPopup.reset();
                }
                else
                    GameScreen2.setSoftKey(9, 0);
            }
            else
                GameScreen2.setSoftKey(9, 0);
        }
        else if(mode == 2)
        {           
            if(state == 47)
            {
                if(popupOpenTime == 333)
                {
                    menuPopup.keyState[0] = 1;
                    menuPopup.keyState[1] = 9;
                    menuPopup.reset();
                }
                else
                    GameScreen2.setSoftKey(9, 0);
            }
            else if(state == 44)
            {
                if(popupOpenTime == 333)
                {
                    menuPopup.keyState[0] = 23;
                    menuPopup.keyState[1] = 13;
                    menuPopup.reset();
                }
                else
                    GameScreen2.setSoftKey(9, 0);
            }
            else
                GameScreen2.setSoftKey(9, 0);
        }
    }

    /**
     * Drops every queued key, pointer press and soft-key request; called on each state entry and
     * before acting on an action.
     */
    private void resetInput()
    {
        pendingKey = -1;
        heldKeys = 0;
        upPressed = false;
        downPressed = false;
        leftPressed = false;
        rightPressed = false;
        firePressed = false;
        leftSoftKeyQueued = false;
        pointerPressed = false;
    }

    public final int getState()
    {
        return state;
    }

    /**
     * Writes the 23 counters and then the board state; restoreState must read them in the same
     * order.
     */
    public final DataStream saveState(DataStream stream)
    {
        for(int index = 0; index < 23; ++index)
            stream.writeInt(counters[index]);
        
        return logic.writeState(stream);
    }

    /**
     * Loading steps for the first screen, driven from 0 up to getBoardLoadSteps() minus 1.
     * getBoardLoadSteps sets boardPageCount, so it must be called first. Example: boardPageCount
     * 10 gives preloads for 0 to 9, counter resets at 10, conditional loads at 11 to 13,
     * loadGroupsFor for 14 to 44 and strings at 45; getBoardLoadSteps returns 46.
     */
    public final void loadBoardStep(int step)
    {
        if(step <= boardPageCount - 1)
        {
            IconCache.preloadPage(2, step);
        }
        else if(step == boardPageCount)
        {
            // Counters 8 to 10 are zeroed on every board load.
            counters[8] = 0;
            counters[9] = 0;
            counters[10] = 0;
        }
        else if(step == boardPageCount + 1)
        {
            // The intro order is reset only while counter 7 is 0, that is while the intro has not
            // been completed.
            if(counters[7] == 0)
                logic.resetIntroOrder();
        }
        else if(step == boardPageCount + 2)
        {
            if(counters[11] == 0)
                logic.resetStageOrder();
        }
        else if(step == boardPageCount + 3)
        {
            if(counters[11] == 0)
                logic.resetStageOrder();
        }
        else if(step >= boardPageCount + 4 && step <= boardPageCount + 4 + 31 - 1)
        {
            // Steps boardPageCount + 4 to boardPageCount + 34 each call loadGroupsFor with the
            // first of these steps and the current one.
            logic.loadGroupsFor(boardPageCount + 4, step);
        }
        else if(step == boardPageCount + 4 + 31)
        {
            // newBoardText is loaded only for a new game, the same case in which requestReset
            // queues state 5 in mode 0.
            if(screen.isNewGame())
                newBoardText = GameScreen2.readString(62);

            useLotQuestion = GameScreen2.readString(63);
            buildHereQuestion = GameScreen2.readString(64);
            totalsTitle = GameScreen2.readString(65);
            scoreLabel = GameScreen2.readString(67);
            timeLabel = GameScreen2.readString(66);

            // continueLabel is loaded only while counter 14 is 0; state 32, which shows it, is
            // queued only under that same check.
            if(counters[14] == 0)
                continueLabel = GameScreen2.readString(73);

            logic.loadStrings();

            // Runs once per instance. A throwaway 6-row subPopup is laid out only to learn whether
            // it fits without scrolling. compactTotals records the answer and picks the 6- or 7-row
            // form built in state 24.
            if(fitCheckPending)
            {
                fitCheckPending = false;
                subPopup = new MenuNode();
                subPopup.setup(1, 6, 3);
                subPopup.setStyle(2);
                subPopup.setItemIcon(0, 1, totalsTitle, null, 0);
                subPopup.setItemIcon(1, 1, textBuffer.toString(), null, 0);
                subPopup.setItemIcon(2, 1, textBuffer.toString(), null, 0);
                subPopup.setItemIcon(3, 1, textBuffer.toString(), null, 0);
                subPopup.setItemIcon(4, 1, textBuffer.toString(), null, 0);
                subPopup.setItemIcon(5, 1, textBuffer.toString(), null, 0);
                textBuffer.delete(0, textBuffer.length());
                subPopup.itemFontStyles = totalsFontStyles;
                // The sizing matches what the state 24 entry uses for the real totals popup.
                int available = GameScreen2.getPlayHeight() - logic.getCaptionBarExtent();
                int popupWidth = (GameScreen2.getWidth() * 9) / 10;
                int maxHeight = available - (frameTiles[0].getHeight() * 2);
                int fitHeight = subPopup.getHeightFor(popupWidth, maxHeight);
                int height = fitHeight <= maxHeight ? fitHeight : maxHeight;

                subPopup.layout(popupWidth, height, false);

                // A list that overflows and is not scrolled to its end does not fit, so
                // compactTotals becomes false and the 7-row form is used.
                if(subPopup.contentHeight > subPopup.listHeight && subPopup.scrollOffset + subPopup.listHeight < subPopup.contentHeight)
                    compactTotals = false;
                else
                    compactTotals = true;

                disposeSubPopup();
            }

            boardLoaded = true;
        }
    }

    public final void handleKeyEvent(int keyCode, int type)
    {
        // Type 3 stores keyCode as a command for update, whichever branch below also handles the
        // event.
        if(type == 3)
            pendingKey = keyCode;

        // Keys reach a popup only once its open animation has finished (popupOpenTime 333). In
        // states 24 and 25 menuPopup lies behind subPopup, so subPopup takes them. Otherwise the key
        // is mapped to the heldKeys bits below.
        if(menuPopup != null && state != 24 && state != 25 && popupOpenTime == 333)
        {
            menuPopup.handleKey(keyCode, type);
        }
        else if(subPopup != null && popupOpenTime == 333)
        {
            subPopup.handleKey(keyCode, type);
        }
        else
        {
            // mapKey turns the key code into the action codes below; codes other than these five
            // are ignored for movement.
            int action = GameScreen2.mapKey(keyCode);

            if(type == 0)
            {
                switch(action)
                {
                case 50:
                    heldKeys |= 4;
                    upPressed = true;
                    break;
                case 52:
                    heldKeys |= 1;
                    leftPressed = true;
                    break;
                case 53:
                    heldKeys |= 0x10;
                    firePressed = true;
                    break;
                case 54:
                    heldKeys |= 2;
                    rightPressed = true;
                    break;
                case 56:
                    heldKeys |= 8;
                    downPressed = true;
                }

                // With GameScreen.cheatUnlocked, raw key codes in states 7, 13, 16 and the play
                // states set a pending score on logic. A later logic step in mode 0 reads it back:
                // 6 rerolls, 0 to 2 apply a mode and go to 24, 3 to 5 set a building rank and go
                // to 18.
                if(GameScreen.cheatUnlocked)
                {
                    if(state == 7)
                    {
                        switch(keyCode)
                        {
                        case 48:
                            logic.setPendingScore(1);
                            break;
                        case 49:
                            logic.setPendingScore(6);
                            break;
                        case 55:
                            logic.setPendingScore(0);
                            break;
                        case 57:
                            logic.setPendingScore(2);
                        }
                    }
                    else if(state == 13 || state == 16)
                    {
                        switch(keyCode)
                        {
                        case 48:
                            logic.setPendingScore(4);
                            break;
                        case 55:
                            logic.setPendingScore(3);
                            break;
                        case 57:
                            logic.setPendingScore(5);
                        }
                    }
                    else if(state == 1 || state == 3 || state == 42)
                    {
                        switch(keyCode)
                        {
                        case 48:
                            // In the play states a key code of 48 makes the game take a step on
                            // its own while its result is not 0.
                            if(stackingGame.getResult() != 0)
                                stackingGame.autoStep();
                        }
                    }
                }
            }
            else if(type == 1)
            {
                // Type 1 is a release; see the comment on upPressed for when the bit is cleared.
                switch(action)
                {
                case 50:
                    if(!upPressed)
                        heldKeys &= ~4;
                    break;
                case 52:
                    if(!leftPressed)
                        heldKeys &= ~1;
                    break;
                case 53:
                    if(!firePressed)
                        heldKeys &= ~0x10;
                    break;
                case 54:
                    if(!rightPressed)
                        heldKeys &= ~2;
                    break;
                case 56:
                    if(!downPressed)
                        heldKeys &= ~8;
                }
            }
        }
    }

    public final void handlePointerEvent(int x, int y, int action)
    {
        // Pointer events follow the same popup priority as keys but do not wait for the open
        // animation to finish.
        if(menuPopup != null && state != 24 && state != 25)
        {
            menuPopup.handlePointer(x, y, action);
        }
        else if(subPopup != null)
        {
            subPopup.handlePointer(x, y, action);
        }
        else if(y < GameScreen2.getPlayHeight() - GameScreen2.getBarHeight())
        {
            // Without a popup only presses (action 0) above the bar area are kept; moves and
            // releases are ignored.
            if(action == 0)
            {
                pointerPressed = true;
                pointerX = x;
                pointerY = y;
            }
        }
    }

    /**
     * Reverse of saveState: 23 counters in order, then logic. initCounters first makes sure the
     * array exists.
     */
    public final DataStream restoreState(DataStream stream)
    {
        initCounters();
        
        for(int index = 0; index < 23; ++index)
            counters[index] = stream.readInt();
        
        return logic.readState(stream);
    }

    /**
     * Clears a save requested by the intro or state 25 before state 7 acts on it.
     */
    public final void cancelPendingSave()
    {
        pendingSave = false;
    }

    /**
     * Second loading sequence, from 0 up to getPlayLoadSteps() minus 1, which sets playPageCount.
     * Earlier steps preload icon page 3. The last step loads mode texts and icons and starts a new
     * RhythmGame.
     */
    public final void loadPlayStep(int step)
    {
        if(step <= playPageCount - 1)
        {
            IconCache.preloadPage(3, step);
        }
        else if(step == playPageCount)
        {
            // Any popup left from the board is disposed before the play screen is set up.
            disposePopup();
            resultScoreLabel = GameScreen2.readString(79);
            
            if(mode == 0)
            {
                levelCompleteText = GameScreen2.readString(78);
                notCompleteText = GameScreen2.readString(82);    
                // Mode 0 needs the result texts for the mini-game's result popup; modes 1 and 2
                // use the height and target labels.
                logic.loadLabels();
            }
            else if(mode == 1)
            {
                // endlessIntroText is loaded only while counter 12 is 0, the only case in which
                // requestReset queues state 46.
                if(counters[12] == 0)
                    endlessIntroText = GameScreen2.readString(94);

                heightLabel = GameScreen2.readString(80);
                targetLabel = GameScreen2.readString(81);
            }
            else if(mode == 2)
            {
                // timeAttackIntroText likewise, under counter 13, for state 47.
                if(counters[13] == 0)
                    timeAttackIntroText = GameScreen2.readString(95);

                heightLabel = GameScreen2.readString(80);
                targetLabel = GameScreen2.readString(81);
            }

            gaugeTop = IconCache.getIcon(131274);
            gaugeMiddle = IconCache.getIcon(131271);
            gaugeBottom = IconCache.getIcon(131270);

            if(mode == 0)
            {
                // gaugeSegment is loaded only in mode 0 and gaugeFrame only in other modes.
                // drawLeftGauge passes -1 outside mode 0, so drawGauge uses the one that was
                // loaded.
                if(subMode == 0)
                    gaugeSegment = IconCache.getIcon(131272);
                else if(subMode == 1)
                    gaugeSegment = IconCache.getIcon(131269);
                else if(subMode == 2)
                    gaugeSegment = IconCache.getIcon(131273);
            }
            else
                gaugeFrame = IconCache.getIcon(131268);

            topBarSprite = IconCache.getIcon(131267);
            bottomBarSprite = IconCache.getIcon(131266);
            counterSprite = IconCache.getIcon(131275);
            timerSprite = IconCache.getIcon(131265);

            stackingGame = new RhythmGame(this);
            // The game starts in the current mode and subMode, so both must be set before this
            // step.
            stackingGame.start(mode, subMode);
            // restartView uses timerSprite and stackingGame, both set just above.
            restartView();
        }
    }

    /**
     * Only raises a counter: with counters[3] at 5, setCounter(3, 4) changes nothing and
     * setCounter(3, 7) stores 7. Index -1 is ignored.
     */
    public final void setCounter(int idx, int val)
    {
        if(idx != -1 && idx < 23 && val > counters[idx])
            counters[idx] = val;
    }

    /**
     * Clearing boardLoaded marks the first-screen loading as undone.
     */
    public final void clearLabels()
    {
        newBoardText = null;
        useLotQuestion = null;
        buildHereQuestion = null;
        totalsTitle = null;
        scoreLabel = null;
        timeLabel = null;
        continueLabel = null;
        // Also releases the board in logic.
        logic.releaseBoard();
        boardLoaded = false;
    }

    /**
     * Paints one frame from the current state: a white background, then the board or the
     * stackingGame with its HUD, the slot overlay in states 26 to 31, popups scaled by
     * popupOpenTime and, for the compact totals, the score and time lines.
     */
    public final void drawMenu(Graphics g)
    {
        int screenWidth = GameScreen2.getWidth();
        int screenHeight = GameScreen2.getPlayHeight();
        Sprite canvas = GameScreen2.getRenderer();
        // The renderer is cleared to white over the play area before any layer is drawn.
        canvas.clearLinearFlag();
        canvas.setColor(0xFFFFFF);
        canvas.fillRect(0, 0, screenWidth, screenHeight);

        if(mode == 0)
        {
            // During the state 45 tutorial the stackingGame is drawn, plus one HUD part picked by
            // stage index while logic says its popup is shown.
            if(state == 45)
            {
                stackingGame.paint(g);

                switch(logic.getStageIndex())
                {
                case 0:
                    if(logic.isPopupShown())
                        stackingGame.paintIcons(g);

                    break;
                case 1:
                    if(logic.isPopupShown())
                        drawLeftGauge(g);

                    break;
                case 2:
                    if(logic.isPopupShown())
                        drawTopBar(g);

                    break;
                case 3:
                    if(logic.isPopupShown())
                        drawBottomBar(g);
                }
            }
            else if(state != 42 && state != 43 && state != 44)
            {
                logic.paintBoard(g);
            }
            else
            {
                stackingGame.paint(g);
                drawHud(g);
                stackingGame.paintHud(g);
            }
        }
        else
        {
            stackingGame.paint(g);
            drawHud(g);
            stackingGame.paintHud(g);
        }

        // States 26 to 31 draw logic's overlay, state 27 only while keyLocked; the slot on top is
        // drawn after the popups, at the end.
        if(mode == 0 && (state == 26 || keyLocked && state == 27 || state == 28 || state == 29 || state == 30 || state == 31))
            logic.paint(g);

        // menuPopup is hidden whenever subPopup exists, as during the state 24 totals.
        if(menuPopup != null && subPopup == null)
        {
            int width = menuPopup.viewportWidth;
            int height = menuPopup.viewportHeight;
            // The panel grows with popupOpenTime: at 111 of 333, a 216 wide viewport draws 72 wide.
            int drawWidth = (menuPopup.viewportWidth * popupOpenTime) / 333;
            int drawHeight = (menuPopup.viewportHeight * popupOpenTime) / 333;
            int left = originX;
            int top = originY;
            drawPanel(g, width, height, drawWidth, drawHeight);

            if(popupOpenTime >= 333 && !finishing)
            {
                // In states 26 to 31 the popup content waits until logic reports it is above half.
                if(state < 26 || state > 31 || logic.isAboveHalf())
                    menuPopup.paintAt(g, left, top);

                // The banner sprite sits at the popup's horizontal centre 5 below its top, the 5
                // that getBannerHeight leaves out.
                if(showBanner && !finishing)
                    bannerSprite.render(g, (menuPopup.viewportWidth >> 1) + left, top + 5);
            }
        }

        if(subPopup != null)
        {
            int width = subPopup.viewportWidth;
            int height = subPopup.viewportHeight;
            // The totals panel is drawn 24 wider than its viewport at every stage of opening.
            int drawWidth = (subPopup.viewportWidth * popupOpenTime) / 333 + 24;
            int drawHeight = (subPopup.viewportHeight * popupOpenTime) / 333;
            drawPanel(g, width, height, drawWidth, drawHeight);

            if(popupOpenTime >= 333 && !finishing)
                subPopup.paintAt(g, originX, originY);
        }

        // Compact totals draw the score and time lines over the spacer rows at the bottom of the
        // subPopup list once it is open.
        if(compactTotals && (state == 24 || state == 25 || state == 26) && subPopup != null && popupOpenTime == 333)
        {
            int netA;
            int netB;
            
            if(state == 24)
            {
                netA = logic.getLevelDelta();
                netB = logic.getPointsDelta();
            }
            else
            {
                netB = 0;
                netA = 0;
            }
            
            int centerX = originX + (subPopup.viewportWidth >> 1);
            int bottom = subPopup.lastY + subPopup.listY + subPopup.listHeight;
            int lineHeight = largeFont.getHeight();
            // The first line starts four line heights plus gaps of 3 above the list bottom, plus
            // 9: line height 14 puts it 59 above.
            int lineY = bottom - (lineHeight + 3) - (lineHeight + 3) - (lineHeight + 3) - (lineHeight + 3) + 9;
            largeFont.drawString(g, scoreLabel, centerX, lineY, 17);
            lineY += lineHeight;
            
            if(state == 24)
            {
                // Positive deltas get plusSign, zero and negative ones are appended as they are: 5
                // gives "+5", -3 gives "-3". States 25 and 26 show zeroText for both.
                if(netA > 0)
                {
                    textBuffer.append(plusSign);
                    textBuffer.append(netA);
                }
                else
                {
                    textBuffer.append(netA);
                }

                largeFont.drawString(g, textBuffer.toString(), centerX, lineY, 17);
                textBuffer.delete(0, textBuffer.length());
            }
            else
            {
                largeFont.drawString(g, zeroText, centerX, lineY, 17);
            }

            lineY += lineHeight;
            largeFont.drawString(g, timeLabel, centerX, lineY, 17);
            lineY += lineHeight;
            
            if(state == 24)
            {
                if(netB > 0)
                {
                    textBuffer.append(plusSign);
                    textBuffer.append(netB);
                }
                else
                {
                    textBuffer.append(netB);
                }

                largeFont.drawString(g, textBuffer.toString(), centerX, lineY, 17);
                textBuffer.delete(0, textBuffer.length());
            }
            else
            {
                largeFont.drawString(g, zeroText, centerX, lineY, 17);
            }
        }

        if(mode == 0 && (state == 26 || keyLocked && state == 27 || state == 28 || state == 29 || state == 30 || state == 31))
            logic.paintSlot(g, state);
    }

    /**
     * Advances one frame by elapsed and returns what the caller must act on: normally 0, 1 when
     * command 9 is acted on, 4 when the board hands over to the mini-game, or the resultCode (2 or
     * 3) that finishTransition returns. A call that applies a queued state runs only that state's
     * entry actions.
     */
    public final int update(int elapsed)
    {                
        int result = 0;
      
        // Set by requestReset; clears input left from before the reset.
        if(pendingInit)
        {
            pendingInit = false;
            resetInput();
        }
        
        // A state change queued anywhere, including by finishTransition and requestReset, takes
        // effect here on the following call, so every entry action below starts after the previous
        // frame is fully done. showBanner is cleared first, so only the entries that set it again
        // show the banner sprite.
        if(pendingState != 0)
        {
            state = pendingState;
            pendingState = 0;
            showBanner = false;

            // State 5 shows the new-board popup under the banner sprite and then lets logic roll
            // its layout.
            if(state == 5)
            {
                showBanner = true;
                disposePopup();
                clearFlags();
                popupOpenTime = 0;
                menuPopup = new MenuNode();
                menuPopup.setup(1, 1, 3);
                menuPopup.setStyle(2);
                menuPopup.setItemIcon(0, 1, newBoardText, null, 0);
                // Same sizing as the default case in buildPopup, but with newBoardText and a
                // single-row alignment.
                menuPopup.itemFontStyles = singleRowFontStyles;
                int screenWidth = GameScreen2.getWidth();
                int areaHeight = GameScreen2.getPlayHeight() - GameScreen2.getBarHeight();
                int topInset = frameTiles[0].getOffsetY();
                int popupWidth = (GameScreen2.getWidth() * 9) / 10;
                int defaultHeight = (areaHeight << 3) / 10;
                int maxHeight = (showBanner ? areaHeight - getBannerHeight() : defaultHeight) - topInset;

                if(showBanner)
                    maxHeight -= 5;

                int fitHeight = menuPopup.getHeightFor(popupWidth, maxHeight);

                if(fitHeight > maxHeight)
                    fitHeight = maxHeight;

                menuPopup.layout(popupWidth, fitHeight, false);
                originX = (screenWidth >> 1) - (popupWidth >> 1);
                
                if(showBanner)
                {
                    int bannerHeight = getBannerHeight();

                    if(fitHeight == maxHeight)
                        originY = bannerHeight + 5;
                    else
                        originY = (maxHeight - fitHeight >> 1) + (bannerHeight + 5);
                }
                else
                {
                    originY = (GameScreen2.getPlayHeight() >> 1) - (fitHeight >> 1);
                }

                Platform.display.flush();
                logic.rollLayout();
            }
            else if(state == 6)
            {
                logic.resetTimers();
            }
            else if(state == 7)
            {
                // Entering state 7 unlocks keys and turns a pending save into a save request
                // before logic settles the board.
                keyLocked = false;

                if(pendingSave)
                {
                    pendingSave = false;
                    GameScreen.saveRequested = true;
                }

                logic.markFinished();
                logic.updateMoveFlag();
            }
            else if(state == 9)
            {
                logic.refreshBonusGroups();
            }
            else if(state == 10)
            {
                logic.refreshDownGroups();
            }
            else if(state != 11 && state != 12)
            {
                if(state == 13 || state == 16)
                    logic.layoutLabel();
                else if(state == 17)
                {
                    logic.layoutLabel();
                    logic.requestRedraw();
                
                    if(logic.consumeRedraw())
                        logic.createLabelIcons();
                }
                else if(state == 14)
                {
                    if(logic.isFinished())
                        logic.setupActionRowA();
                }
                else if(state == 15)
                {
                    if(logic.isFinished())
                        logic.setupActionRowB();
                }
                else if(state == 19)
                {
                    showBanner = true;
                    buildPopup(useLotQuestion);
                }
                else if(state == 20)
                {
                    showBanner = true;
                    buildPopup(buildHereQuestion);
                }
                else if(state == 21)
                {
                    logic.trigger(21);
                    logic.startPhase();
                }
                else if(state == 22)
                {
                    logic.trigger(22);
                }
                else if(state == 32)
                {
                    showBanner = true;
                    buildPopup(continueLabel);
                }
                else if(state == 33)
                {
                    showBanner = true;
                    buildPopup(logic.getScoreGoalText());
                }
                else if(state == 34)
                {
                    showBanner = true;
                    buildPopup(logic.getPointsGoalText());
                }
                else if(state != 35 && state != 36)
                {
                    if(state == 42)
                    {
                        lotCheckPending = false;
                    }
                    else if(state == 24)
                    {
                        keyLocked = true;
                        logic.computeTotals();
                        disposeSubPopup();
                        clearFlags();
                        popupOpenTime = 0;
                        subPopup = new MenuNode();

                        if(compactTotals)
                            subPopup.setup(1, 6, 3);
                        else
                            subPopup.setup(1, 7, 3);

                        subPopup.setStyle(2);
                        subPopup.setItemIcon(0, 1, totalsTitle, null, 0);
                        subPopup.setItemIcon(1, 1, textBuffer.toString(), null, 0);

                        if(compactTotals)
                        {
                            subPopup.setItemIcon(2, 1, textBuffer.toString(), null, 0);
                            subPopup.setItemIcon(3, 1, textBuffer.toString(), null, 0);
                            subPopup.setItemIcon(4, 1, textBuffer.toString(), null, 0);
                            subPopup.setItemIcon(5, 1, textBuffer.toString(), null, 0);
                        }

                        textBuffer.delete(0, textBuffer.length());

                        if(!compactTotals)
                        {
                            int netA = logic.getLevelDelta();
                            int netB = logic.getPointsDelta();
                            subPopup.setItemIcon(2, 1, scoreLabel, null, 0);

                            if(netA > 0)
                            {
                                textBuffer.append(plusSign);
                                textBuffer.append(netA);
                                subPopup.setItemIcon(3, 1, textBuffer.toString(), null, 0);
                                textBuffer.delete(0, textBuffer.length());
                            }
                            else
                            {
                                textBuffer.append(netA);
                                subPopup.setItemIcon(3, 1, textBuffer.toString(), null, 0);
                                textBuffer.delete(0, textBuffer.length());
                            }

                            subPopup.setItemIcon(4, 1, textBuffer.toString(), null, 0);
                            textBuffer.delete(0, textBuffer.length());
                            subPopup.setItemIcon(5, 1, timeLabel, null, 0);

                            if(netB > 0)
                            {
                                textBuffer.append(plusSign);
                                textBuffer.append(netB);
                                subPopup.setItemIcon(6, 1, textBuffer.toString(), null, 0);
                                textBuffer.delete(0, textBuffer.length());
                            }
                            else
                            {
                                textBuffer.append(netB);
                                subPopup.setItemIcon(6, 1, textBuffer.toString(), null, 0);
                                textBuffer.delete(0, textBuffer.length());
                            }
                        }

                        subPopup.itemFontStyles = totalsFontStyles;
                        int screenWidth = GameScreen2.getWidth();
                        int screenHeight = GameScreen2.getPlayHeight();
                        int available = screenHeight - logic.getCaptionBarExtent();
                        int popupWidth = (GameScreen2.getWidth() * 9) / 10;
                        int maxHeight = available - (frameTiles[0].getHeight() * 2);
                        int fitHeight = subPopup.getHeightFor(popupWidth, maxHeight);

                        // The list height is the preferred height when it fits, else the limit.
                        if(fitHeight <= maxHeight)
                            maxHeight = fitHeight;

                        subPopup.layout(popupWidth, maxHeight, false);
                        originX = (screenWidth >> 1) - (popupWidth >> 1);
                        // Bottom-aligned: the popup's top is its height above the play area
                        // bottom, raised by the bar height in the compact form.
                        originY = screenHeight - maxHeight;

                        if(compactTotals)
                            originY -= GameScreen2.getBarHeight();

                        Platform.display.flush();
                        disposePopup();
                        popupOpenTime = 0;
                        menuPopup = new MenuNode();
                        // One spacer row per line height needed to cover twice the badge offset,
                        // rounded up: offset -20 and line height 14 give 40, so 3 rows (40, 26,
                        // 12, then -2).
                        int remaining = Math.abs(logic.getBadgeOffsetY() * 2);
                        int lineHeight = largeFont.getHeight();
                        int lineCount = 0;
                    
                        while(remaining > 0)
                        {
                            remaining -= lineHeight;
                            ++lineCount;
                        }
                    
                        // The title row and one spacer row come first, then the badge rows.
                        menuPopup.setup(1, lineCount + 2, 3);
                        menuPopup.setStyle(2);
                        menuPopup.setItemIcon(0, 1, totalsTitle, null, 0);
                        menuPopup.setItemIcon(1, 1, textBuffer.toString(), null, 0);
                    
                        for(int row = 2; row <= lineCount - 1 + 2; ++row)
                            menuPopup.setItemIcon(row, 1, textBuffer.toString(), null, 0);
                    
                        textBuffer.delete(0, textBuffer.length());
                        menuPopup.itemFontStyles = totalsFontStyles;
                        int boardArea = GameScreen2.getPlayHeight() - (GameScreen2.getBarHeight() << 1);
                        int boardWidth = (GameScreen2.getWidth() * 9) / 10;
                        int boardMaxHeight = (boardArea * 9) / 10;
                        int boardHeight = menuPopup.getHeightFor(boardWidth, boardMaxHeight);
                        menuPopup.layout(boardWidth, boardHeight, false);
                        menuPopup.reset();
                        // logic gets the origin of the totals popup with the size of the board
                        // popup and the line height.
                        logic.layout(originX, originY, boardWidth, boardHeight, lineHeight);
                        Platform.display.flush();
                    }
                    else if(state == 26)
                    {
                        logic.setFrozen(true);
                    }
                    else if(state == 29)
                    {
                        logic.playBadge();
                    }
                    else if(state == 31)
                    {
                        logic.setFrozen(false);
                    }
                    else if(state == 38)
                    {
                        showBanner = true;
                        logic.nextIntroPage();
                        buildPopup(logic.getIntroCaption());
                    }
                    else if(state == 39)
                    {
                        showBanner = true;
                        buildPopup(logic.getLabel(39));
                    }
                    else if(state == 40)
                    {
                        showBanner = true;
                        buildPopup(logic.getLabel(40));
                        logic.restartPopup();
                    }
                    else if(state == 41)
                    {
                        showBanner = true;
                        buildPopup(logic.getLabel(41));
                    }
                    else if(state == 45)
                    {
                        showBanner = true;
                        logic.advanceStage();
                        buildPopup(logic.getCurrentCaption());
                    }
                    else if(state == 46)
                    {
                        showBanner = true;
                        buildPopup(endlessIntroText);
                    }
                    else if(state == 47)
                    {
                        showBanner = true;
                        buildPopup(timeAttackIntroText);
                    }
                    else if(state == 43)
                    {
                        // Starts the 2000 wait that ends state 43.
                        idleTime = 0;
                    }
                    else if(state == 44 && menuPopup == null)
                    {
                        if(stackingGame.getMode() == 0)
                        {
                            int grade = stackingGame.getGrade();
                            int score = stackingGame.getScore();
                            disposePopup();
                            clearFlags();
                            popupOpenTime = 0;
                            menuPopup = new MenuNode();

                            if(stackingGame.isComplete())
                            {
                                menuPopup.setup(1, 4, 3);
                                menuPopup.setStyle(2);
                                menuPopup.setItemIcon(0, 1, levelCompleteText, null, 0);
                                textBuffer.append(grade);
                                menuPopup.setItemIcon(1, 1, textBuffer.toString(), null, 0);
                                textBuffer.delete(0, textBuffer.length());
                                menuPopup.setItemIcon(2, 1, resultScoreLabel, null, 0);
                                textBuffer.append(score);
                                menuPopup.setItemIcon(3, 1, textBuffer.toString(), null, 0);
                                textBuffer.delete(0, textBuffer.length());
                                menuPopup.itemFontStyles = levelCompleteFontStyles;
                            }
                            else
                            {
                                menuPopup.setup(1, 1, 3);
                                menuPopup.setStyle(2);
                                menuPopup.setItemIcon(0, 1, notCompleteText, null, 0);
                            }

                            int screenWidth = GameScreen2.getWidth();
                            int areaHeight = GameScreen2.getPlayHeight() - GameScreen2.getBarHeight();
                            int popupWidth = (GameScreen2.getWidth() * 9) / 10;
                            int maxHeight = (areaHeight << 3) / 10;
                            int fitHeight = menuPopup.getHeightFor(popupWidth, maxHeight);
                            menuPopup.layout(popupWidth, fitHeight, false);
                            originX = (screenWidth >> 1) - (popupWidth >> 1);
                            originY = (GameScreen2.getPlayHeight() >> 1) - (fitHeight >> 1);
                            Platform.display.flush();
                        }
                        else if(stackingGame.getMode() == 2)
                        {
                            int stepCount = stackingGame.getSteps();
                            int target = stackingGame.getProgress();
                            disposePopup();
                            clearFlags();
                            popupOpenTime = 0;
                            menuPopup = new MenuNode();
                            menuPopup.setup(1, 4, 3);
                            menuPopup.setStyle(2);
                            menuPopup.setItemIcon(0, 1, heightLabel, null, 0);
                            textBuffer.append(stepCount);
                            menuPopup.setItemIcon(1, 1, textBuffer.toString(), null, 0);
                            textBuffer.delete(0, textBuffer.length());
                            menuPopup.setItemIcon(2, 1, targetLabel, null, 0);
                            textBuffer.append(target);
                            menuPopup.setItemIcon(3, 1, textBuffer.toString(), null, 0);
                            textBuffer.delete(0, textBuffer.length());
                            menuPopup.itemFontStyles = heightTargetFontStyles;
                            int screenWidth = GameScreen2.getWidth();
                            int areaHeight = GameScreen2.getPlayHeight() - GameScreen2.getBarHeight();
                            int popupWidth = (GameScreen2.getWidth() * 9) / 10;
                            int defaultHeight = (areaHeight << 3) / 10;
                            // showBanner was cleared on entry and 44 does not set it, so the
                            // default 8/10 height applies.
                            int maxHeight = showBanner ? areaHeight - getBannerHeight() - 5 : defaultHeight;
                            int fitHeight = menuPopup.getHeightFor(popupWidth, maxHeight);
                            menuPopup.layout(popupWidth, fitHeight, false);
                            originX = (screenWidth >> 1) - (popupWidth >> 1);
                            originY = (GameScreen2.getPlayHeight() >> 1) - (fitHeight >> 1);
                            Platform.display.flush();
                        }
                        else
                        {
                            int stepCount = stackingGame.getSteps();
                            int score = stackingGame.getScore();
                            int target = stackingGame.getProgress();
                            disposePopup();
                            clearFlags();
                            popupOpenTime = 0;
                            menuPopup = new MenuNode();
                            menuPopup.setup(1, 6, 3);
                            menuPopup.setStyle(2);
                            menuPopup.setItemIcon(0, 1, heightLabel, null, 0);
                            textBuffer.append(stepCount);
                            menuPopup.setItemIcon(1, 1, textBuffer.toString(), null, 0);
                            textBuffer.delete(0, textBuffer.length());
                            menuPopup.setItemIcon(2, 1, resultScoreLabel, null, 0);
                            textBuffer.append(score);
                            menuPopup.setItemIcon(3, 1, textBuffer.toString(), null, 0);
                            textBuffer.delete(0, textBuffer.length());
                            menuPopup.setItemIcon(4, 1, targetLabel, null, 0);
                            textBuffer.append(target);
                            menuPopup.setItemIcon(5, 1, textBuffer.toString(), null, 0);
                            textBuffer.delete(0, textBuffer.length());
                            menuPopup.itemFontStyles = heightScoreTargetFontStyles;
                            int screenWidth = GameScreen2.getWidth();
                            int areaHeight = GameScreen2.getPlayHeight() - GameScreen2.getBarHeight();
                            int popupWidth = (GameScreen2.getWidth() * 9) / 10;
                            int defaultHeight = (areaHeight << 3) / 10;
                            int maxHeight = showBanner ? areaHeight - getBannerHeight() - 5 : defaultHeight;
                            int fitHeight = menuPopup.getHeightFor(popupWidth, maxHeight);
                            menuPopup.layout(popupWidth, fitHeight, false);
                            originX = (screenWidth >> 1) - (popupWidth >> 1);
                            originY = (GameScreen2.getPlayHeight() >> 1) - (fitHeight >> 1);
                            Platform.display.flush();
                        }
                    }
                }
            }
            else
                logic.resetCountShownTime();

            // Entry ends by dropping input held over from the previous state and setting the soft
            // keys for the new one. updateSoftKeys reads state and popupOpenTime, so it must come
            // after the entry actions above.
            resetInput();
            updateSoftKeys();
        }
        else
        {
            // In the play states a pointer press becomes stackingGame.jump unless a key is queued.
            // The press is consumed either way.
            if(mode == 1 && state == 1 || mode == 2 && state == 3 || mode == 0 && state == 42)
            {
                if(pointerPressed && pendingKey == -1)
                    stackingGame.jump();

                pointerPressed = false;
            }
            else if((state == 7 || state == 14 || state == 13 || state == 15 || state == 16) && pointerPressed && pendingKey == -1)
            {
                boolean touched = logic.handleTouch(pointerX, pointerY);
                pointerPressed = false;

                if(touched)
                {
                    leftSoftKeyQueued = true;

                    if(state == 7)
                        lotCheckPending = true;
                }
            }

            // Fire held in a play state jumps once per press; the bit stays set until the press
            // flag is consumed.
            if(mode == 1 && state == 1 || mode == 2 && state == 3 || mode == 0 && state == 42)
            {
                if((heldKeys & 0x10) != 0)
                {
                    stackingGame.jump();

                    if(firePressed)
                    {
                        firePressed = false;
                        heldKeys &= ~0x10;
                    }
                }
            }
            else if(mode == 0)
            {
                // Board moves are taken only while logic reports no slide in progress, one per
                // update, checking up, down, left, right and then fire. State 7 starts a turn and
                // states 13 and 16 begin a spin, with direction codes 1 up, 2 down, 3 left and 4
                // right.
                if(state == 7 || state == 13 || state == 16)
                {
                    if(logic.getSlideDirection() == 0)
                    {
                        if((heldKeys & 4) != 0)
                        {
                            if(state == 7)
                                logic.startTurn(1);
                            else
                                logic.beginSpin(1);

                            if(upPressed)
                            {
                                upPressed = false;
                                heldKeys &= ~4;
                            }
                        }
                        else if((heldKeys & 8) != 0)
                        {
                            if(state == 7)
                                logic.startTurn(2);
                            else
                                logic.beginSpin(2);

                            if(downPressed)
                            {
                                downPressed = false;
                                heldKeys &= ~8;
                            }
                        }
                        else if((heldKeys & 1) != 0)
                        {
                            if(state == 7)
                                logic.startTurn(3);
                            else
                                logic.beginSpin(3);

                            if(leftPressed)
                            {
                                leftPressed = false;
                                heldKeys &= ~1;
                            }
                        }
                        else if((heldKeys & 2) != 0)
                        {
                            if(state == 7)
                                logic.startTurn(4);
                            else
                                logic.beginSpin(4);

                            if(rightPressed)
                            {
                                rightPressed = false;
                                heldKeys &= ~2;
                            }
                        }
                        else if((heldKeys & 0x10) != 0)
                        {
                            leftSoftKeyQueued = true;

                            if(state == 7)
                                lotCheckPending = true;

                            if(firePressed)
                            {
                                firePressed = false;
                                heldKeys &= ~0x10;
                            }
                        }
                    }
                }
                else if(state == 14)
                {
                    if(logic.getShiftDirection() == 0)
                    {
                        if((heldKeys & 4) != 0)
                        {
                            if(upPressed)
                            {
                                upPressed = false;
                                heldKeys &= ~4;
                            }
                        }
                        else if((heldKeys & 8) != 0)
                        {
                            if(downPressed)
                            {
                                downPressed = false;
                                heldKeys &= ~8;
                            }
                        }
                        else if((heldKeys & 1) != 0)
                        {
                            logic.applyStep(3);

                            if(leftPressed)
                            {
                                leftPressed = false;
                                heldKeys &= ~1;
                            }
                        }
                        else if((heldKeys & 2) != 0)
                        {
                            logic.applyStep(4);

                            if(rightPressed)
                            {
                                rightPressed = false;
                                heldKeys &= ~2;
                            }
                        }
                        else if((heldKeys & 0x10) != 0)
                        {
                            leftSoftKeyQueued = true;

                            if(firePressed)
                            {
                                firePressed = false;
                                heldKeys &= ~0x10;
                            }
                        }
                    }
                }
                else if(state == 15)
                {
                    if(logic.getShiftDirection() == 0)
                    {
                        if((heldKeys & 4) != 0)
                        {
                            if(upPressed)
                            {
                                upPressed = false;
                                heldKeys &= ~4;
                            }
                        }
                        else if((heldKeys & 8) != 0)
                        {
                            if(downPressed)
                            {
                                downPressed = false;
                                heldKeys &= ~8;
                            }
                        }
                        else if((heldKeys & 1) != 0)
                        {
                            logic.applyJump(3);

                            if(leftPressed)
                            {
                                leftPressed = false;
                                heldKeys &= ~1;
                            }
                        }
                        else if((heldKeys & 2) != 0)
                        {
                            logic.applyJump(4);

                            if(rightPressed)
                            {
                                rightPressed = false;
                                heldKeys &= ~2;
                            }
                        }
                        else if((heldKeys & 0x10) != 0)
                        {
                            leftSoftKeyQueued = true;

                            if(firePressed)
                            {
                                firePressed = false;
                                heldKeys &= ~0x10;
                            }
                        }
                    }
                }
                else if(state == 6)
                {
                    // Fire in state 6 queues the left soft key only while it holds command 14.
                    if((heldKeys & 0x10) != 0)
                    {
                        if(GameScreen2.getLeftCommand() == 14)
                            leftSoftKeyQueued = true;

                        if(firePressed)
                        {
                            firePressed = false;
                            heldKeys &= ~0x10;
                        }
                    }
                }
                else if(state == 44)
                {
                    if((heldKeys & 0x10) != 0)
                    {
                        if(GameScreen2.getLeftCommand() == 1)
                            leftSoftKeyQueued = true;

                        if(firePressed)
                        {
                            firePressed = false;
                            heldKeys &= ~0x10;
                        }
                    }
                }
            }
            else if((mode == 1 || mode == 2) && state == 44)
            {
                // In modes 1 and 2 fire on the result screen queues the left soft key only while
                // it holds command 23.
                if((heldKeys & 0x10) != 0)
                {
                    if(GameScreen2.getLeftCommand() == 23)
                        leftSoftKeyQueued = true;

                    if(firePressed)
                    {
                        firePressed = false;
                        heldKeys &= ~0x10;
                    }
                }
            }

            // Each play mode ticks the game, goes to 43 when tick returns 0, waits 2000 there and
            // then goes on: mode 1 to 2, mode 2 to 4, mode 0 to 44. States 2 and 4 then record
            // scores, save and go to 44 on a later logic step.
            if(mode == 1)
            {
                if(state == 1)
                {
                    // A play state ends when stackingGame.tick returns 0, and 43 follows.
                    if(stackingGame.tick(elapsed) == 0)
                    {
                        pendingState = 43;
                        return result;
                    }
                }
                else if(state == 43)
                {
                    stackingGame.tick(elapsed);
                    idleTime += elapsed;

                    if(idleTime >= 2000)
                    {
                        pendingState = 2;
                        return result;
                    }
                }
                else if(state == 44)
                {
                    stackingGame.tick(elapsed);
                }
            }
            else if(mode == 2)
            {
                if(state == 3)
                {
                    if(stackingGame.tick(elapsed) == 0)
                    {
                        pendingState = 43;
                        return result;
                    }
                }
                else if(state == 43)
                {
                    stackingGame.tick(elapsed);
                    idleTime += elapsed;

                    if(idleTime >= 2000)
                    {
                        pendingState = 4;
                        return result;
                    }
                }
                else if(state == 44)
                {
                    stackingGame.tick(elapsed);
                }
            }
            else if(mode == 0)
            {
                if(state == 42)
                {
                    if(state == 42 && stackingGame.tick(elapsed) == 0)
                    {
                        pendingState = 43;
                        return result;
                    }
                }
                else if(state == 43)
                {
                    stackingGame.tick(elapsed);
                    idleTime += elapsed;

                    if(idleTime >= 2000)
                    {
                        pendingState = 44;
                        return result;
                    }
                }
                else if(state == 44)
                {
                    stackingGame.tick(elapsed);
                }
            }

            // The timer animates only while less than 5000 is left, so with 4800 left it advances;
            // otherwise it is held on frame 0.
            if(elapsed > 0 && (state == 1 || state == 3 || state == 42))
            {
                if(stackingGame.getTimeLeft() < 5000)
                    timerSprite.advance(elapsed);
                else
                    timerSprite.restart(0);
            }

            if(softKeysStale)
            {
                updateSoftKeys();
                softKeysStale = false;
            }

            // leftSoftKeyQueued wins over pendingKey and takes its action from the left soft-key
            // slot. Input is cleared before acting, so each queued action runs once only.
            if(pendingKey != -1 || leftSoftKeyQueued)
            {
                int action;

                if(leftSoftKeyQueued)
                {
                    leftSoftKeyQueued = false;
                    action = GameScreen2.getLeftCommand();
                }
                else
                {
                    action = pendingKey;
                }

                // Input is cleared before acting, so nothing queued in this frame carries over
                // into the next state.
                resetInput();

                // Command 9 returns 1 in every mode and state, before any state-specific handling.
                if(action == 9)
                    return 1;

                if(mode == 0)
                {
                    if(action == 14)
                    {
                        // Confirming the pan in state 6 centres the cursor and starts the intro
                        // popups.
                        if(state == 6)
                        {
                            logic.centreCursor();
                            pendingState = 38;
                            return result;
                        }
                    }
                    else if(action == 0)
                    {
                        if(state == 14)
                        {
                            // Fire in 14 acts by logic.getSelectedAction. 5 and 7 choose a target and
                            // go to 13. 8 opens popup 19, returning to 14. Other actions do nothing.
                            switch(logic.getSelectedAction())
                            {
                            case 5:
                                logic.chooseTarget();
                                pendingState = 13;
                                return result;
                            case 7:
                                logic.chooseTarget();
                                logic.refreshPieces();
                                pendingState = 13;
                                return result;
                            case 8:
                                returnState = 14;
                                pendingState = 19;
                                return result;
                            }
                        }
                        else if(state == 15)
                        {
                            // In state 15, selections 6 and 7 choose a target and go to 16, 8
                            // opens popup 19 returning to 15, and 9 goes back to 7.
                            switch(logic.getSelectedAction())
                            {
                            case 6:
                                logic.chooseTarget();
                                logic.refreshPieces();
                                pendingState = 16;
                                return result;
                            case 7:
                                logic.chooseTarget();
                                logic.refreshPieces();
                                pendingState = 16;
                                return result;
                            case 8:
                                returnState = 15;
                                pendingState = 19;
                                return result;
                            case 9:
                                pendingState = 7;
                                return result;
                            }
                        }
                    }
                    else if(action == 42)
                    {
                        // Command 42 leaves state 7 for 8 when logic allows a move.
                        if(state == 7 && logic.isMoveAllowed())
                        {
                            pendingState = 8;
                            return result;
                        }

                        // From 13 the board hands over to the mini-game, first through the state
                        // 45 tutorial while counter 11 is 0; returning 4 tells the caller to load
                        // the play screen.
                        if(state == 13)
                        {
                            subMode = 0;
                            logic.setSubMode(0);
                            returnState = 13;

                            if(counters[11] == 0)
                                pendingState = 45;
                            else
                                pendingState = 42;

                            return 4;
                        }
                    }
                    else if(action == 43)
                    {
                        if(state == 7 && logic.isEmpty())
                        {
                            pendingState = 15;
                            return result;
                        }
                    }
                    else if(action == 44)
                    {
                        // From 16 the subMode follows logic's mode B or C before the mini-game
                        // starts; otherwise it keeps its current value.
                        if(state == 16)
                        {
                            if(logic.isModeB())
                            {
                                subMode = 1;
                                logic.setSubMode(1);
                            }
                            else if(logic.isModeC())
                            {
                                subMode = 2;
                                logic.setSubMode(2);
                            }

                            returnState = 16;
                            pendingState = 42;
                            return 4;
                        }
                    }
                    else if(action == 45)
                    {
                        // Command 45 opens popup 20, which returns to 14 from 13 and to 15 from
                        // 16.
                        if(state == 13)
                        {
                            returnState = 14;
                            pendingState = 20;
                            return result;
                        }

                        if(state == 16)
                        {
                            returnState = 15;
                            pendingState = 20;
                            return result;
                        }
                    }
                    else if(action == 5 && state == 15)
                    {
                        switch(logic.getSelectedAction())
                        {
                        case 9:
                            pendingState = 7;
                            return result;
                        }
                    }
                }
            }

            // Time accumulates until at least 16: with 10 each frame, the first call does nothing
            // and the second runs a step of 20. A 500 gap becomes one step of 333 and the rest is
            // dropped.
            stepAccum += elapsed;

            if(stepAccum >= 16)
            {
                int step = stepAccum;

                if(step > 333)
                    step = 333;
            
                stepAccum = 0;

                if(state == 45)
                    logic.tickCooldown(step);

                if(mode == 0 && state >= 6 && state <= 41)
                    logic.advance(state, step);

                // A close already underway returns here, before any state logic or popup handling.
                if(popupCloseWaiting)
                    closePopupAfterWait();
                else if(finishing)
                    return finishTransition();

                if(state == 40)
                    logic.update(step);
            
                // Board and game progress run when no popup is open, or in states where a popup
                // coexists with board animation: 38, 26, 27 while keyLocked, and 28 to 31.
                if(menuPopup == null || menuPopup != null && (state == 38 || state == 26 || keyLocked && state == 27 || state == 28 || state == 29 || state == 30 || state == 31))
                {
                    if(mode == 1)
                    {
                        if(state == 2)
                        {
                            // Scores are added before the save so that the saved game state and
                            // the score tables are written from the same finished run.
                            addScores();
                            stackingGame.save();
                            pendingState = 44;
                        }
                    }
                    else if(mode == 2)
                    {
                        if(state == 4)
                        {
                            addScores();
                            stackingGame.save();
                            pendingState = 44;
                        }
                    }
                    else if(mode == 0)
                    {
                        // Acts on a score set through the cheat keys once per pending flag, then
                        // returns before logic.update.
                        if(GameScreen.cheatUnlocked && logic.isPending())
                        {
                            logic.clearPending();
                            int cheat = logic.getLastScore();

                            if(cheat == 6)
                            {
                                logic.reroll(true);
                                logic.updateMoveFlag();
                                return result;
                            }

                            if(cheat == 0 || cheat == 1 || cheat == 2)
                            {
                                if(logic.getCellState() == 5)
                                {
                                    logic.startTurn();

                                    if(cheat == 0)
                                        logic.applyMode(1);
                                    else if(cheat == 1)
                                        logic.applyMode(2);
                                    else if(cheat == 2)
                                        logic.applyMode(3);

                                    pendingState = 24;
                                    return result;
                                }
                            }
                            else if(cheat == 3 || cheat == 4 || cheat == 5)
                            {
                                switch(logic.getSelectedAction())
                                {
                                case 5:
                                    subMode = 0;
                                    logic.setSubMode(0);
                                    break;
                                case 6:
                                    if(logic.isModeB())
                                    {
                                        subMode = 1;
                                        logic.setSubMode(1);
                                    }
                                    else if(logic.isModeC())
                                    {
                                        subMode = 2;
                                        logic.setSubMode(2);
                                    }
                                    break;
                                case 7:
                                    subMode = 0;
                                    logic.setSubMode(0);
                                    logic.releaseSlot();
                                }

                                switch(logic.getLastScore())
                                {
                                case 3:
                                    logic.setBuildingRank(1);
                                    break;
                                case 4:
                                    logic.setBuildingRank(2);
                                    break;
                                case 5:
                                    logic.setBuildingRank(3);
                                }

                                logic.setFastMode(true);
                                returnState = state;
                                pendingState = 18;
                                return result;
                            }
                        }

                        // logic.update returns 2 when the current board step has finished; that
                        // value drives the transition table below.
                        int progress = logic.update(step);

                        if(state == 6)
                        {
                            if(logic.isPanFinished())
                                pendingState = 38;
                        }
                        else if(state == 7 && lotCheckPending)
                        {
                            lotCheckPending = false;

                            if(logic.needsActivatedLotHint())
                                pendingState = 39;
                            else if(logic.needsBlankLotHint())
                                pendingState = 40;
                            else if(logic.needsCentreHint())
                                pendingState = 41;
                        }
                        else if(state == 26 && logic.isAboveHalf())
                        {
                            disposeSubPopup();
                        }
                        else if(state == 31 && !popupCloseWaiting && menuPopup != null)
                        {
                            if(logic.isAtOrBelowHalf())
                            {
                                popupCloseWaiting = true;
                                closePopupAfterWait();
                            }
                        }

                        // Transitions after a finished board step: 8 to 9 to 11 to 37, and 10 to
                        // 12 to 24.
                        if(progress == 2)
                        {
                            if(state == 8)
                            {
                                pendingState = 9;
                            }
                            else if(state == 9)
                            {
                                pendingState = 11;
                            }
                            else if(state == 11)
                            {
                                logic.setQueuePhase(0);
                                pendingState = 37;
                            }
                            else if(state == 10)
                            {
                                pendingState = 12;
                            }
                            else if(state == 18)
                            {
                                // Coming back from 18 after 13, 16, 22 or 23: while
                                // logic.isFastMode is false, state 23 is entered instead, and 23
                                // in turn leaves for 42.
                                if((returnState == 13 || returnState == 16 || returnState == 22 || returnState == 23) && !logic.isFastMode())
                                {
                                    logic.trigger(23);
                                    pendingState = 23;
                                    return result;
                                }

                                if(returnState == 13)
                                    pendingState = 17;
                                else if(returnState == 16)
                                {
                                    returnState = 24;
                                    pendingState = 17;
                                }
                                else if(returnState == 22)
                                {
                                    returnState = 24;
                                    pendingState = 17;
                                }
                                else if(returnState == 23)
                                {
                                    if(logic.highlighted)
                                    {
                                        returnState = 24;
                                        pendingState = 17;
                                    }
                                    else
                                    {
                                        returnState = 13;
                                        pendingState = 17;
                                    }
                                }
                            }
                            else
                            {
                                // 22 and 23 go to the mini-game with subMode 0. From 22,
                                // returnState 14 becomes 13 and anything else 22, so state 18
                                // knows where to return.
                                if(state == 22 || state == 23)
                                {
                                    if(state == 22)
                                    {
                                        if(returnState == 14)
                                            returnState = 13;
                                        else
                                            returnState = 22;
                                    }

                                    if(state == 23)
                                        returnState = 23;

                                    subMode = 0;
                                    logic.setSubMode(0);
                                    pendingState = 42;
                                    return 4;
                                }

                                // In mode A, 17 goes to 24 when logic.highlighted is set, else
                                // checks flags and goes to 27; outside mode A it goes back to
                                // returnState.
                                if(state == 17)
                                {
                                    if(logic.isModeA())
                                    {
                                        if(logic.highlighted)
                                        {
                                            pendingState = 24;
                                        }
                                        else
                                        {
                                            logic.checkFlags();
                                            logic.computeRange();
                                            pendingState = 27;
                                        }
                                    }
                                    else
                                    {
                                        pendingState = returnState;
                                    }
                                }
                                else if(state == 21)
                                {
                                    pendingState = 10;
                                }
                                else if(state == 12)
                                {
                                    pendingState = 24;
                                }
                                else if(state == 37)
                                {
                                    // When logic's phase advances, phase 0 continues in 14 and
                                    // phase 4 ends the round: the continue popup 32 if counter 14
                                    // is still 0 and all sides are open, then the unlock popups 33
                                    // and 34, else state 7. Other phases leave the state as it is.
                                    if(logic.advancePhase())
                                        switch(logic.getPhase())
                                        {
                                        case 0:
                                            pendingState = 14;
                                            logic.setQueuePhase(1);
                                            break;
                                        case 4:
                                            logic.active = false;
                                            logic.setQueuePhase(-1);

                                            if(counters[14] == 0 && logic.allSidesOpen())
                                            {
                                                pendingState = 32;
                                            }
                                            else if(logic.checkScoreUnlocks())
                                            {
                                                pendingState = 33;
                                            }
                                            else if(logic.checkPointsUnlocks())
                                            {
                                                pendingState = 34;
                                            }
                                            else
                                            {
                                                pendingState = 7;
                                            }
                                        }
                                }
                                else if(state == 35 || state == 36)
                                {
                                    // 35 returns to returnState, while 36 uses the same popup
                                    // chain as phase 4; both then store themselves in returnState.
                                    if(state == 35)
                                        pendingState = returnState;
                                    else if(state == 36)
                                    {
                                        if(counters[14] == 0 && logic.allSidesOpen())
                                        {
                                            pendingState = 32;
                                        }
                                        else if(logic.checkScoreUnlocks())
                                        {
                                            pendingState = 33;
                                        }
                                        else if(logic.checkPointsUnlocks())
                                        {
                                            pendingState = 34;
                                        }
                                        else
                                        {
                                            if(logic.isModeA())
                                                logic.setQueuePhase(-1);

                                            pendingState = 7;
                                        }
                                    }

                                    returnState = state;
                                }
                                else if(state == 26)
                                {
                                    logic.computeRange();

                                    if(logic.isModeA())
                                        pendingState = 27;
                                    else
                                        pendingState = 28;
                                }
                                else if(state == 27)
                                {
                                    // With keyLocked, 27 resets the phases and goes to 29 in mode
                                    // B or C, else to 30; without it, it returns to 14 with
                                    // returnState 35.
                                    if(keyLocked)
                                    {
                                        logic.resetPhases();
                                        logic.active = false;

                                        if(logic.isModeB() || logic.isModeC())
                                            pendingState = 29;
                                        else
                                            pendingState = 30;
                                    }
                                    else
                                    {
                                        returnState = 35;
                                        pendingState = 14;
                                    }
                                }
                                else if(state == 28)
                                {
                                    // The mode flags are read before resetPhases, so 29 is chosen
                                    // only when mode B or C was on and the reset turned it off.
                                    boolean wasModeB = logic.isModeB();
                                    boolean wasModeC = logic.isModeC();
                                    logic.resetPhases();
                                    logic.active = false;

                                    if(wasModeB && !logic.isModeB())
                                        pendingState = 29;
                                    else if(wasModeC && !logic.isModeC())
                                        pendingState = 29;
                                    else
                                        pendingState = 30;
                                }
                                else if(state == 29)
                                {
                                    pendingState = 30;
                                }
                                else if(state == 31 && menuPopup == null)
                                {
                                    // Once menuPopup has closed, mode A goes to 37 in queue phase
                                    // 2, or to 7 when retryFlag is set; other modes go to the
                                    // continue popup 32 under its usual check, else to 7.
                                    if(logic.isModeA())
                                    {
                                        if(!logic.retryFlag)
                                        {
                                            logic.setQueuePhase(2);
                                            pendingState = 37;
                                        }
                                        else
                                        {
                                            logic.retryFlag = false;
                                            logic.setQueuePhase(-1);
                                            pendingState = 7;
                                        }
                                    }
                                    else
                                    {
                                        logic.active = false;

                                        if(counters[14] == 0 && logic.allSidesOpen())
                                            pendingState = 32;
                                        else
                                            pendingState = 7;
                                    }
                                }
                            }
                        }
                    }
                }

                // Popup open animation: popupOpenTime runs from 0 to 333 and the panel is drawn
                // scaled by popupOpenTime/333. Holding fire (bit 0x10) jumps straight to the end.
                if(menuPopup != null && subPopup == null)
                {
                    advancePanelSprites(step);
                    int previous = popupOpenTime;
                    popupOpenTime += step;

                    if((heldKeys & 0x10) != 0) {
                        popupOpenTime = 333;
                    }

                    if(popupOpenTime >= 333)
                    {
                        if(showBanner)
                        {                            
                            this.bannerSprite.advance(step);
                        }
                        
                        popupOpenTime = 333;

                        // Only on the first step that reaches 333 are the frame sprites moved to
                        // their last frame and the soft keys set again. updateSoftKeys sets the
                        // popup key table only when popupOpenTime is exactly 333.
                        if(previous < 333)
                        {
                            endPanelAnimation();
                            updateSoftKeys();
                        }                                    

                        // A result with selection[0] 0 and selection[1] other than 9 confirms the
                        // popup; each state below then sets nextState and closes through
                        // finishTransition.
                        int[] selection = menuPopup.update(step);

                        if(selection != null && selection[0] == 0 && selection[1] != 9)
                        {
                            if(state == 5)
                            {
                                nextState = 6;
                                finishing = true;
                                return finishTransition();
                            }

                            if(state == 38)
                            {
                                // The last intro page marks the intro done in counter 7 and asks
                                // for a save when 7 is entered; other pages queue 38 again, whose
                                // entry moves to the next page.
                                if(logic.isLastIntroPage())
                                {
                                    pendingSave = true;

                                    // The new-game mark is cleared unless the settings type is 4.
                                    if(GameScreen2.getSettings().getType() != 4)
                                        screen.clearNewGame();

                                    incrementCounter(7);
                                    nextState = 7;
                                }
                                else
                                {
                                    nextState = 38;
                                }

                                finishing = true;
                                return finishTransition();
                            }

                            if(state == 39)
                            {
                                // Each hint popup is counted in its own counter (8, 9 or 10) and
                                // returns to state 7.
                                incrementCounter(8);
                                nextState = 7;
                                finishing = true;
                                return finishTransition();
                            }

                            if(state == 40)
                            {
                                incrementCounter(9);
                                nextState = 7;
                                finishing = true;
                                return finishTransition();
                            }

                            if(state == 41)
                            {
                                incrementCounter(10);
                                nextState = 7;
                                finishing = true;
                                return finishTransition();
                            }

                            // State 45 leads into the mini-game (42) only when logic.isLastStage;
                            // otherwise the same popup is queued again.
                            if(state == 45)
                            {
                                if(logic.isLastStage())
                                {
                                    stackingGame.reset();
                                    incrementCounter(11);
                                    nextState = 42;
                                }
                                else
                                {
                                    nextState = 45;
                                }

                                finishing = true;
                                return finishTransition();
                            }

                            if(state == 46)
                            {
                                // The intro of each direct mode is counted, so requestReset skips
                                // it later, and the game starts in 1 or 3 with a save requested.
                                incrementCounter(12);
                                nextState = 1;
                                GameScreen.saveRequested = true;
                                finishing = true;
                                return finishTransition();
                            }

                            if(state == 47)
                            {
                                incrementCounter(13);
                                nextState = 3;
                                GameScreen.saveRequested = true;
                                finishing = true;
                                return finishTransition();
                            }

                            if(state == 32)
                            {
                                // The continue popup is counted so it appears once, then the
                                // unlock popups follow if due.
                                incrementCounter(14);
                                
                                if(logic.checkScoreUnlocks())
                                    nextState = 33;
                                else if(logic.checkPointsUnlocks())
                                    nextState = 34;
                                else
                                    nextState = 7;

                                finishing = true;
                                return finishTransition();
                            }

                            if(state == 33)
                            {
                                if(logic.checkPointsUnlocks())
                                    nextState = 34;
                                else
                                    nextState = 7;

                                finishing = true;
                                return finishTransition();
                            }

                            if(state == 34)
                            {
                                nextState = 7;
                                finishing = true;
                                return finishTransition();
                            }

                            // Confirming 30 queues 31 directly and keeps the popup open; it is
                            // closed later by closePopupAfterWait.
                            if(state == 30)
                            {
                                pendingState = 31;
                            }
                            else if(state == 19)
                            {
                                // Selection 2 goes on to 21 and 7 returns to the saved state.
                                if(selection[1] == 2)
                                    nextState = 21;
                                else if(selection[1] == 7)
                                    nextState = returnState;

                                finishing = true;
                                return finishTransition();
                            }
                            else if(state == 20)
                            {
                                if(selection[1] == 2)
                                {
                                    // Selection 2 keeps returnState 14 and sets anything else to
                                    // 16 before state 22.
                                    if(returnState != 14)
                                        returnState = 16;

                                    nextState = 22;
                                }
                                else if(selection[1] == 7)
                                {
                                    nextState = returnState;
                                }

                                finishing = true;
                                return finishTransition();
                            }
                            else if(state == 44)
                            {
                                if(mode == 1 || mode == 2)
                                {
                                    // Command 23 restarts the same mode through requestReset, and
                                    // 13 leaves with resultCode 2.
                                    if(selection[1] == 23)
                                    {
                                        restartAfterClose = true;
                                        finishing = true;
                                        return finishTransition();
                                    }

                                    if(selection[1] == 13)
                                    {
                                        resultCode = 2;
                                        finishing = true;
                                        return finishTransition();
                                    }
                                }
                                else if(mode == 0)
                                {
                                    // The mini-game result reaches logic only when complete;
                                    // either way update returns 3 and the board continues in 18.
                                    if(stackingGame.isComplete())
                                    {
                                        logic.setFastMode(true);
                                        logic.setResultScore(stackingGame.getScore());
                                        logic.setResultGrade(stackingGame.getGrade());
                                    }
                                    else
                                    {
                                        logic.setFastMode(false);
                                    }

                                    resultCode = 3;
                                    nextState = 18;
                                    finishing = true;
                                    return finishTransition();
                                }
                            }
                        }
                    }
                }

                // subPopup opens in the same way as menuPopup, sharing popupOpenTime.
                if(subPopup != null)
                {
                    advancePanelSprites(step);
                    int previous = popupOpenTime;
                    popupOpenTime += step;

                    if((heldKeys & 0x10) != 0)
                        popupOpenTime = 333;

                    if(popupOpenTime >= 333)
                    {    
                        if(showBanner)
                        {                            
                            this.bannerSprite.advance(step);
                        }

                        popupOpenTime = 333;

                        if(previous < 333)
                        {
                            endPanelAnimation();
                            updateSoftKeys();
                        }

                        int[] selection = subPopup.update(step);

                        // For subPopup any selection with selection[0] 0 counts, whatever
                        // selection[1] holds.
                        if(selection != null && selection[0] == 0)
                        {
                            if(state == 24)
                            {
                                // Confirming 24 only settles logic and sets nextState; the move to
                                // 25 is queued by the check after this block once logic.update
                                // returns 2.
                                logic.settle();
                                nextState = 25;
                            }
                            else if(state == 25)
                            {
                                pendingSave = true;
                                logic.computeRange();

                                // With no pending or blocked work the round ends here. Both popups
                                // close (closeBothPopups); modeA goes to 37 unless retryFlag is
                                // set, in which case it clears the flag and goes to 7. Otherwise 26
                                // is queued.
                                if(!logic.hasPending() && !logic.isBlocked())
                                {
                                    finishing = true;
                                    closeBothPopups = true;
                                    logic.active = false;

                                    if(logic.getBaseLevelA() <= 3)
                                        logic.clearLevelAExtended();

                                    if(logic.isModeA())
                                    {
                                        if(logic.retryFlag)
                                        {
                                            logic.retryFlag = false;
                                            logic.setQueuePhase(-1);
                                            nextState = 7;
                                        }
                                        else
                                        {
                                            logic.setQueuePhase(2);
                                            nextState = 37;
                                        }
                                    }
                                    else
                                    {
                                        logic.active = false;
                                        nextState = 7;
                                    }

                                    return finishTransition();
                                }

                                // Otherwise state 26 plays the board animation, which disposes the
                                // totals popup once logic is above half.
                                pendingState = 26;
                            }
                        }
                    }
                }

                // In state 24 logic is stepped only after the totals popup has opened.
                if(state == 24 && popupOpenTime >= 333 && logic.update(step) == 2)
                    pendingState = 25;
            }
        }

        return result;
    }

    public final void clearBoardLoaded()
    {
        boardLoaded = false;
    }

    /**
     * Number of loadBoardStep steps. Also sets boardPageCount, which loadBoardStep depends on.
     */
    public final int getBoardLoadSteps()
    {
        boardPageCount = IconCache.pageCount(2);
        // Page preloads, four single steps, 31 group steps and the strings step.
        return boardPageCount + 5 + 31;
    }

    /**
     * Number of loadPlayStep steps. Also sets playPageCount.
     */
    public final int getPlayLoadSteps()
    {
        playPageCount = IconCache.pageCount(3);
        return playPageCount + 1;
    }

    /**
     * Needs timerSprite and stackingGame, so it can run only after loadPlayStep. The soft keys are
     * refreshed on the next update.
     */
    public final void restartView()
    {
        timerSprite.play(0, -1, true);
        stackingGame.reset();
        softKeysStale = true;
    }

    /**
     * Index -1 is ignored, as in setCounter.
     */
    public final void incrementCounter(int index)
    {
        if(index != -1 && index < 23)
            counters[index]++;
    }

    public final int getCounter(int index)
    {
        return counters[index];
    }

    /**
     * After this stackingGame is null, so code that uses it needs loadPlayStep to build a new one first.
     */
    public final void release()
    {
        resultScoreLabel = null;
        heightLabel = null;
        targetLabel = null;
        logic.clearText();
        levelCompleteText = null;
        notCompleteText = null;
        stackingGame.release();
        stackingGame = null;    
    }

    /**
     * Drops input and any pending hint check and has the soft keys refreshed on the next update,
     * without changing the state.
     */
    public final void resetLayout()
    {
        resetInput();
        lotCheckPending = false;
        softKeysStale = true;
        Platform.display.flush();
    }

    /**
     * Clears input and popups and queues the starting state for the mode, applied on the next
     * update. Mode 1 starts with intro 46 and mode 2 with intro 47 until their counters are
     * raised, then go straight to 1 or 3; mode 0 releases the board and starts at 5 for a new
     * game, else 7.
     */
    public final void requestReset()
    {
        pendingSave = false;
        lotCheckPending = false;
        softKeysStale = true;
        resetInput();
        pendingInit = true;
        disposePopup();
        disposeSubPopup();

        if(mode == 1)
        {
            if(counters[12] == 0)
                pendingState = 46;
            else
                pendingState = 1;
        }
        else if(mode == 2)
        {
            if(counters[13] == 0)
                pendingState = 47;
            else
                pendingState = 3;
        }
        else if(mode == 0)
        {
            logic.releaseBoard();
        
            if(screen.isNewGame())
                pendingState = 5;
            else
                pendingState = 7;

            logic.requestLayout();
        }
    }

    /**
     * Drops texts, the view and the icon fields, then releases icon pages 2 and 3, which loadBoardStep
     * and loadPlayStep preloaded. The icon fields are only set to null here.
     */
    public final void dispose()
    {
        levelCompleteText = null;
        heightLabel = null;
        targetLabel = null;
        resultScoreLabel = null;
        notCompleteText = null;
        newBoardText = null;
        useLotQuestion = null;
        buildHereQuestion = null;
        totalsTitle = null;
        scoreLabel = null;
        timeLabel = null;
        endlessIntroText = null;
        timeAttackIntroText = null;
        
        if(logic != null)
        {
            logic.clearText();
            logic.releaseBoard();
        }
        
        if(stackingGame != null)
        {
            stackingGame.release();
            stackingGame = null;
        }

        if(gaugeTop != null)
        {
            gaugeTop = null;
        }

        if(gaugeMiddle != null)
        {
            gaugeMiddle = null;
        }

        if(gaugeBottom != null)
        {
            gaugeBottom = null;
        }

        if(gaugeFrame != null)
        {
            gaugeFrame = null;
        }

        if(gaugeSegment != null)
        {
            gaugeSegment = null;
        }

        if(topBarSprite != null)
        {
            topBarSprite = null;
        }

        if(bottomBarSprite != null)
        {
            bottomBarSprite = null;
        }

        if(counterSprite != null)
        {
            counterSprite = null;
        }

        if(timerSprite != null)
        {
            timerSprite = null;
        }

        IconCache.releasePage(2);
        IconCache.releasePage(3);
    }

    /**
     * Sets all 23 counters to 0, so every show-once popup appears again, and has logic reset its
     * board.
     */
    public final void resetCounters()
    {
        for(int index = 0; index < 23; ++index)
            counters[index] = 0;

        logic.resetBoard();
    }

}
