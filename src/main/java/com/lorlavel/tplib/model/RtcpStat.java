/*
 * Carries one set of call-quality figures: round-trip time, jitter, lost and total packet counts,
 * whether the jitter buffer was full and whether the link was Wi-Fi. Each value arrives through
 * the constructor, all but isWifi can be changed later by setters, and toString renders them as
 * one line of text.
 */
package com.lorlavel.tplib.model;

public class RtcpStat {
    private int rtt, jitter;
    /**
     * Counts are long while rtt and jitter are int; the class does no unit conversion or range
     * check on any of them.
     */
    private long packetsLost, totalPackets;
    private boolean isJitterBufferFull;
    private boolean isWifi;

    public RtcpStat(int rtt, int jitter, long packetsLost, long totalPackets, boolean isJitterBufferFull, boolean isWifi) {
        this.rtt = rtt;
        this.jitter = jitter;
        this.packetsLost = packetsLost;
        this.totalPackets = totalPackets;
        this.isJitterBufferFull = isJitterBufferFull;
        this.isWifi = isWifi;
    }

    public int getRtt() {
        return rtt;
    }

    public int getJitter() {
        return jitter;
    }

    public long getPacketsLost() {
        return packetsLost;
    }

    public long getTotalPackets() {
        return totalPackets;
    }

    public void setRtt(int rtt) {
        this.rtt = rtt;
    }

    public void setJitter(int jitter) {
        this.jitter = jitter;
    }

    public void setPacketsLost(long packetsLost) {
        this.packetsLost = packetsLost;
    }

    public void setTotalPackets(long totalPackets) {
        this.totalPackets = totalPackets;
    }

    public boolean isJitterBufferFull() {
        return isJitterBufferFull;
    }

    public void setJitterBufferFull(boolean jitterBufferFull) {
        isJitterBufferFull = jitterBufferFull;
    }

    /**
     * isWifi has no setter, so it keeps the value given to the constructor.
     */
    public boolean isWifi() {
        return isWifi;
    }

    @Override
    public String toString() {
        if (totalPackets > 0) {
            return "RTCPrtt: " + rtt + " ,jitter: " + jitter + " ,packetLoss: " + packetsLost + " ,totalPackets: " + totalPackets +
                    " ,isWifi: " + isWifi + " ,isJitterBufferFull: " + isJitterBufferFull;
        }
        return null;
    }
}
