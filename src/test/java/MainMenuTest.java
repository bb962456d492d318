/*
 * Drives the main menu through GameDriver: it turns the sound on, switches language, opens a help
 * topic and the about text, and declines and then confirms the exit. A second test works a
 * SoundPlayer directly to check that a sound stopped right after it started can be played again.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.media.Player;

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
        // From here on Game.texts[15] and the other lists are the second language's arrays, which
        // is why later choices still match them by identity.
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
        // The version comes from the MIDlet-Version that MidpEnv sets.
        assertTrue(about, about.indexOf("1.0.0") >= 0 && about.indexOf("xxx") < 0);
        game.backToMenu(GameDriver.FIRE);

        // exit: "no" returns to the menu, "yes" ends the game
        game.choose(Game.texts[15], 8);
        game.choose(Game.texts[21], 1);
        game.exit();
        assertNull(game.screen());
    }

    // a sound stopped before the player's thread wakes leaves the next sound playable
    @Test
    public void aSoundPlaysAfterOneStoppedAtOnce() throws Exception {
        MidpEnv.init();
        ResourceReader pack = new ResourceReader();
        pack.open("/bbfijo", 57913);
        final SoundPlayer sound = new SoundPlayer();
        sound.loadSound(pack.readBytes(23), 0, 0);
        Field players = SoundPlayer.class.getDeclaredField("players");
        players.setAccessible(true);
        final Player tune = ((Player[]) players.get(sound))[0];
        Thread.sleep(300);
        // Holding the SoundPlayer's lock across both calls keeps any other code that synchronizes
        // on the same object from running between the play and the stop.
        synchronized (sound) {
            sound.playSound(0);
            sound.stopSound();
        }
        Thread.sleep(300);
        sound.playSound(0);
        GameDriver.waitFor("the tune", 5000, new GameDriver.Condition() {
            public boolean holds() {
                return tune.getState() == Player.STARTED;
            }
        });
    }
}
