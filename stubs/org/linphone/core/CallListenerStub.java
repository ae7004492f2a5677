// Stand-in for the linphone SDK's CallListenerStub: the per-call listener with no-op methods.
package org.linphone.core;

public class CallListenerStub {
    public CallListenerStub() {}
    public void onNextVideoFrameDecoded(Call call) {}
}
