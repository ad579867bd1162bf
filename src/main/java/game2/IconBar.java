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
     * Per-slot-id timing values; -1 where none is set.
     */
    int[] COOLDOWNS = { -1, -1, -1, 3000, 900, 900, 900, 900 };

    /** Selected slot, -1 at start. */
    int   selected = -1;

    /**
     * Parallel per-place arrays, index 0 to 4. addSlot only fills a place whose slotC is -1, and
     * draw skips those places.
     */
    int[] slotA = new int[5];
    int[] slotB = new int[5];
    int[] slotC = { -1, -1, -1, -1, -1 };
    int[] slotD = new int[5];
    int[] slotE = new int[5];
    int[] slotF = new int[5];

    /** Icons for each slot id, taken from the icon cache. */
    Animation2[] icons = new Animation2[ICON_IDS.length];

    private String labelA;
    private String labelB;
    private String labelC;
    private String labelD;

    /** Label drawn under the icons, chosen by the last added slot id. */
    private String label;

    String title;

    public IconBar() {
        // Look up all individual icons
        for (int i = ICON_IDS.length - 1; i >= 0; --i) {
            if (ICON_IDS[i] != -1) {
                icons[i] = IconCache.getIcon(ICON_IDS[i]);
            }
        }

        // labelD is string 77 with "50" substituted as its argument.
        labelA = GameScreen2.readString(74);
        labelB = GameScreen2.readString(75);
        labelC = GameScreen2.readString(76);
        labelD = GameScreen2.formatArgs(GameScreen2.readString(77), new String[] { "50" });
    }

    /**
     * Adds an entry to the first free place in the bar.
     *
     * @param x       horizontal position value
     * @param state   value stored with the entry
     * @param slotId  slot id (index into the icon table)
     * @param level   entry level (clamped to 3 max)
     * @param param   extra value stored with the entry
     */
    public final void addSlot(int x, int state, int slotId, int level, int param) {
        for (int i = 0; i < 5; i++) {
            if (slotC[i] != -1) continue;

            // Levels 4 and above are stored as 3.
            int slotIdx = (level >= 4) ? 3 : level;
            slotC[i] = slotId;
            slotA[i] = x;
            slotB[i] = state;
            slotF[i] = param;
            slotD[i] = 0;
            slotE[i] = slotIdx;

            // slotId indexes icons, so it must be between 0 and ICON_IDS.length - 1.
            if (icons[slotId] != null) {
                icons[slotId].play(0, 1, true);
            }

            // Determine which label to show based on slot type
            switch (slotId) {
                // label is one field shared by all places, so the last added id 4 to 7 sets the
                // text drawn under every icon. Other ids keep the previous label.
                case 4: label = labelA; break;
                case 5: label = labelB; break;
                case 6: label = labelC; break;
                case 7: label = labelD; break;
                default: break;
            }
            return;
        }
    }

    /** Renders the active entries with slot ids 4 to 7. */
    public final void draw(Graphics g, int height) {
        for (int i = 0; i < 5; i++) {
            if (slotC[i] == -1) continue;
            if (slotC[i] >= 4 && slotC[i] <= 7) {
                // slotA is scaled by 20/256; for example, slotA 256 adds 20 to the base.
                int x = height + (slotA[i] * 0x14 >> 8);
                // Example: a bar gap of 50 gives y = 30.
                int y = GameScreen2.getBarGap() * 6 / 10;

                if (icons[slotC[i]] != null) {
                    icons[slotC[i]].render(g, x, y);
                }

                // Draw the current label text under each icon
                if (icons[slotC[i]] != null && label != null && label != "") {
                    GameScreen.font.drawString(g, label, x,
                                  icons[slotC[i]].getFrame(0).y
                                  + icons[slotC[i]].getFrame(0).height + y,
                                  33);
                }
            }
        }
    }
}
