/*
 * With progress saved at stage 2, index 5, the right softkey on the continue question starts over
 * at stage 1, slice 0, with three lives.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void savedProgressAsksToContinueAndHashStartsFromStageOne() {
        Phone.startToMenu(false);
        Phone.playWithSavedProgress(2, 5);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(4, 5000);
        assertEquals(1, GameScreen.stageNumber);
        assertEquals(0, Phone.stageIndex());
        assertEquals(3, GameScreen.player.lives);
    }
}
