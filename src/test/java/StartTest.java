import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void logoTitleLoadingThenMenu() {
        long begin = System.currentTimeMillis();
        Phone.start();
        assertTrue(System.currentTimeMillis() - begin >= 2000);
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(2, 15000);
        assertTrue(((Boolean) Phone.get("soundOn")).booleanValue());
        assertEquals(6, ((Number) Phone.get("loadedCount")).intValue());
    }
}
