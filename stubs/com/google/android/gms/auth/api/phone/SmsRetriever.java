// Stand-in for Google Play services' SmsRetriever: the constants and client factory of the SMS Retriever API.
// Delivery comes from standin.Sms (the "SMS network" of the tests).
package com.google.android.gms.auth.api.phone;

import android.app.Activity;

public final class SmsRetriever {
    public static final String SMS_RETRIEVED_ACTION = "com.google.android.gms.auth.api.phone.SMS_RETRIEVED";
    public static final String EXTRA_STATUS = "com.google.android.gms.auth.api.phone.EXTRA_STATUS";
    public static final String EXTRA_SMS_MESSAGE = "com.google.android.gms.auth.api.phone.EXTRA_SMS_MESSAGE";
    public static final String SEND_PERMISSION = "com.google.android.gms.auth.api.phone.permission.SEND";

    private SmsRetriever() {}
    public static SmsRetrieverClient getClient(Activity activity) { return new SmsRetrieverClient(activity); }
}
