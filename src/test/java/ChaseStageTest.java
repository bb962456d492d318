import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job: the shot put, easy: three attempts (pump 5, release with 6), the best one must reach 12 m.
public class ChaseStageTest {
    @Test
    public void threeFullThrowsQualify() throws Exception {
        final GameDriver game = new GameDriver();
        final BaseScreen event = game.singleEvent(6, 0, ChaseStage.class);
        int attempts = 0;
        while (true) {
            // an attempt is live once the thrower steps and the gauge shows (state 1); or the event is over
            GameDriver.waitFor("an attempt or the result", 20000, new GameDriver.Condition() {
                public boolean holds() {
                    return event.phase == 2 || (event.state == 1 && event.gauge.visible);
                }
            });
            // Phase 2 is the result screen, which comes after the third attempt.
            if (event.phase == 2)
                break;
            attempts++;
            // Six pumps of the gauge before each release.
            for (int i = 0; i < 6; i++)
                game.press(GameDriver.FIRE);
            // The gauge hides at the release, so RIGHT is pressed only until then.
            game.pressUntil(GameDriver.RIGHT, "the release", new GameDriver.Condition() {
                public boolean holds() {
                    return !event.gauge.visible;
                }
            });
            // the shot flies until it lands (state 2..) before the next attempt can start
            GameDriver.waitFor("the landing", 10000, new GameDriver.Condition() {
                public boolean holds() {
                    return event.state != 1;
                }
            });
            // A state of 10 or more marks a foul.
            assertTrue("a thrown shot is no foul", event.state < 10);
        }
        assertEquals(3, attempts);
        assertTrue(event.active);
        // 1200 is the 12 m qualifying mark in hundredths of a metre.
        assertTrue("best " + event.score, event.score >= 1200);
        game.assertResultRows();
        game.backToMenu(GameDriver.FIRE);
    }
}
