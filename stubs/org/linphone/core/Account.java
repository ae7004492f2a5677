// Stand-in for the linphone SDK's Account: one SIP registration of a Core with the in-process exchange.
package org.linphone.core;

public final class Account {
    final Core core;
    final AccountParams params;
    RegistrationState state = RegistrationState.None;
    ErrorInfo error;
    Account(Core core, AccountParams params) { this.core = core; this.params = params; }

    public AccountParams getParams() { return params; }
    public RegistrationState getState() { return state; }
    public ErrorInfo getErrorInfo() { return error; }
    /** Registers again with the exchange: Progress now, the outcome on a later iterate. */
    public void refreshRegister() { core.register(this); }
}
