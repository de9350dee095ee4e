/*
 * Declares checks on a message's image, audio and video content types, picture resolution and
 * message size, each reporting a failed check by throwing ContentRestrictionException.
 */
package com.lorlavel.tplib.smslib.model;

import android.content.ContentResolver;

import com.lorlavel.tplib.smslib.ContentRestrictionException;

public interface ContentRestriction {
	
	public void checkImageContentType(String contentType) throws ContentRestrictionException;
	public void checkAudioContentType(String contentType) throws ContentRestrictionException;
	public void checkVideoContentType(String contentType) throws ContentRestrictionException;
	public void checkResolution(int width, int height) throws ContentRestrictionException;
	public void checkMessageSize(int dataSize, int increaseInSize, ContentResolver contentResolver) throws ContentRestrictionException;
	
}
