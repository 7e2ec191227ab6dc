/*
 * Screen for choosing a new group owner. onCreateView places a SelectOwnerView under the
 * searchable app bar, and onViewCreated then gets the SelectOwnerViewModel, gives it the activity
 * and itself as listener, and shows the model's adapter. onCreateView must run first, because
 * onViewCreated uses selectOwnerView. Search text goes to the model's filter, and the model
 * answers through onAdapterVisibilityChanged.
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

class SelectOwnerFragment : SearchableAppBarFragment(), SelectOwnerViewModel.SearchResultListener {

    /**
     * The model passes true when a search matched nothing and false when the search is cleared.
     */
    override fun onAdapterVisibilityChanged(visible: Boolean) {
        selectOwnerView.setAdapterVisibility(visible)
    }

    override fun onSearchTextChanged(s: String) {
        model.filterMembers(s)
    }

    /**
     * Clearing first drops any items already in the menu before the base class handles it.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        menu?.clear()
        super.onCreateOptionsMenu(menu, inflater)
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        super.onCreateView(inflater, container, savedInstanceState)

        setSearchMenuEnabled(true)
        setSwipeEnabled(true)

        // The theme is set before SelectOwnerView is built so the new view is created with it.
        context!!.setTheme(R.style.AppTheme_AppBarOverlay)

        selectOwnerView = SelectOwnerView(context!!)
        mainView.addView(selectOwnerView)
        // addView put the list last, so the app bar is raised to stay drawn above it.
        appBar.bringToFront()
        setAppBarPosition(SearchableAppBarFragment.AppBarPosition.STATUS_BAR_BOTTOM)
        toolBar.title = context?.getString(R.string.owner_select_fragment_title)
        return mainView
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregisters the model so RoomManager stops calling it after this screen is destroyed
        // for good; the retained model stays registered across configuration changes.
        if (::model.isInitialized && activity?.isChangingConfigurations != true) {
            model.unregisterFromRoom()
        }
    }

    override fun onViewCreated(view: View, savedState: Bundle?) {
        super.onViewCreated(view, savedState)
        // The model is scoped to this fragment and survives configuration changes, so activityRef
        // is set again each time to point at the current activity.
        this@SelectOwnerFragment.model = ViewModelProviders.of(this).get(SelectOwnerViewModel::class.java)
        model.activityRef = WeakReference(activity as AppCompatActivity)
        selectOwnerView.recyclerView.adapter = model.adapter
        model.listener = this
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Both are lateinit: reading them before onViewCreated or onCreateView throws, which is why
     * onDestroy checks isInitialized.
     */
    lateinit var model: SelectOwnerViewModel
    lateinit var selectOwnerView: SelectOwnerView
}
