/*
 * Builds the admin screens for SIP users and ring groups. Each form checks its input on the
 * device, then hands a JSON request to submit, which posts it to "admin/action" on a background
 * thread and returns to the UI thread to restore the save control and run a success callback.
 * groups loads "admin/overview" and draws one card per group. It passes the overview's users array
 * and its own reload runnable into group, so a save or delete redraws the list. hardware opens a
 * per-user menu that leads to user for edits or to AdminUi.action for blocking and restoring.
 * Lambdas share mutable state through one-element arrays.
 */
package am.skynet.sip;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.graphics.Color;
import android.text.InputType;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Switch;
import android.widget.TextView;

import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

final class DirectoryUi {

    /**
     * Adds space above and below a muted bold caption, so consecutive fields stay visually
     * separated.
     */
    static void label(MainActivity a, LinearLayout parent, String text) {
        a.gap(parent, 10);
        parent.addView(a.text(text, 13, a.MUTED, true));
        a.gap(parent, 4);
    }

    /**
     * Puts the hint above the field as a caption and also uses it as the field's hint, then
     * appends the field after the caption so the two stay in order in parent.
     */
    static EditText input(MainActivity a, LinearLayout parent, String hint, String value, boolean secret) {
        label(a, parent, hint);
        EditText field = a.field(hint, secret);
        field.setText(value);
        field.setSingleLine(true);
        parent.addView(field);
        return field;
    }

    /**
     * All three rules must hold. The string must be 20–80 characters from the allowed set, must
     * not be all digits, and must contain at least 8 distinct characters. For example, twenty 'a'
     * characters pass the first pattern but have one distinct character, so they fail.
     */
    static boolean validPassword(String password) {
        return password.matches("[A-Za-z0-9_!@%+=.\\-]{20,80}") && !password.matches("[0-9]+")
                && password.chars().distinct().count() >= 8;
    }

    /**
     * Accepts 3–6 digits with no leading zero, so "100" and "999999" pass while "099" and "12"
     * fail. On failure it also sets the field's error text as a side effect.
     */
    static boolean validNumber(EditText field) {
        if (field.getText().toString().matches("[1-9][0-9]{2,5}")) return true;
        field.setError("Внутренний номер: от 3 до 6 цифр");
        return false;
    }

    /**
     * The account is captured before the thread starts so the success path can tell whether a
     * different user signed in while the request was running.
     */
    static void submit(MainActivity a, JSONObject request, TextView save, Runnable onSuccess) {
        String owner = ChatApi.user(a);
        // Dimming and disabling the save control stops a second tap from sending a duplicate
        // request while this one is in flight.
        save.setEnabled(false);
        save.setAlpha(0.5f);
        new Thread(() -> {
            try {
                // The response body is not used. Only whether the call throws decides which branch
                // runs.
                ChatApi.request(a, "admin/action", request);
                a.runOnUiThread(() -> {
                    // Skip the result if the screen is gone or another account signed in meanwhile.
                    if (a.isDestroyed() || !owner.equals(ChatApi.user(a))) return;
                    save.setEnabled(true);
                    save.setAlpha(1f);
                    a.toast("Сохранено");
                    onSuccess.run();
                });
            } catch (Exception error) {
                a.runOnUiThread(() -> {
                    if (a.isDestroyed()) return;
                    save.setEnabled(true);
                    save.setAlpha(1f);
                    a.toast("Не удалось сохранить: " + error.getMessage());
                });
            }
        }, "sip-directory-save").start();
    }

    /**
     * A null old means a new user is being created. Otherwise the form is pre-filled from old, and
     * the password fields always start empty.
     */
    static void user(MainActivity a, JSONObject old, Runnable onSuccess) {
        boolean creating = old == null;
        AdminUi.Page page = new AdminUi.Page(a, creating ? "Новый SIP-пользователь" : "SIP-пользователь");
        page.body.addView(a.text("Для обычного SIP-телефона", 19, a.INK, true));
        page.body.addView(a.text("Сервер: pbx.example\nПорт: 5060 · UDP\nВнутренний номер — это SIP-логин и имя авторизации.", 14, a.MUTED, false));
        EditText name = input(a, page.body, "Имя", creating ? "" : old.optString("name"), false);
        EditText number = input(a, page.body, "SIP-логин / внутренний номер", creating ? "" : old.optString("number"), false);
        number.setInputType(InputType.TYPE_CLASS_NUMBER);
        // The number is locked when editing because it is what the request payload identifies the
        // user by.
        number.setEnabled(creating);
        EditText password = input(a, page.body, creating ? "Пароль" : "Новый пароль (пусто — сохранить прежний)", "", true);
        EditText confirm = input(a, page.body, "Повторите пароль", "", true);
        a.gap(page.body, 8);
        page.body.addView(a.text("Пароль: 20–80 латинских букв, цифр и _!@%+=.-, минимум 8 разных символов. Сохранённый пароль не показывается.", 12, a.MUTED, false));

        // The chip is created with a no-op action and its listener is replaced afterwards, because
        // the listener passes save to submit and cannot refer to the variable inside its own
        // initializer.
        TextView save = AdminUi.chip(a, creating ? "Создать пользователя" : "Сохранить", true, () -> {});
        save.setOnClickListener(view -> {
            if (!validNumber(number)) return;
            if (name.getText().toString().trim().isEmpty()) { name.setError("Введите имя"); return; }
            String secret = password.getText().toString();
            // An existing user may keep the old password by leaving the field empty.
            if (!(!creating && secret.isEmpty() || validPassword(secret) && secret.equals(confirm.getText().toString()))) {
                password.setError("Проверьте сложность и совпадение паролей");
                return;
            }
            // On edit with an empty field, the empty secret is sent as the password value
            // unchanged.
            JSONObject req = AdminUi.payload(creating ? "create_user" : "edit_user", number.getText().toString());
            // Any exception from put is swallowed, so the request is submitted with whatever keys
            // were set.
            try { req.put("name", name.getText().toString().trim()); req.put("password", secret); } catch (Exception ignored) {}
            // On success the form closes and the caller refreshes. The summary dialog then reads
            // the name and number from the fields, which still hold the submitted text.
            submit(a, req, save, () -> {
                page.dialog.dismiss(); onSuccess.run();
                new AlertDialog.Builder(a).setTitle(creating ? "SIP-пользователь создан" : "Данные сохранены")
                        .setMessage("Имя: " + name.getText() + "\nSIP-логин: " + number.getText()
                                + "\nСервер: pbx.example\nПорт: 5060 · UDP\n"
                                + "На телефоне укажите заданный вами пароль.")
                        .setPositiveButton("Готово", null).show();
            });
        });
        page.bottom.addView(save); a.gap(page.bottom, 6);
        page.bottom.addView(AdminUi.chip(a, "Отмена", false, page.dialog::dismiss));
        page.show(a);
    }


    /**
     * The second menu item depends on the blocked flag. Index 0 always opens the edit form, and
     * index 1 either restores or disables access.
     */
    static void hardware(MainActivity a, JSONObject user, Runnable onSuccess) {
        String[] items = user.optBoolean("blocked")
                ? new String[]{"Изменить имя / пароль", "Восстановить доступ"}
                : new String[]{"Изменить имя / пароль", "Отключить доступ"};
        new AlertDialog.Builder(a).setTitle(user.optString("name") + " · " + user.optString("number")).setItems(items, (dialogInterface, option) -> {
            if (option == 0) {
                user(a, user, onSuccess);
                return;
            }
            // This is read from the same flag that chose the items, so items[1] used as the title
            // matches the action that is sent.
            boolean restore = user.optBoolean("blocked");
            new AlertDialog.Builder(a).setTitle(items[1])
                    .setMessage(restore ? "Телефон сможет подключиться снова." : "Регистрация будет отключена. Активный разговор этого телефона завершится.")
                    .setPositiveButton("Подтвердить", (confirmDialog, which) -> AdminUi.action(a, AdminUi.payload(restore ? "restore_user" : "disable_user", user.optString("number")), onSuccess))
                    .setNegativeButton("Отмена", null).show();
        }).setNegativeButton("Закрыть", null).show();
    }

    /**
     * Day indexes 0–6 map to Monday through Sunday; other values are skipped. For example, days
     * [0, 1, 9] with start "09:00" and end "18:00" produce "Пн Вт · 09:00–18:00 · Ереван". With no
     * days the text starts at "· ".
     */
    static String schedule(JSONObject group) {
        String[] names = {"Пн", "Вт", "Ср", "Чт", "Пт", "Сб", "Вс"};
        StringBuilder b = new StringBuilder();
        JSONArray days = group.optJSONArray("days");
        if (days != null) for (int i = 0; i < days.length(); i++) {
            int day = days.optInt(i, -1);
            if (day >= 0 && day < 7) b.append(names[day]).append(" ");
        }
        return b + "· " + (group.optBoolean("all_day") ? "24 часа" : group.optString("start") + "–" + group.optString("end"))
                + " · Ереван";
    }

    static void groups(MainActivity a) {
        AdminUi.Page page = new AdminUi.Page(a, "Группы и расписание");
        // Holds the most recent overview so "Добавить группу" can pass its users array to the
        // form. It is reset to null when a load fails.
        JSONObject[] snapshot = new JSONObject[1];
        LinearLayout list = a.column();
        TextView status = a.text("Загрузка…", 14, a.MUTED, false);
        page.body.addView(status); page.body.addView(list);
        String owner = ChatApi.user(a);
        // The loader sits in an array so the lambda can hand itself to each card's click handler
        // as the reload callback.
        Runnable[] loader = new Runnable[1];
        loader[0] = () -> {
            status.setText("Загрузка…");
            new Thread(() -> {
                try {
                    JSONObject data = ChatApi.request(a, "admin/overview", null);
                    a.runOnUiThread(() -> {
                        // The result is dropped if the dialog has been closed or another account
                        // is now signed in, so stale data never fills the list.
                        if (!page.dialog.isShowing() || !owner.equals(ChatApi.user(a))) return;
                        snapshot[0] = data;
                        status.setText("Звонок на номер группы идёт участникам по расписанию. Время: Ереван.");
                        list.removeAllViews();
                        JSONArray groups = data.optJSONArray("groups");
                        // With no groups it shows a placeholder and returns before building any
                        // cards.
                        if (groups == null || groups.length() == 0) { a.gap(list, 16); list.addView(a.text("Групп пока нет", 16, a.MUTED, false)); return; }
                        for (int i = 0; i < groups.length(); i++) {
                            JSONObject group = groups.optJSONObject(i);
                            if (group == null) continue;
                            LinearLayout card = a.column();
                            card.setPadding(a.dp(12.0F), a.dp(12.0F), a.dp(12.0F), a.dp(12.0F));
                            card.setBackground(AdminUi.surface(a, Color.WHITE, 10));
                            card.addView(a.text(group.optString("name") + " · " + group.optString("number"), 18, a.INK, true));
                            card.addView(a.text(schedule(group), 13, a.MUTED, false));
                            card.addView(a.text((group.optBoolean("enabled") ? "Включена" : "Выключена") + " · Участников: " + group.optJSONArray("members").length(), 13, a.PURPLE, true));
                            // Passing loader[0] as onSuccess makes a save or delete inside the
                            // group form reload this list.
                            card.setOnClickListener(view -> group(a, group, data.optJSONArray("users"), loader[0]));
                            a.gap(list, 10); list.addView(card);
                        }
                    });
                } catch (Exception error) {
                    // Clearing snapshot makes the add button refuse to open until a later load
                    // succeeds.
                    a.runOnUiThread(() -> { snapshot[0] = null; list.removeAllViews(); status.setText("Нет доступа или связи с сервером"); });
                }
            }, "sip-groups").start();
        };
        page.bottom.addView(AdminUi.chip(a, "Добавить группу", true, () -> {
            JSONObject data = snapshot[0];
            // Opening the form needs the users array from a finished load. Otherwise the member
            // checkboxes could not be built.
            if (data == null) { a.toast("Дождитесь загрузки пользователей"); return; }
            group(a, null, data.optJSONArray("users"), loader[0]);
        })); a.gap(page.bottom, 6);
        page.bottom.addView(AdminUi.chip(a, "Обновить", false, loader[0]));
        // The first load starts only after the page is shown. This matters because the UI callback
        // skips its work when the dialog is not showing.
        page.show(a); loader[0].run();
    }

    /**
     * Making the field unfocusable keeps it from taking typed input. A tap opens a 24-hour picker
     * seeded by splitting the current "HH:MM" text on ':'. The choice is written back zero-padded,
     * for example hour 9 and minute 5 become "09:05".
     */
    static EditText time(MainActivity a, LinearLayout parent, String hint, String value) {
        EditText field = input(a, parent, hint, value, false);
        field.setFocusable(false);
        field.setOnClickListener(view -> {
            String[] parts = field.getText().toString().split(":");
            new TimePickerDialog(a, (picker, hour, minute) -> field.setText(String.format(Locale.ROOT, "%02d:%02d", hour, minute)), Integer.parseInt(parts[0]), Integer.parseInt(parts[1]), true).show();
        });
        return field;
    }

    static void group(MainActivity a, JSONObject old, JSONArray users, Runnable onSuccess) {
        boolean creating = old == null;
        // An empty object lets every opt call fall back to its default for a new group: enabled,
        // 09:00 to 18:00, a timeout of 30, and weekdays only.
        if (creating) old = new JSONObject();
        JSONObject group = old;
        AdminUi.Page page = new AdminUi.Page(a, creating ? "Новая группа" : "Настройки группы");
        EditText name = input(a, page.body, "Название", group.optString("name"), false);
        EditText number = input(a, page.body, "Номер группы", group.optString("number"), false);
        number.setInputType(InputType.TYPE_CLASS_NUMBER);
        number.setEnabled(creating);
        Switch enabled = new Switch(a); enabled.setText("Группа включена"); enabled.setChecked(group.optBoolean("enabled", true));
        page.body.addView(enabled);
        label(a, page.body, "Дни недели · время Еревана");
        String[] dayNames = {"Понедельник", "Вторник", "Среда", "Четверг", "Пятница", "Суббота", "Воскресенье"};
        CheckBox[] days = new CheckBox[7]; Set<Integer> selected = new HashSet<>();
        JSONArray oldDays = group.optJSONArray("days");
        // Without a stored days array, indexes 0–4 are preselected, which means Monday through
        // Friday.
        if (oldDays != null) for (int i = 0; i < oldDays.length(); i++) selected.add(oldDays.optInt(i)); else for (int i = 0; i < 5; i++) selected.add(i);
        for (int i = 0; i < 7; i++) { days[i] = new CheckBox(a); days[i].setText(dayNames[i]); days[i].setChecked(selected.contains(i)); page.body.addView(days[i]); }
        CheckBox allDay = new CheckBox(a); allDay.setText("24 часа в выбранные дни"); allDay.setChecked(group.optBoolean("all_day")); page.body.addView(allDay);
        EditText start = time(a, page.body, "Начало", group.optString("start", "09:00")), end = time(a, page.body, "Окончание", group.optString("end", "18:00"));
        // The initial state follows the stored all_day flag, and the listener keeps both time
        // fields in step with the checkbox after that.
        start.setEnabled(!allDay.isChecked()); end.setEnabled(!allDay.isChecked());
        allDay.setOnCheckedChangeListener((button, value) -> { start.setEnabled(!value); end.setEnabled(!value); });
        page.body.addView(a.text("Если окончание раньше начала, смена продолжается на следующий день. Вне расписания группа не звонит. Прямые звонки пользователям доступны отдельно.", 12, a.MUTED, false));
        EditText timeout = input(a, page.body, "Длительность вызова группы, секунд (10–90)", "" + group.optInt("timeout", 30), false);
        timeout.setInputType(InputType.TYPE_CLASS_NUMBER);
        label(a, page.body, "Участники — звонят одновременно");
        Set<String> chosen = new HashSet<>(); JSONArray members = group.optJSONArray("members");
        if (members != null) for (int i = 0; i < members.length(); i++) chosen.add(members.optString(i));
        Map<String, CheckBox> boxes = new LinkedHashMap<>();
        // Blocked users get no checkbox. Because the members sent on save come only from these
        // boxes, a blocked user already in the group is left out when it is saved. LinkedHashMap
        // keeps the server's user order.
        if (users != null) for (int i = 0; i < users.length(); i++) {
            JSONObject user = users.optJSONObject(i); if (user == null || user.optBoolean("blocked")) continue;
            String value = user.optString("number"); CheckBox box = new CheckBox(a); box.setText(user.optString("name") + " · " + value); box.setChecked(chosen.contains(value));
            boxes.put(value, box); page.body.addView(box);
        }
        TextView save = AdminUi.chip(a, creating ? "Создать группу" : "Сохранить расписание", true, () -> {});
        save.setOnClickListener(view -> {
            if (!validNumber(number)) return;
            if (name.getText().toString().trim().isEmpty()) { name.setError("Введите название"); return; }
            int seconds;
            // Non-numeric or empty text throws NumberFormatException, and values outside 10–90
            // throw explicitly. Both cases land in the same error branch, so "95" and "" are both
            // rejected.
            try { seconds = Integer.parseInt(timeout.getText().toString()); if (seconds < 10 || seconds > 90) throw new Exception(); }
            catch (Exception ignored) { timeout.setError("От 10 до 90 секунд"); return; }
            JSONArray selectedDays = new JSONArray(), selectedMembers = new JSONArray();
            for (int i = 0; i < 7; i++) if (days[i].isChecked()) selectedDays.put(i);
            for (Map.Entry<String, CheckBox> box : boxes.entrySet()) if (box.getValue().isChecked()) selectedMembers.put(box.getKey());
            // A group must ring someone on some day, so both lists have to be non-empty.
            if (selectedDays.length() == 0 || selectedMembers.length() == 0) { a.toast("Выберите дни недели и участников"); return; }
            // Only equal times are rejected. An end earlier than the start is allowed and stands
            // for a shift that crosses midnight.
            if (!allDay.isChecked() && start.getText().toString().equals(end.getText().toString())) {
                end.setError("Выберите другое окончание или 24 часа"); return;
            }
            JSONObject req = AdminUi.payload(creating ? "create_group" : "save_group", number.getText().toString());
            // Start and end are sent even when all_day is checked, carrying whatever the disabled
            // fields hold.
            try { req.put("name", name.getText().toString().trim()); req.put("days", selectedDays); req.put("members", selectedMembers); req.put("start", start.getText().toString()); req.put("end", end.getText().toString()); req.put("all_day", allDay.isChecked()); req.put("enabled", enabled.isChecked()); req.put("timeout", seconds); } catch (Exception ignored) {}
            submit(a, req, save, () -> { page.dialog.dismiss(); onSuccess.run(); });
        });
        page.bottom.addView(save);
        if (!creating) {
            a.gap(page.bottom, 6);
            // The delete request reuses save as the control to disable while it runs. On success
            // it closes the form and triggers the caller's reload, just as a save does.
            page.bottom.addView(AdminUi.chip(a, "Удалить группу", false, () -> new AlertDialog.Builder(a)
                    .setTitle("Удалить группу?")
                    .setMessage("Пользователи останутся. Номер группы перестанет принимать звонки.")
                    .setPositiveButton("Удалить", (dialogInterface, which) -> submit(a, AdminUi.payload("delete_group", group.optString("number")), save, () -> { page.dialog.dismiss(); onSuccess.run(); }))
                    .setNegativeButton("Отмена", null).show()));
        }
        page.show(a);
    }
}
