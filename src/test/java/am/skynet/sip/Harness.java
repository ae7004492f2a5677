package am.skynet.sip;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.linphone.core.Core;
import org.linphone.core.Factory;
import org.linphone.core.TransportType;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;

import standin.ChatServer;
import standin.Pbx;
import standin.SoftKeyStore;

/**
 * The device around the app in the job tests: the server stand-in and the exchange, the Keystore
 * stand-in, granted permissions, services started as Android starts them, other parties' phones,
 * and the main looper run until something happens.
 */
final class Harness {
    static ChatServer server;
    static ServiceController<SipService> sip;
    static final List<Core> phones = new ArrayList<>();

    static Application app() { return RuntimeEnvironment.getApplication(); }

    /** Starts the activity that the manifest's launcher filter resolves to, as the home screen does. */
    static ActivityController<? extends Activity> launch() throws Exception {
        Intent launcher = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
                .setPackage(app().getPackageName());
        String entry = app().getPackageManager().resolveActivity(launcher, 0).activityInfo.name;
        launcher.setClassName(app(), entry);
        return Robolectric.buildActivity(Class.forName(entry).asSubclass(Activity.class), launcher).setup();
    }

    /** A fresh exchange and server; the update check and the background prompt already answered. */
    static void up() throws Exception {
        Pbx.reset();
        server = ChatServer.start();
        SoftKeyStore.install();
        phones.clear();
        ShadowApplication shadow = shadowOf(app());
        shadow.grantPermissions(Manifest.permission.RECORD_AUDIO, Manifest.permission.CAMERA,
                Manifest.permission.POST_NOTIFICATIONS);
        app().getSharedPreferences("updater", 0).edit().putLong("checked_at", System.currentTimeMillis()).commit();
        app().getSharedPreferences("background_sip", 0).edit().putBoolean("offered", true).commit();
        // Each test is a new app process: the process-wide caches start empty. (The device's uptime,
        // which spaces SecureLink's tries, starts again with each test in this JVM.)
        DialerUi.staffAccount = "";
        DialerUi.staffCache = null;
        ChatActivity.activePeer = "";
        java.lang.reflect.Field lastTry = SecureLink.class.getDeclaredField("lastTry");
        lastTry.setAccessible(true);
        lastTry.setLong(null, 0);
        app().getSharedPreferences("ui", 0).edit().putLong("asked_call_screen_at", System.currentTimeMillis()).commit();
    }

    static void down() {
        if (sip != null) { try { sip.destroy(); } catch (RuntimeException ignored) {} sip = null; }
        for (Core c : phones) c.stop();
        phones.clear();
        if (server != null) server.stop();
        server = null;
    }

    /** The account as the profile form saves it, with the password the exchange knows. */
    static void account(String user) throws Exception {
        Vault.save(app(), server.password(user));
        app().getSharedPreferences("account", 0).edit().putString("user", user)
                .putString("host", "sip.provider.example").putInt("port", 5060).putString("transport", "UDP")
                .putBoolean("manual_disconnect", false).commit();
    }

    /** Another party's phone: a Core registered on the exchange as number. */
    static Core phone(String number) {
        Core core = Factory.instance().createCore(null, null, app());
        core.start();
        org.linphone.core.AccountParams params = core.createAccountParams();
        params.setIdentityAddress(Factory.instance().createAddress("sip:" + number + "@sip.provider.example"));
        org.linphone.core.Address proxy = Factory.instance().createAddress("sip:sip.provider.example:5060");
        proxy.setTransport(TransportType.Udp);
        params.setServerAddress(proxy);
        params.setRegisterEnabled(true);
        core.addAuthInfo(Factory.instance().createAuthInfo(number, null, server.password(number), null, null,
                "sip.provider.example", null));
        org.linphone.core.Account account = core.createAccount(params);
        core.addAccount(account);
        core.setDefaultAccount(account);
        phones.add(core);
        until(() -> Pbx.registered(number), 3000);
        return core;
    }

    /** Starts or stops SipService as Android would for the intents the app has sent. */
    static void services() {
        ShadowApplication shadow = shadowOf(app());
        for (Intent i; (i = shadow.getNextStoppedService()) != null; ) {
            if (sip != null && SipService.class.getName().equals(i.getComponent().getClassName())) {
                sip.destroy();
                sip = null;
            }
        }
        for (Intent i; (i = shadow.getNextStartedService()) != null; ) {
            if (!SipService.class.getName().equals(i.getComponent().getClassName())) continue;
            if (sip == null || SipService.instance == null) sip = Robolectric.buildService(SipService.class, i).create();
            if (SipService.instance != null) sip.withIntent(i).startCommand(0, 1);
        }
    }

    /** Runs the main looper in 20 ms steps (and the other phones) until cond holds. */
    static void until(BooleanSupplier cond, long ms) {
        // A slow or busy machine gets three times the wall-clock time before the test gives up.
        long end = System.currentTimeMillis() + 3 * ms;
        while (true) {
            step();
            if (cond.getAsBoolean()) return;
            if (System.currentTimeMillis() > end) fail("timed out waiting");
            try { Thread.sleep(2); } catch (InterruptedException e) { throw new AssertionError(e); }
        }
    }

    /** Runs the looper for this much of its time. */
    static void idle(long ms) {
        for (long t = 0; t < ms; t += 20) step();
    }

    static void step() {
        services();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
        for (Core c : new ArrayList<>(phones)) c.iterate();
    }

    /**
     * The first shown view whose text or content description is text: pages and dialogs stack up,
     * so the showing dialogs are searched from the newest down, then the activity.
     */
    static View find(Activity a, String text) {
        for (View root : roots(a)) {
            View v = find(root, text);
            if (v != null) return v;
        }
        return null;
    }

    /** The showing dialogs' windows, newest first. */
    static List<View> dialogs() {
        List<View> shown = new ArrayList<>();
        for (Dialog d : ShadowDialog.getShownDialogs()) if (d.isShowing()) shown.add(0, d.getWindow().getDecorView());
        return shown;
    }

    /** The showing dialogs' windows, newest first, then the activity's. */
    static List<View> roots(Activity a) {
        List<View> roots = dialogs();
        roots.add(a.getWindow().getDecorView());
        return roots;
    }

    static View find(View v, String text) {
        if (v.getVisibility() != View.VISIBLE) return null;
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v.getContentDescription() != null && text.contentEquals(v.getContentDescription())) return v;
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) {
                View f = find(g.getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    /**
     * Taps the view showing text (or its nearest clickable parent, or its row in a dialog's item
     * list), then lets the looper run.
     */
    static void tap(Activity a, String text) {
        until(() -> find(a, text) != null, 5000);
        View v = find(a, text);
        while (!v.isClickable() && v.getParent() instanceof View) {
            if (v.getParent() instanceof AdapterView) {
                AdapterView<?> list = (AdapterView<?>) v.getParent();
                int at = list.indexOfChild(v);
                list.performItemClick(v, list.getFirstVisiblePosition() + at, list.getItemIdAtPosition(at));
                step();
                return;
            }
            v = (View) v.getParent();
        }
        v.performClick();
        step();
    }

    /** Taps the bottom bar's tab of that page. */
    static void page(Activity a, String name) {
        a.getWindow().getDecorView().findViewWithTag(name).performClick();
        step();
    }

    static void hold(Activity a, String text) {
        until(() -> find(a, text) != null, 5000);
        View v = find(a, text);
        while (!v.isLongClickable() && v.getParent() instanceof View) v = (View) v.getParent();
        v.performLongClick();
        step();
    }

    /** The field showing hint in the newest showing dialog that has one, or in the activity. */
    static EditText input(Activity a, String hint) {
        for (View root : roots(a)) {
            EditText field = field(root, hint);
            if (field != null) return field;
        }
        throw new AssertionError("no field " + hint);
    }

    static void type(Activity a, String hint, String value) {
        input(a, hint).setText(value);
        step();
    }

    static EditText field(View v, String hint) {
        if (v instanceof EditText && hint.contentEquals(((EditText) v).getHint())) return (EditText) v;
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            EditText f = field(((ViewGroup) v).getChildAt(i), hint);
            if (f != null) return f;
        }
        return null;
    }

    /** The texts of the newest showing dialog. */
    static String top() {
        List<View> shown = dialogs();
        StringBuilder b = new StringBuilder();
        if (!shown.isEmpty()) texts(shown.get(0), b);
        return b.toString();
    }

    /** All texts on screen (and the shown dialog), for assertions. */
    static String screen(Activity a) {
        StringBuilder b = new StringBuilder();
        texts(a.getWindow().getDecorView(), b);
        Dialog d = ShadowDialog.getLatestDialog();
        if (d != null && d.isShowing()) texts(d.getWindow().getDecorView(), b);
        return b.toString();
    }

    static void texts(View v, StringBuilder b) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView) b.append(((TextView) v).getText()).append('\n');
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) texts(g.getChildAt(i), b);
        }
    }
}
