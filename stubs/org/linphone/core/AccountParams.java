// Stand-in for the linphone SDK's AccountParams: identity, server and register settings of an account.
package org.linphone.core;

public final class AccountParams {
    Address identity, server;
    boolean registerEnabled;
    AccountParams() {}
    public void setIdentityAddress(Address value) { identity = value; }
    public void setServerAddress(Address value) { server = value; }
    public Address getServerAddress() { return server; }
    public void setRegisterEnabled(boolean value) { registerEnabled = value; }
    public void setExpires(int seconds) {}
}
