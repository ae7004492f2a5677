// Stand-in for the linphone SDK's TransportType enum: SIP transport of an address.
package org.linphone.core;

public enum TransportType { Udp, Tcp, Tls }
