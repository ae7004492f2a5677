// Stand-in for the linphone SDK's AudioDevice: an output device (the stand-in has an earpiece and a speaker).
package org.linphone.core;

public final class AudioDevice {
    public enum Type { Earpiece, Speaker }
    private final Type type;
    AudioDevice(Type type) { this.type = type; }
    public Type getType() { return type; }
}
