// Stand-in for the linphone SDK's CodecPriorityPolicy enum: how codecs are ordered.
package org.linphone.core;

public enum CodecPriorityPolicy { Basic }
