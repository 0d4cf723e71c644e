/*
 * With sound declined at the title, moves to the fourth menu item and checks its label. Fire turns
 * sound on: playSound(4) must leave the sound player's MIDI player null while sound is off and set
 * it once sound is on.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;

import org.junit.Test;

import app.audio.MidiPlayer;

public class SoundTest {
    @Test
    public void menuItemFlipsTheSettingAndLabelAndCuesPlayOnlyWhenOn() throws Exception {
        Phone.startToMenu(false);
        for (int i = 0; i < 3; i++) {
            Phone.press(Phone.DOWN);
        }
        assertEquals("Sound: off", menuLine(3));
        GameScreen.playSound(4);
        assertNull(midiPlayer());
        Phone.press(Phone.FIRE);
        assertTrue((Boolean) Phone.get("soundOn"));
        assertEquals("Sound: on", menuLine(3));
        GameScreen.playSound(4);
        assertNotNull("the cue reached the phone's MIDI player", midiPlayer());
    }

    private static String menuLine(int index) throws Exception {
        Field lines = Class.forName("app.text.TextPager").getDeclaredField("lines");
        lines.setAccessible(true);
        return ((StringBuffer[]) lines.get(null))[index].toString();
    }

    /**
     * Reads the player field of the game's soundPlayer through reflection.
     */
    private static Object midiPlayer() throws Exception {
        Field player = MidiPlayer.class.getDeclaredField("player");
        player.setAccessible(true);
        return player.get(Phone.get("soundPlayer"));
    }
}
