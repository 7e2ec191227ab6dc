package com.zalrebex.zangi.screens;

/**
 * A fragment that the call screen shows for a call (incoming, outgoing, in call, video, busy,
 * not found, closing).
 */
public interface PhoneFragmentBaseHolder {
}
