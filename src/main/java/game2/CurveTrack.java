package game2;

/**
 * A single keyframe track inside an animation.
 *
 * <p>Stores keyframe times and values, and evaluates interpolated values
 * at any point in time using per-keyframe modes (hold, linear, ease-in,
 * ease-out, ease-in-out). Values of type 0 are packed ARGB colours and
 * are blended per channel.
 */
public final class CurveTrack {

    /**
     * Parallel to times and modes: entry i is the value at keyframe i. valueAt assumes times is in
     * ascending order.
     */
    private int[]  values;
    private int[]  times;

    /** Per-keyframe easing mode. */
    private int[]  modes;

    private int    type;
    private int    duration;

    /** @param track_type  value type (0 = packed ARGB colour)
     *  @param total_duration  total length of the track */
    public CurveTrack(int track_type, int total_duration) {
        type        = track_type;
        duration    = total_duration;
    }

    // ── easing functions ──────────────────────────────────────────────────────
    // All take (start, end, progress, total) and return the interpolated value.

    private static int easeIn(int start, int end, int progress, int total) {
        // The squared progress is divided by total before scaling, so 0 to 100 at progress 5 of 10
        // gives 100 * (25 / 10) / 10 = 20. All three easing functions divide by total, so a zero
        // span throws ArithmeticException.
        return ((end - start) * ((progress * progress) / total)) / total + start;
    }

    private static int easeOut(int start, int end, int progress, int total) {
        // Example: 0 to 100 at progress 5 of 10 gives (-100 * 5 / 10) * (5 - 20) / 10 = 75.
        return (-(end - start) * progress / total) * (progress - (total << 1)) / total + start;
    }

    private static int easeInOut(int start, int end, int progress, int total) {
        // The first half runs while 2 * progress < total. The change is halved with a shift, so an
        // odd difference loses one unit. Example: 0 to 100 over 10 gives 5 at progress 2 and 80 at
        // progress 7.
        int v2 = progress << 1;
        if (v2 < total)
            return ((v2 * v2) / total) * ((end - start) >> 1) / total + start;
        v2 -= total;
        return ((v2 * (v2 - (total << 1))) / total - total) * -((end - start) >> 1) / total + start;
    }

    // ── public API ────────────────────────────────────────────────────────────

    /** Returns the number of keyframes in this track. */
    public final int getKeyCount() {
        // readKeys must run first, because times is null until then.
        return times.length;
    }

    /**
     * Evaluates the track value at a given time.
     *
     * @param time  current time
     * @param wrap   if true, interpolates from the last keyframe back to the first
     *               over the rest of the duration; if false, holds the last keyframe value
     * @return the interpolated value (colour or plain value depending on type)
     */
    public final int valueAt(int time, boolean wrap) {
        if (times.length == 0) {
            // With no keyframes: opaque mid-grey for colours, 0x0400 for types 3 and 4, otherwise
            // 0.
            return (type == 0) ? 0xFF808080 : (type == 3 || type == 4) ? 0x0400 : 0;
        }

        // Search backward for the last keyframe at or before the given time
        int k = times.length;
        // Ends with k at the last keyframe whose time is at or before the given time, or -1 if the
        // time is earlier than every keyframe.
        do {
            if (--k < 0) {
                k = -1;
                break;
            }
        } while (time < times[k]);

        // Before the first keyframe, its value holds.
        if (k < 0) {
            return values[0];
        }

        // Mode 1 holds the keyframe value until the next keyframe.
        if (modes[k] == 1) {
            return values[k];
        }

        int elapsed = time - times[k];
        int nextK   = k + 1;
        int span;
        int nextIdx;

        // After the last keyframe, wrap goes back to keyframe 0 over the rest of the duration. If the
        // last keyframe sits at the duration, there is nothing to wrap over and its value holds.
        if (nextK == times.length) {
            if (!wrap) {
                return values[k];
            }
            span    = duration - times[k];
            if (span == 0) {
                return values[k];
            }
            nextIdx = 0;
        } else {
            nextIdx = nextK;
            span    = times[nextK] - times[k];
        }

        // Linear or colour interpolation
        if (modes[k] == 0) {
            return (type == 0)
                ? SpriteCache.blendColor(values[k], values[nextIdx], elapsed, span)
                : SpriteCache.interpolate(values[k], values[nextIdx], elapsed, span);
        }

        // Ease-in (per-channel for colour)
        if (modes[k] == 2) {
            if (type == 0) {
                // Alpha uses >>> so that it stays 0 to 255. The other channels are masked to 8
                // bits and eased separately.
                int a = easeIn(values[k] >>> 24, values[nextIdx] >>> 24, elapsed, span);
                int r = easeIn((values[k] >> 16) & 0xFF, (values[nextIdx] >> 16) & 0xFF, elapsed, span);
                int g = easeIn((values[k] >> 8) & 0xFF, (values[nextIdx] >> 8) & 0xFF, elapsed, span);
                int b = easeIn(values[k] & 0xFF, values[nextIdx] & 0xFF, elapsed, span);
                return a << 24 | r << 16 | g << 8 | b;
            }
            return easeIn(values[k], values[nextIdx], elapsed, span);
        }

        // Ease-out (per-channel for colour)
        if (modes[k] == 3) {
            if (type == 0) {
                int a = easeOut(values[k] >>> 24, values[nextIdx] >>> 24, elapsed, span);
                int r = easeOut((values[k] >> 16) & 0xFF, (values[nextIdx] >> 16) & 0xFF, elapsed, span);
                int g = easeOut((values[k] >> 8) & 0xFF, (values[nextIdx] >> 8) & 0xFF, elapsed, span);
                int b = easeOut(values[k] & 0xFF, values[nextIdx] & 0xFF, elapsed, span);
                return a << 24 | r << 16 | g << 8 | b;
            }
            return easeOut(values[k], values[nextIdx], elapsed, span);
        }

        // Ease-in-out (per-channel for colour)
        if (modes[k] == 4) {
            if (type == 0) {
                int a = easeInOut(values[k] >>> 24, values[nextIdx] >>> 24, elapsed, span);
                int r = easeInOut((values[k] >> 16) & 0xFF, (values[nextIdx] >> 16) & 0xFF, elapsed, span);
                int g = easeInOut((values[k] >> 8) & 0xFF, (values[nextIdx] >> 8) & 0xFF, elapsed, span);
                int b = easeInOut(values[k] & 0xFF, values[nextIdx] & 0xFF, elapsed, span);
                return a << 24 | r << 16 | g << 8 | b;
            }
            return easeInOut(values[k], values[nextIdx], elapsed, span);
        }

        // Any other mode returns -1, which for a colour track equals opaque white.
        return -1;
    }

    // ── deserialisation ───────────────────────────────────────────────────────

    /**
     * Reads the keyframes for this track from the data stream.
     *
     * @param data  data reader positioned at the start of keyframe data
     * @param compact  for types 1 and 2, selects which of the two value encodings is read
     */
    public final void readKeys(DataStream data, boolean compact) {
        // A zero count shares one empty array, so nothing can be written to it.
        int numKeys = data.readByte();
        if (numKeys == 0) {
            values  = EMPTY;
            times   = EMPTY;
            modes   = EMPTY;
        } else {
            values  = new int[numKeys];
            times   = new int[numKeys];
            modes   = new int[numKeys];
        }

        for (int i = 0; i < numKeys; i++) {
            // The per-key order in the stream is time (int), mode (byte), then a value whose
            // encoding depends on type.
            times[i]    = data.readInt();
            modes[i]    = data.readByte();

            // Types outside 0 to 5 read no value bytes and store -1.
            int v = -1;
            if (type == 0 || type == 3 || type == 4) {
                v = data.readInt();
            } else if (type == 1 || type == 2) {
                // Compact data holds a byte and full data a short, as elsewhere in the format.
                v = compact ? data.readByte() : data.readShort();
            } else if (type == 5) {
                v = data.readInt();
            }
            values[i] = v;
        }
    }

    private static final int[] EMPTY = new int[0];
}
