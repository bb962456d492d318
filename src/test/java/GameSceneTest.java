import static org.junit.Assert.assertTrue;

import org.junit.Test;

// Job: the steeplechase played with keys: 6 held runs at full speed, 2 jumps each obstacle just ahead.
public class GameSceneTest {
    @Test
    public void aFastRunThatJumpsTheObstaclesQualifies() throws Exception {
        final GameDriver game = new GameDriver();
        final BaseScreen event = game.singleEvent(8, 0, GameScene.class);
        AnimatedSprite player = (AnimatedSprite) game.field(event, GameScene.class, "player");
        AnimatedSprite[] obstacles = (AnimatedSprite[]) game.field(event, GameScene.class, "enemies");
        long end = System.currentTimeMillis() + 90000;
        // The finally below releases RIGHT even when an assertion fails, so the key is never left
        // down.
        game.display.keyPressed(GameDriver.RIGHT); // held for the whole race
        try {
            while (event.phase != 2) {
                assertTrue("the race did not end", System.currentTimeMillis() < end);
                int next = Integer.MAX_VALUE;
                for (int i = 0; i < obstacles.length; i++)
                    if (obstacles[i].enabled && obstacles[i].seqIndex <= 5 && obstacles[i].posX >= player.posX)
                        next = Math.min(next, obstacles[i].posX);
                if (player.seqFrame != 2 && next - player.posX < 50) // on the ground, an obstacle close ahead
                    game.press(GameDriver.UP);
                else
                    Thread.sleep(10);
            }
        } finally {
            game.display.keyReleased(GameDriver.RIGHT);
        }
        game.assertResultRows();
        // The score is the race time in milliseconds.
        assertTrue("time " + event.score, event.score > 0 && event.score < 90000);
        assertTrue(event.active); // qualified: within the 90 s limit
        game.backToMenu(GameDriver.FIRE);
    }
}
