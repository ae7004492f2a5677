/*
 * Keeps the SIP account registered by running a watchdog on the service handler every 5 s, which
 * asks RegistrationRetry whether a refresh is due. The watchdog refreshes the default account, or
 * reconnects when there is none. Registration states and default-network changes reset the same
 * schedule, so a success, failure or network change moves the next attempt. start() must run
 * first, because the stopped flag is true until then; stop() ends the loop and unregisters the
 * network callback.
 */
package am.skynet.sip;

import android.app.NotificationManager;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.os.PowerManager;
import android.os.SystemClock;
import android.util.Log;

import org.linphone.core.Account;
import org.linphone.core.RegistrationState;

final class RegistrationRecovery {
    final SipService service;
    /**
     * Shared schedule, written by the watchdog, by state() and by changed().
     */
    final RegistrationRetry retry = new RegistrationRetry();
    ConnectivityManager cm;
    ConnectivityManager.NetworkCallback callback;
    /**
     * Starts true, so check and changed() do nothing before start().
     */
    boolean stopped = true;

    final Runnable check = new Runnable() {
        @Override
        public void run() {
            if (stopped)
                return;
            try {
                // When background SIP is turned off the service stops itself; the finally block
                // still reposts unless stopped has been set by then.
                if (!BackgroundSip.enabled(service)) {
                    service.stopSelf();
                    return;
                }
                long now = SystemClock.elapsedRealtime();
                // A refresh is due only if a core exists, the active network has internet, no call
                // or team session is running, and the scheduled time has passed.
                if (service.core != null && retry.due(now, network(), service.call != null || service.team.active())) {
                    // Pushes the next attempt 60 s out, so the 5 s loop does not fire again while
                    // this request is pending; later registration states overwrite it.
                    retry.attempted(now);
                    // Holds the CPU awake for the registration exchange; the 15000 ms timeout
                    // releases the lock without an explicit release.
                    service.getSystemService(PowerManager.class).newWakeLock(PowerManager.PARTIAL_WAKE_LOCK,
                            "ORBIT-SIP:register").acquire(15000);
                    // With no default account a full connect is needed, because there is nothing
                    // to refresh.
                    Account account = service.core.getDefaultAccount();
                    if (account == null)
                        service.connect();
                    else
                        account.refreshRegister();
                    Log.i("ORBIT-REGISTER", "Registration refresh requested");
                }
            } catch (RuntimeException e) {
                // A thrown exception counts as a non-authentication failure, so the normal
                // exponential backoff applies.
                retry.failed(SystemClock.elapsedRealtime(), false);
                Log.w("ORBIT-REGISTER", "Retry deferred: " + e.getClass().getSimpleName());
            } finally {
                // Rescheduling sits in finally so the loop survives the early return and any
                // exception.
                if (!stopped)
                    service.handler.postDelayed(this, 5000);
            }
        }
    };

    RegistrationRecovery(SipService service) {
        this.service = service;
    }

    /**
     * Returns false when the active network has no capabilities, lacks the internet capability, or
     * the query throws.
     */
    boolean network() {
        try {
            NetworkCapabilities capabilities = cm.getNetworkCapabilities(cm.getActiveNetwork());
            return capabilities != null && capabilities.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        } catch (RuntimeException e) {
            return false;
        }
    }

    /**
     * Maps Linphone registration states onto the schedule: Ok waits 240 s, Failed backs off, and
     * Progress counts as a fresh attempt.
     */
    void state(Account account, RegistrationState value) {
        long now = SystemClock.elapsedRealtime();
        if (value == RegistrationState.Ok)
            retry.connected(now);
        else if (value == RegistrationState.Failed) {
            // Protocol code 0 stands in when the account has no error info.
            int code = account.getErrorInfo() == null ? 0 : account.getErrorInfo().getProtocolCode();
            // 401 and 403 are authentication rejections, so they get the fixed 300 s delay instead
            // of the growing one.
            retry.failed(now, code == 401 || code == 403);
            Log.w("ORBIT-REGISTER", "Registration failed code=" + code);
        } else if (value == RegistrationState.Progress)
            retry.attempted(now);
    }

    void changed() {
        if (stopped)
            return;
        // Any default-network change makes a retry due 2 s later, giving the new network time to
        // settle.
        retry.networkChanged(SystemClock.elapsedRealtime());
        // If no network is left, the service is marked unregistered and notification 111 and the
        // UI show the waiting status.
        if (!network()) {
            SipService.registered = false;
            SipService.status = "Нет сети · ожидаем подключение";
            service.getSystemService(NotificationManager.class).notify(111, service.note(SipService.status));
            service.update();
        }
    }

    void start() {
        stopped = false;
        cm = service.getSystemService(ConnectivityManager.class);
        // The callbacks arrive on a ConnectivityManager thread and are posted to the handler, so
        // changed() runs on the same thread as check.
        callback = new ConnectivityManager.NetworkCallback() {
            @Override
            public void onAvailable(Network network) {
                service.handler.post(() -> changed());
            }

            @Override
            public void onLost(Network network) {
                service.handler.post(() -> changed());
            }
        };
        // If registering the callback fails, the 5 s watchdog still picks up network state by
        // polling network().
        try {
            cm.registerDefaultNetworkCallback(callback);
        } catch (RuntimeException e) {
            Log.w("ORBIT-REGISTER", "Network callback unavailable; watchdog active");
        }
        // Marks startup as an attempt, so the watchdog waits 60 s before its first refresh unless
        // a state or network change moves the time.
        retry.attempted(SystemClock.elapsedRealtime());
        service.handler.postDelayed(check, 5000);
    }

    void stop() {
        stopped = true;
        service.handler.removeCallbacks(check);
        if (cm != null && callback != null) {
            try {
                cm.unregisterNetworkCallback(callback);
            } catch (RuntimeException ignored) {}
        }
    }
}
