/*
 * Plays the whole game from the first slice by holding right and answering each message as it
 * opens. After each of the 23 slice changes it checks that the saved stage and index follow. It
 * then walks on to state 10 and checks that all three stages are cleared and that the score text
 * matches the score. Fire presses then lead to state 8, where the best score must equal the final
 * score.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class FinishTest {
    @Test
    public void threeStagesOfEightSlicesGrantEachAwardOnceThenTheEndingAndScoreEntry() {
        Phone.startToMenu(false);
        Phone.play();
        final boolean[] awardShown = new boolean[4];
        for (int slice = 1; slice < 24; slice++) {
            // Slice 8 gives stage 2, index 0, and slice 23 gives stage 3, index 7.
            final int stage = 1 + slice / 8;
            final int index = slice % 8;
            Phone.walk(Phone.RIGHT, new Phone.Condition() {
                public boolean holds() {
                    if (((Number) Phone.get("messageIndex")).intValue() == 9 && GameScreen.paused) {
                        // The award is recorded under the stage number already reached, so the
                        // stage-1 award lands in slot 2.
                        awardShown[GameScreen.stageNumber] = true;
                    }
                    return GameScreen.stageNumber == stage && Phone.stageIndex() == index;
                }
            }, 15000);
            assertEquals(stage, ((Number) Phone.get("savedStage")).intValue());
            assertEquals(index, ((Number) Phone.get("savedStageIndex")).intValue());
        }
        assertTrue("stage 1 award", awardShown[2]);
        assertTrue("stage 2 award", awardShown[3]);
        // Only stages 1 and 2 count as cleared until the last slice is left.
        assertArrayEquals(new boolean[] {true, true, false}, (boolean[]) Phone.get("stagesCleared"));
        Phone.walk(Phone.RIGHT, new Phone.Condition() {
            public boolean holds() {
                return Phone.state() == 10;
            }
        }, 15000);
        assertArrayEquals(new boolean[] {true, true, true}, (boolean[]) Phone.get("stagesCleared"));
        assertEquals(GameScreen.player.score, Integer.parseInt(GameScreen.player.scoreText));
        assertTrue(GameScreen.player.score > 0);
        // At most ten presses, stopping as soon as state 10 is left.
        for (int i = 0; i < 10 && Phone.state() == 10; i++) {
            Phone.press(Phone.FIRE);
        }
        Phone.waitFor(8, 3000);
        assertEquals(GameScreen.player.score, ((Number) Phone.get("bestScore")).intValue());
    }
}
