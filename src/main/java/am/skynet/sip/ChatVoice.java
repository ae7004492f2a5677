/*
 * Records voice clips and plays them back through static state shared by the whole process,
 * holding one recorder and one player at a time. start creates an outgoing-<millis>.m4a file and a
 * MediaRecorder, then posts a sampler to the main looper. The sampler reads the peak amplitude
 * every 90 ms into peaks and the Level listener until stop or cancel ends the recording. wave
 * condenses peaks into a digit string, and Wave draws such a string as bars coloured up to a
 * playback fraction. play loads one file under a message id that loaded and isPlaying compare
 * against.
 */
package am.skynet.sip;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioAttributes;
import android.media.MediaPlayer;
import android.media.MediaRecorder;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.io.File;
import java.util.ArrayList;

final class ChatVoice {

    interface Level {
        void at(int level, int seconds);
    }

    static final int MAX_SECONDS = 300;
    static MediaRecorder recorder;
    static File target;
    static Level listener;
    static long startedAt;
    /**
     * Each entry is a level from 0 to 9, one per sample. The 4000 cap is above the roughly 3333
     * samples a 300 second clip yields at 90 ms each.
     */
    static final ArrayList<Integer> peaks = new ArrayList<>();
    static final Handler beat = new Handler(Looper.getMainLooper());
    static MediaPlayer player;
    /**
     * Id of the message whose file the player holds; it is empty whenever no player is loaded.
     */
    static String loadedId = "";

    static final Runnable sampler = new Runnable() {
        @Override
        public void run() {
            // Clearing recorder ends the loop at its next run, even if a callback was already
            // queued.
            if (recorder == null) {
                return;
            }
            int amplitude = 0;
            try {
                amplitude = recorder.getMaxAmplitude();
            } catch (RuntimeException ignored) {
            }
            // The peak amplitude is scaled at 2600 per step and capped at 9: 13000 gives 5, and
            // anything from 23400 up gives 9. A failed read counts as 0.
            int level = Math.min(9, amplitude / 2600);
            if (peaks.size() < 4000) {
                peaks.add(level);
            }
            if (listener != null) {
                listener.at(level, (int) ((SystemClock.elapsedRealtime() - startedAt) / 1000));
            }
            beat.postDelayed(this, 90);
        }
    };

    static boolean recording() {
        return recorder != null;
    }

    static int seconds() {
        return (int) ((SystemClock.elapsedRealtime() - startedAt) / 1000);
    }

    static void start(Context context, Level level) throws Exception {
        // Any loaded clip is stopped and released first, so loaded and isPlaying report false
        // while recording.
        stopPlayback();
        target = ChatMedia.outgoing(context, "outgoing-" + System.currentTimeMillis() + ".m4a");
        // The Context constructor is used from API 31 on; older versions use the no-argument one.
        MediaRecorder next = Build.VERSION.SDK_INT >= 31
                ? new MediaRecorder(context)
                : new MediaRecorder();
        next.setAudioSource(MediaRecorder.AudioSource.MIC);
        next.setOutputFormat(MediaRecorder.OutputFormat.MPEG_4);
        next.setAudioEncoder(MediaRecorder.AudioEncoder.AAC);
        next.setAudioSamplingRate(44100);
        next.setAudioEncodingBitRate(64000);
        // The recorder stops itself at 300000 ms or ChatMedia.MAX_VOICE bytes, but the sampler and
        // the elapsed seconds keep running until stop is called.
        next.setMaxDuration(MAX_SECONDS * 1000);
        next.setMaxFileSize(ChatMedia.MAX_VOICE);
        next.setOutputFile(target.getPath());
        try {
            next.prepare();
            next.start();
        } catch (Exception e) {
            next.release();
            target.delete();
            throw e;
        }
        // The recorder is published only after start() succeeds. If prepare or start throws,
        // it is released and recording() stays false.
        recorder = next;
        listener = level;
        // peaks and startedAt are reset only after a successful start, so a failed attempt leaves
        // the previous wave and start time in place.
        peaks.clear();
        startedAt = SystemClock.elapsedRealtime();
        beat.post(sampler);
    }

    static File stop() {
        // The fields are cleared before stopping, so the sampler and recording() see the end at
        // once even if stop throws.
        MediaRecorder active = recorder;
        recorder = null;
        listener = null;
        beat.removeCallbacks(sampler);
        if (active == null) {
            return null;
        }
        File file = target;
        boolean ok = true;
        try {
            // MediaRecorder.stop throws a RuntimeException when no valid audio was captured, for
            // example when stop follows start almost at once. The file is then deleted and null
            // returned.
            active.stop();
        } catch (RuntimeException ignored) {
            ok = false;
        } finally {
            active.release();
        }
        target = null;
        if (!ok && file != null) {
            file.delete();
            return null;
        }
        // Discard clips too small to hold usable audio.
        if (file != null && file.length() < 1024) {
            file.delete();
            return null;
        }
        return file;
    }

    static void cancel() {
        // Reuses stop's cleanup and then deletes whatever clip stop kept, so nothing is left on
        // disk.
        File file = stop();
        if (file != null) {
            file.delete();
        }
    }

    static String wave() {
        StringBuilder output = new StringBuilder();
        if (peaks.isEmpty()) {
            return "1111111111";
        }
        // Always emits 40 digits. Bar b averages peaks from size*b/40 up to size*(b+1)/40, at
        // least one sample wide. With 100 peaks, bar 0 averages indices 0 and 1; with 10 peaks,
        // several bars reuse one sample. Averages are clamped to 1..9, so silence still draws a
        // stub.
        for (int bar = 0; bar < 40; bar++) {
            int first = peaks.size() * bar / 40;
            int last = Math.max(first + 1, peaks.size() * (bar + 1) / 40);
            int sum = 0;
            for (int index = first; index < last && index < peaks.size(); index++) {
                sum += peaks.get(index);
            }
            output.append(Math.min(9, Math.max(1, sum / Math.max(1, last - first))));
        }
        return output.toString();
    }

    static boolean isPlaying(String id) {
        return player != null && id.equals(loadedId) && player.isPlaying();
    }

    static boolean loaded(String id) {
        return player != null && id.equals(loadedId);
    }

    static int position() {
        try {
            return player == null ? 0 : player.getCurrentPosition();
        } catch (IllegalStateException ignored) {
            return 0;
        }
    }

    static int duration() {
        try {
            return player == null ? 0 : player.getDuration();
        } catch (IllegalStateException ignored) {
            return 0;
        }
    }

    static void stopPlayback() {
        // The fields are cleared before stop and release, so loaded and isPlaying report false at
        // once. The IllegalStateException that stop can raise in some player states is ignored so
        // that release still runs.
        MediaPlayer old = player;
        player = null;
        loadedId = "";
        if (old != null) {
            try {
                old.stop();
            } catch (IllegalStateException ignored) {
            }
            old.release();
        }
    }

    static void play(File file, String id, MediaPlayer.OnCompletionListener completed) throws Exception {
        stopPlayback();
        MediaPlayer next = new MediaPlayer();
        next.setAudioAttributes(new AudioAttributes.Builder()
                .setUsage(AudioAttributes.USAGE_MEDIA)
                .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                .build());
        try {
            next.setDataSource(file.getPath());
            // prepare is synchronous, so a missing or unreadable file fails here, and the player
            // is released before the error is rethrown.
            next.prepare();
        } catch (Exception e) {
            next.release();
            throw e;
        }
        // On completion the player releases itself through stopPlayback before the caller's
        // listener runs, so inside that listener loaded(id) already reports false.
        next.setOnCompletionListener(finished -> {
            stopPlayback();
            if (completed != null) {
                completed.onCompletion(finished);
            }
        });
        next.start();
        // player and loadedId are set only after start, so callers never see a player that was not
        // started.
        player = next;
        loadedId = id;
    }

    /**
     * pause and resume act only on the loaded player and do nothing when none is loaded.
     */
    static void pause() {
        if (player != null && player.isPlaying()) {
            player.pause();
        }
    }

    static void resume() {
        if (player != null && !player.isPlaying()) {
            player.start();
        }
    }

    static final class Wave extends View {
        String bars = "1111111111";
        float progress;
        int active = ChatMedia.ACCENT;
        int idle = 0xFFC9BCDD;
        final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        Wave(Context context) {
            super(context);
            paint.setStrokeCap(Paint.Cap.ROUND);
        }

        /**
         * value is a digit string such as wave() returns, and null or empty shows ten minimum
         * bars. fraction is the played share from 0 to 1.
         */
        void show(String value, float fraction) {
            bars = value == null || value.isEmpty() ? "1111111111" : value;
            progress = fraction;
            invalidate();
        }

        void colors(int activeColor, int idleColor) {
            active = activeColor;
            idle = idleColor;
            invalidate();
        }

        @Override
        protected void onDraw(Canvas canvas) {
            int count = bars.length();
            if (count == 0) {
                return;
            }
            float density = getResources().getDisplayMetrics().density;
            float slot = getWidth() / (float) count;
            // The stroke is 55% of a bar's slot, clamped between 2 and 3 dp.
            paint.setStrokeWidth(Math.max(2 * density, Math.min(3 * density, slot * 0.55f)));
            for (int index = 0; index < count; index++) {
                // Each character is read as a digit and clamped to 1..9, so a character sorting
                // below 0 draws as 1 and one above 9 draws as 9.
                int level = Math.max(1, Math.min(9, bars.charAt(index) - '0'));
                // Height runs from 26.2% of the view at level 1 to 91.8% at level 9, never below 3
                // dp, and is centred vertically.
                float height = Math.max(3 * density, getHeight() * (0.18f + level * 0.082f));
                float x = slot * index + slot / 2;
                float y = (getHeight() - height) / 2;
                // Bars whose index is at most progress times count get the active colour. With 40
                // bars and progress 0.5, bars 0 through 20 are active, and bar 0 is active even at
                // 0.
                paint.setColor(index <= progress * count ? active : idle);
                canvas.drawLine(x, y, x, y + height, paint);
            }
        }
    }
}
