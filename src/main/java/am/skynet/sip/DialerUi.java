/*
 * Builds the dialer's contact directory, search hints, contact list and speed-dial dialogs on top
 * of a MainActivity. Saved contacts from the "contacts" preferences are merged with a staff list
 * that is fetched in the background and cached in static fields for one account. directory and
 * search read that cache, and each screen that shows results passes a refill callback to loadStaff
 * so it redraws when the staff arrive. Speed-dial slots are read and written through a
 * SpeedDial.Store backed by the "speeddial" preferences, with the signed-in account passed to
 * every call. The assignment flows (long press, slot menu, contact menu, settings) all end in
 * apply, which asks before moving a number from another slot, and finish, which stores the
 * assignment and runs the caller's done callback.
 */
package am.skynet.sip;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.os.SystemClock;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static helpers and shared state; the private constructor keeps it from being
 * instantiated.
 */
final class DialerUi {
    /**
     * Last staff rows fetched. It is null until a fetch succeeds, and it is reset to null when
     * loadStaff sees a different account.
     */
    static JSONArray staffCache;
    /**
     * Account that staffCache and staffAt belong to; directory ignores the cache unless this
     * equals the current account.
     */
    static String staffAccount = "";
    /**
     * elapsedRealtime of the last fetch start or success, used for the one-minute throttle.
     */
    static long staffAt;

    private DialerUi() {}

    /**
     * Wraps the private "speeddial" preferences as a SpeedDial.Store. A missing key reads as an
     * empty string, and writes use apply, so they reach disk asynchronously while later reads see
     * the new value at once.
     */
    static SpeedDial.Store store(Context context) {
        SharedPreferences p = context.getSharedPreferences("speeddial", Context.MODE_PRIVATE);
        return new SpeedDial.Store() {
            @Override public String get(String key) { return p.getString(key, ""); }
            @Override public void put(String key, String value) { p.edit().putString(key, value).apply(); }
            @Override public void remove(String key) { p.edit().remove(key).apply(); }
        };
    }

    /**
     * An empty result counts as no account, so loadStaff does nothing.
     */
    static String account(Context context) { return ChatApi.user(context); }

    /**
     * Fetches business/staff on a worker thread and, on success, publishes the rows and runs done
     * on the UI thread. done is not run when there is no account, when the throttle skips the
     * fetch, when the response has no staff array, or when the request throws. Callers pass a
     * callback that redraws and calls loadStaff again; that call returns at the throttle, which
     * stops the loop.
     */
    static void loadStaff(final MainActivity activity, final Runnable done) {
        final String who = account(activity);
        if (who.isEmpty()) return;
        // The staff list is fetched at most once a minute per account.
        if (who.equals(staffAccount) && SystemClock.elapsedRealtime() - staffAt < 60_000L) return;
        // Switching account drops the other account's rows at once, so directory cannot show them
        // while the new fetch runs.
        if (!who.equals(staffAccount)) staffCache = null;
        staffAccount = who;
        // The timestamp is set before the request starts. Calls made during the fetch, and for a
        // minute after a failed one, therefore start no second request.
        staffAt = SystemClock.elapsedRealtime();
        new Thread(new Runnable() {
            @Override public void run() {
                try {
                    JSONObject d = ChatApi.request(activity, "business/staff", null);
                    final JSONArray rows = d.optJSONArray("staff");
                    if (rows == null) return;
                    // Runs on the worker thread, before the rows are published to the UI thread.
                    ChatApi.names(activity, rows);
                    activity.runOnUiThread(new Runnable() {
                        @Override public void run() {
                            // The result is dropped if the activity was destroyed or the user
                            // switched account while the request ran.
                            if (activity.isDestroyed() || !who.equals(account(activity))) return;
                            staffCache = rows;
                            staffAccount = who;
                            staffAt = SystemClock.elapsedRealtime();
                            if (done != null) done.run();
                        }
                    });
                } catch (Exception ignored) {}
            }
        }, "sip-dialer-staff").start();
    }

    /**
     * Merges saved contacts and cached staff into one list keyed by cleaned number, sorted by
     * normalized name, then number. Contacts go in first, so a staff row for the same number
     * updates that contact's row instead of adding a second one.
     */
    static List<Entry> directory(MainActivity activity) {
        LinkedHashMap<String, Entry> rows = new LinkedHashMap<String, Entry>();
        SharedPreferences p = activity.getSharedPreferences("contacts", Context.MODE_PRIVATE);
        Map<String, ?> all = p.getAll();
        // Iterating the raw keys in sorted order makes the result repeatable: if two raw keys
        // clean to the same number, the key later in sorted order wins.
        TreeSet<String> keys = new TreeSet<String>(all.keySet());
        for (String raw : keys) {
            String number = CallGuard.clean(raw);
            if (number.isEmpty()) continue;
            Object stored = all.get(raw);
            String name = stored == null ? "" : String.valueOf(stored).trim();
            // A contact saved without a name shows its number as the name.
            if (name.isEmpty()) name = number;
            rows.put(number, new Entry(number, name, "Контакт", true));
        }
        String who = account(activity);
        JSONArray staff = staffCache;
        // Staff are merged only when the cache belongs to the account now signed in.
        if (staff != null && who.equals(staffAccount)) {
            for (int index = 0; index < staff.length(); index++) {
                JSONObject o = staff.optJSONObject(index);
                if (o == null) continue;
                String number = CallGuard.clean(o.optString("number"));
                // The signed-in user's own number is left out of the directory.
                if (number.isEmpty() || number.equals(who)) continue;
                String state = o.optString("status", "");
                // busy and online get their own tags; any other status, including a missing one,
                // gets the plain staff tag.
                String tag = state.equals("busy") ? "Сотрудник · разговаривает"
                        : state.equals("online") ? "Сотрудник · в сети" : "Сотрудник";
                String name = o.optString("name", "").trim();
                Entry old = rows.get(number);
                // New numbers become non-local staff entries. For a number already saved as a
                // contact, the staff tag replaces the contact tag and the local flag is kept. The
                // staff name replaces the contact's name only when that name is just the number;
                // for example, contact 101 saved without a name takes the staff name given for
                // 101.
                if (old == null) rows.put(number, new Entry(number, name.isEmpty() ? number : name, tag, false));
                else rows.put(number, new Entry(number, (old.name.equals(number) && !name.isEmpty()) ? name : old.name, tag, old.local));
            }
        }
        ArrayList<Entry> list = new ArrayList<Entry>(rows.values());
        Collections.sort(list, new Comparator<Entry>() {
            @Override public int compare(Entry left, Entry right) {
                int byName = T9.normalize(left.name).compareTo(T9.normalize(right.name));
                return byName != 0 ? byName : left.number.compareTo(right.number);
            }
        });
        return list;
    }

    /**
     * Scores each directory entry with T9.match, drops those scored below zero, and orders the
     * rest by score ascending, then by normalized name. A null or blank query keeps every entry at
     * score 9. A limit of zero or less returns all matches; otherwise the first limit entries are
     * copied into a new list.
     */
    static List<Entry> search(MainActivity activity, String query, int limit) {
        final String needle = query == null ? "" : query.trim();
        // Scores are kept per number, which is unique in the directory, so the comparator can look
        // them up.
        final Map<String, Integer> rank = new HashMap<String, Integer>();
        List<Entry> matches = new ArrayList<Entry>();
        for (Entry entry : directory(activity)) {
            int score = needle.isEmpty() ? 9 : T9.match(entry.name, entry.number, needle);
            if (score < 0) continue;
            rank.put(entry.number, score);
            matches.add(entry);
        }
        Collections.sort(matches, new Comparator<Entry>() {
            @Override public int compare(Entry left, Entry right) {
                int a = rank.get(left.number), b = rank.get(right.number);
                // Lower scores sort first.
                if (a != b) return a - b;
                return T9.normalize(left.name).compareTo(T9.normalize(right.name));
            }
        });
        if (limit > 0 && matches.size() > limit) return new ArrayList<Entry>(matches.subList(0, limit));
        return matches;
    }

    /**
     * Label for a slot: empty when the slot has no number, otherwise the manual label if one is
     * stored, then the contact name, then the number itself.
     */
    static String title(MainActivity activity, String digit) {
        String who = account(activity), number = SpeedDial.number(store(activity), who, digit);
        if (number.isEmpty()) return "";
        String manual = SpeedDial.label(store(activity), who, digit);
        if (!manual.isEmpty()) return manual;
        String name = activity.contactName(number);
        return name.isEmpty() ? number : name;
    }

    static String keyCaption(MainActivity activity, String digit, boolean inCall) {
        // Digits that are not speed-dial slots, and keys on the in-call keypad, never show a caption.
        if (inCall || !SpeedDial.slot(digit)) return "";
        String t = title(activity, digit);
        if (t.isEmpty()) return "";
        // Titles longer than 11 characters are cut to 10 plus an ellipsis, so a caption never
        // exceeds 11 characters. The 12-character "Отдел продаж" becomes "Отдел прод…", while an
        // 11-character title is kept whole.
        return t.length() > 11 ? t.substring(0, 10) + "…" : t;
    }

    /**
     * Builds a two-line row with an optional trailing icon, used for the choices in assignDialog.
     * primary runs on tap; secondary runs on long press with haptic feedback and consumes the
     * press. A null runnable leaves that gesture unset, and an empty icon name adds no icon.
     */
    static LinearLayout rowView(MainActivity activity, String title, String subtitle,
            String icon, final Runnable primary, final Runnable secondary) {
        LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
        int x = activity.dp(12), y = activity.dp(9); row.setPadding(x, y, x, y);
        row.setBackground(activity.shape(activity.PALE, 14)); LinearLayout text = activity.column();
        TextView head = activity.text(title, 15, activity.INK, true); head.setSingleLine();
        head.setEllipsize(TextUtils.TruncateAt.END);
        TextView sub = activity.text(subtitle, 12, activity.MUTED, false); sub.setSingleLine();
        sub.setEllipsize(TextUtils.TruncateAt.END); text.addView(head); text.addView(sub);
        // Zero width with weight 1 gives the text the space left beside the icon, so long titles
        // are ellipsized rather than pushing the icon out.
        row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (!icon.isEmpty()) row.addView(activity.icon(icon, activity.GREEN, 20));
        row.setContentDescription(title + " " + subtitle);
        if (primary != null) row.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View view) { primary.run(); } });
        if (secondary != null) row.setOnLongClickListener(new View.OnLongClickListener() {
            @Override public boolean onLongClick(View view) { view.performHapticFeedback(
                    android.view.HapticFeedbackConstants.LONG_PRESS); secondary.run(); return true; } });
        return row;
    }

    /**
     * Rebuilds the suggestion rows under the dial pad for the typed query. Nothing is shown during
     * a call or for fewer than two characters.
     */
    static void hints(final MainActivity activity, final LinearLayout box, String query, boolean inCall) {
        box.removeAllViews(); if (inCall) return;
        final String clean = query == null ? "" : query.trim();
        // The staff fetch is requested before the length check, so the list is loading even while
        // the input is still short.
        loadStaff(activity, new Runnable() {
            // Once staff arrive, the box is rebuilt from activity.number, the current dialed text
            // rather than the captured query, and only if the box is still on screen.
            @Override public void run() { if (box.isAttachedToWindow()) hints(activity, box, activity.number, false); }
        });
        if (clean.length() < 2) return;
        // No cap: every match is listed, in the order search returns.
        List<Entry> found = search(activity, clean, Integer.MAX_VALUE);
        if (found.isEmpty()) return; activity.gap(box, 6);
        for (final Entry entry : found) {
            LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(activity.dp(10), activity.dp(5), activity.dp(10), activity.dp(5));
            row.setBackground(activity.shape(activity.PALE, 11)); LinearLayout text = activity.column();
            TextView head = activity.text(entry.name, 14, activity.INK, true); head.setSingleLine();
            head.setEllipsize(TextUtils.TruncateAt.END);
            TextView sub = activity.text(entry.number + " · " + entry.tag, 11, activity.MUTED, false);
            sub.setSingleLine(); sub.setEllipsize(TextUtils.TruncateAt.END); text.addView(head); text.addView(sub);
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            row.addView(activity.icon("phone", activity.GREEN, 18));
            row.setContentDescription(entry.name + " " + entry.number
                    + ". Нажмите, чтобы позвонить; удерживайте, чтобы подставить номер");
            row.setOnClickListener(new View.OnClickListener() {
                @Override public void onClick(View view) { activity.callContact(entry.number); } });
            row.setOnLongClickListener(new View.OnLongClickListener() {
                @Override public boolean onLongClick(View view) {
                    view.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
                    // A long press copies the number into the dial field and switches to the
                    // keypad page instead of calling.
                    activity.number = entry.number; activity.page = "Клавиши"; activity.render(); return true; }
            });
            box.addView(row); activity.gap(box, 5);
        }
    }

    static boolean longPress(final MainActivity activity, View view, final String key, boolean inCall) {
        // Long-press results as handled here: NONE means not handled (the normal long press
        // proceeds), PLUS inserts "+", CALL calls the assigned number, NOACCOUNT asks the user to
        // sign in. Any other value opens the assignment dialog.
        String who = account(activity); int command = SpeedDial.longPress(store(activity), who, key, inCall);
        if (command == SpeedDial.NONE) return false;
        // Haptic feedback is given only once the press is known to be handled.
        view.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS);
        if (command == SpeedDial.PLUS) { activity.insertDialDigit("+"); return true; }
        if (command == SpeedDial.NOACCOUNT) { activity.toast("Войдите в SIP-аккаунт, чтобы пользоваться быстрым набором"); return true; }
        if (command == SpeedDial.CALL) { activity.callContact(SpeedDial.number(store(activity), who, key)); return true; }
        // For any other command the assignment dialog opens, and render runs once an assignment is
        // stored.
        assignDialog(activity, key, new Runnable() { @Override public void run() { activity.render(); } });
        return true;
    }

    /**
     * Only when SpeedDial.assign accepts the number does it close the owning dialog, show a toast
     * with the name (or the number when the name is empty), and run done. On rejection the owner
     * stays open so another entry can be picked.
     */
    static void finish(MainActivity activity, String key, String number, String name,
            Dialog owner, Runnable done) {
        if (!SpeedDial.assign(store(activity), account(activity), key, number, name)) {
            activity.toast("Этот номер нельзя назначить на быстрый набор"); return;
        }
        if (owner != null) owner.dismiss();
        activity.toast("Цифра " + key + " · " + (name.isEmpty() ? number : name));
        if (done != null) done.run();
    }

    /**
     * Cleans the number and asks SpeedDial.holder which slot already has it. With no slot, or the
     * same key, it assigns at once. Otherwise it asks to move the number, and on confirmation
     * clears the old slot before assigning key. Cancelling changes no slot and leaves the owning
     * dialog open.
     */
    static void apply(final MainActivity activity, final String key, final String rawNumber,
            final String name, final Dialog owner, final Runnable done) {
        final String who = account(activity), number = CallGuard.clean(rawNumber);
        final String previous = SpeedDial.holder(store(activity), who, number);
        if (previous.isEmpty() || previous.equals(key)) {
            finish(activity, key, number, name, owner, done); return;
        }
        new AlertDialog.Builder(activity).setTitle("Перенести быстрый набор?")
                .setMessage(name + " уже назначен на цифру " + previous + ". Перенести на цифру " + key + "?")
                .setPositiveButton("Перенести", new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // The old slot is cleared first, so moving a number from 3 to 5 leaves 3
                        // free.
                        SpeedDial.clear(store(activity), who, previous);
                        finish(activity, key, number, name, owner, done);
                    }
                }).setNegativeButton("Отмена", null).show();
    }

    /**
     * Shows a searchable list of directory entries for slot key. Picking one goes through apply
     * with this dialog as the owner, so a successful assignment closes it. Without a usable
     * account it shows only a toast.
     */
    static void assignDialog(final MainActivity activity, final String key, final Runnable done) {
        final String who = account(activity);
        if (!SpeedDial.usable(who)) { activity.toast("Войдите в SIP-аккаунт, чтобы пользоваться быстрым набором"); return; }
        LinearLayout body = activity.column(); int side = activity.dp(16); body.setPadding(side, activity.dp(4), side, activity.dp(4));
        final EditText search = activity.field("Имя, номер или T9-цифры", false); body.addView(search);
        final LinearLayout choices = activity.column(); ScrollView scroll = new ScrollView(activity);
        scroll.addView(choices); body.addView(scroll, new LinearLayout.LayoutParams(-1, activity.dp(290)));
        final AlertDialog dialog = new AlertDialog.Builder(activity).setTitle("Быстрый набор · цифра " + key)
                .setView(body).setNegativeButton("Отмена", null).create();
        // The one-element array lets the runnable be referenced from the text watcher and handed
        // to loadStaff after it is built.
        final Runnable[] fill = new Runnable[1];
        fill[0] = new Runnable() { @Override public void run() {
            choices.removeAllViews(); String query = search.getText().toString().trim();
            String current = CallGuard.clean(activity.number);
            // With an empty search, the dialed number is offered first, unless it is empty or is
            // the user's own number.
            if (query.isEmpty() && !current.isEmpty() && !current.equals(who)) {
                choices.addView(rowView(activity, "Набранный номер", current, "",
                        new Runnable() { @Override public void run() {
                            // The name is passed as empty when the contact name equals the number,
                            // so finish's toast shows just the number.
                            apply(activity, key, current, activity.contactName(current).equals(current)
                                    ? "" : activity.contactName(current), dialog, done); } }, null));
                activity.gap(choices, 8);
            }
            // At most 40 rows are shown.
            List<Entry> found = search(activity, query, 40); if (found.isEmpty()) {
                choices.addView(activity.text("Контакты не найдены. Добавьте контакт на вкладке «Контакты» или дождитесь загрузки списка сотрудников.", 13, activity.MUTED, false)); return; }
            for (final Entry e : found) {
                choices.addView(rowView(activity, e.name, e.number + " · " + e.tag, "",
                        new Runnable() { @Override public void run() {
                            apply(activity, key, e.number, e.name.equals(e.number) ? "" : e.name, dialog, done); } }, null));
                activity.gap(choices, 8);
            }
        }};
        search.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence s, int start, int count, int after) {}
            // Every keystroke rebuilds the list from scratch.
            @Override public void onTextChanged(CharSequence s, int start, int before, int count) { fill[0].run(); }
            @Override public void afterTextChanged(Editable s) {} });
        // The list is filled at once from whatever is cached, then filled again if a staff fetch
        // completes.
        fill[0].run(); loadStaff(activity, fill[0]); dialog.show();
    }

    /**
     * Lets the user choose a slot for a given number, listing each slot with its title or as free.
     * keys runs parallel to labels, so the clicked index i maps to the i-th character of
     * SpeedDial.SLOTS.
     */
    static void digitPicker(final MainActivity activity, final String number, final String name, final Runnable done) {
        if (!SpeedDial.usable(account(activity))) {
            activity.toast("Войдите в SIP-аккаунт, чтобы пользоваться быстрым набором"); return;
        }
        List<String> labels = new ArrayList<String>(); final List<String> keys = new ArrayList<String>();
        for (int i = 0; i < SpeedDial.SLOTS.length(); i++) {
            String key = SpeedDial.SLOTS.substring(i, i + 1), label = title(activity, key);
            labels.add("Цифра " + key + " · " + (label.isEmpty() ? "свободно" : label)); keys.add(key);
        }
        new AlertDialog.Builder(activity).setTitle("Быстрый набор · " + name)
                .setItems(labels.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        // owner is null because the item list closes itself on a click. If the
                        // number already sits in another slot, apply asks before moving it.
                        apply(activity, keys.get(which), number, name, null, done); }
                }).setNegativeButton("Отмена", null).show();
    }

    /**
     * An empty slot goes straight to assignment. An assigned slot offers call, reassign or remove,
     * and remove needs a confirmation. done runs after a remove and is passed on to assignDialog
     * for a reassign.
     */
    static void slotMenu(final MainActivity activity, final String key, final Runnable done) {
        final String who = account(activity), number = SpeedDial.number(store(activity), who, key);
        if (number.isEmpty()) { assignDialog(activity, key, done); return; }
        String label = title(activity, key);
        new AlertDialog.Builder(activity).setTitle("Цифра " + key + " · " + label)
                .setItems(new String[] {"Позвонить", "Изменить назначение", "Удалить из быстрого набора"},
                        new DialogInterface.OnClickListener() { @Override public void onClick(DialogInterface dialog, int which) {
                            // Indexes follow the item array: 0 calls, 1 reassigns, and anything
                            // else is the remove item.
                            if (which == 0) activity.callContact(number);
                            else if (which == 1) assignDialog(activity, key, done);
                            else new AlertDialog.Builder(activity).setTitle("Удалить быстрый набор?")
                                    .setMessage("Цифра " + key + " станет свободной. Контакт и история останутся.")
                                    .setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                                        @Override public void onClick(DialogInterface confirm, int value) {
                                            SpeedDial.clear(store(activity), who, key);
                                            activity.toast("Цифра " + key + " освобождена"); if (done != null) done.run(); }
                                    }).setNegativeButton("Отмена", null).show(); }
                        }).setNegativeButton("Закрыть", null).show();
    }

    /**
     * Shows a page with one row per speed-dial slot. Tapping a row opens slotMenu with fill as its
     * done callback, so the rows are rebuilt after any change, and again when staff names arrive.
     */
    static void settings(final MainActivity activity) {
        final String who = account(activity); final AdminUi.Page page = new AdminUi.Page(activity, "Быстрый набор");
        TextView intro = activity.text(SpeedDial.usable(who)
                ? "Удерживайте цифру 2–9 на клавиатуре: назначенная цифра звонит, свободная предлагает выбрать контакт. Цифра 0 остаётся вводом плюса. Назначения сохраняются отдельно для каждого SIP-аккаунта."
                : "Войдите в SIP-аккаунт, чтобы сохранить быстрый набор.", 13, activity.MUTED, false);
        page.body.addView(intro); activity.gap(page.body, 12); final LinearLayout keys = activity.column(); page.body.addView(keys);
        final Runnable[] fill = new Runnable[1];
        fill[0] = new Runnable() { @Override public void run() {
            keys.removeAllViews(); for (int i = 0; i < SpeedDial.SLOTS.length(); i++) {
                // Each slot's number and title are read again on every fill, so changes made
                // through slotMenu appear.
                final String key = SpeedDial.SLOTS.substring(i, i + 1), number = SpeedDial.number(store(activity), who, key), name = title(activity, key);
                LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(activity.dp(12), activity.dp(10), activity.dp(12), activity.dp(10));
                row.setBackground(AdminUi.surface(activity, -1, 11)); TextView glyph = activity.text(key, 21, activity.PURPLE, true); glyph.setGravity(Gravity.CENTER);
                glyph.setBackground(activity.shape(activity.PALE, 20)); LinearLayout.LayoutParams g = new LinearLayout.LayoutParams(activity.dp(40), activity.dp(40)); g.rightMargin = activity.dp(12); row.addView(glyph, g);
                LinearLayout text = activity.column(); TextView head = activity.text(number.isEmpty() ? "Свободно" : name, 16, activity.INK, true); head.setSingleLine(); head.setEllipsize(TextUtils.TruncateAt.END); text.addView(head);
                text.addView(activity.text(number.isEmpty() ? "Нажмите, чтобы назначить контакт" : number, 12, activity.MUTED, false)); row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
                row.setContentDescription("Цифра " + key + " " + (number.isEmpty() ? "свободна" : name + " " + number));
                row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { slotMenu(activity, key, fill[0]); } }); keys.addView(row); activity.gap(keys, 8); } }};
        // Done closes the page and redraws the activity with the new assignments.
        fill[0].run(); loadStaff(activity, fill[0]); page.bottom.addView(AdminUi.chip(activity, "Готово", true, new Runnable() {
            @Override public void run() { page.dialog.dismiss(); activity.render(); } })); page.show(activity);
    }

    /**
     * items holds the visible labels and actions the command at the same index, so the optional
     * remove entry can be appended without shifting the dispatch. The slot is looked up once, when
     * the menu opens.
     */
    static void contactMenu(final MainActivity activity, final Entry entry) {
        final String who = account(activity), slot = SpeedDial.holder(store(activity), who, entry.number);
        List<String> items = new ArrayList<String>(); final List<String> actions = new ArrayList<String>();
        items.add("Позвонить"); actions.add("call"); items.add("Вставить в набор"); actions.add("dial");
        items.add("Написать в чат"); actions.add("chat");
        items.add(slot.isEmpty() ? "Назначить на быстрый набор" : "Быстрый набор: цифра " + slot);
        actions.add("speed"); items.add("Изменить контакт"); actions.add("edit");
        // Only saved contacts can be removed; staff-only entries come from the cache, not from the
        // contacts preferences.
        if (entry.local) { items.add("Удалить контакт"); actions.add("remove"); }
        new AlertDialog.Builder(activity).setTitle(entry.name + " · " + entry.number)
                .setItems(items.toArray(new String[0]), new DialogInterface.OnClickListener() {
                    @Override public void onClick(DialogInterface dialog, int which) {
                        String action = actions.get(which);
                        if (action.equals("call")) activity.callContact(entry.number);
                        else if (action.equals("dial")) { activity.number = entry.number; activity.page = "Клавиши"; activity.render(); }
                        else if (action.equals("chat")) activity.swipeChat(entry.number);
                        else if (action.equals("speed")) {
                            // A number without a slot picks a digit; a number already on a slot
                            // opens that slot's menu. Both redraw the screen when done.
                            if (slot.isEmpty()) digitPicker(activity, entry.number, entry.name, new Runnable() { @Override public void run() { activity.render(); } });
                            else slotMenu(activity, slot, new Runnable() { @Override public void run() { activity.render(); } });
                        } else if (action.equals("edit")) activity.contactDialog(entry.number);
                        else new AlertDialog.Builder(activity).setTitle("Удалить контакт?").setMessage(entry.name + " · " + entry.number)
                                .setPositiveButton("Удалить", new DialogInterface.OnClickListener() {
                                    @Override public void onClick(DialogInterface confirm, int value) {
                                        // Removes the preference keyed by the entry's number, then
                                        // redraws.
                                        activity.getSharedPreferences("contacts", Context.MODE_PRIVATE).edit().remove(entry.number).apply();
                                        activity.render(); }
                                }).setNegativeButton("Отмена", null).show();
                    }
                }).setNegativeButton("Закрыть", null).show();
    }

    /**
     * Fills the contacts page with every directory entry matching query, with no cap because the
     * limit is 0, and adds the speed-dial digit to rows that have one. A tap calls, and a long
     * press opens contactMenu.
     */
    static void fillContacts(final MainActivity activity, final LinearLayout list, String query) {
        list.removeAllViews(); loadStaff(activity, new Runnable() {
            // Refills with the same query once staff arrive, but only if the list is still
            // attached; the nested loadStaff then returns at the throttle.
            @Override public void run() { if (list.isAttachedToWindow()) fillContacts(activity, list, query); } });
        List<Entry> found = search(activity, query, 0); if (found.isEmpty()) {
            // An empty query with no entries asks the user to add a number; a non-empty query
            // reports no matches.
            list.addView(activity.text(query == null || query.trim().isEmpty()
                    ? "Добавьте внутренний или телефонный номер" : "Ничего не найдено", 16, activity.MUTED, false));
            return; }
        String who = account(activity);
        for (final Entry entry : found) {
            String slot = SpeedDial.holder(store(activity), who, entry.number);
            LinearLayout row = new LinearLayout(activity); row.setGravity(Gravity.CENTER_VERTICAL); row.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12)); row.setBackground(activity.shape(activity.PALE, 18));
            LinearLayout text = activity.column(); TextView head = activity.text(entry.name, 17, activity.INK, true); head.setSingleLine(); head.setEllipsize(TextUtils.TruncateAt.END); text.addView(head);
            text.addView(activity.text(entry.number + " · " + entry.tag + (slot.isEmpty() ? "" : " · цифра " + slot), 13, activity.MUTED, false));
            row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1)); row.addView(activity.icon("phone", activity.GREEN, 21));
            row.setContentDescription(entry.name + " " + entry.number + ". Нажмите, чтобы позвонить; удерживайте для меню");
            row.setOnClickListener(new View.OnClickListener() { @Override public void onClick(View view) { activity.callContact(entry.number); } });
            row.setOnLongClickListener(new View.OnLongClickListener() { @Override public boolean onLongClick(View view) {
                view.performHapticFeedback(android.view.HapticFeedbackConstants.LONG_PRESS); contactMenu(activity, entry); return true; } });
            list.addView(row); activity.gap(list, 10); }
    }

    /**
     * One directory row: the cleaned number, the display name, a tag shown after the number, and
     * whether the row came from the saved contacts.
     */
    static final class Entry {
        final String number, name, tag; final boolean local;
        Entry(String number, String name, String tag, boolean local) { this.number = number; this.name = name; this.tag = tag; this.local = local; }
    }
}
