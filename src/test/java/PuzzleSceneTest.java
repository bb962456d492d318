import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job: clay shooting — keys 1..9 fire at the 3x3 sectors of the view; shooting at the sector of a
// flying clay breaks it, and 19 hits of 27 clays qualify on easy.
public class PuzzleSceneTest {
    @Test
    public void shootingAtTheClaysQualifies() throws Exception {
        final GameDriver game = new GameDriver();
        final BaseScreen event = game.singleEvent(2, 0, PuzzleScene.class);
        AnimatedSprite[] clays = (AnimatedSprite[]) game.field(event, PuzzleScene.class, "cards");
        int[] cols = (int[]) game.field(event, PuzzleScene.class, "columnEdges");
        int[] rows = (int[]) game.field(event, PuzzleScene.class, "rowEdges");
        int shots = 0;
        long end = System.currentTimeMillis() + 85000;
        while (event.phase != 2 && System.currentTimeMillis() < end) {
            int key = -1;
            // Only clays on screen while state is 2 with shots left are considered; the first clay
            // that fits decides the key.
            for (int i = 0; i < clays.length && key < 0 && event.state == 2 && event.remaining > 0; i++) {
                if (clays[i].seqIndex != 0 || !clays[i].enabled)
                    continue;
                // a flying clay well inside a sector (12 px from its edges): fire at that sector
                int x = clays[i].posX - event.scene.cameraX, y = clays[i].posY - event.scene.cameraY;
                for (int c = 0; c < 3; c++)
                    for (int r = 0; r < 3; r++)
                        if (x >= cols[c] + 12 && x <= cols[c + 1] - 12 && y >= rows[r] + 12 && y <= rows[r + 1] - 12)
                            key = 49 + c + 3 * r;
            }
            if (key < 0) {
                Thread.sleep(10);
                continue;
            }
            // The shot counts once remaining changes or the state leaves 2.
            final int left = event.remaining;
            game.press(key);
            GameDriver.waitFor("the shot", 3000, new GameDriver.Condition() {
                public boolean holds() {
                    return event.remaining != left || event.state != 2;
                }
            });
            shots++;
        }
        assertEquals(2, event.phase);
        game.assertResultRows();
        int hits = event.score;
        // the caption counts hits-clays; one shot a clay, so never more hits than shots
        assertEquals((hits / 10) + "" + (hits % 10) + "-27", new String(event.caption, 0, 5));
        assertTrue("hits " + hits + " of " + shots + " shots", hits >= 19 && hits <= shots && shots <= 27);
        assertTrue(event.active);
        game.backToMenu(GameDriver.FIRE);
        // Ends the game so the record store holds this run's state for later tests.
        game.exit();
    }

    // clays left to fly show only the frames of their sequences, however long they fly
    @Test
    public void claysLeftToFlyKeepToTheirFrames() throws Exception {
        final GameDriver game = new GameDriver();
        final BaseScreen event = game.singleEvent(2, 0, PuzzleScene.class);
        AnimatedSprite[] clays = (AnimatedSprite[]) game.field(event, PuzzleScene.class, "cards");
        // Checks every clay about every 5 ms for 9 s.
        for (long end = System.currentTimeMillis() + 9000; System.currentTimeMillis() < end; Thread.sleep(5))
            for (int i = 0; i < clays.length; i++) {
                int frame = clays[i].animIndex;
                // A negative index shows no frame and counts as known.
                boolean known = frame < 0;
                for (int s = 0; s < clays[i].frameIndices.length; s++)
                    for (int f = 0; f < clays[i].frameIndices[s].length; f++)
                        known |= clays[i].frameIndices[s][f] == frame;
                assertTrue("clay frame " + frame, known);
            }
        // Leaves through the pause menu: quit, then yes.
        game.pauseMenu(GameDriver.SOFT_LEFT, Game.texts[23]);
        game.choose(Game.texts[23], 3);
        game.choose(Game.texts[21], 0);
        game.backToMenu(GameDriver.FIRE);
        game.exit();
    }
}
