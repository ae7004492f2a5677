/*
 * Exercises the Profile page of the launched app against the harness server and the Pbx. It covers
 * the manual account form with its validation, the password store and connect, disconnect and
 * logout; then the one-time background-SIP offer and its switch; then the automatic and manual
 * update check; then the ringtone picker, the ringtone preview and the message-channel settings.
 * Each test starts from Harness.up. SoftKeyStore is put back before Harness.down because
 * manualAccount removes it partway through.
 */
package am.skynet.sip;

import static am.skynet.sip.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.NotificationManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Vibrator;
import android.provider.Settings;
import android.content.Intent;
import android.view.View;
import android.widget.Spinner;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.ArrayList;
import java.util.List;

import standin.ChatServer;
import standin.Pbx;
import standin.SoftKeyStore;

/** The Profile page: the manual SIP account, background SIP, the update check, sounds. */
@RunWith(RobolectricTestRunner.class)
public class ProfileTest {
    @Before public void up() throws Exception { Harness.up(); }
    /**
     * Reinstalls the key store even when manualAccount failed after uninstalling it, so a later
     * test does not start without one.
     */
    @After public void down() { SoftKeyStore.install(); Harness.down(); }

    /**
     * Reads the text of the latest toast, which holds only the most recent message, so each check
     * must follow the action it expects.
     */
    static String toast() { return ShadowToast.getTextOfLatestToast(); }

    @Test public void manualAccount() throws Exception {
        // A fresh install: staff open the app from the launcher and log in by the Profile form.
        Activity a = launch().get();
        page(a, "Профиль");
        type(a, "SIP-сервер", "sip.provider.example");
        type(a, "Внутренний номер", "103");
        type(a, "Порт", "70000");
        ((Spinner) find(a, "TLS").getParent()).setSelection(2);
        tap(a, "Сохранить и подключиться");
        // With 70000 in the port and the password still empty, the port-range message wins, so the
        // range is checked before the missing-field check.
        assertEquals("Порт должен быть от 1 до 65535", toast());
        type(a, "Порт", "5060");
        tap(a, "Сохранить и подключиться");
        assertEquals("Введите сервер, номер и пароль", toast());

        type(a, "SIP-пароль", server.password("103"));
        // With no key store the password cannot be stored, so the save must stop before starting
        // SipService or writing the user into the account preferences.
        SoftKeyStore.uninstall();
        tap(a, "Сохранить и подключиться");
        // Half a second of idling gives any background start time to happen, so the null service
        // and the empty user really show that nothing was saved.
        idle(500);
        assertEquals("Не удалось безопасно сохранить пароль", toast());
        assertNull(SipService.instance);
        assertEquals("", a.getSharedPreferences("account", 0).getString("user", ""));

        SoftKeyStore.install();
        tap(a, "Сохранить и подключиться");
        until(() -> SipService.registered && Pbx.registered("103"), 10000);
        until(() -> screen(a).contains("● Подключён · 103"), 10000);
        // The transport read back from the preferences is the one chosen by index, not the TLS
        // entry the spinner was found by.
        assertEquals("UDP", a.getSharedPreferences("account", 0).getString("transport", ""));

        page(a, "Профиль");
        tap(a, "Отключиться");
        until(() -> SipService.instance == null, 10000);
        page(a, "Профиль");
        assertTrue(screen(a).contains("○ Не подключён"));
        assertFalse(Pbx.registered("103"));
        // After an explicit disconnect the Pbx no longer lists 103, and reconnecting from the same
        // page must register again.
        tap(a, "Подключиться");
        until(() -> SipService.registered, 10000);

        // The SMS-login panel of the same page adds the logout.
        a.getSharedPreferences("account", 0).edit().putBoolean("sms_login", true).commit();
        page(a, "Профиль");
        tap(a, "Выйти из аккаунта");
        tap(a, "Выйти");
        until(() -> SipService.instance == null, 10000);
        assertTrue(a.isFinishing());
        assertEquals("", a.getSharedPreferences("account", 0).getString("user", ""));
        assertEquals("", Vault.read(a));
        // Logging out must close this screen, stop the service, clear both the user and the stored
        // password, and open PhoneLoginActivity next.
        assertEquals(PhoneLoginActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }

    @Test public void backgroundSip() throws Exception {
        // Removing the remembered answer makes the app ask about background work again on this
        // start.
        app().getSharedPreferences("background_sip", 0).edit().remove("offered").commit();
        account("103");
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = c.get();
        until(() -> SipService.registered, 10000);
        // Asked once: the answer is remembered over the next resume.
        Dialog offer = ShadowDialog.getLatestDialog();
        assertTrue(screen(a).contains("Работа в фоне"));
        tap(a, "Не сейчас");
        c.pause().resume();
        // The same dialog object after a pause and resume shows that no second offer was created
        // once the user declined.
        assertSame(offer, ShadowDialog.getLatestDialog());
        assertFalse(offer.isShowing());

        page(a, "Профиль");
        tap(a, "Работа SIP в фоне");
        tap(a, "Выключить");
        until(() -> SipService.instance == null, 10000);
        assertEquals("Работа SIP в фоне выключена", toast());
        assertFalse(Pbx.registered("103"));
        // After switching background SIP off, a resume must not restart the service; idling gives
        // any restart time to appear.
        c.pause().resume();
        idle(500);
        assertNull(SipService.instance);

        tap(a, "Работа SIP в фоне");
        assertTrue(screen(a).contains("Сейчас выключена."));
        tap(a, "Включить");
        until(() -> SipService.registered && Pbx.registered("103"), 10000);
        assertEquals("Работа SIP в фоне включена", toast());
    }

    @Test public void updateCheck() throws Exception {
        // Removing the last-check time makes the daily check due at this start.
        app().getSharedPreferences("updater", 0).edit().remove("checked_at").commit();
        account("103");
        // The daily check runs on its own at the first start. The screen pauses before the reply
        // (as the permission dialog after the first login does), which drops it: the next start asks again.
        ActivityController<MainActivity> c;
        // A loopback socket with a backlog of one accepts the connection but never answers, so the
        // check stays pending until the pause drops it; the server address is restored in finally
        // for the next start.
        try (ServerSocket silent = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            System.setProperty("am.skynet.sip.server", "http://127.0.0.1:" + silent.getLocalPort());
            c = Robolectric.buildActivity(MainActivity.class).setup().pause();
        } finally {
            System.setProperty("am.skynet.sip.server", server.origin());
        }
        MainActivity a = c.resume().get();
        until(() -> screen(a).contains("Доступно обновление"), 10000);
        // The harness server announces 0.4.33 against the installed 0.4.32, so the next start, now
        // pointed at it, shows the update dialog.
        assertTrue(screen(a).contains("Вышла версия 0.4.33. Сейчас установлена 0.4.32."));
        tap(a, "Позже");

        page(a, "Профиль");
        tap(a, "Проверить обновление");
        until(() -> screen(a).contains("Доступно обновление"), 10000);
        tap(a, "Скачать");
        Intent open = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, open.getAction());
        assertEquals("https://center.nimbus.example/downloads/sip-0.4.33.apk", open.getDataString());

        // Setting the server's private version field by reflection to the installed version makes
        // the next manual check report that the app is up to date.
        Field version = ChatServer.class.getDeclaredField("version");
        version.setAccessible(true);
        version.set(server, "0.4.32");
        tap(a, "Проверить обновление");
        until(() -> "Установлена последняя версия 0.4.32".equals(toast()), 10000);
        assertFalse(screen(a).contains("Доступно обновление"));
    }

    /**
     * Returns the first player in the STARTED state, or null when none is playing, so a silent
     * preview can be asserted as null.
     */
    static ShadowMediaPlayer playing(List<ShadowMediaPlayer> players) {
        for (ShadowMediaPlayer p : players) if (p.getState() == ShadowMediaPlayer.State.STARTED) return p;
        return null;
    }

    @Test public void sounds() throws Exception {
        Uri chime = Uri.parse("content://media/internal/audio/media/7");
        // Registers a three-second media entry for the chime, and the create listener collects
        // every player the app makes so the test can find the one that was started.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(app(), chime), new ShadowMediaPlayer.MediaInfo(3000, 0));
        List<ShadowMediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        Vibrator vibrator = app().getSystemService(Vibrator.class);
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        page(a, "Профиль");
        tap(a, "Мелодия звонка: По умолчанию");
        Intent pick = shadowOf(a).getNextStartedActivityForResult().intent;
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, pick.getAction());
        // A null picked URI means no sound: the preview must then neither start a player nor
        // vibrate.
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, (Uri) null));
        tap(a, "Проверить мелодию");
        assertTrue(screen(a).contains("Мелодия звонка: Без звука"));
        assertNull(playing(players));
        assertFalse(shadowOf(vibrator).isVibrating());
        tap(a, "Остановить");

        tap(a, "Мелодия звонка: Без звука");
        pick = shadowOf(a).getNextStartedActivityForResult().intent;
        shadowOf(a).receiveResult(pick, Activity.RESULT_OK, new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, chime));
        tap(a, "Проверить мелодию");
        assertTrue(screen(a).contains("Проверка мелодии"));
        ShadowMediaPlayer played = playing(players);
        assertEquals(DataSource.toDataSource(app(), chime), played.getDataSource());
        assertTrue(shadowOf(vibrator).isVibrating());
        tap(a, "Остановить");
        // Stopping must release the player into the END state and stop the vibration together.
        assertEquals(ShadowMediaPlayer.State.END, played.getState());
        assertFalse(shadowOf(vibrator).isVibrating());

        tap(a, "Звук и вибрация сообщений");
        Intent settings = shadowOf(a).getNextStartedActivity();
        // The message sound is not chosen in the app; the button opens the system settings for the
        // ChatAlerts channel of this package, and that channel must already exist.
        assertEquals(Settings.ACTION_CHANNEL_NOTIFICATION_SETTINGS, settings.getAction());
        assertEquals(ChatAlerts.CHANNEL, settings.getStringExtra(Settings.EXTRA_CHANNEL_ID));
        assertEquals(a.getPackageName(), settings.getStringExtra(Settings.EXTRA_APP_PACKAGE));
        assertNotNull(app().getSystemService(NotificationManager.class).getNotificationChannel(ChatAlerts.CHANNEL));
    }
}
