package com.zalrebex.zangi.core.managers

import android.os.Build

/**
 * What the app needs to know of the device it runs on.
 */
object DeviceManager {

    fun isXiaomi(): Boolean = Build.MANUFACTURER.equals("Xiaomi", ignoreCase = true)

    fun isHuawei(): Boolean = Build.MANUFACTURER.equals("Huawei", ignoreCase = true)

    fun isAsus(): Boolean = Build.MANUFACTURER.equals("Asus", ignoreCase = true)

    /** The device's model and Android level as the push registration reports them, e.g. "Pixel 5 SDK 30". */
    fun getModelSDKString(): String = Build.MODEL + " SDK " + Build.VERSION.SDK_INT
}
