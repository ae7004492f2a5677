// Stand-in for the linphone SDK's ErrorInfo: the SIP status code of a failed registration.
package org.linphone.core;

public final class ErrorInfo {
    private final int code;
    private final String phrase;
    ErrorInfo(int code, String phrase) { this.code = code; this.phrase = phrase; }
    public int getProtocolCode() { return code; }
    @Override public String toString() { return code + " " + phrase; }
}
