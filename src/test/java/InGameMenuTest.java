/*
 * Checks that both the left softkey and the emulator's pauseApp call take a running stage to the
 * main menu. Play from there must resume at the same player x and slice rather than restarting.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class InGameMenuTest {
    @Test
    public void starAndPauseAppOpenTheMenuWhoseFirstItemReturnsToTheStage() throws Exception {
        Phone.startToMenu(false);
        Phone.play();
        Phone.closeMessages();
        final int x = GameScreen.player.x;
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(2, 3000);
        Phone.play();
        assertEquals(x, GameScreen.player.x);
        assertEquals(0, Phone.stageIndex());
        MIDletBridge.getMIDletAccess(GameScreen.midlet).pauseApp();
        Phone.waitFor(2, 3000);
        Phone.play();
        assertEquals(x, GameScreen.player.x);
    }
}
