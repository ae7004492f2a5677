// Stand-in for the linphone SDK's CoreListenerStub: the Core listener with no-op methods, subclassed by the app.
package org.linphone.core;

public class CoreListenerStub {
    public CoreListenerStub() {}
    public void onAccountRegistrationStateChanged(Core core, Account account, RegistrationState state, String message) {}
    public void onTransferStateChanged(Core core, Call transferred, Call.State state) {}
    public void onCallStateChanged(Core core, Call call, Call.State state, String message) {}
    public void onCallStatsUpdated(Core core, Call call, CallStats stats) {}
}
