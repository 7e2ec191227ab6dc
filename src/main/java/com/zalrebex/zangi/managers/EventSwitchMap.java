/*
 * Declares an empty package-private final class that has no members.
 */
package com.zalrebex.zangi.managers;

final class EventSwitchMap {
}
