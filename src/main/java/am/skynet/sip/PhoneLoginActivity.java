/*
 * Runs a phone-number SMS login screen. If an account is already stored, it forwards straight to
 * MainActivity; otherwise it builds its UI in code, asks the server to send an SMS code, and
 * trades that code for SIP credentials. The phone, challenge, expiry and retry time are saved in
 * the "phone_login" preferences, so a recreated screen resumes at the code stage. An SMS Retriever
 * receiver pulls the code out of the message and fills the field, and that field verifies itself
 * once it holds 8 digits. Network calls run on background threads and post results back through
 * the main-thread handler, while the busy flag set by state() blocks new actions.
 */
package am.skynet.sip;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Insets;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Status;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class PhoneLoginActivity extends Activity {
    /**
     * ARGB colours with full alpha, used for the screen background, text and button shapes.
     */
    final int PURPLE = 0xff2b104c, INK = 0xff21172d, MUTED = 0xff786a89, BG = 0xfffaf8fc;
    EditText phoneInput, codeInput;
    Button submit, resend;
    TextView message;
    /**
     * An empty challenge means the phone-entry stage and a non-empty one means the code stage,
     * which render() checks. pendingCode holds a code taken from an SMS until applyCode() can put
     * it into the field.
     */
    String phone = "", challenge = "", pendingCode = "";
    /**
     * Both are wall-clock times in epoch milliseconds: when the challenge expires and when another
     * SMS may be requested.
     */
    long expires = 0, retryAt = 0;
    boolean busy = false, receiverOn = false;
    /**
     * Bound to the main looper so that worker threads can touch views through it; onDestroy
     * removes everything still queued.
     */
    final Handler handler = new Handler(Looper.getMainLooper());

    /**
     * Skips broadcasts that have another action, no extras, a failed status or no message body.
     * Only the first "NOVA SIP code: " followed by exactly eight digits is taken; applyCode()
     * fills the field now if it can, or keeps the code for the next render().
     */
    final BroadcastReceiver sms = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            if (!SmsRetriever.SMS_RETRIEVED_ACTION.equals(intent.getAction()) || intent.getExtras() == null) return;
            Status status = (Status) intent.getExtras().get(SmsRetriever.EXTRA_STATUS);
            if (status == null || !status.isSuccess()) return;
            String body = intent.getStringExtra(SmsRetriever.EXTRA_SMS_MESSAGE);
            if (body == null) return;
            Matcher matcher = Pattern.compile("NOVA SIP code: ([0-9]{8})").matcher(body);
            if (matcher.find()) {
                pendingCode = matcher.group(1);
                applyCode();
            }
        }
    };

    /**
     * Runs once a second for the life of the screen. The remaining wait is rounded up: 1500 ms
     * left gives (1500 + 999) / 1000 = 2 s, and a past retryAt is clamped to 0, which enables the
     * button unless busy.
     */
    final Runnable countdown = new Runnable() {
        public void run() {
            if (resend != null) {
                long seconds = Math.max(0, (retryAt - System.currentTimeMillis() + 999) / 1000);
                resend.setEnabled(!busy && seconds == 0);
                resend.setText(seconds > 0 ? "Повторить через " + seconds + " с" : "Отправить SMS ещё раз");
            }
            handler.postDelayed(this, 1000);
        }
    };

    /**
     * Converts dp to pixels and rounds to the nearest pixel: 3 dp at density 2.625 gives 7.875 +
     * 0.5, which truncates to 8.
     */
    int dp(int value) {
        return (int) (value * getResources().getDisplayMetrics().density + 0.5f);
    }

    /**
     * True only when a non-empty user name is saved and Vault holds a non-empty value. Any
     * exception on the way counts as not configured.
     */
    boolean configured() {
        try {
            return !getSharedPreferences("account", MODE_PRIVATE).getString("user", "").isEmpty() &&
                !Vault.read(this).isEmpty();
        } catch (Exception error) {
            return false;
        }
    }

    @Override
    public void onCreate(Bundle state) {
        super.onCreate(state);
        // The force_sms extra shows the SMS screen even when an account is already stored.
        if (configured() && !getIntent().getBooleanExtra("force_sms", false)) {
            openMain(false);
            return;
        }
        SharedPreferences login = getSharedPreferences("phone_login", MODE_PRIVATE);
        phone = login.getString("phone", "");
        challenge = login.getString("challenge", "");
        expires = login.getLong("expires", 0);
        retryAt = login.getLong("retry", 0);
        // An expired challenge is dropped, so the screen opens at the phone stage with the saved
        // number filled in.
        if (expires <= System.currentTimeMillis()) challenge = "";

        getWindow().setStatusBarColor(BG);
        getWindow().setNavigationBarColor(BG);
        getWindow().getDecorView().setSystemUiVisibility(
            View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);

        // Only broadcasts from senders holding SmsRetriever.SEND_PERMISSION are delivered. On API
        // 33 and above the receiver must be declared exported explicitly.
        IntentFilter filter = new IntentFilter(SmsRetriever.SMS_RETRIEVED_ACTION);
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(sms, filter, SmsRetriever.SEND_PERMISSION, null, Context.RECEIVER_EXPORTED);
        } else {
            registerReceiver(sms, filter, SmsRetriever.SEND_PERMISSION, null);
        }
        // Lets onDestroy unregister only when registration happened; the early openMain path
        // returns before this point.
        receiverOn = true;

        render();
        handler.post(countdown);
        // Restarts the retriever when resuming the code stage, so an SMS that arrives later is
        // still caught; nothing has to run when it completes.
        if (!challenge.isEmpty()) startRetriever(() -> {});
    }

    @Override
    public void onDestroy() {
        handler.removeCallbacksAndMessages(null);
        if (receiverOn) unregisterReceiver(sms);
        super.onDestroy();
    }

    /**
     * Passes on the action and data of the intent that launched this screen, marks whether the
     * login came from SMS, and finishes this activity so Back does not return here.
     */
    void openMain(boolean fromSms) {
        startActivity(new Intent(this, MainActivity.class)
            .setAction(getIntent().getAction())
            .setData(getIntent().getData())
            .putExtra("sms_login", fromSms)
            .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP));
        finish();
    }

    TextView text(String value, int size, int color, boolean bold) {
        TextView item = new TextView(this);
        item.setText(value);
        item.setTextSize(size);
        item.setTextColor(color);
        if (bold) item.setTypeface(null, android.graphics.Typeface.BOLD);
        return item;
    }

    GradientDrawable shape(int color) {
        GradientDrawable item = new GradientDrawable();
        item.setColor(color);
        item.setCornerRadius(dp(20));
        return item;
    }

    void gap(LinearLayout root, int height) {
        root.addView(new View(this), new LinearLayout.LayoutParams(1, dp(height)));
    }

    Button button(String label, Runnable action) {
        Button item = new Button(this);
        item.setText(label);
        item.setAllCaps(false);
        item.setTextSize(16);
        item.setTextColor(0xffffffff);
        item.setBackground(shape(PURPLE));
        item.setOnClickListener(view -> action.run());
        return item;
    }

    /**
     * Rebuilds the whole view tree on every call, and each stage change goes through here. It
     * replaces the submit, resend and input references, then reapplies the busy state and any
     * pending code.
     */
    void render() {
        ScrollView scroll = new ScrollView(this);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(BG);
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setPadding(dp(24), dp(30), dp(24), dp(24));
        root.setGravity(Gravity.CENTER_VERTICAL);
        scroll.addView(root);
        setContentView(scroll);
        // On API 30 and above, pads the scroll view by the system bar insets so the content stays
        // clear of the status and navigation bars.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets bars = insets.getInsets(WindowInsets.Type.systemBars());
                view.setPadding(0, bars.top, 0, bars.bottom);
            }
            return insets;
        });

        TextView logo = text("S", 36, 0xffffffff, true);
        logo.setGravity(Gravity.CENTER);
        logo.setBackground(shape(PURPLE));
        root.addView(logo, new LinearLayout.LayoutParams(dp(72), dp(72)));
        gap(root, 22);
        root.addView(text("NOVA SIP", 28, INK, true));
        gap(root, 12);
        boolean codeStage = !challenge.isEmpty();
        root.addView(text(codeStage ? "Введите код из SMS" : "Вход по номеру телефона", 23, INK, true));
        gap(root, 12);
        root.addView(text(codeStage ?
            "Код отправлен на " + phone + ". Подставим его автоматически." :
            "Отправим SMS-код для входа. Остальные настройки подключим автоматически.",
            15, MUTED, false));
        gap(root, 24);

        EditText input = new EditText(this);
        input.setSingleLine(true);
        input.setTextSize(codeStage ? 26 : 22);
        input.setTextColor(INK);
        input.setHintTextColor(MUTED);
        input.setBackground(shape(0xffefe8f6));
        input.setPadding(dp(18), dp(14), dp(18), dp(14));
        input.setInputType(InputType.TYPE_CLASS_NUMBER);
        // Caps input at 8 digits for the code or 9 for the phone number, matching the checks in
        // verify() and request().
        input.setFilters(new InputFilter[] { new InputFilter.LengthFilter(codeStage ? 8 : 9) });
        input.setHint(codeStage ? "8 цифр из SMS" : "091234567");
        input.setAutofillHints(codeStage ? "smsOTPCode" : "phoneNumber");
        root.addView(input, new LinearLayout.LayoutParams(-1, dp(62)));
        if (codeStage) {
            codeInput = input;
            phoneInput = null;
            // Reaching 8 characters verifies at once. This also fires when applyCode() fills the
            // field from an SMS.
            codeInput.addTextChangedListener(new TextWatcher() {
                public void beforeTextChanged(CharSequence value, int start, int count, int after) {}
                public void onTextChanged(CharSequence value, int start, int before, int count) {
                    if (value.length() == 8 && !busy) verify();
                }
                public void afterTextChanged(Editable value) {}
            });
        } else {
            phoneInput = input;
            codeInput = null;
            input.setText(phone);
        }

        gap(root, 18);
        // codeStage is fixed when the view is built; a stage change builds a new button through
        // render().
        submit = button(codeStage ? "Войти" : "Получить SMS-код", () -> {
            if (codeStage) verify(); else request();
        });
        root.addView(submit, new LinearLayout.LayoutParams(-1, dp(56)));
        gap(root, 12);
        message = text("", 14, MUTED, false);
        root.addView(message);
        // In the phone stage resend stays null, so state() and countdown leave it alone.
        resend = null;

        if (codeStage) {
            gap(root, 10);
            resend = button("Отправить SMS ещё раз", () -> request());
            root.addView(resend, new LinearLayout.LayoutParams(-1, dp(52)));
            gap(root, 10);
            TextView other = text("Изменить номер", 15, PURPLE, true);
            other.setPadding(0, dp(12), 0, dp(12));
            // Ignored while busy. Otherwise it clears the saved login state and rebuilds the
            // screen at the phone stage.
            other.setOnClickListener(view -> {
                if (busy) return;
                challenge = "";
                pendingCode = "";
                getSharedPreferences("phone_login", MODE_PRIVATE).edit().clear().apply();
                render();
            });
            root.addView(other);
            gap(root, 8);
            root.addView(text("Код действует 5 минут. Если SMS не подставилось, введите код вручную.", 13, MUTED, false));
        } else {
            gap(root, 12);
            root.addView(text("Нажимая кнопку, вы запрашиваете SMS для подтверждения номера.", 13, MUTED, false));
        }
        state(busy);
        applyCode();
    }

    /**
     * Enables resend only when not busy and retryAt has already passed.
     */
    void state(boolean value) {
        busy = value;
        if (submit != null) {
            submit.setEnabled(!value);
            submit.setAlpha(value ? .6f : 1f);
        }
        if (phoneInput != null) phoneInput.setEnabled(!value);
        if (codeInput != null) codeInput.setEnabled(!value);
        if (resend != null) resend.setEnabled(!value && retryAt <= System.currentTimeMillis());
    }

    /**
     * The task's outcome is not checked: ready runs after completion, success or failure, as long
     * as the activity is still alive. If starting the retriever throws, ready runs at once, so the
     * request still goes out.
     */
    void startRetriever(Runnable ready) {
        try {
            SmsRetriever.getClient(this).startSmsRetriever().addOnCompleteListener(task -> {
                if (!isFinishing() && !isDestroyed()) ready.run();
            });
        } catch (Exception error) {
            ready.run();
        }
    }

    /**
     * At the phone stage the number comes from the field; when resending from the code stage, the
     * stored phone is reused.
     */
    void request() {
        if (busy) return;
        if (phoneInput != null) phone = phoneInput.getText().toString().trim();
        // Needs exactly 9 digits: a leading 0, then a digit from 1 to 9, then seven more, as in
        // 091234567.
        if (!phone.matches("0[1-9][0-9]{7}")) {
            message.setText("Введите 9 цифр, например 091234567");
            return;
        }
        state(true);
        message.setText("Отправляем SMS…");
        pendingCode = "";
        // The retriever is started before the request so the SMS it triggers can be caught; the
        // HTTP call runs on its own thread.
        startRetriever(() -> new Thread(() -> {
            try {
                JSONObject data = api("request", new JSONObject().put("phone", phone));
                handler.post(() -> {
                    if (isDestroyed()) return;
                    // optString gives an empty string when the field is missing, and in that case
                    // render() stays at the phone stage.
                    challenge = data.optString("challenge");
                    // Codes are taken as valid for 5 minutes, and resending is locked for 60
                    // seconds.
                    expires = System.currentTimeMillis() + 5 * 60 * 1000L;
                    retryAt = System.currentTimeMillis() + 60 * 1000L;
                    getSharedPreferences("phone_login", MODE_PRIVATE).edit()
                        .putString("phone", phone).putString("challenge", challenge)
                        .putLong("expires", expires).putLong("retry", retryAt).apply();
                    // busy is cleared directly because render() calls state(busy) itself after
                    // rebuilding the views.
                    busy = false;
                    render();
                });
            } catch (Exception error) {
                error(error);
            }
        }, "sms-request").start());
    }

    /**
     * pendingCode is cleared before setText, because setText runs the watcher, which may call
     * verify() straight away.
     */
    void applyCode() {
        if (!busy && codeInput != null && !pendingCode.isEmpty()) {
            String value = pendingCode;
            pendingCode = "";
            codeInput.setText(value);
        }
    }

    void verify() {
        if (busy || codeInput == null) return;
        String code = codeInput.getText().toString();
        if (!code.matches("[0-9]{8}")) {
            message.setText("Введите 8 цифр из SMS");
            return;
        }
        state(true);
        message.setText("Подключаем ваш номер…");
        // Captures the challenge in use for this code, so the worker thread does not read the
        // field while the UI thread may change it.
        String value = challenge;
        new Thread(() -> {
            try {
                JSONObject account = api("verify", new JSONObject()
                    .put("challenge", value).put("code", code));
                String user = account.getString("user");
                String pass = account.getString("password");
                // The credentials are rejected unless the user equals the entered phone and host,
                // port and transport match the expected values. The plain IOException then shows
                // the generic connection message.
                if (!user.equals(phone) || !"sip.provider.example".equals(account.getString("host")) ||
                    account.getInt("port") != 5060 || !"UDP".equals(account.getString("transport"))) {
                    throw new IOException();
                }
                // The password goes to Vault and the other settings to the "account" preferences.
                // commit() writes them synchronously on this worker thread before MainActivity is
                // opened.
                Vault.save(this, pass);
                getSharedPreferences("account", MODE_PRIVATE).edit()
                    .putString("user", user).putString("host", "sip.provider.example")
                    .putInt("port", 5060).putString("transport", "UDP")
                    .putBoolean("manual_disconnect", false).putBoolean("sms_login", true).commit();
                getSharedPreferences("phone_login", MODE_PRIVATE).edit().clear().apply();
                handler.post(() -> {
                    if (!isDestroyed()) openMain(true);
                });
            } catch (Exception error) {
                error(error);
            }
        }, "sms-verify").start();
    }

    /**
     * Re-enables the controls. A LoginError shows the server's own message; any other failure,
     * including bad JSON, shows the generic connection message.
     */
    void error(Exception error) {
        handler.post(() -> {
            if (isDestroyed()) return;
            state(false);
            message.setText(error instanceof LoginError ? error.getMessage() :
                "Нет связи с сервером. Проверьте интернет и попробуйте ещё раз.");
        });
    }

    /**
     * Marks failures the server reported with a non-200 status, as opposed to transport or parsing
     * failures.
     */
    static class LoginError extends IOException {
        LoginError(String value) { super(value); }
    }

    /**
     * Sends the body as a JSON POST to the login endpoint for the given action, passing the URL
     * through ChatApi.url. Redirects are not followed, and connect and read time out after 10 s
     * and 45 s.
     */
    static JSONObject api(String action, JSONObject body) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(ChatApi.url(
            "https://sip.provider.example/api/sip-chat/login/" + action)).openConnection();
        connection.setInstanceFollowRedirects(false);
        connection.setConnectTimeout(10000);
        connection.setReadTimeout(45000);
        connection.setRequestMethod("POST");
        connection.setRequestProperty("Content-Type", "application/json");
        connection.setDoOutput(true);
        try {
            try (OutputStream output = connection.getOutputStream()) {
                output.write(body.toString().getBytes("UTF-8"));
            }
            int code = connection.getResponseCode();
            // Any non-200 status reads the error stream; if there is none, it throws a plain
            // IOException.
            InputStream stream = code == 200 ? connection.getInputStream() : connection.getErrorStream();
            if (stream == null) throw new IOException();
            ByteArrayOutputStream content = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            // Responses larger than 8 KiB are rejected.
            try (InputStream input = stream) {
                for (int read; (read = input.read(buffer)) != -1;) {
                    // The check runs before each write: with 8000 bytes kept and a 1024-byte read,
                    // 9024 exceeds 8192, so it throws.
                    if (content.size() + read > 8192) throw new IOException();
                    content.write(buffer, 0, read);
                }
            }
            JSONObject value = new JSONObject(new String(content.toByteArray(), "UTF-8"));
            // A non-200 JSON reply becomes a LoginError carrying its "detail" text, or a default
            // message if that field is absent.
            if (code != 200) throw new LoginError(value.optString("detail",
                "Не удалось войти. Попробуйте позже"));
            return value;
        } finally {
            // Runs on every path, success or exception, so the connection is always released.
            connection.disconnect();
        }
    }
}
