import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.microemu.app.Headless;

/**
 * Test helper: starts the MIDlet once in this JVM as MicroEmulator does, without a display, and
 * presses the phone's keys.
 */
public final class Phone {
    /**
     * These are MIDP key codes: star (42) and hash (35) act as the left and right softkeys, and
     * the digits 2, 4, 5, 6 and 8 act as up, left, fire, right and down.
     */
    public static final int LEFT_SOFT = 42, RIGHT_SOFT = 35, UP = 50, LEFT = 52, FIRE = 53, RIGHT = 54, DOWN = 56;

    private static GameScreen screen;

    public static GameScreen screen() {
        return screen;
    }

    private Phone() {}

    /** Starts Startup and waits for the title's sound question (state 1). */
    public static GameScreen start(final String... hostArguments) {
        launch(hostArguments);
        waitFor(1, 15000);
        return screen;
    }

    /** Starts Startup and waits until its screen is shown (the logo, state 0). */
    public static GameScreen launch(final String... hostArguments) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                // The system class loader makes the game's classes the same ones this test reads,
                // so static fields such as GameScreen.player are shared. The MIDlet class name
                // goes last.
                String[] arguments = new String[hostArguments.length + 2];
                arguments[0] = "--usesystemclassloader";
                System.arraycopy(hostArguments, 0, arguments, 1, hostArguments.length);
                arguments[arguments.length - 1] = "Startup";
                Headless.main(arguments);
            }
        });
        // A daemon thread, so a running emulator does not keep the JVM alive after the tests end.
        thread.setDaemon(true);
        thread.start();
        // Polls for up to 750 × 20 ms, about 15 s.
        for (int wait = 0; get("gameThread") == null; wait++) {
            if (wait > 750) {
                throw new AssertionError("the game's thread did not start");
            }
            sleep(20);
        }
        try {
            // The screen sits in a private field of the running MIDlet, so it is read by
            // reflection.
            Field field = Startup.class.getDeclaredField("gameScreen");
            field.setAccessible(true);
            screen = (GameScreen) field.get(GameScreen.midlet);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        return screen;
    }

    /** Answers the title's sound question and waits for the main menu (state 2). */
    public static GameScreen startToMenu(boolean sound) {
        GameScreen screen = start();
        press(sound ? LEFT_SOFT : RIGHT_SOFT);
        waitFor(2, 15000);
        return screen;
    }

    /** Picks Play on the main menu and waits for the stage (state 4). */
    public static void play() {
        press(FIRE);
        waitFor(4, 10000);
    }

    /**
     * Stands in for progress saved at the given stage and slice index (as loadProgress would read
     * it), then picks Play on the main menu and waits for the continue question (state 7).
     */
    public static void playWithSavedProgress(int stage, int index) {
        set("savedStage", Integer.valueOf(stage));
        set("savedStageIndex", Integer.valueOf(index));
        press(FIRE);
        waitFor(7, 3000);
    }

    /** Closes the open message box: fire pages and closes it, a question takes the right softkey. */
    public static void closeMessages() {
        // At most 20 answers, so a message box that keeps reopening cannot loop forever.
        for (int i = 0; i < 20 && GameScreen.paused && state() == 4; i++) {
            answerMessage();
        }
    }

    private static void answerMessage() {
        press(((Boolean) get("messageIsQuestion")).booleanValue() ? RIGHT_SOFT : FIRE);
    }

    public interface Condition {
        boolean holds();
    }

    /** Holds a direction, closing any message that opens, until the condition holds. */
    public static void walk(int key, Condition condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        // The key stays held across the whole walk. A message that opens on the way is answered
        // while the key is still held.
        screen.keyPressed(key);
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out walking in state " + state() + " at " + GameScreen.player.x + "," + GameScreen.player.y + " paused " + GameScreen.paused);
                }
                if (GameScreen.paused && state() == 4) {
                    answerMessage();
                }
                sleep(20);
            }
        } finally {
            screen.keyReleased(key);
        }
    }

    /** Waits for the slice to (re)start and the spawn's grace time to run out, then walks until a life is lost. */
    public static void loseLifeWalking(int key, final int livesLeft) {
        // Waits up to 400 × 20 ms, about 8 s, until the stage runs unpaused, with no transition
        // and no invulnerability, so that the next hit costs a life.
        for (int wait = 0; wait < 400 && (state() != 4 || GameScreen.transitionTimer > 0 || GameScreen.paused
                || GameScreen.player.invulnerable); wait++) {
            closeMessages();
            sleep(20);
        }
        walk(key, new Condition() {
            public boolean holds() {
                return GameScreen.player.lives == livesLeft;
            }
        }, 10000);
    }

    public static int stageIndex() {
        return ((Number) get("stageIndex")).intValue();
    }

    public static int state() {
        return ((Number) get("screenState")).intValue();
    }

    public static Object get(String name) {
        try {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            // A static field is read without an object, and an instance field is read from the
            // running screen.
            return field.get(Modifier.isStatic(field.getModifiers()) ? null : screen);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static void set(String name, Object value) {
        try {
            Field field = GameScreen.class.getDeclaredField(name);
            field.setAccessible(true);
            // This sets static fields only. An instance field would fail here with an
            // AssertionError.
            field.set(null, value);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Holds a key for a few frames, then lets it go. */
    public static void press(int key) {
        screen.keyPressed(key);
        sleep(200);
        screen.keyReleased(key);
        // The pause after the release lets the game see it, so presses in a row arrive as separate
        // presses.
        sleep(120);
    }

    /** Holds a key until the screen leaves the given state, so its release lands in the next one. */
    public static void pressUntilLeaving(int key, int state) {
        screen.keyPressed(key);
        try {
            long end = System.currentTimeMillis() + 3000;
            // Yields instead of sleeping, so the release follows the state change as closely as
            // possible. After 3 s the key is released without failing.
            while (state() == state && System.currentTimeMillis() < end) {
                Thread.yield();
            }
        } finally {
            screen.keyReleased(key);
        }
    }

    public static void waitFor(int state, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (state() != state) {
            if (System.currentTimeMillis() > end) {
                // The message names the state reached, to show where the flow stopped.
                throw new AssertionError("state " + state() + ", expected " + state);
            }
            sleep(20);
        }
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            // An interrupt is reported as a failure rather than swallowed.
            throw new AssertionError(e);
        }
    }
}
