/*
 * Checks that progress survives a restart with the emulator's file-backed record store. The test
 * runs main in a second JVM whose user.home is a new temporary folder; that session clears the
 * first slice and exits through the menu. This JVM then starts with the same home and must read
 * stage 1, index 1, and Play must continue there.
 */
import static org.junit.Assert.*;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

public class ProgressTest {
    /** The first session, in its own JVM: clears slice 1 of stage 1, then exits from the menu. */
    public static void main(String[] args) {
        // Runs in its own JVM because Phone launches the MIDlet only once per JVM, so saving and
        // restoring need separate sessions.
        Phone.start("--rms", "file");
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(2, 15000);
        Phone.play();
        Phone.walk(Phone.RIGHT, new Phone.Condition() {
            public boolean holds() {
                return Phone.stageIndex() == 1 && Phone.state() == 4;
            }
        }, 15000);
        Phone.closeMessages();
        Phone.press(Phone.LEFT_SOFT);
        Phone.waitFor(2, 3000);
        for (int i = 0; i < 4; i++) {
            Phone.press(Phone.DOWN);
        }
        Phone.press(Phone.FIRE);
        Phone.sleep(500);
        // The exit code tells the parent test whether the game stopped: 0 only when running is
        // false.
        System.exit(((Boolean) Phone.get("running")).booleanValue() ? 1 : 0);
    }

    @Test
    public void theNextStartRestoresTheSavedStageAndSliceAndContinuesThere() throws Exception {
        File home = Files.createTempDirectory("phone-home").toFile();
        // Uses the same java binary and class path, headless, with user.home set to the temporary
        // folder so the record file is written there.
        Process first = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(),
                "-Djava.awt.headless=true", "-Duser.home=" + home, "-cp", System.getProperty("java.class.path"),
                "ProgressTest").inheritIO().start();
        assertEquals("the first session exits", 0, first.waitFor());

        // Points this JVM at the same folder before the MIDlet starts, so it reads what the first
        // session saved.
        System.setProperty("user.home", home.getPath());
        Phone.start("--rms", "file");
        assertEquals(1, ((Number) Phone.get("savedStage")).intValue());
        assertEquals(1, ((Number) Phone.get("savedStageIndex")).intValue());
        Phone.press(Phone.RIGHT_SOFT);
        Phone.waitFor(2, 15000);
        Phone.press(Phone.FIRE);
        Phone.waitFor(7, 3000);
        Phone.pressUntilLeaving(Phone.LEFT_SOFT, 7);
        Phone.waitFor(4, 5000);
        assertEquals(1, GameScreen.stageNumber);
        assertEquals("slice 2", 1, Phone.stageIndex());
    }
}
