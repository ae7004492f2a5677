// Stand-in for Google Play services' SmsRetrieverClient: starting it registers the app with standin.Sms, which
// broadcasts the next SMS it is handed as SMS_RETRIEVED to the app.
package com.google.android.gms.auth.api.phone;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;

public class SmsRetrieverClient {
    private final Context context;
    SmsRetrieverClient(Context context) { this.context = context.getApplicationContext() != null ? context.getApplicationContext() : context; }

    /** Completes at once (successfully); completion listeners are called on the main thread. */
    public Task<Void> startSmsRetriever() {
        standin.Sms.listen(context);
        return new Done();
    }

    private static final class Done extends Task<Void> {
        @Override public Task<Void> addOnCompleteListener(OnCompleteListener<Void> listener) {
            new Handler(Looper.getMainLooper()).post(() -> listener.onComplete(this));
            return this;
        }
    }
}
