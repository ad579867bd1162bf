/*
 * Lays out, animates, paints and takes input for a menu panel whose menuType selects its kind: 0
 * is a list of equal-height rows with one selected row, 1 is wrapped text scrolled by pixels, and
 * 3 holds sub-menus, showing the selected one and switching sideways between them. A caller runs
 * setup, fills slots with setItem or its variants, sets a title, then calls setBounds, whose
 * layout call measures every item into itemBounds and fixes the list window. Each frame, update
 * advances animations, scrolling and marquees, and hands back at most one event queued by
 * handleKey or handlePointer. paintAt draws from that cached layout and records the origin that
 * pointer input is measured against. The arrow and side icons, the marker and the wrapping font
 * are static, so all nodes share them, and scrollingPaused stops a parent and its child from both
 * advancing them.
 */
package game2;

import platform.ui.graphics.Image;
import platform.ui.graphics.Graphics;
import java.util.Vector;

public final class MenuNode {

    /**
     * Shared up-arrow animation. Each setup replaces it with a fresh copy of scrollUpSource, so
     * the most recently set-up node fixes its state for every node.
     */
    private static Animation2 scrollUpIcon;
    private static Animation2 scrollDownIcon;
    /**
     * Set by a type 3 parent only while its shown sub-menu runs update, so the shared arrows and
     * side icons advance once per frame, from the outermost node.
     */
    private static boolean scrollingPaused;
    /**
     * Optional selection marker. For nodes with markerEnabled (style 8), paintItem draws it beside
     * the selected row instead of the highlight fill, and update advances it.
     */
    static Animation2 marker;
    /**
     * Scratch font used by layout to wrap one item's text. It is chosen per item and set back to
     * null once that item is wrapped.
     */
    private static BitmapFont activeFont;
    /**
     * Templates that setup copies into scrollUpIcon and scrollDownIcon. They must be set before
     * the first setup, because copy() is called on them without a null check.
     */
    static Animation2 scrollUpSource;
    static Animation2 scrollDownSource;
    /**
     * Vertical pixels reserved above and below the list when layout picks the arrow layout. The
     * arrows are centred in these bands.
     */
    static int topArrowSpace;
    static int bottomArrowSpace;
    /**
     * Icons drawn beside a type 3 node's content when it has more than one sub-menu. Their widths
     * come off contentWidth, and tapping them switches sub-menu.
     */
    static Animation2 leftIcon;
    static Animation2 rightIcon;
    static int leftIconWidth;
    static int rightIconWidth;
    /**
     * Fonts that setup passes to setFonts. A null one leaves that font of the node unset.
     */
    static BitmapFont defaultTitleFont;
    static BitmapFont defaultTextFont;
    static BitmapFont defaultItemFont;

    /**
     * Per-item animations used in place of badges. paintItemIcons picks their frame from the
     * item's state, and clearItem releases them.
     */
    Animation2[] itemIcons;
    /**
     * Index of the selected item, or -1 when there is none. For a type 3 node it picks the shown
     * sub-menu. layout and selectItem keep it on a selectable slot.
     */
    int selectedIndex;
    /**
     * Current value of each type 4 or type 5 item, allocated on first use with one slot per item.
     * Type 4 values run from 0 to choiceCounts - 1. Type 5 values index the option arrays.
     */
    int[] choiceValues;
    /**
     * Number of values an item can take. For type 4 it is one more than the block count passed to
     * setChoiceItem, so value 0 means no block is filled. For type 5 it is the longer of the label
     * and badge arrays.
     */
    int[] choiceCounts;
    Animation2[] choiceIcons;
    MenuNode[] subMenus;
    /**
     * Optional per-item list of durations in animTick units. paintItem shows the item during even
     * entries and hides it during odd ones.
     */
    int[][] blinkPatterns;
    /**
     * Optional per-item font choice for text: 1 uses the title font, 2 the item's own font and 3
     * the text font.
     */
    int[] itemFontStyles;
    /**
     * Elapsed time not yet turned into whole pixels by update's continuous scroll. It is carried
     * from frame to frame, so the scroll speed does not depend on frame length.
     */
    private int scrollAccumulator;
    /**
     * Centre of the scroll arrows in node-local coordinates. layout sets these only when it picks
     * the arrow layout, and both paintAt and handlePointer read them.
     */
    private int arrowX;
    private int upArrowY;
    private int downArrowY;
    /**
     * Key-scroll hold state for menuType 1. It is 0 right after a press and 1 once update has
     * taken a step or the pointer started the scroll. It is 2 when the key was released before the
     * first step.
     */
    private int scrollHoldState;
    /**
     * Scratch marquee state. update copies the title's or the selected item's offset, direction
     * and timer into these three fields, runs updateTitleScroll, then copies them back, so one
     * routine serves both.
     */
    private int scrollPhase;
    private int scrollDirectionState;
    private int scrollTimer;
    /**
     * Fonts with cached heights: the title font for the title bar, the text font for wrapped type
     * 1 lines and the item font for list rows.
     */
    private BitmapFont titleFont;
    private int titleFontHeight;
    private BitmapFont textFont;
    private int textFontHeight;
    private BitmapFont itemFont;
    private int itemFontHeight;
    /**
     * Title alignment bits: 1 centres the title, 4 right-aligns it, and otherwise it sits flush
     * left.
     */
    private int titleAlign;
    /**
     * Title marquee offset in pixels. It swings from -25 to 25 past the overflow. paintItemText
     * shifts only for values from 0 up to the overflow, so both ends act as pauses.
     */
    private int titleScrollOffset;
    private int titleScrollDir;
    private int titleScrollTimer;
    /**
     * Title text waiting to be measured. A non-measuring layout moves it into titleLines and
     * clears it.
     */
    private String titleText;
    /**
     * Measured title lines. layout fills this with a single line taken from titleText.
     */
    private String[] titleLines;
    private Image titleBadge;
    private Animation2 titleIcon;
    /**
     * Horizontal start of the title within its bar, derived from titleAlign.
     */
    private int titleIconOffset;
    /**
     * Height of the title bar: the taller of the title font and the title icon, plus 12, or 0 when
     * there is no title.
     */
    private int titleHeight;
    /**
     * Width given to the title text, including 16 pixels of padding, or 0 when there is no text.
     */
    private int titleTextWidth;
    /**
     * Width of the title icon or badge plus 16, or 0.
     */
    private int titleIconWidth;
    /**
     * Left edge and width of the item column inside the padding. For a type 3 node with several
     * sub-menus, the side icons narrow it further.
     */
    private int contentX;
    private int contentWidth;
    /**
     * Alignment bits from setup. Bit 1 centres items and bit 4 right-aligns them. Bits 2 and 8
     * centre or bottom-align a list shorter than its window. paintItem compares the whole value
     * when placing the marker.
     */
    private int layoutFlags;
    /**
     * Four ints per item, starting at index << 2: x offset within the content column, y offset
     * from the list top, width and height.
     */
    private int[] itemBounds;
    /**
     * Type 1 only: the number of text rows that sit beside each item's icon.
     */
    private int[] itemLineCounts;
    /**
     * Width reserved for each item's text, including 16 pixels of padding.
     */
    private int[] itemTextWidths;
    /**
     * Width of each item's icon column, including 16 pixels. For type 0 every item gets the widest
     * one.
     */
    private int[] itemIconWidths;
    /**
     * Badge images of each item.
     */
    private Image[][] itemBadges;
    /**
     * Text of each item.
     */
    private String[] itemTexts;
    /**
     * Wrapped text lines filled by layout. Later layouts reuse them once itemTexts has been
     * cleared.
     */
    private String[][] itemLines;
    /**
     * Number of lines in each item's itemLines.
     */
    private int[] itemLineTotals;
    /**
     * Per-item state. 0 is normal and 1 blocks activation and value changes. Any non-zero value
     * draws the item with icon state 2.
     */
    private int[] itemStates;
    /**
     * Value reported in pendingEvent[1] when the item is activated or its value changes.
     */
    private int[] itemValues;
    /**
     * Number of whole type 0 rows that fit in the list window.
     */
    private int visiblePageCount;
    private boolean hasBackground;
    private boolean hasFrame;
    /**
     * When set, the title bar is measured and drawn across the whole view rectangle rather than
     * the node's own width.
     */
    private boolean titleSpansView;
    private boolean hasTitleBackground;
    private int backgroundColor;
    private int backgroundEndColor;
    private int titleColor;
    private int titleEndColor;
    private int highlightColor;
    /**
     * When set, layout keeps the arrow layout even for a list that fits, as long as that layout
     * still shows at least three rows or text lines.
     */
    private boolean reserveArrowSpace;
    private int paddingX;
    private int paddingY;
    /**
     * Visible area, in the coordinates that paintAt positions use. setup takes the screen size and
     * a type 3 parent assigns its sub-menus their part. isVisibleAndClip tests against this area.
     */
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;
    /**
     * Height at the bottom of the view that list content does not reach.
     */
    private int bottomBarHeight;
    private int menuType;
    /**
     * Position given to setBounds, which paint draws at.
     */
    private int savedX;
    private int savedY;
    /**
     * Set while an event waits in pendingEvent. Until update returns and clears it, handleKey
     * drops new key input.
     */
    private boolean hasPendingEvent;
    /**
     * Origin where this node was last painted. Pointer coordinates become local by subtracting it.
     * layout sets it to Integer.MAX_VALUE, so pointer hits miss until setBounds or paint records a
     * real origin.
     */
    private int lastX;
    private boolean hasTitle;
    /**
     * Height of every non-empty type 0 row: the tallest icon or font plus 12.
     */
    private int rowHeight;
    /**
     * Marquee state of the selected item's first line, working like the title's. selectItem resets
     * it.
     */
    private int itemScrollX;
    private int itemScrollDir;
    private int itemScrollTimer;
    /**
     * Width of a type 5 item's label column and icon column. For type 4, choiceIconWidths holds
     * the block graphic's width. Both arrays are allocated only when a type 0 node holds such an
     * item.
     */
    private int[] choiceTextWidths;
    private int[] choiceIconWidths;
    /**
     * Option labels of type 5 items, indexed by choiceValues.
     */
    private String[][] itemSubTexts;
    /**
     * Option images of type 5 items, indexed by choiceValues.
     */
    private Image[][] choiceBadges;
    /**
     * True for a type 3 node with more than one sub-menu.
     */
    private boolean hasSideIcons;
    /**
     * Running time used by blink patterns. It is kept to 28 bits so it stays non-negative.
     */
    private int animTick;
    /**
     * Continuous scroll direction: 0 stopped, 1 down (the offset grows) and 2 up.
     */
    int scrollMode;
    /**
     * Pixels the list is scrolled by. While scrolling, update keeps it between 0 and contentHeight
     * - listHeight.
     */
    int scrollOffset;
    int savedScroll;
    /**
     * Bottom edge of the last item, which is the height of all items together.
     */
    int contentHeight;
    /**
     * Optional per-item fonts for fontForItem. Null entries fall back to itemFont.
     */
    BitmapFont[] itemFonts;
    int style;
    /**
     * Node size after the frame's 8 pixels are taken off.
     */
    int viewportWidth;
    int viewportHeight;
    int itemCount;
    int lastY;
    /**
     * Top and height of the list window, below the title and any arrow band.
     */
    int listY;
    int listHeight;
    /**
     * Kind of each slot: -1 empty, 0 activates, 4 is a level control and 5 cycles options. Types
     * 0, 4, 5 and 7 can take the selection.
     */
    int[] itemTypes;
    private boolean showScrollArrows = true;
    /**
     * Turned on by style 8. It makes the selected row use the marker and makes the background call
     * GameMenu.drawOverlay first.
     */
    private boolean markerEnabled = false;
    // [0] event type, [1] item value or key code
    private final int[] pendingEvent = new int[2];
    /**
     * Two key codes, each -1 when unset. [0] activates the selected item or confirms. [1] reports
     * event 0 on a type 0 node. resetState passes both to GameScreen2.setSoftKey.
     */
    final int[] keyState = new int[2];

    /**
     * Sizes every per-item array to count and marks all slots empty, so it must run before any
     * setItem. It also takes fresh arrow copies, the default fonts, style 2 and the screen size as
     * the view.
     */
    public final void setup(int type, int count, int layout) {

        this.menuType = type;
        this.selectedIndex = -1;
        this.scrollOffset = 0;
        this.scrollMode = 0;
        this.layoutFlags = layout;
        this.scrollAccumulator = 0;
        this.titleAlign = layout;
        this.itemTypes = new int[count];
        for (int i = 0; i < count; i++) {
            this.itemTypes[i] = -1;
        }
        this.itemTexts = new String[count];
        this.itemLines = new String[count][];
        this.itemLineTotals = new int[count];
        this.itemValues = new int[count];
        this.itemStates = new int[count];
        this.itemBadges = new Image[count][];
        this.itemIcons = new Animation2[count];
        // Copying replaces the shared static arrows for every node.
        scrollUpIcon = scrollUpSource.copy();
        scrollDownIcon = scrollDownSource.copy();
        this.itemCount = count;
        this.titleScrollDir = 1;
        this.hasTitle = false;
        this.itemScrollDir = 1;

        // Only a type 3 node gets subMenus. layout, handleKey, update and paintAt index it only
        // for that type.
        if (type == 3) {
            this.subMenus = new MenuNode[count];
        }

        // No keys are bound until the caller fills keyState.
        this.keyState[0] = -1;
        this.keyState[1] = -1;
        this.setFonts(defaultTitleFont, defaultTextFont, defaultItemFont);
        this.setStyle(2);
        this.viewWidth = GameScreen2.getWidth();
        this.viewHeight = GameScreen2.getHeight();
        this.bottomBarHeight = GameScreen2.getBarHeight();
    }

    /**
     * Sets background, title bar, highlight and frame flags from a preset. A case leaves any field
     * it does not name at its previous value, and an unknown id changes only the padding and
     * style.
     */
    public final void setStyle(int styleId) {
        switch (styleId) {
            case 1:
                this.hasBackground = true;
                this.backgroundColor = 0xFFFFFF;
                this.backgroundEndColor = 0xFFFFFF;
                this.titleSpansView = false;
                this.hasTitleBackground = false;
                this.highlightColor = 0x90C0D6;
                this.hasFrame = false;
                this.reserveArrowSpace = true;
                break;
            case 2:
                this.hasBackground = false;
                this.titleSpansView = true;
                this.highlightColor = 0x94D523;
                this.hasFrame = false;
                this.reserveArrowSpace = true;
                break;
            case 3:
                this.hasBackground = true;
                this.backgroundColor = 0xB3C3D1;
                this.backgroundEndColor = 0xD0E1EF;
                this.titleSpansView = false;
                this.hasTitleBackground = true;
                this.titleColor = 0xCCCCFF;
                this.titleEndColor = 0x9999FF;
                this.highlightColor = 0x94D523;
                this.hasFrame = false;
                this.reserveArrowSpace = true;
                break;
            case 4:
                this.hasBackground = true;
                this.backgroundColor = 0xB3C3D1;
                this.backgroundEndColor = 0xD0E1EF;
                this.titleSpansView = true;
                this.hasTitleBackground = true;
                this.titleColor = 0xCCCCFF;
                this.titleEndColor = 0x9999FF;
                this.highlightColor = 0x94D523;
                this.hasFrame = true;
                this.reserveArrowSpace = false;
                break;
            case 5:
                this.hasBackground = true;
                this.backgroundColor = 0xB3C3D1;
                this.backgroundEndColor = 0xD0E1EF;
                this.titleSpansView = false;
                this.hasTitleBackground = true;
                this.highlightColor = 0x94D523;
                this.hasFrame = true;
                this.reserveArrowSpace = false;
                break;
            case 6:
                this.hasBackground = false;
                this.titleSpansView = false;
                this.hasTitleBackground = true;
                this.titleColor = 0xCCCCFF;
                this.titleEndColor = 0x9999FF;
                this.highlightColor = 0x94D523;
                this.hasFrame = false;
                this.reserveArrowSpace = false;
                break;
            case 7:
                this.hasBackground = false;
                this.titleSpansView = false;
                this.hasTitleBackground = true;
                this.titleColor = 0xCCCCFF;
                this.titleEndColor = 0x9999FF;
                this.highlightColor = 0x94D523;
                this.hasFrame = true;
                this.reserveArrowSpace = false;
                break;
            case 8:
                this.markerEnabled = true;
                this.hasBackground = true;
                this.backgroundColor = 0xB3C3D1;
                this.backgroundEndColor = 0xD0E1EF;
                this.titleSpansView = false;
                this.hasTitleBackground = false;
                this.highlightColor = 0x94D523;
                this.hasFrame = false;
                this.reserveArrowSpace = true;
                break;
            default:
                break;
        }

        // The frame takes 4 pixels on each side (layout removes 8), so framed styles keep their
        // padding at 1.
        if (this.hasFrame) {
            this.paddingX = 1;
            this.paddingY = 1;
        } else {
            this.paddingX = 8;
            this.paddingY = 8;
        }
        this.style = styleId;
    }

    /**
     * An occupied slot is cleared first, which releases its animations and may move the selection
     * off it. The text waits in itemTexts until the next non-measuring layout wraps it, so a slot
     * set after setBounds needs another layout to show.
     */
    public final void setItem(int itemIndex, int itemType, String text, Image[] badges, int value) {
        if (this.itemTypes[itemIndex] != -1) {
            this.clearItem(itemIndex);
        }
        this.itemTypes[itemIndex] = itemType;
        this.itemValues[itemIndex] = value;
        this.itemBadges[itemIndex] = badges;
        this.itemTexts[itemIndex] = text;
    }

    /**
     * Same as setItem but with an animation instead of badges. The icon is stored after setItem,
     * because setItem's clearItem releases the slot's previous icon.
     */
    public final void setItemIcon(int itemIndex, int itemType, String text, Animation2 icon, int value) {
        this.setItem(itemIndex, itemType, text, null, value);
        this.itemIcons[itemIndex] = icon;
    }

    /**
     * Makes a type 4 level item. The choice arrays are allocated at itemCount on first use and
     * shared with type 5 items. Example: choiceCount 5 stores 6, which gives values 0 to 5 and
     * five blocks.
     */
    public final void setChoiceItem(int itemIndex, String text, Image[] badges, int choiceValue, int choiceCount, int itemValue) {
        this.setItem(itemIndex, 4, text, badges, itemValue);
        if (this.choiceValues == null) {
            this.choiceValues = new int[this.itemCount];
            this.choiceCounts = new int[this.itemCount];
        }
        this.choiceValues[itemIndex] = choiceValue;
        this.choiceCounts[itemIndex] = choiceCount + 1;
    }

    /**
     * Makes a type 5 option item starting at option 0. Its count is the longer of subTexts and
     * optionBadges, so 3 labels and 4 badges give 4 values. choiceIcons is only allocated here,
     * and an animation can be placed in it afterwards.
     */
    public final void setSliderItem(int itemIndex, String text, Image[] badges, String[] subTexts, Image[] optionBadges, int itemValue) {
        this.setItem(itemIndex, 5, text, badges, itemValue);
        if (this.choiceValues == null) {
            this.choiceValues = new int[this.itemCount];
            this.choiceCounts = new int[this.itemCount];
        }
        this.choiceValues[itemIndex] = 0;
        this.choiceCounts[itemIndex] = subTexts != null ? subTexts.length : 0;
        if (this.itemSubTexts == null) {
            this.itemSubTexts = new String[this.itemCount][];
        }
        this.itemSubTexts[itemIndex] = subTexts;
        this.choiceCounts[itemIndex] = Math.max(this.choiceCounts[itemIndex], optionBadges != null ? optionBadges.length : 0);
        if (this.choiceBadges == null) {
            this.choiceBadges = new Image[this.itemCount][];
        }

        this.choiceBadges[itemIndex] = optionBadges;
        if (this.choiceIcons == null) {
            this.choiceIcons = new Animation2[this.itemCount];
        }
    }

    /**
     * Clears transient input state after the selection changes. It releases held keys through
     * GameScreen2, and for a type 3 node it resets the shown sub-menu instead of this node.
     */
    private void resetState() {
        GameScreen2.releaseHeldKeys(0);

        if (this.menuType == 3) {
            if (this.selectedIndex != -1) {

                this.subMenus[this.selectedIndex].reset();
            }
        } else {
            int itemState = 0;
            if (this.itemStates != null && this.selectedIndex < this.itemStates.length && this.selectedIndex != -1) {

                itemState = this.itemStates[this.selectedIndex];
            }
            // The first key is left alone while the selected item has state 1.
            if (this.keyState[0] != -1 && itemState != 1) {

                GameScreen2.setSoftKey(this.keyState[0], 0);
            }
            if (this.keyState[1] != -1) {
                GameScreen2.setSoftKey(this.keyState[1], 0);
            }
            // Text pages go back to the top. Lists keep the scroll that selectItem set.
            if (this.menuType == 1) {

                this.scrollOffset = 0;
            }
            // Restarts the selected item's marquee timer.
            this.itemScrollTimer = 0;
        }

        if (this.menuType == 3 && this.hasSideIcons) {

            leftIcon.play(0, -1, true);
            rightIcon.play(0, -1, true);
        }
    }

    /**
     * Full reset for showing the node again. On top of resetState it stops continuous scroll,
     * delays the title marquee by 2000 time units and returns the shared arrows to animation 0.
     */
    public final void reset() {
        this.resetState();
        this.scrollMode = 0;
        this.titleScrollTimer = 2000;
        this.titleScrollOffset = 0;
        this.animTick = 0;
        scrollUpIcon.play(0, -1, true);
        scrollDownIcon.play(0, -1, true);
        if (leftIcon != null) {
            rightIcon.play(0, -1, true);
            leftIcon.play(0, -1, true);
        }
    }

    /**
     * Releases every item's animations and sub-menus through clearItem, then the title icon.
     */
    public final void dispose() {
        if (this.itemTypes != null) {
            for (int itemIndex = 0; itemIndex < this.itemCount; ++itemIndex) {
                this.clearItem(itemIndex);
            }
        }
        if (this.titleIcon != null) {
            this.titleIcon.release();
        }
    }

    /**
     * Lays out with a zero origin, then stores x and y as the paint and pointer origin, since
     * layout works only in node-local coordinates. Storing lastX and lastY afterwards replaces the
     * Integer.MAX_VALUE that layout leaves there.
     */
    public final void setBounds(int x, int y, int width, int height) {
        this.savedY = this.savedX = 0;
        this.lastY = this.lastX = 0;
        this.layout(width, height, false);
        this.savedX = x;
        this.savedY = y;
        this.lastX = x;
        this.lastY = y;
    }

    /**
     * A null argument keeps the current font. Heights are cached because layout and painting use
     * them for every line.
     */
    public final void setFonts(BitmapFont titleFont, BitmapFont textFont, BitmapFont itemFont) {
        if (titleFont != null) {
            this.titleFont = titleFont;
            this.titleFontHeight = titleFont.getHeight();
        }
        if (textFont != null) {
            this.textFont = textFont;
            this.textFontHeight = textFont.getHeight();
        }
        if (itemFont != null) {
            this.itemFont = itemFont;
            this.itemFontHeight = itemFont.getHeight();
        }
    }

    /**
     * hasTitle is true when either text or a badge is given. layout later moves the text into
     * titleLines.
     */
    public final void setTitle(String title, Image badge, int layout) {
        this.hasTitle = title != null || badge != null;
        this.titleText = title;
        this.titleBadge = badge;
        this.titleAlign = layout;
    }

    /**
     * Passes a null badge to setTitle, so any badge is dropped and the animation is used instead.
     */
    public final void setTitleIcon(String title, Animation2 titleIcon, int layout) {
        this.setTitle(title, null, layout);
        this.hasTitle = this.hasTitle || titleIcon != null;
        this.titleIcon = titleIcon;
    }

    /**
     * Measures the title, the items and the list window for the given size. With measureOnly it
     * only computes sizes for getHeightFor and getMinWidth: it keeps itemTexts and titleText,
     * leaves type 4 and 5 rows at their natural width, skips placing sub-menus and keeps the
     * selection and scroll. Without it, text is consumed into lines, sub-menus are placed and laid
     * out, and the selection is moved onto a selectable slot and scrolled into view.
     */
    final void layout(int width, int height, boolean measureOnly) {
        // The frame takes 4 pixels on each side, so the usable size loses 8 in each direction.
        // getHeightFor and getMinWidth add them back.
        if (this.hasFrame) {
            width -= 8;
            height -= 8;
        }

        this.viewportWidth = width;
        this.viewportHeight = height;
        // Side arrows appear only when there is more than one sub-menu to switch between.
        if (this.menuType == 3) {
            int count = 0;

            for (int i = 0; i < this.subMenus.length; ++i) {
                count += this.subMenus[i] != null ? 1 : 0;
            }

            this.hasSideIcons = count > 1;
        }

        this.contentX = this.paddingX;
        this.contentWidth = width - (this.paddingX << 1);
        if (this.menuType == 3 && this.hasSideIcons) {
            this.contentWidth -= leftIconWidth + rightIconWidth;
            this.contentX += leftIconWidth;
        }

        if (this.hasTitle) {
            int titleWidth = 0;
            int iconHeight = 0;
            // When both are set, the title icon overrides the badge for size. Each comes with 16
            // pixels of padding.
            if (this.titleBadge != null) {
                titleWidth = this.titleBadge.getWidth() + 16;
                iconHeight = this.titleBadge.getHeight();
            }

            if (this.titleIcon != null) {
                titleWidth = this.titleIcon.getWidth() + 16;
                iconHeight = this.titleIcon.getHeight();
            }

            this.titleIconWidth = titleWidth;
            // Example: a 14-pixel font and a 20-pixel icon give a 32-pixel bar.
            this.titleHeight = Math.max(this.titleFontHeight, iconHeight) + 12;
            int availableWidth;
            if (this.titleSpansView) {
                availableWidth = this.viewWidth;
            } else {
                availableWidth = this.viewportWidth;
            }

            // The title stays a single line and is not wrapped.
            if (this.titleText != null) {
                this.titleLines = new String[]{this.titleText};
            }

            int maxLineWidth = 0;
            boolean hasLines = false;
            if (this.titleLines != null) {

                for (int lineIndex = 0; lineIndex < this.titleLines.length; ++lineIndex) {
                    maxLineWidth = Math.max(maxLineWidth, this.titleFont.stringWidth(this.titleLines[lineIndex]));
                }

                hasLines = true;
                // A real layout clears titleText, so later layouts measure the same titleLines
                // instead of rebuilding them.
                if (!measureOnly) {
                    this.titleText = null;
                }
            }

            if (hasLines) {
                // The text gets its widest line, capped so that text, icon and 16 pixels of
                // padding fit, plus 16. Example: a 150-pixel line, width 128 and icon width 36
                // give min(150, 76) + 16 = 92.
                this.titleTextWidth = Math.min(maxLineWidth, availableWidth - titleWidth - 16) + 16;
                titleWidth += this.titleTextWidth;
            } else {
                this.titleTextWidth = 0;
            }

            this.titleIconOffset = 0;
            // Bit 1 centres the whole title, icon and text together, and bit 4 pushes it right.
            // Example: width 128 and a 92-pixel title give an offset of 18 when centred.
            if ((this.titleAlign & 1) != 0) {
                this.titleIconOffset = availableWidth - titleWidth >> 1;
            } else if ((this.titleAlign & 4) != 0) {
                this.titleIconOffset = availableWidth - titleWidth;
            }
        } else {
            this.titleHeight = 0;
        }

        int topY;
        // The list starts under the title. With a full-width title bar, a padding gap follows it
        // as well.
        if (this.hasTitle) {
            topY = this.titleHeight;
            if (this.titleSpansView) {
                topY += this.paddingY;
            }
        } else {
            topY = this.paddingY;
        }

        this.listY = topY;
        // Bottom of the visible view area, above the bottom bar.
        int visibleBottom = this.viewY + this.viewHeight - this.bottomBarHeight;
        // List height without arrows: down to the bottom padding, and no lower than the visible
        // bottom.
        int fullListHeight = Math.min(this.viewportHeight - this.listY - this.paddingY, visibleBottom - this.listY);
        // List height with arrows: the same limits, also minus the top and bottom arrow bands.
        int arrowListHeight = Math.min(this.viewportHeight - this.paddingY - bottomArrowSpace, visibleBottom) - this.listY - topArrowSpace;
        int maxItemWidth = 0;
        int maxItemHeight = 0;
        boolean hasDetailedItem = false;
        int itemIndex;

        // Type 0 rows share one icon column and one height. The loops therefore take the widest
        // and tallest of every badge and every animation frame, padded by 16 in width and 12 in
        // height.
        if (this.menuType == 0) {
            for (itemIndex = 0; itemIndex < this.itemCount; ++itemIndex) {
                Image[] icons = this.itemBadges[itemIndex];
                if (icons != null) {
                    for (int frameIndex = 0; frameIndex < icons.length; ++frameIndex) {
                        if (icons[frameIndex] != null) {
                            maxItemWidth = Math.max(maxItemWidth, icons[frameIndex].getWidth() + 16);
                            maxItemHeight = Math.max(maxItemHeight, icons[frameIndex].getHeight() + 12);
                        }
                    }
                }
                Animation2 anim = this.itemIcons[itemIndex];
                if (anim != null) {
                    for (int frameIndex = 0; frameIndex < anim.getFrameCount(); ++frameIndex) {
                        // Playing a frame with -2 selects it so its size can be read.
                        // paintItemIcons picks the frame to draw later.
                        anim.play(frameIndex, -2, true);
                        maxItemWidth = Math.max(maxItemWidth, anim.getWidth() + 16);
                        maxItemHeight = Math.max(maxItemHeight, anim.getHeight() + 12);
                    }
                }
                // Level and option rows need the extra width arrays, which are allocated below
                // only when such a row exists.
                if (!hasDetailedItem && (this.itemTypes[itemIndex] == 4 || this.itemTypes[itemIndex] == 5)) {
                    hasDetailedItem = true;
                }

                // Option images and frames can make the row taller as well.
                if (this.itemTypes[itemIndex] == 5) {
                    Image[] choices = this.choiceBadges[itemIndex];
                    if (choices != null) {
                        for (int frameIndex = 0; frameIndex < choices.length; ++frameIndex) {
                            if (choices[frameIndex] != null) {
                                maxItemHeight = Math.max(maxItemHeight, choices[frameIndex].getHeight() + 12);
                            }
                        }
                    }
                    Animation2 choiceAnim = this.choiceIcons[itemIndex];
                    if (choiceAnim != null) {
                        for (int frameIndex = 0; frameIndex < choiceAnim.getFrameCount(); ++frameIndex) {
                            choiceAnim.play(frameIndex, -2, true);
                            maxItemHeight = Math.max(maxItemHeight, choiceAnim.getHeight() + 12);
                        }
                    }
                }
            }
        }

        // The arrays are rebuilt on every layout, so bounds from an earlier layout do not survive.
        this.itemBounds = new int[this.itemCount << 2];
        this.itemIconWidths = new int[this.itemCount];
        this.itemTextWidths = new int[this.itemCount];
        if (this.menuType == 1) {
            this.itemLineCounts = new int[this.itemCount];
        }

        if (hasDetailedItem) {
            this.choiceIconWidths = new int[this.itemCount];
            this.choiceTextWidths = new int[this.itemCount];
        }

        if (this.menuType == 0) {
            // Every type 0 row is as tall as the tallest icon or font plus 12 pixels.
            this.rowHeight = Math.max(maxItemHeight, this.itemFontHeight + 12);
            if (this.itemFonts != null) {

                for (itemIndex = 0; itemIndex < this.itemCount; ++itemIndex) {
                    if (this.itemFonts[itemIndex] != null) {
                        this.rowHeight = Math.max(this.rowHeight, this.itemFonts[itemIndex].getHeight() + 12);
                    }
                }
            }
        }

        // Type 3 gives each sub-menu the area below the title as its view and lays it out at its
        // content width. In measure mode this is skipped, because getHeightFor and getMinWidth
        // measure the sub-menus themselves.
        if (this.menuType == 3) {
            if (!measureOnly) {
                this.listY = this.titleHeight;
                this.listHeight = this.viewportHeight - this.titleHeight;
                int startX = 0;
                int startY = this.listY;
                int subWidth = this.viewportWidth;
                int subHeight = this.listHeight;
                // Inside a frame, the content starts 4 pixels in.
                if (this.hasFrame) {
                    startX = 4;
                    startY += 4;
                }

                for (itemIndex = 0; itemIndex < this.itemCount; ++itemIndex) {
                    MenuNode subMenu = this.subMenus[itemIndex];
                    if (subMenu != null) {
                        int barHeight = this.bottomBarHeight;
                        subMenu.viewX = startX;
                        subMenu.viewY = startY;
                        subMenu.viewWidth = subWidth;
                        subMenu.viewHeight = subHeight;
                        subMenu.bottomBarHeight = barHeight;
                        subMenu.layout(this.contentWidth, subHeight, false);
                    }
                }
            }
        } else {
            for (itemIndex = 0; itemIndex < this.itemCount; ++itemIndex) {
                BitmapFont font = this.fontForItem(itemIndex);
                int fontHeight = font.getHeight();
                int itemHeight = 0;
                int iconWidth;
                // Type 0 items use the shared column sizes. Other types use the item's own first
                // badge or icon, padded by 16.
                if (this.menuType == 0) {
                    itemHeight = maxItemHeight;
                    iconWidth = maxItemWidth;
                } else if (this.itemBadges[itemIndex] != null) {
                    iconWidth = this.itemBadges[itemIndex][0].getWidth() + 16;
                    itemHeight = this.itemBadges[itemIndex][0].getHeight();
                } else if (this.itemIcons[itemIndex] != null) {
                    iconWidth = this.itemIcons[itemIndex].getWidth() + 16;
                    itemHeight = this.itemIcons[itemIndex].getHeight();
                } else {
                    iconWidth = 0;
                }

                this.itemIconWidths[itemIndex] = iconWidth;
                int itemWidth = 0;
                // An option row needs room for its widest option image or frame and its widest
                // label, each padded by 16.
                if (this.itemTypes[itemIndex] == 5) {
                    int choiceIconWidth = 0;
                    Image[] choices = this.choiceBadges[itemIndex];
                    if (choices != null) {
                        for (int frameIndex = 0; frameIndex < choices.length; ++frameIndex) {
                            if (choices[frameIndex] != null) {
                                choiceIconWidth = Math.max(choiceIconWidth, choices[frameIndex].getWidth() + 16);
                            }
                        }
                    }
                    Animation2 choiceAnim = this.choiceIcons[itemIndex];
                    if (choiceAnim != null) {
                        for (int frameIndex = 0; frameIndex < choiceAnim.getFrameCount(); ++frameIndex) {
                            choiceAnim.play(frameIndex, -2, true);
                            choiceIconWidth = Math.max(choiceIconWidth, choiceAnim.getWidth() + 16);
                        }
                    }

                    this.choiceIconWidths[itemIndex] = choiceIconWidth;
                    int choiceTextWidth = 0;
                    if (this.itemSubTexts[itemIndex] != null) {
                        for (int subItemIndex = 0; subItemIndex < this.itemSubTexts[itemIndex].length; ++subItemIndex) {
                            String subText = this.itemSubTexts[itemIndex][subItemIndex];
                            if (subText != null) {
                                choiceTextWidth = Math.max(choiceTextWidth, font.stringWidth(subText));
                            }
                        }

                        choiceTextWidth += 16;
                    }

                    this.choiceTextWidths[itemIndex] = choiceTextWidth;
                    itemWidth = choiceIconWidth + choiceTextWidth + 0;
                } else if (this.itemTypes[itemIndex] == 4) {
                    itemWidth = (this.choiceCounts[itemIndex] - 2) * 13 + 12 + 16;
                    this.choiceIconWidths[itemIndex] = itemWidth;
                    this.choiceTextWidths[itemIndex] = 0;
                }

                // width of the icon beside the first lines and the number of those lines
                int sideIconWidth = 0;
                int sideLines = 0;
                // A type 1 icon sits beside the first lines of text, and sideLines counts the text
                // rows it covers, rounded up. Example: a 30-pixel icon with a 12-pixel font
                // (14-pixel rows) gives 29 / 14 + 1 = 3 rows.
                if (this.menuType == 1) {
                    if (this.itemBadges[itemIndex] != null) {
                        sideIconWidth = this.itemBadges[itemIndex][0].getWidth() + 16;
                        sideLines = (this.itemBadges[itemIndex][0].getHeight() - 1) / (this.textFontHeight + 2) + 1;
                    } else if (this.itemIcons[itemIndex] != null) {
                        sideIconWidth = this.itemIcons[itemIndex].getWidth() + 16;
                        sideLines = (this.itemIcons[itemIndex].getHeight() - 1) / (this.textFontHeight + 2) + 1;
                    }

                    this.itemLineCounts[itemIndex] = sideLines;
                } else if (this.menuType == 0) {
                    itemWidth += iconWidth;
                }

                String[] lines = this.itemLines[itemIndex];
                String text = this.itemTexts[itemIndex];
                // Text still held in itemTexts means the item has not been wrapped since it was
                // set.
                if (text != null) {
                    // Text and container nodes wrap the text to the column. Type 0 rows keep it as
                    // one line.
                    if (this.menuType != 0) {
                        if (this.itemFontStyles != null) {
                            switch (this.itemFontStyles[itemIndex]) {
                                case 1:
                                    activeFont = this.titleFont;
                                    break;
                                case 2:
                                    activeFont = font;
                                    break;
                                case 3:
                                    activeFont = this.textFont;
                                    break;
                                default:
                                    break;
                            }
                        } else {
                            activeFont = this.menuType == 0 ? font : this.textFont;
                        }

                        // Room left for text after the control and 16 pixels of padding. A
                        // shadowed font without a texture loses 2 more pixels.
                        int availableWidth = this.contentWidth - 16 - itemWidth;
                        char[] breakChars = new char[]{'.', '/'};
                        BitmapFont wrapFont = activeFont;
                        int lineLimit = availableWidth - (wrapFont.texture == null && wrapFont.hasShadow ? 2 : 0);
                        int paragraphEnd = 0;
                        int textLength = text.length();
                        Vector wrappedLines = new Vector<>();
                        // Empty text still yields one empty line, so the item keeps a text row.
                        if (text.length() == 0) {
                            wrappedLines.addElement(text);
                        }
                        int lineStart = 0;
                        int lineCount = 0;

                        // Each pass of the outer loop handles one paragraph, and the inner loop
                        // splits that paragraph into lines.
                        while (paragraphEnd < textLength) {
                            // the text marks line breaks with a literal backslash and n
                            paragraphEnd = text.indexOf("\\n", lineStart);
                            if (paragraphEnd == -1) {
                                paragraphEnd = textLength;
                            }

                            boolean paragraphDone = false;
                            while (!paragraphDone) {
                                int lastSpace = -1;
                                int lineWidth = 0;
                                // Rows beside the side icon are narrower by the icon's width.
                                int widthLimit = lineCount < sideLines ? lineLimit - sideIconWidth : lineLimit;
                                int position = lineStart;

                                // Adds character widths until the line overflows or the paragraph
                                // ends. position then stands one past the first overflowing
                                // character, and lastSpace is the index just after the last space
                                // seen.
                                while (lineWidth <= widthLimit && position < paragraphEnd) {
                                    char ch = text.charAt(position);
                                    BitmapFont measureFont = activeFont;
                                    int charWidth;
                                    if (measureFont.texture != null) {
                                        int glyph = measureFont.glyphIndex(ch);
                                        byte glyphWidth = measureFont.glyphAdvances[glyph];
                                        charWidth = measureFont.letterSpacing + glyphWidth;
                                    } else {
                                        charWidth = measureFont.fallbackFont.charWidth(ch);
                                    }
                                    lineWidth = charWidth + lineWidth;
                                    position++;
                                    if (ch == ' ') {
                                        lastSpace = position;
                                    }
                                }

                                // Break choice: if the rest of the paragraph fits, the paragraph
                                // is done. Otherwise the line breaks at the last space, which is
                                // dropped. Failing that, it steps back over the overflowing
                                // character and looks back for '.' or '/' to break after, and with
                                // neither it breaks mid-word. Example: in "ab cd" with 'd'
                                // overflowing, lastSpace is 3, position becomes 2 and the line is
                                // "ab".
                                if (position == paragraphEnd && lineWidth <= widthLimit) {
                                    paragraphDone = true;
                                } else if (lastSpace != -1) {
                                    position = lastSpace - 1;
                                } else {
                                    position--;
                                    boolean found = false;

                                    for (int back = position; back > lineStart && !found; back--) {
                                        char ch = text.charAt(back);
                                        int breakIndex = breakChars.length;
                                        while (--breakIndex >= 0 && !found) {
                                            if (ch == breakChars[breakIndex]) {
                                                position = back + 1;
                                                found = true;
                                            }
                                        }
                                    }
                                }

                                wrappedLines.addElement(text.substring(lineStart, position));
                                lineCount++;
                                // After a paragraph's last line, the two marker characters are
                                // skipped. After a break at a space, the space is skipped.
                                if (paragraphDone && position < textLength) {
                                    position += 2;
                                } else if (lastSpace != -1) {
                                    position++;
                                }
                                lineStart = position;
                            }
                        }

                        lines = new String[wrappedLines.size()];

                        for (int lineIndex = 0; lineIndex < lines.length; ++lineIndex) {
                            lines[lineIndex] = (String) wrappedLines.elementAt(lineIndex);
                        }

                        // Cleared so the static field does not carry this item's font into the
                        // next item.
                        activeFont = null;
                    } else {
                        lines = new String[]{text};
                    }
                }

                // The text width is the widest line, with the side icon added to the lines beside
                // it, capped to the room left and padded by 16.
                if (lines != null) {
                    this.itemLineTotals[itemIndex] = lines.length;
                    BitmapFont lineFont = null;
                    if (this.itemFontStyles != null) {
                        switch (this.itemFontStyles[itemIndex]) {
                            case 1:
                                lineFont = this.titleFont;
                                break;
                            case 2:
                                lineFont = font;
                                break;
                            case 3:
                                lineFont = this.textFont;
                                break;
                            default:
                                break;
                        }
                    } else {
                        lineFont = this.textFont;
                        if (this.menuType == 0) {
                            lineFont = font;
                        }
                    }

                    int widest = 0;

                    for (int lineIndex = 0; lineIndex < lines.length; ++lineIndex) {
                        int lineWidth = lineFont.stringWidth(lines[lineIndex]);
                        if (lineIndex < sideLines) {
                            lineWidth += sideIconWidth;
                        }

                        widest = Math.max(widest, lineWidth);
                    }

                    widest = Math.min(widest, this.contentWidth - itemWidth - 16);
                    this.itemTextWidths[itemIndex] = widest + 16;
                    itemWidth += this.itemTextWidths[itemIndex];
                    // A type 1 item is one 2-pixel-spaced row per line tall. Example: 3 lines with
                    // a 12-pixel font give 42.
                    itemHeight = Math.max(itemHeight, this.menuType == 0 ? fontHeight + 12 : this.textFontHeight * lines.length + lines.length * 2);
                    // A real layout drops the text, so later layouts reuse these lines and do not
                    // rewrap them at a new width until the item is set again.
                    if (!measureOnly) {
                        this.itemTexts[itemIndex] = null;
                    }

                    this.itemLines[itemIndex] = lines;
                } else if (this.itemBadges[itemIndex] == null && this.itemIcons[itemIndex] == null) {
                    itemHeight = 0;
                }

                if (this.menuType == 1 && lines == null) {
                    itemWidth += iconWidth;
                }

                // In a real layout, level and option rows span the whole column, so their control
                // can sit at its right edge.
                if (!measureOnly && (this.itemTypes[itemIndex] == 5 || this.itemTypes[itemIndex] == 4)) {
                    itemWidth = this.contentWidth;
                }

                // Non-empty type 0 rows all get rowHeight, so a row's y divided by rowHeight is
                // the row number that selectItem works with.
                if (this.menuType == 0 && itemHeight > 0) {
                    itemHeight = this.rowHeight;
                }

                this.itemBounds[(itemIndex << 2) + 2] = itemWidth;
                this.itemBounds[(itemIndex << 2) + 3] = itemHeight;
            }

            for (itemIndex = 0; itemIndex < this.itemCount; ++itemIndex) {
                // Horizontal alignment comes from bit 1 or bit 4 of layoutFlags. Left alignment
                // keeps the zero x of the freshly built array.
                if ((this.layoutFlags & 1) != 0) {
                    this.itemBounds[itemIndex << 2] = this.contentWidth - this.itemBounds[(itemIndex << 2) + 2] >> 1;
                } else if ((this.layoutFlags & 4) != 0) {
                    this.itemBounds[itemIndex << 2] = this.contentWidth - this.itemBounds[(itemIndex << 2) + 2];
                }
            }

            // The first pass has no arrows. If the content overflows, or reserveArrowSpace finds
            // room for three rows with arrows, a second pass uses the arrow layout, and that pass
            // always ends the loop.
            boolean hasScrollbar = false;
            do {
                if (hasScrollbar) {
                    // Arrows are centred horizontally and centred in their bands above and below
                    // the list.
                    this.listY = topArrowSpace + topY;
                    this.listHeight = arrowListHeight;
                    this.arrowX = this.viewportWidth >> 1;
                    this.upArrowY = this.listY - topArrowSpace + (topArrowSpace >> 1);
                    this.downArrowY = this.listY + this.listHeight + (bottomArrowSpace >> 1);
                } else {
                    this.listHeight = fullListHeight;
                }

                // Text pages keep a 6-pixel margin at top and bottom. In a real layout they also
                // snap the window to whole text rows and centre the leftover. Example: 100 pixels
                // with 14-pixel rows moves listY down by 1 and leaves 98.
                if (this.menuType == 1) {
                    this.listY += 6;
                    this.listHeight -= 12;
                    if (!measureOnly) {
                        boolean hasLines = false;

                        for (itemIndex = this.itemCount; --itemIndex >= 0; ) {
                            hasLines = hasLines || this.itemLines[itemIndex] != null;
                        }

                        if (hasLines) {
                            int stride = this.textFontHeight + 2;
                            this.listY += this.listHeight % stride >> 1;
                            this.listHeight = stride * (this.listHeight / stride);
                        }
                    }
                }

                int offsetY = 0;

                for (itemIndex = 0; itemIndex < this.itemCount; ++itemIndex) {
                    this.itemBounds[(itemIndex << 2) + 1] = offsetY;
                    offsetY += this.itemBounds[(itemIndex << 2) + 3];
                    // Type 1 rounds each item's end up to a whole text row, so every item starts
                    // on a row boundary. Example: with 14-pixel rows, an item ending at 30 moves
                    // the next start to 42, while one ending at 28 stays at 28.
                    if (this.menuType == 1 && offsetY != 0) {
                        --offsetY;
                        offsetY = (offsetY / (this.textFontHeight + 2) + 1) * (this.textFontHeight + 2);
                    }
                }

                // With no items, contentHeight keeps its value from the previous layout.
                if (this.itemCount > 0) {
                    this.contentHeight = this.itemBounds[(this.itemCount - 1 << 2) + 1] + this.itemBounds[(this.itemCount - 1 << 2) + 3];
                }

                if (hasScrollbar) {
                    hasScrollbar = false;
                } else if (this.contentHeight > this.listHeight) {
                    hasScrollbar = true;
                } else if (this.reserveArrowSpace) {
                    // Reserved arrows are used only if the shorter window still shows three rows
                    // or text lines.
                    if (this.menuType == 0 && arrowListHeight / this.rowHeight >= 3) {
                        hasScrollbar = true;
                    } else if (this.menuType == 1 && arrowListHeight / (this.textFontHeight + 2) >= 3) {
                        hasScrollbar = true;
                    }
                }
            } while (hasScrollbar);
        }

        // Type 0 counts whole visible rows and, when the list scrolls, centres the unused part of
        // the window.
        if (!measureOnly) {
            if (this.menuType == 0) {
                this.visiblePageCount = this.listHeight / this.rowHeight;
                if (this.listHeight < this.contentHeight) {
                    this.listY += this.listHeight - this.visiblePageCount * this.rowHeight >> 1;
                }
            }

            // Calling next and then prev keeps the current selection if it is selectable.
            // Otherwise it moves to the nearest selectable slot before it, wrapping, or to -1 when
            // no slot is selectable.
            if (this.selectedIndex == -1) {
                this.selectedIndex = 0;
            }

            this.selectedIndex = this.nextSelectableIndex(this.selectedIndex);
            if (this.selectedIndex != -1) {
                this.selectedIndex = this.prevSelectableIndex(this.selectedIndex);
            }

            // Scrolling restarts at 0, and selectItem then scrolls the selection into view.
            this.scrollOffset = 0;
            if (this.selectedIndex != -1) {
                this.selectItem(this.selectedIndex);
            }

            // Pointer input misses until setBounds or paintAt records a real origin.
            this.lastX = Integer.MAX_VALUE;
            this.lastY = Integer.MAX_VALUE;
        }

    }

    /**
     * Returns the height the node needs in the given space. It measures without committing, then
     * trims the list window to the content: down to whole rows for type 0, up to whole text rows
     * for type 1. Example: viewport 200, list 150 and content 100 in 28-pixel rows give 84, so the
     * result is 200 - (150 - 84) = 134.
     */
    public final int getHeightFor(int width, int height) {
        int itemIndex = 0;
        this.layout(width, height, true);
        int desiredHeight;
        // Type 3 needs its tallest sub-menu, measured in the space left after padding, side icons
        // and title, plus the title.
        if (this.menuType == 3) {
            if (this.hasFrame) {
                width -= 8;
                height -= 8;
            }

            int sideIconWidth = this.hasSideIcons ? leftIconWidth + rightIconWidth : 0;
            int horizontalPadding = (this.paddingX << 1) + sideIconWidth;
            int titleH = this.titleHeight;
            int maxSubMenuHeight = 0;

            for (; itemIndex < this.itemCount; ++itemIndex) {
                MenuNode subMenu = this.subMenus[itemIndex];
                if (subMenu != null) {
                    maxSubMenuHeight = Math.max(maxSubMenuHeight, subMenu.getHeightFor(width - horizontalPadding, height - titleH));
                }
            }

            desiredHeight = maxSubMenuHeight + titleH;
        } else {
            int visibleHeight = Math.min(this.listHeight, this.contentHeight);
            int fittedHeight;
            if (this.menuType == 1) {
                boolean hasLines = false;

                for (itemIndex = this.itemCount; --itemIndex >= 0; ) {
                    hasLines = hasLines || this.itemLines[itemIndex] != null;
                }

                if (hasLines) {
                    int rowStride = this.textFontHeight + 2;
                    fittedHeight = visibleHeight / rowStride * rowStride;
                    if (fittedHeight < visibleHeight) {
                        fittedHeight += rowStride;
                    }
                } else {
                    fittedHeight = visibleHeight;
                }
            } else if (this.menuType == 0) {
                fittedHeight = this.rowHeight * (visibleHeight / this.rowHeight);
            } else {
                fittedHeight = visibleHeight;
            }

            desiredHeight = this.viewportHeight - (this.listHeight - fittedHeight);
        }

        // Adds back the frame's 8 pixels that layout took off.
        return this.hasFrame ? desiredHeight + 8 : desiredHeight;
    }

    /**
     * Draws at the position stored by setBounds.
     */
    public final void paint(Graphics g) {
        this.paintAt(g, this.savedX, this.savedY);
    }

    /**
     * Uses the per-item font if one is set, otherwise the node's item font.
     */
    private BitmapFont fontForItem(int itemIndex) {
        return this.itemFonts != null && this.itemFonts[itemIndex] != null ? this.itemFonts[itemIndex] : this.itemFont;
    }

    /**
     * Routes a key to the deepest shown node and queues at most one event there for update to
     * return. Action 0 is a press, 1 a release, and 3 a key compared with keyState.
     */
    public final void handleKey(int keyCode, int action) {
        MenuNode currentMenuNode;

        // Walks down through type 3 nodes to their shown sub-menu. On the way, a press of game key
        // 52 or 54 moves a node with side icons to the previous or next sub-menu and flashes the
        // matching side icon.
        for (currentMenuNode = this; currentMenuNode.menuType == 3; currentMenuNode = currentMenuNode.subMenus[currentMenuNode.selectedIndex]) {
            if (currentMenuNode.hasSideIcons && action == 0) {
                int gameKey = GameScreen2.mapKey(keyCode);
                if (gameKey == 52) {
                    int newIndex = currentMenuNode.prevSelectableIndex(currentMenuNode.selectedIndex);
                    if (newIndex != -1) {
                        currentMenuNode.selectItem(newIndex);
                        currentMenuNode.resetState();
                    }

                    leftIcon.play(1, 1, true);
                } else if (gameKey == 54) {
                    int newIndex = currentMenuNode.nextSelectableIndex(currentMenuNode.selectedIndex);
                    if (newIndex != -1) {
                        currentMenuNode.selectItem(newIndex);
                        currentMenuNode.resetState();
                    }

                    rightIcon.play(1, 1, true);
                }
            }

            // Stops at a type 3 node with no selection, before subMenus would be indexed with -1.
            if (currentMenuNode.selectedIndex == -1) {
                break;
            }
        }

        int eventType;
        // While an event is waiting, further key input is dropped rather than queued.
        if (!currentMenuNode.hasPendingEvent) {
            switch (action) {
                case 0: {
                    int gameKey = GameScreen2.mapKey(keyCode);
                    // On a level or option row whose state is not 1, key 52 lowers and 54 raises
                    // the value. Level rows clamp and option rows wrap. Example: 3 options at 0
                    // and key 52 give (-1 + 3) % 3 = 2, while a level at 0 stays at 0 and reports
                    // nothing.
                    if (currentMenuNode.menuType == 0 && currentMenuNode.selectedIndex != -1 && (currentMenuNode.itemTypes[currentMenuNode.selectedIndex] == 4 || currentMenuNode.itemTypes[currentMenuNode.selectedIndex] == 5) && currentMenuNode.itemStates[currentMenuNode.selectedIndex] != 1) {
                        int previousValue = currentMenuNode.choiceValues[currentMenuNode.selectedIndex];
                        if (gameKey == 52) {
                            --currentMenuNode.choiceValues[currentMenuNode.selectedIndex];
                        } else if (gameKey == 54) {
                            ++currentMenuNode.choiceValues[currentMenuNode.selectedIndex];
                        }

                        if (currentMenuNode.itemTypes[currentMenuNode.selectedIndex] == 4) {
                            currentMenuNode.choiceValues[currentMenuNode.selectedIndex] = Math.max(Math.min(currentMenuNode.choiceValues[currentMenuNode.selectedIndex], currentMenuNode.choiceCounts[currentMenuNode.selectedIndex] - 1), 0);
                        } else {
                            currentMenuNode.choiceValues[currentMenuNode.selectedIndex] = (currentMenuNode.choiceValues[currentMenuNode.selectedIndex] + currentMenuNode.choiceCounts[currentMenuNode.selectedIndex]) % currentMenuNode.choiceCounts[currentMenuNode.selectedIndex];
                        }
                        eventType = currentMenuNode.choiceValues[currentMenuNode.selectedIndex] != previousValue ? 1 : -1;
                    } else {
                        eventType = -1;
                    }

                    // Key 53 on a type 0 node activates a type 0 row, or steps a level or option
                    // row up by one, wrapping to 0 past the top. On other node types it reports
                    // keyState[0] as event 0 when that is set.
                    if (gameKey == 53) {
                        if (currentMenuNode.menuType == 0) {
                            if (currentMenuNode.selectedIndex != -1 && currentMenuNode.itemStates[currentMenuNode.selectedIndex] != 1) {
                                if (currentMenuNode.itemTypes[currentMenuNode.selectedIndex] == 0) {
                                    eventType = 1;
                                } else if (currentMenuNode.itemTypes[currentMenuNode.selectedIndex] == 5 || currentMenuNode.itemTypes[currentMenuNode.selectedIndex] == 4) {
                                    currentMenuNode.choiceValues[currentMenuNode.selectedIndex] = (currentMenuNode.choiceValues[currentMenuNode.selectedIndex] + 1) % currentMenuNode.choiceCounts[currentMenuNode.selectedIndex];
                                    eventType = 1;
                                }
                            }
                            break;
                        }
                        if (currentMenuNode.keyState[0] != -1) {
                            keyCode = currentMenuNode.keyState[0];
                            eventType = 0;
                        }
                        break;
                    }
                    // Key 50 moves a list's selection up, wrapping, and flashes the up arrow when
                    // it is showing.
                    if (gameKey == 50) {
                        if (currentMenuNode.menuType == 0) {
                            int newIndex = currentMenuNode.prevSelectableIndex(currentMenuNode.selectedIndex);
                            if (newIndex != -1) {
                                currentMenuNode.selectItem(newIndex);
                                if (currentMenuNode.needsUpArrow()) {
                                    scrollUpIcon.play(1, 1, true);
                                }

                                currentMenuNode.resetState();
                            }
                            break;
                        }
                        // menuType 1 scrolls by key: scrollMode 2 moves up and 1 moves down until
                        // release. scrollHoldState 0 lets update take at least one step first.
                        if (currentMenuNode.menuType == 1) {
                            currentMenuNode.scrollMode = 2;
                            currentMenuNode.scrollHoldState = 0;
                        }
                        break;
                    }
                    // Key 56 is the downward counterpart of key 50.
                    if (gameKey == 56) {
                        if (currentMenuNode.menuType == 0) {
                            int newIndex = currentMenuNode.nextSelectableIndex(currentMenuNode.selectedIndex);
                            if (newIndex != -1) {
                                currentMenuNode.selectItem(newIndex);
                                if (currentMenuNode.needsDownArrow()) {
                                    scrollDownIcon.play(1, 1, true);
                                }

                                currentMenuNode.resetState();
                            }
                        } else if (currentMenuNode.menuType == 1) {
                            currentMenuNode.scrollMode = 1;
                            currentMenuNode.scrollHoldState = 0;
                        }
                    }
                    break;
                }
                // Release stops scrolling at once if update has already taken a step. Otherwise
                // scrollHoldState 2 lets update take exactly one step, so a short tap still scrolls.
                case 1:
                    if (currentMenuNode.scrollHoldState == 1) {
                        currentMenuNode.scrollMode = 0;
                    } else {
                        currentMenuNode.scrollHoldState = 2;
                    }
                    eventType = -1;
                    break;
                // On type 0, keyState[1] reports event 0. keyState[0] on a selected row whose
                // state is not 1 reports event 1, and also steps a level or option row. Other node
                // types report any key here as event 0.
                case 3:
                    if (currentMenuNode.menuType == 0) {
                        eventType = keyCode == currentMenuNode.keyState[1] ? 0 : -1;
                        if (currentMenuNode.selectedIndex != -1 && currentMenuNode.itemStates[currentMenuNode.selectedIndex] != 1 && keyCode == currentMenuNode.keyState[0]) {
                            if (currentMenuNode.itemTypes[currentMenuNode.selectedIndex] == 4 || currentMenuNode.itemTypes[currentMenuNode.selectedIndex] == 5) {
                                currentMenuNode.choiceValues[currentMenuNode.selectedIndex] = (currentMenuNode.choiceValues[currentMenuNode.selectedIndex] + 1) % currentMenuNode.choiceCounts[currentMenuNode.selectedIndex];
                            }

                            eventType = 1;
                        }
                        break;
                    }
                    eventType = 0;
                    break;
                default:
                    eventType = -1;
                    break;
            }
        } else {
            eventType = -1;
        }

        // Event 1 carries the item's value, and event 0 carries the key code.
        if (eventType != -1) {
            currentMenuNode.hasPendingEvent = true;
            currentMenuNode.pendingEvent[0] = eventType;
            if (eventType == 1) {
                currentMenuNode.pendingEvent[1] = currentMenuNode.itemValues[currentMenuNode.selectedIndex];
            } else {
                currentMenuNode.pendingEvent[1] = keyCode;
            }
        }
    }

    /**
     * Handles a pointer press (action 0) or release (action 1) at screen coordinates, made local
     * with the origin from the last paintAt. Like handleKey, it first descends to the shown
     * sub-menu.
     */
    public final void handlePointer(int pointerX, int pointerY, int action) {
        MenuNode node = this;

        int localX;
        int localY;
        while (true) {
            localX = pointerX - node.lastX;
            localY = pointerY - node.lastY;
            if (node.menuType != 3) {
                break;
            }

            // Side icon hit boxes are the icons' bounds, centred in their columns at mid height of
            // this node's list.
            if (node.hasSideIcons && action == 0 && node.selectedIndex != -1) {
                int leftCenterX = node.contentX - leftIconWidth + (leftIconWidth >> 1);
                int rightCenterX = node.contentX + node.contentWidth + rightIconWidth - (leftIconWidth >> 1);
                int centerY = node.listY + (node.listHeight >> 1);
                int leftX = leftCenterX - (leftIcon.getWidth() >> 1);
                int iconTop = centerY - (leftIcon.getHeight() >> 1);
                int leftWidth = leftIcon.getWidth();
                int leftHeight = leftIcon.getHeight();
                int rightX = rightCenterX - (rightIcon.getWidth() >> 1);
                int rightWidth = rightIcon.getWidth();
                int rightHeight = rightIcon.getHeight();
                if (localX >= leftX && localX < leftX + leftWidth && localY >= iconTop && localY < iconTop + leftHeight) {
                    int newIndex = node.prevSelectableIndex(node.selectedIndex);
                    if (newIndex != -1) {
                        node.selectItem(newIndex);
                        node.resetState();
                    }

                    leftIcon.play(1, 1, true);
                } else if (localX >= rightX && localX < rightX + rightWidth && localY >= iconTop && localY < iconTop + rightHeight) {
                    int newIndex = node.nextSelectableIndex(node.selectedIndex);
                    if (newIndex != -1) {
                        node.selectItem(newIndex);
                        node.resetState();
                    }

                    rightIcon.play(1, 1, true);
                }
            }

            if (node.selectedIndex == -1) {
                break;
            }

            MenuNode subMenu = node.subMenus[node.selectedIndex];
            // Each sub-menu subtracts its own last paint origin, so the screen coordinates are
            // passed down unchanged.
            pointerX = localX + node.lastX;
            pointerY = localY + node.lastY;
            node = subMenu;
        }

        if (action == 0) {
            // Arrow taps count only while content overflows. The hit box reaches one icon width
            // and one icon height to each side of the arrow centre, twice the icon's size.
            if (node.contentHeight > node.listHeight) {
                if (localX >= node.arrowX - scrollUpIcon.getWidth() && localX < node.arrowX + scrollUpIcon.getWidth() && localY >= node.upArrowY - scrollUpIcon.getHeight() && localY < node.upArrowY + scrollUpIcon.getHeight()) {
                    // In a list, an arrow tap moves the selection by one. On text pages it starts
                    // continuous scrolling.
                    if (node.menuType == 0) {
                        int newIndex = node.prevSelectableIndex(node.selectedIndex);
                        if (newIndex != -1) {
                            node.selectItem(newIndex);
                            if (node.needsUpArrow()) {
                                scrollUpIcon.play(1, 1, true);
                            }

                            node.resetState();
                        }
                        return;
                    }

                    // Pointer scrolling sets scrollHoldState 1, so it runs until an action 1 arrives.
                    node.scrollMode = 2;
                    node.scrollHoldState = 1;
                    return;
                }

                if (localX >= node.arrowX - scrollDownIcon.getWidth() && localX < node.arrowX + scrollDownIcon.getWidth() && localY >= node.downArrowY - scrollDownIcon.getHeight() && localY < node.downArrowY + scrollDownIcon.getHeight()) {
                    if (node.menuType == 0) {
                        int newIndex = node.nextSelectableIndex(node.selectedIndex);
                        if (newIndex != -1) {
                            node.selectItem(newIndex);
                            if (node.needsDownArrow()) {
                                scrollDownIcon.play(1, 1, true);
                            }

                            node.resetState();
                        }
                        return;
                    }

                    node.scrollMode = 1;
                    node.scrollHoldState = 1;
                    return;
                }
            }

            // Rows can be tapped only inside the content column and within the whole visible rows.
            if (node.menuType == 0) {
                int visibleBottom = node.visiblePageCount * node.rowHeight;
                if (localX >= node.contentX && localX < node.contentX + node.contentWidth && localY >= node.listY && localY < visibleBottom + node.listY) {
                    for (int itemIndex = 0; itemIndex < node.itemCount; ++itemIndex) {
                        // The row's top on screen takes the scroll offset into account.
                        int itemTop = node.listY + node.itemBounds[(itemIndex << 2) + 1] - node.scrollOffset;
                        int itemHeight = node.itemBounds[(itemIndex << 2) + 3];
                        if (localY >= itemTop && localY < itemTop + itemHeight) {
                            // A tap on the selected row, when its state is not 1, activates it
                            // like key 53 and writes the event directly, replacing any event still
                            // queued. A tap on another row selects it.
                            if (node.selectedIndex == itemIndex) {
                                if (node.itemStates[node.selectedIndex] != 1) {
                                    boolean activated;
                                    if (node.itemTypes[itemIndex] == 0) {
                                        activated = true;
                                    } else if (node.itemTypes[itemIndex] != 5 && node.itemTypes[itemIndex] != 4) {
                                        activated = false;
                                    } else {
                                        node.choiceValues[itemIndex] = (node.choiceValues[itemIndex] + 1) % node.choiceCounts[itemIndex];
                                        activated = true;
                                    }

                                    if (activated) {
                                        node.hasPendingEvent = true;
                                        node.pendingEvent[0] = 1;
                                        node.pendingEvent[1] = node.itemValues[itemIndex];
                                        return;
                                    }
                                }

                                return;
                            }

                            // selectItem moves forward to a selectable row when the tapped one is
                            // not selectable.
                            node.selectItem(itemIndex);
                            node.resetState();
                            return;
                        }
                    }

                    return;
                }
            }
        } else if (action == 1) {
            node.scrollMode = 0;
        }

    }

    /**
     * Returns the narrowest width that shows everything. It measures with unlimited height, then
     * takes the widest item plus the padding around the content; for type 3 it takes the widest
     * sub-menu plus padding and side icons. The result is never less than a title that does not
     * span the view, and the frame's 8 pixels are added back.
     */
    public final int getMinWidth(int width) {
        int itemIndex = 0;
        this.layout(width, Integer.MAX_VALUE, true);
        int titleMinWidth;
        if (!this.titleSpansView) {
            titleMinWidth = Math.max(0, this.titleTextWidth + this.titleIconWidth);
        } else {
            titleMinWidth = 0;
        }

        int minWidth;
        if (this.menuType == 3) {
            if (this.hasFrame) {
                width -= 8;
            }

            int sideIconWidth = this.hasSideIcons ? leftIconWidth + rightIconWidth : 0;
            int horizontalPadding = (this.paddingX << 1) + sideIconWidth;
            int widest = 0;

            for (; itemIndex < this.itemCount; ++itemIndex) {
                MenuNode subMenu = this.subMenus[itemIndex];
                if (subMenu != null) {
                    widest = Math.max(widest, subMenu.getMinWidth(width - horizontalPadding));
                }
            }

            minWidth = Math.max(titleMinWidth, widest + horizontalPadding);
        } else {
            int widest = 0;

            for (; itemIndex < this.itemCount; ++itemIndex) {
                widest = Math.max(widest, this.itemBounds[(itemIndex << 2) + 2]);
            }

            // viewportWidth - contentWidth is the padding around the column. Example: viewport
            // 128, content 112 and widest item 80 give 96.
            minWidth = Math.max(titleMinWidth, this.viewportWidth - (this.contentWidth - widest));
        }

        return this.hasFrame ? minWidth + 8 : minWidth;
    }

    /**
     * Per-frame step taking the elapsed time delta. It advances animations, continuous scroll and
     * marquees, then returns the queued event array and clears the flag, or returns null. A type 3
     * node returns its shown sub-menu's result instead. The returned array is this node's own
     * pendingEvent, and the next event overwrites it.
     */
    public final int[] update(int delta) {
        this.animTick += delta;
        // Masking to 28 bits keeps the tick non-negative for the blink modulo in paintItem.
        this.animTick &= 268435455;
        if (marker != null) {
            marker.advance(delta);
        }

        // Continuous scroll moves one text row per 300 time units and carries the remainder.
        // Example: 14-pixel rows and delta 50 give a step of 50 * 14 / 300 = 2 pixels; 2 * 300 /
        // 14 = 42 units are used and 8 are carried.
        if (this.scrollMode != 0 && this.contentHeight > this.listHeight) {
            this.scrollAccumulator += delta;
            int step = this.scrollAccumulator * (this.textFontHeight + 2) / 300;
            this.scrollAccumulator -= step * 300 / (this.textFontHeight + 2);
            if (this.scrollMode == 2) {
                this.scrollOffset -= step;
            } else if (this.scrollMode == 1) {
                this.scrollOffset += step;
            }

            // scrollHoldState 2 means the key was released before the first step, so scrolling stops
            // after this step. Otherwise the state becomes 1, and a later release stops it at
            // once.
            if (this.scrollHoldState == 2) {
                this.scrollMode = 0;
            } else {
                this.scrollHoldState = 1;
            }

            // Clamped to the scroll range after each step.
            this.scrollOffset = Math.max(this.scrollOffset, 0);
            this.scrollOffset = Math.min(this.scrollOffset, this.contentHeight - this.listHeight);
        }

        if (this.hasTitle) {
            if (this.titleIcon != null) {
                this.titleIcon.advance(delta);
            }

            String[] lines = null;
            if (this.titleLines != null) {
                lines = this.titleLines;
            }

            // The title marquee runs through the shared scratch fields. Its visible width is the
            // text column minus its padding.
            if (lines != null) {
                this.scrollTimer = this.titleScrollTimer;
                this.scrollPhase = this.titleScrollOffset;
                this.scrollDirectionState = this.titleScrollDir;
                this.updateTitleScroll(delta, this.titleFont.stringWidth(lines[0]), this.titleTextWidth - 16);
                this.titleScrollOffset = this.scrollPhase;
                this.titleScrollDir = this.scrollDirectionState;
                this.titleScrollTimer = this.scrollTimer;
            }
        }

        for (int itemIndex = 0; itemIndex < this.itemCount; ++itemIndex) {
            if (this.itemIcons[itemIndex] != null) {
                this.itemIcons[itemIndex].advance(delta);
            }

            if (this.choiceIcons != null && this.choiceIcons[itemIndex] != null) {
                this.choiceIcons[itemIndex].advance(delta);
            }

            // Only the selected item's first line runs a marquee.
            if (itemIndex == this.selectedIndex && this.itemLines[itemIndex] != null) {
                this.scrollTimer = this.itemScrollTimer;
                String[] lines = this.itemLines[itemIndex];
                if (lines != null) {
                    this.scrollPhase = this.itemScrollX;
                    this.scrollDirectionState = this.itemScrollDir;
                    this.updateTitleScroll(delta, this.fontForItem(itemIndex).stringWidth(lines[0]), this.itemTextWidths[itemIndex] - 16);
                    this.itemScrollX = this.scrollPhase;
                    this.itemScrollDir = this.scrollDirectionState;
                }

                this.itemScrollTimer = this.scrollTimer;
            }
        }

        // The shared arrows advance only in the outermost update, because scrollingPaused is set
        // while a child's update runs.
        if (!scrollingPaused) {
            scrollUpIcon.advance(delta);
            scrollDownIcon.advance(delta);
        }

        // Text pages show arrow animation 2 while scrolling in that direction and 0 otherwise.
        // Lists return an arrow to 0 once the flash started by a key or tap has finished.
        if (this.menuType == 1) {
            int upAnimation = this.scrollMode == 2 ? 2 : 0;
            if (upAnimation != scrollUpIcon.getFrameIndex()) {
                scrollUpIcon.play(upAnimation, -1, true);
            }

            int downAnimation = this.scrollMode == 1 ? 2 : 0;
            if (downAnimation != scrollDownIcon.getFrameIndex()) {
                scrollDownIcon.play(downAnimation, -1, true);
            }
        } else {
            if (scrollUpIcon.isFinished()) {
                scrollUpIcon.play(0, -1, true);
            }

            if (scrollDownIcon.isFinished()) {
                scrollDownIcon.play(0, -1, true);
            }
        }

        if (this.menuType == 3 && this.hasSideIcons && leftIcon != null) {
            if (!scrollingPaused) {
                leftIcon.advance(delta);
                rightIcon.advance(delta);
            }

            if (leftIcon.isFinished()) {
                leftIcon.play(0, -1, true);
            }

            if (rightIcon.isFinished()) {
                rightIcon.play(0, -1, true);
            }
        }

        // The shown sub-menu's update runs with scrollingPaused set, and its result is what this
        // type 3 node returns.
        if (this.menuType == 3 && this.selectedIndex != -1) {
            MenuNode subMenu = this.subMenus[this.selectedIndex];
            scrollingPaused = true;
            int[] result = subMenu.update(delta);
            scrollingPaused = false;
            return result;
        } else {
            // GameMenu's overlay advances only for marker-style nodes with a background, which
            // matches paintAt's use of GameMenu.drawOverlay.
            if (this.hasBackground && this.markerEnabled) {
                GameMenu.advanceOverlay(delta);
            }

            if (this.hasPendingEvent) {
                this.hasPendingEvent = false;
                return this.pendingEvent;
            } else {
                return null;
            }
        }
    }

    /**
     * Draws the node with its top-left corner at x, y: title bar, background, frame, items or
     * shown sub-menu, side icons and scroll arrows. It restores the caller's clip at the end. The
     * final x and y, including any vertical alignment shift, are kept in lastX and lastY for
     * pointer mapping.
     */
    public final void paintAt(Graphics graphics, int x, int y) {
        if (this.hasFrame) {
            x += 4;
            y += 4;
        }

        int savedClipX = graphics.getClipX();
        int savedClipY = graphics.getClipY();
        int savedClipW = graphics.getClipWidth();
        int savedClipH = graphics.getClipHeight();
        int paintX = 0;
        int paintY = 0;
        int paintW = 0;
        int paintH = 0;
        int width = this.viewportWidth;
        int height = this.viewportHeight;
        // A full-width title is drawn over the view rectangle; otherwise it is drawn at the node's
        // position and width.
        if (this.hasTitle) {
            if (this.titleSpansView) {
                paintX = this.viewX;
                paintY = this.viewY;
                paintW = this.viewWidth;
            } else {
                paintW = this.viewportWidth;
                paintY = y;
                paintX = x;
            }

            paintH = this.titleHeight;
        }

        int bodyY;
        // A coloured title bar pushes the body below it. Without one, the background runs behind
        // the title.
        if (this.hasTitle && this.hasTitleBackground) {
            if (this.isVisibleAndClip(paintX, paintY, paintW, paintH, graphics)) {
                paintGradientBar(graphics, paintX, paintY, paintW, paintH, this.titleColor, this.titleEndColor, 2);
            }

            bodyY = y + paintH;
            height -= paintH;
        } else {
            bodyY = y;
        }

        // With markerEnabled, the gradient is drawn only if GameMenu.drawOverlay returns
        // false.
        if (this.hasBackground && this.isVisibleAndClip(x, bodyY, width, height, graphics) && (!this.markerEnabled || !GameMenu.drawOverlay(graphics))) {
            paintGradientBar(graphics, x, bodyY, width, height, this.backgroundColor, this.backgroundEndColor, 1);
        }

        // A framed node without a full-width title frames the title and body together, so the
        // title height is added back.
        if (this.hasFrame) {
            if (!this.titleSpansView && this.hasTitleBackground) {
                bodyY -= paintH;
                height += paintH;
            }

            int bgX = x - 4;
            int bgY = bodyY - 4;
            int bgWidth = width + 8;
            int bgHeight = height + 8;
            int frameClipX = graphics.getClipX();
            int frameClipY = graphics.getClipY();
            int frameClipW = graphics.getClipWidth();
            int frameClipH = graphics.getClipHeight();
            // The frame draws three rings in 0x0000FF at insets 0, 1 and 3, and one in the
            // background colour at inset 2, all clipped to the frame rectangle.
            graphics.setClip(bgX, bgY, bgWidth, bgHeight);
            graphics.setColor(0x0000FF);
            graphics.drawRect(bgX, bgY, bgWidth - 1, bgHeight - 1);
            graphics.drawRect(bgX + 1, bgY + 1, bgWidth - 3, bgHeight - 3);
            graphics.drawRect(bgX + 3, bgY + 3, bgWidth - 7, bgHeight - 7);
            graphics.setColor(this.backgroundColor);
            graphics.drawRect(bgX + 2, bgY + 2, bgWidth - 5, bgHeight - 5);
            graphics.setClip(frameClipX, frameClipY, frameClipW, frameClipH);
        }

        int listTop;
        if (this.hasTitle) {
            // The title icon column comes first, then the text column, starting at the aligned
            // offset.
            int titleX = paintX + this.titleIconOffset;
            if (this.isVisibleAndClip(titleX, paintY, paintW, this.titleHeight, graphics)) {
                int textWidth = this.titleTextWidth;
                int iconWidth = this.titleIconWidth;
                this.paintItemIcons(graphics, -2, titleX, paintY, iconWidth, paintH);
                this.paintItemText(graphics, -2, titleX + iconWidth, paintY, textWidth, paintH);
            }

            listTop = this.titleHeight + y;
        } else {
            listTop = y;
        }

        // Items are clipped to the area below the title.
        graphics.setClip(x, listTop, this.viewportWidth, this.viewportHeight - this.titleHeight);
        // A list shorter than its window is centred (bit 2) or bottom-aligned (bit 8) by shifting
        // y.
        if (this.contentHeight < this.listHeight && this.menuType != 3) {
            if ((this.layoutFlags & 2) != 0) {
                y += this.listHeight - this.contentHeight >> 1;
            } else if ((this.layoutFlags & 8) != 0) {
                y += this.listHeight - this.contentHeight;
            }
        }

        // Type 0 draws only rows that lie wholly inside the window, so a row partly scrolled out
        // is not drawn. Type 1 draws partly visible items and relies on the clip.
        if (this.menuType == 0) {
            for (int index = 0; index < this.itemCount; ++index) {
                int destX = this.contentX + x + this.itemBounds[index << 2];
                int destY = this.itemBounds[(index << 2) + 1] - this.scrollOffset;
                int destW = this.itemBounds[(index << 2) + 2];
                int destH = this.itemBounds[(index << 2) + 3];
                if (destY >= 0 && destY + destH <= this.listHeight) {
                    int itemY = destY + (this.listY + y);
                    if (this.isVisibleAndClip(x + this.contentX, y + this.listY, this.contentWidth, this.listHeight, graphics)) {
                        this.paintItem(graphics, index, destX, itemY, destW, destH, x);
                    }
                }
            }
        } else if (this.menuType == 1) {
            for (int index = 0; index < this.itemCount; ++index) {
                int destX = this.contentX + this.itemBounds[index << 2];
                int destY = this.listY + this.itemBounds[(index << 2) + 1] - this.scrollOffset;
                int destW = this.itemBounds[(index << 2) + 2];
                int destH = this.itemBounds[(index << 2) + 3];
                if (destY + destH >= this.listY && destY < this.listY + this.listHeight && this.isVisibleAndClip(x + this.contentX, y + this.listY, this.contentWidth, this.listHeight, graphics)) {
                    this.paintItem(graphics, index, x + destX, y + destY, destW, destH, x);
                }
            }
        } else if (this.menuType == 3) {
            if (this.selectedIndex != -1) {
                MenuNode subMenu = this.subMenus[this.selectedIndex];
                // The sub-menu is painted at the content origin under a clip of the list area. Its
                // own paintAt records that origin for pointer use.
                graphics.setClip(this.contentX + x, this.listY + y, this.contentWidth, this.listHeight);
                subMenu.paintAt(graphics, this.contentX + x, this.listY + y);
            }

            // Side icons are centred in their columns, at mid height of the shown sub-menu's list.
            if (this.hasSideIcons) {
                graphics.setClip(this.contentX + x - leftIconWidth, this.listY + y, this.contentWidth + leftIconWidth + rightIconWidth, this.listHeight);
                int leftCenterX = this.contentX + x - leftIconWidth + (leftIconWidth >> 1);
                int rightCenterX = this.contentX + x + this.contentWidth + rightIconWidth - leftIconWidth + (leftIconWidth >> 1);
                int iconY = y + this.listY + this.subMenus[this.selectedIndex].listY + (this.subMenus[this.selectedIndex].listHeight >> 1);
                int dx = leftCenterX - (leftIcon.getWidth() >> 1);
                leftIcon.render(graphics, dx + leftIcon.getOffsetX(), iconY);
                dx = rightCenterX - (rightIcon.getWidth() >> 1);
                rightIcon.render(graphics, dx + rightIcon.getOffsetX(), iconY);
            }
        }

        // Arrows are drawn under the caller's clip, so they can sit outside the list area.
        if (this.showScrollArrows) {
            if (this.needsUpArrow()) {
                int centerX = this.arrowX + x;
                int centerY = this.upArrowY + y;
                int dx = centerX - (scrollUpIcon.getWidth() >> 1);
                int dy = centerY - (scrollUpIcon.getHeight() >> 1);
                graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
                scrollUpIcon.render(graphics, dx + scrollUpIcon.getOffsetX(), dy + scrollUpIcon.getOffsetY());
            }

            if (this.needsDownArrow()) {
                int centerX = this.arrowX + x;
                int centerY = this.downArrowY + y;
                int dx = centerX - (scrollDownIcon.getWidth() >> 1);
                int dy = centerY - (scrollDownIcon.getHeight() >> 1);
                graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
                scrollDownIcon.render(graphics, dx + scrollDownIcon.getOffsetX(), dy + scrollDownIcon.getOffsetY());
            }
        }

        graphics.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        this.lastX = x;
        this.lastY = y;
    }

    /**
     * Draws an item's badge and animation in its icon column, or the title's when itemIndex is -2.
     * The state is 0 normal, 1 selected, 2 when itemStates is non-zero, and 3 for a level or
     * option row at value 0; type 1 items and the title use 0. The state indexes the badge array,
     * so a badge array needs an entry for every state its item can reach.
     */
    private void paintItemIcons(Graphics g, int itemIndex, int x, int y, int width, int height) {
        boolean isTitle = itemIndex == -2;
        int clipX = 0;
        int clipY = 0;
        int clipW = 0;
        int clipH = 0;
        // The title icon is drawn under a full-screen clip so the title bar's clip does not cut
        // it.
        if (isTitle) {
            clipX = g.getClipX();
            clipY = g.getClipY();
            clipW = g.getClipWidth();
            clipH = g.getClipHeight();
            g.setClip(0, 0, GameScreen2.getWidth(), GameScreen2.getHeight());
        }

        int state;
        if (!isTitle && this.menuType != 1) {
            if (this.itemStates[itemIndex] == 0) {
                state = this.selectedIndex == itemIndex ? 1 : 0;
            } else {
                state = 2;
            }

            if ((this.itemTypes[itemIndex] == 5 || this.itemTypes[itemIndex] == 4) && this.choiceValues[itemIndex] == 0) {
                state = 3;
            }
        } else {
            state = 0;
        }

        Image badge = null;
        if (isTitle) {
            badge = this.titleBadge;
        } else if (this.itemBadges[itemIndex] != null) {
            badge = this.itemBadges[itemIndex][state];
        }

        int dx;
        int dy;
        if (badge != null) {
            dx = x + (width - badge.getWidth() >> 1);
            // A type 1 badge with more text lines than sideLines is centred on the rows beside it;
            // otherwise it sits at the top. Example: 3 rows of 14 give a 40-pixel band, and a
            // 30-pixel badge is placed (40 - 30) / 2 = 5 down.
            if (!isTitle && this.menuType != 0) {
                if (this.itemLines[itemIndex] != null && this.itemLines[itemIndex].length > this.itemLineCounts[itemIndex]) {
                    dy = this.itemLineCounts[itemIndex] * (this.textFontHeight + 2) - 2;
                    if (badge.getHeight() > dy) {
                        dy += 2;
                    }

                    dy -= badge.getHeight();
                    dy = dy >> 1;
                    dy += y;
                } else {
                    dy = y;
                }
            } else {
                dy = height - badge.getHeight();
                dy = dy >> 1;
                dy += y;
            }

            g.drawImage(badge, dx, dy, 20);
        }

        Animation2 animation;
        if (isTitle) {
            animation = this.titleIcon;
        } else {
            animation = this.itemIcons[itemIndex];
        }

        if (animation != null) {
            // The animation switches to the frame for the current state only when the shown frame
            // differs.
            if (state != animation.getFrameIndex()) {
                animation.play(state, -2, true);
            }

            dx = x + (width - animation.getWidth() >> 1);
            dy = y;
            if (!isTitle && this.menuType != 0) {
                if (this.itemLines[itemIndex] != null && this.itemLines[itemIndex].length > this.itemLineCounts[itemIndex]) {
                    int sideHeight = this.itemLineCounts[itemIndex] * (this.textFontHeight + 2) - 2;
                    if (animation.getHeight() > sideHeight) {
                        sideHeight += 2;
                    }

                    dy += sideHeight - animation.getHeight() >> 1;
                }
            } else {
                dy += height - animation.getHeight() >> 1;
            }

            animation.render(g, dx + animation.getOffsetX(), dy + animation.getOffsetY());
        }

        if (isTitle) {
            g.setClip(clipX, clipY, clipW, clipH);
        }

    }

    /**
     * Draws one row. It paints the selection marker or highlight, then, unless a blink pattern
     * hides the row, the icon, the text and any level blocks or option control. originX is the
     * node's x, used for the full-width highlight.
     */
    private void paintItem(Graphics g, int itemIndex, int x, int y, int width, int height, int originX) {
        int textWidth = this.itemTextWidths[itemIndex];
        int iconWidth = this.itemIconWidths[itemIndex];
        // Type 1 text places its own lines past the icon, so the text start is not shifted by the
        // icon column.
        if (this.menuType == 1 && textWidth > 0) {
            iconWidth = 0;
        } else if (this.menuType == 0 && itemIndex == this.selectedIndex) {
            if (this.markerEnabled && marker != null) {
                int markerClipX = g.getClipX();
                int markerClipY = g.getClipY();
                int markerClipWidth = g.getClipWidth();
                int markerClipHeight = g.getClipHeight();
                g.setClip(0, 0, GameScreen2.getWidth(), GameScreen2.getHeight());
                // A layoutFlags value of 0 or 2 puts the marker left of the content, 3 centres it
                // on the screen, and other values draw no marker.
                if (this.layoutFlags == 0 || this.layoutFlags == 2) {
                    marker.render(g, this.contentX + originX - 3, y + 2);
                } else if (this.layoutFlags == 3) {
                    marker.render(g, (GameScreen2.getWidth() >> 1) - (marker.getWidth() >> 1), y);
                }

                g.setClip(markerClipX, markerClipY, markerClipWidth, markerClipHeight);
            } else {
                g.setColor(this.highlightColor);
                g.fillRect(this.contentX + originX, y, this.contentWidth, height);
            }
        }

        // blink patterns alternate visible and hidden durations
        boolean hidden = false;
        // Example: the pattern {500, 250} repeats every 750 ticks; the item shows while animTick %
        // 750 is below 500 and is hidden for the rest.
        if (this.blinkPatterns != null && this.blinkPatterns[itemIndex] != null) {
            int[] pattern = this.blinkPatterns[itemIndex];
            int patternLength = 0;

            for (int patternIndex = 0; patternIndex < pattern.length; ++patternIndex) {
                patternLength += pattern[patternIndex];
            }

            int phase = this.animTick % patternLength;
            int patternTime = 0;

            for (int patternIndex = 0; patternIndex < pattern.length; ++patternIndex) {
                patternTime += pattern[patternIndex];
                if (phase < patternTime) {
                    hidden = (patternIndex & 1) == 1;
                    break;
                }
            }
        }

        if (!hidden) {
            int textX = x + iconWidth;
            int iconX;
            // With right alignment, a list puts text and then icon at the row's right end. Other
            // node types put the icon at the right and the text at the left.
            if ((this.layoutFlags & 4) != 0) {
                if (this.menuType == 0) {
                    textX = x + width - textWidth - iconWidth;
                    iconX = textX + textWidth;
                } else {
                    iconX = x + width - this.itemIconWidths[itemIndex];
                    textX = x;
                }
            } else {
                iconX = x;
            }

            this.paintItemIcons(g, itemIndex, iconX, y, this.itemIconWidths[itemIndex], height);
            this.paintItemText(g, itemIndex, textX, y, textWidth, height);
            // The option control sits at the row's right end, unless the row is right-aligned,
            // where it stays at the row start. It shows the image or frame for the current value,
            // and the label 8 pixels past it.
            if (this.itemTypes[itemIndex] == 5) {
                int choiceTextWidth = this.choiceTextWidths[itemIndex];
                int choiceIconWidth = this.choiceIconWidths[itemIndex];
                int rightX = x + width - choiceTextWidth - choiceIconWidth;
                if ((this.layoutFlags & 4) == 0) {
                    x = rightX;
                }

                int choice = this.choiceValues[itemIndex];
                if (this.choiceBadges[itemIndex] != null) {
                    Image choiceBadge = this.choiceBadges[itemIndex][choice];
                    if (choiceBadge != null) {
                        g.drawImage(choiceBadge, (choiceIconWidth >> 1) + x, (height >> 1) + y, 3);
                    }
                } else if (this.choiceIcons[itemIndex] != null) {
                    Animation2 animation = this.choiceIcons[itemIndex];
                    if (choice != animation.getFrameIndex()) {
                        animation.play(choice, -2, true);
                    }

                    animation.render(g, animation.getOffsetX() + x + (choiceIconWidth - animation.getWidth() >> 1), animation.getOffsetY() + y + (height - animation.getHeight() >> 1));
                }

                if (this.itemSubTexts[itemIndex] != null) {
                    BitmapFont subFont = this.fontForItem(itemIndex);
                    int fontHeight = subFont.getHeight();
                    String subText = this.itemSubTexts[itemIndex][choice];
                    if (subText != null) {
                        subFont.drawString(g, subText, choiceIconWidth + x + 8, y + (height - fontHeight >> 1), 20);
                    }
                }
            } else if (this.itemTypes[itemIndex] == 4) {
                int rightX = x + width - this.choiceTextWidths[itemIndex] - this.choiceIconWidths[itemIndex];
                if ((this.layoutFlags & 4) == 0) {
                    x = rightX;
                }

                // Level blocks grow taller from left to right, with their bottoms on a common line
                // below the text centre. Blocks up to the value use the first colour. Example: 4
                // blocks and a 12-pixel font give heights 3, 6, 9 and 12.
                int numBlocks = this.choiceCounts[itemIndex] - 1;
                int level = this.choiceValues[itemIndex];
                int fontHeight = this.fontForItem(itemIndex).getHeight();

                for (int block = 1; block <= numBlocks; ++block) {
                    int blockX = (block - 1) * 13 + x + 8;
                    int blockBottom = (height + fontHeight >> 1) + y;
                    int blockHeight = fontHeight * block / numBlocks;
                    if (level >= block) {
                        g.setColor(16711680);
                    } else {
                        g.setColor(0);
                    }

                    g.fillRect(blockX, blockBottom - blockHeight, 12, blockHeight);
                }
            }

        }
    }

    /**
     * Fills a rectangle with a vertical gradient in bands of step rows. Each RGB channel runs
     * linearly from startColor on the top row to endColor on the bottom row, and equal colours
     * give a single fill. Example: height 5 and step 2 draw bands at 0, 2 and 4, the last one row
     * high.
     */
    public static void paintGradientBar(Graphics g, int x, int y, int width, int height, int startColor, int endColor, int step) {
        if (startColor != endColor) {
            int startRed = startColor >> 16 & 255;
            int startGreen = startColor >> 8 & 255;
            int startBlue = startColor & 255;
            int redRange = (endColor >> 16 & 255) - startRed;
            int greenRange = (endColor >> 8 & 255) - startGreen;
            int blueRange = (endColor & 255) - startBlue;

            for (int offset = 0; offset < height; offset += step) {
                if (offset + step > height) {
                    step = height - offset;
                }

                // The band colour at offset o is start + o * range / (height - 1). Example: red
                // from 0xB3 to 0xD0 over 11 rows is 0xB3 + o * 29 / 10.
                int red = offset * redRange / (height - 1) + startRed;
                int green = offset * greenRange / (height - 1) + startGreen;
                int blue = offset * blueRange / (height - 1) + startBlue;
                g.setColor(red, green, blue);
                g.fillRect(x, y + offset, width, step);
            }
        } else {
            g.setColor(startColor);
            g.fillRect(x, y, width, height);
        }
    }

    /**
     * Returns whether the rectangle overlaps the view area. If it does, the clip is set to exactly
     * that rectangle, replacing the previous clip; otherwise the clip is left as it was.
     */
    private boolean isVisibleAndClip(int x, int y, int width, int height, Graphics g) {
        boolean visible = false;
        if (x < this.viewX + this.viewWidth && x + width > this.viewX && y < this.viewY + this.viewHeight && y + height > this.viewY) {
            g.setClip(x, y, width, height);
            visible = true;
        }

        return visible;
    }

    /**
     * Draws an item's lines, or the title's when itemIndex is -2. Type 1 items draw every visible
     * line, each aligned on its own. Other items and the title draw only the first line, centred
     * vertically and moved by its marquee when too wide.
     */
    private void paintItemText(Graphics g, int itemIndex, int x, int y, int width, int height) {
        String[] item = itemIndex == -2 ? this.titleLines : this.itemLines[itemIndex];
        if (item != null) {
            int textX = x + 8;
            int lineHeight = this.textFontHeight;
            BitmapFont font = this.textFont;
            if (itemIndex == -2) {
                lineHeight = this.titleFontHeight;
                font = this.titleFont;
            } else if (this.menuType == 0) {
                font = this.fontForItem(itemIndex);
                lineHeight = font.getHeight();
            }

            if (itemIndex != -2 && this.menuType == 1) {
                if (this.itemFontStyles != null) {
                    switch (this.itemFontStyles[itemIndex]) {
                        case 1:
                            font = this.titleFont;
                            lineHeight = this.titleFontHeight;
                            break;
                        case 2:
                            font = this.fontForItem(itemIndex);
                            lineHeight = font.getHeight();
                            break;
                        case 3:
                            font = this.textFont;
                            lineHeight = this.textFontHeight;
                            break;
                        default:
                            break;
                    }
                }

                // Skips lines above the clip and stops after the last line that reaches into it.
                // Example: with 14-pixel rows and the item starting 30 pixels above the clip top,
                // 30 / 14 = 2 lines are skipped.
                int lineStride = lineHeight + 2;
                int savedClipY = g.getClipY();
                int savedClipH = g.getClipHeight();
                int firstLine = 0;
                if (y < savedClipY) {
                    firstLine = (savedClipY - y) / lineStride;
                }

                int remaining = savedClipY + savedClipH - (firstLine * lineStride + y);
                int visibleLines;
                if (remaining == 0) {
                    visibleLines = 0;
                } else {
                    remaining--;
                    visibleLines = remaining / lineStride + 1;
                }

                int lineTotal = Math.min(visibleLines + firstLine, this.itemLines[itemIndex].length);
                int iconWidth;
                int sideLines;
                if (this.menuType == 1) {
                    iconWidth = this.itemIconWidths[itemIndex];
                    sideLines = this.itemLineCounts[itemIndex];
                } else {
                    sideLines = 0;
                    iconWidth = 0;
                }

                int align = this.layoutFlags;

                for (int lineIndex = firstLine; lineIndex < lineTotal; ++lineIndex) {
                    String line = this.itemLines[itemIndex][lineIndex];
                    int lineX;
                    // Rows beside the icon start past it, or end before it when right-aligned.
                    // textX already includes 8 pixels of padding, which the centred and
                    // right-aligned cases subtract again.
                    if (lineIndex < sideLines) {
                        if ((align & 4) != 0) {
                            lineX = textX + (width - font.stringWidth(line) - 8 - iconWidth);
                        } else {
                            lineX = textX + iconWidth;
                        }
                    } else if ((align & 1) != 0) {
                        lineX = textX + ((width - font.stringWidth(line) >> 1) - 8);
                    } else if ((align & 4) != 0) {
                        lineX = textX + (width - font.stringWidth(line) - 8);
                    } else {
                        lineX = textX;
                    }

                    font.drawString(g, line, lineX, y + lineStride * lineIndex, 20);
                }

                return;
            }

            // Single-line path: the text is centred vertically in the row.
            int textY = y + (height - lineHeight >> 1);
            int textWidth = font.stringWidth(item[0]);
            // Text wider than its column minus padding is clipped to the column and moved left by
            // the marquee offset, capped at the overflow. A negative offset leaves it unshifted.
            boolean fits = textWidth <= width - 16;
            int savedClipX = g.getClipX();
            int savedClipY = g.getClipY();
            int savedClipW = g.getClipWidth();
            int savedClipH = g.getClipHeight();
            if (!fits) {
                int clipLeft = Math.max(savedClipX, textX);
                int clipTop = Math.max(savedClipY, y);
                g.setClip(clipLeft, clipTop, Math.max(clipLeft, Math.min(savedClipX + savedClipW, width - 16 + textX)) - clipLeft, Math.max(clipTop, Math.min(savedClipY + savedClipH, y + height)) - clipTop);
                if (itemIndex == -2) {
                    if (this.titleScrollOffset >= 0) {
                        textX -= Math.min(textWidth - (this.titleTextWidth - 16), this.titleScrollOffset);
                    }
                } else if (itemIndex == this.selectedIndex && this.itemScrollX >= 0) {
                    textX -= Math.min(textWidth - (this.itemTextWidths[itemIndex] - 16), this.itemScrollX);
                }
            }

            font.drawString(g, item[0], textX, textY, 20);
            g.setClip(savedClipX, savedClipY, savedClipW, savedClipH);
        }
    }

    /**
     * Marquee step shared by the title and the selected item through scrollPhase,
     * scrollDirectionState and scrollTimer. It moves one pixel per 40 time units, bouncing between
     * -25 and the overflow + 25; paintItemText clamps the offset to 0 and to the overflow, so each
     * end holds for 25 steps. Text that fits stays at 0. Example: an overflow of 50 swings from
     * -25 to 75.
     */
    private void updateTitleScroll(int delta, int textWidth, int viewWidth) {
        int maxScrollAmount = textWidth - viewWidth;
        if (maxScrollAmount <= 0) {
            this.scrollPhase = 0;
        } else {
            maxScrollAmount += 25;
            this.scrollTimer -= delta;

            while (this.scrollTimer < 0) {
                if (this.scrollDirectionState == 1) {
                    ++this.scrollPhase;
                } else {
                    --this.scrollPhase;
                }

                // Direction 1 counts up and 0 counts down. selectItem sets 0, so a newly selected
                // item first waits through the negative range before moving.
                if (this.scrollPhase > maxScrollAmount) {
                    this.scrollPhase = maxScrollAmount;
                    this.scrollDirectionState = 0;
                } else if (this.scrollPhase < -25) {
                    this.scrollPhase = -25;
                    this.scrollDirectionState = 1;
                }

                this.scrollTimer += 40;
            }

        }
    }

    /**
     * The up arrow shows while the content overflows and the list is scrolled, or while the up
     * arrow is on index 1, the flash that key and tap handling start.
     */
    private boolean needsUpArrow() {
        return this.contentHeight > this.listHeight && (this.scrollOffset > 0 || scrollUpIcon.getFrameIndex() == 1);
    }

    /**
     * The down arrow works the same way, and hides once the list is within 7 pixels of the bottom.
     */
    private boolean needsDownArrow() {
        return this.contentHeight > this.listHeight && (this.scrollOffset + this.listHeight < this.contentHeight - 7 || scrollDownIcon.getFrameIndex() == 1);
    }

    /**
     * Empties a slot. It moves a selection off the slot first (forward, or backward if the forward
     * search wrapped past the start), releases its animations, disposes its sub-menu and sets its
     * type to -1. The searches run while the slot's type is still set, so a lone selectable slot
     * stays selected.
     */
    public final void clearItem(int index) {
        if (this.itemTypes[index] != -1 && this.selectedIndex == index) {
            this.selectedIndex = this.nextSelectableIndex(index);
            if (this.selectedIndex < index) {
                this.selectedIndex = this.prevSelectableIndex(index);
            }
        }

        if (this.itemBadges != null) {
            this.itemBadges[index] = null;
        }

        if (this.choiceBadges != null) {
            this.choiceBadges[index] = null;
        }

        if (this.itemIcons != null && this.itemIcons[index] != null) {
            this.itemIcons[index].release();
            this.itemIcons[index] = null;
        }

        if (this.choiceIcons != null && this.choiceIcons[index] != null) {
            this.choiceIcons[index].release();
            this.choiceIcons[index] = null;
        }

        this.itemTexts[index] = null;
        this.itemLines[index] = null;
        this.itemTypes[index] = -1;
        if (this.itemSubTexts != null) {
            this.itemSubTexts[index] = null;
        }

        if (this.subMenus != null && this.subMenus[index] != null) {
            this.subMenus[index].dispose();
            this.subMenus[index] = null;
        }

    }

    /**
     * Returns the first selectable slot after index, wrapping. It checks itemCount slots, so index
     * itself is tried last, and returns -1 when none is selectable or there are no slots. Example:
     * with 4 slots where 1 and 3 are selectable, starting from 3 it returns 1.
     */
    private int nextSelectableIndex(int index) {
        if (this.itemCount != 0) {
            int remaining = this.itemCount;
            while (true) {
                index = (index + 1) % this.itemCount;
                if (remaining-- <= 0) {
                    return -1;
                }
                if (this.isSelectable(index)) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Same search going backward. An index of -1 is treated as 0, so the search starts at the last
     * slot.
     */
    private int prevSelectableIndex(int index) {
        if (this.itemCount != 0) {
            if (index == -1) {
                index = 0;
            }

            int remaining = this.itemCount;
            while (true) {
                index = (this.itemCount + index - 1) % this.itemCount;
                if (remaining-- <= 0) {
                    return -1;
                }
                if (this.isSelectable(index)) {
                    return index;
                }
            }
        }
        return -1;
    }

    /**
     * Types 0, 4, 5 and 7 can take the selection. -1 and any other type are skipped.
     */
    private boolean isSelectable(int index) {
        return this.itemTypes[index] == 0 || this.itemTypes[index] == 4 || this.itemTypes[index] == 5 || this.itemTypes[index] == 7;
    }

    /**
     * Selects the first selectable slot at or after index and scrolls in whole rows to keep it
     * near the middle of the window, clamped to the content. Example: with 5 visible rows and row
     * 8 selected in 10 rows, the page becomes 8 - 2 = 6, then is clamped to 10 - 5 = 5, so the
     * offset is 5 * rowHeight.
     */
    public final void selectItem(int index) {
        this.selectedIndex = this.nextSelectableIndex(index - 1);
        if (this.selectedIndex != -1) {
            this.itemScrollTimer = 0;
            this.itemScrollX = 0;
            this.itemScrollDir = 0;
            // This paging treats every row as rowHeight tall, which holds for type 0 lists.
            if (this.contentHeight > this.listHeight) {
                int currentPage = this.scrollOffset / this.rowHeight;
                int maxScrollPage = this.contentHeight / this.rowHeight;
                int selectedIndexPage = this.itemBounds[(this.selectedIndex << 2) + 1] / this.rowHeight;
                // The lower bound keeps the row out of the bottom half and the upper bound keeps
                // it out of the top half. With an even count such as 4, the page may be row - 2 or
                // row - 1, and the current page is kept when it falls in that range.
                currentPage = Math.max(currentPage, selectedIndexPage - (this.visiblePageCount >> 1));
                currentPage = Math.min(currentPage, selectedIndexPage - (this.visiblePageCount - 1 >> 1));
                currentPage = Math.max(currentPage, 0);
                currentPage = Math.min(currentPage, maxScrollPage - this.visiblePageCount);
                this.scrollOffset = currentPage * this.rowHeight;
            } else {
                this.scrollOffset = 0;
            }

            this.itemScrollDir = 0;
            this.itemScrollX = 0;
        }

    }
}
