package game2;

/**
 * Lazily created single instance holding 26 integer settings.
 */
public final class SettingsStore {
    private static SettingsStore instance = null;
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
     * extra fills slots 6 onward, so more than 20 entries runs past the array. Note that value1
     * comes before value0.
     */
    public final void setPreset(int[] extra, int value1, int value0, int value4, int value5) {
        for (int i = 0; i < extra.length; i++) {
            int item = extra[i];
            values[6 + i] = item;
        }
        values[0] = value0;
        values[1] = value1;
        values[4] = value4;
        values[5] = value5;
    }

    /**
     * The array takes the stored length, so indices beyond it are out of range afterwards.
     */
    public final DataStream load(DataStream stream) {
        values = new int[stream.readInt()];
        for (int i = 0; i < values.length; i++) {
            values[i] = stream.readInt();
        }
        return stream;
    }

    /**
     * Only slots 0 and 1 are cleared.
     */
    public final void reset() {
        values[0] = 0;
        values[1] = 0;
    }
}
