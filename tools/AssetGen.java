import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.Path2D;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import javax.imageio.ImageIO;

/**
 * Makes the game's data files in src/main/assets from the text tables in tools/assets:
 * strings.txt (both languages), art.txt (placeholder art, fonts: sizes and colours by role) and
 * files.txt (the settings file p, the more-games layout, music, the suite descriptor).
 * Run from the project root: java tools/AssetGen.java
 */
public final class AssetGen {
    static final Path IN = Paths.get("tools/assets");
    static final Path OUT = Paths.get("src/main/assets");
    static final String FONT_DIR = "/usr/share/fonts/truetype/dejavu/";
    /** Archive number that holds every PNG the animations and fonts point at. */
    static final int IMAGES = 4;

    /** archive number -> entry index -> bytes */
    static final Map<Integer, TreeMap<Integer, byte[]>> archives = new TreeMap<>();
    static final Map<String, Integer> pngIds = new LinkedHashMap<>();

    public static void main(String[] args) throws Exception {
        System.setProperty("java.awt.headless", "true");
        Files.createDirectories(OUT);
        // Archive sizes: every index the code reads must lie below the entry count.
        size(1, 14);
        size(2, 666);
        size(3, 31);
        size(37, 73);
        art(lines("art.txt"));
        files(lines("files.txt"));
        strings(lines("strings.txt"));
        for (Map.Entry<Integer, TreeMap<Integer, byte[]>> a : archives.entrySet())
            write("r" + a.getKey(), archive(a.getValue()));
    }

    // ── input ───────────────────────────────────────────────────────────────

    /** Lines without comments and blanks; a comment starts with '#' at the line start. */
    static List<String> lines(String name) throws IOException {
        List<String> out = new ArrayList<>();
        for (String l : Files.readAllLines(IN.resolve(name), StandardCharsets.UTF_8))
            if (!l.isBlank() && !l.startsWith("#")) out.add(l);
        return out;
    }

    /** "2:41-55,57" (archive 2, entries 41 to 55 and 57) or "131081,131185" -> resource ids. */
    static List<Integer> ids(String spec) {
        List<Integer> out = new ArrayList<>();
        int colon = spec.indexOf(':');
        int arc = colon < 0 ? 0 : Integer.parseInt(spec.substring(0, colon));
        for (String part : spec.substring(colon + 1).split(",")) {
            String[] r = part.split("-");
            int from = Integer.parseInt(r[0]), to = Integer.parseInt(r[r.length - 1]);
            for (int i = from; i <= to; i++) out.add(arc << 16 | i);
        }
        return out;
    }

    static void size(int arc, int count) {
        TreeMap<Integer, byte[]> a = archives.computeIfAbsent(arc, k -> new TreeMap<>());
        for (int i = 0; i < count; i++) a.putIfAbsent(i, new byte[0]);
    }

    static void put(int id, byte[] data) {
        archives.computeIfAbsent(id >>> 16, k -> new TreeMap<>()).put(id & 0xFFFF, data);
    }

    static void write(String name, byte[] data) throws IOException {
        Files.write(OUT.resolve(name), data);
    }

    // ── containers ──────────────────────────────────────────────────────────

    /** int32 total size, int32 count, count x int32 absolute offset, then the entries. */
    static byte[] archive(TreeMap<Integer, byte[]> entries) throws IOException {
        int n = entries.lastKey() + 1;
        int total = 8 + 4 * n;
        for (byte[] e : entries.values()) total += e.length;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeInt(total);
        out.writeInt(n);
        int offset = 8 + 4 * n;
        for (int i = 0; i < n; i++) {
            out.writeInt(offset);
            offset += entries.getOrDefault(i, new byte[0]).length;
        }
        for (int i = 0; i < n; i++) out.write(entries.getOrDefault(i, new byte[0]));
        return bytes.toByteArray();
    }

    interface Body { void write(DataOutputStream out) throws IOException; }

    static byte[] bytes(Body body) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        body.write(out);
        out.flush();
        return bytes.toByteArray();
    }

    // ── strings ─────────────────────────────────────────────────────────────

    /** strings.txt: "id | first language | second language"; ids not listed read "Text <id>". */
    static void strings(List<String> rows) throws IOException {
        TreeMap<Integer, String[]> texts = new TreeMap<>();
        for (String row : rows) {
            String[] f = row.split("\\|", -1);
            texts.put(Integer.parseInt(f[0].trim()), new String[]{f[1].trim(), f[2].trim()});
        }
        for (int lang = 0; lang < 2; lang++) {
            TreeMap<Integer, byte[]> entries = new TreeMap<>();
            for (int id = 0; id <= texts.lastKey(); id++) {
                String[] t = texts.get(id);
                String text = t != null ? t[lang] : "Text " + id;
                entries.put(id, bytes(out -> out.writeUTF(text)));
            }
            write("l" + lang + "_0", archive(entries));
        }
    }

    // ── files.txt: settings, more-games layout, music, descriptor ───────────

    static void files(List<String> rows) throws IOException {
        ByteArrayOutputStream p = new ByteArrayOutputStream();
        DataOutputStream pOut = new DataOutputStream(p);
        StringBuilder jad = new StringBuilder();
        String jadName = null;
        List<int[]> layouts = new ArrayList<>();
        for (String row : rows) {
            String[] f = row.trim().split("\\s+", 3);
            String[] all = row.trim().split("\\s+");
            switch (f[0]) {
                case "p":           // p <key> <value>: one record of the settings file
                    pOut.writeByte(Integer.parseInt(f[1]));
                    pOut.writeUTF(f[2]);
                    break;
                case "moregames":   // moregames <body text> <title text> <body image> <title image>
                    layouts.add(new int[]{Integer.parseInt(all[1]), Integer.parseInt(all[2]),
                            Integer.parseInt(all[3]), Integer.parseInt(all[4])});
                    break;
                case "music":       // music <id> <beats per minute> <program> <notes...>
                    put(Integer.parseInt(all[1]), midi(all));
                    break;
                case "descriptor":  // descriptor <file name>
                    jadName = f[1];
                    break;
                case "property":    // property <name> <value>: one line of the descriptor
                    jad.append(f[1]).append(": ").append(f[2]).append('\n');
                    break;
                default:
                    throw new IllegalArgumentException(row);
            }
        }
        write("p", p.toByteArray());
        if (jadName != null) write(jadName, jad.toString().getBytes(StandardCharsets.UTF_8));
        // r1[13]: s8 count, then per link the four ids c0 (body text), c1 (title text),
        // c2 (body image), c3 (title image).
        put(65549, bytes(out -> {
            out.writeByte(layouts.size());
            for (int[] l : layouts) for (int v : l) out.writeInt(v);
        }));
    }

    /** A Standard MIDI File, type 0, 96 ticks per quarter: tempo, program, then the notes. */
    static byte[] midi(String[] m) throws IOException {
        int bpm = Integer.parseInt(m[2]), program = Integer.parseInt(m[3]);
        ByteArrayOutputStream track = new ByteArrayOutputStream();
        int usPerQuarter = 60000000 / bpm;
        track.write(new byte[]{0, (byte) 0xFF, 0x51, 3, (byte) (usPerQuarter >> 16),
                (byte) (usPerQuarter >> 8), (byte) usPerQuarter});
        track.write(new byte[]{0, (byte) 0xC0, (byte) program});
        for (int i = 4; i < m.length; i++) {
            // A note is a name and octave with an optional length in eighths: C4, G#4:2.
            String[] nl = m[i].split(":");
            int ticks = 48 * (nl.length > 1 ? Integer.parseInt(nl[1]) : 1);
            int key = note(nl[0]);
            track.write(new byte[]{0, (byte) 0x90, (byte) key, 100});
            writeVar(track, ticks);
            track.write(new byte[]{(byte) 0x80, (byte) key, 0});
        }
        track.write(new byte[]{0, (byte) 0xFF, 0x2F, 0});
        byte[] t = track.toByteArray();
        return bytes(out -> {
            out.writeBytes("MThd");
            out.writeInt(6);
            out.writeShort(0);
            out.writeShort(1);
            out.writeShort(96);
            out.writeBytes("MTrk");
            out.writeInt(t.length);
            out.write(t);
        });
    }

    static int note(String name) {
        int semis = new int[]{9, 11, 0, 2, 4, 5, 7}["ABCDEFG".indexOf(name.charAt(0))];
        int i = 1;
        if (name.charAt(i) == '#') { semis++; i++; }
        return 12 * (Integer.parseInt(name.substring(i)) + 1) + semis;
    }

    static void writeVar(ByteArrayOutputStream out, int v) {
        if (v >= 128) out.write(0x80 | v >> 7);
        out.write(v & 127);
    }

    // ── art.txt ─────────────────────────────────────────────────────────────

    /**
     * Rows, later rows replacing earlier ones for the same id:
     *   ids w h anchor colour shape tracks dur loop rects word
     * anchor: c tl tr bl br bc tc, or "x,y" (the point the sprite is drawn at, from its top
     * left); colour: RRGGBB or AARRGGBB, several joined by '/' give each track its own colour;
     * shape: rect oval diamond frame (outline) dline (diamond outline) none, glyphs (one track per character of the word), png (a
     * plain PNG entry instead of an animation), font (a texture font: the row names the texture
     * id, w is the pixel size, and the word is "<metrics id> <outline colour> <font file>");
     * tracks: track count (tracks share track 0's picture unless their colours differ);
     * dur: ms per track, 0 = endless; loop: y/n; rects: '-' or "id=x,y,w,h;..." frame rects
     * relative to the draw point (by default ids 0..10 all give the sprite's own box);
     * word: text written on the shape, '-' for none, '#' for the id's place in the row's list (1, 2 ...).
     */
    static void art(List<String> rows) throws IOException {
        for (String row : rows) {
            String[] f = row.trim().split("\\s+", 11);
            int w = Integer.parseInt(f[1]), h = Integer.parseInt(f[2]);
            String shape = f[5];
            String word = f[10].equals("-") ? null : f[10];
            List<Integer> ids = ids(f[0]);
            for (int id : ids) {
                if ("#".equals(f[10])) word = String.valueOf(ids.indexOf(id) + 1);
                if (shape.equals("font")) {
                    font(id, w, color(f[4]), word);
                } else if (shape.equals("png")) {
                    put(id, png(w, h, "rect", color(f[4]), word));
                } else {
                    put(id, animation(w, h, f[3], f[4].split("/"), shape,
                            Integer.parseInt(f[6]), Integer.parseInt(f[7]), f[8].equals("y"), f[9], word));
                }
            }
        }
    }

    static int color(String hex) {
        long v = Long.parseLong(hex, 16);
        return (int) (hex.length() <= 6 ? 0xFF000000L | v : v);
    }

    /**
     * Wide fields and 16-bit durations (flags 3), no box and no curves. Header: draw offset
     * (the anchor) and buffer size (the sprite's size); each own track is a Scene with the
     * frame rects and one image command at minus the anchor.
     */
    static byte[] animation(int w, int h, String anchor, String[] colours, String shape, int tracks,
            int dur, boolean loop, String rects, String word) throws IOException {
        int ax, ay;
        switch (anchor) {
            case "c": ax = w / 2; ay = h / 2; break;
            case "tl": ax = 0; ay = 0; break;
            case "tr": ax = w; ay = 0; break;
            case "bl": ax = 0; ay = h; break;
            case "br": ax = w; ay = h; break;
            case "bc": ax = w / 2; ay = h; break;
            case "tc": ax = w / 2; ay = 0; break;
            default:
                String[] xy = anchor.split(",");
                ax = Integer.parseInt(xy[0]);
                ay = Integer.parseInt(xy[1]);
        }
        boolean glyphs = shape.equals("glyphs");
        if (glyphs) tracks = word.length();
        boolean own = glyphs || colours.length > 1;
        Map<Integer, int[]> frameRects = new TreeMap<>();
        for (int i = 0; i <= 10; i++) frameRects.put(i, new int[]{-ax, -ay, w, h});
        if (!rects.equals("-")) {
            for (String r : rects.split(";")) {
                String[] kv = r.split("=");
                String[] v = kv[1].split(",");
                frameRects.put(Integer.parseInt(kv[0]), new int[]{Integer.parseInt(v[0]),
                        Integer.parseInt(v[1]), Integer.parseInt(v[2]), Integer.parseInt(v[3])});
            }
        }
        int[] pixels = new int[tracks];
        for (int t = 0; t < tracks; t++) {
            if (t > 0 && !own) break;
            String text = glyphs ? String.valueOf(word.charAt(t)) : word;
            pixels[t] = shape.equals("none") ? -1
                    : pngId(w, h, shape, color(colours[t % colours.length]), text);
        }
        final int fax = ax, fay = ay, ftracks = tracks;
        return bytes(out -> {
            out.writeByte(3);
            out.writeByte(ftracks);
            out.writeBoolean(loop);
            out.writeBoolean(false);
            out.writeShort(fax);
            out.writeShort(fay);
            out.writeShort(w);
            out.writeShort(h);
            out.writeByte(0);
            for (int t = 0; t < ftracks; t++) out.writeByte(t == 0 || own ? 255 : 0);
            for (int t = 0; t < ftracks; t++) out.writeShort(dur);
            out.writeBoolean(false);
            for (int t = 0; t < ftracks; t++) {
                if (t > 0 && !own) break;
                out.writeShort(0);
                out.writeShort(0);
                out.writeByte(frameRects.size());
                for (Map.Entry<Integer, int[]> r : frameRects.entrySet()) {
                    out.writeByte(r.getKey());
                    for (int v : r.getValue()) out.writeShort(v);
                }
                if (pixels[t] == -1) {
                    out.writeShort(0);
                } else {
                    out.writeShort(1);
                    out.writeByte(1);
                    out.writeShort(-fax);
                    out.writeShort(-fay);
                    out.writeByte(0);
                    out.writeInt(pixels[t]);
                    out.writeByte(253);
                }
            }
        });
    }

    /** The id of a PNG in the image archive, made once per distinct picture. */
    static int pngId(int w, int h, String shape, int colour, String word) throws IOException {
        String key = w + " " + h + " " + shape + " " + colour + " " + word;
        Integer id = pngIds.get(key);
        if (id == null) {
            id = IMAGES << 16 | pngIds.size();
            pngIds.put(key, id);
            put(id, png(w, h, shape, colour, word));
        }
        return id;
    }

    static byte[] png(int w, int h, String shape, int colour, String word) throws IOException {
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_OFF);
        g.setColor(new Color(colour, true));
        switch (shape) {
            case "oval": g.fillOval(0, 0, w, h); break;
            case "diamond":
                Path2D d = new Path2D.Float();
                d.moveTo(w / 2f, 0); d.lineTo(w, h / 2f); d.lineTo(w / 2f, h); d.lineTo(0, h / 2f);
                d.closePath();
                g.fill(d);
                break;
            case "dline":
                Path2D e = new Path2D.Float();
                e.moveTo(w / 2f, 0.5f); e.lineTo(w - 0.5f, h / 2f); e.lineTo(w / 2f, h - 0.5f);
                e.lineTo(0.5f, h / 2f);
                e.closePath();
                g.draw(e);
                break;
            case "frame":
                g.setStroke(new BasicStroke(2));
                g.drawRect(1, 1, w - 2, h - 2);
                break;
            default: g.fillRect(0, 0, w, h);
        }
        if (word != null && h >= 7) {
            // The largest bold size that fits, black on light colours and white on dark ones.
            int lum = (colour >> 16 & 255) * 3 + (colour >> 8 & 255) * 6 + (colour & 255);
            g.setColor(lum > 1200 || (colour >>> 24) < 128 ? Color.BLACK : Color.WHITE);
            g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
            Font base = loadFont("DejaVuSans-Bold.ttf");
            for (int size = Math.min(h - 2, 28); size >= 6; size--) {
                Font font = base.deriveFont((float) size);
                FontMetrics fm = g.getFontMetrics(font);
                if (fm.stringWidth(word) <= w - 2 && fm.getAscent() + fm.getDescent() <= h + 2) {
                    g.setFont(font);
                    g.drawString(word, (w - fm.stringWidth(word)) / 2,
                            (h - fm.getAscent() - fm.getDescent()) / 2 + fm.getAscent());
                    break;
                }
            }
        }
        g.dispose();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", bytes);
        return bytes.toByteArray();
    }

    static Font loadFont(String file) throws IOException {
        try {
            return Font.createFont(Font.TRUETYPE_FONT, new File(FONT_DIR + file));
        } catch (java.awt.FontFormatException e) {
            throw new IOException(e);
        }
    }

    // ── texture fonts ───────────────────────────────────────────────────────

    /**
     * A texture font: the glyphs of ' '..'~' and Latin-1 drawn in rows into one PNG, the texture
     * entry (a 6-byte image descriptor: scale nibble 0, the PNG's id, format 253) and the
     * metrics entry: s16 count, s8 spacing, s8 ascent, s8 descent, then runs of
     * { u8 length, u16 first char, length x { u8 x, s16 y, s8 advance, s8 height, s8 top } }.
     */
    static void font(int textureId, int size, int colour, String spec) throws IOException {
        String[] s = spec.split("\\s+");
        int metricsId = Integer.parseInt(s[0]);
        int outline = color(s[1]);
        Font font = loadFont(s[2]).deriveFont((float) size);
        BufferedImage probe = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB);
        FontMetrics fm = probe.createGraphics().getFontMetrics(font);
        int ascent = fm.getAscent() + 1, descent = fm.getDescent() + 1, height = ascent + descent;
        int[][] runs = {{32, 126}, {160, 255}};
        List<int[]> cells = new ArrayList<>();   // char, x, y, advance
        int x = 0, y = 0;
        for (int[] run : runs) {
            for (int c = run[0]; c <= run[1]; c++) {
                int advance = fm.charWidth((char) c) + 2;
                if (x + advance > 256) { x = 0; y += height; }
                cells.add(new int[]{c, x, y, advance});
                x += advance;
            }
        }
        BufferedImage image = new BufferedImage(256, y + height, BufferedImage.TYPE_INT_ARGB);
        Graphics2D g = image.createGraphics();
        g.setFont(font);
        g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
        for (int[] cell : cells) {
            String ch = String.valueOf((char) cell[0]);
            g.setClip(cell[1], cell[2], cell[3], height);
            g.setColor(new Color(outline, true));
            for (int d = 0; d < 4; d++)
                g.drawString(ch, cell[1] + 1 + (d == 0 ? -1 : d == 1 ? 1 : 0), cell[2] + ascent + (d == 2 ? -1 : d == 3 ? 1 : 0));
            g.setColor(new Color(colour, true));
            g.drawString(ch, cell[1] + 1, cell[2] + ascent);
        }
        g.dispose();
        ByteArrayOutputStream pngBytes = new ByteArrayOutputStream();
        ImageIO.write(image, "png", pngBytes);
        int pixelId = IMAGES << 16 | pngIds.size();
        pngIds.put("font " + textureId, pixelId);
        put(pixelId, pngBytes.toByteArray());
        put(textureId, bytes(out -> {
            out.writeByte(0);
            out.writeInt(pixelId);
            out.writeByte(253);
        }));
        put(metricsId, bytes(out -> {
            out.writeShort(cells.size());
            out.writeByte(-1);      // letter spacing: the 1-pixel outlines of neighbours overlap
            out.writeByte(ascent);
            out.writeByte(descent);
            int i = 0;
            for (int[] run : runs) {
                out.writeByte(run[1] - run[0] + 1);
                out.writeShort(run[0]);
                for (int c = run[0]; c <= run[1]; c++, i++) {
                    int[] cell = cells.get(i);
                    out.writeByte(cell[1]);
                    out.writeShort(cell[2]);
                    out.writeByte(cell[3]);
                    out.writeByte(height);
                    out.writeByte(ascent);
                }
            }
        }));
    }
}
