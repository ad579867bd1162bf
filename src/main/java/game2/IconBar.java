package game2;

import platform.ui.graphics.Graphics;

/**
 * Icon bar showing up to five entries, each drawn as an icon with a
 * label line beneath it.
 */
public final class IconBar {

    /** Icon sprite IDs indexed by slot id. */
    private int[] ICON_IDS = { -1, 0x200E3, 0x200B3, 0x200BC, 0x200B9, 0x200B5, 0x200B7, 0x200BB };

    /**
     * Lifetime in ms per slot id; -1 ties the entry's lifetime to its icon animation.
     */
    int[] durations = { -1, -1, -1, 3000, 900, 900, 900, 900 };

    /** Value whose text shownValueText holds, -1 at start. */
    int   shownValue = -1;

    /**
     * Parallel per-place arrays, index 0 to 4. addSlot only fills a place whose effectTypes is -1,
     * and draw skips those places.
     */
    int[] effectX = new int[5];
    int[] effectY = new int[5];
    int[] effectTypes = { -1, -1, -1, -1, -1 };
    int[] effectAges = new int[5];
    int[] effectColumns = new int[5];
    int[] effectValues = new int[5];

    /** Icons for each slot id, taken from the icon cache. */
    Animation2[] icons = new Animation2[ICON_IDS.length];

    private String comboText;
    private String freezeText;
    private String extraLifeText;
    private String bonusPointsText;

    /** Label drawn under the icons, chosen by the last added slot id. */
    private String label;

    String shownValueText;

    public IconBar() {
        // Look up all individual icons
        for (int i = ICON_IDS.length - 1; i >= 0; --i) {
            if (ICON_IDS[i] != -1) {
                icons[i] = IconCache.getIcon(ICON_IDS[i]);
            }
        }

        // bonusPointsText is string 77 with "50" substituted as its argument.
        comboText = GameScreen2.readString(74);
        freezeText = GameScreen2.readString(75);
        extraLifeText = GameScreen2.readString(76);
        bonusPointsText = GameScreen2.formatArgs(GameScreen2.readString(77), new String[] { "50" });
    }

    /**
     * Adds an entry to the first free place in the bar.
     *
     * @param x       horizontal position value
     * @param y       vertical position value
     * @param slotId  slot id (index into the icon table)
     * @param column  column the entry is drawn with (clamped to 3 max)
     * @param value   extra value stored with the entry
     */
    public final void addSlot(int x, int y, int slotId, int column, int value) {
        for (int i = 0; i < 5; i++) {
            if (effectTypes[i] != -1) continue;

            // Columns 4 and above are stored as 3.
            int storedColumn = (column >= 4) ? 3 : column;
            effectTypes[i] = slotId;
            effectX[i] = x;
            effectY[i] = y;
            effectValues[i] = value;
            effectAges[i] = 0;
            effectColumns[i] = storedColumn;

            // slotId indexes icons, so it must be between 0 and ICON_IDS.length - 1.
            if (icons[slotId] != null) {
                icons[slotId].play(0, 1, true);
            }

            // Determine which label to show based on slot type
            switch (slotId) {
                // label is one field shared by all places, so the last added id 4 to 7 sets the
                // text drawn under every icon. Other ids keep the previous label.
                case 4: label = comboText; break;
                case 5: label = freezeText; break;
                case 6: label = extraLifeText; break;
                case 7: label = bonusPointsText; break;
                default: break;
            }
            return;
        }
    }

    /** Renders the active entries with slot ids 4 to 7. */
    public final void draw(Graphics g, int originX) {
        for (int i = 0; i < 5; i++) {
            if (effectTypes[i] == -1) continue;
            if (effectTypes[i] >= 4 && effectTypes[i] <= 7) {
                // effectX is scaled by 20/256; for example, effectX 256 adds 20 to the base.
                int x = originX + (effectX[i] * 0x14 >> 8);
                // Example: a play height of 50 gives y = 30.
                int y = GameScreen2.getPlayHeight() * 6 / 10;

                if (icons[effectTypes[i]] != null) {
                    icons[effectTypes[i]].render(g, x, y);
                }

                // Draw the current label text under each icon
                if (icons[effectTypes[i]] != null && label != null && label != "") {
                    GameScreen.font.drawString(g, label, x,
                                  icons[effectTypes[i]].getFrame(0).y
                                  + icons[effectTypes[i]].getFrame(0).height + y,
                                  33);
                }
            }
        }
    }
}
