package am.skynet.sip;

/**
 * Bridge to the bundled native Opus library.
 */
final class NativeOpus {
    static {
        // Loads on first use of the class; a missing library throws UnsatisfiedLinkError.
        System.loadLibrary("skynetopus");
    }

    private NativeOpus() {}

    static native boolean install();
}
