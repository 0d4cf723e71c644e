/*
 * Six presses each way show the cursor stopping at item 4 and at item 0 rather than wrapping. One
 * press down and then fire opens the second item, state 96.
 */
import static org.junit.Assert.*;

import org.junit.Test;

import app.text.TextPager;

public class MenuTest {
    @Test
    public void upAndDownMoveThroughTheItemsAndFirePicks() {
        Phone.startToMenu(false);
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals("the cursor stops on Exit", 4, TextPager.getSelected());
        for (int i = 0; i < 6; i++) {
            Phone.press(Phone.UP);
        }
        assertEquals("the cursor stops on Play", 0, TextPager.getSelected());
        Phone.press(Phone.DOWN);
        Phone.press(Phone.FIRE);
        Phone.waitFor(96, 3000);
    }
}
