package am.skynet.sip;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import org.json.JSONObject;

/**
 * Looks for a newer build: GET "update" answers {"version", "url"}, and a version above the
 * installed versionName offers the link in a dialog. The automatic check runs at most once a day
 * (preferences "updater", "checked_at") while the main screen is shown; the Profile button checks
 * on demand and always reports the outcome. Nothing happens before start() or check(), so the call
 * screen can build one and never use it.
 */
final class Updater {
    static final long DAY = 24L * 60 * 60 * 1000;
    final MainActivity activity;
    final Handler handler = new Handler(Looper.getMainLooper());
    final Runnable due = () -> check(false);
    /** Bumped by every check, stop() and destroy(); a reply of an older generation is dropped. */
    int generation;
    boolean running, destroyed;
    AlertDialog dialog;

    Updater(MainActivity activity) { this.activity = activity; }

    SharedPreferences prefs() { return activity.getSharedPreferences("updater", Context.MODE_PRIVATE); }

    /**
     * Checks now if the last check is a day old, otherwise when it will be. A stored time in the
     * future, for example after the clock was moved back, does not hold the check off.
     */
    void start() {
        if (destroyed) return;
        running = true;
        handler.removeCallbacks(due);
        long last = prefs().getLong("checked_at", 0), now = System.currentTimeMillis();
        if (last <= 0 || now < last || now - last >= DAY) check(false);
        else handler.postDelayed(due, DAY - (now - last));
    }

    void stop() {
        running = false;
        generation++;
        handler.removeCallbacks(due);
        if (dialog != null) { dialog.dismiss(); dialog = null; }
    }

    void destroy() { stop(); destroyed = true; }

    /**
     * The request runs on its own thread and the answer comes back to the main thread. Only a
     * manual check reports "up to date" and failures; an automatic one stays silent then.
     */
    void check(boolean manual) {
        if (destroyed || (!manual && !running)) return;
        handler.removeCallbacks(due);
        if (running) handler.postDelayed(due, DAY);
        int asked = ++generation;
        Context app = activity.getApplicationContext();
        new Thread(() -> {
            String version = "", url = "", error = null;
            try {
                JSONObject response = ChatApi.request(app, "update", null);
                version = response.optString("version", "").trim();
                url = response.optString("url", "").trim();
            } catch (Exception e) {
                error = e.getMessage() == null ? "" : e.getMessage();
            }
            String v = version, u = url, failure = error;
            activity.runOnUiThread(() -> result(manual, asked, v, u, failure));
        }, "update-check").start();
    }

    void result(boolean manual, int asked, String version, String url, String error) {
        if (asked != generation || destroyed || activity.isFinishing() || activity.isDestroyed()) return;
        String installed = installed();
        if (error != null || version.isEmpty()) {
            if (manual) activity.toast("Не удалось проверить обновление" + (error == null || error.isEmpty() ? "" : ". " + error));
            return;
        }
        // Only an answer that reached the screen counts as the day's check; a dropped or failed
        // one is asked again at the next start.
        prefs().edit().putLong("checked_at", System.currentTimeMillis()).apply();
        if (compare(version, installed) <= 0) {
            if (manual) activity.toast("Установлена последняя версия " + installed);
            return;
        }
        if (dialog != null) dialog.dismiss();
        AlertDialog shown = new AlertDialog.Builder(activity).setTitle("Доступно обновление")
                .setMessage("Вышла версия " + version + ". Сейчас установлена " + (installed.isEmpty() ? "неизвестная версия" : installed) + ".")
                .setPositiveButton("Скачать", (d, w) -> open(url))
                .setNegativeButton("Позже", null).create();
        shown.setOnDismissListener(d -> { if (dialog == shown) dialog = null; });
        dialog = shown;
        shown.show();
    }

    void open(String url) {
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
        } catch (RuntimeException noBrowser) {
            activity.toast("Не удалось открыть ссылку на обновление");
        }
    }

    String installed() {
        try {
            String name = activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
            return name == null ? "" : name;
        } catch (Exception unknown) {
            return "";
        }
    }

    /**
     * Compares dot-separated numbers, each by its leading digits: "0.4.32" < "0.4.33" < "0.5" and
     * "1.0" equals "1.0.0". A part without digits counts as 0.
     */
    static int compare(String a, String b) {
        String[] x = a.split("\\."), y = b.split("\\.");
        for (int i = 0; i < Math.max(x.length, y.length); i++) {
            long p = i < x.length ? number(x[i]) : 0, q = i < y.length ? number(y[i]) : 0;
            if (p != q) return p < q ? -1 : 1;
        }
        return 0;
    }

    static long number(String part) {
        String digits = part.trim().replaceFirst("^(\\d{0,18}).*$", "$1");
        return digits.isEmpty() ? 0 : Long.parseLong(digits);
    }
}
