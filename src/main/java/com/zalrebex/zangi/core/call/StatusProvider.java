/*
 * Contract for a status read as display text, an int code and an active flag.
 */
package com.zalrebex.zangi.core.call;

public interface StatusProvider extends ZangiService {

    String getStatusText();

    int getStatusCode();

    boolean isActive();

}
