// Stand-in for the SMS network and Play services' SMS delivery: every SMS "sent" is kept in outbox and handed, as the
// SMS_RETRIEVED broadcast, to each app context whose SmsRetriever was started and has not received one yet.
package standin;

import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.auth.api.phone.SmsRetriever;
import com.google.android.gms.common.api.Status;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Sms {
    private Sms() {}

    /** Every SMS sent: {phone, text}. */
    public static final List<String[]> outbox = Collections.synchronizedList(new ArrayList<>());
    private static final List<Context> listening = new ArrayList<>();

    public static void send(String phone, String text) {
        outbox.add(new String[]{phone, text});
        List<Context> targets;
        synchronized (listening) { targets = new ArrayList<>(listening); listening.clear(); }
        for (Context c : targets) {
            Intent i = new Intent(SmsRetriever.SMS_RETRIEVED_ACTION).setPackage(c.getPackageName())
                    .putExtra(SmsRetriever.EXTRA_STATUS, new Status(0))
                    .putExtra(SmsRetriever.EXTRA_SMS_MESSAGE, text);
            // Sent with SEND_PERMISSION as the receiver permission: the app's receiver is registered with that
            // broadcast permission, and Robolectric delivers when the two are equal.
            new Handler(Looper.getMainLooper()).post(() -> c.sendBroadcast(i, SmsRetriever.SEND_PERMISSION));
        }
    }

    /** Called by SmsRetrieverClient.startSmsRetriever(): the next SMS goes to this context (once). */
    public static void listen(Context context) { synchronized (listening) { if (!listening.contains(context)) listening.add(context); } }


    public static void reset() { outbox.clear(); synchronized (listening) { listening.clear(); } }
}
