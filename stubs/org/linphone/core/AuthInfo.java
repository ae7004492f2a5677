// Stand-in for the linphone SDK's AuthInfo: the credentials an account registers with.
package org.linphone.core;

public final class AuthInfo {
    final String username, password;
    String tlsCert;
    AuthInfo(String username, String password) { this.username = username; this.password = password; }
    public String getUsername() { return username; }
    public void setTlsCert(String pem) { tlsCert = pem; }
    public void setTlsKey(String pem) {}
}
