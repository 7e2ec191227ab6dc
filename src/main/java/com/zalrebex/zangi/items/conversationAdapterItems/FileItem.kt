/*
 * Shows a file attachment inside a conversation bubble, with a file-name label, a size label and,
 * for audio, a seek bar, drawn next to the status, reload, cancel, progress and play icons
 * inherited from BaseMediaView. updateItem binds one ZangiMessage: it sets the date, uses the
 * message status and transfer id to choose between the reload, progress and canceled states, picks
 * audio playback controls or a file-type icon, fills in the size and name, and then rewires every
 * click listener. onMeasure and onLayout place all children by hand inside a fixed 250 x 63 dp
 * box. The name label and the seek bar share one row, and whether this message is the one playing
 * decides which of them is visible. The reload and cancel buttons share one click timestamp to
 * throttle repeated taps.
 */
package com.zalrebex.zangi.items.conversationAdapterItems

import android.os.SystemClock
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.View
import android.widget.SeekBar
import android.widget.TextView
import android.content.Context
import android.support.v4.content.ContextCompat
import com.atomcall.atom.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.core.enums.FileExtensionType
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.services.impl.CoreServiceImpl
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.MediaUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.utils.ConversationMessageHelper
import com.zalrebex.zangi.utils.ViewUtils
import com.zalrebex.zangi.utils.ScreenUtils
import com.zalrebex.zangi.media.impl.MediaPlaybackState
import org.jetbrains.anko.textAppearance
import java.io.File
import java.io.IOException

/**
 * Children are created in code rather than inflated, and their sizes and positions come only from
 * onMeasure and onLayout below.
 */
class FileItem: BaseMediaView {

    /**
     * Holds the message text, or the file name when that text is empty. It takes the same row as
     * the seek bar, and updateItem and the play handler make only one of the two visible at a
     * time.
     */
    var docFileName: TextView? = null
    /**
     * Filled by setFileSize. For UNKNOWN types the formatted size is prefixed with the upper-cased
     * extension.
     */
    var fileSize: TextView? = null
    /**
     * Stays null until the seekBar getter first runs. Code that must not create the bar reads this
     * field, and code that needs a bar goes through seekBar.
     */
    private var mSeekBar: SeekBar? = null

    /**
     * Resolved once at construction and falls back to 0 when resources are unavailable.
     */
    private val iconsLeftPadding: Int = context.resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_left_padding)?:0
    private val iconsTopPadding: Int = context.resources?.getDimensionPixelOffset(R.dimen.voice_file_contact_icon_top_padding)?:0
    /**
     * Horizontal gaps on both sides of the name/seek bar row, shared by the name, the seek bar and
     * the size label.
     */
    private val fileNamesAndSeekBarLeftPadding: Int = dpToPx(10)
    private val fileNamesAndSeekBarRightPadding: Int = dpToPx(10)
    private val fileSizeTopPadding: Int = dpToPx(1)
    /**
     * Elapsed-realtime of the last accepted reload or cancel tap. Both buttons share it, so a tap
     * on one blocks the other for 400 ms, and the starting 0 lets the first tap through.
     */
    private var mLastClickTime: Long? = 0

    /**
     * With inEditMod false, fixes the item at 250 x 63 dp and builds the name and size labels; the
     * seek bar is not built here. With inEditMod true nothing is created.
     */
    constructor(context: Context, inEditMod: Boolean): super(context) {
        if (!inEditMod) {
            baseItemHeight = dpToPx(63)
            baseItemWidth = dpToPx(250)
            createView()
        }
    }

    /**
     * The label starts GONE, and updateItem makes it visible unless this message is the one
     * playing.
     */
    private fun createDocFileName() {
        docFileName = TextView(context)
        docFileName?.id = R.id.file_doc_file_name
        docFileName?.textAppearance = R.style.MediumStyleWithoutParams
        docFileName?.isSingleLine = true
        docFileName?.gravity = Gravity.CENTER_VERTICAL
        docFileName?.ellipsize = TextUtils.TruncateAt.END
        docFileName?.setTextColor(ContextCompat.getColor(context, R.color.color_black_text_color))
        // COMPLEX_UNIT_PX is used because getDimensionPixelOffset already returns pixels; the
        // one-argument setTextSize would read the value as sp and scale it a second time.
        docFileName?.setTextSize(TypedValue.COMPLEX_UNIT_PX, (context?.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_text_size)?:0).toFloat())
        docFileName?.visibility = View.GONE
        addView(docFileName)
    }

    private fun createFileSize() {
        fileSize = TextView(context)
        fileSize?.id = R.id.file_audio_file_name
        fileSize?.isSingleLine = true
        fileSize?.gravity = Gravity.CENTER_VERTICAL
        fileSize?.ellipsize = TextUtils.TruncateAt.END
        fileSize?.setTextColor(ContextCompat.getColor(context, R.color.conversation_messages_incoming_date_color))
        fileSize?.setTextSize(TypedValue.COMPLEX_UNIT_PX, (context?.resources?.getDimensionPixelOffset(R.dimen.conversation_file_size)?:0).toFloat())
        addView(fileSize)
    }

    /**
     * Progress runs from 0 to 100, which is also the value passed to seekTo. Zero padding and zero
     * thumb offset keep the track inside the exact bounds onLayout gives it.
     */
    private fun createSeekBar() {
        mSeekBar = SeekBar(context)
        mSeekBar?.id = R.id.file_seek_bar
        mSeekBar?.setPadding(0,0,0,0)
        mSeekBar?.max = 100
        mSeekBar?.progress = 0
        mSeekBar?.progressDrawable = ContextCompat.getDrawable(context, R.drawable.seek_progressbar)
        mSeekBar?.thumb = ContextCompat.getDrawable(context, R.drawable.seek_bar_tumb)
        mSeekBar?.thumbOffset = 0
        addView(mSeekBar)
    }

    /**
     * Creates the bar on first access. The listener set in makeClickListeners goes through
     * mSeekBar, so it is attached only to a bar that already exists when makeClickListeners runs.
     */
    private val seekBar: SeekBar
        get() {
            if (mSeekBar == null) {
                createSeekBar()
            }
            return mSeekBar!!
        }

    private fun createView() {
        createDocFileName()
        createFileSize()
    }
    /**
     * All icon views get the same exact square of iconsWidthHeight, and only visible children are
     * measured. Whatever specs the parent passes, the view reports baseItemWidth x baseItemHeight.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {

        if (mImageStatus != null && mImageStatus!!.visibility == View.VISIBLE) {
            mImageStatus?.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }

        if (mReloadMediaButton != null && mReloadMediaButton!!.visibility == View.VISIBLE) {
            reloadMediaButton.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }

        if (mCancelMediaButton != null && mCancelMediaButton!!.visibility == View.VISIBLE) {
            cancelMediaButton.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }

        if (mMediaProgressBar != null && mMediaProgressBar!!.visibility == View.VISIBLE) {
            mediaProgressBar.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }

        if (mPlayMediaButton != null && mPlayMediaButton!!.visibility == View.VISIBLE) {
            playMediaButton.measure(MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY), MeasureSpec.makeMeasureSpec(iconsWidthHeight, MeasureSpec.EXACTLY))
        }

        if (mSeekBar != null && mSeekBar!!.visibility == View.VISIBLE) {
            // The parent's specs are passed straight through because the seek bar's real bounds
            // are set in onLayout.
            measureChild(seekBar, widthMeasureSpec, heightMeasureSpec)
        }

        if (docFileName != null) {
            // The name fills whatever width the icon and the two gaps leave. For example, at 3x
            // density baseItemWidth is 750 px; with a 120 px icon, 30 px left padding and 2 x 30
            // px gaps, the name is 750 - 120 - 30 - 60 = 540 px wide.
            val docFileNameWidth = MeasureSpec.makeMeasureSpec(baseItemWidth - iconsWidthHeight - iconsLeftPadding - (fileNamesAndSeekBarLeftPadding + fileNamesAndSeekBarRightPadding), MeasureSpec.EXACTLY)
            docFileName?.measure(docFileNameWidth, MeasureSpec.makeMeasureSpec(getTextHeight(docFileName!!.text.toString(), docFileName!!.paint), MeasureSpec.EXACTLY))
        }

        if (fileSize != null) {
            // The size label is measured to exactly its text width and height, so its bounds
            // depend on the text set beforehand in setFileSize.
            val fileSizeWidth = MeasureSpec.makeMeasureSpec(getTextWidth(fileSize!!.text.toString(), fileSize!!.paint), MeasureSpec.EXACTLY)
            fileSize?.measure(fileSizeWidth, MeasureSpec.makeMeasureSpec(getTextHeight(fileSize!!.text.toString(), fileSize!!.paint), MeasureSpec.EXACTLY))
        }

        // The loading indicator exists only for outgoing messages, so it is measured only for
        // them.
        if (!message!!.isIncoming) {
            if (mLoadingView != null && mLoadingView!!.visibility == View.VISIBLE) {
                mLoadingView?.measure(loadingViewMeasureSpec(), loadingViewMeasureSpec())
            }
        }

        // The date gets AT_MOST its text width plus the gap left for the status drawable; that gap
        // is 0 for incoming messages.
        messageDate.measure(MeasureSpec.makeMeasureSpec(messageDate.textWidthPaint + timeRightDrawableLeftPadding, MeasureSpec.AT_MOST), MeasureSpec.makeMeasureSpec(messageDate.textHeightPaint, MeasureSpec.EXACTLY))
        setMeasuredDimension(baseItemWidth, baseItemHeight)
    }

    /**
     * The reload, cancel, progress and play icons all share one square at the icon padding, and
     * their visibility decides which one is seen.
     */
    override fun onLayout(changed: Boolean, l: Int, t: Int, r: Int, b: Int) {
        val mIconsTtoPadding = iconsTopPadding + 0
        val mIconsLeftPadding = iconsLeftPadding
        val mIconsRightPadding = iconsWidthHeight + mIconsLeftPadding
        var mIconsBottomPadding = mIconsTtoPadding + iconsWidthHeight

        // The status image is laid out only when cancel, play and reload are all absent or hidden;
        // otherwise it keeps whatever bounds it had before.
        if (mCancelMediaButton == null || mCancelMediaButton?.visibility != View.VISIBLE) {
            if (mPlayMediaButton == null || mPlayMediaButton?.visibility != View.VISIBLE) {
                if (mReloadMediaButton == null || mReloadMediaButton?.visibility != View.VISIBLE) {
                    mImageStatus?.layout(mIconsLeftPadding, mIconsTtoPadding, mIconsRightPadding, mIconsBottomPadding)
                }
            }
        }

        mReloadMediaButton?.layout(mIconsLeftPadding, mIconsTtoPadding, mIconsRightPadding, mIconsBottomPadding)
        mCancelMediaButton?.layout(mIconsLeftPadding, mIconsTtoPadding, mIconsRightPadding, mIconsBottomPadding)
        mMediaProgressBar?.layout(mIconsLeftPadding, mIconsTtoPadding, mIconsRightPadding, mIconsBottomPadding)
        mPlayMediaButton?.layout(mIconsLeftPadding, mIconsTtoPadding, mIconsRightPadding, mIconsBottomPadding)

        if (mSeekBar != null && mSeekBar!!.visibility == visibility) {
            // The seek bar spans from 10 dp right of the icon to 10 dp before the right edge and
            // has the same vertical extent as the icon.
            val seekBarLeftPadding = mIconsRightPadding + fileNamesAndSeekBarLeftPadding
            val seekBarRightPadding = baseItemWidth - fileNamesAndSeekBarRightPadding
            mSeekBar?.layout(seekBarLeftPadding, mIconsTtoPadding, seekBarRightPadding, mIconsBottomPadding)
        } else {
            // Without the seek bar, the name starts level with the icon top and is its measured
            // height plus 4 dp tall.
            val docFileNameLeftPadding = mIconsRightPadding + fileNamesAndSeekBarLeftPadding
            val docFileNameTopPadding = mIconsTtoPadding + 0
            val docFileNameRightPadding = baseItemWidth - fileNamesAndSeekBarRightPadding
            val docFileNameBottomPadding = docFileNameTopPadding + (docFileName?.measuredHeight ?: 0) + dpToPx(4)

            // the file size is placed below the file name instead of below the icons
            mIconsBottomPadding = docFileNameBottomPadding
            docFileName?.layout(docFileNameLeftPadding, docFileNameTopPadding, docFileNameRightPadding, docFileNameBottomPadding)
        }

        val fileSizeLeftPadding = mIconsRightPadding + fileNamesAndSeekBarLeftPadding
        // The size label sits 1 dp below mIconsBottomPadding. In the seek-bar branch that is the
        // icon bottom; otherwise it is the name bottom.
        val fileSizeTtoPadding = mIconsBottomPadding + fileSizeTopPadding
        val fileSizeRightPadding = baseItemWidth - fileNamesAndSeekBarRightPadding
        // The bottom edge is fixed at the icon's bottom edge.
        val fileSizeBottomPadding = iconsWidthHeight + iconsTopPadding + 0

        fileSize?.layout(fileSizeLeftPadding, fileSizeTtoPadding, fileSizeRightPadding, fileSizeBottomPadding)

        // The date is anchored to the bottom-right corner of the view's actual height, inset by
        // timeRightPadding and timeBottomPadding, which updateItem sets from the message
        // direction.
        messageDate.layout(baseItemWidth - messageDate.measuredWidth - timeRightPadding, height - messageDate.measuredHeight - timeBottomPadding, baseItemWidth - timeRightPadding, height - timeBottomPadding)

        if (!message!!.isIncoming) {
            if ((mLoadingView != null) && (mLoadingView?.visibility == VISIBLE)) {
                // The loading view is a square as tall as the date, placed at the same right and
                // bottom edges and shrunk by loadingViewInset on every side.
                loadingView.layout(baseItemWidth - timeRightPadding - messageDate.measuredHeight + loadingViewInset(),
                        height - timeBottomPadding - messageDate.measuredHeight + loadingViewInset(),
                        baseItemWidth - timeRightPadding - loadingViewInset(),
                        height - timeBottomPadding - loadingViewInset())
            }
        }
    }

    /**
     * Called on every updateItem, so each call replaces the listeners from the previous binding.
     * While the list is in selected mode, taps go to itemsOnClickFunctionality instead of the file
     * action, and long clicks return true to consume the event.
     */
    private fun makeClickListeners(position: Int, baseView: ConversationItemView, message: ZangiMessage) {
        setOnClickListener { delegate?.bubbleClick(position, baseView, message) }
        setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }

        mImageStatus?.setOnClickListener {
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
                return@setOnClickListener
            }
            // The status icon opens message.filePath, while the name label below opens the copy in
            // callFilesDir.
            MediaUtils.openFile(message.filePath, message.zangiFileInfo?.fileType, mActivity)
        }

        mImageStatus?.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }

        mReloadMediaButton?.setOnClickListener {
            // ignore taps repeated within 400 ms
            if (SystemClock.elapsedRealtime() - mLastClickTime!! < 400) {
                return@setOnClickListener
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
                return@setOnClickListener
            }
            // Incoming messages are downloaded and outgoing ones uploaded. Both helpers do nothing
            // unless the status is -5 or lower.
            if (message.isIncoming) {
                downloadFileMessage(message)
            } else {
                uploadFileMessage(message)
            }
        }

        docFileName?.setOnClickListener {
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
                return@setOnClickListener
            }
            // The path is built from callFilesDir and fullFileName, and zangiFileInfo must be
            // non-null here.
            MediaUtils.openFile(CoreServiceImpl.callFilesDir + message.zangiFileInfo!!.fullFileName, message.zangiFileInfo?.fileType, mActivity)
        }

        docFileName?.setOnLongClickListener {
            delegate?.itemsOnLongClickFunctionality(position, baseView)
            true
        }

        mSeekBar?.setOnSeekBarChangeListener(object : SeekBar.OnSeekBarChangeListener {
            override fun onProgressChanged(seekBar: SeekBar, progress: Int, fromUser: Boolean) {}
            // Dragging switches the button to the play icon. Releasing seeks the player to the
            // chosen 0–100 progress for this message.
            override fun onStartTrackingTouch(seekBar: SeekBar) {
                playMediaButton.setImageResource(R.drawable.music_play)
            }

            override fun onStopTrackingTouch(seekBar: SeekBar) {
                getMediaPlayer().seekTo(message.filePath, message.msgId, seekBar, seekBar.progress)
            }
        })

        mPlayMediaButton?.setOnClickListener {
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
                return@setOnClickListener
            }
            try {
                // The callFilesDir copy is tried first, then message.filePath, and the tap does
                // nothing if neither exists. For example, fileName "song" and fileType "mp3" give
                // callFilesDir + "song.mp3".
                var path: String = CoreServiceImpl.callFilesDir + message.zangiFileInfo!!.fileName + "." + message.zangiFileInfo?.fileType
                if (!File(path).exists()) {
                    path = message.filePath
                    if (path.isEmpty()) return@setOnClickListener
                    if (!File(path).exists()) return@setOnClickListener
                }

                // The icon and the name/seek bar row switch to the opposite of the current playing
                // state, and play is then called with the same arguments in both cases.
                val isPlaying = getMediaPlayer().isPlaying()
                if (isPlaying) {
                    playMediaButton.setImageResource(R.drawable.music_play)
                    docFileName?.visibility = View.VISIBLE
                    mSeekBar?.visibility = View.GONE
                } else {
                    playMediaButton.setImageResource(R.drawable.music_pause)
                    docFileName?.visibility = View.GONE
                    mSeekBar?.visibility = View.VISIBLE
                }

                // The seekBar getter creates the bar here if it does not exist yet, so the player
                // always gets a non-null bar.
                getMediaPlayer().play(path, message.msgId, seekBar)
            } catch (e: IOException) {
                Logger.error("dddddddddd", "" + e.toString())
                playMediaButton.setImageResource(R.drawable.music_play)
                docFileName?.visibility = View.VISIBLE
                mSeekBar?.visibility = View.GONE
            }
        }

        mCancelMediaButton?.setOnClickListener {
            if (SystemClock.elapsedRealtime() - mLastClickTime!! < 400) {
                return@setOnClickListener
            }
            mLastClickTime = SystemClock.elapsedRealtime()
            if (baseView.isInSelectedMode) {
                delegate?.itemsOnClickFunctionality(position, baseView)
                return@setOnClickListener
            }
            // Only when the messaging service accepts the reset is the status set to -5 and
            // stored. updateItem later treats that status as canceled and shows the reload button.
            if (ZangiEngine.getInstance().getMessagingService().resetFileTransferId(message)) {
                message.setStatus(-5)
                ZangiEngine.getInstance().getStorageService().updateMessage(message)
                showMediaCanceled(message, this@FileItem)
            }
        }
    }

    /**
     * message and lastMessage are assigned first because onMeasure and onLayout dereference
     * message. Listeners are wired last, after every child's visibility is settled.
     */
    fun updateItem(message: ZangiMessage, position: Int, conversationAdapterHelper: ConversationMessageHelper, lastMessage: Boolean, baseView: ConversationItemView, searchText: String?) {
        this.message = message
        this.lastMessage = lastMessage

        messageDate.setText(getDate(message))

        conversationAdapterHelper.applyItemAlpha(message, baseView)

        // Status and play icons are hidden first, and the later branches make visible only those
        // that apply.
        mImageStatus?.visibility = View.GONE
        mPlayMediaButton?.visibility = View.GONE
        mImageStatus?.visibility = View.GONE

        // A status of -5 or lower shows the reload button, creating it through its getter.
        // Otherwise the name/seek bar row follows whether this message is the player's current one
        // and is IN_PLAY.
        if (message.msgStatus <= -5) {
            reloadMediaButton.visibility = View.VISIBLE
        } else {
            mReloadMediaButton?.visibility = View.GONE

            if (getMediaPlayer().getCurrentMessageId() == message.msgId && getMediaPlayer().getPlayState() == MediaPlaybackState.MediaPlayState.IN_PLAY) {
                playMediaButton.setImageResource(R.drawable.music_pause)
                docFileName?.visibility = View.GONE
                seekBar.visibility = View.VISIBLE
            } else {
                playMediaButton.setImageResource(R.drawable.music_play)
                docFileName?.visibility = View.VISIBLE
                mSeekBar?.visibility = View.GONE
            }
        }

        // Transfer progress is shown only when there is a positive transfer id, the status is -3
        // or -2 and signalling is connected; a new callback is then registered with the messaging
        // service. In every other case the callback is cleared.
        if (message.fileTransferId > 0 && (message.msgStatus == -3 || message.msgStatus == -2) && ZangiEngine.getInstance().getSignallingService().isConnected()) {
            showMediaProgress(message, this)
            awsEventCallback = createAwsEventCallback(message, this, messageId)
            ZangiEngine.getInstance().getMessagingService().addFileTransferListener(message, awsEventCallback)
        } else {
            awsEventCallback = null
            if (message.msgStatus <= -5) {
                showMediaCanceled(message, this)
            } else {
                hideMediaProgress(message, this)
            }
        }

        // Incoming messages get no drawable gap and a download icon on the reload button. Outgoing
        // messages get the status-drawable gap and an upload icon.
        if (message.isIncoming) {
            timeRightDrawableLeftPadding = 0
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_incoming_messages_date_right_end_padding)?:0
            mReloadMediaButton?.background = ContextCompat.getDrawable(context, R.drawable.download_music)
        } else {
            timeRightDrawableLeftPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_messages_date_right_drawable_left_padding)?:0
            timeRightPadding = context.resources?.getDimensionPixelOffset(R.dimen.conversation_outgoing_messages_date_right_end_padding)?:0
            mReloadMediaButton?.background = ContextCompat.getDrawable(context, R.drawable.upload_music)
        }

        setMessageStatus()

        mCancelMediaButton?.background = ContextCompat.getDrawable(context, R.drawable.cancel_music)

        // A null type takes the same path as the non-audio types: setFileIcon receives null and
        // the play button is hidden.
        val fileType: FileExtensionType? = MediaUtils.getFileExtensionType(message.zangiFileInfo?.fileType)

        if (fileType != null) {
            when (fileType) {
                FileExtensionType.AUDIO -> {
                    // -1 means the player has no saved position for this message, and the bar's
                    // progress is then left unchanged.
                    val progress = getMediaPlayer().getPlaybackPosition(message.msgId)
                    if (progress != -1) {
                        mSeekBar?.progress = progress
                    }

                    playMediaButton.visibility = View.VISIBLE
                    mImageStatus?.visibility = View.GONE
                }
                else -> {
                    ViewUtils.setFileIcon(MainApplication.getMainContext(), imageStatus, fileType)
                    mPlayMediaButton?.visibility = View.GONE
                }
            }
        } else {
            ViewUtils.setFileIcon(MainApplication.getMainContext(), imageStatus, fileType)
            mPlayMediaButton?.visibility = View.GONE
        }

        // Applies the row rule once more after the type branch. The name shows unless the status
        // is above -5 and this message is the one playing, which matches the check made earlier.
        if (!(message.msgStatus > -5 && getMediaPlayer().getCurrentMessageId() == message.msgId && getMediaPlayer().getPlayState() == MediaPlaybackState.MediaPlayState.IN_PLAY)) {
            docFileName?.visibility = View.VISIBLE
            mSeekBar?.visibility = View.GONE
        }

        setFileSize(fileType, message)

        makeClickListeners(position, baseView, message)

        // Falls back to the file name when the message text is empty. A null result is shown as an
        // empty string, and the same text is then highlighted for searchText.
        var msg = message.msg

        if (TextUtils.isEmpty(msg) && message.zangiFileInfo != null) {
            msg = message.zangiFileInfo!!.fileName
        }

        docFileName?.text = if (msg == null) "" else msg

        ScreenUtils.highlightText(docFileName, msg, searchText, TextView.BufferType.SPANNABLE)
    }

    /**
     * For UNKNOWN types, a null extension leaves size empty, an empty extension gives only the
     * size, and "zip" gives "ZIP, " followed by the formatted size. Every other type gets only the
     * size. The label is written only when a string was built.
     */
    private fun setFileSize(fileType: FileExtensionType?, message: ZangiMessage) {
        var size = ""
        if (fileType == FileExtensionType.UNKNOWN) {
            if (message.zangiFileInfo?.fileType != null) {
                size = if (message.zangiFileInfo!!.fileType!!.isEmpty()) {
                    MediaUtils.formatFileSize(message.zangiFileInfo!!.fileSize!!, false)
                } else {
                    message.zangiFileInfo!!.fileType!!.toUpperCase() +", "+ MediaUtils.formatFileSize(message.zangiFileInfo!!.fileSize!!, false)
                }
            }
        } else {
            size = MediaUtils.formatFileSize(message.zangiFileInfo!!.fileSize!!, false)
        }

        if (size != "") {
            fileSize?.text = size
        }
    }

    /**
     * Acts only on messages with status -5 or lower. It sends the message again through the
     * messaging service when signalling is connected, and shows a not-connected toast otherwise.
     */
    private fun downloadFileMessage(message: ZangiMessage) {
        if (message.msgStatus > -5) {
            return
        }
        if (ZangiEngine.getInstance().getSignallingService().isConnected()) {
            ZangiEngine.getInstance().getMessagingService().sendMessage(message)
        } else {
            BaseScreenFragment.showToastById(MainApplication.getMainContext(), R.string.not_connected_system_error)
        }
    }

    /**
     * Same guard and connection check as downloadFileMessage, but it calls uploadMessage.
     */
    private fun uploadFileMessage(message: ZangiMessage) {
        if (message.msgStatus > -5) {
            return
        }
        if (ZangiEngine.getInstance().getSignallingService().isConnected()) {
            ZangiEngine.getInstance().getMessagingService().uploadMessage(message)
        } else {
            BaseScreenFragment.showToastById(MainApplication.getMainContext(), R.string.not_connected_system_error)
        }
    }
}
