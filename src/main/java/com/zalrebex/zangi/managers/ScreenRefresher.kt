package com.zalrebex.zangi.managers

import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.utils.DisplayUtils
import com.zalrebex.zangi.core.utils.PreferenceKeys

/**
 * Stores the display's current sizes and density where the settings service reads them, so a
 * changed display is not laid out with the sizes of an earlier start.
 */
object ScreenRefresher {

    fun refresh() {
        val context = MainApplication.getContext()
        val settings = ZangiEngine.getInstance().configurationService
        val size = DisplayUtils.getScreenSize(context)
        val realSize = DisplayUtils.getRealScreenSize(context)
        settings.putInt("SCREEN_WIDHT.com.beint.zangi.core.c.b", size[0], true)
        settings.putInt("SCREEN_HEIGHT.com.beint.zangi.core.c.b", size[1], true)
        settings.putInt("SCREEN_REAL_WIDHTcom.beint.zangi.core.c.b", realSize[0], true)
        settings.putInt("SCREEN_REAL_HEIGHTcom.beint.zangi.core.c.b", realSize[1], true)
        settings.putInt(PreferenceKeys.DPI, DisplayUtils.getDensityDpi(context), true)
    }
}
