/*
 * Launches to the logo (state 0) and presses fire. The title's sound question must come no sooner
 * than two seconds after launch. The left softkey then turns sound on and leads to the menu with
 * loadedCount at 6.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoTakesANumberKeyThenTitleLoadingAndMenu() {
        long begin = System.currentTimeMillis();
        Phone.launch();
        assertEquals(0, Phone.state());
        Phone.press(Phone.FIRE);
        Phone.waitFor(1, 15000);
        assertTrue(System.currentTimeMillis() - begin >= 2000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(2, 15000);
        assertTrue(((Boolean) Phone.get("soundOn")).booleanValue());
        assertEquals(6, ((Number) Phone.get("loadedCount")).intValue());
    }
}
