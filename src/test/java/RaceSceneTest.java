import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job: the long jump played with keys: a quick run-up, a held angle, three attempts, the best counts.
public class RaceSceneTest {
    @Test
    public void aQuickRunUpAndAHeldAngleQualify() throws Exception {
        final GameDriver game = new GameDriver();
        // Drives event 5 from its intro; the long-jump record in SingleEventTest is read back with
        // the same number.
        final BaseScreen event = game.singleEvent(5, 0, RaceScene.class);
        final Gauge dial = (Gauge) game.field(event, RaceScene.class, "trackState");
        GameDriver.Condition runUpOrEnd = new GameDriver.Condition() {
            public boolean holds() {
                // Phase 2 is checked too, so the wait also ends once the three attempts are over.
                return event.gauge.visible || event.phase == 2;
            }
        };
        int best = 0;
        while (true) {
            GameDriver.waitFor("a run-up or the result screen", 20000, runUpOrEnd);
            if (event.phase == 2)
                break;
            // run up: tap 4 and 6 in turn until the bar stops and the angle dial shows
            for (int taps = 0; !dial.visible; taps++) {
                // Caps the run-up at 200 taps, so a dial that never shows fails the test instead
                // of hanging it.
                assertTrue("the dial never showed", taps < 200);
                game.press(taps % 2 == 0 ? GameDriver.LEFT : GameDriver.RIGHT);
            }
            // The angle comes from how long UP is held; 400 ms is the hold used here.
            game.hold(GameDriver.UP, 400);
            GameDriver.waitFor("the end of the attempt", 20000, new GameDriver.Condition() {
                public boolean holds() {
                    return event.state == 20;
                }
            });
            // Both values are read only once state 20 is reached, so they belong to the attempt
            // that just ended.
            int takeOff = ((Integer) game.field(event, RaceScene.class, "lastSpeed")).intValue();
            int jump = ((Integer) game.field(event, RaceScene.class, "speedBoost")).intValue();
            if (takeOff <= 515 && jump > 300) // past the board or under 3 m: a foul, no distance
                best = Math.max(best, jump);
        }
        game.assertResultRows();
        // Only jumps that passed the foul check count, so three fouls would leave an expected
        // score of 0.
        assertEquals(best, event.score);
        // With the score in centimetres (300 is 3 m), 600 means at least 6 m.
        assertTrue("best " + event.score, event.score >= 600);
        assertTrue(event.active);
        game.backToMenu(GameDriver.FIRE);
    }
}
