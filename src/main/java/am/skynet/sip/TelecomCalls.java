package am.skynet.sip;

import android.content.ComponentName;
import android.net.Uri;
import android.os.Bundle;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.PhoneAccount;
import android.telecom.PhoneAccountHandle;
import android.telecom.TelecomManager;

import java.util.UUID;

import org.linphone.core.Call;

/**
 * Hands the ringing incoming call to Android Telecom as a self-managed call (API 26+), so the
 * system knows about it: audio focus, other apps' calls, car and watch controls. Telecom draws no
 * UI for such calls; when it asks for one, the service's own notification and ringer are shown.
 * One call is bound at a time, matched to the Connection through a random token in the request
 * extras. Outgoing calls and team legs never come here. Everything runs on the main thread.
 */
final class TelecomCalls {
    static final String TOKEN = "am.skynet.sip.TELECOM_TOKEN";
    /** Telecom that has not asked for the UI by then gets the service's own presentation. */
    static final long UI_TIMEOUT = 4000;
    final SipService service;
    PhoneAccountHandle handle;
    Call bound;
    String token;
    SipConnection connection;
    /** True from addNewIncomingCall until Telecom asks for the UI, refuses, or times out. */
    boolean awaiting;

    /** Runs before the service has a context: only the reference is kept. */
    TelecomCalls(SipService service) { this.service = service; }

    /**
     * True when Telecom owns the presentation of this call; false, with nothing left behind,
     * makes the service present it itself at once.
     */
    boolean incoming(Call call) {
        if (bound != null) return false;
        try {
            TelecomManager telecom = service.getSystemService(TelecomManager.class);
            if (telecom == null) return false;
            if (handle == null) {
                PhoneAccountHandle account = new PhoneAccountHandle(new ComponentName(service, SipConnectionService.class), "sip");
                telecom.registerPhoneAccount(PhoneAccount.builder(account, "SKYNET SIP")
                        .setCapabilities(PhoneAccount.CAPABILITY_SELF_MANAGED)
                        .addSupportedUriScheme(PhoneAccount.SCHEME_SIP).build());
                handle = account;
            }
            String t = UUID.randomUUID().toString();
            // Set before the request: Telecom may answer it synchronously.
            bound = call; token = t; awaiting = true;
            Bundle extras = new Bundle();
            extras.putString(TOKEN, t);
            extras.putParcelable(TelecomManager.EXTRA_INCOMING_CALL_ADDRESS, address());
            telecom.addNewIncomingCall(handle, extras);
            CallDiag.add("telecom incoming requested");
            service.handler.postDelayed(() -> timeout(t), UI_TIMEOUT);
            return true;
        } catch (RuntimeException refused) {
            // SecurityException without MANAGE_OWN_CALLS, or Telecom unavailable.
            CallDiag.add("telecom unavailable: " + refused.getClass().getSimpleName());
            release();
            return false;
        }
    }

    /** Forgets the bound call; the Connection, if any, is the caller's to close. */
    void release() { connection = null; bound = null; token = null; awaiting = false; }

    Uri address() { return Uri.fromParts(PhoneAccount.SCHEME_SIP, service.peer == null ? "" : service.peer, null); }

    boolean ringing() { return bound != null && service.call == bound && service.incoming && !service.answered; }

    static boolean over(Call.State s) { return s == Call.State.End || s == Call.State.Error || s == Call.State.Released; }

    /**
     * For the bound call only; any other call, or a state after end(), is ignored. End, Error and
     * Released all end the Telecom call.
     */
    void state(Call call, Call.State s) {
        if (call == null || call != bound) return;
        if (over(s)) { end(); return; }
        if (s == Call.State.Connected || s == Call.State.StreamsRunning) {
            awaiting = false;
            if (connection != null) connection.setActive();
        } else if (s == Call.State.Paused && connection != null) connection.setOnHold();
    }

    /** While true, the service posts no incoming notification of its own. */
    boolean awaitingUi() { return awaiting; }

    /**
     * Idempotent. Fields are cleared before the Connection is disconnected, so a callback that
     * re-enters (disconnect, hangup, End, finishCall, end) finds nothing left to do. The cause is
     * read while the service still describes the finished call.
     */
    void end() {
        SipConnection c = connection;
        Call call = bound;
        release();
        if (c == null) return;
        int cause;
        if (call != null && call.getState() == Call.State.Error) cause = DisconnectCause.ERROR;
        else if (c.local) cause = DisconnectCause.LOCAL;
        else if (call != null && service.call == call && service.incoming && !service.answered) cause = DisconnectCause.MISSED;
        else cause = DisconnectCause.REMOTE;
        CallDiag.add("telecom ended cause:" + cause);
        c.setDisconnected(new DisconnectCause(cause));
        c.destroy();
    }

    /**
     * Never null. A stale or missing token, a call that is over or no longer the service's, or
     * a second request for the same call gets a failed Connection.
     */
    Connection create(String t) {
        if (t == null || !t.equals(token) || connection != null || bound == null || service.call != bound || over(bound.getState()))
            return Connection.createFailedConnection(new DisconnectCause(DisconnectCause.CANCELED));
        SipConnection c = new SipConnection();
        c.setConnectionProperties(Connection.PROPERTY_SELF_MANAGED);
        c.setAudioModeIsVoip(true);
        c.setAddress(address(), TelecomManager.PRESENTATION_ALLOWED);
        c.setCallerDisplayName(service.peerLabel(), TelecomManager.PRESENTATION_ALLOWED);
        c.setConnectionCapabilities(Connection.CAPABILITY_HOLD | Connection.CAPABILITY_SUPPORT_HOLD | Connection.CAPABILITY_MUTE);
        connection = c;
        // Answered in the app before Telecom got this far.
        if (service.answered) c.setActive(); else c.setRinging();
        CallDiag.add("telecom connection created");
        return c;
    }

    /** Telecom refused the call: the service presents it itself if it still rings. */
    void failed(String t) {
        if (t == null || !t.equals(token)) return;
        boolean present = ringing();
        SipConnection c = connection;
        release();
        if (c != null) { c.setDisconnected(new DisconnectCause(DisconnectCause.CANCELED)); c.destroy(); }
        CallDiag.add("telecom refused the call");
        if (present) service.presentIncoming();
    }

    /**
     * Telecom that never calls back would leave the call ringing silently. Without a Connection
     * this counts as a refusal; with one, the Telecom call stays and only the UI is shown.
     */
    void timeout(String t) {
        if (!t.equals(token) || !awaiting) return;
        CallDiag.add("telecom ui timeout");
        if (connection == null) { failed(t); return; }
        awaiting = false;
        if (ringing()) service.presentIncoming();
    }

    /** Callbacks from Telecom; each acts only while this is the current Connection. */
    final class SipConnection extends Connection {
        /** Set when Telecom ended the call from this side, before the hangup it causes. */
        boolean local;

        @Override public void onShowIncomingCallUi() {
            if (this != connection || !awaiting) return;
            awaiting = false;
            if (ringing()) service.presentIncoming();
        }

        /** Audio only, as the service's answer(); onAnswer(int) lands here too. */
        @Override public void onAnswer() { if (this == connection && ringing()) service.answer(); }

        @Override public void onReject() { hangup("telecom_reject"); }
        @Override public void onDisconnect() { hangup("telecom_disconnect"); }
        @Override public void onAbort() { hangup("telecom_disconnect"); }

        void hangup(String source) {
            if (this != connection) return;
            local = true;
            service.hangup(source);
        }

        @Override public void onHold() {
            if (this == connection && service.call == bound && bound.getState() != Call.State.Paused) service.hold();
        }

        @Override public void onUnhold() {
            if (this == connection && service.call == bound && bound.getState() == Call.State.Paused) service.hold();
        }

        @Override public void onSilence() { if (this == connection) service.ringer.stop(); }

        @Override public void onPlayDtmfTone(char c) { if (this == connection && service.call == bound) service.dtmf(c); }
    }
}
