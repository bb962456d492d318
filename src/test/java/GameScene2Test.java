import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job: the dive (single event, level 1, easy): four dives, the best judges' average counts, 60.0 qualifies.
public class GameScene2Test {
    private static void tap(GameDriver game, int key) throws Exception {
        game.display.keyPressed(key);
        // 20 ms taps are shorter than GameDriver.press, so several fit within one animation step.
        Thread.sleep(20);
        game.display.keyReleased(key);
        Thread.sleep(20);
    }

    @Test
    public void takeOffAtTheSweetSpotTuckAndOpenInTimeQualifies() throws Exception {
        final GameDriver game = new GameDriver();
        final GameScene2 dive = (GameScene2) game.singleEvent(1, 0, GameScene2.class);
        AnimatedSprite hero = (AnimatedSprite) game.field(dive, GameScene2.class, "hero");
        // The entry height is floorY minus 27; takeOffs counts the dives made.
        int entryY = (Integer) game.field(dive, GameScene2.class, "floorY") - 27, takeOffs = 0;
        long end = System.currentTimeMillis() + 75000;
        while (dive.phase != 2) {
            assertTrue("the event ends", System.currentTimeMillis() < end);
            Thread.sleep(2);
            // on the board: take off (4) as the bounce reaches step 4, its sweet spot
            if (dive.state != 0 || hero.seqIndex >= 4 || hero.frameIndex != 3)
                continue;
            // Waits for step 3 to end before tapping, so the take-off falls on step 4.
            while (hero.frameIndex == 3)
                Thread.sleep(2);
            tap(game, GameDriver.LEFT);
            // Waits up to 300 ms for the dive sequence; if it has not started, the next bounce is
            // tried.
            for (int t = 0; t < 100 && hero.seqIndex < 4; t++)
                Thread.sleep(3);
            if (hero.seqIndex < 4)
                continue;
            takeOffs++;
            // tuck (6) at once, then open (4) at the start of the tuck step that lets the diver enter the water
            // at straight step 3 (x: straight steps left until the entry, from the fall: speed, gravity, height)
            while (dive.state == 0 && hero.seqIndex == 4)
                tap(game, GameDriver.RIGHT);
            // The length of one step in the same units as x: variant 0 gives 768000/900 = 853,
            // variant 1 gives 768.
            int step = 768000 / (900 + 100 * (Integer) game.field(dive, GameScene2.class, "variant")), last = -1;
            while (dive.state == 0 && hero.seqIndex == 6) {
                int k = hero.frameIndex;
                double a = dive.originX / 131072.0, b = dive.speed / 262144.0;
                // Solves b·t² + a·t = height left for t, adds 40, and converts the result to
                // steps.
                double x = ((Math.sqrt(a * a + 4 * b * Math.max(0, entryY - hero.posY)) - a) / (2 * b) + 40) / step;
                // Taps once per new frame, from tuck frame 2 on. It skips x near a whole number so
                // rounding cannot put the entry one step off.
                if (k != last && a > 0 && k >= 2 && k + (int) x == 3 && x % 1 > 0.12 && x % 1 < 0.88)
                    tap(game, GameDriver.LEFT);
                last = k;
                Thread.sleep(2);
            }
        }
        assertEquals(4, takeOffs);
        game.assertResultRows();
        assertTrue("qualified with " + dive.score, dive.active && dive.score >= 600 && dive.score <= 1000);
        game.backToMenu(GameDriver.FIRE);
    }
}
