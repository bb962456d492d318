import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job: a new championship — level, athlete, events from the carousel, lives, points, medals, the end.
public class ChampionshipTest {
    @Test
    public void eventsCostLivesAddPointsAndEndTheChampionship() throws Exception {
        final GameDriver game = new GameDriver();
        // Level 0, whose best score lands in slot 0 of the best tables, and athlete 1.
        game.newChampionship(0, 1);

        // a failed 100 m costs a life and is marked failed
        game.chooseEvent();
        game.endEvent(game.startEvent(RaceStage.class), 12750, false);
        assertTrue(game.ceremony());
        game.carousel();
        assertEquals(1, Game.athlete);
        assertEquals(2, Game.lives);
        assertEquals(1, Game.disabled[0]);
        // The 100 m scores 25500000 divided by the time: 12750 gives 2000 points.
        assertEquals(25500000 / 12750, Game.score);
        assertTrue(Game.retry);

        // a passed dive: marked passed, no life lost, the points with the bonus
        game.chooseEvent();
        game.endEvent(game.startEvent(GameScene2.class), 650, true);
        game.ceremony();
        game.carousel();
        assertEquals(0, Game.disabled[1]);
        assertEquals(2, Game.lives);
        assertEquals(2, Game.medals);
        // 2000 from the 100 m, plus 650 * 3 = 1950 for the dive, plus the 1000 bonus, gives 4950.
        assertEquals(2000 + 650 * 3 + 1000, Game.score);

        // three more failures use up the lives: the final screen and the best score of the level
        for (int i = 0; i < 3; i++) {
            game.chooseEvent();
            BaseScreen event = game.startEvent(BaseScreen.class);
            game.endEvent(event, 10000, false);
            game.ceremony();
        }
        GameDriver.waitFor("the final screen", 10000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.state() == 10;
            }
        });
        // Two lives and three more failures leave -1, past the last life.
        assertEquals(-1, Game.lives);
        assertEquals(Game.score, Game.bestScores[0]);
        assertEquals(5, Game.bestMedals[0]);
    }
}
