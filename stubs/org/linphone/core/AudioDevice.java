// Stand-in for the linphone SDK's AudioDevice: an output device (the stand-in has an earpiece and a speaker).
package org.linphone.core;

public final class AudioDevice {
    public enum Type { Unknown, Microphone, Earpiece, Speaker, Bluetooth, Headset }
    private final Type type;
    private final String name;
    AudioDevice(Type type, String name) { this.type = type; this.name = name; }
    public Type getType() { return type; }
    @Override public String toString() { return name; }
}
