import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job: the floor routine, easy: each pass lays digits on the floor; the matching digit key pressed as the
// gymnast is on a symbol scores up to 3 points, a symbol passed unpressed is a miss; 600 of 1000 qualifies.
public class CreditsScreenTest {
    private static int get(GameDriver game, BaseScreen event, String name) throws Exception {
        return ((Integer) game.field(event, CreditsScreen.class, name)).intValue();
    }

    @Test
    public void pressingEachDigitOnItsSymbolQualifies() throws Exception {
        final GameDriver game = new GameDriver();
        final BaseScreen event = game.singleEvent(9, 0, CreditsScreen.class);
        AnimatedSprite runner = (AnimatedSprite) game.field(event, CreditsScreen.class, "runner");
        int min = get(game, event, "trackMin"), max = get(game, event, "trackMax");

        // poll every 10 ms: the next pending symbol of this pass (digit 1..9 = key 48 + digit), pressed once she
        // is within 3 px of it (or just past it, still in reach, if this thread was late); passes end on their own
        long end = System.currentTimeMillis() + 80000;
        while (event.phase != 2) {
            assertTrue("the routine did not end", System.currentTimeMillis() < end);
            short[] slots = (short[]) game.field(event, CreditsScreen.class, "slots");
            int dir = get(game, event, "direction"), x = runner.posX;
            for (int i = 0; i < slots.length; i++) {
                // Slot i lies i / slots.length of the way along the track from where the pass
                // starts; with min 0, max 300 and 10 slots, slot 3 is at 90.
                int kind = slots[i], at = i * (max - min) / slots.length;
                // Distance still to run in the running direction; it is negative once the gymnast
                // is past the symbol.
                int ahead = ((dir == 1 ? min + at : max - at) - x) * dir;
                if (kind > 0 && ahead < 4) {
                    // Key codes for digits start at 48, so digit 5 is pressed as 53.
                    game.press(48 + kind);
                    // One press per poll, for the first pending symbol in reach only.
                    break;
                }
            }
            Thread.sleep(10);
        }
        assertTrue("not qualified with " + event.score, event.active);
        assertEquals("no symbol missed", 0, get(game, event, "hitCount"));
        game.assertResultRows();
        game.backToMenu(GameDriver.FIRE);
    }
}
