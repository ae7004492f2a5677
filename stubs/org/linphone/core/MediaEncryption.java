// Stand-in for the linphone SDK's MediaEncryption enum: media encryption mode.
package org.linphone.core;

public enum MediaEncryption { None, SRTP }
