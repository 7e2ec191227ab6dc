package com.zalrebex.zangi.managers

import android.text.TextUtils
import android.view.View
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.utils.AppConstants
import java.util.Locale

/**
 * Which way the screens lay out: right to left for a right-to-left language, and chat sides
 * switched when the user asked for it.
 */
class LayoutDirectionManager {

    companion object {
        /** Set when the user picks a language; until then the device language decides. */
        private var rtl: Boolean? = null

        fun isRtl(): Boolean =
                rtl ?: (TextUtils.getLayoutDirectionFromLocale(Locale.getDefault()) == View.LAYOUT_DIRECTION_RTL)

        fun setRtl(rtl: Boolean) {
            this.rtl = rtl
        }

        fun isLeftRightSwitched(): Boolean =
                ZangiEngine.getInstance().storageService.getBoolean(AppConstants.switchToLeftKey, false)

        fun setLeftRightSwitched(switched: Boolean) {
            ZangiEngine.getInstance().storageService.putString(AppConstants.switchToLeftKey, switched.toString())
        }
    }
}
