import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job: the start — splash, language picker, story pages, sound question, title and main menu.
public class StartTest {
    @Test
    public void firstStartAsksTheLanguageThenOpensTheMainMenu() throws Exception {
        GameDriver game = new GameDriver();
        game.startToMenu();
        assertEquals(0, Game.language);
        // The same array, checked by reference, not an equal copy.
        assertTrue(Game.texts == Game.names[0]);
        assertFalse(Game.soundOn);
        // each language names itself on line 6 of its main menu
        char[] german = Game.names[1][15];
        assertEquals("deutsch", new String(german, Game.findLine(german, 0, 6), 7));
    }
}
