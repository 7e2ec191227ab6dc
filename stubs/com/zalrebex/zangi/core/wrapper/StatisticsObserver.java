/*
 * Stand-in for the native engine library's Java surface (libzangicore is not available here): the
 * listener the call screens register for call statistics. Media is not carried here, so no
 * statistics are reported.
 */
package com.zalrebex.zangi.core.wrapper;

public interface StatisticsObserver {
    void updateStatistic(int bytesSent, int byteReceived, double currentJitter, double averageJitterMSec, double currentLost, int averageLost, int videoBitRate);

    void updateBCStatistic(int bc, int allBcTraffic, int hoursLeft);

    void updateP2PStatistic(String info, boolean isP2P);
}
