import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job: the 100 m — after "go!" 2 leaves the blocks, 4/6 tapped fast pump the speed; the race ends with all six past the line.
public class RaceStageTest {
    @Test
    public void hundredMetresQualifiesWithFastTapping() throws Exception {
        final GameDriver game = new GameDriver();
        final BaseScreen event = game.singleEvent(0, 0, RaceStage.class);

        // "ready", "set", "go!": the player can leave the blocks after 7.5 s of play
        GameDriver.waitFor("go!", 15000, new GameDriver.Condition() {
            public boolean holds() {
                // Checking elapsed time rather than a key press keeps the test from leaving the
                // blocks before "go!".
                return event.elapsed > 7500;
            }
        });
        final int lane = ((Integer) game.field(event, RaceStage.class, "playerLane")).intValue();
        final AnimatedSprite[] runners = (AnimatedSprite[]) game.field(event, RaceStage.class, "rivalRunners");
        game.pressUntil(GameDriver.UP, "the start", new GameDriver.Condition() {
            public boolean holds() {
                // The player's own runner sits in rivalRunners at index playerLane.
                return runners[lane].enabled;
            }
        });

        // tap 4 and 6 in turn until the race ends (all six runners past the line)
        long end = System.currentTimeMillis() + 40000;
        for (int i = 0; event.phase != 2; i++) {
            assertTrue("the race did not end", System.currentTimeMillis() < end);
            game.press(i % 2 == 0 ? GameDriver.LEFT : GameDriver.RIGHT);
        }
        assertTrue("not qualified in " + event.score + " ms", event.active);
        // The score is the race time in ms, so a pass lies between 1 ms and 12 s.
        assertTrue(event.score > 0 && event.score <= 12000);
        game.assertResultRows();

        game.backToMenu(GameDriver.FIRE);
    }
}
