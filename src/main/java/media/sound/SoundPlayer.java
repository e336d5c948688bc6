/*
 * Wraps one MMAPI Player with an enable flag and a remembered volume level. stopPlayback acts only
 * on a started player, and setVolume records the level even when no VolumeControl is attached.
 */
package media.sound;

import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundPlayer {
    public boolean volumeSet;
    public boolean enabled;
    public Player player;
    public int volume;
    public VolumeControl volumeControl;

    public SoundPlayer() {
        volumeSet = false;
        enabled = true;
        // Default level on the 0 to 100 VolumeControl scale.
        volume = 80;
    }

    public final boolean isIdle() {
        // Counts as idle whenever sound is disabled or no player exists; otherwise only REALIZED or
        // PREFETCHED counts.
        return !enabled || player == null || player.getState() == Player.PREFETCHED
                || player.getState() == Player.REALIZED;
    }

    public final void stopPlayback() {
        // Stops only a STARTED player; any exception is swallowed, so a failed stop goes
        // unreported.
        if (enabled && player != null && player.getState() == Player.STARTED) {
            try {
                player.stop();
            } catch (MediaException e) {
            } catch (Exception e) {
            }
        }
    }

    public final void setVolume(int level) {
        try {
            // The level is recorded before the control is touched, so it is kept even if setLevel
            // throws.
            volumeSet = true;
            volume = level;
            if (volumeControl != null)
                volumeControl.setLevel(level);
        } catch (Exception e) {
        }
    }
}
