// Stand-in for the linphone SDK's Core: a SIP user agent joined to the in-process exchange standin.Pbx (no network, no media).
// Events are queued per Core and fired from iterate() on the caller's (main) thread, or synchronously inside an API call.
package org.linphone.core;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;
import standin.Pbx;

public final class Core {
    private static final class Event { final long due; final Runnable run; Event(long due, Runnable run) { this.due = due; this.run = run; } }

    private final ArrayDeque<Event> events = new ArrayDeque<>();
    private long ticks, lastDue;
    private boolean stopped;
    private final List<CoreListenerStub> listeners = new ArrayList<>();
    private final List<Call> calls = new ArrayList<>();
    private final List<Account> accounts = new ArrayList<>();
    private final List<AuthInfo> auth = new ArrayList<>();
    private Account defaultAccount;

    // Settings the app reads back.
    private boolean mic = true;
    private int maxCalls = 5;
    private String adaptiveAlgorithm = "advanced", videoDevice;
    final VideoActivationPolicy policy = new VideoActivationPolicy();
    private PayloadType[] audioPayloads = {
            new PayloadType("opus", "Opus encoder"), new PayloadType("speex", "Speex encoder"),
            new PayloadType("G722", "G722 encoder"), new PayloadType("PCMU", "G711 u-law"),
            new PayloadType("PCMA", "G711 a-law")};
    private PayloadType[] videoPayloads = {
            new PayloadType("VP8", "VP8 software encoder"), new PayloadType("H264", "H264 MediaCodec encoder"),
            new PayloadType("H265", "H265 MediaCodec encoder"), new PayloadType("AV1", null)};
    private VideoDefinition preferredDefinition;
    private float preferredFramerate;
    private final String[] videoDevices = {"FrontFacingCamera", "BackFacingCamera"};
    private final AudioDevice[] audioDevices = {new AudioDevice(AudioDevice.Type.Earpiece), new AudioDevice(AudioDevice.Type.Speaker)};
    private AudioDevice output = audioDevices[0];

    Core() { videoDevice = videoDevices[0]; }

    // ---- event loop ----
    /** Fires the events that are due, then advances running calls' media counters. Call it from the Core's thread (every 20 ms in the app). */
    public void iterate() {
        if (stopped) return;
        long n;
        synchronized (this) { n = ++ticks; }
        Pbx.tick();
        while (true) {
            Event e;
            synchronized (this) {
                e = events.peekFirst();
                if (e == null || e.due > n) break;
                events.pollFirst();
            }
            e.run.run();
        }
        // Media counters advance once per iterate, not with elapsed time, since no RTP flows here,
        // unlike the SDK, whose stats follow the real streams.
        for (Call c : new ArrayList<>(calls)) c.tick(n);
    }

    /** Thread-safe: runs r from the iterate() that is at least delay iterations ahead, after everything queued earlier. */
    synchronized void queue(int delay, Runnable r) {
        long due = Math.max(ticks + Math.max(1, delay), lastDue);
        lastDue = due;
        events.addLast(new Event(due, r));
    }

    /**
     * Empty here, so this Core works without it; in the SDK a Core must be started before iterate
     * or any call.
     */
    public void start() {}
    /**
     * Unlike the SDK, which terminates live calls and reports End and Released to listeners, this
     * marks each call Released with no callback, drops queued events and cannot be started again.
     */
    public void stop() {
        if (stopped) return;
        stopped = true;
        Pbx.detach(this);
        for (Call c : new ArrayList<>(calls)) c.state = Call.State.Released;
        calls.clear();
        synchronized (this) { events.clear(); }
    }
    public void addListener(CoreListenerStub listener) { if (listener != null && !listeners.contains(listener)) listeners.add(listener); }
    List<CoreListenerStub> listeners() { return new ArrayList<>(listeners); }

    // ---- accounts and registration ----
    public void clearAccounts() {
        for (Account a : accounts) {
            if (a.state == RegistrationState.Ok) queue(1, () -> registration(a, RegistrationState.Cleared, null, "Unregistration done"));
            else a.state = RegistrationState.None;
        }
        accounts.clear();
        defaultAccount = null;
        Pbx.unregister(this);
    }
    public void clearAllAuthInfo() { auth.clear(); }
    public void addAuthInfo(AuthInfo info) { if (info != null) auth.add(info); }
    public AccountParams createAccountParams() { return new AccountParams(); }
    public Account createAccount(AccountParams params) { return new Account(this, params); }
    public void addAccount(Account account) {
        if (account == null || accounts.contains(account)) return;
        accounts.add(account);
        if (account.params.registerEnabled) register(account);
    }
    public void setDefaultAccount(Account account) { defaultAccount = account; }
    public Account getDefaultAccount() { return defaultAccount; }

    /** Progress on the next iterate; the exchange's answer on the one after. */
    void register(Account a) {
        queue(1, () -> {
            if (!accounts.contains(a)) return;
            registration(a, RegistrationState.Progress, null, "Registration in progress");
            String user = a.params.identity == null ? null : a.params.identity.getUsername();
            AuthInfo info = null;
            for (AuthInfo i : auth) if (user != null && user.equals(i.username)) info = i;
            boolean tls = a.params.server != null && a.params.server.getTransport() == TransportType.Tls;
            int code = user == null ? 404 : Pbx.register(this, user, info == null ? null : info.password, tls, info == null ? null : info.tlsCert);
            queue(1, () -> {
                if (!accounts.contains(a)) return;
                if (code == 200) registration(a, RegistrationState.Ok, null, "Registration successful");
                else registration(a, RegistrationState.Failed, new ErrorInfo(code), "Registration failed");
            });
        });
    }

    private void registration(Account a, RegistrationState s, ErrorInfo error, String message) {
        a.state = s;
        if (s == RegistrationState.Failed) a.error = error; else if (s == RegistrationState.Ok) a.error = null;
        for (CoreListenerStub l : listeners()) l.onAccountRegistrationStateChanged(this, a, s, message);
    }

    /** The domain of the default account's identity, used to complete bare numbers. */
    String domain() {
        Account a = defaultAccount != null ? defaultAccount : accounts.isEmpty() ? null : accounts.get(0);
        return a != null && a.params.identity != null && a.params.identity.getDomain() != null ? a.params.identity.getDomain() : "localhost";
    }

    // ---- calls ----
    /** "sip:number@host", "number@host" or a bare number; null for anything else. */
    public Address interpretUrl(String url) {
        if (url == null) return null;
        String u = url.trim();
        if (u.matches("[A-Za-z0-9+*#._~-]+")) return Address.of(u, domain());
        if (u.matches("[A-Za-z0-9+*#._~-]+@[A-Za-z0-9.-]+(:[0-9]{1,5})?")) u = "sip:" + u;
        return Address.parse(u);
    }
    public CallParams createCallParams(Call call) {
        if (call != null) { CallParams p = call.current.copy(); p.audioDirection = p.videoDirection = MediaDirection.SendRecv; return p; }
        return defaultParams(policy.initiate);
    }
    CallParams defaultParams(boolean video) {
        CallParams p = new CallParams();
        p.video = video;
        for (PayloadType t : audioPayloads) if (t.enabled()) { p.audioPayload = t; break; }
        for (PayloadType t : videoPayloads) if (t.enabled()) { p.videoPayload = t; break; }
        p.sentVideo = p.receivedVideo = preferredDefinition != null ? preferredDefinition : new VideoDefinition(640, 480);
        p.sentFramerate = preferredFramerate > 0 ? preferredFramerate : 30f;
        return p;
    }
    /** OutgoingInit fires inside this call; OutgoingProgress and OutgoingRinging (or Error) on later iterates. */
    public Call inviteAddressWithParams(Address address, CallParams params) {
        if (address == null || address.getUsername() == null || stopped) return null;
        Call c = new Call(this, address.clone());
        boolean video = params != null && params.video;
        c.fire(Call.State.OutgoingInit, "Starting outgoing call", null, null, null);
        if (c.state != Call.State.OutgoingInit) return c;
        String me = defaultAccount != null && defaultAccount.params.identity != null ? defaultAccount.params.identity.getUsername() : null;
        Pbx.invite(c, me, address.getUsername(), video);
        return c;
    }
    /** The live calls of this Core (not part of the app's use; handy for tests). */
    public Call[] getCalls() { return calls.toArray(new Call[0]); }
    public int getMaxCalls() { return maxCalls; }
    /**
     * Only stored: neither inviteAddressWithParams nor pbxIncoming checks it, whereas the SDK
     * turns away calls beyond this limit.
     */
    public void setMaxCalls(int max) { maxCalls = max; }
    void added(Call c) { synchronized (this) { if (!calls.contains(c)) calls.add(c); } }
    void removed(Call c) {
        synchronized (this) { calls.remove(c); }
        if (c.conference) { c.conference = false; dissolveIfAlone(); }
    }

    /** Exchange side (standin.Pbx): a new incoming leg; it is announced by a queued IncomingReceived. */
    public Call pbxIncoming(String fromNumber, boolean videoOffer) {
        Call c = new Call(this, Address.of(fromNumber, domain()));
        c.remoteParams = defaultParams(videoOffer);
        return c;
    }

    // ---- conference (mixed on this Core) ----
    /** Joins every answered call of this Core; held calls are resumed. 0 on success. */
    public int addAllToConference() {
        List<Call> joined = new ArrayList<>();
        for (Call c : new ArrayList<>(calls)) {
            Call.State s = c.state;
            if (s == Call.State.StreamsRunning || s == Call.State.Paused || s == Call.State.PausedByRemote || s == Call.State.Pausing
                    || s == Call.State.Updating || s == Call.State.UpdatedByRemote || s == Call.State.Resuming || s == Call.State.Connected) joined.add(c);
        }
        if (joined.isEmpty()) return -1;
        for (Call c : joined) { c.conference = true; if (c.state == Call.State.Paused) c.resume(); }
        return 0;
    }
    /**
     * Empty here; the SDK puts the local user back into the conference.
     */
    public void enterConference() {}
    /** The call leaves the conference and is put on hold; a conference left with one call becomes a plain call. */
    public int removeFromConference(Call call) {
        if (call == null || !call.conference) return -1;
        call.conference = false;
        dissolveIfAlone();
        if (call.state == Call.State.StreamsRunning || call.state == Call.State.PausedByRemote) call.pause();
        return 0;
    }
    private void dissolveIfAlone() {
        List<Call> rest = new ArrayList<>();
        for (Call c : calls) if (c.conference) rest.add(c);
        if (rest.size() <= 1) for (Call c : rest) c.conference = false;
    }

    // ---- media settings (no media flows: most are accepted and ignored) ----
    public void setKeepAliveEnabled(boolean v) {}
    /**
     * Ignored; the SDK plays this sound file while an incoming call rings.
     */
    public void setRing(String path) {}
    public void setVideoCaptureEnabled(boolean v) {}
    public void setVideoDisplayEnabled(boolean v) {}
    public VideoActivationPolicy getVideoActivationPolicy() { return policy; }
    public void setVideoActivationPolicy(VideoActivationPolicy p) { if (p != null && p != policy) { policy.initiate = p.initiate; policy.accept = p.accept; } }
    public PayloadType[] getVideoPayloadTypes() { return videoPayloads.clone(); }
    public void setVideoPayloadTypes(PayloadType[] types) { videoPayloads = types == null ? new PayloadType[0] : types.clone(); }
    public PayloadType[] getAudioPayloadTypes() { return audioPayloads.clone(); }
    public void setAudioPayloadTypes(PayloadType[] types) { audioPayloads = types == null ? new PayloadType[0] : types.clone(); }
    public void setVideoCodecPriorityPolicy(CodecPriorityPolicy p) {}
    public void setEchoCancellationEnabled(boolean v) {}
    public void setUseRfc2833ForDtmf(boolean v) {}
    public void setAdaptiveRateControlEnabled(boolean v) {}
    public void setAdaptiveRateAlgorithm(String a) { adaptiveAlgorithm = a; }
    public String getAdaptiveRateAlgorithm() { return adaptiveAlgorithm; }
    public void setAudioAdaptiveJittcompEnabled(boolean v) {}
    public void setUploadPtime(int v) {}
    public void setDownloadPtime(int v) {}
    public void setUploadBandwidth(int v) {}
    public void setDownloadBandwidth(int v) {}
    public String[] getVideoDevicesList() { return videoDevices.clone(); }
    public String getVideoDevice() { return videoDevice; }
    public void setVideoDevice(String device) { for (String d : videoDevices) if (d.equals(device)) videoDevice = d; }
    public VideoDefinition getPreferredVideoDefinition() { return preferredDefinition; }
    public void setPreferredVideoDefinition(VideoDefinition d) { preferredDefinition = d; }
    public float getPreferredFramerate() { return preferredFramerate; }
    public void setPreferredFramerate(float fps) { preferredFramerate = fps; }
    public boolean isMicEnabled() { return mic; }
    public void setMicEnabled(boolean v) { mic = v; }
    public AudioDevice getOutputAudioDevice() { return output; }
    public void setOutputAudioDevice(AudioDevice d) { output = d; }
    public AudioDevice[] getAudioDevices() { return audioDevices.clone(); }
    /**
     * Ignored, as is the preview window; the SDK renders remote video and the camera preview into
     * these views.
     */
    public void setNativeVideoWindowId(Object window) {}
    public void setNativePreviewWindowId(Object window) {}
    public void setRootCaData(String pem) {}
    /**
     * Ignored, as are setRootCaData and verifyServerCn; the SDK checks the server certificate and
     * its name during TLS.
     */
    public void verifyServerCertificates(boolean v) {}
    public void verifyServerCn(boolean v) {}
    /**
     * Ignored, as is the mandatory flag; the SDK encrypts the media streams with the chosen
     * scheme.
     */
    public void setMediaEncryption(MediaEncryption e) {}
    public void setMediaEncryptionMandatory(boolean v) {}
    /** No network exists, so the exchange is always reachable. */
    public boolean isNetworkReachable() { return true; }
}
