package src;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Plays one MIDI track at a time. volume runs from 0 (silent) to 4; at 0 play() does nothing.
 */
final class SoundManager {

    Player player;
    byte volume;

    /**
     * Replaces the current player with one for the track. A track that cannot be read leaves no
     * player.
     */
    final void load(String path) {
        stop();
        try {
            this.player = Manager.createPlayer(getClass().getResourceAsStream(path), "audio/midi");
            this.player.realize();
            this.player.prefetch();
        } catch (Exception e) {
            this.player = null;
        }
    }

    final void applyVolume() {
        if (this.player != null) {
            VolumeControl control = (VolumeControl) this.player.getControl("VolumeControl");
            if (control != null) {
                control.setLevel(this.volume * 25);
            }
        }
    }

    final void play() {
        if (this.player != null && this.volume > 0) {
            try {
                this.player.start();
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    final void stop() {
        if (this.player != null) {
            try {
                this.player.stop();
            } catch (Exception e) {
            }
            this.player.close();
            this.player = null;
        }
    }
}
