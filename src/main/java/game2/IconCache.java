package game2;

import java.util.Hashtable;

/**
 * Cache for icon animations.
 *
 * Loads icons of a group page by page and releases whole groups.
 * Provides access to individual icons by sprite ID.
 */
public final class IconCache {

    /**
     * Maps an Integer icon id to its Animation2. The map is static, so it is shared by all
     * callers.
     */
    private static Hashtable iconCache = new Hashtable();

    // ── Icon ID groups ──────────────────────────────────────────────────────────

    /** Icon ids of group 2; -1 marks an empty entry. */
    private static final int[] ICON_GROUP2 = {
        131149, 131708, 131161, 131705, 131710, 131156, 131197, 131183, 131364, 131399, 131395, 131398, 131401,
        131396, 131402, 131400, 131397, 131406, 131403, 131404, 131405, 131407, 131408, 131179, 131373, 131370,
        131362, 131374, 131372, 131368, 131366, 131367, 131365, 131363, 131369, 131371, 131182, 131175, 131174,
        131180, 131186, 131189, 131184, 131196, 131147, 131146, 131145, 131148, 131130, 131118, 131129, 131121,
        131131, 131115, 131120, 131137, 131127, 131114, 131126, 131423, 131432, 131428, 131427, 131425, 131429,
        131437, 131436, 131424, 131434, 131431, 131433, 131435, 131426, 131430, 131133, 131377, 131487, 131511,
        131513, 131123, 131125, 131124, 131134, 131141, 131144, 131143, 131122, 131132, 131140, 131117, 131142,
        131119, 131116, 131136, 196627, 131302, 131300, 131318, 131306, 131304, 131316, 131312, 131314, 131317,
        131301, 131303, 131305, 131309, 131308, 131311, 131333, 131356, 131331, 131320, 131328, 131334, 131323,
        131324, 131322, 131330, 131325, 131321, 131329, 131327, 131358, 131579, 131554, 131529, 131558, 131574,
        131588, 131555, 131551, 131610, 131592, 131543, 131605, 131562, 131549, 131581, 196628, 131637, 131687,
        131667, 131648, 131656, 131697, 131653, 131676, 131690, 131700, 131646, 131694, 131642, 131693, 131670,
        131553, 131589, 131625, 131575, 131546, 131615, 131598, 131582, 131530, 131608, 131570, 131545, 131618,
        131568, 131594, 131688, 131677, 131681, 131669, 131680, 131665, 131691, 131666, 131668, 131686, 131674,
        131685, 131672, 131663, 131701, 131522, 131590, 131596, 131587, 131539, 131586, 131606, 131576, 131540,
        131614, 131537, 131526, 131616, 131557, 131535, 131698, 131664, 131695, 131678, 131671, 131689, 131696,
        131675, 131683, 131684, 131699, 131673, 131679, 131692, 131682, 131307, 131310, 131315, 131313, 131139,
        131173, 131162, 131176, 131169, 131195, 131192, 131187, 131190, 131491, 131494, 131496, 131490, 131497,
        131493, 131492, 131495, 131380, 131383, 131385, 131382, 131381, 131384, 131167, 131155, 131158, 131160,
        131153, 131172, 131178, 131181, 131163, 131393, 131387, 131388, 131392, 131386, 131391, 131394, 131390,
        131389, 131350, 131354, 131349, 131352, 131348, 131355, 131353, 131347, 131351, 131451, 131478, 131440,
        131456, 131467, 131479, 131457, 131454, 131450, 131482, 131476, 131448, 131439, 131477, 131453, 131465,
        131459, 131461, 131470, 131484, 131483, 131463, 131471, 131444, 131441, 131455, 131468, 131481, 131443,
        131464, 131474, 131446, 131447, 131445, 131442, 131473, 131485, 131469, 131472, 131475, 131452, 131449,
        131462, 131460, 131458, 131466, 131480, 131438, 131113, 131326, 131138, 131332, 131135, 131319, 131344,
        131340, 131339, 131338, 131343, 131345, 131336, 131342, 131341, 131346, 131335, 131337, 131357, -1, -1, -1,
        -1, 131417, 131263, 131415, 131413, 131421, 131419, 131422, 131416, 131418, 131410, 131409, 131420, 131264,
        131262, 131297, 131298, -1, 131375, 131376, 131294, 131725, 131727, 131729, 131296, 131295, 131726, 131728,
        131260, 131531, 131556, 131621, 131702, -1, -1,
    };

    /** Icon ids of group 3; -1 marks an empty entry. */
    private static final int[] ICON_GROUP3 = {
        131238, 131247, 131209, 131236, 131208, 131235, 131201, 131245, 131207, 131244, 131206, 131232, 131227,
        131222, 131198, 131732, 131216, 131199, 131233, 131240, 131731, 131242, 131231, 131205, 131224, 131730,
        131241, 131228, 196637, 196638, 131210, 131267, 131265, 131246, 131501, 131260, 131266, 131274, 131271,
        131273, 131269, 131272, 131270, 131268, 131275, -1, 131299, 131251, 131248, -1, 131250, 131249, -1, -1, -1,
        -1, 131276, 131277, 131257, 131253, 131255, 131259, 131256, 131252, 131254, 131258, 131279, 131278, 131510,
    };

    /**
     * Returns the position of an icon id in group 3, or -1 if it is absent.
     */
    private static int indexOfIcon(int target) {
        int[] ids = ICON_GROUP3;
        for (int i = 0; i < ids.length; i++) {
            // -1 never matches, because the groups use -1 for empty entries.
            if (target == -1) return -1;
            if (target == ids[i]) return i;
        }
        return -1;
    }

    // Bounds of the three variant-specific ranges inside group 3, one per sub-mode
    private static final int VARIANT0_FIRST = indexOfIcon(0x200A0);
    private static final int VARIANT0_LAST = indexOfIcon(0x20294);
    private static final int VARIANT1_FIRST = indexOfIcon(0x20090);
    private static final int VARIANT1_LAST = indexOfIcon(0x20293);
    private static final int VARIANT2_FIRST = indexOfIcon(0x200AA);
    private static final int VARIANT2_LAST = indexOfIcon(0x20292);

    /**
     * All icon groups; groups 0 and 1 are empty.
     */
    private static final int[][] ICON_GROUPS = {
        {},
        {},
        ICON_GROUP2,
        ICON_GROUP3,
    };

    // ── public API ─────────────────────────────────────────────────────────────

    /**
     * Returns the number of "pages" needed to show icons of the given type.
     * Each page holds 25 icons.
     */
    public static int pageCount(int type) {
        // Example: group 3 has 69 entries, which gives 3 pages. A length that is an exact multiple
        // of 25 gets one extra empty page, and the empty groups 0 and 1 report 1 page.
        return ICON_GROUPS[type].length / 0x19 + 1;
    }

    /**
     * Preloads icons for the given type and page into the cache.
     *
     * @param type  icon group type
     * @param page  page index (0-based)
     */
    public static void preloadPage(int type, int page) {
        // Page p covers indices 25p to 25p + 24, stopping at the group length.
        for (int i = page * 0x19; i < (page + 1) * 0x19 && i < ICON_GROUPS[type].length; i++) {
            int iconId = ICON_GROUPS[type][i];
            if (iconId == -1) continue;

            // In group 3, some icons are skipped depending on mode and variant.
            if (type == 3) {
                // In mode 0 these two ids are never loaded.
                if (GameMenu.getMode() == 0
                    && (iconId == 0x200A3 || iconId == 0x20081)) {
                    continue;
                }
                if (GameMenu.getMode() == 1 || GameMenu.getMode() == 2) {
                    switch (GameMenu.getSubMode()) {
                        case 0:
                            // In modes 1 and 2, only the range for the current variant is loaded
                            // inside VARIANT0_FIRST..VARIANT2_LAST. Entries outside that span, and
                            // sub-modes other than 0 to 2, are loaded as usual.
                            if (i >= VARIANT0_FIRST && i <= VARIANT2_LAST
                                && (i < VARIANT0_FIRST || i > VARIANT0_LAST)) {
                                continue;
                            }
                            break;
                        case 1:
                            if (i >= VARIANT0_FIRST && i <= VARIANT2_LAST
                                && (i < VARIANT1_FIRST || i > VARIANT1_LAST)) {
                                continue;
                            }
                            break;
                        case 2:
                            if (i >= VARIANT0_FIRST && i <= VARIANT2_LAST
                                && (i < VARIANT2_FIRST || i > VARIANT2_LAST)) {
                                continue;
                            }
                            break;
                    }
                }
            }

            // Each load creates a new Animation2 and stores it under the id.
            Animation2 a = new Animation2(SpriteCache.load(iconId));
            iconCache.put(new Integer(iconId), a);
        }
    }

    /**
     * Releases all cached icons for the given type.
     * Does nothing if type is 1 or less.
     */
    public static void releasePage(int type) {
        // Groups 0 and 1 are skipped.
        if (type <= 1) return;

        for (int i = 0; i < ICON_GROUPS[type].length; i++) {
            int iconId = ICON_GROUPS[type][i];
            if (iconId == -1) continue;

            // Only ids that are currently cached are released.
            Animation2 a = (Animation2) iconCache.remove(new Integer(iconId));
            if (a != null) {
                a.release();
            }
        }
        System.gc();
    }

    /**
     * Returns a cached icon animation, or null if not found.
     */
    public static Animation2 getIcon(int iconId) {
        // Returns null for -1 and for ids not preloaded. Integer keys match by value.
        return (iconId == -1) ? null : (Animation2) iconCache.get(new Integer(iconId));
    }
}
