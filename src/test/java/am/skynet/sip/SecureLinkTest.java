/*
 * Starts the app with a client account saved over UDP on port 5060, then waits while the exchange
 * switches it to TLS. The test checks the stored transport, port, host and password, that the
 * core's default account is registered Ok over TLS, that the old password is refused by the Pbx,
 * and that the Profile page shows the connected status.
 */
package am.skynet.sip;

import static am.skynet.sip.Harness.*;
import static org.junit.Assert.*;

import android.content.SharedPreferences;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Account;
import org.linphone.core.RegistrationState;
import org.linphone.core.TransportType;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.Pbx;

/** The TLS upgrade of a client account on the main exchange and the reconnect after it. */
@RunWith(RobolectricTestRunner.class)
public class SecureLinkTest {
    @Before public void up() throws Exception { Harness.up(); }
    @After public void down() { Harness.down(); }

    @Test public void accountUpgradedToTlsAndRegisteredAgain() throws Exception {
        String user = "091234567", seeded = server.password(user);
        // The server's current password for the client is saved first, so the later comparison
        // shows that it was replaced.
        Vault.save(app(), seeded);
        SharedPreferences account = app().getSharedPreferences("account", 0);
        account.edit().putString("user", user).putString("host", "center.orbit.example").putInt("port", 5060)
                .putString("transport", "UDP").putBoolean("manual_disconnect", false).commit();
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Registered over UDP first; then the server issues a certificate and a new password.
        until(() -> "TLS".equals(account.getString("transport", "")), 8000);
        until(() -> {
            Account now = SipService.instance.core.getDefaultAccount();
            return SipService.registered && now.getState() == RegistrationState.Ok
                    && now.getParams().getServerAddress().getTransport() == TransportType.Tls;
        }, 8000);
        // Only the port changes, to 45061; the host stays the one that was stored.
        assertEquals(45061, account.getInt("port", 0));
        assertEquals("center.orbit.example", account.getString("host", ""));
        String fresh = server.password(user);
        assertNotEquals(seeded, fresh);
        assertEquals(fresh, Vault.read(app()));
        assertFalse(Vault.get(app(), "tls_key").isEmpty());
        assertTrue(Pbx.registered(user));
        // The new password is in the Vault, a key is stored under tls_key, and the seeded password
        // no longer authenticates.
        assertFalse(Pbx.authenticate(user, seeded));
        tap(a, "Профиль");
        until(() -> screen(a).contains("● Подключён"), 3000);
    }
}
