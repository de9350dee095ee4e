/*
 * Marker listener type, with a nested variant that reports changes in echo calibration status.
 */
package com.lorlavel.tplib.service;

public interface BaseVoiceListener {

    interface BaseEchoCalibrationListener extends BaseVoiceListener{

        void onEchoCalibrationStatusChanged(boolean isCalibrated, String message);


    }
}
