package com.lorlavel.tplib.smslib.transaction;

/**
 * Something whose changes an Observer is told of; Observer.update receives it.
 */
public abstract class Observable {
}
