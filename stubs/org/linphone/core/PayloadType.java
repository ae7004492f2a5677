// Stand-in for the linphone SDK's PayloadType: a codec entry whose settings are only stored.
package org.linphone.core;

public final class PayloadType {
    private final String mime, encoder;
    private final int rate;
    private boolean enabled = true;
    private String recvFmtp = "";
    private int normalBitrate;
    PayloadType(String mime, int rate, String encoder) { this.mime = mime; this.rate = rate; this.encoder = encoder; }
    public String getMimeType() { return mime; }
    public void enable(boolean value) { enabled = value; }
    public boolean enabled() { return enabled; }
    public void setRecvFmtp(String value) { recvFmtp = value; }
    public void setNormalBitrate(int value) { normalBitrate = value; }
    public String getEncoderDescription() { return encoder; }
    @Override public String toString() { return mime + "/" + rate; }
}
