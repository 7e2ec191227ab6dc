package com.zalrebex.zangi.listeners

/**
 * The activity that hosts the toolbar: a page asks it to show the toolbar or the menu again.
 */
interface ToolbarController {
    fun setVisibilityToolbar()

    fun setVisibilityMenu()
}
