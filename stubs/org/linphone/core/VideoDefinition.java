// Stand-in for the linphone SDK's VideoDefinition: a video size.
package org.linphone.core;

public final class VideoDefinition {
    private final int width, height;
    VideoDefinition(int width, int height) { this.width = width; this.height = height; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
