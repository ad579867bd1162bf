package game2;

/**
 * Static integer tables shared by the screen code.
 */
public final class LayoutTables {

    /**
     * Five entries each, indexed together with HEIGHTS_LARGE.
     */
    public static final int[] WIDTHS_LARGE   = { 128, 140, 153, 166, 179 };

    public static final int[] HEIGHTS_LARGE  = {  76,  76,  76,  89, 102 };

    /**
     * Indexed together with HEIGHTS_SMALL; the widths match the large set.
     */
    public static final int[] WIDTHS_SMALL   = { 128, 140, 153, 166, 179 };

    public static final int[] HEIGHTS_SMALL  = {  51,  51,  51,  64,  76 };

    public static final int[] SWING_PERIODS  = { 2200, 2200, 2200, 2200, 2200, 2200, 2200 };

    public static final int[] ROW_HEIGHTS = { 2500, 2500, 2500, 2500, 2500, 2500, 2500 };

    public static final int[] SPACINGS = { 10, 20, 35 };

    public static final int[] PERFECT_RANGES = { 54, 54, 54, 54 };

    /**
     * Two step tables: ten values from 30 to 400, and 25 values from 10 to 250 in steps of 10.
     */
    public static final int[][] STEP_TABLES = {
        { 30, 60, 90, 120, 150, 200, 250, 300, 350, 400 },
        { 10, 20, 30,  40,  50,  60,  70,  80,  90, 100, 110, 120, 130, 140, 150, 160, 170, 180, 190, 200, 210, 220, 230, 240, 250 }
    };
}
