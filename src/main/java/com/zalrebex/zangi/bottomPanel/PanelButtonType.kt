/*
 * Modes for SmileButton; each one chooses its icon and horizontal offset.
 */
package com.zalrebex.zangi.bottomPanel

enum class PanelButtonType {
    NONE,
    SMILE,
    KEYBOARD,
    CLEAR
}
