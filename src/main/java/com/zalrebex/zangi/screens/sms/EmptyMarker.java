/*
 * Declares no methods, so implementing it only tags a type.
 */
package com.zalrebex.zangi.screens.sms;

interface EmptyMarker {
}
