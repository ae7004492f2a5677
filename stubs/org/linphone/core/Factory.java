// Stand-in for the linphone SDK's Factory: creates Cores, addresses, credentials and video sizes.
package org.linphone.core;

public final class Factory {
    private static final Factory INSTANCE = new Factory();
    private Factory() {}

    public static Factory instance() { return INSTANCE; }
    public void setDebugMode(boolean enabled, String tag) {}
    /** ctx is the Android context in the app; the stand-in does not use it, so any object (or null) is fine. */
    public Core createCore(String config, String factoryConfig, Object ctx) { return new Core(); }
    /** Null when the text is not a SIP address. */
    public Address createAddress(String address) { return Address.parse(address); }
    public AuthInfo createAuthInfo(String username, String userid, String passwd, String ha1, String realm, String domain, String algorithm) {
        return new AuthInfo(username, passwd);
    }
    public VideoDefinition[] getSupportedVideoDefinitions() {
        int[][] sizes = {{1920, 1080}, {1280, 720}, {800, 600}, {640, 480}, {352, 288}, {320, 240}, {176, 144}};
        VideoDefinition[] out = new VideoDefinition[sizes.length];
        for (int i = 0; i < sizes.length; i++) out[i] = new VideoDefinition(sizes[i][0], sizes[i][1]);
        return out;
    }
    public VideoDefinition createVideoDefinition(int width, int height) { return new VideoDefinition(width, height); }
}
