package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

/**
 * Contains sound playback and vibration routines needed 
 * for user feedback
 */
public final class Feedback {
    /**
     * Priority of the sound currently assigned to the player; -1 until the first one.
     */
    private static int currentLevel = -1;    
    private static Display
            display = null;
    private static PlayerController player = null;
    
    private Feedback() {
    }

    public static void setDisplay(Display d) {
        display = d;
    }

    public static void stop() {
        if (player != null)
            player.stopPlayer();
    }

    public static synchronized void close() {
        if (player != null)
            player.close();
    }

    /**
     * Set volume for the given player.
     * @param level <c>int</c> from 0 to 3
     * @param p Player to change volume for.
     */
    public static void setVolume(int level, Player p) {
        // Integer division maps levels 0..3 to volumes 0, 33, 66 and 100.
        int vol = 100 * level / 3;
        if (p == null) return;
        VolumeControl vc = (VolumeControl) p.getControl("VolumeControl");
        if (vc != null)
            vc.setLevel(vol);
    }

    public static void setVolumeLevel(int level) {
        for (int i = 0; i < 1; i++) {
            setVolume(level, Resources.getSound(0));
        }
    }

    /**
     * Cycles through 0..3, so 3 wraps to 0.
     */
    public static int nextIndex(int index) {
        return (index + 1) % 4;
    }

    /**
     * Play given sound
     * @param p player to be played
     */
    private static void play(Player p, int level) {
        // Silent when the sound level setting is 0. A busy player is taken over only by a sound of
        // higher priority.
        if (SettingsStore.getLevel() != 0) {
            if (Feedback.player == null) {
                Feedback.currentLevel = level;
                Feedback.player = new PlayerController(p);
            } else if (!Feedback.player.isPlaying() || level > Feedback.currentLevel) {
                    Feedback.currentLevel = level;
                    Feedback.player.setPlayer(p);
            }
        }
    }

    /**
     * Plays Chat alert, if needed
     */
    public static void playAlert() {
        play(Resources.getSound(0), 2);
    }

    /**
     * Activate vibrator if exists
     */
    public static void vibrate() {
        // Does nothing until setDisplay has been called; vibrates for 500 ms.
        if (display != null && SettingsStore.isVibra()) {
            display.vibrate(500);
        }
    }
}
