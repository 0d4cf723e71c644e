/*
 * Walks to slice index 2 and records the spawn x, then loses lives walking left. After each of the
 * first two losses the screen passes through state 3 back to 4, and the slice restarts at the same
 * spawn. The last loss starts the banner and fixes the score at 80, and from state 8 the right
 * softkey leads to the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class GameOverTest {
    @Test
    public void lostLivesRestartTheSliceAndTheLastOneEndsInScoreEntry() {
        Phone.startToMenu(false);
        Phone.play();
        Phone.walk(Phone.RIGHT, new Phone.Condition() {
            public boolean holds() {
                return Phone.stageIndex() == 2 && Phone.state() == 4;
            }
        }, 20000);
        final int spawnX = GameScreen.player.x;
        for (int lives = 2; lives >= 1; lives--) {
            Phone.loseLifeWalking(Phone.LEFT, lives);
            Phone.waitFor(3, 5000);
            Phone.waitFor(4, 5000);
            assertEquals("the slice restarts", 2, Phone.stageIndex());
            assertEquals(spawnX, GameScreen.player.x);
        }
        Phone.loseLifeWalking(Phone.LEFT, 0);
        assertTrue("the banner slides in", GameScreen.transitionTimer > 0);
        assertEquals(GameScreen.player.score, Integer.parseInt(GameScreen.player.scoreText));
        assertEquals("five gems", 80, GameScreen.player.score);
        Phone.waitFor(8, 6000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(2, 3000);
    }
}
