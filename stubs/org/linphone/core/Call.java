// Stand-in for the linphone SDK's Call: one SIP call leg of a Core, signalled through the in-process exchange standin.Pbx.
// One leg is exactly one Call object; it is the object every getter returns and every callback receives.
package org.linphone.core;

import java.util.ArrayList;
import java.util.List;
import standin.Pbx;

public final class Call {
    public enum State {
        Idle, IncomingReceived, OutgoingInit, OutgoingProgress, OutgoingRinging, Connected, StreamsRunning, Pausing, Paused,
        Resuming, Error, End, PausedByRemote, UpdatedByRemote, Updating, Released
    }

    final Core core;
    State state = State.Idle;
    Address remote;
    final CallParams current;
    CallParams remoteParams;
    boolean localHold, conference, cameraEnabled = true, updateAnswered = true, notifyFrame;
    AudioDevice output;
    final CallStats audioStats = new CallStats(StreamType.Audio), videoStats = new CallStats(StreamType.Video);
    private final StringBuilder dtmfIn = new StringBuilder();
    private final List<CallListenerStub> listeners = new ArrayList<>();

    Call(Core core, Address remote) {
        this.core = core; this.remote = remote;
        this.current = core.defaultParams(false);
        this.output = core.getOutputAudioDevice();
    }

    // ---- the SDK members the app uses ----
    public Core getCore() { return core; }
    public Address getRemoteAddress() { return remote; }
    public CallParams getRemoteParams() { return remoteParams; }
    public CallParams getCurrentParams() { return current; }
    public State getState() { return state; }

    public void decline(Reason reason) {
        if (state != State.IncomingReceived) return;
        end("Call declined" + (reason == null ? "" : " (" + reason + ")"));
    }

    /** Answers a ringing incoming call: Connected, then StreamsRunning on later iterates (video only if both sides want it). */
    public void acceptWithParams(CallParams params) {
        if (state != State.IncomingReceived) return;
        Pbx.accept(this, params != null && params.video);
    }

    /** Answers the remote re-INVITE this call is in UpdatedByRemote for; video only if both sides want it. */
    public int acceptUpdate(CallParams params) {
        if (state != State.UpdatedByRemote || updateAnswered) return -1;
        updateAnswered = true;
        Pbx.answerUpdate(this, params != null && params.video);
        return 0;
    }

    /** Offers new media (video on or off): Updating here, UpdatedByRemote on the other side. */
    public int update(CallParams params) {
        if (state != State.StreamsRunning && state != State.PausedByRemote && state != State.Paused) return -1;
        boolean video = params != null ? params.video : current.video;
        State back = state;
        fire(State.Updating, "Updating call", null, null, null);
        if (state != State.Updating) return 0;
        if (!Pbx.reinvite(this, video, localHold)) core.queue(1, () -> apply(back, "Update failed", null, null, null));
        return 0;
    }

    public int terminate() {
        if (state == State.End || state == State.Error || state == State.Released || state == State.Idle) return -1;
        end("Call terminated");
        return 0;
    }

    public int pause() {
        if (state != State.StreamsRunning && state != State.PausedByRemote) return -1;
        localHold = true;
        fire(State.Pausing, "Pausing call", null, null, null);
        if (state != State.Pausing) return 0;
        if (!Pbx.reinvite(this, current.video, true)) core.queue(1, () -> apply(State.Paused, "Call paused", null, null, null));
        return 0;
    }

    public void resume() {
        if (state != State.Paused) return;
        localHold = false;
        fire(State.Resuming, "Resuming call", null, null, null);
        if (state != State.Resuming) return;
        if (!Pbx.reinvite(this, current.video, false)) core.queue(1, () -> apply(State.StreamsRunning, "Streams running", null, null, null));
    }

    /** Attended transfer of this call's party to dest's party; progress arrives through onTransferStateChanged(core, this, state). */
    public int transferToAnother(Call dest) { return dest == null || dest == this ? -1 : Pbx.transfer(this, dest); }

    public void sendDtmf(char dtmf) {
        if (state == State.End || state == State.Error || state == State.Released) return;
        Pbx.dtmf(this, dtmf);
    }
    public void setCameraEnabled(boolean enabled) { cameraEnabled = enabled; }
    public boolean isCameraEnabled() { return cameraEnabled; }
    public AudioDevice getOutputAudioDevice() { return output; }
    public void setOutputAudioDevice(AudioDevice device) { output = device; }
    public CallStats getAudioStats() { return audioStats; }
    /** Null unless video is on. */
    public CallStats getVideoStats() { return current.video ? videoStats : null; }
    public void sendVfuRequest() {}
    public void requestNotifyNextVideoFrameDecoded() { notifyFrame = true; }
    public void addListener(CallListenerStub listener) { if (listener != null && !listeners.contains(listener)) listeners.add(listener); }
    public void removeListener(CallListenerStub listener) { listeners.remove(listener); }

    // ---- test-facing extras (not in the SDK) ----
    /** DTMF digits received from the other side, in order. */
    public String dtmfReceived() { return dtmfIn.toString(); }

    // ---- exchange side: called by standin.Pbx from any thread; everything is queued to this Core's iterate() ----
    /** Queues a state change (after delay iterations) with the agreed video, the remote offer's video and a new remote number (null: unchanged). */
    public void pbxState(int delay, State s, String message, Boolean video, Boolean remoteVideo, String remoteNumber) {
        core.queue(delay, () -> apply(s, message, video, remoteVideo, remoteNumber));
    }
    public void pbxTransfer(int delay, State s) {
        core.queue(delay, () -> { for (CoreListenerStub l : core.listeners()) l.onTransferStateChanged(core, this, s); });
    }
    public void pbxDtmf(char c) { core.queue(1, () -> dtmfIn.append(c)); }

    // ---- internals ----
    boolean live() { return state != State.End && state != State.Error && state != State.Released; }

    private void end(String message) {
        fire(State.End, message, null, null, null);
        core.queue(1, () -> apply(State.Released, "Call released", null, null, null));
        Pbx.hangup(this);
    }

    /** A queued event: dropped once the call has ended (except Released, once). */
    void apply(State s, String message, Boolean video, Boolean remoteVideo, String remoteNumber) {
        if (s == State.Released ? state == State.Released : !live()) return;
        fire(s, message, video, remoteVideo, remoteNumber);
    }

    void fire(State s, String message, Boolean video, Boolean remoteVideo, String remoteNumber) {
        if (video != null) current.video = video;
        if (remoteVideo != null) {
            if (remoteParams == null) remoteParams = core.defaultParams(false);
            remoteParams.video = remoteVideo;
        }
        if (remoteNumber != null) remote = Address.of(remoteNumber, remote.getDomain());
        if (s == State.Pausing || s == State.Paused) current.audioDirection = MediaDirection.SendOnly;
        else if (s == State.PausedByRemote) current.audioDirection = MediaDirection.RecvOnly;
        else if (s == State.StreamsRunning) current.audioDirection = MediaDirection.SendRecv;
        current.videoDirection = current.audioDirection;
        if (s == State.UpdatedByRemote) updateAnswered = false;
        state = s;
        if (s == State.IncomingReceived || s == State.OutgoingInit) core.added(this);
        if (!live()) { core.removed(this); notifyFrame = false; audioStats.idle(); videoStats.idle(); }
        for (CoreListenerStub l : core.listeners()) l.onCallStateChanged(core, this, s, message);
        // A re-INVITE the app did not answer in its callback is answered by the engine: video stays only if it
        // was already on or the activation policy accepts it.
        if (s == State.UpdatedByRemote && state == State.UpdatedByRemote && !updateAnswered) {
            boolean offer = remoteParams != null && remoteParams.video;
            updateAnswered = true;
            Pbx.answerUpdate(this, offer && (current.video || core.policy.accept));
        }
    }

    /** One iteration of a running call: counters advance, and a requested decoded-frame notice is given. */
    void tick(long n) {
        if (state != State.StreamsRunning) { audioStats.idle(); videoStats.idle(); return; }
        audioStats.tick();
        if (current.video) videoStats.tick(); else videoStats.idle();
        if (notifyFrame && current.video && remoteParams != null && remoteParams.video) {
            notifyFrame = false;
            for (CallListenerStub l : new ArrayList<>(listeners)) l.onNextVideoFrameDecoded(this);
        }
        if (n % 50 == 0) {
            for (CoreListenerStub l : core.listeners()) l.onCallStatsUpdated(core, this, audioStats);
            if (current.video) for (CoreListenerStub l : core.listeners()) l.onCallStatsUpdated(core, this, videoStats);
        }
    }
}
