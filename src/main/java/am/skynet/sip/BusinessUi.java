/*
 * Builds business-mode screens on top of MainActivity helpers, fetching data through ChatApi on
 * background threads and applying results with runOnUiThread. The picker dialog polls the server
 * every ten seconds while it is showing and redraws a filtered list from the last response. A card
 * tap starts a plain call, hands the number to SipService's team helper for transfer or
 * conference, or changes a missed call's state through business/action. The billing card and
 * in-call buttons read SipService.instance directly and do no network work.
 */
package am.skynet.sip;

import android.app.AlertDialog;
import android.os.Handler;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;

import org.json.JSONArray;
import org.json.JSONObject;

// Business-mode UI: the staff/status list, the shared missed-call list,
// the transfer/conference picker, the client billing card and in-call team buttons.
final class BusinessUi {
  /**
   * The button's container is added hidden and is shown only when admin/me returns admin true. The
   * account is captured before the thread starts, so a reply that arrives after a user switch is
   * dropped. Any failure leaves the button hidden without a message.
   */
  static void staffButton(MainActivity activity, LinearLayout menu) {
    String account = ChatApi.user(activity);
    LinearLayout box = activity.column();
    box.setVisibility(View.GONE);
    menu.addView(box);
    activity.wide(box, activity.button("Сотрудники · статусы", activity.PURPLE, () -> open(activity, "staff")));
    activity.gap(box, 12);
    new Thread(() -> {
      try {
        JSONObject root = ChatApi.request(activity, "admin/me", null);
        activity.runOnUiThread(() -> {
          if (!activity.isDestroyed() && account.equals(ChatApi.user(activity)))
            box.setVisibility(root.optBoolean("admin") ? View.VISIBLE : View.GONE);
        });
      } catch (Exception ignored) {
      }
    }, "sip-staff-permission").start();
  }

  /**
   * Only "online" and "busy" are recognised; a missing or unknown status is shown as offline.
   */
  static String status(JSONObject value) {
    switch (value.optString("status")) {
      case "online": return "● В сети";
      case "busy": return "● Разговаривает";
      default: return "○ Не в сети";
    }
  }

  /**
   * The title logic knows "missed", "transfer" and "conference", and any other mode gets the staff
   * title. Only "staff" requests business/staff; every other mode, including transfer and
   * conference, requests business and reads its staff array.
   */
  static void open(MainActivity activity, String mode) {
    // The call is captured when the dialog opens, so a later tap can tell whether that call has
    // since been replaced.
    org.linphone.core.Call active = SipService.instance == null? null : SipService.instance.call;
    LinearLayout content = activity.column();
    content.setPadding(activity.dp(18), activity.dp(8), activity.dp(18), activity.dp(8));
    EditText filter = activity.field("Имя, номер или T9-цифры", false);
    content.addView(filter);
    TextView message = activity.text("Загрузка…", 13, activity.MUTED, false);
    content.addView(message);
    activity.gap(content, 8);
    ScrollView scroll = new ScrollView(activity);
    LinearLayout list = activity.column();
    scroll.addView(list);
    content.addView(scroll, new LinearLayout.LayoutParams(-1, activity.dp(370)));
    String title = mode.equals("missed")? "Общие пропущенные" : mode.equals("transfer") ? "Передать сотруднику" : mode.equals("conference") ? "Добавить сотрудника" : "Сотрудники VEGACOM";
    AlertDialog dialog = new AlertDialog.Builder(activity).setTitle(title).setView(content).setNegativeButton("Закрыть", null).create();
    Handler requestHandler = new Handler();
    // Single-element arrays let the lambdas below share and update the cached response and the
    // in-flight flag.
    JSONObject[] data = {null};
    boolean[] loading = {false};
    String account = ChatApi.user(activity);
    // Rebuilds the list from the cached response only, with no network call. It runs on every
    // keystroke and after each successful poll, and draws nothing until the first response
    // arrives.
    Runnable paint = () -> {
      list.removeAllViews();
      if (data[0] == null) return;
      String query = filter.getText().toString().toLowerCase(java.util.Locale.ROOT).trim();
      // staff number -> name, used for the owner line of missed calls
      org.json.JSONArray staffRows = data[0].optJSONArray("staff");
      java.util.Map<String, String> names = new java.util.HashMap<>();
      if (staffRows != null) for (int index = 0; index < staffRows.length(); index++) {
        JSONObject row = staffRows.optJSONObject(index);
        if (row != null) names.put(row.optString("number"), row.optString("name"));
      }
      // Missed mode lists the missed array; every other mode lists staff.
      JSONArray source = data[0].optJSONArray(mode.equals("missed")? "missed" : "staff");
      int rows = 0;
      if (source != null) for (int index = 0; index < source.length(); index++) {
        JSONObject value = source.optJSONObject(index);
        if (value == null) continue;
        // Missed entries take the caller from src and resolve a display name through ChatApi.name.
        // Staff entries use their name field, falling back to the number.
        String number = value.optString(mode.equals("missed") ? "src" : "number");
        String display = mode.equals("missed") ? ChatApi.name(activity, number) : value.optString("name", number);
        if (!T9.hit(display, number, query)) continue;
        // The user's own extension is hidden from staff, transfer and conference lists, but missed
        // calls they own still appear.
        if (!mode.equals("missed") && number.equals(account)) continue;
        rows++;
        LinearLayout card = activity.column();
        card.setPadding(activity.dp(14), activity.dp(12), activity.dp(14), activity.dp(12));
        card.setBackground(activity.shape(activity.PALE, 18));
        card.addView(activity.text(display, 17, activity.INK, true));
        card.addView(activity.text(number, 14, activity.MUTED, false));
        if (mode.equals("missed")) {
          String owner = value.optString("owner"), incomingStatus = value.optString("status"), id = value.optString("id");
          // started is in seconds and Date expects milliseconds, so a value of 90 becomes 90000.
          String time = new SimpleDateFormat("dd.MM HH:mm", java.util.Locale.getDefault()).format(new java.util.Date(value.optLong("started") * 1000));
          String statusText = time + " · " + (incomingStatus.equals("done")? "Обработан" : incomingStatus.equals("claimed")? "В работе" : "Новый");
          card.addView(activity.text(statusText, 13, activity.PURPLE, true));
          // The owner is shown by staff name when the number is in the map, otherwise as the raw
          // number.
          if (!owner.isEmpty()) card.addView(activity.text(names.getOrDefault(owner, owner), 13, activity.MUTED, false));
          // Action buttons appear only on calls that are not done and are either unclaimed or
          // claimed by this account. Calls owned by someone else are view-only.
          if (!incomingStatus.equals("done") && (owner.isEmpty() || owner.equals(account))) {
            activity.gap(card, 6);
            // After a successful claim the dialog closes and the number is dialled. The done and
            // release actions below reopen the dialog instead, which loads a fresh list.
            activity.wide(card, activity.button("Взять и перезвонить", activity.PURPLE, () -> action(activity, id, "claim", () -> { dialog.dismiss(); activity.swipeCall(number); })));
            activity.gap(card, 4);
            activity.wide(card, activity.button("Отметить обработанным", activity.MUTED, () -> action(activity, id, "done", () -> { dialog.dismiss(); open(activity, mode); })));
            if (owner.equals(account)) {
              activity.gap(card, 4);
              activity.wide(card, activity.button("Вернуть в общий список", activity.MUTED, () -> action(activity, id, "release", () -> { dialog.dismiss(); open(activity, mode); })));
            }
          }
        } else {
          if (value.has("status")) card.addView(activity.text(status(value), 13, value.optString("status").equals("online") ? activity.GREEN : activity.MUTED, true));
          card.setOnClickListener(ignored -> {
            SipService service = SipService.instance;
            if (mode.equals("transfer") || mode.equals("conference")) {
              // The tap is refused when the service is gone, when the call differs from the one
              // captured at open time, or when team.begin returns false.
              if (service == null || service.call != active || !service.team.begin(number, mode)) {
                activity.toast("Дождитесь активного голосового разговора. Второй вызов уже может быть открыт");
                return;
              }
              dialog.dismiss();
              activity.render();
            } else {
              dialog.dismiss();
              activity.swipeCall(number);
            }
          });
        }
        list.addView(card);
        activity.gap(list, 9);
      }
      // rows counts only cards that passed the filter and the own-number check, so an active
      // filter with no matches also shows the empty message.
      if (rows == 0) list.addView(activity.text(mode.equals("missed")? "Пропущенных звонков нет" : "Сотрудники не найдены", 16, activity.MUTED, false));
    };
    filter.addTextChangedListener(new TextWatcher() {
      public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
      public void onTextChanged(CharSequence value, int start, int before, int count) { paint.run(); }
      public void afterTextChanged(Editable value) {}
    });
    Runnable poll = new Runnable() {
      public void run() {
        // Returning here skips the postDelayed below, which ends the polling chain for good.
        if (!dialog.isShowing() || activity.isFinishing() || activity.isDestroyed() || !account.equals(ChatApi.user(activity))) return;
        // The flag stops a new request from starting while the previous one is still running, for
        // example when a request takes longer than ten seconds. The timer keeps rescheduling
        // either way.
        if (!loading[0]) {
          loading[0] = true;
          new Thread(() -> {
            try {
              JSONObject root = ChatApi.request(activity, mode.equals("staff") ? "business/staff" : "business", null);
              activity.runOnUiThread(() -> {
                loading[0] = false;
                if (!dialog.isShowing() || !account.equals(ChatApi.user(activity))) return;
                data[0] = root;
                message.setText(mode.equals("missed") ? "Общий список · звонки через VEGACOM SIP" : root.optBoolean("can_view_status") ? "Статусы Asterisk · обновляются каждые 10 секунд" : "Выберите сотрудника");
                paint.run();
              });
            } catch (Exception error) {
              activity.runOnUiThread(() -> {
                loading[0] = false;
                if (dialog.isShowing()) {
                  // Clearing the cache makes later keystrokes draw an empty list instead of stale
                  // rows.
                  data[0] = null;
                  list.removeAllViews();
                  message.setText("Не удалось получить данные. " + error.getMessage());
                }
              });
            }
          }, "sip-business").start();
        }
        // The next poll is scheduled whether or not a request was started or succeeded.
        requestHandler.postDelayed(this, 10000);
      }
    };
    // Pending polls are removed on dismiss. A request already in flight still finishes, but its
    // callback sees that the dialog is no longer showing.
    dialog.setOnDismissListener(ignored -> requestHandler.removeCallbacksAndMessages(null));
    dialog.show();
    requestHandler.post(poll);
  }

  /**
   * Sends the call id and action name. done runs only when the request succeeds and the activity
   * is not destroyed. Every failure shows the same toast, which suggests the call may already have
   * been taken.
   */
  static void action(MainActivity activity, String id, String event, Runnable done) {
    new Thread(() -> {
      try {
        ChatApi.request(activity, "business/action", new JSONObject().put("id", id).put("action", event));
        activity.runOnUiThread(() -> { if (!activity.isDestroyed()) done.run(); });
      } catch (Exception error) {
        activity.runOnUiThread(() -> activity.toast("Не удалось изменить звонок. Возможно, его уже взял другой сотрудник"));
      }
    }, "sip-missed-action").start();
  }

  /**
   * Needs an active call and billing details whose status is "found"; otherwise the user only gets
   * a toast.
   */
  static void billing(MainActivity activity) {
    SipService service = SipService.instance;
    if (service == null || service.call == null) return;
    JSONObject value = service.billingDetails;
    if (value == null || !value.optString("status").equals("found")) {
      activity.toast("Карточка клиента недоступна или ещё загружается");
      return;
    }
    StringBuilder details = new StringBuilder();
    details.append(value.optString("name")).append("\n")
        .append(service.peer).append("\n")
        .append(value.optString("address"));
    String[][] fields = {
      {"billing_id", "Лицевой счёт"},
      {"account_status", "Статус в биллинге"},
      {"balance", "Баланс, AMD"},
      {"total_debt", "Задолженность, AMD"},
      {"tariff_sum", "Стоимость тарифа, AMD"}
    };
    for (String[] field : fields) {
      // Android's org.json returns JSON null as the text "null", so that value is skipped along
      // with empty strings.
      String text = value.optString(field[0], "");
      if (!text.isEmpty() && !text.equals("null")) details.append("\n\n").append(field[1]).append(": ").append(text);
    }
    JSONArray services = value.optJSONArray("services");
    if (services != null) {
      for (int index = 0; index < services.length(); index++) {
        Object raw = services.opt(index);
        if (raw instanceof JSONObject) {
          JSONObject item = (JSONObject) raw;
          // The service name is taken from name, then title, then tariff. An item with none of
          // these is skipped.
          String name = item.optString("name", item.optString("title", item.optString("tariff", "")));
          if (!name.isEmpty()) details.append("\nУслуга: ").append(name);
        } else if (raw != null) {
          details.append("\nУслуга: ").append(raw);
        }
      }
    }
    TextView body = activity.text(details.toString(), 16, activity.INK, false);
    body.setPadding(activity.dp(22), activity.dp(12), activity.dp(22), activity.dp(12));
    ScrollView scroller = new ScrollView(activity);
    scroller.addView(body);
    new AlertDialog.Builder(activity).setTitle("Карточка клиента").setView(scroller).setPositiveButton("Закрыть", null).show();
  }

  /**
   * While a team operation is active, the column shows its label. Until the call is joined or
   * being transferred, it also shows a confirm button, once ready, and a button to go back to the
   * client. Otherwise an answered call gets transfer and add-participant buttons that open the
   * picker.
   */
  static void callButtons(MainActivity activity, LinearLayout column, SipService service) {
    activity.gap(column, 8);
    if (service.team.active()) {
      TextView badge = activity.text(service.team.label(), 14, 0xffeadcf5, true);
      badge.setGravity(Gravity.CENTER);
      column.addView(badge);
      activity.gap(column, 8);
      if (!service.team.joined && !service.team.transferring) {
        // The confirm action follows team.mode: "transfer" hands the client over, and any other
        // mode merges all three parties.
        if (service.team.ready()) activity.wide(column, activity.button(service.team.mode.equals("transfer")? "Передать клиента" : "Объединить троих", activity.GREEN, () -> {
          if (service.team.mode.equals("transfer")) service.team.transfer(); else service.team.merge();
          activity.render();
        }));
        activity.gap(column, 6);
        activity.wide(column, activity.button("Вернуться к клиенту", 0xff5b3d75, () -> service.team.cancel()));
      }
    } else if (service.answered) {
      LinearLayout tools = new LinearLayout(activity);
      Button transfer = activity.button("Перевести", 0xff5b3d75, () -> open(activity, "transfer"));
      Button merge = activity.button("＋ Участник", 0xff5b3d75, () -> open(activity, "conference"));
      // Zero width with weight 1 splits the row evenly between the two buttons. The right margin
      // on the first button only leaves a gap between them.
      android.widget.LinearLayout.LayoutParams half = new android.widget.LinearLayout.LayoutParams(0, activity.dp(48), 1);
      half.setMargins(0, 0, activity.dp(5), 0);
      tools.addView(transfer, half);
      tools.addView(merge, new android.widget.LinearLayout.LayoutParams(0, activity.dp(48), 1));
      column.addView(tools);
    }
  }
}
