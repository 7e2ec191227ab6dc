/*
 * Shows settings rows in a RecyclerView under the app bar and fills the options menu with next,
 * edit and leave entries. onCreateView applies the GroupSetting theme, builds the list in mainView
 * and sets up the toolbar. onViewCreated then gets RoomSettingsViewModel, gives it a weak activity
 * reference and the context, and puts its adapter on the list. The model is unregistered in
 * onDestroy.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.RelativeLayout
import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.SearchableAppBarFragment
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import java.lang.ref.WeakReference

class RoomSettingsFragment: SearchableAppBarFragment() {
    lateinit var recyclerView: RecyclerView
    lateinit var model: RoomSettingsViewModel
    private var nextItem: MenuItem? = null
    private var editItem: MenuItem? = null
    private var leaveItem: MenuItem? = null

    /**
     * 18 dp converted by dpToPx, used for both side margins of the list.
     */
    private val sideMargin = 18.dpToPx()

    private fun setupRecyclerView() {
        recyclerView = RecyclerView(context!!)
        val layoutManager = LinearLayoutManager(context)
        val params = RelativeLayout.LayoutParams(matchParent, wrapContent)
        // The list starts 80 dp below the top of mainView.
        params.topMargin = 80.dpToPx()
        params.rightMargin = sideMargin
        params.leftMargin = sideMargin
        recyclerView.layoutParams = params
        recyclerView.layoutManager = layoutManager
        // The list does not pass nested scroll events to a scrolling parent.
        recyclerView.isNestedScrollingEnabled = false
        mainView.addView(recyclerView)
    }

    /**
     * Ids given to the three entries added in onCreateOptionsMenu.
     */
    private val nextMenuId = 91
    private val editMenuId = 92
    private val leaveMenuId = 93

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Existing entries are cleared and super is not called, so only these three entries are
        // added.
        menu?.clear()
        // Next is in group Menu.NONE, while edit and leave share group Menu.FIRST.
        nextItem = menu?.add(Menu.NONE ,nextMenuId, 100, R.string.next_btn)
        editItem = menu?.add(Menu.FIRST ,editMenuId, 100, R.string.edit)
        leaveItem = menu?.add(Menu.FIRST ,leaveMenuId, 100, R.string.leave_group_text)
        // Only next may appear as an action button; edit and leave always stay in the overflow
        // menu.
        nextItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM)
        editItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        leaveItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_NEVER)
        nextItem?.setIcon(R.drawable.ic_editor)
        editItem?.setIcon(R.drawable.list_item_or_button_click_riple_hover)
        leaveItem?.setIcon(R.drawable.list_item_or_button_click_riple_hover)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        setSwipeEnabled(true)
        // Set before setupRecyclerView, so the RecyclerView is created under this theme.
        context!!.setTheme(R.style.GroupSetting)
        setupRecyclerView()
        appBar.bringToFront()
        setAppBarPosition(AppBarPosition.STATUS_BAR_BOTTOM)
        toolBar.title = context?.getString(R.string.group_settings_title)
        toolBar.setTitleTextAppearance(context, R.style.ToolbarTitleAppearanceGroupSettings)
        return mainView
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        model = ViewModelProviders.of(this).get(RoomSettingsViewModel::class.java)
        // The cast throws if the activity is null or is not an AppCompatActivity.
        model.activity = WeakReference(this.activity as AppCompatActivity)
        model.attach(context)
        // recyclerView already exists here because onCreateView ran first.
        recyclerView.adapter = model.adapter
    }

    override fun onDestroy() {
        super.onDestroy()
        // The check avoids a throw when the fragment is destroyed before onViewCreated assigned
        // model.
        if (::model.isInitialized) model.unregister()
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
