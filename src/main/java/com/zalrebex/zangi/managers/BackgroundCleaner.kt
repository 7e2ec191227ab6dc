/*
 * Runs a one-time cleanup of stored background files, gated by a persisted boolean in the
 * configuration service. cleanUpBackgrounds is the public entry; it calls deleteStaleThumbnails,
 * which checks the flag, deletes matching files, resets the default background path and then
 * clears the flag.
 */
package com.zalrebex.zangi.managers

import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl
import com.zalrebex.zangi.core.utils.Logger
import java.io.File

object BackgroundCleaner {

    private const val BACKGROUND_CLEAR_FLAG_KEY = "is_to_cleare_backgrounds_4.7.2.4"

    private fun saveBackgroundCleanFlag(value: Boolean) {
        ZangiEngine.getInstance().configurationService.putBoolean(BACKGROUND_CLEAR_FLAG_KEY, value, true)
    }

    /**
     * Defaults to true, so a missing stored value means the cleanup has not run yet.
     */
    private fun isBackgroundCleanPending(): Boolean {
        return ZangiEngine.getInstance().configurationService.getBoolean(BACKGROUND_CLEAR_FLAG_KEY, true)
    }

    private fun deleteStaleThumbnails() {
        if (!isBackgroundCleanPending()) return

        try {
            // Delete thumbnail files not matching custom background thumbnails
            val thumbsFolder = File(CoreServiceImpl.thumbsDir)
            if (thumbsFolder.exists() && thumbsFolder.length() > 0) {
                for (file in thumbsFolder.listFiles()) {
                    // lastIndex drops the directory string's last character, so for a value like
                    // "/b/custom/" the entry at "/b/custom" is kept and every other entry is
                    // passed to delete.
                    if (file.getPath() != CoreServiceImpl.customBackgroundsDir.substring(0, CoreServiceImpl.customBackgroundsDir.lastIndex)) {
                        file.delete()
                    }
                }
            }

            val folder = File(CoreServiceImpl.backgroundsDir)
            if (folder.exists() && folder.length() > 0) {
                for (subfolder in folder.listFiles()) {
                    if (subfolder.getPath() != CoreServiceImpl.thumbsDir.substring(0, CoreServiceImpl.thumbsDir.lastIndex)) {
                        // listFiles returns null for a plain file, so non-directory entries are
                        // skipped.
                        for (f in subfolder.listFiles() ?: continue) {
                            // && binds tighter than ||: any name starting with a or A is deleted,
                            // while a name starting with 0 goes only if it has at most 7
                            // characters, so "012.jpg" is deleted and "0123.jpg" stays.
                            if (f.getName().startsWith("a", ignoreCase = true) || f.getName().startsWith("0", ignoreCase = true) && f.getName().length <= 7) {
                                f.delete()
                            }
                        }
                    }
                }
            }

            ZangiEngine.getInstance().configurationService.putString("DEFAULT_BACKGROUND_PATH", "a007.jpg")
        } catch (e: Exception) {
            Logger.e("prepareManager", " " + e)
        }

        // Placed after the catch, so the flag is cleared even when deletion threw, and the cleanup
        // is not retried.
        saveBackgroundCleanFlag(false)
    }

    fun cleanUpBackgrounds() {
        deleteStaleThumbnails()
    }
}
