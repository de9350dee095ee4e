/*
 * Callback told of a changed Model and whether the body is visible.
 */
package com.lorlavel.tplib.smslib.model;

public interface IModelChangedObserver {
	public void onModelChanged(Model model, boolean isBodyVisible);
}
