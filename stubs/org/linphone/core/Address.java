// Stand-in for the linphone SDK's Address: a parsed SIP address ("Name" <sip:user@host:port;transport=x>).
package org.linphone.core;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class Address {
    private static final Pattern SIP = Pattern.compile(
            "\\s*(?:\"?([^\"<]*?)\"?\\s*<)?(sips?):(?:([A-Za-z0-9+*#._~!$&'()=%-]+)@)?([A-Za-z0-9.-]+|\\[[0-9A-Fa-f:.]+\\])(?::([0-9]{1,5}))?((?:;[^>]*)?)>?\\s*");
    private String displayName, username, host;
    private final String scheme;
    private TransportType transport;

    private Address(String scheme, String username, String host) {
        this.scheme = scheme; this.username = username; this.host = host;
    }

    /** Null when the text is not a SIP address. */
    static Address parse(String text) {
        if (text == null) return null;
        Matcher m = SIP.matcher(text);
        if (!m.matches()) return null;
        if (m.group(5) != null && Integer.parseInt(m.group(5)) > 65535) return null;
        Address a = new Address(m.group(2), m.group(3), m.group(4));
        String name = m.group(1);
        if (name != null && !name.trim().isEmpty()) a.displayName = name.trim();
        // Of the URI parameters only transport is kept, matched as a substring; the SDK's Address
        // keeps every parameter, readable through getUriParam.
        String params = m.group(6).toLowerCase(java.util.Locale.ROOT);
        if (params.contains("transport=tls")) a.transport = TransportType.Tls;
        else if (params.contains("transport=tcp")) a.transport = TransportType.Tcp;
        else if (params.contains("transport=udp")) a.transport = TransportType.Udp;
        return a;
    }

    static Address of(String username, String host) { return new Address("sip", username, host); }

    public String getUsername() { return username; }
    public String getDisplayName() { return displayName; }
    public String getDomain() { return host; }
    public String getScheme() { return scheme; }
    public TransportType getTransport() { return transport == null ? (scheme.equals("sips") ? TransportType.Tls : TransportType.Udp) : transport; }
    public void setTransport(TransportType value) { transport = value; }
    public Address clone() { Address a = new Address(scheme, username, host); a.displayName = displayName; a.transport = transport; return a; }
}
