/*
 * The two outcomes a network-change event reports: internet connected or failed.
 */
package com.zalrebex.zangi.core.events;

public enum NetworkEvent {
    INTERNET_CONECTED, INTERNET_CONECTION_FAILED
}
