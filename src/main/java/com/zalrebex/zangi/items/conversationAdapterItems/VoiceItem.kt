/*
 * Draws one voice-message bubble in a conversation list: a play/pause button, a waveform, a
 * duration label, the date, and upload/download controls. The constructor with itemVoiceView false
 * sets the fixed size and adds the child views. updateItem then binds a ZangiMessage: it sets
 * paddings and icons, prepares the waveform, picks the visible buttons from msgStatus, hooks
 * file-transfer progress and installs the click handlers. onMeasure and onLayout place every child
 * by hand at pixel offsets, and both dereference message and audioWaveView with !!, so they need a
 * prior updateItem on a view built with itemVoiceView false. Icon state is kept in step with the
 * player from getMediaPlayer() and with a NotificationCenter observer that lives from attach to
 * detach.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.annotation.SuppressLint
import android.content.Context
import android.support.v4.content.ContextCompat
import android.util.TypedValue
import android.view.View
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl
import com.zalrebex.zangi.core.utils.media.MediaRequestManager
import com.zalrebex.zangi.core.utils.NotificationCenter
import com.zalrebex.zangi.core.signal.AvSession
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.ChatNavigator
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveView
import com.zalrebex.zangi.screens.widget.AudioWaveView.AudioWaveProgressListener
import com.zalrebex.zangi.utils.ConversationMessageHelper
import com.zalrebex.zangi.utils.ViewUtils
import com.zalrebex.zangi.utils.ScreenUtils
import com.zalrebex.zangi.media.impl.MediaPlaybackState
import java.io.File
import java.io.IOException
import org.jetbrains.anko.imageResource

/**
 * With itemVoiceView true, init sets no size or background and adds no children, so the rest of
 * this class expects the false path to have run.
 */
class VoiceItem(context: Context, itemVoiceView: Boolean) : BaseMediaView(context) {
    private val audioWaveHeight: Int

    private val iconsLeftPadding: Int
    private val iconsTopPadding: Int

    private val audioWaveLeftPadding: Int
    private val audioWaveRightPadding: Int

    private var audioWaveView: AudioWaveView? = null
    private var tvMessageDuration: TextView? = null
    /**
     * Cleared only by the first play tap; updateItem never resets it, so a reused view keeps the
     * value from earlier bindings.
     */
    private var isFirst: Boolean = false

    init {
        audioWaveHeight = dpToPx(24)
        iconsLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_left_padding) ?: 0
        iconsTopPadding = context.resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_top_padding) ?: 0
        audioWaveLeftPadding = dpToPx(10)
        audioWaveRightPadding = dpToPx(10)
        isFirst = true
        if (!itemVoiceView) {
            // The bubble is a fixed 63dp high and as wide as the bubble-container dimension;
            // onMeasure reports exactly these sizes whatever the parent asks for.
            baseItemHeight = dpToPx(63)
            baseItemWidth = context.resources?.getDimensionPixelOffset(R.dimen.conversation_bubble_container_size) ?: 0
            voiceIconsBackground = R.drawable.circle_voice_icons_bg
            isVoiceItem = true
            // The duration label is added before the waveform, so the waveform comes later in
            // child order and is drawn on top where they overlap.
            createView()
        }
    }

    @SuppressLint("ResourceType")
    private fun createAudioWaveView() {
        audioWaveView = AudioWaveView(context)
        audioWaveView?.id = R.id.voice_audio_wave_view
        audioWaveView?.setExpansionAnimated(false)
        audioWaveView?.setChunkSpacing(dpToPx(1))
        audioWaveView?.setChunkWidth(dpToPx(2))
        audioWaveView?.setMinChunkHeight(dpToPx(2))
        addView(audioWaveView)
    }

    @SuppressLint("ResourceType")
    private fun createTvMessageDuration() {
        tvMessageDuration = TextView(context)
        tvMessageDuration?.id = R.id.voice_tv_message
        tvMessageDuration?.setTextColor(ContextCompat.getColor(context,R.color.voice_time_color))
        tvMessageDuration?.setTextSize(TypedValue.COMPLEX_UNIT_PX,context?.resources?.getDimensionPixelOffset(R.dimen.conversation_date_text_size)?.toFloat() ?: 0.0f)
        addView(tvMessageDuration)
    }

    private fun createView() {
        createTvMessageDuration()
        createAudioWaveView()
    }

    private fun initAudioWaveView() {
        // These settings are applied again on every bind, using ScreenUtils.dpToPx rather than the
        // dpToPx used at creation.
        audioWaveView!!.setExpansionAnimated(false)
        audioWaveView!!.setChunkWidth(ScreenUtils.dpToPx(2))

        // Raw waveform data is passed on only when the message carries byteData.
        if(message!!.byteData != null) {
            audioWaveView!!.setRawData(message!!.byteData!!)
        }

        audioWaveView!!.setOnProgressListener(object : AudioWaveProgressListener {
            override fun onProgress(progress: Float) {
                // On each progress tick the button icon follows the player: pause while it is
                // playing, play otherwise.
                if (getMediaPlayer().isPlaying) {
                    playMediaButton.setImageResource(R.drawable.ic_voice_pause)
                } else {
                    playMediaButton.setImageResource(R.drawable.ic_voice_play)
                }
            }

            override fun onFinish(progress: Float) {
                // Playback is requested again for the message's filePath, not the callFilesDir
                // .m4a path that the play button uses for incoming messages, with the waveform's
                // progress truncated to Int as the fourth argument.
                getMediaPlayer().play(message!!.filePath, message!!.msgId, audioWaveView, audioWaveView!!.progress.toInt())
            }

            override fun onSeek(progress: Float, fromUser: Boolean) {}
        })
        // Progress starts at zero on each bind. If the player's current message is this one, both
        // the waveform and the duration label are handed to the player again, so a reused row can
        // show the message that is already playing.
        audioWaveView!!.setProgress(0.0F)
        val msgId = getMediaPlayer().getCurrentMessageId()
        val messageId = message!!.msgId!!
        if (msgId != null && msgId == messageId) {
            getMediaPlayer().attachView(audioWaveView)
            getMediaPlayer().attachView(tvMessageDuration, false)
        }

    }

    /**
     * Runs on every updateItem and replaces the previous listeners, so each closure captures the
     * position, item view and message of the latest binding.
     */
    private fun makeClickListeners(messagePosition: Int, itemView: ConversationItemView, msg: ZangiMessage) {
        setOnClickListener {
            if (delegate != null) {
                delegate?.bubbleClick(messagePosition, itemView, msg)
            }
        }
        // Returning true consumes the long press, so no click fires after it.
        setOnLongClickListener {
            if (delegate != null) {
                delegate?.itemsOnLongClickFunctionality(messagePosition, itemView)
            }
            true
        }
        // The waveform gets the same long-press handler as the row itself.
        audioWaveView?.setOnLongClickListener {
            if (delegate != null) {
                delegate?.itemsOnLongClickFunctionality(messagePosition, itemView)
            }
            true
        }
        // In selection mode a tap on play selects the item instead of playing it. Outside
        // selection mode nothing happens unless ChatNavigator allows voice playback.
        playMediaButton.setOnClickListener {
            if (itemView.isInSelectedMode) {
                if (delegate != null) {
                    delegate?.itemsOnClickFunctionality(messagePosition, itemView)
                }
            } else if(ChatNavigator.isVoicePlaybackAllowed()) {
                try {
                    // The first tap always shows the pause icon. After that, the icon is chosen
                    // from the player's state as it is before play() runs: a tap on the message
                    // that is playing pauses it.
                    if (isFirst) {
                        isFirst = false
                        playMediaButton.setImageResource(R.drawable.ic_voice_pause)
                    } else if (getMediaPlayer().isPlaying && getMediaPlayer().getCurrentMessageId() == msg.msgId) {
                        playMediaButton.setImageResource(R.drawable.ic_voice_play)
                    } else {
                        playMediaButton.setImageResource(R.drawable.ic_voice_pause)
                    }
                    getMediaPlayer().attachView(tvMessageDuration, false)
                    if (msg.isIncoming) {
                        // For incoming voice the file path is callFilesDir + msgId + ".m4a" with
                        // no separator added; for example, msgId "42" gives callFilesDir followed
                        // by "42.m4a".
                        val file1 = File(CoreServiceImpl.callFilesDir + msg.msgId + ".m4a")
                        getMediaPlayer().play(file1.absolutePath, msg.msgId, audioWaveView)
                    } else {
                        getMediaPlayer().play(msg.filePath, msg.msgId, audioWaveView)
                    }
                    // This is reached only when play did not throw, so a failed start leaves the
                    // player's current message unchanged.
                    getMediaPlayer().setCurrentMessage(msg.msgId)
                } catch (e: IOException) {
                    // Failures are logged, and the icon is set back to the play state.
                    e.printStackTrace()
                    playMediaButton.setImageResource(R.drawable.ic_voice_play)
                }
            }
        }
        // Reload downloads an incoming message and uploads an outgoing one again.
        mReloadMediaButton?.setOnClickListener {
            if (itemView.isInSelectedMode) {
                if (delegate != null) {
                    delegate?.itemsOnClickFunctionality(messagePosition, itemView)
                }
            } else if (msg.isIncoming) {
                downloadMessage(msg)
            } else {
                uploadMessage(msg)
            }
        }
        mCancelMediaButton?.setOnClickListener {
            if (itemView.isInSelectedMode) {
                if (delegate != null) {
                    delegate?.itemsOnClickFunctionality(messagePosition, itemView)
                }
            } else {
                // The active request is cleared first. The message is marked -5 and stored only
                // when resetFileTransferId reports success, and -5 is a value updateItem checks
                // when it shows the reload button and the canceled state.
                MediaRequestManager.getInstance().setActiveRequest(null)
                if (ZangiEngine.getInstance().getMessagingService().resetFileTransferId(msg)) {
                    msg.setStatus(-5)
                    ZangiEngine.getInstance().getStorageService().updateMessage(msg)
                    showMediaCanceled(msg, this@VoiceItem)
                }
            }
        }

    }

    override fun onAttachedToWindow() {
        super.onAttachedToWindow()
        // The event payload is compared with the message bound when the event arrives, so only the
        // row showing that msgId goes back to the play icon.
        NotificationCenter.addObserver(this, NotificationCenter.EventType.UPDATE_VOICE_ITEM_ICON) { any ->
            if(any is String && any == message?.msgId) {
                playMediaButton.setImageResource(R.drawable.ic_voice_play)
            }
        }
    }

    override fun onDetachedFromWindow() {
        super.onDetachedFromWindow()
        // Removes every registration this view holds, so no callbacks reach a detached row.
        NotificationCenter.removeObserver(this)
    }

    /**
     * The reload, cancel, progress and play controls all share one square at the top left and are
     * laid out only while visible. For example, a padding of 12 with iconsWidthHeight 40 spans
     * pixels 12 to 52 on both axes.
     */
    override fun onLayout(changed: Boolean, left: Int, top: Int, right: Int, bottom: Int) {
        val start = iconsLeftPadding
        val top1 = iconsTopPadding
        val end = iconsLeftPadding + iconsWidthHeight
        val bottom1 = iconsTopPadding + iconsWidthHeight

        //Reload Button Layout
        if (mReloadMediaButton != null && mReloadMediaButton!!.visibility == View.VISIBLE) {
            reloadMediaButton.layout(start, top1, end, bottom1)
        }
        //Cancel Button Layout
        if (mCancelMediaButton != null && mCancelMediaButton!!.visibility == View.VISIBLE) {
            cancelMediaButton.layout(start, top1, end, bottom1)
        }
        //ProgressBar Layout
        if (mMediaProgressBar != null && mMediaProgressBar!!.visibility == View.VISIBLE) {
            mediaProgressBar.layout(start, top1, end, bottom1)
        }

        //Play Button Layout
        if (mPlayMediaButton != null && mPlayMediaButton!!.visibility == View.VISIBLE) {
            playMediaButton.layout(start, top1, end, bottom1)
        }

        //Audio wave view Layout
        val start1 = iconsLeftPadding + iconsWidthHeight + audioWaveLeftPadding
        val top2 = dpToPx(19)
        val end1 = baseItemWidth - audioWaveRightPadding
        val bottom2 = top2 + audioWaveHeight
        audioWaveView!!.layout(start1, top2, end1, bottom2)


        //Voice message Duration Text Layout
        val start2 = iconsLeftPadding + iconsWidthHeight + audioWaveLeftPadding
        // The duration label sits on the same row as the date but 1dp higher, and its top uses the
        // date's measured height, not its own.
        val top3 = height - messageDate!!.measuredHeight - timeBottomPadding - dpToPx(1)

        val end2 = start2 + tvMessageDuration!!.measuredWidth
        val bottom3 = height - timeBottomPadding - dpToPx(1)
        tvMessageDuration!!.layout(start2, top3, end2, bottom3)


        //Message Date Text Layout
        val start3 = baseItemWidth - messageDate!!.measuredWidth - timeRightPadding
        val top4 = height - messageDate!!.measuredHeight - timeBottomPadding
        val end3 = baseItemWidth - timeRightPadding
        val bottom4 = height - timeBottomPadding
        messageDate!!.layout(start3, top4, end3, bottom4)


        //LoadingView Layout
        if (message!!.isIncoming) {
            return
        }
        if (mLoadingView != null && mLoadingView!!.visibility == View.VISIBLE) {
            // The loading view is a square whose side is the date's measured height, placed at the
            // right end of the date row and shrunk by loadingViewInset on each side.
            val start5 = baseItemWidth - timeRightPadding - messageDate!!.measuredHeight + loadingViewInset()
            val top5 = height - timeBottomPadding - messageDate!!.measuredHeight + loadingViewInset()
            val end5 = baseItemWidth - timeRightPadding - loadingViewInset()
            val bottom5 = height - timeBottomPadding - loadingViewInset()
            loadingView.layout(start5, top5, end5, bottom5)
        }

    }

    /**
     * Every visible icon is measured to exactly iconsWidthHeight square, to match the shared
     * square in onLayout.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        //Reload Button Measure
        if (mReloadMediaButton != null && mReloadMediaButton!!.visibility == View.VISIBLE) {
            reloadMediaButton.measure(View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY))
        }
        //Cancel Button Measure
        if (mCancelMediaButton != null && mCancelMediaButton!!.visibility == View.VISIBLE) {
            cancelMediaButton.measure(View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY))
        }
        //ProgressBar Measure
        if (mMediaProgressBar != null && mMediaProgressBar!!.visibility == View.VISIBLE) {
            mediaProgressBar.measure(View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY))
        }
        //Play Button Measure
        if (mPlayMediaButton != null && mPlayMediaButton!!.visibility == View.VISIBLE) {
            playMediaButton.measure(View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(iconsWidthHeight, View.MeasureSpec.EXACTLY))
        }


        //Audio wave view Measure
        measureChild(audioWaveView!!, widthMeasureSpec, heightMeasureSpec)
        // This second measure overrides measureChild. A plain pixel count used as a spec has zero
        // mode bits, so it reads as UNSPECIFIED with size audioWaveHeight; the final bounds come
        // from onLayout anyway.
        audioWaveView?.measure(widthMeasureSpec, audioWaveHeight)

        //Message Duration Measure
        if (tvMessageDuration != null) {
            // The width is that of the sample text "00:02", not of the current text, so every
            // duration gets the same width; only the height follows the actual text.
            val widthMeasureSpec = View.MeasureSpec.makeMeasureSpec(getTextWidth("00:02", tvMessageDuration!!.paint), View.MeasureSpec.EXACTLY)
            val heightMeasureSpec = View.MeasureSpec.makeMeasureSpec(getTextHeight(tvMessageDuration!!.text.toString(), tvMessageDuration!!.paint), View.MeasureSpec.EXACTLY)
            tvMessageDuration!!.measure(widthMeasureSpec, heightMeasureSpec)
        }

        //LoadingView
        if (!message!!.isIncoming) {
            if (mLoadingView != null && mLoadingView!!.visibility == View.VISIBLE) {
                mLoadingView!!.measure(loadingViewMeasureSpec(), loadingViewMeasureSpec())
            }
        }
        // The date may be as wide as its text plus the right-drawable padding, which updateItem
        // sets to 0 for incoming messages.
        messageDate.measure(View.MeasureSpec.makeMeasureSpec(messageDate.getTextWidthPaint() + timeRightDrawableLeftPadding, View.MeasureSpec.AT_MOST), View.MeasureSpec.makeMeasureSpec(messageDate.getTextHeightPaint(), View.MeasureSpec.EXACTLY))
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    /**
     * The order matters: paddings are set before the date text, initAudioWaveView needs
     * this.message already set, and the listeners are installed last, once the button state is
     * final.
     */
    fun updateItem(message: ZangiMessage, messagePosition: Int, conversationAdapterHelper: ConversationMessageHelper, itemLastMesage: Boolean, baseView: ConversationItemView) {
        this.message = message
        this.lastMessage = itemLastMesage
        if (message.isIncoming) {
            timeRightDrawableLeftPadding = 0
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding) ?: 0
            reloadMediaButton.imageResource = R.drawable.ic_voice_download
        } else {
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding) ?: 0
            timeRightDrawableLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding) ?: 0
            reloadMediaButton.imageResource = R.drawable.ic_voice_upload
        }
        cancelMediaButton.imageResource = R.drawable.ic_voice_cancel

        //Message Date
        messageDate.text = getDate(message)

        //Conversation Item Alpha
        conversationAdapterHelper.applyItemAlpha(message, baseView)

        ViewUtils.setDurationText(message.msg, tvMessageDuration)

        //Audiowave
        initAudioWaveView()

        //Reload Media Button
        if (message.msgStatus <= -5) {
            reloadMediaButton.visibility = View.VISIBLE
        } else {
            if (mReloadMediaButton != null) {
                mReloadMediaButton!!.visibility = View.GONE
            }
        }
        //Play Media Button
        if (message.msgStatus != -5) {
            playMediaButton.visibility = View.VISIBLE
            if (getMediaPlayer().getCurrentMessageId() == message.msgId && getMediaPlayer().getPlayState() == MediaPlaybackState.MediaPlayState.IN_PLAY) {
                playMediaButton.setImageResource(R.drawable.ic_voice_pause)
            } else {
                playMediaButton.setImageResource(R.drawable.ic_voice_play)
            }
        }
        //UpLoading or Downloading Media Button
        if (message.fileTransferId > 0 && (message.msgStatus == -2 || message.msgStatus == -3 && ZangiEngine.getInstance().getConfigurationService().isTransferResumeEnabled())) {
            showMediaProgress(message, this@VoiceItem)
            awsEventCallback = createAwsEventCallback(message, this@VoiceItem, messageId)
            ZangiEngine.getInstance().getMessagingService().addFileTransferListener(message, awsEventCallback)
        } else {
            // With no tracked transfer the callback is cleared. Status at or below -5 then shows
            // the canceled state, and anything else hides progress.
            awsEventCallback = null
            if (message.msgStatus <= -5) {
                showMediaCanceled(message, this@VoiceItem)
            } else {
                hideMediaProgress(message, this@VoiceItem)
            }
        }

        // While an AV session is active, play is disabled and dimmed to 0.4 alpha. The else branch
        // restores it, because a reused view may still be dimmed from an earlier bind.
        if(AvSession.hasActiveSession()) {
            mPlayMediaButton?.isEnabled = false
            mPlayMediaButton?.alpha = 0.4f
        } else {
            playMediaButton.isEnabled = true
            playMediaButton.alpha = 1.0f
        }


        makeClickListeners(messagePosition, baseView, message)
        setMessageStatus()
    }
}
