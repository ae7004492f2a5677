/*
 * Covers calls coming in to account 103 from a second registered phone, 104, with Harness.up and
 * Harness.down giving each test a fresh exchange and server. Each test first registers the main
 * screen and waits for the staff names, then has the caller invite 103 and waits until the app has
 * asked the shadowed Telecom about the n-th call. One test lets Telecom allow the calls and drives
 * the returned Connection through answer, remote hang-up and rejection, checking the missed-call
 * notification, the history order and the tab badge. The other denies the calls, so the app posts
 * its own notification and the test fires its decline and answer intents.
 */
package am.skynet.sip;

import static am.skynet.sip.Harness.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.telecom.Connection;
import android.telecom.DisconnectCause;
import android.telecom.TelecomManager;
import android.view.View;
import android.widget.TextView;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.linphone.core.Call;
import org.linphone.core.Core;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowTelecomManager;

/** Incoming calls: handed to Telecom as self-managed calls, or shown by the app when Telecom refuses. */
@RunWith(RobolectricTestRunner.class)
public class IncomingCallTest {
    @Before public void up() throws Exception { Harness.up(); }
    @After public void down() { Harness.down(); }

    static ShadowTelecomManager telecom() { return shadowOf(app().getSystemService(TelecomManager.class)); }

    static ShadowNotificationManager notifications() { return shadowOf(app().getSystemService(NotificationManager.class)); }

    /** 104 calls 103; returns the caller's leg once the app has asked Telecom for the n-th call. */
    static Call ring(Core caller, int n) {
        Call out = caller.inviteAddressWithParams(caller.interpretUrl("103"), caller.createCallParams(null));
        // The count covers every incoming call Telecom was told of in this test, so the second
        // ring waits for 2; the caller's leg is returned while it may still be ringing.
        until(() -> telecom().getAllIncomingCalls().size() == n, 10000);
        return out;
    }

    /**
     * Either state counts as finished, since polling may first see the leg at End or only after it
     * reaches Released.
     */
    static boolean over(Call c) { return c.getState() == Call.State.End || c.getState() == Call.State.Released; }

    static JSONArray history() throws Exception {
        // With no history saved yet, the "[]" default reads as an empty list.
        return new JSONArray(app().getSharedPreferences("history", 0).getString("items", "[]"));
    }

    static MainActivity registered(ActivityController<MainActivity> c) throws Exception {
        // The account is saved before setup, so the screen finds it when it starts.
        account("103");
        // Shown and focused, as the front window is on a device.
        c.setup().windowFocusChanged(true);
        until(() -> SipService.registered, 10000);
        // The staff names come with the first chat sync.
        until(() -> app().getSharedPreferences("caller_names", 0).contains("104"), 10000);
        return c.get();
    }

    @Test public void throughTelecom() throws Exception {
        MainActivity a = registered(Robolectric.buildActivity(MainActivity.class));
        Core caller = phone("104");

        Call out = ring(caller, 1);
        // Allowing the call hands back the app's own Connection, which the test then drives in
        // place of the system's call UI.
        Connection answered = telecom().allowIncomingCall(telecom().getLastIncomingCall());
        assertEquals(Connection.STATE_RINGING, answered.getState());
        assertEquals("104", answered.getAddress().getSchemeSpecificPart());
        assertEquals("Тигран Акопян", answered.getCallerDisplayName());
        answered.onShowIncomingCallUi();
        until(() -> screen(a).contains("Ответить голосом"), 10000);
        answered.onAnswer();
        // Both sides must agree: the SIP streams run on the caller's leg and Telecom's connection
        // is active.
        until(() -> out.getState() == Call.State.StreamsRunning && answered.getState() == Connection.STATE_ACTIVE, 10000);
        until(() -> screen(a).contains("● Разговор"), 10000);
        out.terminate();
        until(() -> answered.getState() == Connection.STATE_DISCONNECTED, 10000);
        // REMOTE, because the caller's side hung up.
        assertEquals(DisconnectCause.REMOTE, answered.getDisconnectCause().getCode());

        Call second = ring(caller, 2);
        Connection declined = telecom().allowIncomingCall(telecom().getLastIncomingCall());
        declined.onShowIncomingCallUi();
        declined.onReject();
        until(() -> over(second) && declined.getState() == Connection.STATE_DISCONNECTED, 10000);
        // The missed-call notification is keyed by the caller's number with id 201.
        Notification missed = notifications().getNotification("missed:104", 201);
        assertEquals("Пропущенный звонок", missed.extras.getString(Notification.EXTRA_TITLE));
        // Index 0 is the newest entry: the rejected call is stored as missed, ahead of the
        // answered incoming one.
        assertEquals("Пропущенный", history().getJSONObject(0).getString("type"));
        assertEquals("Входящий", history().getJSONObject(1).getString("type"));

        // The badge on "Звонки" stays until the Calls page is seen.
        until(() -> badge(a) != null && badge(a).getVisibility() == View.VISIBLE, 10000);
        assertEquals("1", badge(a).getText().toString());
        page(a, "Клавиши");
        // Moving to another page leaves the badge in place.
        assertEquals(View.VISIBLE, badge(a).getVisibility());
        page(a, "Звонки");
        until(() -> badge(a).getVisibility() == View.GONE, 10000);
        // Seeing the Calls page also cancels the missed-call notification.
        assertNull(notifications().getNotification("missed:104", 201));
    }

    static TextView badge(MainActivity a) { return a.getWindow().getDecorView().findViewWithTag("badge:Звонки"); }

    @Test public void ownNotificationWhenTelecomRefuses() throws Exception {
        ActivityController<MainActivity> screen = Robolectric.buildActivity(MainActivity.class);
        registered(screen);
        // Paused and stopped, so the screen is in the background when the call arrives.
        screen.pause().stop();
        Core caller = phone("104");

        Call first = ring(caller, 1);
        telecom().denyIncomingCall(telecom().getLastIncomingCall());
        // One step lets the app react to the refusal by posting notification 112.
        step();
        Notification incoming = notifications().getNotification(112);
        assertEquals("Тигран Акопян", incoming.extras.getString(Notification.EXTRA_TITLE));
        ((PendingIntent) incoming.extras.getParcelable(Notification.EXTRA_DECLINE_INTENT)).send();
        until(() -> over(first), 10000);
        assertNull(notifications().getNotification(112));
        assertNotNull(notifications().getNotification("missed:104", 201));

        Call second = ring(caller, 2);
        telecom().denyIncomingCall(telecom().getLastIncomingCall());
        step();
        incoming = notifications().getNotification(112);
        ((PendingIntent) incoming.extras.getParcelable(Notification.EXTRA_ANSWER_INTENT)).send();
        // The answer intent only records an activity start, so the test builds CallActivity from
        // that intent itself.
        CallActivity call = Robolectric.buildActivity(CallActivity.class, shadowOf(app()).getNextStartedActivity()).setup().get();
        until(() -> second.getState() == Call.State.StreamsRunning, 10000);
        until(() -> screen(call).contains("● Разговор"), 10000);
        assertNull(notifications().getNotification(112));
    }
}
