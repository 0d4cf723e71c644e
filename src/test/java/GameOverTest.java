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
            walkIntoTheSpikes(lives);
            Phone.waitFor(3, 5000);
            Phone.waitFor(4, 5000);
            assertEquals("the slice restarts", 2, Phone.stageIndex());
            assertEquals(spawnX, GameScreen.player.x);
        }
        walkIntoTheSpikes(0);
        assertTrue("the banner slides in", GameScreen.transitionTimer > 0);
        assertEquals(GameScreen.player.score, Integer.parseInt(GameScreen.player.scoreText));
        assertEquals("five gems", 80, GameScreen.player.score);
        Phone.waitFor(8, 6000);
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(2, 3000);
    }

    private static void walkIntoTheSpikes(final int livesLeft) {
        for (int wait = 0; wait < 200 && (GameScreen.paused || GameScreen.player.jumping); wait++) {
            Phone.closeMessages();
            Phone.sleep(20); // the spawn's grace time runs out
        }
        Phone.walk(Phone.LEFT, new Phone.Condition() {
            public boolean holds() {
                return GameScreen.player.lives == livesLeft;
            }
        }, 10000);
    }
}
