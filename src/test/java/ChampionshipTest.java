import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job: a new championship — level, athlete, events from the carousel, lives, points, medals, the end.
public class ChampionshipTest {
    private static void next(final GameDriver game, int right) throws Exception {
        final ItemCarousel events = game.carousel();
        for (int i = 0; i < right; i++)
            game.press(GameDriver.RIGHT);
        game.pressUntil(GameDriver.FIRE, "the event", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.screen() != events;
            }
        });
    }

    @Test
    public void eventsCostLivesAddPointsAndEndTheChampionship() throws Exception {
        final GameDriver game = new GameDriver();
        game.startToMenu();
        game.choose(Game.texts[15], 0);
        game.choose(Game.texts[24], 0);
        final ItemCarousel athletes = game.carousel();
        game.press(GameDriver.RIGHT);
        game.pressUntil(GameDriver.FIRE, "the athlete", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return athletes.blinkOn;
            }
        });

        // a failed 100 m costs a life and is marked failed
        next(game, 0);
        game.endEvent(game.startEvent(RaceStage.class), 12750, false);
        assertTrue(game.ceremony());
        game.carousel();
        assertEquals(1, Game.lastChoice);
        assertEquals(2, Game.lives);
        assertEquals(1, Game.disabled[0]);
        assertEquals(25500000 / 12750, Game.score);
        assertTrue(Game.retry);

        // a passed dive: marked passed, no life lost, the points with the bonus
        next(game, 0);
        game.endEvent(game.startEvent(GameScene2.class), 650, true);
        game.ceremony();
        game.carousel();
        assertEquals(0, Game.disabled[1]);
        assertEquals(2, Game.lives);
        assertEquals(2, Game.medals);
        assertEquals(2000 + 650 * 3 + 1000, Game.score);

        // three more failures use up the lives: the final screen and the best score of the level
        for (int i = 0; i < 3; i++) {
            next(game, 0);
            BaseScreen event = game.startEvent(BaseScreen.class);
            game.endEvent(event, 10000, false);
            game.ceremony();
        }
        GameDriver.waitFor("the final screen", 10000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.state() == 10;
            }
        });
        assertEquals(-1, Game.lives);
        assertEquals(Game.score, Game.bestScores[0]);
        assertEquals(5, Game.bestTimes[0]);
    }
}
