/*
 * Opens the second menu item and checks the local table box in state 96: first name Pixel and
 * all-zero score digits. The right softkey closes the box but stays in state 96, and the left
 * softkey returns to the menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ScoresTest {
    @Test
    public void localTableBoxClosesWithHashAndStarReturnsToTheMenu() {
        Phone.startToMenu(false);
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(96, 3000);
        assertTrue((Boolean) Phone.get("showingScores"));
        assertEquals("Pixel", ((String[]) Phone.get("scoreNames"))[0]);
        assertArrayEquals(new int[6], (int[]) Phone.get("scoreDigits"));
        Phone.press(Phone.RIGHT_SOFT);
        assertFalse((Boolean) Phone.get("showingScores"));
        assertEquals(96, Phone.state());
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(2, 3000);
    }
}
