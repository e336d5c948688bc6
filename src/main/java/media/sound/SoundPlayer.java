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
        volume = 80;
    }

    // 300 = PREFETCHED, 200 = REALIZED
    public final boolean isIdle() {
        // Counts as idle whenever sound is disabled or no player exists; otherwise only REALIZED or
        // PREFETCHED counts.
        if (!enabled || player == null) {
        } else if (player.getState() == 300 || player.getState() == 200) {
        } else {
            return false;
        }
        return true;
    }

    // 400 = STARTED
    public final void stopPlayback() {
        // Acts only when enabled and STARTED; errors from stop are ignored.
        if (!enabled || player == null) {
        } else if (player.getState() == 400) {
            try {
                player.stop();
            } catch (MediaException e) {
            } catch (Exception e) {
            }
        }
    }

    public final void setVolume(int level) {
        try {
            volumeSet = true;
            // The level is kept even without a volumeControl, and volumeSet records that a level
            // was chosen.
            volume = level;
            if (volumeControl == null) {
            } else
                volumeControl.setLevel(level);
        } catch (Exception e) {
        }
    }
}
