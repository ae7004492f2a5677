// Stand-in for the linphone SDK's MediaDirection enum: direction of a media stream.
package org.linphone.core;

public enum MediaDirection { SendOnly, RecvOnly, SendRecv }
