/*
 * Empty marker interface; it declares no methods, so implementing it adds no behavior.
 */
package com.zalrebex.zangi.screens;

public interface ScreenMarker {
}
