/*
 * From the first slice, walks right until no target remains and checks that a kind-1 hazard
 * appeared and that the target's tile became 255. It then walks on to tile column 19 and checks
 * three gems in the score digits, three lives and the exit door in mode 1.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PlayTest {
    @Test
    public void walkingTakesTheTargetAndGemsAndTheExitOpens() {
        Phone.startToMenu(false);
        Phone.play();
        Phone.closeMessages();
        Phone.walk(Phone.RIGHT, new Phone.Condition() {
            public boolean holds() {
                return GameScreen.remainingTargets == 0;
            }
        }, 10000);
        boolean blast = false;
        for (int i = 0; i < GameScreen.hazards.size; i++) {
            Hazard hazard = (Hazard) GameScreen.hazards.get(i);
            blast |= hazard != null && hazard.kind == 1;
        }
        assertTrue("the target left a blast", blast);
        // Tiles are indexed as column + (row << 5), a map 32 columns wide: 15 + 44 * 32 = 1423.
        assertEquals(255, GameScreen.tileMap[15 + (44 << 5)]);
        Phone.walk(Phone.RIGHT, new Phone.Condition() {
            public boolean holds() {
                // 19 << 4 = 304 pixels, the start of column 19 at 16 pixels per column.
                return GameScreen.player.x >= 19 << 4;
            }
        }, 10000);
        assertArrayEquals("three gems", new int[] {0, 0, 0, 0, 0, 3, 0}, GameScreen.player.digits);
        assertEquals(3, GameScreen.player.lives);
        assertEquals("the exit is open", 1, GameScreen.exitDoor.mode);
    }
}
