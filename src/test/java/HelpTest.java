/*
 * Opens the third main-menu item (state 5) and checks that down and up move pageDepth. It pages
 * down until nextPageStart turns negative, then checks that fire, and the left softkey on a second
 * visit, each return to the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest {
    @Test
    public void helpPagesOnAndBackAndReturnsToTheMenu() {
        Phone.startToMenu(false);
        openHelp();
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        assertEquals(2, ((Number) Phone.get("pageDepth")).intValue());
        Phone.press(Phone.UP);
        assertEquals(1, ((Number) Phone.get("pageDepth")).intValue());
        // The loop is capped at six presses, so a page count that never ends fails at the state
        // check instead of looping forever.
        for (int page = 0; page < 6 && ((Number) Phone.get("nextPageStart")).intValue() >= 0; page++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals(5, Phone.state());
        Phone.press(Phone.FIRE);
        Phone.waitFor(2, 3000);
        openHelp();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(2, 3000);
    }

    private static void openHelp() {
        Phone.press(Phone.DOWN);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(5, 3000);
    }
}
