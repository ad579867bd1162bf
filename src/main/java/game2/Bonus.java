package game2;

/**
 * The bonus stages of a stacking run in modes 1 and 2: the next target height in one row of
 * LayoutTables.STEP_TABLES, its marker, and in mode 1 the snapshot saved for a resume.
 */
public final class Bonus {
    /** Row of LayoutTables.STEP_TABLES: 0 in mode 1, 1 in mode 2. */
    int table;
    /** Index of the next target step in the row, or -1 once the last one is passed. */
    int stage;

    int savedLives, savedScore, savedSwaySine, savedStackBaseX, savedSwaySum;
    int[] savedSwings;

    /** Marker of the next bonus stage, drawn under and over the columns at its height. */
    Animation2 backSprite = IconCache.getIcon(131250);
    Animation2 frontSprite = IconCache.getIcon(131249);

    Bonus(int table) {
        this.table = table;
    }

    /**
     * Returns true when the step count has reached the next target, and moves on past every target
     * it has reached. A resume calls it once with a step count several stages up.
     */
    public final boolean reached(int steps) {
        int[] targets = LayoutTables.STEP_TABLES[table];
        boolean reached = false;
        while (stage != -1 && steps >= targets[stage]) {
            reached = true;
            if (++stage == targets.length) {
                stage = -1;
            }
        }
        return reached;
    }

    /** Snapshot that RhythmGame.save writes when a mode-1 run ends. */
    public final void store(int lives, int score, int swaySine, int stackBaseX, int swaySum, int[] swings) {
        savedLives = lives;
        savedScore = score;
        savedSwaySine = swaySine;
        savedStackBaseX = stackBaseX;
        savedSwaySum = swaySum;
        savedSwings = new int[swings.length];
        System.arraycopy(swings, 0, savedSwings, 0, swings.length);
    }
}
