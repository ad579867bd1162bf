package game2;

/**
 * An animation is a row of Scene tracks played back to back. Each track starts at the sum of the
 * durations before it. The header, timing, optional box and curves, and the tracks themselves are
 * read from one DataStream entry.
 */
public final class Animation {

    // Shared fallback tracks for resource id -1
    private static Scene[] fallbackTracks;
    private static final int[] emptyInts = new int[1];
    /**
     * Together with emptyInts, this gives the fallback a single track that starts at 0 and never
     * ends.
     */
    private static final int[] maxDurations = {Integer.MAX_VALUE};

    // Scene track array
    private Scene[] tracks;
    private int[] trackDurations;
    private int[] trackOffsets;
    private int[] sourceTracks;
    /**
     * MAX_VALUE means the animation is open-ended. It is kept whenever any track has duration 0.
     */
    private int totalLength = Integer.MAX_VALUE;
    private boolean looping;
    private boolean rawTime; // -- when true, draw() takes time directly
    private boolean ready = true;

    // Packed animation header fields
    private int pivotX;
    private int pivotY;
    private int areaWidth;
    private int areaHeight;
    private int extra;

    // Bounding box
    private int originX;
    private int originY;
    private int extentX;
    private int extentY;

    private CurveTrack[] modulations; // -- six curve channels

    // Clone constructor
    private Animation() {
    }

    // Constructor
    public Animation(int resId, boolean immediate) {
        if (resId == -1) {
            // Resource id -1: use the shared fallback track
            if (fallbackTracks == null) {
                fallbackTracks = new Scene[1];
                // One static Scene is shared by every -1 animation. Its context is the animation
                // that first created it.
                fallbackTracks[0] = new Scene(true, this);
            }
            tracks = fallbackTracks;
            trackDurations = maxDurations;
            sourceTracks = emptyInts;
            trackOffsets = emptyInts;
        } else {
            if (!immediate) {
                SpriteCache.resetCursor();
            }
            DataStream stream = GameScreen2.readEntry(resId);
            int flagByte = stream.readUnsignedByte();
            boolean useByteFields = (flagByte & 1) == 0; // -- bit0=0 => all header fields are bytes
            boolean useByteDurations = (flagByte & 2) == 0; // -- bit1=0 => durations are bytes
            int trackCount = stream.readUnsignedByte();
            trackDurations = new int[trackCount];
            trackOffsets = new int[trackCount];
            // For a single track, sourceTracks stays null. isSharedTrack never reads it in that case.
            if (trackCount > 1) {
                sourceTracks = new int[trackCount];
            }
            tracks = new Scene[trackCount];
            looping = stream.readBoolean();
            rawTime = stream.readBoolean();
            if (useByteFields) {
                pivotX = stream.readByte();
                pivotY = stream.readByte();
                areaWidth = stream.readUnsignedByte();
                areaHeight = stream.readUnsignedByte();
            } else {
                pivotX = stream.readShort();
                pivotY = stream.readShort();
                areaWidth = stream.readShort();
                areaHeight = stream.readShort();
            }
            extra = stream.readUnsignedByte();
            for (int trackIdx = 0; trackIdx < trackCount; trackIdx++) {
                int trackId = stream.readUnsignedByte();
                if (trackCount > 1) {
                    sourceTracks[trackIdx] = trackId;
                }
                // sourceTracks[trackIdx] must already be set here, because isSharedTrack reads it.
                if (!isSharedTrack(trackIdx)) {
                    tracks[trackIdx] = new Scene(false, this);
                }
            }
            int offsetAccum = 0;
            boolean hasOpenTrack = false;
            for (int trackIdx = 0; trackIdx < trackCount; trackIdx++) {
                int dur = useByteDurations ?
                        stream.readUnsignedByte() :
                        stream.readShort() & 0xFFFF; // -- unsigned short
                // Duration 0 marks a track as open-ended. For example, durations 10, 20 and 5 give
                // offsets 0, 10 and 30 and a length of 35.
                if (dur == 0) {
                    dur = Integer.MAX_VALUE;
                    hasOpenTrack = true; // -- one track has open-ended duration
                }
                trackDurations[trackIdx] = dur;
                trackOffsets[trackIdx] = offsetAccum;
                offsetAccum += dur;
            }
            if (!hasOpenTrack) {
                // This needs at least one track, since trackCount 0 would index -1.
                totalLength = trackOffsets[trackCount - 1]
                        + trackDurations[trackCount - 1];
            }
            boolean hasBbox = stream.readBoolean();
            originX = pivotX; 
            originY = pivotY;
            extentX = areaWidth;
            extentY = areaHeight; // -- defaults come from the header
            if (hasBbox) {
                if (useByteFields) {
                    originX = stream.readByte();
                    originY = stream.readByte();
                    extentX = stream.readUnsignedByte();
                    extentY = stream.readUnsignedByte();
                } else {
                    originX = stream.readShort();
                    originY = stream.readShort();
                    extentX = stream.readShort();
                    extentY = stream.readShort();
                }
                // The curves exist only when the box block is present. Otherwise modulations stays
                // null and curveValue cannot be used.
                modulations = new CurveTrack[6]; // -- six curve channels
                for (int channel = 0; channel < 6; channel++) {
                    // totalLength must be final by this point, because each curve is given it.
                    modulations[channel] = new CurveTrack(channel, totalLength);
                    modulations[channel].readKeys(stream, useByteFields);
                }
            }
            // Parse each track
            for (int trackIdx = 0; trackIdx < trackCount; trackIdx++) {
                if (!isSharedTrack(trackIdx)) {
                    tracks[trackIdx].read(stream, useByteFields, immediate);
                }
            }
            // Shared tracks are linked only after every track has been read, so the referenced
            // Scene already exists.
            if (trackCount > 1) {
                for (int trackIdx = 0; trackIdx < trackCount; trackIdx++) {
                    int refTrack = sourceTracks[trackIdx];
                    if (isSharedTrack(trackIdx)) {
                        tracks[trackIdx] = tracks[refTrack]; // -- share the referenced track
                    }
                }
            }
        }
    }

    public final int getOffset(int trackIdx) {
        return trackOffsets[trackIdx];
    }

    public final int curveValue(int channel, int time, boolean wrap) {
        return modulations[channel].valueAt(time, wrap);
    }

    /**
     * The timing arrays and modulations are shared with this animation, not copied. Each own track
     * gets a new Scene bound to the copy.
     */
    public final Animation copy() {
        Animation snap = new Animation();
        snap.trackDurations = trackDurations;
        snap.trackOffsets = trackOffsets;
        snap.sourceTracks = sourceTracks;
        snap.looping = looping;
        snap.totalLength = totalLength;
        snap.rawTime = rawTime;
        snap.pivotX = pivotX;
        snap.pivotY = pivotY;
        snap.areaWidth = areaWidth;
        snap.areaHeight = areaHeight;
        snap.extra = extra;
        snap.originX = originX;
        snap.originY = originY;
        snap.extentX = extentX;
        snap.extentY = extentY;
        snap.modulations = modulations;
        snap.ready = ready;
        int trackCountSnap = tracks.length;
        snap.tracks = new Scene[trackCountSnap];
        for (int trackIdx = 0; trackIdx < trackCountSnap; trackIdx++) {
            if (!isSharedTrack(trackIdx)) {
                snap.tracks[trackIdx] = tracks[trackIdx].withContext(snap);
            }
        }
        if (trackCountSnap > 1) {
            for (int trackIdx = 0; trackIdx < trackCountSnap; trackIdx++) {
                int refTrack = sourceTracks[trackIdx];
                if (isSharedTrack(trackIdx)) {
                    snap.tracks[trackIdx] = snap.tracks[refTrack]; // -- share the referenced track
                }
            }
        }
        return snap;
    }

    public final void draw(int x, int y, int time) {
        // wrap time into the animation's total length
        int renderTime = time >= totalLength ? time % totalLength : time;
        // Find the covering track
        int trackIdx = trackDurations.length;
        // Finds the last track whose offset is at or before renderTime. A negative time leaves
        // trackIdx at -1.
        while (--trackIdx >= 0) {
            if (renderTime >= trackOffsets[trackIdx]) {
                break;
            }
        }
        // Raw-time animations pass the time as given, without wrapping and without subtracting the track
        // offset.
        int localTime = !rawTime ? renderTime - trackOffsets[trackIdx] : time;
        tracks[trackIdx].draw(x, y, localTime);
    }

    public final int getPivotX() {
        return pivotX;
    }

    public final int getDuration(int trackIdx) {
        return trackDurations[trackIdx];
    }

    /**
     * Returns pivotY, the second header field.
     */
    public final int getPivotY() {
        return pivotY;
    }

    public final Scene getTrack(int trackIdx) {
        return tracks[trackIdx];
    }

    /**
     * Returns areaWidth, the third header field.
     */
    public final int getAreaWidth() {
        return areaWidth;
    }

    public final boolean isSharedTrack(int trackIdx) {
        // True means this track has no Scene of its own. The length check comes first because
        // sourceTracks is null for a single track.
        return tracks.length > 1 && sourceTracks[trackIdx] != 255; // -- anything but 0xFF is the index of a track this one shares
    }

    /**
     * Returns areaHeight, the fourth header field.
     */
    public final int getAreaHeight() {
        return areaHeight;
    }

    public final int getOriginX() {
        return originX;
    }

    public final int getOriginY() {
        return originY;
    }

    public final int getExtentX() {
        return extentX;
    }

    public final int getExtentY() {
        return extentY;
    }

    public final int getTrackCount() {
        return tracks.length;
    }

    public final boolean isLooping() {
        return looping;
    }

    public final int getLength() {
        return totalLength;
    }

    /**
     * True if any of the six curves has at least one key.
     */
    public final boolean hasModulation() {
        if (modulations != null) {
            for (int channel = 6; --channel >= 0; ) {
                if (modulations[channel].getKeyCount() > 0) {
                    return true;
                }
            }
        }
        return false;
    }

    // Releases all tracks and drops this animation's cache references
    public final void release() {
        for (int trackIdx = tracks.length - 1; trackIdx >= 0; trackIdx--) {
            tracks[trackIdx].dropCachedImage();
        }
        // Drops one reference for every frame and player that this animation's tracks name.
        SpriteCache.addReferences(this, -1);
    }

    public final boolean isReady() {
        return ready;
    }
}
