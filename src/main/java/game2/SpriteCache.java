package game2;

import java.util.Vector;

/**
 * Static caches shared by all sprites. Decoded frames live in slots kept in the parallel frame*
 * arrays, with frameCache.size() as the slot count. Frames can also wait in a queue of pending
 * decodes, and there is a pool of player slots. Any growth must resize every parallel array
 * together.
 */
public final class SpriteCache {

    // Cache slot stuff
    private static Vector frameCache = new Vector(735, 735);
    private static short[] frameRefCounts = new short[735]; // -- reference count per cache slot
    private static int[] frameKeys = new int[735]; // -- cache key
    private static byte[] frameFormats = new byte[735]; // -- pixel format / palette id
    private static short[] frameSizes = new short[735]; // -- size tier (scale-1 << 8)

    // Pending decode queue, 5 ints per entry
    private static int[] pendingDecodes;
    private static int pendingCount;
    private static int pendingCursor;

    // Player/animation slot pool
    private static Vector playerSlots;
    private static short[] playerRefCounts;
    private static int[] slotKeys;
    private static Object placeholder;

    // Color palette tables indexed by frame table id
    private static int[][] palettes;

    /**
     * scale is fixed point, with 1024 as 1.0. For example, value 30 at scale 2048 gives 60. The
     * result is never below 1, so value 1 at scale 512 gives 1, not 0.
     */
    private static int scaleDimension(int value, int scale) {
        int result = value * scale >> 10;
        return result <= 0 ? 1 : result;
    }

    // Finds the cache slot for (key, format, size). A key of -1 matches a freed slot.
    private static int findCacheSlot(int key, int format, int size) {
        // Scans from the end, so the highest matching slot wins. A key of -1 matches a freed slot
        // whatever its format and size.
        for (int i = frameCache.size() - 1; i >= 0; i--) {
            if (frameKeys[i] == key
                    && (key == -1 || (format == (frameFormats[i] & 0xFF) && size == frameSizes[i]))) {
                return i;
            }
        }
        return -1;
    }

    // Linear interpolate each ARGB channel
    public static int blendColor(int fromColor, int toColor, int current, int total) {
        int a = interpolate(fromColor >>> 24, toColor >>> 24, current, total);
        int r = interpolate(fromColor >> 16 & 0xFF, toColor >> 16 & 0xFF, current, total);
        // Green is interpolated in place, without shifting, and masked again on return. That mask
        // drops any bits that fall below 0x100 in the result.
        int g = interpolate(fromColor & 0xFF00, toColor & 0xFF00, current, total);
        int b = interpolate(fromColor & 0xFF, toColor & 0xFF, current, total);
        return a << 24 | r << 16 | g & 0xFF00 | b;
    }

    public static Animation load(int resId) {
        return loadSprite(resId, false);
    }

    /**
     * Any exception while building the animation comes back as null, so callers must handle a null
     * result.
     */
    public static Animation loadSprite(int resId, boolean immediate) {
        if (!immediate) {
            pendingCursor = 0;
        }
        try {
            return new Animation(resId, immediate);
        } catch (Exception e) {
            return null;
        }
    }

    // Builds the per-table color palettes (packed 0xFF_RRGGBB); each byte triplet is one entry
    public static void initTables() {
        // This stream holds 4-byte resource ids, one per palette table.
        DataStream ids = GameScreen2.readEntry(2424833);
        int tableCount = ids.size() >> 2; // -- 4 bytes per id entry
        palettes = new int[tableCount][];
        for (int tableIdx = 0; tableIdx < tableCount; tableIdx++) {
            // Each table is read on its own. A failure leaves that entry null or only partly
            // filled, and the loop carries on with the next table.
            try {
                DataStream table = GameScreen2.readEntry(ids.readInt());
                int colorCount = table.size() / 3; // -- 3 bytes per RGB color
                palettes[tableIdx] = new int[colorCount];
                for (int colorIdx = 0; colorIdx < colorCount; colorIdx++) {
                    int red = table.readUnsignedByte();
                    int green = table.readUnsignedByte();
                    int blue = table.readUnsignedByte();
                    palettes[tableIdx][colorIdx] = 0xFF000000 | red << 16 | green << 8 | blue;
                }
                // Entry 0 is forced to 0, which has alpha 0, so palette index 0 is always fully
                // transparent.
                palettes[tableIdx][0] = 0;
            } catch (Exception e) {
            }
        }
    }

    // Cache slot acquisition

    // Returns a slot index into outSlot[0] and the transform into outSlot[1]. If not cached, immediate=true decodes at once, otherwise decoding is queued for decodeNext
    public static void acquireFrame(int key, int format, int transform, int scaleTier, boolean immediate, int[] outSlot) {
        outSlot[1] = 0;
        // For example, tier 1 gives 0 and tier 3 gives 0x200. frameSizes holds a short, so only
        // tiers up to 128 survive the store and can match again.
        int sizeKey = (scaleTier - 1) << 8; // -- scale tier encoded as (scale-1) << 8
        int slot = findCacheSlot(key, format, sizeKey);
        if (slot == -1) {
            // Miss: find a free slot (key=-1) or append a new one
            int writeSlot = findCacheSlot(-1, 0, 0);
            if (writeSlot == -1) {
                writeSlot = frameCache.size();
                // When the arrays are full, all four parallel arrays double together, for example
                // 735 to 1470. The Vector grows by itself.
                if (writeSlot == frameKeys.length) {
                    int[] newKeys = new int[writeSlot << 1];
                    byte[] newFormats = new byte[writeSlot << 1];
                    short[] newRefCounts = new short[writeSlot << 1];
                    short[] newSizes = new short[writeSlot << 1];
                    System.arraycopy(frameKeys, 0, newKeys, 0, writeSlot);
                    System.arraycopy(frameFormats, 0, newFormats, 0, writeSlot);
                    System.arraycopy(frameRefCounts, 0, newRefCounts, 0, writeSlot);
                    System.arraycopy(frameSizes, 0, newSizes, 0, writeSlot);
                    frameKeys = newKeys;
                    frameFormats = newFormats;
                    frameRefCounts = newRefCounts;
                    frameSizes = newSizes;
                }
                // A reused slot was freed only at count 0, so only appended slots need resetting
                // here.
                frameRefCounts[writeSlot] = 0; // -- reference count starts at 0
            }
            frameKeys[writeSlot] = key;
            frameFormats[writeSlot] = (byte) format;
            frameSizes[writeSlot] = (short) sizeKey;
            // An appended slot needs a Vector element first, because setElementAt only works on
            // existing indices.
            if (writeSlot == frameCache.size()) {
                frameCache.addElement(null);
            }
            if (immediate) {
                // scaleTier << 10 turns the tier into the 1024-based zoom, so tier 2 gives 2048,
                // which is double size.
                Canvas frame = decodeFrame(key, format, 0, scaleTier << 10); // -- decode now, no flip
                frameCache.setElementAt(frame, writeSlot);
            } else {
                // The queue is created lazily. decodeNext discards it once the last entry has
                // been consumed.
                if (pendingDecodes == null) {
                    pendingDecodes = new int[3675]; // -- room for 735 entries of 5 ints
                }
                int entryBase = pendingCount * 5; // -- pending decode layout: [slot, key, format, flip, scaleTier]
                // When full, the queue doubles, for example 3675 ints to 7350.
                if (entryBase == pendingDecodes.length) {
                    int[] grown = new int[pendingDecodes.length << 1];
                    System.arraycopy(pendingDecodes, 0, grown, 0, entryBase);
                    pendingDecodes = grown;
                }
                pendingDecodes[entryBase] = writeSlot;
                pendingDecodes[entryBase + 1] = key;
                pendingDecodes[entryBase + 2] = format;
                pendingDecodes[entryBase + 3] = 0;        // flip
                pendingDecodes[entryBase + 4] = scaleTier;
                pendingCount++;
                // Insertion sort by key
                for (int bubblePos = entryBase; bubblePos > pendingCursor * 5 && pendingDecodes[bubblePos + 1] < pendingDecodes[bubblePos + 1 - 5]; bubblePos -= 5) {
                    int[] buf = pendingDecodes;
                    int fieldIdx = bubblePos - 5;
                    int wordIdx = 5;
                    int srcIdx = bubblePos;
                    while (--wordIdx >= 0) {
                        int tmp = buf[srcIdx];
                        buf[srcIdx] = buf[fieldIdx];
                        buf[fieldIdx] = tmp;
                        srcIdx++;
                        fieldIdx++;
                    }
                }
            }
            // When the decode is queued, getFrame(writeSlot) stays null until decodeNext reaches
            // this entry.
            outSlot[0] = writeSlot;
            outSlot[1] = transform;
        } else {
            outSlot[0] = slot; // -- cache hit
            outSlot[1] = transform;
        }
    }

    /**
     * Adds delta to the reference count of every frame slot and player slot that the animation's
     * commands name. release() passes -1. Frame counts stop at 0 and are freed later by
     * releaseUnused. Player counters that reach 0 free the player at once.
     */
    public static void addReferences(Animation anim, int delta) {
        if (anim == null) {
            return;
        }
        for (int trackIdx = anim.getTrackCount() - 1; trackIdx >= 0; trackIdx--) {
            // Tracks that share another track's Scene are skipped, so each Scene is counted only
            // once.
            if (anim.isSharedTrack(trackIdx)) {
                continue;
            }
            int[][] cmds = anim.getTrack(trackIdx).getCommands();
            for (int cmdIdx = cmds.length - 1; cmdIdx >= 0; cmdIdx--) {
                int[] cmd = cmds[cmdIdx];
                int op = cmd[0]; // -- opcode: 1=frame reference, 9=player reference, 10=list of player references
                if (op == 1) {
                    // Frame slot reference count
                    int slotIdx = cmd[3];
                    int count = frameRefCounts[slotIdx] + delta;
                    frameRefCounts[slotIdx] = (short) (count < 0 ? 0 : count);
                } else if (op == 9) {
                    adjustCounter(cmd[4], delta);
                } else if (op == 10) {
                    int batchCount = cmd[2]; // -- slot indices follow in cmd[3..]
                    for (int batchIdx = 0; batchIdx < batchCount; batchIdx++) {
                        adjustCounter(cmd[batchIdx + 3], delta);
                    }
                }
            }
        }
    }

    public static Animation[] loadAll(int[] resIds) {
        Animation[] anims = new Animation[resIds.length];
        for (int idx = 0; idx < resIds.length; idx++) {
            anims[idx] = loadSprite(resIds[idx], false);
        }
        return anims;
    }

    /**
     * Integer division truncates, so 0 to 255 at pos 1 of 3 gives 85. setSize 0 throws
     * ArithmeticException.
     */
    public static int interpolate(int fromVal, int toVal, int pos, int setSize) {
        return fromVal + (toVal - fromVal) * pos / setSize;
    }

    /**
     * Returns the lowest free player slot. If a live player already uses resId, its animation is
     * copied instead of being loaded again.
     */
    public static int openPlayer(int resId, boolean immediate) {
        if (slotKeys == null) {
            slotKeys = new int[735];
            playerRefCounts = new short[735];
            playerSlots = new Vector(735);
        }
        int totalSlots = playerSlots.size();
        Animation2 reused = null;
        // Reuse a copy of the animation of a live player with the same resource id
        for (int checkIdx = 0; checkIdx < totalSlots; checkIdx++) {
            if (resId == slotKeys[checkIdx] && playerSlots.elementAt(checkIdx) != null) {
                Animation animation = getPlayer(checkIdx).getAnimation();
                reused = new Animation2(animation.copy());
                break;
            }
        }
        int openSlot;
        for (openSlot = 0; openSlot < totalSlots; openSlot++) {
            if (playerSlots.elementAt(openSlot) == null) {
                break;
            }
        }
        // The key and counter arrays double when the open slot reaches their capacity. The Vector
        // grows by itself.
        if (openSlot >= slotKeys.length) {
            int newCap = slotKeys.length << 1;
            int[] newKeys = new int[newCap];
            short[] newCounters = new short[newCap];
            System.arraycopy(slotKeys, 0, newKeys, 0, slotKeys.length);
            System.arraycopy(playerRefCounts, 0, newCounters, 0, playerRefCounts.length);
            slotKeys = newKeys;
            playerRefCounts = newCounters;
        }
        if (openSlot == totalSlots) {
            playerSlots.addElement(null);
        }
        if (placeholder == null) {
            placeholder = new Object(); // -- marks a slot as taken
        }
        if (reused == null) {
            // The placeholder keeps the slot non-null while loading runs, so no search for a null
            // slot can pick it before loading finishes.
            playerSlots.setElementAt(placeholder, openSlot); // -- reserve the slot while loading
            Animation loaded = loadSprite(resId, immediate);
            reused = new Animation2(loaded);
        }
        reused.play(0, -2, false);
        playerSlots.setElementAt(reused, openSlot);
        slotKeys[openSlot] = resId;
        return openSlot;
    }

    public static platform.ui.graphics.Image getImage(int resId) {
        Canvas frame = loadFrame(resId);
        return frame == null ? null : frame.surface;
    }

    public static void resetCursor() {
        pendingCursor = 0;
    }

    /**
     * A counter at or below 0 is clamped to 0, releases the player, and empties the slot so
     * openPlayer can reuse it.
     */
    private static void adjustCounter(int slot, int delta) {
        playerRefCounts[slot] += delta;
        if (playerRefCounts[slot] <= 0) {
            playerRefCounts[slot] = 0;
            Animation2 playerAt = getPlayer(slot);
            if (playerAt != null) {
                playerAt.release();
                playerSlots.setElementAt(null, slot);
            }
        }
    }

    public static int getPendingCount() {
        return pendingCount;
    }

    /**
     * resId -1 returns null. A 6-byte entry is 1 flag byte, a 4-byte pixel resource and 1 format
     * byte. Any other entry is loaded as an animation, the first image of track 0 is taken, and
     * the animation is released so its cache references are dropped.
     */
    public static Canvas loadFrame(int resId) {
        Canvas result = null;
        if (resId == -1) {
            return result;
        }
        DataStream stream = GameScreen2.readEntry(resId);
        if (stream.size() == 6) {
            // Compact single-image format: scale byte (high nibble = scale-1), pixel resource, format
            try {
                int flagsByte = stream.readUnsignedByte();
                // The high nibble gives scale 1 to 16, so 0x20 gives scale 3, which is zoom 3072.
                // The low nibble is ignored.
                int scale = (flagsByte >> 4) + 1;
                int pixelRes = stream.readInt();
                int format = stream.readUnsignedByte();
                result = decodeFrame(pixelRes, format, 0, scale << 10);
            } catch (Exception e) {
            }
        } else {
            Animation anim = loadSprite(resId, true);
            if (anim != null) {
                Canvas[] output = new Canvas[1];
                anim.getTrack(0).collectImages(output);
                result = output[0];
                anim.release();
            }
        }
        return result;
    }

    // Decodes an image resource. format: 0xFD=resource passed on undecoded, 0xFF=ARGB, 0xFE=RGB, else palette table index. flip: 1=horizontal, 2=vertical, 3=180 degrees
    private static Canvas decodeFrame(int resource, int format, int flip, int zoomFactor) {
        // The resource id is passed to the Canvas without reading any pixels.
        if (format == 253) {
            return new Canvas(resource);
        }
        byte[] src = GameScreen2.readResource(resource);
        // The image width in pixels, stored big-endian in the first two bytes.
        int width = src[0] << 8 | src[1] & 0xFF;
        int dataStart = 10; // -- 2-byte width plus 8 further header bytes
        int height;
        int[] colorTable = null;
        if (format == 0xFE || format == 0xFF) {
            dataStart = 2; // -- inline colors: header is only the 2-byte width
            // height is the row count. For example, width 10 with RGB and 302 bytes gives
            // (302-2)/10 = 30, and 30/3 = 10 rows.
            height = ((src.length - dataStart) / width);
            height = format == 0xFE ? height / 3 : height >> 2; // -- 3 or 4 bytes per pixel
        } else {
            // initTables() must have run first, since format is used as the index into
            // palettes.
            colorTable = palettes[format]; // -- index into initTables() palette
            // Palette pixels take one byte each, so width 10 with 210 bytes gives (210-10)/10 = 20
            // rows.
            height = (src.length - dataStart) / width;
            // Setting format to -1 also makes the final format != 0xFE true for palette images.
            format = -1;  // -- sentinel: pixels are palette indices
        }
        int[] pixels = new int[width * height];
        int idx = 0;
        int dataPos = dataStart;
        for (int row = height; --row >= 0; ) {
            if (format == -1) {
                for (int colIdx = width; --colIdx >= 0; ) {
                    int paletteVal = src[dataPos] & 0xFF;
                    pixels[idx] = colorTable[paletteVal];
                    idx++;
                    dataPos++;
                }
            } else {
                // Inline color mode: each pixel has its own RGB (and maybe alpha) bytes
                for (int colIdx = width; --colIdx >= 0; ) {
                    int red = (src[dataPos++] & 0xFF) << 16;
                    int green = (src[dataPos++] & 0xFF) << 8;
                    int blue = src[dataPos++] & 0xFF;
                    int alpha = 0xFF000000;
                    if (format == 0xFF) {
                        // Inline ARGB bytes arrive in the order R, G, B, A.
                        alpha = (src[dataPos++] & 0xFF) << 24;
                    }
                    pixels[idx] = alpha | red | green | blue;
                    idx++;
                }
            }
        }
        int outWidth = width;
        int outHeight = height;
        int[] outPixels = pixels;
        // Nearest-neighbour scaling, where 1024 means no scaling. At width 10 and zoom 2048 the
        // width becomes 20, and each source pixel appears twice.
        if (zoomFactor != 1024) {
            int scaledWidth = scaleDimension(width, zoomFactor);
            int scaledHeight = scaleDimension(height, zoomFactor);
            outPixels = new int[scaledWidth * scaledHeight];
            int pixIdx = 0;
            for (int destY = 0; destY < scaledHeight; destY++) {
                // The source row is premultiplied by the width, so it is already an offset into
                // pixels.
                int srcY = destY * height / scaledHeight * width;
                for (int destX = 0; destX < scaledWidth; destX++, pixIdx++) {
                    int srcX = destX * width / scaledWidth;
                    outPixels[pixIdx] = pixels[srcY + srcX];
                }
            }
            outWidth = scaleDimension(width, zoomFactor);
            outHeight = scaleDimension(height, zoomFactor);
        }
        // Apply flip transform
        if (flip != 0) {
            // Flip 3 reverses the whole pixel array, which is a 180-degree turn. With an odd pixel
            // count the middle pixel is swapped with itself.
            if ((flip & 3) == 3) {
                // 180-degree rotation
                int pixelCount = outWidth * outHeight;
                int midpoint = pixelCount >> 1;
                int left = 0;
                int right = pixelCount - 1;
                while (right >= midpoint) {
                    int tmp = outPixels[right];
                    outPixels[right] = outPixels[left];
                    outPixels[left] = tmp;
                    left++;
                    right--;
                }
            } else {
                if ((flip & 1) != 0) {
                    // Horizontal flip: swap each row left/right
                    int pivot = outWidth >> 1;
                    for (int scanY = 0; scanY < outHeight; scanY++) {
                        int origin = scanY * outWidth;
                        for (int offset = origin + outWidth - 1, swapX = origin; swapX < origin + pivot; swapX++, offset--) {
                            int tmp = outPixels[swapX];
                            outPixels[swapX] = outPixels[offset];
                            outPixels[offset] = tmp;
                        }
                    }
                } else {
                    // Vertical flip: swap each column top/bottom
                    int lastRow = (outHeight - 1) * outWidth;
                    int stride = outWidth;
                    // Only the top half of the rows is walked, so rows 0 and 3 swap, then 1 and 2.
                    // With an odd height the middle row is left unchanged.
                    int endOffset = outWidth * (outHeight >> 1);
                    for (int bgIdx = outWidth; --bgIdx >= 0; ) {
                        int topPos = bgIdx + endOffset;
                        for (int bgPos = lastRow + bgIdx, fgPos = bgIdx; fgPos < topPos; bgPos -= stride) {
                            int tmp = outPixels[fgPos];
                            outPixels[fgPos] = outPixels[bgPos];
                            outPixels[bgPos] = tmp;
                            fgPos += stride;
                        }
                    }
                }
            }
        }
        int finalW = scaleDimension(width, zoomFactor);
        int finalH = scaleDimension(height, zoomFactor);
        // The last argument is false only for RGB input, which has no alpha bytes.
        return new Canvas(org.microemu.device.DeviceFactory.getDevice().getDeviceDisplay().createRGBImage(outPixels, finalW, finalH, format != 0xFE));
    }

    /**
     * Returns null while the decode is still queued, and after releaseUnused has cleared the slot.
     */
    public static Canvas getFrame(int slotIndex) {
        return (Canvas) frameCache.elementAt(slotIndex);
    }

    /**
     * Decodes one queued entry per call. Call it only while getPendingCount() is above zero, because
     * the queue array is null otherwise. Once the last entry is used, the queue is reset.
     */
    public static void decodeNext() {
        int base = pendingCursor * 5;
        int slot = pendingDecodes[base];
        if (getFrame(slot) == null) {
            Canvas frame = decodeFrame(pendingDecodes[base + 1], pendingDecodes[base + 2], pendingDecodes[base + 3], pendingDecodes[base + 4] << 10);
            frameCache.setElementAt(frame, slot);
        }
        pendingCursor++;
        if (pendingCursor == pendingCount) {
            pendingCursor = 0;
            pendingCount = 0;
            pendingDecodes = null;
        }
    }

    public static Animation2 getPlayer(int slot) {
        return (Animation2) playerSlots.elementAt(slot);
    }

    // Clears cache entries whose reference count has dropped to 0
    public static void releaseUnused() {
        // Slots whose decode is still queued hold a null frame and are kept. This means a slot
        // number stored in the queue always stays valid until decodeNext reaches it.
        for (int slotIdx = frameCache.size() - 1; slotIdx >= 0; slotIdx--) {
            if (frameRefCounts[slotIdx] == 0 && getFrame(slotIdx) != null) {
                frameCache.setElementAt(null, slotIdx);
                frameKeys[slotIdx] = -1; // -- free the slot
            }
        }
    }
}
