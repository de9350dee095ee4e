// Stand-in for the SIP engine's SDK (org.linphone.core): the engine can't be had here. Which side placed a call.
package org.linphone.core;

public enum CallDirection {
	Outgoing, Incoming
}
