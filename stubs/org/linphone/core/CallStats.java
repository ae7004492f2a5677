// Stand-in for the linphone SDK's CallStats: RTP counters of a stream; with no media they just advance while the call streams.
package org.linphone.core;

public final class CallStats {
    private final StreamType type;
    long recv, sent;
    float upload, download;
    CallStats(StreamType type) { this.type = type; }

    /** One 20 ms packet time of a running stream. */
    void tick() {
        recv++; sent++;
        upload = type == StreamType.Audio ? 41.6f : 512.5f;
        download = type == StreamType.Audio ? 40.8f : 498.3f;
    }
    void idle() { upload = download = 0f; }

    public StreamType getType() { return type; }
    public float getUploadBandwidth() { return upload; }
    public float getDownloadBandwidth() { return download; }
    public float getSenderLossRate() { return 0f; }
    public float getLocalLossRate() { return 0f; }
    /** Seconds. */
    public float getRoundTripDelay() { return download == 0f ? 0f : 0.024f; }
    public long getRtpPacketRecv() { return recv; }
    public long getRtpPacketSent() { return sent; }
    public long getRtpCumPacketLoss() { return 0; }
    public long getRtpDiscarded() { return 0; }
    public float getRtcpDownloadBandwidth() { return download == 0f ? 0f : 0.4f; }
}
