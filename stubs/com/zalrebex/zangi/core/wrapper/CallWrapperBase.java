/*
 * Stand-in for the native engine library's Java surface (libzangicore is not available here): the
 * base of a call's native handle, known by its call id.
 */
package com.zalrebex.zangi.core.wrapper;

public abstract class CallWrapperBase {

    public abstract String getSessionId();
}
