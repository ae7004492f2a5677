/*
 * Runs a consultation from an answered voice call: it holds the client, calls a colleague, and
 * then merges all three, transfers the client or goes back to the client. begin pauses the current
 * call. When state() sees that call reach Paused, it posts invite, which dials the target. state()
 * also handles either leg ending, and transferState watches the client call during a transfer. All
 * methods share original, second and the flags, and reset clears them. Delayed checks on
 * service.handler compare saved call references so that a stale timer leaves a later consultation
 * alone.
 */
package am.skynet.sip;

import static org.linphone.core.Call.State.Connected;
import static org.linphone.core.Call.State.End;
import static org.linphone.core.Call.State.Error;
import static org.linphone.core.Call.State.Paused;
import static org.linphone.core.Call.State.Pausing;
import static org.linphone.core.Call.State.Released;
import static org.linphone.core.Call.State.StreamsRunning;
import static org.linphone.core.Call.State.Updating;

import android.widget.Toast;

import org.linphone.core.Address;
import org.linphone.core.Call;
import org.linphone.core.CallParams;

final class TeamCalls {
    final SipService service;
    /**
     * original is the held client call and second is the colleague leg; active() means a
     * consultation exists as long as original is set.
     */
    Call original, second;
    String target = "", mode = "";
    /**
     * waiting lasts from begin until Paused is seen. inviting is true only while
     * inviteAddressWithParams runs, so a state event for a call other than original during that
     * call is taken as the colleague leg. ending marks a hangup in progress.
     */
    boolean waiting, inviting, joined, ending, transferring;
    /**
     * Counts transfer attempts and is never reset, so each transfer timer can recognise its own
     * attempt.
     */
    int transfers;
    TeamCalls(SipService service) { this.service = service; }

    boolean active() { return original != null; }
    void notice(String text) { Toast.makeText(service, text, Toast.LENGTH_LONG).show(); }
    /**
     * The checks go from most to least specific, and without a consultation the service's own
     * status is shown.
     */
    String label() {
        if (transferring) return "Перевод звонка…";
        if (joined) return "Конференция · 3 участника";
        if (second != null && (second.getState() == StreamsRunning || second.getState() == Connected)) return "Сотрудник ответил · клиент на удержании";
        if (active()) return "Вызов сотрудника · клиент на удержании";
        return SipService.callStatus;
    }
    boolean ready() { return second != null && (second.getState() == StreamsRunning || second.getState() == Connected); }

    /**
     * Requires an answered call in StreamsRunning, and a target of 3 to 9 digits that is neither
     * the own user nor the current peer. For example, "1234" passes and "12" fails.
     */
    boolean begin(String number, String source) {
        if (active() || service.call == null || !service.answered || service.call.getState() != StreamsRunning) return false;
        if (!number.matches("[0-9]{3,9}") || number.equals(ChatApi.user(service)) || number.equals(service.peer)) return false;
        if (service.call.getCurrentParams().isVideoEnabled()) { notice("Конференция доступна в голосовом разговоре"); return false; }
        final Call first = original = service.call;
        target = number; mode = source; waiting = true;
        // If pause fails, nothing has changed on the call, so clearing the fields is enough.
        if (first.pause() != 0) { reset(); return false; }
        // If Paused has not arrived within 8 s, the client is resumed. The original == first check
        // keeps this timer from touching a later consultation.
        service.handler.postDelayed(() -> {
            if (original == first && waiting) {
                waiting = false; reset(); first.resume();
                notice("Не удалось поставить клиента на удержание");
                service.update();
            }
        }, 8000);
        service.update();
        return true;
    }

    void invite() {
        if (original == null || !waiting) return;
        // waiting is cleared first so that a second Paused event cannot dial twice.
        waiting = false;
        Address address = service.core.interpretUrl(target);
        if (address == null) { cancel(); return; }
        CallParams params = service.core.createCallParams(null);
        params.setVideoEnabled(false);
        inviting = true;
        Call call = service.core.inviteAddressWithParams(address, params);
        inviting = false;
        if (call == null) { cancel(); notice("Не удалось вызвать сотрудника"); return; }
        second = call;
        // After 45 s without an answer or a merge, cancel returns to the client, unless second has
        // since been replaced.
        service.handler.postDelayed(() -> {
            if (second == call && !ready() && !joined) { cancel(); notice("Сотрудник не ответил. Возвращаемся к клиенту"); }
        }, 45000);
        service.update();
    }

    /**
     * Returns true when the event belonged to the colleague leg, or when the colleague was
     * promoted to the main call.
     */
    boolean state(Call call, Call.State state) {
        if (original == null) return false;
        // Returns false so the pause event is still processed as a normal event.
        if (call == original && state == Paused && waiting) { service.handler.post(this::invite); return false; }
        if (call != original && (call == second || inviting)) {
            second = call;
            if (state == End || state == Error) {
                // During a hangup or a transfer the colleague leg is expected to end, so only the
                // display is refreshed.
                if (ending || transferring) { service.update(); return true; }
                // The fields are copied before reset because reset nulls them.
                Call savedOriginal = original; boolean wasJoined = joined; reset();
                if (savedOriginal != null && savedOriginal.getState() != End && savedOriginal.getState() != Released) {
                    if (wasJoined) service.core.removeFromConference(savedOriginal);
                    resumeSafe(savedOriginal, 0);
                }
                notice("Сотрудник отключился. Возвращаемся к клиенту");
            }
            service.update(); return true;
        }
        if (call == original && (state == End || state == Error)) {
            if (ending) { reset(); return false; }
            if (transferring) {
                Call targetCall = second; reset();
                if (targetCall != null) targetCall.terminate();
                return false;
            }
            // If the client hangs up while the colleague is still live, the client call is saved
            // to history first. The colleague then becomes service.call as an outgoing call, and
            // its connect time is set only if it already answered.
            Call other = second; boolean wasJoined = joined; reset();
            if (other != null && other.getState() != End && other.getState() != Released && other.getState() != Error) {
                service.saveHistory(service.incoming ? "Входящий" : "Исходящий");
                service.call = other; service.peer = other.getRemoteAddress().getUsername(); service.incoming = false;
                service.answered = other.getState() == StreamsRunning || other.getState() == Connected;
                service.connectedAt = service.answered ? System.currentTimeMillis() : 0; service.rememberPeer(other);
                if (wasJoined) service.core.removeFromConference(other);
                resumeSafe(other, 0);
                service.update();
                return true;
            }
        }
        return false;
    }

    void merge() {
        if (!ready() || original == null || joined || transferring) return;
        // A zero return from addAllToConference is taken as success; any other value leaves the
        // calls as they were.
        if (service.core.addAllToConference() == 0) {
            joined = true; service.core.enterConference(); service.update();
        } else notice("Не удалось объединить. Можно вернуться к клиенту");
    }

    void transfer() {
        if (!ready() || original == null || joined || transferring) return;
        transferring = true;
        if (original.transferToAnother(second) != 0) { transferring = false; notice("Не удалось передать звонок"); }
        // The timer is armed even when transferToAnother fails, but it acts only while
        // transferring is still set.
        Call client = original; int attempt = ++transfers;
        // After 40 s without confirmation the transfer is abandoned and the client call is kept.
        // attempt stops the timer of an earlier attempt from acting on a later one.
        service.handler.postDelayed(() -> { if (original == client && transferring && transfers == attempt) { transferring = false; notice("Нет подтверждения перевода. Можно вернуться к клиенту"); service.update(); } }, 40000);
        service.update();
    }

    void transferState(Call call, Call.State state) {
        if (call != original || !transferring) return;
        // The client call reaching Connected during a transfer is taken as confirmation, so both
        // legs are hung up.
        if (state == Connected) { notice("Клиент передан сотруднику"); hangup(); }
        else if (state == Error) { transferring = false; notice("Сотруднику не удалось принять перевод. Разговор сохранён"); service.update(); }
    }

    /**
     * Resumes only while the call is still service.call. While the call is Pausing or Updating it
     * retries every 100 ms, making at most 31 checks, about 3 s in total; in any other state it
     * does nothing.
     */
    void resumeSafe(Call call, int retry) {
        if (call == null || service.call != call || retry > 30) return;
        if (call.getState() == Paused) call.resume();
        else if (call.getState() == Pausing || call.getState() == Updating)
            service.handler.postDelayed(() -> resumeSafe(call, retry + 1), 100);
    }

    void cancel() {
        // A pending transfer cannot be cancelled; its timer or transferState ends it.
        if (transferring) { notice("Дождитесь подтверждения перевода"); return; }
        Call savedOriginal = original, savedSecond = second; boolean wasJoined = joined; reset();
        if (savedSecond != null) savedSecond.terminate();
        if (savedOriginal != null) {
            if (wasJoined) service.core.removeFromConference(savedOriginal);
            resumeSafe(savedOriginal, 0);
        }
        service.update();
    }

    boolean hangup() {
        // ending is set before terminate, so End events that arrive while it is set are handled as
        // expected rather than as a dropped leg.
        if (!active()) return false; Call savedOriginal = original, savedSecond = second; ending = true;
        if (savedSecond != null) savedSecond.terminate(); if (savedOriginal != null) savedOriginal.terminate(); reset(); return true;
    }

    /**
     * transfers is left as it is so that attempt numbers keep rising across consultations.
     */
    void reset() { original = second = null; target = mode = ""; waiting = inviting = joined = ending = transferring = false; }
}
