/*
 * Starts from progress saved at stage 2, index 7 and follows the message chain. The stage-3 award
 * (message 9) leads to the stage start (2), which fire pages, then to the pickup message (7) and
 * the question (8). Fire does not close the question; the right softkey does.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MessagesTest {
    @Test
    public void awardChainsToTheStageStartThenPickupMessageChainsToAQuestion() {
        Phone.startToMenu(false);
        Phone.playWithSavedProgress(2, 7);
        // Holding until state 7 is left keeps the key's release out of the stage; the left softkey
        // continues the saved progress.
        Phone.pressUntilLeaving(Phone.LEFT_SOFT, 7);
        Phone.waitFor(4, 5000);
        assertTrue(message().startsWith("Stage 2, slice 8."));
        Phone.closeMessages();
        Phone.walk(Phone.RIGHT, new Phone.Condition() {
            public boolean holds() {
                return GameScreen.stageNumber == 3 && Phone.state() == 4;
            }
        }, 10000);
        assertEquals(9, messageIndex());
        assertTrue(message().endsWith("award: Ice Climber"));
        Phone.press(Phone.FIRE);
        assertEquals(2, messageIndex());
        assertTrue(message().startsWith("Stage 3, slice 1."));
        Phone.press(Phone.FIRE);
        assertTrue("fire shows the second page", ((Number) Phone.get("messagePageStart")).intValue() > 0);
        Phone.press(Phone.FIRE);
        // the spawn stands on this slice's pickup, so its message follows the stage start
        assertEquals(7, messageIndex());
        Phone.press(Phone.FIRE);
        assertEquals("$ chains to the next message", 8, messageIndex());
        assertTrue((Boolean) Phone.get("messageIsQuestion"));
        Phone.press(Phone.FIRE);
        assertTrue("fire does not close a question", GameScreen.paused);
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse(GameScreen.paused);
        assertEquals(4, Phone.state());
    }

    /**
     * The first text buffer holds the text of the open message box.
     */
    private static String message() {
        return ((StringBuffer[]) Phone.get("textBuffers"))[0].toString();
    }

    private static int messageIndex() {
        return ((Number) Phone.get("messageIndex")).intValue();
    }
}
