// Stand-in for the SIP engine's SDK (org.linphone.core): the engine can't be had here. Thrown when the core refuses a request.
package org.linphone.core;

public class LinphoneCoreException extends Exception {

	public LinphoneCoreException(String detailMessage) {
		super(detailMessage);
	}
}
