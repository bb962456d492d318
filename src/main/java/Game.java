/*
 * Static state and helpers for a MIDP game. setCanvas derives the screen metrics, and the timing
 * functions measure frames. The text, font, image and panel loaders use the shared ResourceReader,
 * seeking to a resource number and then reading arrays, matrices and images in sequence. The
 * static initializer turns SampleTable's sizes into offsets before any resource is read. Palette
 * swaps patch a PNG's PLTE chunk and recompute its CRC before decoding. Championship progress,
 * records and settings are serialised field by field into record 1 of the "summer" record store.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

// The game's shared state and helpers: screen metrics, timing, resources, texts, fonts, drawing,
// maths, sound, panels and the saved championship. Every screen reaches it statically.
final class Game {
    // sub-pixel unit of sprite positions and of the camera (speeds are sub-units per ms)
    static int scale = 65536;
    static int tileScale = 65536;

    /**
     * Set by setCanvas from the canvas size: centerX and centerY are half of it, and headerY and
     * footerY lie 52 pixels above and below the centre.
     */
    static int screenWidth, screenHeight, centerX, centerY, headerY, footerY, panelX, panelY;
    static int margin, cameraDelay, maxWidth;
    static int stepDivisor = 32768;

    /**
     * One reader shared by every loader here; each load seeks to a resource number first, then
     * reads sequentially.
     */
    static ResourceReader resources = new ResourceReader();
    private static BaseCanvas canvas;
    private static Random rnd = new Random();
    private static long startTime, frameStart;

    /**
     * names[table][id] holds each table's texts as Latin-1 chars; texts points at the selected
     * table.
     */
    static char[][][] names;
    static char[][] texts;
    /**
     * -1 until a language is chosen or loaded; setLanguage treats a negative value as table 0.
     */
    static int language = -1;
    static int titleId = 5;
    static int hintLevel;

    static char[] arrowLeft = { '^' };
    static char[] arrowRight = { '~' };
    static char[] cursorLeft = { '>' };
    static char[] cursorRight = { '<' };

    private static Image[] fontImages;
    /**
     * Per font slot: fontChars holds the character codes, fontW the glyph widths, and fontX each
     * glyph's x offset in the image strip.
     */
    private static short[][] fontChars, fontX, fontW;
    private static int[] fontSpace;

    static byte[][] primaryPalettes, secondaryPalettes, floorPalettes, divePalettes, effectVariants, opponentPalettes;
    private static Image frameImage;
    private static short[][] frameRects;
    static Image lifeIcon, dimImage;
    static InfoPanel[] resultRows = new InfoPanel[6];
    /**
     * A CRC-32 lookup table, built on the first call to crc.
     */
    private static int[] crcTable;

    static SoundPlayer sound;
    static boolean soundOn = true;

    /**
     * The best result per event and difficulty; 0 means no result yet.
     */
    static int[][] eventRecords = new int[10][4];
    static int[] bestScores = new int[3];
    static short[] bestMedals = new short[3];
    static boolean retry;
    static int stageIndex, lives, score, medals, athlete;
    /**
     * selectStage and initPrefs reset disabled to -1 and indexMap to the identity order; both
     * arrays are saved with the championship.
     */
    static short[] disabled = new short[10];
    static short[] indexMap = new short[10];
    static char[] playerName, playerResult;
    private static RecordStore store;

    static {
        // sizes in SampleTable become offsets, restarting at 0 for each pack
        int[] v = SampleTable.sampleValues;
        // Converts sizes into offsets in place, with the same running sum PackBuilder uses: a zero
        // entry stays 0 and restarts the sum, so 0,10,20,0,5 become 0,10,30,0,5. This runs once,
        // at class initialisation, and from then on SampleTable.sampleValues holds offsets.
        for (int i = 1; i < v.length; i++)
            if (v[i] != 0)
                v[i] += v[i - 1];
    }

    // ---- screen and input ----

    static void setCanvas(BaseCanvas c) {
        canvas = c;
        screenWidth = c.getWidth();
        screenHeight = c.getHeight();
        centerX = screenWidth / 2;
        centerY = screenHeight / 2;
        headerY = centerY - 52;
        footerY = centerY + 52;
        panelX = 0;
        panelY = screenHeight;
        margin = screenWidth;
        cameraDelay = centerY;
        maxWidth = screenWidth;
        // A 2x2 black ARGB image with alpha 0x90; drawBackground tiles it over the screen to
        // darken it.
        dimImage = Image.createRGBImage(new int[] { 0x90000000, 0x90000000, 0x90000000, 0x90000000 }, 2, 2, true);
    }

    static void setDelay(int mask) {
        canvas.setMask(mask);
    }

    static boolean shouldExit() {
        return canvas.pollMask() != 0;
    }

    /**
     * Returns how far to shift left from the anchor point to reach the left edge: half the width
     * for HCENTER, the whole width for RIGHT, else 0. A 40-pixel text with HCENTER shifts by 20.
     */
    static int toScreenX(int size, int anchor) {
        return (anchor & Graphics.HCENTER) != 0 ? size / 2 : (anchor & Graphics.RIGHT) != 0 ? size : 0;
    }

    /**
     * The vertical counterpart; BASELINE is treated like BOTTOM.
     */
    static int toScreenY(int size, int anchor) {
        return (anchor & Graphics.VCENTER) != 0 ? size / 2 : (anchor & (Graphics.BOTTOM | Graphics.BASELINE)) != 0 ? size : 0;
    }

    // ---- time ----

    static void resetTimer() {
        // Resets both clocks together, so the first frameTime afterwards measures from the reset.
        startTime = frameStart = System.currentTimeMillis();
    }

    static int elapsed() {
        return (int) (System.currentTimeMillis() - startTime);
    }

    /**
     * Returns the milliseconds since the previous call (or since resetTimer) and restarts the
     * measurement, so each frame gets its own delta.
     */
    static int frameTime() {
        long now = System.currentTimeMillis();
        int d = (int) (now - frameStart);
        frameStart = now;
        return d;
    }

    /**
     * Non-positive durations return at once; an interrupt ends the sleep early without an error.
     */
    static void sleep(long ms) {
        if (ms <= 0)
            return;
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    static void refreshCache() {
        System.gc();
    }

    static void reset() {
        hintLevel = 0;
        refreshCache();
    }

    static void clearState() {
        refreshCache();
    }

    /**
     * Calling frameTime here discards the time spent preparing, so the first frame's delta does
     * not include it.
     */
    static void prepareScreen() {
        refreshCache();
        frameTime();
    }

    // a new phase starts with no key down: the key that ended the last one does not act again
    static void invalidate() {
        if (canvas != null)
            canvas.consumeKey(-1);
    }

    // ---- maths ----

    static int random(int base, int range, boolean nonNegative) {
        // nextInt() % range lies in -(range-1)..range-1, and nonNegative folds it to 0..range-1,
        // so random(0, 10, true) gives 0..9. A range of 0 or less returns base.
        if (range <= 0)
            return base;
        int r = rnd.nextInt() % range;
        return base + (nonNegative ? Math.abs(r) : r);
    }

    // the median of three, so that (value, min, max) and (min, max, value) both clamp
    static int clamp(int a, int b, int c) {
        // Example: clamp(15, 0, 10) and clamp(0, 10, 15) both give 10, and clamp(0, 10, 5) gives
        // 5.
        return Math.max(Math.min(a, b), Math.min(Math.max(a, b), c));
    }

    /**
     * Example: scale(200, 750) gives 150; the division truncates toward zero.
     */
    static int scale(int value, int permille) {
        return value * permille / 1000;
    }

    /**
     * The angle is in degrees and the product is truncated toward zero; scaledSin(100, 90) is 100.
     */
    static long scaledSin(long r, int deg) {
        return (long) (r * Math.sin(Math.toRadians(deg)));
    }

    static long scaledCos(long r, int deg) {
        return (long) (r * Math.cos(Math.toRadians(deg)));
    }

    /**
     * The squares are taken in double, so large deltas do not overflow int; the root is truncated.
     */
    static int distance(int dx, int dy) {
        return (int) Math.sqrt((double) dx * dx + (double) dy * dy);
    }

    /**
     * An in-place insertion sort; equal values keep their order.
     */
    static void sort(int[] a, boolean descending) {
        for (int i = 1; i < a.length; i++)
            for (int j = i; j > 0 && (descending ? a[j] > a[j - 1] : a[j] < a[j - 1]); j--) {
                int t = a[j];
                a[j] = a[j - 1];
                a[j - 1] = t;
            }
    }

    static int findIndex(int[] a, int v) {
        for (int i = 0; i < a.length; i++)
            if (a[i] == v)
                return i;
        return -1;
    }

    static void shuffle(short[] a, int swaps) {
        // Each swap picks two independent random indices, which may be equal.
        for (int n = 0; n < swaps; n++) {
            int i = random(0, a.length, true), j = random(0, a.length, true);
            short t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }

    static void shuffleSprites(AnimatedSprite[] a, int swaps) {
        // The same pairwise swapping as shuffle, for sprite arrays.
        for (int n = 0; n < swaps; n++) {
            int i = random(0, a.length, true), j = random(0, a.length, true);
            AnimatedSprite t = a[i];
            a[i] = a[j];
            a[j] = t;
        }
    }

    static void fill(char[] a, int v) {
        for (int i = 0; i < a.length; i++)
            a[i] = (char) v;
    }

    static void fillArray(int[] a, int v) {
        for (int i = 0; i < a.length; i++)
            a[i] = v;
    }

    static short readTable(short[] table, int index, int dflt) {
        // Returns dflt when the table is null or the index falls outside it.
        return (short) (table != null && index >= 0 && index < table.length ? table[index] : dflt);
    }

    // lifts a sprite by its frame height, so that its feet stand on the point it was placed at
    static int computeOffset(AnimatedSprite s) {
        return -s.frameH;
    }

    // ---- texts ----

    // reads the five language tables while "bbfijo" is open, then selects one
    static void setLanguage(int lang) {
        // The five tables are read only once, from resources 29 to 33, each as a matrix of
        // one-byte rows; later calls only switch texts.
        if (names == null) {
            names = new char[5][][];
            for (int l = 0; l < 5; l++) {
                resources.seek(29 + l);
                short[][] rows = resources.readShortMatrix(1);
                names[l] = new char[rows.length][];
                for (int i = 0; i < rows.length; i++) {
                    names[l][i] = new char[rows[i].length];
                    // The mask keeps only the low byte, so a value read as -23 becomes char 233.
                    for (int j = 0; j < rows[i].length; j++)
                        names[l][i][j] = (char) (rows[i][j] & 0xFF);
                }
            }
        }
        texts = names[lang < 0 ? 0 : lang];
    }

    static void switchLanguage(int lang) {
        // The index wraps at 5, so 5 selects table 0; the choice is saved at once.
        language = lang % 5;
        setLanguage(language);
        save();
    }

    static char[] loadText(int id) {
        return texts[id];
    }

    private static boolean endsLine(char[] t, int i) {
        // A line ends at the end of the array, at 'N' (next line), at 'P' (next page) or at a '\0'
        // terminator.
        return i >= t.length || t[i] == 'N' || t[i] == 'P' || t[i] == '\0';
    }

    // the index of a line of a page ('P' separates pages, 'N' lines), or -1
    static int findLine(char[] text, int page, int line) {
        int i = 0;
        for (; page > 0; i++) {
            if (i >= text.length || text[i] == '\0')
                return -1;
            if (text[i] == 'P')
                page--;
        }
        for (; line > 0; i++) {
            if (i >= text.length || text[i] == 'P' || text[i] == '\0')
                return -1;
            if (text[i] == 'N')
                line--;
        }
        return i < text.length && text[i] != '\0' ? i : -1;
    }

    static int countLines(char[] text, int page) {
        // Counts lines by probing findLine with increasing line numbers until it fails.
        int n = 0;
        while (findLine(text, page, n) >= 0)
            n++;
        return n;
    }

    static int findChar(char[] text, char c, int from) {
        for (int i = from; i < text.length; i++)
            if (text[i] == c)
                return i;
        return -1;
    }

    static char[] replaceToken(char[] text, String token, String value) {
        // Replaces only the first occurrence; the text comes back unchanged if the token is
        // absent.
        String s = new String(text);
        int i = s.indexOf(token);
        if (i >= 0)
            s = s.substring(0, i) + value + s.substring(i + token.length());
        return s.toCharArray();
    }

    static void appendText(char[] dst, char[] src) {
        // Appends src, up to its '\0', after the first '\0' of dst, and re-terminates when room
        // remains. A dst with no '\0' is left as it is, and characters that do not fit are
        // dropped.
        int i = findChar(dst, '\0', 0);
        for (int j = 0; i >= 0 && i < dst.length && j < src.length && src[j] != '\0'; j++)
            dst[i++] = src[j];
        if (i >= 0 && i < dst.length)
            dst[i] = '\0';
    }

    private static int put(char[] buf, int pos, char c) {
        // Writes only inside the buffer but always advances the position, so output past the end
        // is dropped rather than failing.
        if (pos < buf.length)
            buf[pos] = c;
        return pos + 1;
    }

    private static int putDigits(char[] buf, int pos, int value, int minDigits) {
        // Counts the digits, writes leading zeros up to minDigits, then writes each digit by
        // repeated division: value 7 with minDigits 3 gives "007".
        int digits = 1;
        for (int v = value; v >= 10; v /= 10)
            digits++;
        for (int i = digits; i < minDigits; i++)
            pos = put(buf, pos, '0');
        for (int p = digits - 1; p >= 0; p--) {
            int d = value;
            for (int k = 0; k < p; k++)
                d /= 10;
            pos = put(buf, pos, (char) ('0' + d % 10));
        }
        return pos;
    }

    // writes value at pos, zero-padded to minDigits; decimal shows hundredths as "i.ff"
    static void formatNumber(char[] buf, int value, int pos, int minDigits, boolean decimal) {
        // Example: value -1234 with decimal and minDigits 1 gives "-12.34", and value 5 gives
        // "0.05"; the result is '\0'-terminated.
        if (value < 0) {
            pos = put(buf, pos, '-');
            value = -value;
        }
        if (decimal) {
            pos = putDigits(buf, pos, value / 100, minDigits);
            pos = put(buf, pos, '.');
            pos = putDigits(buf, pos, value % 100, 2);
        } else {
            pos = putDigits(buf, pos, value, minDigits);
        }
        put(buf, pos, '\0');
    }

    // "m:ss.hh" with minutes, "ss.hh" without; hundredths optional
    static void formatTime(char[] buf, int ms, int pos, boolean minutes, boolean seconds, boolean hundredths) {
        // Example: 75340 ms gives "1:15.34" with minutes, and "75.34" without, since the seconds
        // are then not reduced modulo 60.
        int s = ms / 1000;
        if (minutes) {
            pos = putDigits(buf, pos, s / 60, 1);
            pos = put(buf, pos, ':');
            s %= 60;
        }
        if (seconds)
            pos = putDigits(buf, pos, s, 2);
        if (hundredths) {
            pos = put(buf, pos, '.');
            pos = putDigits(buf, pos, ms % 1000 / 10, 2);
        }
        put(buf, pos, '\0');
    }

    static char[] formatRecord(int value) {
        // Twelve chars hold any int's digits, a sign and the terminator.
        char[] buf = new char[12];
        formatNumber(buf, value, 0, 0, false);
        return buf;
    }

    // ---- bitmap fonts: an image strip, the space advance, the character codes and the glyph widths ----

    static void initFonts(int n) {
        // Must run before loadFont, which writes into these per-slot arrays.
        fontImages = new Image[n];
        fontChars = new short[n][];
        fontX = new short[n][];
        fontW = new short[n][];
        fontSpace = new int[n];
    }

    // reads a font into a slot; a resource id of 0 or less only empties the slot
    static void loadFont(int res, int slot) {
        fontImages[slot] = null;
        if (res <= 0)
            return;
        fontImages[slot] = resources.readImage(res);
        // After the image, the reader continues with the three arrays PackBuilder's font item
        // writes: the space advance, the character codes and the glyph widths.
        fontSpace[slot] = resources.readShortArray(1)[0];
        fontChars[slot] = resources.readShortArray(2);
        fontW[slot] = resources.readShortArray(1);
        // The x offsets are running sums of the widths: widths 6, 4, 5 give offsets 0, 6, 10.
        fontX[slot] = new short[fontW[slot].length];
        for (int i = 1; i < fontW[slot].length; i++)
            fontX[slot][i] = (short) (fontX[slot][i - 1] + fontW[slot][i - 1]);
    }

    private static int glyph(int font, char c) {
        // Returns the glyph index of c in the font, retrying an uppercase letter as its lowercase
        // form; -1 means the font lacks it.
        short[] chars = fontChars[font];
        for (int i = 0; i < chars.length; i++)
            if (chars[i] == c)
                return i;
        return c >= 'A' && c <= 'Z' ? glyph(font, (char) (c + 32)) : -1;
    }

    private static int advance(int font, int g, int fixed) {
        // A positive fixed overrides every advance. Otherwise a glyph advances by its width plus
        // 1, and a missing character by the font's space advance.
        if (fixed > 0)
            return fixed;
        return g < 0 ? fontSpace[font] : fontW[font][g] + 1;
    }

    static int textWidth(char[] text, int font, int start, int len, int fixed, int dy) {
        if (text == null || fontImages[font] == null)
            return 0;
        int w = 0;
        // Measurement stops at the first line or page break.
        for (int i = start; i < start + len && !endsLine(text, i); i++)
            w += advance(font, glyph(font, text[i]), fixed);
        return w;
    }

    // draws one line from start up to a line or page break, '\0' or maxChars; returns where it stopped
    static int drawTextRange(int font, Graphics g, char[] text, int start, int p5, int maxChars, int x, int y,
            int anchor, int fixed, int dy) {
        if (text == null || fontImages[font] == null)
            return start;
        // The line ends at a break, at a '\0', or after maxChars characters. Its measured width
        // and the image height, shifted down by dy, set the top-left start point for the anchor.
        int end = start;
        while (end < start + maxChars && !endsLine(text, end))
            end++;
        Image img = fontImages[font];
        x -= toScreenX(textWidth(text, font, start, end - start, fixed, dy), anchor);
        y -= toScreenY(img.getHeight(), anchor) - dy;
        for (int i = start; i < end; i++) {
            int gl = glyph(font, text[i]);
            // Characters the font lacks draw nothing but still advance, like a space.
            if (gl >= 0)
                g.drawRegion(img, fontX[font][gl], 0, fontW[font][gl], img.getHeight(), 0, x, y, 20);
            x += advance(font, gl, fixed);
        }
        return end;
    }

    static void drawText(int font, Graphics g, char[] text, int x, int y, int anchor, int fixed, int dy) {
        // Only the first line is drawn, since drawTextRange stops at the first 'N' or 'P'.
        if (text != null)
            drawTextRange(font, g, text, 0, 0, text.length, x, y, anchor, fixed, dy);
    }

    // draws the lines of one page from start, as a block anchored at x,y, clipped to clipTop..clipTop+clipH
    // (a panel of no height does not clip)
    static void drawWrapped(Graphics g, char[] text, int start, int clipTop, int clipH, int x, int y, int anchor,
            int font, int lineH, int fixed) {
        if (text == null || start < 0)
            return;
        // Lines are counted from start up to the page break, so the whole block can be positioned
        // by its anchor.
        int lines = 1;
        for (int i = start; i < text.length && text[i] != 'P' && text[i] != '\0'; i++)
            if (text[i] == 'N')
                lines++;
        y -= toScreenY(lines * lineH, anchor);
        if (clipH <= 0) {
            clipTop = 0;
            clipH = screenHeight;
        }
        g.setClip(0, clipTop, screenWidth, clipH);
        for (int i = start; lines-- > 0; y += lineH) {
            // The horizontal anchor bits are kept and TOP is forced, since the block's vertical
            // offset is already applied; the + 1 skips the break character that ended the line.
            i = drawTextRange(font, g, text, i, i, 1000, x, y, (anchor & 13) | 16, fixed, 0) + 1;
            g.setClip(0, clipTop, screenWidth, clipH);
        }
        resetClip(g);
    }

    // ---- drawing ----

    static void resetClip(Graphics g) {
        g.setClip(0, 0, screenWidth, screenHeight);
    }

    static void setClip(Graphics g, int x, int y, int w, int h) {
        g.setClip(x, y, w, h);
    }

    // tiles a region of an image over a rectangle
    static void drawRegion(Graphics g, Image img, int x, int y, int w, int h, int sx, int sy, int sw, int sh) {
        // Nothing is drawn for an empty source or target. The region repeats from the top-left
        // corner and the clip cuts the last row and column of tiles. Afterwards the clip is reset
        // to the full screen, replacing any clip set before.
        if (sw <= 0 || sh <= 0 || w <= 0 || h <= 0)
            return;
        g.setClip(x, y, w, h);
        for (int ty = y; ty < y + h; ty += sh)
            for (int tx = x; tx < x + w; tx += sw)
                g.drawRegion(img, sx, sy, sw, sh, 0, tx, ty, 20);
        resetClip(g);
    }

    static void drawImage(Graphics g, Image img, int x, int y, int w, int h) {
        // Tiles the whole image over the rectangle, so a small image such as dimImage covers the
        // screen.
        drawRegion(g, img, x, y, w, h, 0, 0, img.getWidth(), img.getHeight());
    }

    static void drawBackground(Graphics g, Image img, int percent, int x, int y, int w, int h) {
        drawImage(g, img, x, y, w, h);
        g.setColor(0);
    }

    // mode 0 darkens the scene behind the intro and result panels; screens with their own backdrop pass 1
    static void drawBackground(Graphics g, int mode) {
        if (mode == 0)
            drawImage(g, dimImage, 0, 0, screenWidth, screenHeight);
    }

    // MIDP 2.0 has no global alpha: translucency comes from the images themselves
    static void setAlpha(Graphics g, int alpha) {
    }

    // replaces palette entries (quadruples i,r,g,b) of a PNG and decodes it
    static Image decodeImage(byte[] png, byte[] palette) {
        // Walks the chunks from after the 8-byte signature, each taking its length plus 12 bytes,
        // until PLTE is found, and patches the given array in place. An entry that would fall
        // outside PLTE is skipped; quadruple 3, r, g, b writes bytes 9..11 of the chunk data.
        if (palette != null) {
            int p = 8;
            while (p + 8 < png.length) {
                int len = ((png[p] & 255) << 24) | ((png[p + 1] & 255) << 16) | ((png[p + 2] & 255) << 8) | (png[p + 3] & 255);
                if (png[p + 4] == 'P' && png[p + 5] == 'L' && png[p + 6] == 'T' && png[p + 7] == 'E') {
                    for (int q = 0; q + 3 < palette.length; q += 4) {
                        int e = (palette[q] & 255) * 3;
                        if (e + 2 < len) {
                            png[p + 8 + e] = palette[q + 1];
                            png[p + 9 + e] = palette[q + 2];
                            png[p + 10 + e] = palette[q + 3];
                        }
                    }
                    // The chunk CRC covers its type and data, so it is recomputed after the patch.
                    int crc = crc(png, p + 4, len + 4);
                    for (int k = 0; k < 4; k++)
                        png[p + 8 + len + k] = (byte) (crc >>> (24 - 8 * k));
                    break;
                }
                p += len + 12;
            }
        }
        return Image.createImage(png, 0, png.length);
    }

    private static int crc(byte[] b, int off, int len) {
        // CRC-32 with the reflected polynomial 0xEDB88320, the one PNG uses; the table is built on
        // first use.
        if (crcTable == null) {
            crcTable = new int[256];
            for (int n = 0; n < 256; n++) {
                int c = n;
                for (int k = 0; k < 8; k++)
                    c = (c & 1) != 0 ? 0xEDB88320 ^ (c >>> 1) : c >>> 1;
                crcTable[n] = c;
            }
        }
        int c = -1;
        for (int i = off; i < off + len; i++)
            c = crcTable[(c ^ b[i]) & 255] ^ (c >>> 8);
        return ~c;
    }

    // ---- panels ----

    static InfoPanel createPanel() {
        // Uses the frame image and rectangles read by loadShared, which must have run first.
        return new InfoPanel(frameImage, frameRects);
    }

    // a bar in the bottom bar, between its two separators
    static Gauge createGauge() {
        // Reads resource 53's image and then the matrix that follows it. The gauge is centred
        // horizontally, with its middle 7 pixels above the bottom of the screen.
        Image bar = resources.readImage(53);
        Gauge gauge = new Gauge(bar, resources.readShortMatrix(2));
        gauge.setWorldPosition((screenWidth - gauge.width) / 2, screenHeight - 7 - gauge.height / 2);
        return gauge;
    }

    // ---- sound, and the start-up data of "bbfijo" ----

    // creates the player and reads what stays in memory: palettes, the panel frame and the life icon
    static void loadShared(ResourceReader r) {
        // Six byte matrices are read in sequence from resource 2, then the frame rectangles from
        // resource 34, so this order must match the pack layout. The six result rows are created
        // last because createPanel needs the frame.
        sound = new SoundPlayer();
        r.seek(2);
        primaryPalettes = r.readByteMatrix(1);
        secondaryPalettes = r.readByteMatrix(1);
        floorPalettes = r.readByteMatrix(1);
        divePalettes = r.readByteMatrix(1);
        effectVariants = r.readByteMatrix(1);
        opponentPalettes = r.readByteMatrix(1);
        r.seek(34);
        frameRects = r.readShortMatrix(2);
        frameImage = r.readImage(35);
        lifeIcon = r.readImage(40);
        for (int i = 0; i < 6; i++) {
            resultRows[i] = createPanel();
            resultRows[i].setColumns(null, new short[] { 0, 0, 3, 0, 4 }, new short[] { 0, 140, 430, 920, 1000 },
                    new short[] { 6, 6, 3, 10, 10 });
        }
    }

    static void setSound(boolean on) {
        // Turning sound off also stops whatever is playing; the setting is saved at once.
        soundOn = on;
        if (!on)
            stopMusic();
        save();
    }

    static void playMusic(int slot) {
        // Nothing plays while sound is off, or before loadShared has created the player.
        if (soundOn && sound != null)
            sound.playSound(slot);
    }

    static boolean stopMusic() {
        return sound != null && sound.stopSound();
    }

    static void playSound(int slot) {
        playMusic(slot);
    }

    static void playClick() {
        // Slot 2 plays through the same path as music, so soundOn applies to it too.
        playSound(2);
    }

    // ---- championship, records and saving ----

    static void selectStage(int level) {
        // Starts a stage: title text 25 + level, three lives, zero score and medals, and the event
        // tables reset.
        stageIndex = level;
        titleId = 25 + level;
        lives = 3;
        score = 0;
        medals = 0;
        for (int i = 0; i < 10; i++) {
            disabled[i] = -1;
            indexMap[i] = (short) i;
        }
    }

    static int getRecord(int level, int difficulty) {
        // A negative level reads as having no record.
        return level < 0 ? 0 : eventRecords[level][difficulty];
    }

    // keeps a better result of an event; the times of events 0, 4 and 8 are better when lower
    static boolean recordMedal(int level, int difficulty, int value) {
        // Zero or negative values never count, and an equal value does not replace the stored one.
        // Example: for event 0 with 1200 stored, 1150 is kept and 1200 is not; for event 1 with 50
        // stored, 51 is kept.
        int old = eventRecords[level][difficulty];
        boolean lower = level == 0 || level == 4 || level == 8;
        if (value <= 0 || old != 0 && (lower ? value >= old : value <= old))
            return false;
        eventRecords[level][difficulty] = value;
        // The record holder's name is the athlete's text, number 38 + athlete.
        playerName = texts[38 + athlete];
        return true;
    }

    static void initPrefs() {
        // Sets the default event tables before loadPrefs may replace them. The store is created if
        // missing, and a failure to open it is ignored.
        for (int i = 0; i < 10; i++) {
            disabled[i] = -1;
            indexMap[i] = (short) i;
        }
        try {
            store = RecordStore.openRecordStore("summer", true);
        } catch (Exception e) {
        }
    }

    static void loadPrefs() {
        // Fields are read in exactly the order save writes them, so the two methods must change
        // together. Any exception stops reading and leaves the fields not yet read at their
        // current values; a stored language of -1 keeps the current one.
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            int lang = in.readInt();
            if (lang >= 0)
                language = lang;
            soundOn = in.readBoolean();
            for (int i = 0; i < 10; i++)
                for (int j = 0; j < 4; j++)
                    eventRecords[i][j] = in.readInt();
            for (int i = 0; i < 3; i++) {
                bestScores[i] = in.readInt();
                bestMedals[i] = in.readShort();
            }
            retry = in.readBoolean();
            stageIndex = in.readInt();
            lives = in.readInt();
            score = in.readInt();
            medals = in.readInt();
            athlete = in.readInt();
            titleId = in.readInt();
            for (int i = 0; i < 10; i++) {
                disabled[i] = in.readShort();
                indexMap[i] = in.readShort();
            }
        } catch (Exception e) {
        }
    }

    static void save() {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeInt(language);
            out.writeBoolean(soundOn);
            for (int i = 0; i < 10; i++)
                for (int j = 0; j < 4; j++)
                    out.writeInt(eventRecords[i][j]);
            for (int i = 0; i < 3; i++) {
                out.writeInt(bestScores[i]);
                out.writeShort(bestMedals[i]);
            }
            out.writeBoolean(retry);
            out.writeInt(stageIndex);
            out.writeInt(lives);
            out.writeInt(score);
            out.writeInt(medals);
            out.writeInt(athlete);
            out.writeInt(titleId);
            for (int i = 0; i < 10; i++) {
                out.writeShort(disabled[i]);
                out.writeShort(indexMap[i]);
            }
            byte[] data = bytes.toByteArray();
            // On an empty store, addRecord creates the first record, which has id 1 in a new
            // store; later saves overwrite it with setRecord(1).
            if (store.getNumRecords() == 0)
                store.addRecord(data, 0, data.length);
            else
                store.setRecord(1, data, 0, data.length);
        } catch (Exception e) {
        }
    }
}
