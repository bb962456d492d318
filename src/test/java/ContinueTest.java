import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job: leaving a championship for the menu and continuing it, also after a new start of the game.
public class ContinueTest {
    private static void continueToCarousel(final GameDriver game) throws Exception {
        game.choose(Game.texts[15], 1);
        ItemCarousel events = game.carousel();
        // The carousel must hold the very array in Game.disabled; equal contents are not enough.
        assertTrue(events.disabledFlags == Game.disabled);
        assertEquals(1, Game.disabled[0]);
    }

    @Test
    public void continueResumesAtTheCarousel() throws Exception {
        final GameDriver game = new GameDriver();
        game.newChampionship(1, 0);
        game.chooseEvent();
        game.endEvent(game.startEvent(RaceStage.class), 13000, false);
        game.ceremony();

        // the pause menu of the carousel: main menu, yes
        game.carousel();
        game.pauseMenu(GameDriver.SOFT_RIGHT, Game.texts[22]);
        game.choose(Game.texts[22], 2);
        game.choose(Game.texts[21], 0);
        game.backToMenu(GameDriver.FIRE);
        continueToCarousel(game);

        // leave, exit the game, and start it again: the championship comes from the RecordStore
        game.pauseMenu(GameDriver.SOFT_LEFT, Game.texts[22]);
        game.choose(Game.texts[22], 3);
        game.choose(Game.texts[21], 0);
        GameDriver.waitFor("the end", 10000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                // Null data in the resource reader marks the game as exited.
                return game.field(Game.resources, ResourceReader.class, "data") == null;
            }
        });
        // Wipe both values so that only a reload from the RecordStore can bring back retry and
        // disabled[0] == 1.
        Game.retry = false;
        Game.disabled[0] = -1;
        GameDriver again = new GameDriver();
        again.startToMenu();
        assertTrue(Game.retry);
        continueToCarousel(again);
    }
}
