/*
 * Callback that is handed an Observable through update.
 */
package com.lorlavel.tplib.smslib.transaction;

public interface Observer {
	public void update(Observable object);
}
