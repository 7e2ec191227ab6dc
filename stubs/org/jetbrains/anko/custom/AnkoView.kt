/*
 * Stand-in for the Anko helper library (not served by any registry): ankoView, the DSL call that
 * creates a view of any type inside a parent built with the layout DSL.
 */
package org.jetbrains.anko.custom

import android.content.Context
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager

/**
 * Creates the view with the parent's context (themed when a theme is given), runs init on it and
 * adds it to the parent.
 */
inline fun <T : View> ViewManager.ankoView(factory: (Context) -> T, theme: Int, init: T.() -> Unit): T {
    val parent = this as ViewGroup
    val view = factory(if (theme != 0) ContextThemeWrapper(parent.context, theme) else parent.context)
    view.init()
    parent.addView(view)
    return view
}
