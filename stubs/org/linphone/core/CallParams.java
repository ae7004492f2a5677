// Stand-in for the linphone SDK's CallParams: the media wanted for, or agreed on, a call (no media flows).
package org.linphone.core;

public final class CallParams {
    boolean video;
    MediaDirection audioDirection = MediaDirection.SendRecv, videoDirection = MediaDirection.SendRecv;
    VideoDefinition sentVideo, receivedVideo;
    PayloadType audioPayload, videoPayload;
    float sentFramerate;

    CallParams() {}

    public boolean isVideoEnabled() { return video; }
    public void setVideoEnabled(boolean value) { video = value; }
    public MediaDirection getAudioDirection() { return audioDirection; }
    public MediaDirection getVideoDirection() { return videoDirection; }
    public VideoDefinition getSentVideoDefinition() { return video ? sentVideo : null; }
    public VideoDefinition getReceivedVideoDefinition() { return video ? receivedVideo : null; }
    public PayloadType getUsedAudioPayloadType() { return audioPayload; }
    public PayloadType getUsedVideoPayloadType() { return video ? videoPayload : null; }
    public float getSentFramerate() { return video ? sentFramerate : 0f; }

    public CallParams copy() {
        CallParams c = new CallParams();
        c.video = video; c.audioDirection = audioDirection; c.videoDirection = videoDirection;
        c.sentVideo = sentVideo; c.receivedVideo = receivedVideo; c.audioPayload = audioPayload; c.videoPayload = videoPayload;
        c.sentFramerate = sentFramerate;
        return c;
    }
}
