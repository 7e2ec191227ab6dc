package com.zalrebex.zangi.core.call;

/**
 * Declares no members, so an implementation owes only the ZangiService contract under this
 * type.
 */
public interface EventListenerMarker extends ZangiService {
}
