/*
 * Declares sending a message by token, and the semicolon that separates recipients.
 */
package com.lorlavel.tplib.smslib.transaction;

import com.lorlavel.tplib.smslib.extra.MmsException;

public interface MessageSender {
	
	static final public String RECIPIENTS_SEPARATOR = ";";
	
	public boolean sendMessage(long token) throws MmsException;
}
