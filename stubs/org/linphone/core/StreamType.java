// Stand-in for the linphone SDK's StreamType enum: the media stream a CallStats describes.
package org.linphone.core;

public enum StreamType { Audio, Video }
