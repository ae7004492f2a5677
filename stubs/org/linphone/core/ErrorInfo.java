// Stand-in for the linphone SDK's ErrorInfo: the SIP status code of a failed registration.
package org.linphone.core;

public final class ErrorInfo {
    private final int code;
    ErrorInfo(int code) { this.code = code; }
    public int getProtocolCode() { return code; }
}
