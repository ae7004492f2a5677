// Stand-in for the linphone SDK's PayloadType: a codec entry the app enables or disables.
package org.linphone.core;

public final class PayloadType {
    private final String mime, encoder;
    private boolean enabled = true;
    PayloadType(String mime, String encoder) { this.mime = mime; this.encoder = encoder; }
    public String getMimeType() { return mime; }
    public void enable(boolean value) { enabled = value; }
    public boolean enabled() { return enabled; }
    public void setRecvFmtp(String value) {}
    public void setNormalBitrate(int value) {}
    public String getEncoderDescription() { return encoder; }
}
