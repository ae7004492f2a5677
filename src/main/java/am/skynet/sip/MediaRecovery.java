/*
 * Runs recovery checks at most once per second on the current call, driven by repeated tick calls
 * from the caller. A change of call resets all state and moves a decoded-frame listener onto the
 * new call. Each tick timestamps the last audio and video RTP arrival from the receive counters
 * and, while video is enabled, logs stats every 5 s. Missing video RTP or missing decoded pictures
 * trigger key frame requests, and idle audio triggers a renegotiation with growing delays. The
 * listener and the picture checks share pictureSeen, pictureEver and armed.
 */
package am.skynet.sip;

import android.os.SystemClock;
import android.util.Log;

import org.linphone.core.Call;
import org.linphone.core.CallListenerStub;
import org.linphone.core.CallParams;
import org.linphone.core.CallStats;
import org.linphone.core.Core;
import org.linphone.core.MediaDirection;
import org.linphone.core.PayloadType;
import org.linphone.core.VideoDefinition;

/**
 * Recovers lost media without touching healthy calls. A stale video stream asks
 * the remote encoder for a fresh key frame; audio reception that stays idle is
 * repaired with a backed-off in-dialog media renegotiation.
 */
final class MediaRecovery {
    /**
     * lastTick throttles tick; lastRepair and attempts drive the audio repair backoff; lastVfu
     * spaces key frame requests made for stale video RTP.
     */
    private long lastTick;
    private long lastRepair;
    private long lastVfu;
    private int attempts;

    /**
     * Call that holds the listener; tick compares it by identity to detect a call switch.
     */
    private Call watched;
    private long audioSeen;
    private long videoSeen;
    /**
     * Starting at -1 makes the first counter read always differ, so it counts as a fresh arrival.
     */
    private long audioPackets = -1;
    private long videoPackets = -1;
    private long started;
    private long lastReport;
    /**
     * Time video first became expected, or 0 while it is not; the first picture deadline counts
     * from here.
     */
    private long videoWanted;
    private long pictureSeen;
    private long lastPictureVfu;
    private int pictureVfu;
    /**
     * True while a next-frame notification is pending; the listener clears it so the next picture
     * check requests another one.
     */
    private boolean armed;
    private boolean pictureEver;
    private boolean decodedEver;

    /**
     * Each callback answers one notification request, records when a frame was decoded and disarms
     * so watchPicture asks again.
     */
    private final CallListenerStub pictures = new CallListenerStub() {
        @Override
        public void onNextVideoFrameDecoded(Call call) {
            if (!decodedEver) {
                decodedEver = true;
                CallDiag.add("first decoded video frame");
            }
            pictureSeen = SystemClock.elapsedRealtime();
            pictureEver = true;
            armed = false;
        }
    };

    /**
     * Only SendRecv and RecvOnly mean media flows towards us; SendOnly and Inactive never count as
     * receiving.
     */
    private static boolean receiving(MediaDirection direction) {
        return direction == MediaDirection.SendRecv || direction == MediaDirection.RecvOnly;
    }

    /**
     * Detaches the listener from the old call first and ignores listener errors, so the switch
     * always completes. Seeding timestamps with now gives the new call a fresh grace period.
     */
    private void reset(Call call, long now) {
        if (watched != null) try { watched.removeListener(pictures); } catch (RuntimeException ignored) {}
        watched = call;
        audioSeen = videoSeen = started = now;
        audioPackets = videoPackets = -1;
        lastRepair = lastVfu = lastReport = lastPictureVfu = videoWanted = pictureSeen = 0;
        pictureVfu = attempts = 0;
        armed = pictureEver = decodedEver = false;
        if (call != null) try { call.addListener(pictures); } catch (RuntimeException ignored) {}
    }

    private void watchPicture(Call call, CallParams current, long now) {
        if (!armed) {
            armed = true;
            try { call.requestNotifyNextVideoFrameDecoded(); } catch (RuntimeException ignored) {}
        }
        if (!pictureEver) {
            try {
                VideoDefinition received = current.getReceivedVideoDefinition();
                if (received != null && received.getWidth() > 0 && received.getHeight() > 0) {
                    pictureEver = true;   // learned straight from the media plane
                }
            } catch (RuntimeException ignored) {}
        }
        // A call can be fully established while no picture is ever decoded.
        // Give the first picture a deadline; afterwards a gap in decoded frames
        // flags a hung decoder.
        boolean blank = !pictureEver && now - videoWanted >= 1_500;
        boolean frozen = pictureEver && pictureSeen != 0 && now - pictureSeen >= 4_000;
        // The first 15 picture key frame requests are spaced 2 s apart, later ones 10 s apart.
        if ((blank || frozen) && now - lastPictureVfu >= (pictureVfu < 15 ? 2_000 : 10_000)) {
            lastPictureVfu = now;
            pictureVfu++;
            CallDiag.flag();
            try {
                call.sendVfuRequest();
                CallDiag.add("key frame requested blind:" + blank
                        + " frozen:" + frozen + " attempt:" + pictureVfu);
                Log.i("SKYNET-RECOVERY",
                        "Video without a decoded picture; key frame requested blind="
                                + blank + " frozen=" + frozen + " attempt=" + pictureVfu);
            } catch (RuntimeException error) {
                Log.w("SKYNET-RECOVERY", "Key frame request deferred", error);
            }
        }
        // A frame decoded under 4 s ago restores the short 2 s spacing for the next outage.
        if (pictureSeen != 0 && now - pictureSeen < 4_000) pictureVfu = 0;
    }

    private void report(CallStats audio, CallStats video, CallParams current, long now) {
        StringBuilder line = new StringBuilder("media");
        if (audio != null) {
            line.append(" audio rx:").append(audio.getRtpPacketRecv())
                    .append(" tx:").append(audio.getRtpPacketSent())
                    .append(" loss:").append(audio.getRtpCumPacketLoss());
        }
        if (video != null) {
            line.append(" video rx:").append(video.getRtpPacketRecv())
                    .append(" tx:").append(video.getRtpPacketSent())
                    .append(" disc:").append(video.getRtpDiscarded())
                    .append(" loss:").append(video.getRtpCumPacketLoss())
                    .append(" dlkbps:").append((int) video.getDownloadBandwidth())
                    .append(" ulkbps:").append((int) video.getUploadBandwidth());
        }
        // -1 means no frame has been decoded on this call yet.
        line.append(" picture_age:").append(pictureSeen == 0 ? -1 : now - pictureSeen);
        // The codec and resolution part is guarded separately so a failure there still leaves the
        // packet counters in the line.
        try {
            PayloadType codec = current.getUsedVideoPayloadType();
            VideoDefinition sent = current.getSentVideoDefinition();
            VideoDefinition received = current.getReceivedVideoDefinition();
            line.append(" codec:").append(codec == null ? "none" : codec.getMimeType())
                    .append(" sent:").append(sent == null ? "none"
                            : sent.getWidth() + "x" + sent.getHeight())
                    .append(" recv:").append(received == null ? "none"
                            : received.getWidth() + "x" + received.getHeight())
                    .append(" vdir:").append(current.getVideoDirection());
        } catch (RuntimeException ignored) {}
        CallDiag.add(line.toString());
    }

    void tick(Core core, Call call) {
        long now = SystemClock.elapsedRealtime();
        if (now - lastTick < 1_000) return;
        lastTick = now;
        // Also covers a null call, which detaches the listener and clears the state.
        if (call != watched) reset(call, now);
        if (call == null) return;
        // Outside StreamsRunning the timestamps keep moving, so time spent in call setup or on
        // hold never counts as idle media.
        if (call.getState() != Call.State.StreamsRunning) {
            videoSeen = audioSeen = now;
            return;
        }
        // Skips the tick without refreshing timestamps, so an outage on a reachable network can
        // still be judged later.
        if (!core.isNetworkReachable()) return;
        try {
            CallParams current = call.getCurrentParams();
            CallParams remote = call.getRemoteParams();
            CallStats audio = call.getAudioStats();
            CallStats video = current.isVideoEnabled() ? call.getVideoStats() : null;
            boolean audioExpected = receiving(current.getAudioDirection());
            // Video is expected only when we receive it and the remote side also sends it.
            boolean videoExpected = current.isVideoEnabled() && receiving(current.getVideoDirection())
                    && remote != null && remote.isVideoEnabled()
                    && (remote.getVideoDirection() == MediaDirection.SendRecv
                    || remote.getVideoDirection() == MediaDirection.SendOnly);
            if (audio != null) {
                long packets = audio.getRtpPacketRecv();
                // Any change in the counter, in either direction, counts as arrival.
                if (packets != audioPackets) { audioPackets = packets; audioSeen = now; }
            }
            if (video != null) {
                long packets = video.getRtpPacketRecv();
                if (packets != videoPackets) { videoPackets = packets; videoSeen = now; }
            }
            // lastReport of 0 makes the first report immediate.
            if (current.isVideoEnabled() && (lastReport == 0 || now - lastReport >= 5_000)) {
                lastReport = now;
                report(audio, video, current, now);
            }
            // Audio that is not being received cannot go stale.
            if (!audioExpected) audioSeen = now;
            // Remote-only, audio-only and paused video are not transport failures.
            if (!videoExpected) videoSeen = now;
            // Clearing videoWanted restarts the first picture deadline if video is expected again.
            if (!videoExpected) {
                videoWanted = 0;
                armed = false;
            } else {
                if (videoWanted == 0) videoWanted = now;
                watchPicture(call, current, now);
            }
            // No stale decisions for 5 s after the call was picked up; the picture checks above
            // still run.
            if (now - started < 5_000) return;
            boolean videoStale = videoExpected && now - videoSeen >= 3_000;
            // Audio is stale once RTP has been idle and no RTCP arrives either.
            boolean audioStale = audioExpected && now - audioSeen >= 6_000
                    && (audio == null || audio.getRtcpDownloadBandwidth() == 0);

            // Stale video RTP asks for a key frame at most once every 5 s.
            if (videoStale && now - lastVfu >= 5_000) {
                lastVfu = now;
                call.sendVfuRequest();
                CallDiag.add("video rtp stale, key frame requested");
                CallDiag.flag();
                Log.i("SKYNET-RECOVERY", "Requested video keyframe");
            }
            // Example: the first repair runs at once, the second waits 15 s, the third 30 s, and
            // later ones 60 s each.
            long delay = attempts == 0 ? 0 : attempts == 1 ? 15_000 : attempts == 2 ? 30_000 : 60_000;
            if (audioStale && now - lastRepair >= delay) {
                lastRepair = now;
                attempts++;
                CallDiag.flag();
                // Re-sends the call with a copy of its current parameters to renegotiate the
                // media; the int result is only logged.
                int result = call.update(current.copy());
                CallDiag.add("audio renegotiation attempt:" + attempts + " result:" + result);
                Log.i("SKYNET-RECOVERY", "Media renegotiation audio=" + audioStale
                        + " attempt=" + attempts + " result=" + result);
            }
            // The backoff starts over only once both media are healthy and 30 s have passed since
            // the last repair.
            if (!audioStale && !videoStale && now - lastRepair >= 30_000) attempts = 0;
        } catch (RuntimeException error) {
            Log.w("SKYNET-RECOVERY", "Recovery deferred", error);
        }
    }
}
