/*
 * Rings and vibrates for an incoming call while respecting Do Not Disturb and the ringer mode.
 * start first stops any earlier ring, then gives up under any DND filter, in Silent mode, or when
 * silence is selected as the ringtone. In Normal mode it loops the selected sound through
 * MediaPlayer and falls back to a bundled asset if that fails. In Normal and Vibrate modes it
 * starts a repeating vibration. stop releases the player and cancels the vibration.
 */
package am.skynet.sip;

import android.app.NotificationManager;
import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.util.Log;

/** Incoming-call ringer. */
public final class CallRinger {
    private final Handler handler = new Handler(Looper.getMainLooper());
    /** Restarts the ringtone every second while ringing. */
    private final Runnable repeat = new Runnable() {
        @Override public void run() {
            if (!running) return;
            try { if (tone != null && !tone.isPlaying()) tone.play(); } catch (Exception ignored) {}
            handler.postDelayed(this, 1000);
        }
    };
    private MediaPlayer player;
    private Vibrator vibrator;
    private Ringtone tone;
    private boolean running;

    /**
     * With no saved preference this returns the system default ringtone; a saved empty string
     * means silence was chosen and gives null.
     */
    public static Uri selected(Context c) {
        String s = c.getSharedPreferences("ringtone", Context.MODE_PRIVATE).getString("uri", null);
        if (s == null) return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
        return s.isEmpty() ? null : Uri.parse(s);
    }

    public void start(Context c) {
        // Stopping first means a repeated start does not leave an earlier player or vibration
        // running.
        stop();
        // Honor the system contract independently from media-stream volume:
        // DND and Silent must produce neither audio nor vibration for an incoming call.
        NotificationManager notifications = c.getSystemService(NotificationManager.class);
        // Respect every non-allow DND filter, including Android's Alarms-only mode.
        if (notifications != null && notifications.getCurrentInterruptionFilter() !=
                NotificationManager.INTERRUPTION_FILTER_ALL) {
            // Recorded only if a call diagnostic is open, since CallDiag.add ignores lines
            // otherwise.
            CallDiag.add("ringer silent: DND");
            return;
        }
        AudioManager audio = (AudioManager) c.getSystemService(Context.AUDIO_SERVICE);
        int mode = audio.getRingerMode();
        Uri uri = selected(c);
        // Returning here, before running is set, also skips vibration; Vibrate mode goes on to
        // vibrate.
        if (uri == null || mode == AudioManager.RINGER_MODE_SILENT) return;
        running = true;
        // Only Normal mode plays audio.
        if (mode == AudioManager.RINGER_MODE_NORMAL) try {
            play(c, uri, false);
        } catch (Exception first) {
            // A selected ringtone may become unavailable; play the bundled copy.
            try { play(c, uri, true); } catch (Exception e) { Log.w("NIMBUS-SIP", "Ringtone playback unavailable"); }
        }
        try {
            vibrator = (Vibrator) c.getSystemService(Context.VIBRATOR_SERVICE);
            // The pattern {0, 500, 1000} with repeat index 0 starts at once, vibrates 500 ms,
            // pauses 1000 ms and loops from the start until cancel.
            if (vibrator != null) vibrator.vibrate(VibrationEffect.createWaveform(
                    new long[]{0, 500, 1000}, 0), new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build());
        } catch (Exception ignored) {}
    }

    private void play(Context c, Uri uri, boolean bundled) throws Exception {
        // Releases a player left behind by a failed first attempt before the bundled retry creates
        // a new one.
        if (player != null) player.release();
        player = new MediaPlayer();
        player.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION).build());
        // The asset descriptor is closed by try-with-resources once the data source is set; the
        // uri is not used in this branch.
        if (bundled) try (AssetFileDescriptor fd = c.getAssets().openFd("phone-ring.wav")) {
            player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        } else player.setDataSource(c, uri);
        // prepare runs synchronously, so load errors surface here and reach the fallback in start.
        player.setLooping(true); player.prepare(); player.start();
    }

    public void stop() {
        if (player != null) { player.release(); player = null; }
        // Clearing running and the handler's queue stops any pending repeat callback.
        running = false; handler.removeCallbacksAndMessages(null);
        if (tone != null) { tone.stop(); tone = null; }
        if (vibrator != null) { vibrator.cancel(); vibrator = null; }
    }
}
