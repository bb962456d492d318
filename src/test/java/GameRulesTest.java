/*
 * Calls Game's static helpers directly and checks them against worked inputs: the sample offset
 * table, line and page lookup in char texts, number and time formatting, clamping and random
 * ranges, and records that go through a save and a load. Only the records test needs the MIDP
 * environment, for its record store.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// The rules in Game that the jobs rest on.
public class GameRulesTest {
    /**
     * Turns a NUL-terminated buffer into a String, stopping at the first NUL or at the end if
     * there is none.
     */
    private static String text(char[] buf) {
        int end = 0;
        while (end < buf.length && buf[end] != '\0')
            end++;
        return new String(buf, 0, end);
    }

    @Test
    public void sampleTableSizesBecomeOffsetsWithinEachPack() {
        // Calling any static method of Game makes the JVM initialize that class before the table
        // is read; the zero at 51 is where a second pack's offsets start again.
        Game.clamp(0, 0, 0);
        int[] off = SampleTable.sampleValues;
        assertEquals(995, off[1]);
        assertEquals(57913, off[50]);
        assertEquals(0, off[51]);
        assertEquals(435, off[52]);
        assertEquals(133768, off[241]);
    }

    @Test
    public void linesAndPages() {
        char[] t = "abNcdPefNghNi\0zz".toCharArray();
        assertEquals(3, Game.findLine(t, 0, 1));
        assertEquals(-1, Game.findLine(t, 0, 2));
        assertEquals(9, Game.findLine(t, 1, 1));
        assertEquals(-1, Game.findLine(t, 2, 0));
        assertEquals(3, Game.countLines(t, 1));
        assertEquals("a12b", new String(Game.replaceToken("a#1b".toCharArray(), "#1", "12")));
        char[] buf = new char[8];
        Game.appendText(buf, "abc".toCharArray());
        Game.appendText(buf, "defgh".toCharArray());
        assertEquals("abcdefgh", new String(buf));
    }

    @Test
    public void numbersAndTimes() {
        char[] buf = new char[10];
        // True puts a point before the last two digits and the fourth argument pads with zeros, so
        // 5 with width 2 gives 05.
        Game.formatNumber(buf, 1234, 0, 0, true);
        assertEquals("12.34", text(buf));
        Game.formatNumber(buf, 5, 0, 2, false);
        assertEquals("05", text(buf));
        Game.formatNumber(buf, -7, 0, 0, true);
        assertEquals("-0.07", text(buf));
        // 65430 ms is 1 min 5.43 s; the flags drop the minutes or the hundredths, and a five-char
        // buffer cuts 123.45 to 123.4.
        Game.formatTime(buf, 65430, 0, true, true, true);
        assertEquals("1:05.43", text(buf));
        Game.formatTime(buf, 9870, 0, false, true, true);
        assertEquals("09.87", text(buf));
        Game.formatTime(buf, 65430, 0, true, true, false);
        assertEquals("1:05", text(buf));
        char[] five = new char[5];
        Game.formatTime(five, 123450, 0, false, true, true);
        assertEquals("123.4", new String(five));
    }

    @Test
    public void clampTakesTheValueInEitherPlaceAndRandomStaysInRange() {
        // The third argument is the value and the first two are the bounds in either order: 150 in
        // 0..100 gives 100, -5 gives 0, and 3 stays 3 within 5..0.
        assertEquals(3, Game.clamp(5, 0, 3));
        assertEquals(100, Game.clamp(0, 100, 150));
        assertEquals(0, Game.clamp(0, 100, -5));
        assertEquals(7, Game.random(7, 0, true));
        // With true the result runs from the base up to base plus spread minus one; with false it
        // stays strictly within the spread on either side of the base.
        for (int i = 0; i < 200; i++) {
            int r = Game.random(10, 5, true);
            assertTrue(r >= 10 && r < 15);
            r = Game.random(10, 5, false);
            assertTrue(r > 5 && r < 15);
        }
    }

    @Test
    public void recordsKeepTheBetterResultAndSurviveASave() throws Exception {
        MidpEnv.init();
        Game.names = new char[][][] { new char[50][] };
        Game.texts = Game.names[0];
        Game.texts[38] = "alex".toCharArray();
        Game.initPrefs();
        assertEquals(0, Game.getRecord(-1, 0));
        // For event 0 a lower value beats the record, for event 1 a lower one does not.
        assertTrue(Game.recordMedal(0, 1, 11000));
        assertFalse(Game.recordMedal(0, 1, 11500));
        assertTrue(Game.recordMedal(0, 1, 10500));
        assertTrue(Game.recordMedal(1, 1, 650));
        assertFalse(Game.recordMedal(1, 1, 600));
        assertEquals("alex", new String(Game.playerName));
        Game.retry = true;
        Game.lives = 2;
        // Zeroing a record and the flags after the save shows that loadPrefs brings them back from
        // the in-memory store.
        Game.save();
        Game.eventRecords[0][1] = 0;
        Game.retry = false;
        Game.lives = 0;
        Game.loadPrefs();
        assertEquals(10500, Game.getRecord(0, 1));
        assertEquals(650, Game.getRecord(1, 1));
        assertTrue(Game.retry);
        assertEquals(2, Game.lives);
    }
}
