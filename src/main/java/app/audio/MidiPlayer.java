package app.audio;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Wraps a single MIDI Player; load() replaces it, play() starts it only from PREFETCHED, and a
 * failed load turns the whole object off.
 */
public final class MidiPlayer {
    private boolean reserved = false;
    private boolean enabled = true;  // cleared when loading fails
    private Player player;           // current player
    private VolumeControl volume;    // volume control
    private int volumeLevel;         // volume level

    public MidiPlayer() {
        volumeLevel = 100; // default volume
    }

    // Load a MIDI resource into the player
    public final void load(String resourcePath, byte loopCount) {
        if (this.player != null) {
            // ensure previous is stopped and closed
            this.stop();
            // Waits until the player has left STARTED so close() is never called on a running
            // player.
            while (this.player.getState() == Player.STARTED) {
            }
            this.player.close();
            this.player = null;
        }

        try {
            // Every load resets the volume to 100, discarding any earlier level.
            this.volumeLevel = 100;
            this.player = Manager.createPlayer(
                this.getClass().getResourceAsStream(resourcePath),
                "audio/midi"
            );
            this.player.realize();
            this.player.prefetch();
            // May be null when the device has no volume control; play() checks before using it.
            this.volume = (VolumeControl) this.player.getControl("VolumeControl");
        } catch (Exception e) {
            System.out.println(e);
            // Nothing here sets enabled back to true, so after one failed load play() and stop()
            // do nothing.
            this.enabled = false;
        }
    }

    // Returns true if there is no player or it is prefetched and ready to start
    public final boolean isReady() {
        if (this.player != null && this.player.getState() != Player.PREFETCHED) {
            return false;
        }
        return true;
    }

    // Play the loaded MIDI once
    public final void play(int loopFlag) {
        if (!this.enabled || this.player == null) {
            return;
        }

        try {
            if (this.volume != null) {
                this.volume.setLevel(this.volumeLevel);
            }

            // Only a prefetched player is started, so calling play while it is already playing
            // does nothing.
            if (this.player.getState() == Player.PREFETCHED) {
                this.player.setLoopCount(1);
                this.player.start();
            }
        } catch (Exception e) {
            System.out.println(e);
        }
    }

    // Stop playback if playing
    public final void stop() {
        if (!this.enabled || this.player == null) {
            return;
        }

        if (this.player.getState() == Player.STARTED) {
            try {
                this.player.stop();
            } catch (Exception ignored) {
            }
        }
    }
}
