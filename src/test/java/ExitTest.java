/*
 * Four presses down from Play reach the fifth menu item. After fire and a 300 ms wait, running
 * must be false and the emulator must hold no context for the MIDlet.
 */
import static org.junit.Assert.*;

import org.microemu.MIDletBridge;

import org.junit.Test;

public class ExitTest {
    @Test
    public void exitEndsTheMidlet() {
        Phone.startToMenu(false);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.sleep(300);
        assertFalse((Boolean) Phone.get("running"));
        assertNull("the MIDlet is destroyed", MIDletBridge.getMIDletContext(GameScreen.midlet));
    }
}
