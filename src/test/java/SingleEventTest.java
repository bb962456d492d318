import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job: a single event from the menu; its record is kept per event and difficulty and shown on its intro.
public class SingleEventTest {
    private static BaseScreen longJump(GameDriver game) throws Exception {
        game.choose(Game.texts[15], 3);
        game.choose(Game.texts[18], 5);
        game.choose(Game.texts[17], 1);
        return game.startEvent(RaceScene.class);
    }

    @Test
    public void theRecordIsKeptAndShownOnTheIntro() throws Exception {
        final GameDriver game = new GameDriver();
        game.startToMenu();
        BaseScreen event = longJump(game);
        assertEquals(1, event.difficulty);
        // With no record yet, the intro shows 0.00.
        assertEquals("0.00", new String(event.recordText, 0, 4));
        // Records are kept in hundredths, so 712 is shown as 7.12.
        game.endEvent(event, 712, true);
        assertEquals(712, Game.getRecord(5, 1));
        // The record for difficulty 0 stays untouched; each difficulty keeps its own.
        assertEquals(0, Game.getRecord(5, 0));
        game.backToMenu(GameDriver.FIRE);
        event = longJump(game);
        assertEquals("7.12", new String(event.recordText, 0, 4));
    }
}
