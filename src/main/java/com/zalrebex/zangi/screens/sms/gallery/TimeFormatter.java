/*
 * Empty marker interface with no methods, implemented by DateFormatter.
 */
package com.zalrebex.zangi.screens.sms.gallery;

public interface TimeFormatter {
}
