// Stand-in for the linphone SDK's VideoActivationPolicy: whether video starts or is accepted on its own.
package org.linphone.core;

public final class VideoActivationPolicy {
    boolean initiate, accept;
    VideoActivationPolicy() {}
    public void setAutomaticallyInitiate(boolean value) { initiate = value; }
    public void setAutomaticallyAccept(boolean value) { accept = value; }
}
