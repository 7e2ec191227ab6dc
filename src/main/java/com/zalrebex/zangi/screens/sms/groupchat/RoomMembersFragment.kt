/*
 * Hosts a RoomMembersView under a searchable app bar and connects it to a RoomMembersModel from
 * ViewModelProviders. onCreateView builds the view first, then onViewCreated gets the model and
 * gives it the context plus weak references to this fragment as LoadingListener, the activity and
 * the view. Search text goes to model.filterMembers, and the model is detached when the view is
 * destroyed.
 */
package com.zalrebex.zangi.screens.sms.groupchat

import android.arch.lifecycle.ViewModelProviders
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.View
import android.view.ViewGroup
import com.atomcall.atom.R
import com.zalrebex.zangi.screens.SearchableAppBarFragment
import java.lang.ref.WeakReference

class RoomMembersFragment: SearchableAppBarFragment(), LoadingListener {

    override fun onLoadingChanged(isLoading: Boolean) {
        // The loading flag is passed unchanged as the search visibility.
        setSearchVisible(isLoading)
    }

    override fun onSearchTextChanged(text: String) {
        model.filterMembers(text)
    }

    /**
     * In onViewCreated, this.view means this field, not the method parameter.
     */
    private lateinit var view: RoomMembersView
    /**
     * Assigned only in onViewCreated; any earlier access, such as a search callback, throws.
     */
    private lateinit var model: RoomMembersModel

    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        // Clears existing entries before the superclass adds its own.
        menu?.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View {
        super.onCreateView(inflater, container, savedInstanceState)
        setSearchMenuEnabled(true)
        setSwipeEnabled(true)
        // The theme is applied before RoomMembersView is constructed, so the view is built with
        // it; context!! throws if the fragment is detached.
        context!!.setTheme(R.style.AppTheme_AppBarOverlay)
        view = RoomMembersView(context!!)
        mainView.addView(view)

        // Keeps the app bar drawn above the member view just added to mainView.
        appBar.bringToFront()
        setAppBarPosition(AppBarPosition.STATUS_BAR_BOTTOM)
        toolBar.title = context?.getString(R.string.room_members_title)
        toolBar.setTitleTextAppearance(context, R.style.ToolbarTitleAppearanceGroupSettings)

        return mainView
    }

    override fun onDestroyView() {
        super.onDestroyView()
        model.detach()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        model = ViewModelProviders.of(this).get(RoomMembersModel::class.java)
        model.listenerRef = WeakReference(this)
        model.attach(context)
        // The cast throws if the activity is null or is not an AppCompatActivity.
        model.activity = WeakReference(this.activity as AppCompatActivity)
        model.setView(WeakReference(this.view))
    }
}
