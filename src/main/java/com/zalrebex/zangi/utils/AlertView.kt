/*
 * Builds the content view for several small settings and chat dialogs and reports the user's
 * choice back through an AlertListener. The constructor first fills the row labels for the given
 * AlertType. The init block then picks one builder, which stores the resulting view in container
 * for the host to place in its dialog. Most variants report a tap as a label string. The
 * contact-choice list reports a row index. The cache variant keeps a set of checked media labels
 * and rewrites the positive button's caption with their total size, so updatePositiveButton must
 * be called before checkbox taps are tracked.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Typeface
import android.os.Build
import android.support.v4.content.ContextCompat
import android.support.v7.widget.AppCompatCheckBox
import android.text.TextUtils
import android.view.ContextThemeWrapper
import android.view.Gravity
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.core.model.sms.ChatMember
import com.zalrebex.zangi.core.model.sms.LiveDuration
import com.zalrebex.zangi.core.model.sms.MemberRole
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.screens.BaseScreenFragment as BaseScreen
import com.zalrebex.zangi.screens.ChatNavigator
import com.zalrebex.zangi.screens.setMarginEndCompat

import org.jetbrains.anko.AnkoException
import org.jetbrains.anko.backgroundResource
import org.jetbrains.anko.dip
import org.jetbrains.anko.imageResource
import org.jetbrains.anko.imageView
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.relativeLayout
import org.jetbrains.anko.textColor
import org.jetbrains.anko.textView
import org.jetbrains.anko.verticalLayout
import org.jetbrains.anko.wrapContent

/**
 * One instance serves one dialog; everything shown is fixed at construction, and only the cache
 * variant's selection changes afterwards.
 */
class AlertView(_context: Context, _data: Any, _delegate: AlertListener, _alertEnum: AlertType) {
    /**
     * For the cache variant this must be a ConversationSize, because both the size texts and
     * selectedSize read it by type check.
     */
    private var data: Any? = _data
    private val context: Context = _context
    private val alertType: AlertType = _alertEnum
    /**
     * This runs during property initialization, and some branches of createItems read
     * this.context, so context must stay declared above this line.
     */
    private var items: List<String>? = createItems(_context, _alertEnum)
    val delegate: AlertListener? = _delegate

    /**
     * These hold the views of the row currently being built in buildCacheList; createSizeRowText
     * anchors its label to their ids, so they must be created first.
     */
    private lateinit var checkBoxView: AppCompatCheckBox
    private lateinit var cacheSizeView: TextView
    private lateinit var relativeLayout: RelativeLayout
    /**
     * Holds the finished dialog body; each builder replaces it, and it stays null for a type that
     * has no builder branch.
     */
    var container: LinearLayout? = null
        private set
    private var sizeTexts: List<String>? = null
    /**
     * Holds the labels of the checked media types; it is filled only by buildCacheUsageView and is
     * null for every other type.
     */
    var selectedItems: ArrayList<String>? = null
        private set
    /**
     * Each value selects both the row labels in createItems and the view builder in init.
     */
    enum class AlertType {
        DATA_STORAGE_TIME,
        CACHE_USAGE_MEDIA_TYPE,
        DELETE_USER_HISTORE,
        DELETE_MESSAGE,
        SAME_CONTACT,
        NOTIFICATION_PREVIEW
    }

    /**
     * All methods have empty default bodies, so a listener overrides only the callback its dialog
     * type actually uses.
     */
    interface AlertListener {
        fun onItemSelected(position: Int) {}

        fun onItemSelected(_itemStr: String) {}

        fun onListSelected(_strList: MutableList<String>) {}
    }

    /**
     * Reassigned to each text view as it is created, so after building it refers to the last row.
     */
    lateinit var textView: TextView
    private var positiveButton: Button? = null

    // Sum of the sizes of the media types that are currently checked
    val selectedSize: Long
        get() {
            var size: Long = 0
            if (data is ConversationSize) {
                val cs = data as ConversationSize

                val i = cs.imagesSize
                val v = cs.videosSize
                val f = cs.filesSize
                val vo = cs.voiceSize

                // The checked labels are matched against the localized resource strings, so the
                // labels in selectedItems must come from the same strings; e.g. with photos at 2
                // MB and files at 1 MB checked, the loop returns 3 MB.
                for (str in selectedItems!!) {
                    if (str == context.getString(R.string.photos)) {
                        size += i
                    } else if (str == context.getString(R.string.videos)) {
                        size += v
                    } else if (str == context.getString(R.string.files)) {
                        size += f
                    } else if (str == context.getString(R.string.voice)) {
                        size += vo
                    }
                }

            }
            return size
        }

    /**
     * The order is photos, videos, voice, files, matching the order createItems uses for this
     * type, because createCacheSizeText looks sizes up by row index. If data is not a
     * ConversationSize, the list stays empty.
     */
    private fun buildCacheSizes(): List<String> {
        val result = ArrayList<String>()
        if (data is ConversationSize) {
            val cs = data as ConversationSize

            val i = cs.imagesSize
            val v = cs.videosSize
            val f = cs.filesSize
            val vo = cs.voiceSize

            result.add(0, PhoneUtils.formatFileSize(i))
            result.add(1, PhoneUtils.formatFileSize(v))
            result.add(2, PhoneUtils.formatFileSize(vo))
            result.add(3, PhoneUtils.formatFileSize(f))
        }

        return result
    }

    /**
     * Runs after all property initializers above, so items is already filled when the chosen
     * builder reads it.
     */
    init {
        when (alertType) {
            AlertType.DATA_STORAGE_TIME -> buildDataStorageView(_context)
            AlertType.CACHE_USAGE_MEDIA_TYPE -> {
                this.sizeTexts = buildCacheSizes()
                buildCacheUsageView(_context)
            }
            AlertType.DELETE_USER_HISTORE -> buildDeleteHistoryView(context)
            AlertType.DELETE_MESSAGE -> buildSettingsView(context)
            AlertType.SAME_CONTACT -> buildTextList(context)
            AlertType.NOTIFICATION_PREVIEW -> buildPreviewList(context)
            else -> {
            }
        }
    }

    /**
     * Adds each label at an explicit index, which sets the row order the builders display and the
     * index-based callbacks report.
     */
    private fun createItems(context: Context, type: AlertType): ArrayList<String> {
        val items = ArrayList<String>()
        when (type) {
            AlertType.DATA_STORAGE_TIME -> {
                items.add(0, context.getString(R.string.three_days))
                items.add(1, context.getString(R.string.one_week))
                items.add(2, context.getString(R.string.one_month))
                items.add(3, context.getString(R.string.forever))
            }
            AlertType.CACHE_USAGE_MEDIA_TYPE -> {
                items.add(0, context.getString(R.string.photos))
                items.add(1, context.getString(R.string.videos))
                items.add(2, context.getString(R.string.voice))
                items.add(3, context.getString(R.string.files))
            }
            AlertType.DELETE_USER_HISTORE -> {
                // Labels are upper-cased here, so the delegate receives the upper-cased text when
                // a row is tapped.
                items.add(0, this.context.getString(R.string.keep_history).toUpperCase())
                items.add(1, this.context.getString(R.string.delete_history).toUpperCase())
                items.add(2, this.context.getString(R.string.cancel).toUpperCase())
            }
            AlertType.DELETE_MESSAGE -> {
                items.add(0, this.context.getString(R.string.delete_for_me))
                // In a group only the owner may delete a message for everyone
                var actualMemberAdmin = true
                // With no current conversation or no group, the flag stays true; a null member
                // list also yields true through the elvis fallback, so the second option is
                // offered.
                if (ChatNavigator.getCurrentConversation()?.zangiGroup != null) {
                    val g = ChatNavigator.getCurrentConversation()?.zangiGroup
                    actualMemberAdmin = g?.actualMembers?.contains(ChatMember(ChatMessageUtils.getIdentityUsername(), MemberRole.OWNER)) ?: true
                }
                if (actualMemberAdmin) {
                    items.add(1, this.context.getString(R.string.delete_message_everywhere))
                }
            }

            AlertType.NOTIFICATION_PREVIEW -> {
                // The first row names the current stored default, read with true as the fallback;
                // the On and Off rows follow at indices 1 and 2.
                val on = BaseScreen.getStorageService().getBoolean("com.atomcall.atom.SHOW_PREVIEW", true)
                if (on) {
                    items.add(0, this.context.getString(R.string.show_preview_default_on))
                }  else {
                    items.add(0, this.context.getString(R.string.show_preview_default_off))
                }
                items.add(1, this.context.getString(R.string.on))
                items.add(2, this.context.getString(R.string.off))
            }
            AlertType.SAME_CONTACT -> {
                // Row 0 adds to the existing contact of that name and row 1 creates a new one; the
                // delegate gets the row index.
                items.add(0, context.getString(R.string.add_to_existing_contact))
                items.add(1, context.getString(R.string.create_new_contact))
            }
            else -> {
            }
        }
        return items
    }

    /**
     * Lists the keep-media durations and puts a check image on the row that matches the stored
     * setting. Tapping a row sends its label to the delegate and then calls
     * DialogUtils.dismissDialog.
     */
    fun buildDataStorageView(context: Context) {
        container = context.verticalLayout {
            backgroundResource = R.drawable.list_item_or_button_click_riple_hover
            lparams(width = matchParent, height = wrapContent)

            // The value read here is compared with each KeepMediaEnums value to pick the matching
            // label; if nothing is stored, FOREVER is used.
            val value = ZangiEngine.getInstance().configurationService.getLong("LIVE_DURATION_SETTINGS", LiveDuration.KeepMediaEnums.FOREVER.value)
            var currentDurationStr = ""

            when {
                value == LiveDuration.KeepMediaEnums.THREE_DAY.value -> currentDurationStr = resources.getString(R.string.three_days)
                value == LiveDuration.KeepMediaEnums.ONE_WEEK.value -> currentDurationStr = resources.getString(R.string.one_week)
                value == LiveDuration.KeepMediaEnums.ONE_MONTH.value -> currentDurationStr = resources.getString(R.string.one_month)
                value == LiveDuration.KeepMediaEnums.FOREVER.value -> currentDurationStr = resources.getString(R.string.forever)
            }

            for (strName in items!!) {
                relativeLayout {
                    textView = textView {
                        gravity = Gravity.CENTER_VERTICAL
                        maxLines = 1
                        textSize = 18f
                        textColor = resources.getColor(R.color.color_black)
                        text = strName
                        typeface = Typeface.SANS_SERIF
                        setOnClickListener {
                            delegate!!.onItemSelected(text.toString())
                            DialogUtils.dismissDialog()
                        }
                    }.lparams(width = matchParent, height = dip(50)) {
                        // marginStart and the START/END rules need API 17, so older devices fall
                        // back to the left/right equivalents; the same split recurs in the other
                        // builders.
                        if (Build.VERSION.SDK_INT >= 17) {
                            marginStart = dip(30)
                        } else {
                            leftMargin = dip(30)
                        }
                        if (Build.VERSION.SDK_INT >= 17) {
                            addRule(RelativeLayout.ALIGN_PARENT_START)
                        } else {
                            addRule(RelativeLayout.ALIGN_PARENT_LEFT)
                        }
                    }

                    // The match is by label text, so the check appears only when the stored value
                    // maps to one of the four listed durations.
                    if (currentDurationStr == strName) {
                        imageView {
                            imageResource = R.drawable.ic_roaming_set
                            scaleType = ImageView.ScaleType.CENTER_INSIDE
                        }.lparams(width = dip(50), height = dip(50)) {
                            setMarginEndCompat(dip(20))

                            if (Build.VERSION.SDK_INT >= 17) {
                                addRule(RelativeLayout.ALIGN_PARENT_END)
                            } else {
                                addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                            }

                        }
                    }
                }
            }
        }
    }

    /**
     * Every media type starts checked, matching the checkboxes created with isChecked = true, so
     * the initial total covers all four sizes.
     */
    fun buildCacheUsageView(context: Context) {
        selectedItems = ArrayList()
        selectedItems?.add(context.resources.getString(R.string.photos))
        selectedItems?.add(context.resources.getString(R.string.videos))
        selectedItems?.add(context.resources.getString(R.string.voice))
        selectedItems?.add(context.resources.getString(R.string.files))
        buildCacheList()
    }

    fun setNegativeButton(negativeButton: Button) {

    }

    /**
     * Keeps the button so checkbox taps can update it. For the cache variant it sets the caption
     * to the upper-cased clear-cache text followed by the formatted selectedSize in parentheses;
     * other types leave the button as it is.
     */
    fun updatePositiveButton(button: Button) {
        positiveButton = button

        if (positiveButton != null) {
            when (alertType) {
                AlertType.CACHE_USAGE_MEDIA_TYPE -> {
                    val buttonText = PhoneUtils.formatFileSize(selectedSize)
                    positiveButton!!.text = context.getString(R.string.clear_cache).toUpperCase() + " (" + buttonText + ")"
                }
                else -> {
                }
            }
        }
    }

    /**
     * Creates one tappable preview row that sends its own label string to the delegate. It does
     * not close the dialog.
     */
    private fun createDataStorageText(text: String): TextView {
        textView = TextView(context).apply {
            id = R.id.dialog_data_storage_text_id
            layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent).apply {
                gravity = Gravity.CENTER_VERTICAL
            }
            // The padding is left, top, right, bottom from dimension resources, with 0 used if the
            // application resources are null.
            setPadding(MainApplication.getContext().resources?.getDimensionPixelOffset(R.dimen.alert_dialog_padding) ?: 0, MainApplication.getContext().resources?.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin) ?: 0, MainApplication.getContext().resources?.getDimensionPixelOffset(R.dimen.settings_pages_right_margin_for_text) ?: 0, MainApplication.getContext().resources?.getDimensionPixelOffset(R.dimen.settings_pages_row_top_margin) ?: 0)

            // Inside apply, text resolves to the String parameter, not the view's property, so the
            // delegate gets the original label.
            setOnClickListener {
                delegate?.onItemSelected(text)
            }
            isClickable = true
            setBackgroundResource(R.drawable.list_item_or_button_click_riple_hover)
            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
            textSize = 16f
            textColor = ContextCompat.getColor(MainApplication.getContext(), R.color.def_text_color)
            setText(text)
            typeface = Typeface.SANS_SERIF
        }
        return textView
    }

    /**
     * Builds a plain vertical LinearLayout with one createDataStorageText row per label.
     */
    private fun buildPreviewList(context: Context) {
        container = LinearLayout(context)
        container?.orientation = LinearLayout.VERTICAL
        container?.layoutParams = LinearLayout.LayoutParams(matchParent, wrapContent)
        container?.backgroundResource = R.drawable.list_item_or_button_click_riple_hover

        for (strName in items!!) {
            container?.addView(createDataStorageText(strName))
        }
    }

    /**
     * The label is placed between the row's checkbox and its size text, so both must already exist
     * with ids set. A missing id throws AnkoException instead of producing a row with broken
     * rules.
     */
    private fun createSizeRowText(text: String): TextView {
        textView = TextView(context).apply {
            id = R.id.dialog_data_storage_text_id

            layoutParams = RelativeLayout.LayoutParams(wrapContent, dpToPx(50)).apply {
                if (Build.VERSION.SDK_INT >= 17) {
                    marginStart = dpToPx(12)
                } else {
                    leftMargin = dpToPx(12)
                }
                val checkBoxId = checkBoxView.id
                if (checkBoxId == View.NO_ID) {
                    throw AnkoException("Id is not set for $checkBoxView")
                }
                if (Build.VERSION.SDK_INT >= 17) {
                    addRule(RelativeLayout.END_OF, checkBoxId)
                } else {
                    addRule(RelativeLayout.RIGHT_OF, checkBoxId)
                }
                val cacheSizeId = cacheSizeView.id
                if (cacheSizeId == View.NO_ID) {
                    throw AnkoException("Id is not set for $cacheSizeView")
                }
                if (Build.VERSION.SDK_INT >= 17) {
                    addRule(RelativeLayout.START_OF, cacheSizeId)
                } else {
                    addRule(RelativeLayout.LEFT_OF, cacheSizeId)
                }
            }

            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
            textSize = 15f
            ellipsize = TextUtils.TruncateAt.END
            textColor = context.resources.getColor(R.color.primary_text_color_in_settings_page)
            setText(text)
            typeface = Typeface.SANS_SERIF
        }
        return textView
    }

    /**
     * Each row is its own RelativeLayout, so the checkbox, size and label ids repeat across rows
     * but resolve only within their own row.
     */
    fun buildCacheList() {
        container = LinearLayout(context)
        container!!.orientation = LinearLayout.VERTICAL
        container!!.backgroundResource = R.drawable.list_item_or_button_click_riple_hover
        container!!.layoutParams = LinearLayout.LayoutParams(wrapContent, dpToPx(50))

        for ((index, strName) in items!!.withIndex()) {
            relativeLayout = RelativeLayout(context)

            relativeLayout.layoutParams = RelativeLayout.LayoutParams(matchParent, wrapContent)

            // The order matters, because createSizeRowText reads checkBoxView and cacheSizeView,
            // which the two previous calls have just set.
            relativeLayout.addView(createCheckBox(strName))
            relativeLayout.addView(createCacheSizeText(index))
            relativeLayout.addView(createSizeRowText(strName))

            container!!.addView(relativeLayout)
        }
    }

    /**
     * Lists the three upper-cased history options, aligned to the end; a tap sends the label to
     * the delegate and leaves any closing to it.
     */
    fun buildDeleteHistoryView(context: Context) {
        container = context.verticalLayout {
            backgroundResource = R.drawable.list_item_or_button_click_riple_hover
            lparams(width = matchParent, height = wrapContent)
            for (strName in items!!) {
                textView {
                    text = strName
                    textColor = context.resources.getColor(R.color.app_main_color)
                    gravity = Gravity.CENTER or Gravity.END
                    typeface = Typeface.DEFAULT_BOLD
                    setOnClickListener { delegate?.onItemSelected(text.toString()) }
                }.lparams(width = matchParent, height = dip(60)) {
                    setMarginEndCompat(dip(25))
                }
            }
        }
    }

    /**
     * The checkbox is themed through ContextThemeWrapper with CheckBoxStyle on the application
     * context, not the dialog context.
     */
    private fun createCheckBox(text: String): AppCompatCheckBox {
        checkBoxView = AppCompatCheckBox(ContextThemeWrapper(MainApplication.getContext(), R.style.CheckBoxStyle))

        checkBoxView.apply {
            id = R.id.dialog_check_box

            layoutParams = RelativeLayout.LayoutParams(wrapContent, dpToPx(50)).apply {
                if (Build.VERSION.SDK_INT >= 17) {
                    marginStart = dpToPx(18)
                } else {
                    leftMargin = dpToPx(18)
                }
            }

            isChecked = true
            // A tap toggles this label in selectedItems and refreshes the button's caption; while
            // no positive button is set, the tap changes only the box's look and not the
            // selection.
            setOnClickListener {
                if (positiveButton != null) {
                    // Here text is the label parameter, so membership is tracked by the same
                    // strings that selectedSize compares against.
                    if (selectedItems!!.contains(text)) {
                        selectedItems!!.remove(text)
                    } else {
                        selectedItems!!.add(text)
                    }
                    val buttonText = PhoneUtils.formatFileSize(selectedSize)
                    positiveButton!!.text = this@AlertView.context.getString(R.string.clear_cache).toUpperCase() + " (" + buttonText + ")"
                }
            }
        }

        return checkBoxView
    }

    /**
     * Used for the delete-message choices; a tap sends the label, so the delegate must compare
     * against the same resource strings.
     */
    fun buildSettingsView(context: Context) {
        container = context.verticalLayout {
            backgroundResource = R.drawable.list_item_or_button_click_riple_hover
            lparams(width = matchParent, height = wrapContent)
            for (strName in items!!) {
                textView = textView {
                    gravity = Gravity.CENTER_VERTICAL
                    maxLines = 1
                    textSize = 16f
                    textColor = resources.getColor(R.color.primary_text_color_in_settings_page)
                    text = strName
                    typeface = Typeface.SANS_SERIF
                    setOnClickListener { delegate?.onItemSelected(text.toString()) }
                }.lparams(width = matchParent, height = dip(50)) {
                    if (Build.VERSION.SDK_INT >= 17) {
                        marginStart = dip(25)
                    } else {
                        leftMargin = dip(25)
                    }
                }
            }
        }
    }

    /**
     * Shows the formatted size for one media row, aligned to the row's end.
     */
    private fun createCacheSizeText(index: Int): TextView {
        cacheSizeView = TextView(context)

        cacheSizeView.apply {
            id = R.id.dialog_data_storage_chashe_size_id

            layoutParams = RelativeLayout.LayoutParams(wrapContent, dpToPx(50)).apply {
                setMarginEndCompat(dpToPx(21))
                if (Build.VERSION.SDK_INT >= 17) {
                    addRule(RelativeLayout.ALIGN_PARENT_END)
                } else {
                    addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
                }
            }

            gravity = Gravity.CENTER_VERTICAL
            maxLines = 1
            textSize = 14f
            textColor = context.resources.getColor(R.color.additional_text_color_in_settings_page)
            // Index-based lookup relies on sizeTexts having been set by init before
            // buildCacheUsageView. A list that is shorter than items, such as when data is not a
            // ConversationSize, throws IndexOutOfBoundsException.
            text = sizeTexts!![index]
            typeface = Typeface.SANS_SERIF
        }
        return cacheSizeView
    }

    /**
     * Used for the same-contact choice, and the only builder that reports a row index instead of a
     * label.
     */
    fun buildTextList(context: Context) {
        container = context.verticalLayout {
            backgroundResource = R.drawable.list_item_or_button_click_riple_hover
            lparams(width = matchParent, height = wrapContent)
            for ((index, strName) in items!!.withIndex()) {
                textView = textView {
                    gravity = Gravity.CENTER_VERTICAL
                    maxLines = 1
                    textSize = 16f
                    textColor = resources.getColor(R.color.primary_text_color_in_settings_page)
                    text = strName
                    typeface = Typeface.SANS_SERIF
                    setOnClickListener {
                        // index is captured per iteration by withIndex, so each row reports its
                        // own position, e.g. 1 for the create-new-contact row.
                        delegate?.onItemSelected(index)
                    }
                }.lparams(width = wrapContent, height = dip(50)) {
                    if (Build.VERSION.SDK_INT >= 17) {
                        marginStart = dip(25)
                    } else {
                        leftMargin = dip(25)
                    }
                }
            }
        }
    }
}
