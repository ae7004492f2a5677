/*
 * Gives feedback for chat messages: a high-importance notification channel with sound and a short
 * vibration, a shortcut to that channel's system settings, a tap and a tone when a message is
 * sent, and a vibration and sound when one arrives. received reads the channel's current settings,
 * so changes the user makes in system settings control the in-app alert too.
 */
package am.skynet.sip;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.media.ToneGenerator;
import android.os.Handler;
import android.os.Looper;
import android.os.VibrationEffect;
import android.os.Vibrator;
import android.provider.Settings;
import android.view.HapticFeedbackConstants;
import android.view.View;

/** Channel-owned chat alerts. */
final class ChatAlerts {
    static final String CHANNEL = "chat_messages_v2";

    /**
     * Creating a channel whose id already exists does not override settings the user changed, so
     * callers run this before reading or opening the channel.
     */
    static void ensure(Context c) {
        NotificationChannel n = new NotificationChannel(CHANNEL, "Сообщения NIMBUS",
                NotificationManager.IMPORTANCE_HIGH);
        n.enableVibration(true);
        // Wait 0 ms, vibrate 45 ms, pause 70 ms, vibrate 45 ms.
        n.setVibrationPattern(new long[]{0, 45, 70, 45});
        n.setSound(Settings.System.DEFAULT_NOTIFICATION_URI, new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build());
        c.getSystemService(NotificationManager.class).createNotificationChannel(n);
    }

    static void settings(Context c) {
        // The channel must exist for the settings screen to open on it.
        ensure(c);
        c.startActivity(new Intent(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS)
                .putExtra(Settings.EXTRA_APP_PACKAGE, c.getPackageName())
                .putExtra(Settings.EXTRA_CHANNEL_ID, CHANNEL));
    }

    static void sent(View v) {
        v.performHapticFeedback(HapticFeedbackConstants.KEYBOARD_TAP);
        AudioManager a = (AudioManager) v.getContext().getSystemService(Context.AUDIO_SERVICE);
        // The haptic tap above runs in every mode; the tone plays only in Normal mode.
        if (a.getRingerMode() != AudioManager.RINGER_MODE_NORMAL) return;
        try {
            // Volume 45 of 100 on the notification stream; the 100 ms tone is released after 200
            // ms, so it can finish first.
            ToneGenerator t = new ToneGenerator(AudioManager.STREAM_NOTIFICATION, 45);
            t.startTone(ToneGenerator.TONE_PROP_ACK, 100);
            new Handler(Looper.getMainLooper()).postDelayed(t::release, 200);
        } catch (RuntimeException ignored) {}
    }

    static void received(Context c) {
        ensure(c);
        NotificationManager n = c.getSystemService(NotificationManager.class);
        NotificationChannel ch = n.getNotificationChannel(CHANNEL);
        // No alert when notifications are off for the app, the user has lowered the channel below
        // default importance, or any DND filter is active.
        if (!n.areNotificationsEnabled() || ch.getImportance() < NotificationManager.IMPORTANCE_DEFAULT ||
                n.getCurrentInterruptionFilter() != NotificationManager.INTERRUPTION_FILTER_ALL) return;
        int mode = c.getSystemService(AudioManager.class).getRingerMode();
        if (mode == AudioManager.RINGER_MODE_SILENT) return;
        // Vibration runs in Normal and Vibrate modes if the channel still has vibration enabled.
        if (ch.shouldVibrate()) {
            Vibrator v = c.getSystemService(Vibrator.class);
            if (v != null && v.hasVibrator())
                v.vibrate(VibrationEffect.createOneShot(45, VibrationEffect.DEFAULT_AMPLITUDE),
                        new AudioAttributes.Builder()
                                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                                .build());
        }
        // Sound needs Normal mode and a channel sound the user has not removed.
        if (mode != AudioManager.RINGER_MODE_NORMAL || ch.getSound() == null) return;
        try {
            Ringtone r = RingtoneManager.getRingtone(c, ch.getSound());
            if (r == null) return;
            r.setAudioAttributes(new AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build());
            r.play();
            // Playback is stopped after 3 s, which limits long notification sounds.
            new Handler(Looper.getMainLooper()).postDelayed(r::stop, 3000);
        } catch (RuntimeException ignored) {}
    }
}
