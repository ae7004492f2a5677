package am.skynet.sip;

import static am.skynet.sip.Harness.*;
import static org.junit.Assert.*;

import static org.robolectric.Shadows.shadowOf;

import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;

import standin.Pbx;

/** Job 3: registration and its status line; a refused password and the wait before the next try. */
@RunWith(RobolectricTestRunner.class)
public class RegistrationTest {
    @Before public void up() throws Exception { Harness.up(); }
    @After public void down() { Harness.down(); }

    /** The device's network has internet (Robolectric's default network reports no capabilities). */
    static void online() {
        ConnectivityManager cm = app().getSystemService(ConnectivityManager.class);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(cm.getActiveNetwork(), caps);
    }

    @Test public void refusedPasswordThenConnectedAfterTheWait() throws Exception {
        online();
        account("103");
        Vault.save(app(), "Not-the-password-1");
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        until(() -> screen(a).contains("○ Ошибка подключения. Проверьте сервер и данные · 103"), 10000);
        // A call is refused, and the profile page shows why.
        DialTest.dial(a, "104", true);
        assertEquals("Сначала подключитесь в профиле", ShadowToast.getTextOfLatestToast());
        assertTrue(screen(a).contains("○ Ошибка подключения. Проверьте сервер и данные"));

        // The exchange now takes that password; a refused login is retried only after five minutes.
        Pbx.setPassword("103", "Not-the-password-1");
        idle(240_000);
        assertFalse(SipService.registered);
        idle(70_000);
        assertTrue(SipService.registered);
        tap(a, "Клавиши");
        assertTrue(screen(a).contains("● Подключён · 103"));
        tap(a, "Профиль");
        assertTrue(screen(a).contains("● Подключён"));
    }
}
