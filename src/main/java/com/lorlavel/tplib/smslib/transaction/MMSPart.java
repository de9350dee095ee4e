/*
 * Holds one message part's name, MIME type and raw bytes; Data starts null.
 */
package com.lorlavel.tplib.smslib.transaction;

class MMSPart {	
	public String Name;
	public String MimeType;
	public byte[] Data;
	
	MMSPart(){
		super();
		Name = "";
		MimeType = "";
	}
}
