/*
 * Builds a one-line text log of RTCP samples. start opens it with a fixed prefix, insert appends
 * one entry per sample, and stop closes it with the sample count, the formatted start time and a
 * member id, so calls must come in that order before getStat. A run with one sample reads like
 * "RTCPstatsX:[120, 5, 0, 500, Y, N; 1, <time>, m1] ".
 */
package com.lorlavel.tplib.util;

import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.lorlavel.tplib.model.RtcpStat;

import java.text.SimpleDateFormat;
import java.util.Date;

public class RtcpStatCollector {
	private StringBuffer rtcpLog;
	private int numberOfSamples;
	
	// Format date: "yyyy-MM-dd HH:mm:ss"
	private static final SimpleDateFormat DATE_FORMAT = 
			new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	
	private RtcpStatCollector() {
		rtcpLog = new StringBuffer();
		numberOfSamples = 0;
	}
	
	static public RtcpStatCollector createRtcpStatCollector () {
		return new RtcpStatCollector();
	}

	public void start() {
		rtcpLog.append("RTCPstatsX:[");
	}

	public void stop(long startTime, String memberID) {
		// closes the log with: number of samples, time, member id
		rtcpLog.append(numberOfSamples).append(", ").append(DATE_FORMAT.format(new Date(startTime))).append(", ")
				.append(memberID).append("] ");
	}

	/**
	 * Samples with zero total packets are dropped and not counted. Each entry holds round-trip
	 * time, jitter, lost packets, total packets, then the Wi-Fi and jitter-buffer-full flags as Y
	 * or N, and ends with "; ".
	 */
	public void insert(RtcpStat rs) {
		// individual stats in log
		if (rs.getTotalPackets() > 0L) {
			rtcpLog.append(rs.getRtt()).append(", ")
				.append(rs.getJitter()).append(", ")
				.append(rs.getPacketsLost()).append(", ")
				.append(rs.getTotalPackets()).append(", ")
				.append(rs.isWifi() ? "Y" : "N").append(", ")
				.append(rs.isJitterBufferFull() ? "Y" : "N").append("; ");
			numberOfSamples++;
		}
	}

	public String getStat() {
		return rtcpLog.toString();
	}

	/**
	 * True only when a Wi-Fi NetworkInfo exists and its state is CONNECTED; a connecting network
	 * counts as false.
	 */
	public static boolean isWifi(ConnectivityManager cm) {
		boolean ret = false;
		// check if the network is wifi
		NetworkInfo info = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		if (info == null)
			return ret;
		NetworkInfo.State wifiState = info.getState();
		if (wifiState == NetworkInfo.State.CONNECTED)
			ret = true;

		return ret;
	}
}
