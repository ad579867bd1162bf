/*
 * Unit tests for the game's helpers: SettingsStore saved and loaded through DataStream,
 * DataStream's bounded reader, the Trig tables, FixedMath's fixed-point operations and
 * CurveTrack's eased keys. Each test builds its input by hand and compares exact numbers traced
 * from the formats the methods use. SettingsStore is a shared instance, so its test restores the
 * original list before ending.
 */
package game2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.nio.ByteBuffer;
import org.junit.Test;

public class MathAndStoreTest {

    @Test
    public void settingsSavedAndLoadedThroughDataStreamKeepTheStoredLength() {
        SettingsStore store = SettingsStore.getInstance();
        store.setValue(0, 7);
        store.setValue(25, -3);
        DataStream writer = store.save(DataStream.createWriter());
        // The save is a 4-byte count then one 4-byte int per slot: 26 slots give 4 + 104 = 108
        // bytes.
        assertEquals(4 + 26 * 4, writer.size());
        byte[] bytes = writer.output.toByteArray();

        store.setValue(0, 0);
        store.setValue(25, 0);
        // Both slots were zeroed first, so their values can only come back from the bytes.
        store.load(DataStream.createReader(bytes, 0, bytes.length));
        assertEquals(7, store.getValue(0));
        assertEquals(-3, store.getValue(25));

        // A shorter stored list replaces the array, so slots past it no longer exist.
        DataStream shortList = DataStream.createWriter();
        // Count 2, then 11 and 12 for slots 0 and 1.
        shortList.writeInt(2);
        shortList.writeInt(11);
        shortList.writeInt(12);
        byte[] shortBytes = shortList.output.toByteArray();
        store.load(DataStream.createReader(shortBytes, 0, shortBytes.length));
        assertEquals(12, store.getValue(1));
        try {
            store.getValue(2);
            throw new AssertionError("slot 2 should be gone");
        } catch (ArrayIndexOutOfBoundsException expected) {
            // Reloading the 26-slot bytes gives the shared store its full length back.
            store.load(DataStream.createReader(bytes, 0, bytes.length));
        }
    }

    @Test
    public void dataStreamReadsOnlyItsWindowAndGivesZeroPastTheEnd() {
        byte[] data = { 9, 0, 0, 1, 2, (byte) 0xFF };
        // The window starts at offset 1 and spans 4 bytes, 0, 0, 1, 2, so readInt gives big-endian
        // 0x0102 = 258 and neither the leading 9 nor the trailing 0xFF is read.
        DataStream reader = DataStream.createReader(data, 1, 4);
        assertEquals(4, reader.size());
        assertEquals(0x00000102, reader.readInt());
        // Every read past the window's end returns 0 or false instead of throwing.
        assertEquals(0, reader.readByte());
        assertEquals(0, reader.readUnsignedByte());
        assertEquals(0, reader.readShort());
        assertEquals(0, reader.readInt());
        assertFalse(reader.readBoolean());

        // Writing to a reader leaves its size at the window's 4 bytes.
        reader.writeInt(5);
        assertEquals(4, reader.size());
    }

    @Test
    public void trigAtTheQuarterTurnsAndBetweenTableSteps() {
        // A turn is 65536 steps, 16384 per quarter, and 1.0 is 32768, so sin gives 32768 at a
        // quarter turn and -32768 at three quarters.
        assertEquals(0, Trig.sin(0));
        assertEquals(32768, Trig.sin(16384));
        assertEquals(0, Trig.sin(32768));
        assertEquals(-32768, Trig.sin(49152));
        assertEquals(32768, Trig.cos(0));
        // cos equals sin a quarter turn later, checked at 100.
        assertEquals(Trig.sin(16384 + 100), Trig.cos(100));

        // Halfway between two table entries is their mean.
        int low = Trig.sin(256);
        int high = Trig.sin(512);
        // 384 lies halfway between the steps at 256 and 512; the delta of 1 allows for rounding.
        assertEquals((low + high) / 2, Trig.sin(384), 1);
        // 30 degrees: a twelfth of a turn, about 0.5.
        assertEquals(16384, Trig.sin(65536 / 12), 200);
    }

    @Test
    public void fixedPointDivideAndMultiplyOnFractions() {
        // 4096 stands for 1.0: 3 / 2 is 1.5 = 6144, 1 / 3 is 1365.33 cut to 1365, and 6144 times
        // 8192, 1.5 times 2.0, is 12288 = 3.0.
        assertEquals(6144, FixedMath.fixedDivide(3, 2));
        assertEquals(1365, FixedMath.fixedDivide(1, 3));
        assertEquals(12288, FixedMath.fixedMultiply(6144, 8192));
        assertEquals(2048, FixedMath.fixedMultiply(4096, 2048));
        // The sign is kept: -1.5 times 1.0 is -6144.
        assertEquals(-6144, FixedMath.fixedMultiply(-6144, 4096));
    }

    @Test
    public void easedCurveHoldsItsKeyBeforeTheFirstAndAtAWrapWithNoRoomLeft() {
        // Type 3 over 40: key 0 is 100 at time 10, key 1 is 300 at time 40, both eased in.
        ByteBuffer keys = ByteBuffer.allocate(19);
        // 1 + 4 + 1 + 4 + 4 + 1 + 4 = 19 bytes fill the buffer exactly, so the reader's window
        // covers every key.
        keys.put((byte) 2).putInt(10).put((byte) 2).putInt(100).putInt(40).put((byte) 2).putInt(300);
        CurveTrack track = new CurveTrack(3, 40);
        track.readKeys(DataStream.createReader(keys.array(), 0, 19), false);
        // Time 0 is before key 0's time 10, so the value holds at key 0's 100.
        assertEquals(100, track.valueAt(0, true));
        // 15 of 30 eased in: 200 * (225 / 30) / 30 + 100.
        assertEquals(146, track.valueAt(25, true));
        // At time 40, the curve's whole length, the value is key 1's 300.
        assertEquals(300, track.valueAt(40, true));
    }
}
