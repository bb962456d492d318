import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job: the main menu — sound, language, help, about and exit.
public class MainMenuTest {
    @Test
    public void menuItemsDoTheirJobs() throws Exception {
        final GameDriver game = new GameDriver();
        game.startToMenu();

        game.choose(Game.texts[15], 2, new GameDriver.Condition() {
            public boolean holds() {
                return Game.soundOn;
            }
        });

        game.choose(Game.texts[15], 6);
        assertEquals(1, Game.language);
        assertTrue(Game.texts == Game.names[1]);

        // help: a topic's text scrolls, then back to the list of topics
        game.choose(Game.texts[15], 5);
        game.choose(Game.texts[16], 1);
        GameDriver.waitFor("the help text", 5000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.state() == 11;
            }
        });
        assertTrue(new String((char[]) game.field(game.canvas, GameMidletCanvas.class, "titleText")).startsWith(new String(Game.texts[62])));
        game.pressUntil(GameDriver.FIRE, "the topics", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.menu() == Game.texts[16];
            }
        });
        game.backToMenu(GameDriver.SOFT_LEFT);

        // about: the version stands where the x's were
        game.choose(Game.texts[15], 7);
        GameDriver.waitFor("the about text", 5000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.state() == 11;
            }
        });
        String about = new String((char[]) game.field(game.canvas, GameMidletCanvas.class, "titleText"));
        assertTrue(about, about.indexOf("1.0.0") >= 0 && about.indexOf("xxx") < 0);
        game.backToMenu(GameDriver.FIRE);

        // exit: "no" returns to the menu, "yes" ends the game
        game.choose(Game.texts[15], 8);
        game.choose(Game.texts[21], 1);
        game.choose(Game.texts[15], 8);
        game.choose(Game.texts[21], 0);
        GameDriver.waitFor("the end", 5000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.field(Game.resources, ResourceReader.class, "data") == null;
            }
        });
        assertNull(game.screen());
    }
}
