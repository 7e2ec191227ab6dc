/*
 * Builds a chat toolbar that shows a title and, under it, a status line with an optional typing
 * animation beside it. Every status change goes through setOnlineStatus. Until 1300 ms after
 * construction it only records the requested state. After that it turns each StatusState into text
 * and passes it to setStatus, which dims the text, swaps it and brightens it again. lastStatus
 * keeps the text that PREV restores after typing or a network wait ends. While the toolbar is
 * attached, connection events from NotificationCenter either restore the status or schedule a
 * 7-second check that shows the waiting-network text.
 */
package com.zalrebex.zangi.screens

import android.content.Context
import android.graphics.Typeface
import android.support.v4.content.ContextCompat
import android.support.v7.widget.Toolbar
import android.view.Gravity
import android.view.View
import android.view.animation.AccelerateInterpolator
import android.view.animation.AlphaAnimation
import android.view.animation.Animation
import android.view.animation.DecelerateInterpolator
import android.widget.LinearLayout
import android.widget.RelativeLayout
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.model.sms.TypingObject
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.ChatNavigator.Navigator
import com.zalrebex.zangi.screens.sms.TypingAnimation
import com.zalrebex.zangi.utils.SimpleTextView
import java.lang.ref.WeakReference
import java.util.GregorianCalendar
import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.dimen
import org.jetbrains.anko.dip
import org.jetbrains.anko.horizontalPadding

/**
 * When isSystemMessage is true, no child views or animations are built and the delayed status
 * replay is never posted, so isSetStatus stays false and setOnlineStatus only records state.
 */
class ConversationToolBar(context: Context?, isSystemMessage: Boolean) : Toolbar(context), TypingAnimation.TypingDelegate {

    private var bottomLayout: LinearLayout? = null
    lateinit var statusTextView: SimpleTextView
    var titleView: SimpleTextView? = null

    val calendar = GregorianCalendar()
    private var fadeIn: AlphaAnimation? = null
    private var fadeOut: AlphaAnimation? = null
    var titleLayout: LinearLayout? = null

    /**
     * Text that PREV restores. The TYPING and WAITING_NETWORK branches never write it, so the
     * earlier presence text returns once typing stops or the network comes back.
     */
    private var lastStatus: CharSequence? = null
    /**
     * Target text of the fade. fadeIn's end listener reads it, so it must be assigned before
     * fadeIn starts.
     */
    var status: CharSequence? = null
        private set
        get
    /**
     * statusState and additional hold the last requested state and its argument while isSetStatus
     * is false, so init's delayed task can replay them.
     */
    private var statusState: StatusState
    private var typingAnimation: TypingAnimation?=null
    private var additional: Any = -1
    private var isSetStatus = false
    private var isNetwork = false
    /**
     * Guards against posting runnable a second time while a 7000 ms check is still pending.
     */
    private var isDuringDelay = false
    var isChangeWithAnimation: Boolean = true

    /**
     * Runs 7000 ms after a disconnect. If isNetwork is still false it shows WAITING_NETWORK,
     * otherwise it restores the previous status.
     */
    val runnable = Runnable {
        isDuringDelay = false
        Logger.log("WAITING_NETWORK ", "connectionStatusChanged -> finish async task")
        if(!isNetwork){
            Logger.log("WAITING_NETWORK ", "connectionStatusChanged -> async task isConnected = false")
            setOnlineStatus(StatusState.WAITING_NETWORK, -1)
            setContentInsetStartWithNavigation(0)
        }else{
            setOnlineStatus(StatusState.PREV, -1)
        }
    }

    var delegate: WeakReference<ToolBarDelegate>? = null

    /**
     * Creates the typing view on first access. This needs bottomLayout to exist, so it only works
     * after createTitleLayout has run.
     */
    val typingView: TypingAnimation
        get() {
            if (typingAnimation == null) {
                createTypingView()
            }
            return typingAnimation!!
        }

    init {
        statusState = StatusState.TAB_FOR_INFO
        if (!isSystemMessage) {
            val color = ContextCompat.getColor(context!!, R.color.app_main_color)
            backgroundColor = color
            createTitleLayout()
            // Status changes made before this point are only remembered; apply the last one now.
            MainApplication.mainHandler.postDelayed(object : Runnable {
                override fun run() {
                    isSetStatus = true
                    // PREV and TYPING are never recorded before this point, so the replay always
                    // uses a concrete state, by default TAB_FOR_INFO with -1.
                    setOnlineStatus(statusState, additional)
                }
            }, 1300)
            createAnimation()
        }
    }

    /**
     * Stops any fade in progress, restores lastStatus and drops a pending network check, so the
     * waiting-network text can no longer appear later.
     */
    fun cancelAnimation() {
        statusTextView.clearAnimation()
        setOnlineStatus(StatusState.PREV, -1)
        removeCallbacks(runnable)
        isDuringDelay = false
    }

    fun connectionStatusChanged(isConnected: Boolean){
        Logger.log("WAITING_NETWORK ","connectionStatusChanged ( isConnected: $isConnected )")
        // A pending runnable is not removed here. When it fires it sees isNetwork true and simply
        // restores PREV.
        if (isConnected) {
            isNetwork = true
            setOnlineStatus(StatusState.PREV, -1)
        } else {
            isNetwork = false
            Logger.log("WAITING_NETWORK ", "connectionStatusChanged -> start async task")
            // Show the waiting-network status only if the connection is still down after the delay.
            if (titleLayout?.visibility == View.VISIBLE && !isDuringDelay) {
                isDuringDelay = true
                postDelayed(runnable, 7000)
            }
        }
    }

    /**
     * Setting null shows an empty title rather than the previous text.
     */
    var conversationTitle: CharSequence?
        get() = titleView!!.text
        set(title) {
            titleView!!.text = title ?: ""
        }

    /**
     * fadeIn takes alpha from 1.0 down to 0.2 over 250 ms and holds there. fadeOut then takes it
     * from 0.2 back to 1.0 over 250 ms, so each change takes about 500 ms.
     */
    fun createAnimation() {
        fadeIn = AlphaAnimation(fadeAlphaFrom, fadeAlphaTo)
        fadeIn?.interpolator = DecelerateInterpolator()
        fadeIn?.duration = fadeDelay.toLong()
        fadeIn?.fillAfter = true

        fadeOut = AlphaAnimation(fadeAlphaTo, fadeAlphaFrom)
        fadeOut?.interpolator = AccelerateInterpolator()
        fadeOut?.duration = fadeDelay.toLong()

        fadeIn?.setAnimationListener(object : Animation.AnimationListener {
            override fun onAnimationStart(animation: Animation?) {

            }

            // status is read only when the dim finishes, so several changes within 250 ms display
            // only the latest text.
            override fun onAnimationEnd(animation: Animation?) {
                statusTextView.text = status
                statusTextView.clearAnimation()
                statusTextView.startAnimation(fadeOut)
            }

            override fun onAnimationRepeat(animation: Animation?) {

            }
        })
    }

    /**
     * bottomLayout has to exist before createStatusTextView adds the status view to it.
     */
    fun createBottomLayout() {
        bottomLayout = LinearLayout(context)
        bottomLayout!!.orientation = LinearLayout.HORIZONTAL
        createStatusTextView()
        titleLayout!!.addView(bottomLayout!!)
    }

    fun createStatusTextView() {
        statusTextView = SimpleTextView(context)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.topMargin = 5
        if (LayoutDirectionManager.isRtl()) {
            params.weight = 15f
        }
        statusTextView.layoutParams = params
        statusTextView.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        statusTextView.textSize = 13

        // The flag is consumed: it is reset to false, so only the next toolbar built starts with
        // the member count. For example, it shows "0 / 50 " followed by the members string.
        if (!AppConstants.showMembersStatus) {
            val status_for_info = context.getString(R.string.tab_for_info_contact)
            statusTextView.setText(status_for_info)
            // Seeding lastStatus gives PREV something to restore before any real status arrives.
            setStatus(status_for_info)
            lastStatus = status
        } else {
            AppConstants.showMembersStatus = false
            val member = resources.getString(R.string.members_lowercase_text)
            val countText = String.format("%s / %s", 0, "50 $member")
            statusTextView.setText(countText)
            setStatus(countText)
            lastStatus = status
        }


        bottomLayout!!.addView(statusTextView)
        setContentInsetStartWithNavigation(0)


        // When there is no current conversation, the status view keeps its current visibility.
        val conversation = Navigator.getCurrentConversation() ?: return
        if (conversation.isFromServer!!) {
            statusTextView.visibility = View.GONE
        }
    }

    /**
     * Stacks the title above the bottom row. Clicks go to the delegate through its weak reference
     * and are ignored if no delegate is set or it has been collected.
     */
    fun createTitleLayout() {
        titleLayout = LinearLayout(context)
        val params = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.MATCH_PARENT)
        titleLayout!!.layoutParams = params
        titleLayout!!.gravity = Gravity.CENTER_VERTICAL
        titleLayout!!.setOnClickListener {
            val d = delegate
            if (d != null) {
                val delegate = d.get()
                delegate?.onTitleClick()
            }
        }
        titleLayout!!.horizontalPadding = context.dimen(R.dimen.padding)
        titleLayout!!.orientation = LinearLayout.VERTICAL
        createTitleView()
        createBottomLayout()
        addView(titleLayout!!)
    }

    fun createTitleView() {
        val isRtl = LayoutDirectionManager.isRtl()
        titleView = SimpleTextView(context)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT)
        titleView!!.setTextColor(ContextCompat.getColor(context, R.color.color_white))
        titleView!!.layoutParams = params
        titleView!!.textSize = 17
        titleView!!.setText("  ")
        val typeface = Typeface.create("sans-serif-medium", Typeface.NORMAL)
        titleView!!.typeface = typeface
        setContentInsetStartWithNavigation(0)
        titleLayout!!.addView(titleView!!)

    }

    /**
     * The typing view is 35dp wide and hidden until typing starts. In RTL it is added after the
     * status, otherwise it is inserted at index 0 before it.
     */
    fun createTypingView() {
        val isRtl = LayoutDirectionManager.isRtl()
        typingAnimation = TypingAnimation(context)
        val width = context.dip(35)
        val params = LinearLayout.LayoutParams(width, LinearLayout.LayoutParams.WRAP_CONTENT)
        params.gravity = Gravity.CENTER_VERTICAL
        if (isRtl) {
            params.weight = 1f
        }
        typingAnimation!!.horizontalPadding = context.dimen(R.dimen.conversation_seek_bar_padding_size)
        typingAnimation!!.adjustViewBounds = true
        typingAnimation!!.layoutParams = params
        typingAnimation!!.clearAnimation()
        typingAnimation!!.setAnimation("typing.json")
        typingAnimation!!.delegate = WeakReference<TypingAnimation.TypingDelegate>(this)
        typingAnimation!!.visibility = View.GONE

        if (isRtl) {
            bottomLayout!!.addView(typingAnimation)
        } else {
            bottomLayout!!.addView(typingAnimation, 0)
        }
    }

    /**
     * A value of 1 starts typing and any other value stops it. The stop happens only if the view
     * already exists, so it is never created just to be stopped. In groups the status shows the
     * typing users instead of the generic text.
     */
    fun onTypingAction(isTyping: Int, typingUserJid: TypingObject? = null) {
        when (isTyping) {
            1 -> {
                typingView.typingEvent(TypingAnimation.TypingState.START, typingUserJid)
                val status = if (typingUserJid == null || !typingUserJid.isGroup) {
                    context.resources.getString(R.string.subtitle_typing)
                } else {
                    typingView.getTypingUsers()
                }
                setStatus(status)
            }
            else -> if (typingAnimation != null) {
                typingView.typingEvent(TypingAnimation.TypingState.STOP, typingUserJid)
            }
        }
    }

    /**
     * Every branch except TYPING first stops the typing animation, so entering any other state
     * clears the typing indicator.
     */
    fun setOnlineStatus(state: StatusState, _additional: Any, typingUserJid: TypingObject? = null) {
        if (!isSetStatus) {
            if (state != StatusState.PREV && state != StatusState.TYPING) {
                statusState = state
                additional = _additional
            }
            return
        }
        when (state) {
            StatusState.ONLINE -> {
                onTypingAction(0, typingUserJid)
                setStatus(context.getString(R.string.online))
                lastStatus = context.getString(R.string.online)
            }
            StatusState.LAST_VISIT -> {
                onTypingAction(0, typingUserJid)
                val status = (_additional as String)
                setStatus(status)
                lastStatus = status
            }
            StatusState.TAB_FOR_INFO -> {
                onTypingAction(0, typingUserJid)
                setStatus(context.getString(R.string.tab_for_info_contact))
                lastStatus = context.getString(R.string.tab_for_info_contact)
            }
            StatusState.GROUP -> {
                onTypingAction(0, typingUserJid)
                setStatus(_additional as String)
                // For groups, _additional must be a String, and it also becomes the text that PREV
                // restores.
                lastStatus = _additional
            }
            StatusState.SYSTEM_MESSAGE -> {

                onTypingAction(0, typingUserJid)
                setStatus("")
                lastStatus = ""
            }
            StatusState.TYPING -> {
                // statusState is set before setStatus runs, so the typing text replaces the status
                // immediately with no fade and without changing status.
                statusState = state
                onTypingAction(1, typingUserJid)
            }
            StatusState.PREV -> {
                onTypingAction(0, typingUserJid)
                // PREV restores lastStatus without changing it, so PREV can be applied repeatedly.
                setStatus(lastStatus ?: "")
            }
            StatusState.PERSONAL -> {
                onTypingAction(0, typingUserJid)
                setStatus(context.getString(R.string.view_shared_media))
                lastStatus = context.getString(R.string.view_shared_media)

            }
            StatusState.WAITING_NETWORK ->{
                onTypingAction(0, typingUserJid)
                // lastStatus is left alone, so once the connection returns, PREV shows the earlier
                // presence text again.
                setStatus(resources.getString(R.string.waiting_network))
            }
        }
        statusState = state

        // Visibility is recomputed on every call. The status shows only when a current
        // conversation exists and it is not from the server.
        val conversation = Navigator.getCurrentConversation()
        if (conversation != null && !conversation.isFromServer!!) {
            statusTextView.visibility = View.VISIBLE
        } else {
            statusTextView.visibility = View.GONE
        }
    }

    /**
     * Does nothing when the text already matches. In the TYPING state it swaps the text directly.
     * Otherwise it stores status and fades, unless isChangeWithAnimation is false.
     */
    fun setStatus(st: CharSequence?) {
        if(statusTextView.text!=st) {
            if(statusState==StatusState.TYPING){
                statusTextView.clearAnimation()
                statusTextView.setText(st)
            }else {
                status = st
                if (isChangeWithAnimation) {
                    statusTextView.clearAnimation()
                    statusTextView.startAnimation(fadeIn)
                } else {
                    statusTextView.setText(st)
                }
            }
        }
    }

    interface ToolBarDelegate {
        fun onTitleClick()
    }

    override fun startAnimatingTyping() {

    }

    override fun stopAnimatingTyping() {
        // When typing ends, this restores the status that was showing before it.
        setOnlineStatus(StatusState.PREV, -1)
    }

    override fun typingCountChanged() {
        // Refreshes the list of typing users when the count changes.
        setStatus(typingView.getTypingUsers())
    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The observer exists only between attach and detach, so connection events reach the
        // toolbar only while it is in a window.
        NotificationCenter.addObserver(this, NotificationCenter.EventType.CONNECTION_STATUS_CHANGED,{obj->
            connectionStatusChanged(obj as Boolean)
        })
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        NotificationCenter.removeObserver(this)
    }

    /**
     * PREV is not shown as its own text. It means restore lastStatus.
     */
    enum class StatusState {
        ONLINE,
        TAB_FOR_INFO,
        LAST_VISIT,
        GROUP,
        SYSTEM_MESSAGE,
        TYPING,
        PREV,
        PERSONAL,
        WAITING_NETWORK
    }

    companion object {
        /**
         * The fade lasts 250 ms in each direction, between full opacity and an alpha of 0.2.
         */
        private const val fadeDelay = 250
        private const val fadeAlphaFrom = 1.0f
        private const val fadeAlphaTo = 0.2f
    }
}
