// Stand-in for the linphone SDK's AuthInfo: the credentials an account registers with.
package org.linphone.core;

public final class AuthInfo {
    final String username, password, domain;
    String tlsCert, tlsKey;
    AuthInfo(String username, String password, String domain) { this.username = username; this.password = password; this.domain = domain; }
    public String getUsername() { return username; }
    public String getDomain() { return domain; }
    public void setTlsCert(String pem) { tlsCert = pem; }
    public void setTlsKey(String pem) { tlsKey = pem; }
}
