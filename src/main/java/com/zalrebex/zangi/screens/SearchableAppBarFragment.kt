/*
 * Builds a fragment's screen in code: a root RelativeLayout holding an AppBarLayout, whose Toolbar
 * becomes the activity's support action bar. Subclasses can turn on a search action whose query
 * changes go to onSearchTextChanged. They can also turn on swipe-to-close, which drags the root
 * view right and calls goBack after a slide-out animation. onCreateView must run first: it assigns
 * mainView, then setupAppBar creates appBar, then setupToolbar creates toolBar. setAppBarPosition
 * and setSearchVisible depend on those views already existing.
 */
package com.zalrebex.zangi.screens

import android.animation.Animator
import android.app.SearchManager
import android.content.Context
import android.os.Build
import android.os.Bundle
import android.support.design.widget.AppBarLayout
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.SearchView
import android.support.v7.widget.Toolbar
import android.view.ContextThemeWrapper
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout

import com.atomcall.atom.R
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.phone.VideoCallFragment
import com.zalrebex.zangi.screens.sms.ChatFragment

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

open class SearchableAppBarFragment : BaseScreenFragment() {

    /**
     * dragThreshold is the horizontal move past touchStartX that starts a drag. closeThreshold is
     * the vertical move, up or down, that abandons one.
     */
    val dragThreshold = dpToPx(20)
    val closeThreshold = dpToPx(30)

    /**
     * The lateinit views are assigned in onCreateView, setupAppBar and setupToolbar; reading them
     * earlier throws UninitializedPropertyAccessException.
     */
    lateinit var mainView: RelativeLayout
    lateinit var appBar: AppBarLayout
    lateinit var toolBar: Toolbar
    /**
     * Set only when searchMenuEnabled is true while the options menu is created; otherwise it
     * stays null.
     */
    var searchMenuItem: MenuItem? = null
        private set

    /**
     * Internal SearchView children found by appcompat ids; they stay null when search is disabled.
     */
    private var searchText: SearchView.SearchAutoComplete? = null
    private var closeButton: ImageView? = null


    /**
     * Raw screen coordinates of the gesture anchor. They are reset to 0 after a release and moved
     * to the current point when a drag starts.
     */
    private var touchStartX = 0f
    private var touchStartY = 0f
    /**
     * True from the move that crosses dragThreshold until release, cancel or a vertical abort.
     */
    private var dragging = false
    private var swipeEnabled = false

    /**
     * Read only in onCreateOptionsMenu, so it must be set before the menu is built.
     */
    private var searchMenuEnabled = false

    /**
     * Resolved once. getIdentifier returns 0 when the dimen is missing, which gives a top margin
     * of 0.
     */
    private val statusBarHeightLazy = lazy {
        val statusBarHeightId: Int = resources.getIdentifier("status_bar_height", "dimen", "android")
        if (statusBarHeightId > 0) {
            resources.getDimensionPixelSize(statusBarHeightId)
        } else
            0
    }

    val isSwipeEnabled: Boolean get() = swipeEnabled

    fun setSwipeEnabled(enabled: Boolean) {
        swipeEnabled = enabled
    }

    fun setSearchMenuEnabled(enabled: Boolean) {
        searchMenuEnabled = enabled
    }

    /**
     * The themed wrapper context is passed on to the Toolbar through appBar.context, so the
     * toolbar picks up the overlay style too. Requires mainView to be assigned already.
     */
    fun setupAppBar() {
        appBar = AppBarLayout(ContextThemeWrapper(context, R.style.AppTheme_AppBarOverlay))
        appBar.id = R.id.appbar_id
        appBar.backgroundColor = resources.getColor(R.color.app_main_color)
        val appBarLayoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)
        appBar.layoutParams = appBarLayoutParams
        setupToolbar()
        mainView.addView(appBar)
    }

    /**
     * The cast throws if the host is not an AppCompatActivity. setHasOptionsMenu makes the
     * framework call onCreateOptionsMenu.
     */
    fun setupToolbar() {
        toolBar = Toolbar(appBar.context)
        val toolbarLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        toolBar.layoutParams = toolbarLayoutParams
        toolBar.popupTheme = R.style.AppTheme_PopupOverlay
        toolBar.setContentInsetsRelative(0, 0)
        toolBar.setSubtitleTextAppearance(appBar.context, R.style.ToolbarSubtitleAppearance)
        toolBar.setTitleTextAppearance(appBar.context, R.style.ToolbarTitleAppearance)
        val appCompatActivity = activity as AppCompatActivity
        appCompatActivity.setSupportActionBar(toolBar)
        appCompatActivity.supportActionBar?.setDisplayShowHomeEnabled(true)
        appCompatActivity.supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setHasOptionsMenu(true)
        appBar.addView(toolBar)
    }

    /**
     * Replaces the bar's layout params entirely. For example, STATUS_BAR_BOTTOM on Lollipop or
     * later with a 24px status bar gives a top margin of 24; NONE, or an older API, gives zero
     * margins.
     */
    fun setAppBarPosition(value: AppBarPosition) {
        val rl = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
        if (value == AppBarPosition.STATUS_BAR_BOTTOM && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            rl.setMargins(0, statusBarHeight, 0, 0)
        } else {
            rl.setMargins(0, 0, 0, 0)
        }
        appBar.layoutParams = rl
    }

    /**
     * The query is cleared both when showing and when hiding, but only if the search item exists.
     */
    fun setSearchVisible(visible: Boolean) {
        if (searchMenuItem != null) {
            searchText?.isEnabled = visible
            searchText?.text = null
        }

        if (visible) {
            searchText?.visibility = View.VISIBLE
            closeButton?.visibility = View.VISIBLE
        } else {
            searchText?.visibility = View.GONE
            closeButton?.visibility = View.GONE
        }
    }

    private val statusBarHeight: Int
        get() = statusBarHeightLazy.value

    override fun onDestroyView() {
        super.onDestroyView()
    }

    /**
     * Hook for subclasses; it receives the full current query on every change.
     */
    open fun onSearchTextChanged(text: String) {
    }

    private enum class MenuId {
        SEARCH_MENU_ID
    }

    /**
     * Menu.getItem takes a position, not an id, so the lookup below gets the first menu item. That
     * is the search item only if nothing was added to the menu before it.
     */
    override fun onCreateOptionsMenu(menu: Menu?, inflater: MenuInflater?) {
        if (searchMenuEnabled) {
            menu?.add(Menu.NONE, ChatFragment.SmsMenuId.SEARCH_MENU_ID.ordinal, Menu.NONE, getString(R.string.search))?.setIcon(R.drawable.search_button)?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
            val searchManager = activity?.getSystemService(Context.SEARCH_SERVICE) as SearchManager?
            searchMenuItem = menu?.getItem(MenuId.SEARCH_MENU_ID.ordinal)
            // Installs a fresh SearchView, so earlier references to the old action view no longer
            // apply.
            searchMenuItem?.setActionView(SearchView(context))
            val searchView = searchMenuItem?.actionView as SearchView?
            searchView?.setOnQueryTextFocusChangeListener(object : View.OnFocusChangeListener {
                // Reapplies the collapse flags once the query field loses focus.
                override fun onFocusChange(view: View, hasFocus: Boolean) {
                    if (!hasFocus) {
                        searchMenuItem?.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM or MenuItem.SHOW_AS_ACTION_COLLAPSE_ACTION_VIEW)
                    }
                }
            })

            searchText = searchView?.findViewById<SearchView.SearchAutoComplete>(R.id.search_src_text)

            val frameLayout = searchView?.findViewById<LinearLayout>(R.id.search_edit_frame)
            if (frameLayout != null) {
                // Keeps the vertical margins and zeroes the horizontal ones. The same params
                // object is then shared with the text field.
                val params = frameLayout.layoutParams as LinearLayout.LayoutParams
                params.setMargins(0, params.topMargin, 0, params.bottomMargin)
                searchText?.layoutParams = params
            }



            searchText?.setPadding(0, searchText!!.paddingTop, 0, searchText!!.paddingBottom)


            // context!! throws if the fragment is detached at this point.
            searchText?.setTextColor(ContextCompat.getColor(context!!, R.color.color_white))
            searchText?.setHintTextColor(ContextCompat.getColor(context!!, R.color.color_white_trans_9))
            searchText?.setHint(R.string.search)

            searchView?.setOnQueryTextListener(object : SearchView.OnQueryTextListener {
                // Returning false leaves submit handling to the SearchView's default behaviour.
                override fun onQueryTextSubmit(query: String): Boolean {
                    return false
                }

                // Forwards every change to onSearchTextChanged and still lets the SearchView run
                // its own handling.
                override fun onQueryTextChange(newText: String): Boolean {
                    onSearchTextChanged(newText)
                    return false
                }
            })

            // Links the view to the activity's searchable configuration only when both the manager
            // and the view are present.
            if (searchManager != null && searchView != null) {
                searchView.setSearchableInfo(searchManager.getSearchableInfo(activity?.componentName))
            }

            closeButton = searchView?.findViewById<ImageView>(R.id.search_close_btn)
            closeButton?.setColorFilter(ContextCompat.getColor(context!!, R.color.color_white))
        }
        super.onCreateOptionsMenu(menu, inflater)
    }

    /**
     * The inflater is not used; the whole hierarchy is built in code.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        mainView = RelativeLayout(context)
        val contentLayoutParams = RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT)
        mainView.layoutParams = contentLayoutParams
        mainView.backgroundColor = ContextCompat.getColor(context!!, R.color.color_white)
        // Because the root is clickable, its own onTouchEvent consumes ACTION_DOWN. Later moves
        // therefore still reach the touch listener below, even though that listener returns false.
        mainView.isClickable = true

        setupAppBar()

        // Tints the status bar only on Lollipop or later, where statusBarColor exists.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && activity != null) activity?.window?.statusBarColor = ContextCompat.getColor(context!!, R.color.status_bar_color)

        // Swiping the screen to the right closes it
        mainView.setOnTouchListener { v, event ->
            if (!VideoCallFragment.isVideoExpanded && isSwipeEnabled) {
                v.performClick()
                when (event.action) {
                    MotionEvent.ACTION_DOWN,
                    MotionEvent.ACTION_POINTER_DOWN -> {
                        touchStartX = event.rawX
                        touchStartY = event.rawY
                    }
                    MotionEvent.ACTION_UP,
                    MotionEvent.ACTION_CANCEL,
                    MotionEvent.ACTION_POINTER_UP -> {
                        // A release without a drag is treated as a tap: the anchor is reset and
                        // nothing moves.
                        if (!dragging) {
                            touchStartX = 0f
                            touchStartY = 0f
                            return@setOnTouchListener false
                        }
                        dragging = false
                        // Picks snap-back or close. For example, width 1080 and anchor 100 give a
                        // threshold of (1080 - 100) / 4 = 245. A view at x 200 slides back to 0;
                        // at x 300 it slides out by its full width.
                        if (mainView.x < (mainView.width - touchStartX) / 4) {
                            mainView.animate()?.translationXBy(-mainView.x)?.setDuration(200)?.start()
                        } else {
                            // ViewPropertyAnimator only invokes Animator.AnimatorListener
                            // callbacks, so goBack is reached through the Animator onAnimationEnd.
                            mainView.animate()?.setListener(object : Animation.AnimationListener, Animator.AnimatorListener {
                                override fun onAnimationRepeat(animation: Animation?) {
                                }

                                override fun onAnimationCancel(animation: Animator?) {
                                }

                                override fun onAnimationStart(animation: Animation?) {
                                }

                                override fun onAnimationEnd(animation: Animation?) {
                                    goBack()
                                }

                                override fun onAnimationRepeat(animation: Animator?) {
                                }

                                override fun onAnimationStart(animation: Animator?) {
                                }

                                override fun onAnimationEnd(animation: Animator?) {
                                    goBack()
                                }

                            })?.translationXBy(mainView.width.toFloat())?.setDuration(200)?.start()
                        }
                        touchStartX = 0f
                        touchStartY = 0f
                    }
                    MotionEvent.ACTION_MOVE,
                    MotionEvent.ACTION_HOVER_MOVE -> {
                        // Offsets are measured from the anchor, which is reset when a drag begins.
                        val dx = event.rawX - touchStartX
                        val dy = event.rawY - touchStartY
                        if (dragging) {
                            // Aborts when the vertical move exceeds the horizontal one or passes
                            // closeThreshold either way. For example, with closeThreshold 60, dx
                            // 100 and dy 70 aborts; the view then animates back to 0.
                            if (dy > dx || dy > closeThreshold || dy < -closeThreshold) {
                                dragging = false
                                touchStartX = mainView.width.toFloat()
                                mainView.animate()?.translationXBy(-mainView.x)?.setDuration(200)?.start()
                                return@setOnTouchListener false
                            }
                            // The view follows the finger relative to the anchor, so it starts the
                            // drag at 0 instead of jumping by the threshold.
                            mainView.x = event.rawX - touchStartX
                        } else if (dx > dragThreshold) {
                            touchStartX = event.rawX
                            touchStartY = event.rawY
                            dragging = true
                        }
                        // Clamps x so the screen can never be dragged left of its origin.
                        if (mainView.x < 0) mainView.x = 0f
                    }
                }
            }
            // Every path returns false.
            false
        }
        return mainView
    }

    /**
     * Chooses between no offset and placing the bar below the status bar in setAppBarPosition.
     */
    enum class AppBarPosition {
        NONE,
        STATUS_BAR_BOTTOM
    }
}
