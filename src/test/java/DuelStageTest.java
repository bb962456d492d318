import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

// Job: the duel (single event, easy) — lunging with 2 whenever the opponent steps in wins 15 touches to fewer.
public class DuelStageTest {
    @Test
    public void lungingAtTheOpponentWinsTheDuel() throws Exception {
        final GameDriver game = new GameDriver();
        final BaseScreen event = game.singleEvent(3, 0, DuelStage.class);
        AnimatedSprite player = (AnimatedSprite) game.field(event, DuelStage.class, "playerA");
        AnimatedSprite opponent = (AnimatedSprite) game.field(event, DuelStage.class, "playerB");

        // the opponent waits out of reach; 2 lunges as soon as it comes in. The event ends itself
        // after 15 touches with a lead and its 3 s win animation.
        long end = System.currentTimeMillis() + 70000;
        while (event.phase != 2) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out waiting for the result screen");
            // The opponent counts as in reach below a 78 px gap.
            if (opponent.posX - player.posX < 78)
                game.press(GameDriver.UP);
            else
                Thread.sleep(20);
        }

        int touches = ((Integer) game.field(event, DuelStage.class, "scoreLeft")).intValue();
        int against = ((Integer) game.field(event, DuelStage.class, "scoreRight")).intValue();
        assertTrue(event.active);
        game.assertResultRows();
        assertEquals(15, touches);
        assertTrue("touches against: " + against, against < 15);
        // The caption leads with the winner's 15 touches.
        assertEquals("15-", new String(event.caption, 0, 3));

        game.backToMenu(GameDriver.FIRE);
    }

    // a frame's child list holds four numbers a child: its slot, its frame and its x, y offset
    @Test
    public void aFramePlacesEachOfItsChildren() throws Exception {
        AnimatedSprite parent = new AnimatedSprite();
        for (int i = 0; i < 2; i++) {
            parent.children[i] = new AnimatedSprite();
            // Each child has two frames of offsets.
            parent.children[i].offsets = new short[][] { { 4, 4 }, { 6, 6 } };
            // The children are disabled; only their placement is checked.
            parent.children[i].enabled = false;
        }
        Field refs = AnimatedSprite.class.getDeclaredField("childRefs");
        refs.setAccessible(true);
        // Row 0 has four numbers per child: child 0 shows frame 0 at (3, 4), child 1 shows frame 1
        // at (10, 20).
        refs.set(parent, new short[][] { { 0, 0, 3, 4, 1, 1, 10, 20 } });
        // Frame 0 selects row 0 of the child list.
        parent.animIndex = 0;
        parent.drawChildren(null, 0, 0, 0, 0, 0, 0);
        assertEquals(3, parent.children[0].posX);
        assertEquals(4, parent.children[0].posY);
        assertEquals(10, parent.children[1].posX);
        assertEquals(20, parent.children[1].posY);
        // The frame number in the entry is passed on to the child.
        assertEquals(1, parent.children[1].animIndex);
    }
}
