/*
 * Seeds a best score and medal for level 1, opens the records from the main menu and checks the
 * text that level's row shows.
 */
import static org.junit.Assert.assertEquals;

import org.junit.Test;

// Job: the records screen — the three levels with their best scores and medals.
public class RecordsTest {
    @Test
    public void recordsShowTheBestScoresAndMedalsOfEachLevel() throws Exception {
        final GameDriver game = new GameDriver();
        game.startToMenu();
        // Set before opening the records, so the screen has these values to show.
        Game.bestScores[1] = 12345;
        Game.bestMedals[1] = 2;
        game.choose(Game.texts[15], 4);
        // Waits up to 10 s for a StageResult in phase 1 on stage 1.
        GameDriver.waitFor("the records", 10000, new GameDriver.Condition() {
            public boolean holds() throws Exception {
                return game.screen() instanceof StageResult && game.screen().phase == 1
                        && ((Integer) game.field(game.screen(), StageResult.class, "stage")).intValue() == 1;
            }
        });
        InfoPanel[] rows = (InfoPanel[]) game.field(game.screen(), StageResult.class, "panels");
        assertEquals(new String(Game.texts[26]), new String(rows[1].rows[0]));
        assertEquals("00", new String(rows[1].rows[1]));
        // Compares only the first five characters, the length of the seeded score.
        assertEquals("12345", new String(rows[1].rows[2], 0, 5));
        game.backToMenu(GameDriver.FIRE);
    }
}
