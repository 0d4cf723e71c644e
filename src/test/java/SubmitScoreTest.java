/*
 * Starts at saved stage 1, index 2 with stage 1 marked cleared, loses all three lives and submits
 * the name Ann from the score form. The server must then hold one score row equal to the game's
 * score, plus stages 1 and 2 for Ann. The game must mark stage 2 cleared as the server returned
 * it.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class SubmitScoreTest {
    @Test
    public void okSendsNameAndScoreReportsTheStagesAndMarksWhatTheServerReturns() throws Exception {
        ScoreNetServer server = new ScoreNetServer(0);
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", Integer.toString(server.port()));
        // Stage 2 is stored for Ann before the game reports, so the game's cleared stages can only
        // gain it from the server's reply.
        server.answer("req=ach&pid=Ann&aid=2;");
        Phone.startToMenu(false);
        Phone.playWithSavedProgress(1, 2);
        Phone.pressUntilLeaving(Phone.LEFT_SOFT, 7);
        Phone.waitFor(4, 5000);
        ((boolean[]) Phone.get("stagesCleared"))[0] = true;
        for (int lives = 2; lives >= 0; lives--) {
            Phone.loseLifeWalking(Phone.LEFT, lives);
        }
        Phone.waitFor(8, 6000);
        Phone.press(Phone.LEFT_SOFT);
        assertTrue(GameScreen.midlet.display.getCurrent() instanceof HighscoreForm);
        HighscoreForm.nameField.setString("Ann");
        // The OK command is delivered through the screen's commandAction with the form that is
        // currently shown.
        Phone.screen().commandAction(HighscoreForm.okCommand, GameScreen.midlet.display.getCurrent());
        Phone.waitFor(2, 10000);
        assertEquals(String.format("000 %07d;Ann;", GameScreen.player.score), server.answer("req=scoreget&start=0&end=5"));
        // An empty aid adds nothing, so this reads back the stages stored for Ann: 1 from the game
        // and 2 from the seed.
        assertEquals("000 1;2;", server.answer("req=ach&pid=Ann&aid="));
        assertArrayEquals("stage 2 came back from the server", new boolean[] {true, true, false},
                (boolean[]) Phone.get("stagesCleared"));
        server.stop();
    }
}
