/*
 * Declares what a recent-conversations tab offers: setting or clearing its list, filtering
 * conversations by search text and a call/video flag, and showing or reporting loading.
 */
package com.zalrebex.zangi.screens.recent

import com.zalrebex.zangi.core.model.recent.RecentConversation

interface RecentTabContract {
    fun setRecents(recentConversations: List<RecentConversation>, searchText: String)
    fun clearList()
    fun hasRecents(): Boolean
    fun filterRecents(
        recentList: List<RecentConversation>,
        searchText: String,
        showOnlyCallVideo: Boolean
    ): List<RecentConversation>

    fun isLoading(): Boolean
    fun showProgress(show: Boolean)
}
