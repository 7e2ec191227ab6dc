package com.zalrebex.zangi.bottomPanel

/**
 * Told when the panel toggle in the input is tapped, with the mode it was showing.
 */
interface SmileButtonListener {
    fun onSmileButtonClick(mode: PanelButtonType)
}
