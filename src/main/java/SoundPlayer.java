import java.io.IOException;
import java.util.Hashtable;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {

    private Player player;
    private boolean muted = false;

    public Hashtable cache = new Hashtable();

    /**
     * When false, play returns at once and starts nothing.
     */
    public boolean soundEnabled = true;
    public boolean repeat = true;
    public boolean paused = false;

    public void stop() {
        // Does nothing if play has never created a player.
        if (player != null && player.getState() == Player.STARTED) {
            try {
                player.stop();
            } catch (MediaException me) {
            }
        }
    }

    public void play(String file) {
        if (!soundEnabled) {
            return;
        }

        // A sound that is already playing keeps going, and the requested file is ignored.
        if (player != null && player.getState() == Player.STARTED) {
            return;
        }

        try {
            // The stopped or finished player is released before a new one takes its place.
            if (player != null) {
                player.close();
            }
            player = Manager.createPlayer(this.getClass().getResourceAsStream("/" + file + ".mid"), "audio/midi");
            player.realize();
            // A loop count of -1 repeats the track until stop is called; without repeat it plays once.
            player.setLoopCount(repeat ? -1 : 1);
            VolumeControl volCtrl = (VolumeControl) player.getControl("VolumeControl");

            if (volCtrl != null) {
                // Volume is on a 0 to 100 scale, so this sets 40 percent.
                volCtrl.setLevel(40);
            }
            player.start();
        } catch (IOException ioe) {
        } catch (javax.microedition.media.MediaException me) {
        }
    }
}
