// Stand-in for the SIP engine's SDK (org.linphone.core): the engine can't be had here. Why a call was refused.
package org.linphone.core;

public enum Reason {
	None, Declined, Busy
}
