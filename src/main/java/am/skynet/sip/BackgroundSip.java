package am.skynet.sip;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.PowerManager;
import android.provider.Settings;

import java.lang.ref.WeakReference;

/**
 * The "SIP in the background" switch and the one-time request to spare the app from battery
 * optimisation. Off means no SIP at all: SipService stops as soon as it reads the switch.
 * Preferences "background_sip": "enabled" (default true) and "offered" (the request was answered).
 */
final class BackgroundSip {
    static final String PREFS = "background_sip";
    /** The screen the request is showing on, so a second resume of it does not stack a copy. */
    static WeakReference<Activity> asking = new WeakReference<>(null);

    private BackgroundSip() {}

    static SharedPreferences prefs(Context c) { return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE); }

    static boolean enabled(Context c) { return prefs(c).getBoolean("enabled", true); }

    /**
     * The Profile button. Both answers are written with commit() before the service is touched, so
     * a restarting service already reads the new value.
     */
    static void settings(MainActivity activity) {
        boolean on = enabled(activity);
        new AlertDialog.Builder(activity).setTitle("Работа SIP в фоне")
                .setMessage(on ? "Сейчас включена. SIP остаётся подключённым, когда приложение свёрнуто или закрыто, поэтому звонки и сообщения приходят сразу."
                        : "Сейчас выключена. SIP не подключается: входящие звонки и сообщения не приходят, пока работа в фоне не включена.")
                .setPositiveButton("Включить", (d, w) -> turnOn(activity))
                .setNegativeButton("Выключить", (d, w) -> turnOff(activity))
                .setNeutralButton("Отмена", null).show();
    }

    /**
     * Starts or reconnects SIP like the Profile "Подключиться" button: the manual disconnect is
     * cleared and the permissions are asked for first. Without a saved account only the switch
     * changes.
     */
    static void turnOn(MainActivity activity) {
        prefs(activity).edit().putBoolean("enabled", true).commit();
        activity.toast("Работа SIP в фоне включена");
        SharedPreferences account = activity.getSharedPreferences("account", 0);
        if (account.getString("user", "").isEmpty()) { activity.render(); return; }
        account.edit().putBoolean("manual_disconnect", false).apply();
        activity.connectWithPermission();
    }

    /**
     * Refused during a call, which would be cut. Also marks a manual disconnect, so resuming the
     * app does not start a service that would only stop again.
     */
    static void turnOff(MainActivity activity) {
        SipService service = SipService.instance;
        if (service != null && service.call != null) { activity.toast("Сначала завершите звонок"); return; }
        prefs(activity).edit().putBoolean("enabled", false).commit();
        activity.getSharedPreferences("account", 0).edit().putBoolean("manual_disconnect", true).commit();
        activity.stopService(new Intent(activity, SipService.class));
        activity.toast("Работа SIP в фоне выключена");
        activity.render();
    }

    /**
     * Runs on every resume of the main screen but asks only once: either answer is remembered and
     * the question never comes back. It waits until SIP can run (switch on, microphone granted),
     * is skipped during a call and when Android already exempts the app, and cannot be dismissed
     * without an answer.
     */
    static void offer(MainActivity activity) {
        if (prefs(activity).getBoolean("offered", false) || !enabled(activity) || asking.get() == activity || activity.isFinishing()) return;
        if (activity.checkSelfPermission(Manifest.permission.RECORD_AUDIO) != PackageManager.PERMISSION_GRANTED) return;
        SipService service = SipService.instance;
        if (service != null && service.call != null) return;
        PowerManager power = activity.getSystemService(PowerManager.class);
        if (power == null || power.isIgnoringBatteryOptimizations(activity.getPackageName())) return;
        asking = new WeakReference<>(activity);
        new AlertDialog.Builder(activity).setCancelable(false).setTitle("Работа в фоне")
                .setMessage("Чтобы звонки и сообщения приходили, когда приложение закрыто, разрешите ему работать в фоне без ограничений батареи.")
                .setPositiveButton("Разрешить", (d, w) -> { answered(activity); request(activity); })
                .setNegativeButton("Не сейчас", (d, w) -> answered(activity)).show();
    }

    static void answered(Activity activity) {
        prefs(activity).edit().putBoolean("offered", true).apply();
        asking = new WeakReference<>(null);
    }

    /**
     * The system's own exemption dialog; if it cannot be opened, the battery settings list, and
     * otherwise a hint.
     */
    static void request(MainActivity activity) {
        try {
            activity.startActivity(new Intent(Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS, Uri.parse("package:" + activity.getPackageName())));
        } catch (RuntimeException direct) {
            try {
                activity.startActivity(new Intent(Settings.ACTION_IGNORE_BATTERY_OPTIMIZATION_SETTINGS));
            } catch (RuntimeException none) {
                activity.toast("Отключите оптимизацию батареи для приложения в настройках Android");
            }
        }
    }
}
