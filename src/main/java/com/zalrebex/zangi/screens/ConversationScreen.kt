package com.zalrebex.zangi.screens

import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.View

/**
 * The views of the chat on screen that its adapter and helpers reach: the message list with its
 * layout manager, and the bar that replaces the input once the user was removed from a group.
 */
class ConversationScreen(@JvmField val recyclerView: RecyclerView, @JvmField val linearLayoutManager: LinearLayoutManager, val kickBottomLayout: View)
