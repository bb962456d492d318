/*
 * Plays archery through GameDriver's keys, reading the sight, the wind offsets and the target's
 * centre from the event's private fields, and steers the sight until each arrow would land within
 * 3 px of the middle before firing. The result screen must then show three rounds, the score as
 * the player's result text, and at least 140 of 180.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job: archery (single event, easy) — three rounds of six arrows, each aimed at the middle against the wind.
public class GameScreenTest {
    /**
     * Reads an int field declared by GameScreen from the running event.
     */
    private static int get(GameDriver game, BaseScreen event, String name) throws Exception {
        return ((Integer) game.field(event, GameScreen.class, name)).intValue();
    }

    @Test
    public void eighteenAimedArrowsQualify() throws Exception {
        final GameDriver game = new GameDriver();
        final BaseScreen event = game.singleEvent(7, 0, GameScreen.class);
        final AnimatedSprite sight = (AnimatedSprite) game.field(event, GameScreen.class, "cannon");
        long end = System.currentTimeMillis() + 80000;
        while (event.phase != 2 && System.currentTimeMillis() < end) {
            if (event.state != 2 || !sight.enabled) { // the archer draws again
                Thread.sleep(20);
                continue;
            }
            // where the arrow would land: the sight moved by the wind, against the target's middle
            int dx = sight.posX + get(game, event, "offsetX2") - get(game, event, "centerX");
            int dy = sight.posY - get(game, event, "offsetY2") - get(game, event, "centerY");
            // The axis that is further off is corrected first; each hold lasts 13 ms per pixel up
            // to 200 ms, so 10 px off gives 130 ms and 20 px or more gives 200 ms.
            if (Math.abs(dx) > 3 && Math.abs(dx) >= Math.abs(dy))
                game.hold(dx > 0 ? GameDriver.LEFT : GameDriver.RIGHT, Math.min(200, 13 * Math.abs(dx)));
            else if (Math.abs(dy) > 3)
                game.hold(dy > 0 ? GameDriver.UP : GameDriver.DOWN, Math.min(200, 13 * Math.abs(dy)));
            else {
                game.press(GameDriver.FIRE);
                // Waiting for the sight to disappear keeps the next pass from firing the same
                // arrow twice.
                GameDriver.waitFor("the shot", 3000, new GameDriver.Condition() {
                    public boolean holds() {
                        return !sight.enabled || event.phase == 2;
                    }
                });
            }
        }
        // The loop can also end on its 80 s limit, so this fails if the result screen never comes.
        GameDriver.waitFor("the result screen", 10000, new GameDriver.Condition() {
            public boolean holds() {
                return event.phase == 2;
            }
        });
        assertEquals(3, get(game, event, "roundsCompleted"));
        assertEquals(6, get(game, event, "hitCount"));
        game.assertResultRows();
        assertEquals(String.valueOf(event.score), new String(Game.playerResult).trim());
        assertTrue("qualified with " + event.score + " of 180", event.active && event.score >= 140);
        game.backToMenu(GameDriver.FIRE);
    }
}
