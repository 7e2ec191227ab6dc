/*
 * Opens the URL held in the companion's url in a Custom Tab and also builds a pull-to-refresh
 * WebView that loads the same URL. onCreateView builds the view tree and hides the action bar.
 * onViewCreated then assembles the Custom Tabs intent from the builder helpers and starts it for a
 * result. It configures and loads the WebView whether or not that start succeeded. When the tab
 * returns with the matching request code, onActivityResult backs out of the screen. url must be
 * set before the view is created, because both paths read it at that point.
 */
package com.zalrebex.zangi.utils.link

import android.annotation.SuppressLint
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.graphics.BitmapFactory
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.support.customtabs.CustomTabsIntent
import android.support.v4.content.ContextCompat
import android.support.v4.widget.SwipeRefreshLayout
import android.support.v7.app.AppCompatActivity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.webkit.CookieManager
import android.webkit.WebSettings
import android.webkit.WebView
import android.webkit.WebViewClient
import android.widget.LinearLayout

import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.managers.ChatDrawables
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.SearchableAppBarFragment

class LinkWebView : SearchableAppBarFragment() {

    companion object {

        /**
         * Shared by every instance and read in onViewCreated by the tab, the share action and the
         * WebView, so the value assigned last before then is the one that opens; an empty value
         * goes to Uri.parse and loadUrl unchanged.
         */
        var url = ""

        fun processMessage(message: ZangiMessage?) {
        }

        fun handleMessage(message: ZangiMessage?) {
            processMessage(message)
        }
    }

    //Views
    private var webView: WebView? = null
    private var rootLayout: LinearLayout? = null
    private var swipeRefreshLayout: SwipeRefreshLayout? = null
    //Data
    private var requestCode = 100
    /**
     * Starts as the application context and is replaced in onCreateView by the fragment's context
     * when attached; the builder helpers and both pending intents use whichever value it holds
     * then.
     */
    private var viewContext: Context = MainApplication.getMainContext()

    /**
     * Handles the broadcast fired by the Copy Link menu item. The intent built in
     * addCopyLinkMenuItem carries no data, so the text copied is whatever data the sender fills in
     * when firing it.
     */
    class CopyBroadcastReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent) {

            val url = intent.dataString
            val clipBoard = context.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            val linkToCopy = ClipData.newPlainText("Link", url)
            clipBoard.setPrimaryClip(linkToCopy)
            BaseScreenFragment.showToastById(context, R.string.link_copied_text)
        }
    }

    private fun applyCloseButtonIcon(context: Context, builder: CustomTabsIntent.Builder) {
        builder.setCloseButtonIcon(BitmapFactory.decodeResource(context.resources, R.drawable.ic_toolbar_back))
    }

    private fun applySecondaryToolbarColor(context: Context, builder: CustomTabsIntent.Builder) {
        builder.setSecondaryToolbarColor(ContextCompat.getColor(context, R.color.app_main_color))
    }

    private fun applyToolbarColor(context: Context, builder: CustomTabsIntent.Builder) {
        builder.setToolbarColor(ContextCompat.getColor(context, R.color.app_main_color))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // The parameter shadows the field, so this.requestCode (100) is the code passed to
        // startActivityForResult; a result for it means the tab has come back, and the activity's
        // back handling then runs.
        if (requestCode == this.requestCode) {
            activity?.onBackPressed()
        }
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        setSwipeEnabled(true)
        // context is null when the fragment is not attached, hence the fallback to the application
        // context.
        viewContext = this.context ?: MainApplication.getMainContext()
        rootLayout = LinearLayout(viewContext)
        rootLayout?.orientation = LinearLayout.VERTICAL
        rootLayout?.layoutParams = ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        // Both the cast and the !! throw if the host is not an AppCompatActivity or has no support
        // action bar.
        val actionBar = (activity as AppCompatActivity).supportActionBar
        actionBar!!.hide()
        // Must follow the rootLayout setup, because initViews adds the refresh layout through a
        // safe call and would silently skip it while rootLayout is null.
        initViews(viewContext)
        mainView.addView(rootLayout)
        return mainView
    }

    @SuppressLint("SetJavaScriptEnabled")
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val builder = CustomTabsIntent.Builder()
        configureUrlBarHiding(builder)
        applyToolbarColor(viewContext, builder)
        applySecondaryToolbarColor(viewContext, builder)
        applyCloseButtonIcon(viewContext, builder)
        showTitle(builder)
        applyTransitionAnimations(viewContext, builder)
        addShareAction(viewContext, builder, url)
        addShareMenuItem(builder)
        addCopyLinkMenuItem(viewContext, builder)
        // Any failure to build or start the tab, such as no app able to handle the intent, is
        // swallowed so the WebView set up below still loads the page.
        try {
            val customTabsIntent = builder.build()
            customTabsIntent.intent.data = Uri.parse(url)
            startActivityForResult(customTabsIntent.intent, requestCode)
        } catch (ex: Exception) {
            // Fall back to the WebView below.
        }
        swipeRefreshLayout?.setOnRefreshListener(object : SwipeRefreshLayout.OnRefreshListener {
            override fun onRefresh() {
                webView?.reload()
            }
        })
        webView?.settings?.javaScriptEnabled = true
        webView?.settings?.builtInZoomControls = true
        webView?.settings?.domStorageEnabled = true
        webView?.settings?.displayZoomControls = false
        // mixedContentMode and setAcceptThirdPartyCookies exist only from API 21, so older devices
        // keep the WebView defaults.
        if (Build.VERSION.SDK_INT >= 21) {
            webView?.settings?.mixedContentMode = WebSettings.MIXED_CONTENT_COMPATIBILITY_MODE
            val cookieManager = CookieManager.getInstance()
            cookieManager.setAcceptThirdPartyCookies(webView, true)
        }
        webView?.webViewClient = object : WebViewClient() {

            override fun onPageFinished(view: WebView, url: String) {
                swipeRefreshLayout?.isRefreshing = false
            }
        }
        webView?.loadUrl(url)
    }

    /**
     * Adds share action to Custom Tabs UI
     */
    private fun addShareAction(context: Context, builder: CustomTabsIntent.Builder, url: String) {
        val icon = ChatDrawables.createShareDrawable

        //Creates share intent
        val intent = Intent(Intent.ACTION_SEND)
        intent.putExtra(Intent.EXTRA_TEXT, url)
        // The intent may be started with the application context, which requires
        // FLAG_ACTIVITY_NEW_TASK.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        intent.type = "text/plain"

        //Creates pending intent
        val pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)

        // With request code 0 and FLAG_UPDATE_CURRENT, a later call replaces the extras of the
        // existing matching PendingIntent, so the shared text follows the latest url. The !!
        // throws if the share drawable is null.
        builder.setActionButton(icon!!, "Share via", pendingIntent)
    }

    /**
     * Nests the WebView as the single scrolling child of the SwipeRefreshLayout, and both fill
     * their parent.
     */
    private fun initViews(context: Context) {
        swipeRefreshLayout = SwipeRefreshLayout(context)
        swipeRefreshLayout?.layoutParams = ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        webView = WebView(context)
        webView?.layoutParams = ViewGroup.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        swipeRefreshLayout?.addView(webView)
        rootLayout?.addView(swipeRefreshLayout)
    }

    /**
     * Makes the toolbar show the page title.
     */
    private fun showTitle(builder: CustomTabsIntent.Builder) {
        builder.setShowTitle(true)
    }

    /**
     * Enables the customizations that will make the toolbar
     * hide on scroll.
     */
    private fun configureUrlBarHiding(builder: CustomTabsIntent.Builder) {
        builder.enableUrlBarHiding()
    }

    /**
     * Adds default share button to the menu.
     */
    private fun addShareMenuItem(builder: CustomTabsIntent.Builder) {
        builder.addDefaultShareMenuItem()
    }

    /**
     * Sets the enter and exit animations.
     */
    private fun applyTransitionAnimations(context: Context, builder: CustomTabsIntent.Builder) {
        builder.setStartAnimations(context, android.R.anim.fade_in, android.R.anim.fade_out)
        builder.setExitAnimations(context, android.R.anim.fade_in, android.R.anim.fade_out)
    }

    private fun addCopyLinkMenuItem(context: Context, builder: CustomTabsIntent.Builder) {
        // Shares request code 0 with the share action, but the two PendingIntents stay distinct
        // because one is a broadcast and the other an activity.
        val intent = Intent(context, CopyBroadcastReceiver::class.java)
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        builder.addMenuItem("Copy Link", pendingIntent)
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }
}
