/*
 * Builds two binary resource packs from text sources. readSampleTable turns the 243 numbers of a
 * Java array literal into a start offset and a size for each resource, and allocates both packs.
 * build then tokenizes every DSL source in the pack directory, runs the items of each "@N" block
 * into a buffer, and commit copies that buffer into its pack at off[N], with the owner map
 * rejecting overlaps. Items emit arrays, matrices and raw hex, or generate PNG images, bitmap
 * fonts, language tables, MIDI and WAV data at the exact byte size the table gives their resource.
 * The parser state (toks, tp, buf, blockPack, blockStart) and the error prefix in where are shared
 * statics, so blocks are handled strictly one after another, and readSampleTable must run before
 * build.
 */
import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.*;
import java.util.*;
import java.util.regex.*;
import java.util.stream.*;
import java.util.zip.*;

/**
 * Build tool (not part of the MIDlet): builds the resource packs "bbfijo" and "bb" from the text
 * sources in src/main/packs, as described in src/main/packs/README.md. Uses only the JDK.
 * Usage: java src/build/PackBuilder.java SampleTable.java PACKS_DIR OUT_DIR
 */
public class PackBuilder {
    /**
     * Indexed by the pack number that packOf returns, so "bbfijo" is pack 0 and "bb" is pack 1.
     */
    static final String[] PACK_NAMES = {"bbfijo", "bb"};
    /**
     * Only textItem uses this set: a text character that is neither in it nor in "NPI#" triggers a
     * warning, not an error.
     */
    static final String FONT0 = "abcdefghijklmnopqrstuvwxyz0123456789 .,:!?-'/@^~<>"
            + "\u00e9\u00e8\u00e0\u00e4\u00f6\u00fc\u00df\u00f1\u00e7\u00f3\u00ed\u00e1\u00fa";
    /** RGB of the 16 art colours; index 0 is transparent (tRNS). */
    static final int[] RGB = {0x000000, 0xFFFFFF, 0x000000, 0xDC1E1E, 0x28B428, 0x2850DC, 0xFADC28,
            0x3CC8DC, 0xC83CC8, 0xFA8C1E, 0x969696, 0x505050, 0x82501E, 0xF0BE96, 0x14641E, 0x141E64};

    /**
     * Filled by readSampleTable: off[i] is the byte where resource i starts inside its own pack,
     * and size[i] is its length in bytes.
     */
    static int[] off, size;           // per resource index 0..242
    /**
     * Both arrays are allocated at their final length by readSampleTable; bytes that no block
     * writes stay zero.
     */
    static byte[][] packs = new byte[2][];
    /**
     * One entry per pack byte, holding the resource number of the block that wrote it, or -1;
     * commit uses it to refuse overlapping blocks.
     */
    static int[][] owner = new int[2][];
    static Path packDir;
    static String where = "";                                      // "file @N" for error messages
    static Map<Integer, Integer> blockLen = new HashMap<>();       // bytes written per block

    /**
     * Always throws, so it never returns; the return type lets callers write "throw fail(...)"
     * where the compiler needs a value or an end to the path. The message gets the current where
     * prefix, and main catches this exception type.
     */
    static RuntimeException fail(String msg) {
        throw new IllegalStateException(where.isEmpty() ? msg : where + ": " + msg);
    }

    /**
     * Exits with 2 on a wrong argument count and with 1 on any build error raised through fail;
     * I/O exceptions are not caught here and propagate out of main.
     */
    public static void main(String[] args) throws Exception {
        if (args.length != 3) {
            System.err.println("usage: java PackBuilder.java SampleTable.java PACKS_DIR OUT_DIR");
            System.exit(2);
        }
        try {
            readSampleTable(Paths.get(args[0]));
            packDir = Paths.get(args[1]);
            build();
            Path out = Paths.get(args[2]);
            Files.createDirectories(out);
            // Files are written only after both packs are fully built, so a failing block leaves
            // no pack written.
            for (int p = 0; p < 2; p++) {
                Files.write(out.resolve(PACK_NAMES[p]), packs[p]);
                System.out.println("PackBuilder: wrote " + out.resolve(PACK_NAMES[p]) + " (" + packs[p].length + " bytes)");
            }
        } catch (IllegalStateException e) {
            System.err.println("PackBuilder: error: " + e.getMessage());
            System.exit(1);
        }
    }

    // ---------------------------------------------------------------- offsets

    static void readSampleTable(Path file) throws Exception {
        // Takes the first '{' after the word "sampleValues" and the first '}' after that, and
        // reads every signed decimal integer in between, in order; exactly 243 must be found.
        String src = new String(Files.readAllBytes(file), StandardCharsets.UTF_8);
        int a = src.indexOf('{', src.indexOf("sampleValues")), b = src.indexOf('}', a);
        if (a < 0 || b < 0) fail(file + ": no sampleValues array literal");
        Matcher m = Pattern.compile("-?\\d+").matcher(src.substring(a + 1, b));
        List<Integer> v = new ArrayList<>();
        while (m.find()) v.add(Integer.parseInt(m.group()));
        if (v.size() != 243) fail(file + ": expected 243 values, found " + v.size());
        off = new int[243];
        size = new int[243];
        off[0] = v.get(0);
        // A zero value restarts the running sum at 0, which lets a later resource start a pack at
        // byte 0 again. Example: values 0,10,20,0,5 give off 0,10,30,0,5 and, from the next line,
        // sizes 10,20,0,5. So off[i] + size[i] equals off[i + 1] whenever value i + 1 is non-zero.
        for (int i = 1; i < 243; i++) off[i] = v.get(i) != 0 ? v.get(i) + off[i - 1] : 0;
        // The size of resource i is the value one position later, which is also the step added to
        // reach off[i + 1]; resource 242 gets no size.
        for (int i = 0; i < 242; i++) size[i] = v.get(i + 1);
        // Pack 0 ends where resource 49 ends, and pack 1 where resource 240 ends, matching the
        // index ranges packOf accepts.
        packs[0] = new byte[off[50]];
        packs[1] = new byte[off[241]];
        for (int p = 0; p < 2; p++) Arrays.fill(owner[p] = new int[packs[p].length], -1);
    }

    /**
     * Maps a resource number to its pack: 0..49 is pack 0 and 51..240 is pack 1. 50, 241, 242 and
     * anything outside give -1, and build rejects those as block numbers.
     */
    static int packOf(int n) { return n >= 0 && n <= 49 ? 0 : n >= 51 && n <= 240 ? 1 : -1; }

    /** The resource of pack p that starts at byte pos (with a non-zero size), or -1. */
    static int resourceAt(int p, int pos) {
        // Scans the pack's whole resource range; a resource of size 0 never counts as starting at
        // a position.
        for (int i = p == 0 ? 0 : 51; i <= (p == 0 ? 49 : 240); i++) if (off[i] == pos && size[i] > 0) return i;
        return -1;
    }

    // ---------------------------------------------------------------- tokens

    static final class Tok {
        /**
         * s holds the word, or the string without its quotes; file and line are kept for error
         * positions.
         */
        final char kind; final String s; final String file; final int line;   // kind: w word, s string, @ block, [ ] { }
        Tok(char kind, String s, String file, int line) { this.kind = kind; this.s = s; this.file = file; this.line = line; }
        /**
         * Used in "found ..." error messages: strings are shown requoted, and brackets as their
         * character.
         */
        public String toString() { return kind == 's' ? "\"" + s + "\"" : kind == 'w' || kind == '@' ? s : String.valueOf(kind); }
    }

    /**
     * Splits DSL text into tokens. ';' starts a comment that runs to the end of the line, and a
     * string runs to the next '"' with no escapes. Each bracket is its own token. Any other run of
     * characters up to whitespace, a bracket, a quote or ';' is a word, or a block header when it
     * starts with '@'. Only newlines outside strings advance the line count. For example, "a8[1
     * 2]" gives a8, [, 1, 2, ].
     */
    static List<Tok> tokenize(String text, String file) {
        List<Tok> out = new ArrayList<>();
        int line = 1, i = 0, n = text.length();
        while (i < n) {
            char c = text.charAt(i);
            if (c == '\n') { line++; i++; }
            else if (Character.isWhitespace(c)) i++;
            else if (c == ';') { while (i < n && text.charAt(i) != '\n') i++; }
            else if (c == '"') {
                int j = text.indexOf('"', i + 1);
                // where is set here because fail prefixes its message with it, and build has not
                // set it for this file yet.
                if (j < 0) { where = file + ":" + line; fail("unterminated string"); }
                out.add(new Tok('s', text.substring(i + 1, j), file, line));
                i = j + 1;
            } else if (c == '[' || c == ']' || c == '{' || c == '}') { out.add(new Tok(c, "" + c, file, line)); i++; }
            else {
                int j = i;
                while (j < n && !Character.isWhitespace(text.charAt(j)) && "[]{}\";".indexOf(text.charAt(j)) < 0) j++;
                String w = text.substring(i, j);
                out.add(w.startsWith("@") ? new Tok('@', w, file, line) : new Tok('w', w, file, line));
                i = j;
            }
        }
        return out;
    }

    // ---------------------------------------------------------------- blocks

    static List<Tok> toks;
    /**
     * Parser state for the file being read: toks and its cursor tp, buf collecting the current
     * block's bytes, and the pack and pack offset where that block will be placed.
     */
    static int tp;
    static ByteArrayOutputStream buf;
    static int blockPack, blockStart;

    static void build() throws Exception {
        List<Path> files;
        try (Stream<Path> s = Files.list(packDir)) {
            // Sorting by path fixes the processing order, so a duplicate-resource error names the
            // file that comes first by name.
            files = s.filter(f -> f.toString().endsWith(".txt")).sorted().collect(Collectors.toList());
        }
        // files named by a `text FILE` item are language tables, not DSL sources
        Set<String> textFiles = new HashSet<>();
        // Matches, on any line, a "text" word before any ';' comment and captures the file name
        // that follows; the name is compared with bare file names, not paths.
        Pattern ref = Pattern.compile("(?m)^[^;\\n]*?\\btext\\s+([^\\s;\\[\\]{}\"]+)");
        for (Path f : files) {
            Matcher m = ref.matcher(new String(Files.readAllBytes(f), StandardCharsets.UTF_8));
            while (m.find()) textFiles.add(m.group(1));
        }
        TreeMap<Integer, String> defined = new TreeMap<>();
        for (Path f : files) {
            String name = f.getFileName().toString();
            // Language tables have their own line format and would not parse as blocks.
            if (textFiles.contains(name)) continue;
            toks = tokenize(new String(Files.readAllBytes(f), StandardCharsets.UTF_8), name);
            tp = 0;
            while (tp < toks.size()) {
                Tok t = toks.get(tp++);
                where = name + ":" + t.line;
                if (t.kind != '@') fail("expected @N, found " + t);
                // Block numbers may be decimal or "0x" hexadecimal, as in "@0x1F".
                int n = parseInt(t.s.substring(1));
                where = name + " @" + n;
                if (packOf(n) < 0) fail("no resource " + n + " (valid: 0..49 and 51..240)");
                if (defined.containsKey(n)) fail("resource " + n + " is already defined in " + defined.get(n));
                defined.put(n, name);
                blockPack = packOf(n);
                // The block writes from its resource's start offset. It may run on past size[n]
                // into the bytes of the following resources, because commit only refuses a run
                // past the pack end or into bytes another block owns.
                blockStart = off[n];
                // Items are read until the next '@' header token or the end of the file.
                buf = new ByteArrayOutputStream();
                while (tp < toks.size() && toks.get(tp).kind != '@') item();
                commit(n, buf.toByteArray());
            }
        }
        where = "";
        System.out.println("PackBuilder: " + defined.size() + " resources defined");
    }

    /**
     * Copies a finished block into its pack at blockStart and records each byte's owner. It fails
     * if the block passes the pack end or touches a byte an earlier block wrote.
     */
    static void commit(int n, byte[] data) {
        byte[] pack = packs[blockPack];
        int[] own = owner[blockPack];
        // Stored before the checks so that later overlap messages can report this block's length.
        blockLen.put(n, data.length);
        if (blockStart + data.length > pack.length)
            fail("block is " + data.length + " bytes (size(" + n + ")=" + size[n] + ") and runs past the end of pack "
                    + PACK_NAMES[blockPack] + " by " + (blockStart + data.length - pack.length) + " bytes");
        for (int i = 0; i < data.length; i++) {
            int at = blockStart + i;
            if (own[at] >= 0)
                fail("overlaps block @" + own[at] + " at " + PACK_NAMES[blockPack] + " byte " + at + " (this block: "
                        + data.length + " bytes, size(" + n + ")=" + size[n] + "; @" + own[at] + ": " + blockLen.get(own[at])
                        + " bytes, size(" + own[at] + ")=" + size[own[at]] + ")");
            own[at] = n;
            pack[at] = data[i];
        }
    }

    /**
     * The absolute pack offset at which the next byte of the current block will land.
     */
    static int pos() { return blockStart + buf.size(); }

    /** The resource that starts at the current write position (png, font, midi, wav must start one). */
    static int here(String item) {
        // Items whose byte count comes from a resource size look up the resource that starts
        // exactly at the current write position, so placing such an item mid-resource is an error.
        int r = resourceAt(blockPack, pos());
        if (r < 0) fail(item + " must start at a resource boundary (position " + pos() + " of " + PACK_NAMES[blockPack] + ")");
        return r;
    }

    static Tok next() {
        if (tp >= toks.size()) fail("unexpected end of file");
        return toks.get(tp++);
    }

    /**
     * At the end of the token list a synthetic '@' token is returned, so every loop that stops at
     * a block header also stops at the end of the file.
     */
    static Tok peek() { return tp < toks.size() ? toks.get(tp) : new Tok('@', "@", "", 0); }

    static Tok take(char kind, String what) {
        Tok t = next();
        if (t.kind != kind) fail("expected " + what + ", found " + t);
        return t;
    }

    static void expect(char kind) { take(kind, "'" + kind + "'"); }

    static String word() { return take('w', "a word").s; }

    static String str() { return take('s', "a \"string\"").s; }

    /**
     * Accepts a decimal number with an optional sign, or "0x" followed by hexadecimal digits;
     * "-0x10" fails, since only a leading "0x" selects hexadecimal.
     */
    static int parseInt(String s) {
        try {
            return s.startsWith("0x") ? Integer.parseInt(s.substring(2), 16) : Integer.parseInt(s);
        } catch (NumberFormatException e) {
            throw fail("not a number: " + s);
        }
    }

    static int num() { return parseInt(word()); }

    /** Values up to ']' (the '[' is already read): v, a..b, v*K. */
    static List<Integer> values() {
        // Each word takes one of three forms. "3..6" expands to 3,4,5,6 and "6..3" to 6,5,4,3.
        // "7*3" gives 7,7,7. Anything else is a single number.
        List<Integer> v = new ArrayList<>();
        for (Tok t = next(); t.kind != ']'; t = next()) {
            if (t.kind != 'w') fail("expected a value or ']', found " + t);
            int dots = t.s.indexOf("..", 1), star = t.s.indexOf('*', 1);
            if (dots > 0) {
                int a = parseInt(t.s.substring(0, dots)), b = parseInt(t.s.substring(dots + 2));
                // Steps one toward b and stops after adding b, so a equal to b yields exactly one
                // value.
                for (int x = a; ; x += a <= b ? 1 : -1) { v.add(x); if (x == b) break; }
            } else if (star > 0) {
                int x = parseInt(t.s.substring(0, star)), k = parseInt(t.s.substring(star + 1));
                for (int i = 0; i < k; i++) v.add(x);
            } else v.add(parseInt(t.s));
        }
        return v;
    }

    /**
     * Keeps only the low 8 bits, so -1 is written as 0xFF.
     */
    static void u8(int b) { buf.write(b & 0xFF); }

    /**
     * Big-endian, high byte first: -2 becomes FF FE and 300 becomes 01 2C.
     */
    static void u16(int v) { u8(v >> 8); u8(v); }

    /**
     * Writes a 16-bit big-endian count, then each value as one byte (type 1) or two bytes (type
     * 2); both signed and unsigned ranges are accepted. Example: a8 [1 2 3] writes 00 03 01 02 03.
     */
    static void array(List<Integer> v, int type) {
        if (v.size() > 65535) fail("array too long");
        u16(v.size());
        for (int x : v) {
            if (type == 1 && (x < -128 || x > 255)) fail("value " + x + " does not fit a8 (-128..255)");
            if (type == 2 && (x < -32768 || x > 65535)) fail("value " + x + " does not fit a16");
            if (type == 1) u8(x); else u16(x);
        }
    }

    /**
     * Reads "{ [row] [row] *K ... }", where "*K" after a row repeats that row K times. Writes a
     * one-byte row count, then each row as an array. Example: m8 { [1 2] *2 } writes 02 00 02 01
     * 02 00 02 01 02.
     */
    static void matrix(int type) {
        expect('{');
        List<List<Integer>> rows = new ArrayList<>();
        for (Tok t = next(); t.kind != '}'; t = next()) {
            if (t.kind != '[') fail("expected a row '[' or '}', found " + t);
            List<Integer> row = values();
            int k = 1;
            if (peek().kind == 'w' && peek().s.startsWith("*")) k = parseInt(next().s.substring(1));
            for (int i = 0; i < k; i++) rows.add(row);
        }
        if (rows.size() > 127) fail("matrix has " + rows.size() + " rows (max 127)");
        u8(rows.size());
        for (List<Integer> r : rows) array(r, type);
    }

    /**
     * Reads one item keyword, which must be a word token, and appends the item's bytes to the
     * current block.
     */
    static void item() {
        Tok t = next();
        if (t.kind != 'w') fail("expected an item, found " + t);
        switch (t.s) {
            case "a8": expect('['); array(values(), 1); break;
            case "a16": expect('['); array(values(), 2); break;
            case "m8": matrix(1); break;
            case "m16": matrix(2); break;
            // A lone "-" emits a single zero byte.
            case "-": u8(0); break;
            case "hex":
                // Consumes words made of whole hex pairs, except a word followed by '[' or '{'.
                // The word "a8" is valid hex, and when a '[' follows it, it is the keyword of the
                // next item.
                while (peek().kind == 'w' && peek().s.matches("([0-9A-Fa-f]{2})+")
                        && !(tp + 1 < toks.size() && "[{".indexOf(toks.get(tp + 1).kind) >= 0)) {
                    String h = next().s;
                    for (int i = 0; i < h.length(); i += 2) u8(Integer.parseInt(h.substring(i, i + 2), 16));
                }
                break;
            case "png": pngItem(); break;
            case "font": fontItem(); break;
            case "text": textItem(word()); break;
            // The MIDI data is generated at the full size of the resource that starts at the
            // current position.
            case "midi": { int r = here("midi"); buf.writeBytes(midi(size[r])); break; }
            // The frequency is read first; the WAV then fills the size of the resource at the
            // current position.
            case "wav": { int hz = num(); int r = here("wav"); buf.writeBytes(wav(size[r], hz)); break; }
            default: fail("unknown item '" + t.s + "'");
        }
    }

    // ---------------------------------------------------------------- glyphs

    /** Built-in glyphs: char + 8 rows (base 32, bit 16 = leftmost of 5 columns). Rows 2..6 = x-height, 7 = descender. */
    static final String GLYPHS =
            "a00e1fhf0bgguhhhu0c00eggge0d11fhhhf0e00ehvge0f68u88880g00fhhf1ehgguhhhh0ig0ggggg0j202222ic" +
            "kggikoki0lo8888880m00qllll0n00uhhhh0o00ehhhe0p00uhhuggq00fhhf11r00moggg0s00fge1u0t88u88860" +
            "u00hhhjd0v00hhha40w00hhlla0x00ha4ah0y00hhhf1ez00v248v00ehjlphe014c4444e02eh1248v03u11e11u0" +
            "426aiv2205vgu11he0668guhhe07v12488808ehhehhe09ehhf12c0 00000000.000000g0,0000088g:000g00g0" +
            "!ggggg0g0?eh124040-000u0000'gg000000/122488g0@8k80s000^4el44440~4444le40<248g8420>g84248g0" +
            "+044v4400#vvvvvvv0=0v0v0v00*haevvve0\u00dfcikmiik0";
    /** Accented letters: letter, base letter, accent (rows "r:pattern" separated by ','). */
    static final String[][] ACCENTED = {
            {"\u00e9", "e", "0:.#,1:#."}, {"\u00e8", "e", "0:#.,1:.#"}, {"\u00e0", "a", "0:#.,1:.#"},
            {"\u00e1", "a", "0:.#,1:#."}, {"\u00e4", "a", "0:#.#"}, {"\u00f6", "o", "0:#.#"}, {"\u00fc", "u", "0:#.#"},
            {"\u00f1", "n", "0:.#.#,1:#.#."}, {"\u00e7", "c", "7:##"}, {"\u00f3", "o", "0:.#,1:#."},
            {"\u00ed", "i", "0:.#,1:#."}, {"\u00fa", "u", "0:.#,1:#."}};

    static int[] glyph(char c) {
        // Entries are 9 characters long, so only a hit at a multiple of 9 is an entry's own
        // character. A character can also appear as a row digit of another entry, and those hits
        // are skipped.
        int i = GLYPHS.indexOf(c);
        while (i >= 0 && i % 9 != 0) i = GLYPHS.indexOf(c, i + 1);
        if (i >= 0) {
            int[] rows = new int[8];
            for (int r = 0; r < 8; r++) rows[r] = Character.digit(GLYPHS.charAt(i + 1 + r), 32);
            return rows;
        }
        // An accented letter reuses its base letter's rows, clears rows 0 and 1, then ORs in each
        // accent row, with each pattern centred over the base glyph's width.
        for (String[] a : ACCENTED) {
            if (a[0].charAt(0) != c) continue;
            int[] rows = glyph(a[1].charAt(0));
            // The recursive call returns a fresh array, so clearing rows here never touches GLYPHS
            // or another glyph.
            rows[0] = rows[1] = 0;
            int w = glyphWidth(rows, a[1].charAt(0));
            for (String part : a[2].split(",")) {
                String pat = part.substring(2);
                // Centring example: base width 4 and pattern ".#" give x = (4 - 2) / 2 = 1, so the
                // '#' at j = 1 sets bit 16 >> 2 = 4 of row r.
                int x = Math.max(0, (w - pat.length()) / 2), r = part.charAt(0) - '0';
                for (int j = 0; j < pat.length(); j++) if (pat.charAt(j) == '#') rows[r] |= 16 >> (x + j);
            }
            return rows;
        }
        // fail always throws; the throw keyword is here only for the compiler.
        throw fail("no built-in glyph for '" + c + "' (U+" + String.format("%04X", (int) c) + ")");
    }

    /** Pixel width of a glyph: digits are 5 (tabular), space 3, else the used columns. */
    static int glyphWidth(int[] rows, char c) {
        // The rows are ORed together and the rightmost used column sets the width, so bits 16, 8
        // and 4 give 3. A blank glyph other than space still gets width 1.
        if (c >= '0' && c <= '9') return 5;
        if (c == ' ') return 3;
        int bits = 0;
        for (int r : rows) bits |= r;
        int w = 1;
        for (int x = 0; x < 5; x++) if ((bits & (16 >> x)) != 0) w = x + 1;
        return w;
    }

    /**
     * Draws every set bit of the 8-row, 5-column glyph as an s-by-s square, with the glyph's
     * top-left at x0,y0; fill drops pixels outside the image.
     */
    static void drawGlyph(byte[][] px, char c, int x0, int y0, int s, int colour) {
        int[] rows = glyph(c);
        for (int r = 0; r < 8; r++)
            for (int x = 0; x < 5; x++)
                if ((rows[r] & (16 >> x)) != 0) fill(px, x0 + x * s, y0 + r * s, s, s, colour);
    }

    /**
     * Each character advances by its width plus one column, times s, and the trailing gap is
     * removed. Two glyphs of width 4 at s = 2 measure (5 + 5) * 2 - 2 = 18; an empty string gives
     * 0.
     */
    static int textWidth(String text, int s) {
        int w = 0;
        for (char c : text.toCharArray()) w += (glyphWidth(glyph(c), c) + 1) * s;
        return Math.max(0, w - s);
    }

    // ---------------------------------------------------------------- images

    static void fill(byte[][] px, int x, int y, int w, int h, int c) {
        // Clamps the rectangle to the image, so negative or overhanging coordinates draw only the
        // part inside.
        for (int j = Math.max(0, y); j < Math.min(px.length, y + h); j++)
            for (int i = Math.max(0, x); i < Math.min(px[j].length, x + w); i++) px[j][i] = (byte) c;
    }

    /**
     * A one-pixel outline; the four strips overlap at the corners.
     */
    static void frame(byte[][] px, int x, int y, int w, int h, int c) {
        fill(px, x, y, w, 1, c); fill(px, x, y + h - 1, w, 1, c);
        fill(px, x, y, 1, h, c); fill(px, x + w - 1, y, 1, h, c);
    }

    static int colour() { return checkColour(num()); }

    static int checkColour(int c) {
        if (c < 0 || c > 15) fail("colour " + c + " is not 0..15");
        return c;
    }

    /**
     * Reads "png W H C" and fills a W-by-H image with colour C. Then any of the box, frame, cells
     * and digits options follow, drawn in order. The first word that is not an option ends the
     * list and is left for the next item. The image is then encoded at exactly the size of the
     * resource starting here.
     */
    static void pngItem() {
        int w = num(), h = num(), c = colour();
        if (w < 1 || h < 1 || w > 4096 || h > 4096) fail("bad png size " + w + "x" + h);
        byte[][] px = new byte[h][w];
        fill(px, 0, 0, w, h, c);
        while (peek().kind == 'w') {
            String opt = peek().s;
            if (opt.equals("box") || opt.equals("frame")) {
                next();
                int x = num(), y = num(), bw = num(), bh = num(), col = colour();
                if (opt.equals("box")) fill(px, x, y, bw, bh, col); else frame(px, x, y, bw, bh, col);
            } else if (opt.equals("cells")) {
                next();
                int cw = num(), ch = num();
                if (cw < 1 || ch < 1) fail("bad cells size");
                // Outlines a grid of cw-by-ch cells in colour 2 from the top-left corner; the
                // image edge may cut the last row and column of cells.
                for (int y = 0; y < h; y += ch) for (int x = 0; x < w; x += cw) frame(px, x, y, cw, ch, 2);
            } else if (opt.equals("digits")) {
                next();
                String xs = word();
                int y = num(), col = colour();
                String text = str();
                // The optional scale is taken only when the next word is all digits, so a
                // following item keyword is not mistaken for it.
                int s = peek().kind == 'w' && peek().s.matches("\\d+") ? num() : 1;
                // "c" centres the text: a 40-pixel-wide image and text 18 pixels wide give x = 11.
                int x = xs.equals("c") ? (w - textWidth(text, s)) / 2 : parseInt(xs);
                for (char ch : text.toCharArray()) {
                    drawGlyph(px, ch, x, y, s, col);
                    x += (glyphWidth(glyph(ch), ch) + 1) * s;
                }
            } else break;
        }
        int r = here("png");
        buf.writeBytes(png(px, size[r], "resource " + r));
    }

    /**
     * Writes a PNG chunk: a 4-byte big-endian data length, the 4-byte type, the data, then a
     * CRC-32 over type and data. Each chunk costs 12 bytes beyond its data, and write keeps only
     * the low 8 bits of each shifted value.
     */
    static void chunk(ByteArrayOutputStream o, String type, byte[] data) {
        byte[] t = type.getBytes(StandardCharsets.ISO_8859_1);
        int n = data.length;
        o.write(n >>> 24); o.write(n >>> 16); o.write(n >>> 8); o.write(n);
        o.writeBytes(t);
        o.writeBytes(data);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        long v = crc.getValue();
        o.write((int) (v >>> 24)); o.write((int) (v >>> 16)); o.write((int) (v >>> 8)); o.write((int) v);
    }

    /**
     * A Deflater without nowrap produces a zlib stream, the form PNG requires in IDAT; the loop
     * drains output 4096 bytes at a time until the stream is finished.
     */
    static byte[] deflate(byte[] raw, int level, int strategy) {
        Deflater d = new Deflater(level);
        d.setStrategy(strategy);
        d.setInput(raw);
        d.finish();
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        while (!d.finished()) o.write(b, 0, d.deflate(b));
        d.end();
        return o.toByteArray();
    }

    /**
     * Indexed PNG (colour type 3, depth 1, 2, 4 or 8 as the colours need) of exactly `total` bytes: IHDR, PLTE, tRNS (index 0
     * transparent), IDAT, tEXt padding, IEND. PLTE has the 16 colours; if that does not fit it is cut to
     * the highest used index + 1. Gaps smaller than a tEXt chunk are filled by extra PLTE/tRNS entries.
     */
    static byte[] png(byte[][] px, int total, String what) {
        // Picks the smallest bit depth that holds the highest colour index (index 5 needs 4 bits).
        // Depth 8 is tried only if that depth finds no exact fit. best collects the smallest size
        // seen, for the error message.
        int maxIdx = 0;
        for (byte[] row : px) for (byte v : row) maxIdx = Math.max(maxIdx, v);
        int[] best = {Integer.MAX_VALUE};
        int depth = maxIdx < 2 ? 1 : maxIdx < 4 ? 2 : maxIdx < 16 ? 4 : 8;
        byte[] out = png(px, total, what, depth, maxIdx, best);
        if (out == null && depth < 8) out = png(px, total, what, 8, maxIdx, best);
        if (out == null)
            throw fail(what + ": PNG " + px[0].length + "x" + px.length + " needs at least " + best[0] + " bytes but the resource has " + total);
        return out;
    }

    /**
     * Builds the raw scanlines once, then searches palette sizes, tRNS lengths, compression
     * settings and row filters for a combination whose PNG can be padded to exactly total bytes;
     * returns null if none can.
     */
    static byte[] png(byte[][] px, int total, String what, int depth, int maxIdx, int[] best) {
        // rw is the packed row length: 10 pixels at depth 2 need (20 + 7) / 8 = 3 bytes. pmax is
        // the largest palette the depth can index, capped at 256.
        int h = px.length, w = px[0].length, rw = (w * depth + 7) / 8, pmax = Math.min(256, 1 << depth), t0 = 0;
        // t0 is 1 when index 0 is used, so a tRNS chunk is then required to make that index
        // transparent; otherwise the search may leave tRNS out.
        for (byte[] row : px) for (byte v : row) if (v == 0) t0 = 1;   // tRNS only where index 0 is used
        byte[][] packed = new byte[h][rw];
        for (int y = 0; y < h; y++)
            for (int x = 0; x < w; x++)
                packed[y][x * depth / 8] |= (byte) (px[y][x] << (8 - depth - x * depth % 8));
        // Two candidate streams: one with every row filtered None and one with every row filtered
        // Up. Each row starts with its filter type byte, which stays 0 in the first stream.
        byte[][] raw = new byte[2][h * (rw + 1)];   // row filter 0 (None) and 2 (Up)
        for (int y = 0; y < h; y++) {
            raw[1][y * (rw + 1)] = 2;
            for (int x = 0; x < rw; x++) {
                raw[0][y * (rw + 1) + 1 + x] = packed[y][x];
                raw[1][y * (rw + 1) + 1 + x] = (byte) (packed[y][x] - (y > 0 ? packed[y - 1][x] : 0));
            }
        }
        // The 16-colour palette is tried first, then one cut to the highest used index + 1. For
        // each compressed stream, palette size p and tRNS length t grow from their minimum, each
        // step adding 3 or 1 bytes, until the leftover space can be padded.
        for (int p0 : new int[]{Math.min(16, pmax), maxIdx + 1})
            for (int level : new int[]{9, 6, 1, 0})
                for (int strategy : new int[]{Deflater.DEFAULT_STRATEGY, Deflater.FILTERED, Deflater.HUFFMAN_ONLY})
                for (byte[] r : raw) {
                    byte[] z = deflate(r, level, strategy);
                    for (int p = p0; p <= pmax; p++)
                        for (int t = t0; t <= p; t++) {
                            // Example: p = 16, t = 1 and a 100-byte IDAT need 8 + 25 + 60 + 13 +
                            // 112 + 12 = 230 bytes, so a 256-byte resource leaves rest = 26.
                            int rest = total - (8 + 25 + 12 + 3 * p + (t > 0 ? 12 + t : 0) + 12 + z.length + 12);
                            best[0] = Math.min(best[0], total - rest);
                            // A larger t or p only makes the file bigger, so a negative rest ends
                            // the t loop. At the smallest t it also ends the p loop, by setting p
                            // past any palette size.
                            if (rest < 0) { if (t == t0) p = 999; break; }
                            // A tEXt chunk with its "Comment" keyword and NUL takes at least 20
                            // bytes, so leftovers of 1..19 are absorbed by trying the next p or t
                            // instead. In the example above, rest 26 becomes a 26-byte tEXt chunk.
                            if (rest != 0 && rest < 20) continue;
                            if (p < 16) System.out.println("PackBuilder: note: " + what + ": PLTE cut to " + p + " colours");
                            return pngBytes(w, h, depth, p, t, z, rest);
                        }
                }
        return null;
    }

    /**
     * Writes the signature and an IHDR with colour type 3, no interlace and the given depth.
     * Palette entries past 16 stay black, and tRNS gives index 0 alpha 0 and every other listed
     * index alpha 255.
     */
    static byte[] pngBytes(int w, int h, int depth, int p, int t, byte[] z, int pad) {
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[]{(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10});
        chunk(o, "IHDR", new byte[]{(byte) (w >> 24), (byte) (w >> 16), (byte) (w >> 8), (byte) w,
                (byte) (h >> 24), (byte) (h >> 16), (byte) (h >> 8), (byte) h, (byte) depth, 3, 0, 0, 0});
        byte[] plte = new byte[3 * p], trns = new byte[t];
        for (int i = 0; i < Math.min(p, 16); i++) {
            plte[3 * i] = (byte) (RGB[i] >> 16); plte[3 * i + 1] = (byte) (RGB[i] >> 8); plte[3 * i + 2] = (byte) RGB[i];
        }
        for (int i = 1; i < t; i++) trns[i] = (byte) 255;
        chunk(o, "PLTE", plte);
        if (t > 0) chunk(o, "tRNS", trns);
        chunk(o, "IDAT", z);
        if (pad > 0) {
            // The chunk data is pad - 12 bytes, the keyword and NUL followed by '.' filler, so the
            // whole chunk is exactly pad bytes.
            byte[] text = new byte[pad - 12];
            byte[] key = "Comment\0".getBytes(StandardCharsets.ISO_8859_1);
            System.arraycopy(key, 0, text, 0, key.length);
            for (int i = key.length; i < text.length; i++) text[i] = '.';
            chunk(o, "tEXt", text);
        }
        chunk(o, "IEND", new byte[0]);
        return o.toByteArray();
    }

    // ---------------------------------------------------------------- fonts

    static List<Integer> colourList() {
        // Reads a bracketed value list and rejects any entry outside 0..15.
        expect('[');
        List<Integer> v = values();
        v.forEach(PackBuilder::checkColour);
        return v;
    }

    /** font "CHARS" S FG BG [pic "PICS"] [ink [c..]] [paper [c..]]: resources N..N+3. */
    static void fontItem() {
        // Glyph art comes from pics, which defaults to the font's own characters; ink and paper
        // give per-character foreground and cell colours. The item writes the glyph strip as a PNG
        // into resource r, and the three arrays into resources r+1..r+3.
        String chars = str();
        int s = num(), fg = colour(), bg = colour();
        String pics = chars;
        List<Integer> ink = null, paper = null;
        while (peek().kind == 'w' && peek().s.matches("pic|ink|paper")) {
            String opt = next().s;
            if (opt.equals("pic")) pics = str();
            else if (opt.equals("ink")) ink = colourList();
            else paper = colourList();
        }
        int n = chars.length(), r = here("font");
        if (pics.length() != n || ink != null && ink.size() != n || paper != null && paper.size() != n)
            fail("font: pic/ink/paper must have one entry per char (" + n + ")");
        // These sizes follow from array(): a one-value a8 takes 2 + 1 bytes, N a16 codes take 2 +
        // 2N, and N a8 widths take 2 + N. For 10 characters that is 3, 22 and 12.
        if (size[r + 1] != 3 || size[r + 2] != 2 + 2 * n || size[r + 3] != 2 + n)
            fail("font: " + n + " chars do not fit resources " + (r + 1) + ".." + (r + 3) + " (sizes " + size[r + 1] + ", "
                    + size[r + 2] + ", " + size[r + 3] + " need 3, 2+2N, 2+N)");
        int[] widths = new int[n];
        int total = 0;
        boolean descender = false;
        for (int i = 0; i < n; i++) {
            char p = pics.charAt(i);
            int[] rows = glyph(p);
            // A cell holds the glyph plus one gap column, or three gap columns with paper, all
            // times s: a glyph of width 4 at s = 2 takes 10 pixels, or 14 with paper.
            widths[i] = (glyphWidth(rows, p) + (paper != null ? 3 : 1)) * s;
            total += widths[i];
            descender |= rows[7] != 0;
        }
        // a descender (the 8th glyph row) needs all 8 rows scaled by S, one row lower on paper
        int h = descender ? 8 * s + (paper != null ? 1 : 0) : 7 * s + 1;
        // Height example at s = 2: 15 rows without a descender, 16 with one, and 17 with one and
        // paper.
        byte[][] px = new byte[h][total];
        fill(px, 0, 0, total, h, bg);
        for (int i = 0, x = 0; i < n; x += widths[i++]) {
            int col = ink != null ? ink.get(i) : fg;
            if (paper != null) {
                // The paper box leaves the last s columns of each cell in the background colour,
                // and the glyph is drawn s pixels right and one row down inside it.
                fill(px, x, 0, widths[i] - s, h, paper.get(i));
                drawGlyph(px, pics.charAt(i), x + s, 1, s, col);
            } else drawGlyph(px, pics.charAt(i), x, 0, s, col);
        }
        buf.writeBytes(png(px, size[r], "font resource " + r));
        List<Integer> codes = new ArrayList<>(), ws = new ArrayList<>();
        for (int i = 0; i < n; i++) { codes.add((int) chars.charAt(i)); ws.add(widths[i]); }
        // The space advance 4 * S, the character codes and the cell widths follow the PNG in this
        // order; Game.loadFont reads them back in the same order.
        array(List.of(4 * s), 1);
        array(codes, 2);
        array(ws, 1);
        System.out.println("PackBuilder: font @" + r + " " + total + "x" + h + " widths " + ws);
    }

    // ---------------------------------------------------------------- texts

    static void textItem(String file) {
        // Reads a language table of "ID text" lines, with every id from 0 to 94 exactly once.
        // Writes it in the m8 matrix layout: a count byte of 95, then each text as a 16-bit length
        // followed by one Latin-1 byte per character.
        List<String> lines;
        try {
            lines = Files.readAllLines(packDir.resolve(file), StandardCharsets.UTF_8);
        } catch (Exception e) {
            throw fail("text: cannot read " + packDir.resolve(file) + " (" + e + ")");
        }
        String[] t = new String[95];
        Set<Character> odd = new TreeSet<>();
        for (int ln = 0; ln < lines.size(); ln++) {
            String l = lines.get(ln);
            if (l.endsWith("\r")) l = l.substring(0, l.length() - 1);
            if (l.isBlank() || l.startsWith(";")) continue;      // blank lines and ';' comment lines
            // Exactly one space separates the id from the text; any further spaces belong to the
            // text.
            Matcher m = Pattern.compile("(\\d+) (.*)").matcher(l);
            if (!m.matches()) fail(file + ":" + (ln + 1) + ": expected 'ID text'");
            int id = Integer.parseInt(m.group(1));
            if (id > 94) fail(file + ":" + (ln + 1) + ": id " + id + " is not 0..94");
            if (t[id] != null) fail(file + ":" + (ln + 1) + ": id " + id + " appears twice");
            if (m.group(2).isEmpty()) fail(file + ":" + (ln + 1) + ": text " + id + " is empty");
            t[id] = m.group(2);
            for (char c : t[id].toCharArray()) {
                // Characters above 0xFF fail because each is written as a single byte.
                if (c > 0xFF) fail(file + ":" + (ln + 1) + ": char '" + c + "' is not Latin-1");
                // Characters missing from the font only produce the warning below; 'N', 'P', 'I'
                // and '#' never warn.
                if (FONT0.indexOf(c) < 0 && "NPI#".indexOf(c) < 0) odd.add(c);
            }
        }
        for (int i = 0; i < 95; i++) if (t[i] == null) fail(file + ": text " + i + " is missing");
        if (!odd.isEmpty()) System.err.println("PackBuilder: warning: " + file + " uses chars font 0 lacks: " + odd);
        u8(95);
        for (String s : t) {
            u16(s.length());
            for (char c : s.toCharArray()) u8(c);
        }
    }

    // ---------------------------------------------------------------- sounds

    /** Format-0 MIDI of exactly `total` bytes: a short arpeggio, padded with a text meta event. */
    static byte[] midi(int total) {
        // Builds a format-0, single-track file with a division of 96: a set-tempo meta event, a
        // program change on channel 0, then six notes, each switched on and then off 0x60 ticks
        // later.
        ByteArrayOutputStream ev = new ByteArrayOutputStream();
        ev.writeBytes(new byte[]{0, (byte) 0xFF, 0x51, 3, 0x07, (byte) 0xA1, 0x20, 0, (byte) 0xC0, 0});
        for (int note : new int[]{60, 64, 67, 72, 67, 72}) {
            ev.writeBytes(new byte[]{0, (byte) 0x90, (byte) note, 100});
            ev.writeBytes(new byte[]{0x60, (byte) 0x80, (byte) note, 64});
        }
        // rest is the space the padding text event has for its length field plus its data. It is
        // total minus the 14-byte MThd chunk, the 8-byte MTrk header, the note events, the 4-byte
        // end-of-track, and the delta, FF and 01 of the text event.
        int rest = total - 14 - 8 - ev.size() - 4 - 3;  // - EOT - (delta, FF, 01)
        int len = rest - 1;
        while (len + vlq(len).length > rest) len--;
        if (len < 0 || len + vlq(len).length != rest) fail("midi does not fit " + total + " bytes");
        ev.writeBytes(new byte[]{0, (byte) 0xFF, 0x01});
        ev.writeBytes(vlq(len));
        // The filler bytes cycle through the 23-character text.
        for (int i = 0; i < len; i++) ev.write("absolute summer sports ".charAt(i % 23));
        ev.writeBytes(new byte[]{0, (byte) 0xFF, 0x2F, 0});
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes(new byte[]{'M', 'T', 'h', 'd', 0, 0, 0, 6, 0, 0, 0, 1, 0, 96, 'M', 'T', 'r', 'k'});
        int n = ev.size();
        o.writeBytes(new byte[]{(byte) (n >>> 24), (byte) (n >>> 16), (byte) (n >>> 8), (byte) n});
        o.writeBytes(ev.toByteArray());
        return o.toByteArray();
    }

    /**
     * A MIDI variable-length quantity: 7 bits per byte, most significant first, with bit 7 set on
     * every byte but the last; 200 becomes 81 48. Three bytes cover values below 2^21.
     */
    static byte[] vlq(int v) {
        if (v < 0x80) return new byte[]{(byte) v};
        if (v < 0x4000) return new byte[]{(byte) (0x80 | v >> 7), (byte) (v & 0x7F)};
        return new byte[]{(byte) (0x80 | v >> 14), (byte) (0x80 | (v >> 7) & 0x7F), (byte) (v & 0x7F)};
    }

    /** 8-bit mono 8 kHz PCM WAV of exactly `total` bytes: a decaying tone of `hz`. */
    static byte[] wav(int total, int hz) {
        // The 44-byte canonical header leaves n bytes for samples.
        int n = total - 44;
        if (n < 0) fail("wav needs at least 44 bytes");
        ByteArrayOutputStream o = new ByteArrayOutputStream();
        o.writeBytes("RIFF".getBytes(StandardCharsets.ISO_8859_1));
        // Then follow the fmt chunk of 16 bytes, PCM format 1, one channel, 8000 Hz, 8000 bytes
        // per second, block align 1, 8 bits per sample, and finally the data chunk length.
        le32(o, total - 8);
        o.writeBytes("WAVEfmt ".getBytes(StandardCharsets.ISO_8859_1));
        le32(o, 16);
        o.writeBytes(new byte[]{1, 0, 1, 0});
        le32(o, 8000);
        le32(o, 8000);
        o.writeBytes(new byte[]{1, 0, 8, 0});
        o.writeBytes("data".getBytes(StandardCharsets.ISO_8859_1));
        le32(o, n);
        for (int i = 0; i < n; i++) {
            // A linear envelope falling from 1 to 0; an amplitude of 90 around the unsigned
            // midpoint 128 keeps every sample within 38..218.
            double env = 1.0 - (double) i / n;
            o.write(128 + (int) Math.round(90 * env * Math.sin(2 * Math.PI * hz * i / 8000.0)));
        }
        return o.toByteArray();
    }

    /**
     * Little-endian 32-bit; write keeps the low 8 bits of each shifted value.
     */
    static void le32(ByteArrayOutputStream o, int v) {
        o.write(v); o.write(v >> 8); o.write(v >> 16); o.write(v >> 24);
    }
}
