/*
 * Keeps one shared array of integer slots behind a lazily created instance. save writes the slot
 * count followed by each value, and load reads the same layout back, replacing the array with one
 * of the stored size. reset clears only slots 0 and 1.
 */
package game2;

public final class SettingsStore {
    private static SettingsStore instance = null;
    /**
     * Starts with 26 slots, but load replaces the array with one of whatever length the stream
     * gives.
     */
    private int[] values = new int[26];

    protected SettingsStore() {
        reset();
    }

    public static SettingsStore getInstance() {
        if (instance == null)
            instance = new SettingsStore();
        return instance;
    }

    public final int getValue(int index) {
        return values[index];
    }

    public final DataStream save(DataStream stream) {
        stream.writeInt(values.length);
        for (int i = 0; i < values.length; i++) {
            stream.writeInt(values[i]);
        }
        return stream;
    }

    public final void setValue(int index, int value) {
        values[index] = value;
    }

    /**
     * swings fills slots 6 onward, so more than 20 entries runs past the array. Note that
     * swaySine (slot 1) comes before progress (slot 0).
     */
    public final void setRun(int[] swings, int swaySine, int progress, int swaySum, int stackBaseX) {
        for (int i = 0; i < swings.length; i++) {
            values[6 + i] = swings[i];
        }
        values[0] = progress;
        values[1] = swaySine;
        // Slots 2 and 3 are left unchanged.
        values[4] = swaySum;
        values[5] = stackBaseX;
    }

    public final DataStream load(DataStream stream) {
        // The stored count sets the new array's length, so after a load the slot count may differ
        // from 26.
        values = new int[stream.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = stream.readInt();
        }
        return stream;
    }

    /**
     * Leaves every slot other than 0 and 1 unchanged.
     */
    public final void reset() {
        values[0] = 0;
        values[1] = 0;
    }
}
