/*
 * Checks both kinds of pause through GameDriver: pauseApp on the MIDlet, which FIRE ends, and the
 * pause menu of a running archery event, where the sound is turned off, play resumes, and quitting
 * is first declined and then confirmed.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job: pausing — the pause menu of an event, and the pause of the MIDlet ("press 5").
public class PauseTest {
    @Test
    public void pauseMenuAndPauseApp() throws Exception {
        final GameDriver game = new GameDriver();
        game.startToMenu();
        game.choose(Game.texts[15], 2, new GameDriver.Condition() {
            public boolean holds() {
                return Game.soundOn;
            }
        });

        // pauseApp stops the music; 5 resumes the game and the music
        game.midlet.pauseApp();
        assertTrue(BaseCanvas.paused);
        assertTrue(BaseCanvas.resumeMusic);
        game.pressUntil(GameDriver.FIRE, "the end of the pause", new GameDriver.Condition() {
            public boolean holds() {
                return !BaseCanvas.paused;
            }
        });
        assertEquals(0, ((Integer) game.field(Game.sound, SoundPlayer.class, "currentIndex")).intValue());

        game.choose(Game.texts[15], 3);
        game.choose(Game.texts[18], 7);
        game.choose(Game.texts[17], 0);
        final BaseScreen event = game.startEvent(GameScreen.class);
        // The condition also checks inMenu, so the open list is known to be the event's pause
        // menu.
        game.pressUntil(GameDriver.SOFT_LEFT, "the pause menu", new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return event.inMenu && game.menu() == Game.texts[23];
            }
        });
        game.choose(Game.texts[23], 2, new GameDriver.Condition() {
            public boolean holds() {
                return !Game.soundOn;
            }
        });
        // Resume closes the menu and leaves the event still in play, not finished.
        game.choose(Game.texts[23], 0);
        assertFalse(event.inMenu);
        assertEquals(1, event.phase);
        assertFalse(event.finished);

        // quit to the menu, after a "no" and a "yes"
        game.pauseMenu(GameDriver.SOFT_RIGHT, Game.texts[23]);
        game.choose(Game.texts[23], 3);
        game.choose(Game.texts[21], 1);
        game.choose(Game.texts[23], 3);
        game.choose(Game.texts[21], 0);
        game.backToMenu(GameDriver.FIRE);
        // The event keeps the result that quitting gave it after the screen has changed.
        assertEquals(3, event.result);
    }
}
