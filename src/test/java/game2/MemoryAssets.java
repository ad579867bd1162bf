package game2;

import android.view.View;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

import org.robolectric.RuntimeEnvironment;

/**
 * The emulator context for the tests: it serves the game's asset files from memory, as the
 * Android side serves them from its assets, and registers the view the game draws on.
 */
final class MemoryAssets implements org.microemu.device.EmulatorContext {
    final HashMap<String, byte[]> files = new HashMap<>();

    static MemoryAssets install() {
        MemoryAssets assets = new MemoryAssets();
        org.microemu.device.DeviceFactory.register(assets, new View(RuntimeEnvironment.getApplication()));
        return assets;
    }

    /** An archive as GameScreen2 reads it: total size, entry count, one offset per entry, data. */
    static byte[] archive(byte[]... entries) {
        int offset = 8 + 4 * entries.length;
        int total = offset;
        for (byte[] entry : entries) {
            total += entry.length;
        }
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            out.writeInt(total);
            out.writeInt(entries.length);
            for (byte[] entry : entries) {
                out.writeInt(offset);
                offset += entry.length;
            }
            for (byte[] entry : entries) {
                out.write(entry);
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return bytes.toByteArray();
    }

    /**
     * Big-endian bytes of the given values: an Integer is written as one byte, a Short as two, a
     * Long as a four-byte int and a String as UTF.
     */
    static byte[] bytes(Object... values) {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        try {
            for (Object v : values) {
                if (v instanceof Short) {
                    out.writeShort((Short) v);
                } else if (v instanceof String) {
                    out.writeUTF((String) v);
                } else if (v instanceof Long) {
                    out.writeInt((int) (long) (Long) v);
                } else {
                    out.writeByte((Integer) v);
                }
            }
        } catch (IOException e) {
            throw new AssertionError(e);
        }
        return bytes.toByteArray();
    }

    /**
     * A small animation entry in the compact format (byte fields, byte durations): two tracks of
     * 10 and 20 ms, looping, a box at (1, 2) of 16 x 8, an x-offset curve from -10 at 0 ms to 10
     * at 10 ms, and one frame rect with id 7 per track, (2, 3, 12, 6) then (5, 5, 9, 9). The first
     * track fills a rectangle.
     */
    static byte[] smallAnimation() {
        return bytes(0, 2, 1, 0, -3, -4, 20, 10, 0, 255, 255, 10, 20,
                1, 1, 2, 16, 8,
                0, 2, 0L, 0, -10, 10L, 0, 10, 0, 0, 0, 0,
                0, 0, 1, 7, 2, 3, 12, 6, (short) 1, 2, 0xFF00FF00L, 1, 1, 4, 4,
                0, 0, 1, 7, 5, 5, 9, 9, (short) 0);
    }

    @Override
    public InputStream getResourceAsStream(String name) {
        byte[] data = files.get(name);
        return data == null ? null : new ByteArrayInputStream(data);
    }

    @Override
    public org.microemu.device.InputMethod getDeviceInputMethod() {
        return null;
    }

    @Override
    public org.microemu.device.DeviceDisplay getDeviceDisplay() {
        return null;
    }

    @Override
    public boolean platformRequest(String url) {
        return false;
    }

    @Override
    public org.microemu.device.FontManager getDeviceFontManager() {
        return null;
    }
}
