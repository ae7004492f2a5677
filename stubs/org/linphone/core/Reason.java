// Stand-in for the linphone SDK's Reason enum: why a call is declined.
package org.linphone.core;

public enum Reason { Busy }
