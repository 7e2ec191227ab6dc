/*
 * Prepares chat message rows for display and keeps per-chat caches that rows reuse while
 * scrolling. processSmiles turns emoji text into Spanned text, stores it in smileTextCache by
 * msgId and, for plain text messages, records an estimated bubble width in messageWidthCache.
 * getSpannedText reads that cache back. applyBubbleLayout, the alpha methods and showContactName
 * adjust a row's views from the messages list, selectedMessageId and the contactNames cache.
 * Reverse geocoding and transfer id storage run on MainApplication.mainExecutor and post their
 * view changes back through mainHandler.
 */
package com.zalrebex.zangi.utils

import android.content.Context
import android.graphics.Typeface
import android.location.Address
import android.location.Geocoder
import android.os.AsyncTask
import android.os.Build
import android.text.Html
import android.text.SpannableString
import android.text.Spanned
import android.text.TextUtils
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.ConversationMessageAdapter.BaseMessageHolder
import com.zalrebex.zangi.core.call.StickerManager
import com.zalrebex.zangi.core.enums.MessageKind
import com.zalrebex.zangi.core.model.sms.SmileGetterItem
import com.zalrebex.zangi.core.model.sms.ZangiMessage
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.items.conversationAdapterItems.ConversationItemView
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ChatNavigator
import com.zalrebex.zangi.screens.ConversationScreen
import com.zalrebex.zangi.screens.setMarginEndCompat
import com.zalrebex.zangi.screens.utils.ContactAvatarLoader
import com.zalrebex.zangi.screens.utils.StickerCache
import java.io.IOException
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import java.util.regex.Pattern

class ConversationMessageHelper(private var context: Context?) {

	private val TAG = ConversationMessageHelper::class.java.simpleName
	private val messageTextSize: Int
	private val dateTextSize: Int
	private val outgoingDateLeftPadding: Int
	private val outgoingDateRightPadding: Int
	private val dateBoxWidth: Int
	/**
	 * Room every bubble reserves for its time stamp: the 50dp box plus both outgoing date
	 * paddings. It is added to each width estimate in measureWidth and measureMessageWidth.
	 */
	private val dateTotalWidth: Int
	/**
	 * Extra 12dp added to the reply text width and the sender name width of a quoted reply.
	 */
	private val replyExtraWidth: Int
	private val screenSize = ScreenUtils.getScreenSize(MainApplication.getMainContext())
	var listener: MessageActionListener? = null
	/**
	 * Limits come from the smaller screenSize entry, so they stay the same in either orientation.
	 * For a 1080 by 1920 screen: names 777px, bubbles 810px, step 50, media 604px, mediaStep 50,
	 * all by integer division.
	 */
	private var maxContactNameWidth = Math.min(screenSize[0], screenSize[1]) * 72 / 100
	private var maxBubbleWidth: Int = Math.min(screenSize[0], screenSize[1]) * 75 / 100
	private var step = maxBubbleWidth / 16
	private var maxMediaWidth = Math.min(screenSize[0], screenSize[1]) * 56 / 100
	private var mediaStep = maxMediaWidth / 12
	private val resources = MainApplication.getMainContext().resources
	var conversationScreen: ConversationScreen? = null
	private var itemType: MessageKind? = null
	/**
	 * -1 means nothing is selected. Any other id keeps that message at full alpha and dims every
	 * other row to 0.4.
	 */
	var selectedMessageId = -1L
	val smileTextCache = mutableMapOf<String, Spanned>()
	private val messageWidthCache = mutableMapOf<String, Float>()
	var messages: List<ZangiMessage>? = null
	/**
	 * Keyed by the number as normalized in setConversation. showContactName matches these keys by
	 * substring.
	 */
	private val contactNames = ConcurrentHashMap<String, ColoredContactName>()
	var textMeasureHelper: StickerCache = StickerCache(context)
	var imageHelper: StickerCache = StickerCache(context)
	var fileHelper: StickerCache = StickerCache(context)
	private var peerName: String? = null
	var gifAutoplay: Boolean? = null
	/**
	 * Matches a run of 9 to 20 digits, with or without a leading plus.
	 */
	var phonePattern = Pattern.compile("((\\+[0-9]{9,20}))|(([0-9]{9,20}))")
	/**
	 * Anchored to the whole string and case-insensitive, with a final label of 2 to 6 letters.
	 */
	var emailPattern = Pattern.compile("^[A-Z0-9._%+-]+@[A-Z0-9.-]+\\.[A-Z]{2,6}$", Pattern.CASE_INSENSITIVE)
	/**
	 * True only on API 17 and up with an RTL layout. It makes setMargins write start and end
	 * margins instead of left and right.
	 */
	private var useMarginStart = false

	init {
		messageTextSize = resources.getDimensionPixelSize(R.dimen.conversation_messages_text_size)
		dateTextSize = resources.getDimensionPixelSize(R.dimen.conversation_date_text_size)
		outgoingDateLeftPadding = resources.getDimensionPixelSize(R.dimen.conversation_outgoing_messages_date_left_start_padding)
		outgoingDateRightPadding = resources.getDimensionPixelSize(R.dimen.conversation_outgoing_messages_date_right_end__padding)
		dateBoxWidth = ScreenUtils.dpToPx(50)
		dateTotalWidth = dateBoxWidth + outgoingDateLeftPadding + outgoingDateRightPadding
		replyExtraWidth = ScreenUtils.dpToPx(2) + ScreenUtils.dpToPx(10)
		// Read once when the helper is built, with a default of true, so later changes to the
		// preference are not seen by this instance.
		gifAutoplay = MainApplication.getMainContext().getSharedPreferences("GIF_SHARED_PREFERENCES_KEY", 0)
			.getBoolean("GIF_SHARED_PREFERENCES_AUTOPLAY_KEY", true)
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
			useMarginStart = LayoutDirectionManager.isRtl()
		}
	}

	/**
	 * A cached display name together with the color it was cached with.
	 */
	class ColoredContactName(var color: Int, var name: String?)

	val stickerService: StickerManager
		get() = ZangiEngine.getInstance().stickerService

	/**
	 * Exact, case-sensitive match on "manufacturer model". When it matches, the pre-JellyBean
	 * margin branch in applyBubbleLayout is not taken.
	 */
	private val isHtcDesire310: Boolean
		get() {
			val brand = Build.MANUFACTURER
			val model = Build.MODEL
			return brand + " " + model == "htc HTC Desire 310 dual sim"
		}

	/**
	 * Returns the cache itself, so callers see later additions and clears.
	 */
	fun getMessageWidths(): Map<String, Float> {
		return messageWidthCache
	}

	fun getSpannedMap(): Map<String, Spanned> = smileTextCache

	/**
	 * How far the transfers of this chat's files got, in percent, by message id.
	 */
	private val progressMap = ConcurrentHashMap<String, Float>()

	fun getProgressMap(): Map<String, Float> = progressMap

	fun setProgress(msgId: String, progress: Float) {
		progressMap[msgId] = progress
	}

	private var conversationId: Long? = null

	/**
	 * The caches belong to one chat: opening another one starts them empty.
	 */
	fun setConversationId(id: Long) {
		// The first call, or a repeated call with the same id, keeps the caches. Only a switch to
		// a different chat clears them.
		if (conversationId != null && conversationId != id) {
			smileTextCache.clear()
			messageWidthCache.clear()
			contactNames.clear()
		}
		conversationId = id
	}

	/**
	 * Chooses the name shown over a quoted reply. It is the "you" string when the reply came from
	 * the current user. In a group it is the cached contact name for the extracted number.
	 * Otherwise it is peerName. If none of these applies, the raw from value is kept. It needs an
	 * open conversation, because getCurrentConversation is dereferenced with !!.
	 */
	private fun getSenderName(model: ZangiMessage): String? {
		val phoneNumber = PhoneUtils.extractNumber(model.replyMessage.from)
		var senderName = model.replyMessage.from
		if (PhoneUtils.getCurrentUserNumber() == senderName) {
			senderName = MainApplication.getMainContext().resources.getString(R.string.you)
		} else {
			val group = if (ChatNavigator.getCurrentConversation()!!.isGroup) true else false
			if (group) {
				if (contactNames.containsKey(phoneNumber)) {
					val phoneName = contactNames[phoneNumber]?.name
					if (phoneName != null) senderName = phoneName
				}
			} else {
				if (peerName != null) {
					senderName = peerName
				}
			}
		}
		return senderName
	}

	fun applySelectionAlpha(model: ZangiMessage, holder: BaseMessageHolder?) {
		//for SelectionMode
		if (holder == null) return
		// Incoming messages dim their cardLayout and outgoing ones their cloudLayout.
		val cardView = if (model.isIncoming) holder.cardLayout else holder.cloudLayout
		if (itemType == MessageKind.DATE) {
			setViewAlpha(cardView, 1.0f)
			holder.contactAvatar?.let { setViewAlpha(it, 1.0f) }
			holder.dateText?.let { setViewAlpha(it, 1.0f) }
			return
		}


		if (selectedMessageId == -1L) {
			setViewAlpha(cardView, 1.0f)
			holder.contactAvatar?.let { setViewAlpha(it, 1.0f) }
			holder.dateText?.let { setViewAlpha(it, 1.0f) }
			// The listener is notified on every bind, not only when the selection state changes.
			listener?.onSelectionChanged(false)
		} else {
			if (selectedMessageId == model.id) {
				setViewAlpha(cardView, 1.0f)
				holder.contactAvatar?.let { setViewAlpha(it, 1.0f) }
				holder.dateText?.let { setViewAlpha(it, 1.0f) }
			} else {
				setViewAlpha(cardView, 0.4f)
				holder.contactAvatar?.let { setViewAlpha(it, 0.4f) }
				holder.dateText?.let { setViewAlpha(it, 0.4f) }
			}

			listener?.onSelectionChanged(true)
		}
	}

	/**
	 * Fills the sender label of a group message. It first tries the contactNames cache. On a miss
	 * it shows the email or number, then resolves a name through contacts, then profiles, then the
	 * email. It caches what it finds so later binds of the same sender hit the cache. For example,
	 * "+37455123456" becomes digits "37455123456", which match any cached key containing them.
	 */
	fun showContactName(contactName: TextView, model: ZangiMessage) {
		val phoneNumber = PhoneUtils.extractNumber(model.from)
		contactName.visibility = View.VISIBLE
		contactName.maxWidth = maxContactNameWidth
		var r = false
		var name: String? = null

		// Only the first cached key that contains the number is considered
		val digits = phoneNumber.replace("+", "")
		for (key in contactNames.keys) {
			// Keys are matched by substring against the number without '+'. An empty number
			// matches no key.
			if (digits.isNotEmpty() && key.contains(digits)) {
				name = contactNames[key]?.name
				if (!TextUtils.isEmpty(name)) {
					contactName.text = name
					contactName.setTextColor(contactName.resources.getColor(R.color.conversation_screen_contact_name_color))
					contactName.setTypeface(null, Typeface.BOLD)
					r = true
				}
				// The loop stops at the first matching key even when its name is empty, and the
				// lookup below then runs.
				break
			}
		}
		if (!r) {
			if (!TextUtils.isEmpty(model.email)) {
				contactName.text = model.email
			} else
				contactName.text = phoneNumber
			contactName.setTextColor(contactName.resources.getColor(R.color.conversation_screen_contact_name_color))
			contactName.setTypeface(null, Typeface.BOLD)
			// The contact is looked up by number first, and by email only when the number finds
			// nothing.
			val c = ZangiEngine.getInstance().contactService.let { it.getContactByNumber(model.from) ?: it.getContactByEmail(model.email) }
			if (c != null) {
				val color = ContactAvatarLoader(contactName.context, false).getColorForId(c.extId!!)
				name = c.name
				setConversation(phoneNumber, ColoredContactName(color, name))
			} else {
				val phone = ZangiEngine.getInstance().profileService.getProfile(phoneNumber)
				if (phone != null) {
					name = phone.displayName
					setConversation(phoneNumber, ColoredContactName(contactName.currentTextColor, name))
				} else {
					if(!TextUtils.isEmpty(model.email)){
						name = model.email
						setConversation(phoneNumber, ColoredContactName(contactName.currentTextColor, name))
					}
				}
			}
			// When any source produced a name, it replaces the number or email shown above and is
			// cached under the view's current text color.
			if (!TextUtils.isEmpty(name)) {
				contactName.text = name
				setConversation(phoneNumber, ColoredContactName(contactName.currentTextColor, name))
				contactName.setTextColor(contactName.resources.getColor(R.color.conversation_screen_contact_name_color))
			}
		}
	}

	/**
	 * Caches under the normalized number. Null, empty and "none" keys are dropped, so senders
	 * whose numbers don't normalize are never cached.
	 */
	fun setConversation(numberAsKey: String, coloredContactName: ColoredContactName) {
		val key: String? = PhoneUtils.normalizeNumber(numberAsKey)
		if (key != null && !TextUtils.isEmpty(key) && key != "none") {
			contactNames.put(key, coloredContactName)
		}
	}

	/**
	 * Same selection rule as applySelectionAlpha, but applied to the whole item view. The alpha is
	 * written only when it differs, to avoid needless redraws.
	 */
	fun applyItemAlpha(model: ZangiMessage, baseItemView: ConversationItemView) {
		if (itemType == MessageKind.DATE) {
			baseItemView.alpha = 1.0f
			return
		}
		val isContains: Boolean
		if (selectedMessageId == -1L) {
			baseItemView.alpha = 1.0f
			listener?.onSelectionChanged(false)
		} else {
			isContains = selectedMessageId == model.id
			if (isContains) {
				if (baseItemView.alpha != 1.0f)
					baseItemView.alpha = 1.0f
			} else {
				if (baseItemView.alpha != 0.4f)
					baseItemView.alpha = 0.4f
			}
			listener?.onSelectionChanged(true)
		}
	}

	private fun setViewAlpha(view: View, alpha: Float) {
		view.alpha = alpha
	}

	/**
	 * A cache hit returns the Spanned text stored by processSmiles. On a miss the emoji are parsed
	 * again, but the result is not stored; only processSmiles fills the cache.
	 */
	fun getSpannedText(_id: String, _text: String): CharSequence {
		var result: CharSequence
		if (smileTextCache.containsKey(_id)) {

			result = smileTextCache[_id]!!
		} else {
			result = _text
			val smile = StringBuilder()
			if (SmileGetterItem.parseEmojisResult(_text, smile)) {
				result = Html.fromHtml(smile.toString(), SmileGetterItem(resources, false), null)
				SmileGetterItem.setCentredSpan(smile, result)
			}
		}
		return result
	}

	/**
	 * Scans from the end of the list, where the newest messages are expected, and matches either
	 * id. It does not stop after the first match. The list index maps to a RecyclerView child by
	 * subtracting the first visible position: index 40 with position 35 first visible gives child
	 * 5. Off-screen rows have no child and are skipped.
	 */
	fun updateTransferId(messageId: String?, messageId1: String?, mediaId: Int) {
		Logger.info(TAG, "!!!!!Transfer id created msg.getMsgId=$messageId")

		for (i in messages!!.indices.reversed()) {
			val message = messages!![i]
			if (message.msgId == messageId || messages!![i].msgId == messageId1) {
				val m = messages?.get(i)
				try {

					val screen = conversationScreen
					val v = screen?.let {
						return@let it.recyclerView.getChildAt(i - it.linearLayoutManager.findFirstVisibleItemPosition())
					}
					// Only visible video, image, file and voice messages get a transfer id
					// written, on the background executor.
					if (v == null || !m!!.isVideoMessage && !m.isImageMessage && !m.isFileMessage && m.msgType != ZangiMessage.MessageType.VOICE) {
						continue
					}

					MainApplication.mainExecutor.submit(TransferIdRunnable(m, mediaId, v))
				} catch (e: Exception) {
					Logger.error(TAG, e.message)
				}

			}
		}
	}

	/**
	 * Reverse-geocodes a location message off the main thread. On the main thread it shows the
	 * first address, saves it as the message text, persists the message and asks the listener to
	 * refresh.
	 */
	fun showLocationAddress(textView: TextView, zangiMessage: ZangiMessage) {
		val task = object : AsyncTask<Void, Void, Void>() {
			override fun doInBackground(vararg params: Void): Void? {
				if (zangiMessage.msgInfo == null || zangiMessage.msgInfo!!.length == 0) return null
				val geoCoder = Geocoder(context, Locale.getDefault())
				// msgInfo holds "latitude*longitude"
				val data = zangiMessage.msgInfo!!.toString()
				// "40.18*44.51" splits at the '*' into latitude 40.18 and longitude 44.51.
				val index = data.indexOf("*")
				val lat = java.lang.Double.parseDouble(data.substring(0, index))
				val lng = java.lang.Double.parseDouble(data.substring(index + 1))

				val results: List<Address>? = try {
					geoCoder.getFromLocation(lat, lng, 1)
				} catch (ex: IOException) {
					Logger.warn(TAG, "detect location adress IOException: " + ex)
					ex.printStackTrace()
					null
				}

				MainApplication.mainHandler.post(Runnable {
					if (results != null && results.isNotEmpty()) {
						val result = results[0]

						// When both the address line and the thoroughfare are null, this
						// concatenation yields "null ", which the next check rejects.
						val address = "" + (result.getAddressLine(0) ?: result.thoroughfare) + " "
						if (address != "null " && zangiMessage.msgInfo!!.length > 1) {
							textView.setVisibility(View.VISIBLE)
							textView.setText(address)
							zangiMessage.msg = address
							BaseScreenFragment.getContactRepository().updateMessage(zangiMessage)
							listener?.onRefresh()
						}
					}
				})
				return null
			}
		}
		task.executeOnExecutor(MainApplication.mainExecutor)
	}


	/**
	 * Prepares the emoji text of a message once per msgId. Ordinal 0 uses the message text;
	 * ordinals 1 and 2 use the file description. Only messages whose info has hasSmile equal to 1
	 * are parsed. The bubble width is estimated only for the main text, and only while its stored
	 * width is still -1.
	 */
	fun processSmiles(message: ZangiMessage?) {
		if (message == null) return
		var text: String? = null
		val isMainText: Boolean
		when (message.msgTypeOrdinal) {
			0 -> {
				text = message.msg
				isMainText = true
			}
			1,
			2 -> {
				text = message.fileDescription
				isMainText = false
			}
			else -> {
				isMainText = false
			}
		}

		// A message without info is reported to the listener, and then returns at the next check.
		if (message.zangiMessageInfo == null) {
			listener?.onMessageChanged(message)
		}
		if (message.zangiMessageInfo == null || message.zangiMessageInfo!!.hasSmile != 1 || text.isNullOrEmpty()) return

		if (smileTextCache.containsKey(message.msgId)) return

		val smile = StringBuilder()
		SmileGetterItem.parseEmojisResult(text!!, smile)
		val spannedText = Html.fromHtml(smile.toString(), SmileGetterItem(resources, false), null)
		SmileGetterItem.setCentredSpan(smile, spannedText)
		smileTextCache[message.msgId] = spannedText

		// zangiMessageInfo is already known to be non-null here, so this reduces to a width of -1,
		// meaning not yet measured.
		if (isMainText && (message.zangiMessageInfo == null || message.zangiMessageInfo!!.width == -1f)) {
			val time = message.time
			measureMessageWidth(message, time, spannedText)
		}
	}

	/**
	 * Returns -1 when a width is already cached. Otherwise the width is text width plus time width
	 * plus dateTotalWidth. For a reply, it is the largest of that, the reply text width and the
	 * sender name width, each of the last two plus dateTotalWidth and replyExtraWidth. Example:
	 * 300 + 60 + 180 = 540 against a reply of 400 + 180 + 36 = 616 gives 616.
	 */
	private fun measureMessageWidth(message: ZangiMessage, time: Long, spannedText: Spanned): Float {
		if (messageWidthCache.containsKey(message.msgId))
			return -1f

		var date = ClockUtils.formatTime(time, context)

		var assumedWidth = measureWidth(spannedText, SpannableString(date), messageTextSize.toFloat(), dateTextSize.toFloat(), dateTotalWidth, MainApplication.getMainContext())
		message.replyMessage?.let { reply ->
			val replyMessage = if (smileTextCache.containsKey(reply.msgId)) {
				smileTextCache[reply.msgId]!!
			} else {
				SpannableString(reply.msg)
			}
			val replyMessageWidth = ViewUtils.measureTextWidth(replyMessage, MainApplication.getMainContext().resources.getDimensionPixelSize(R.dimen.text_size_14sp).toFloat(), MainApplication.getMainContext()) + dateTotalWidth + replyExtraWidth

			val title = getSenderName(message)
			val titleWidth = ViewUtils.measureTextWidth(SpannableString(title), MainApplication.getMainContext().resources.getDimensionPixelSize(R.dimen.text_size_14sp).toFloat(), context) + dateTotalWidth + replyExtraWidth
			assumedWidth = Math.max(Math.max(replyMessageWidth, titleWidth), assumedWidth)
			Logger.debug("tester", "title = $titleWidth")
			Logger.debug("tester", "reply message = $replyMessageWidth")
			Logger.debug("tester", "width =  $assumedWidth")
		}
		messageWidthCache[message.msgId] = assumedWidth
		return assumedWidth
	}

	private fun measureWidth(spannedMessage: Spanned, spannedDate: Spanned, messageTextSize: Float, dateTextSize: Float, dateTotalWidth: Int, context: Context): Float {
		val messageWidth = ViewUtils.measureTextWidth(spannedMessage, messageTextSize, context)
		val dateWidth = ViewUtils.measureTextWidth(spannedDate, dateTextSize, context)
		return messageWidth + dateWidth + dateTotalWidth
	}

	/**
	 * Group chats show the avatar and small bubble with group margins. One-to-one chats hide them
	 * and indent cardLayout by 46dp, or by 53dp when using start margins on newer APIs.
	 * cloudLayout gets a 6dp top gap when the previous message is outgoing, and none for the first
	 * row or a one-message list.
	 */
	fun applyBubbleLayout(message: ZangiMessage, baseHolder: BaseMessageHolder, position: Int, isGroup: Boolean) {

		if (isGroup) {
			baseHolder.contactAvatar.visibility = View.VISIBLE
			baseHolder.smallBubble.visibility = View.VISIBLE
			val from = message.from
			baseHolder.contactAvatar.loadAvatar(from, false)
			setMargins(baseHolder.cardLayout, 0, ScreenUtils.dpToPx(1), 0, ScreenUtils.dpToPx(4))
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && !isHtcDesire310) {
				setMargins(baseHolder.mainCard, ScreenUtils.dpToPx(5), 0, 0, ScreenUtils.dpToPx(4))
			} else {
				setMargins(baseHolder.mainCard, ScreenUtils.dpToPx(7), 0, 0, ScreenUtils.dpToPx(4))
			}
		} else {
			baseHolder.contactAvatar.visibility = View.GONE
			baseHolder.smallBubble.visibility = View.GONE
			setMargins(baseHolder.mainCard, 0, ScreenUtils.dpToPx(1), 0, ScreenUtils.dpToPx(1))


			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN && !isHtcDesire310) {
				setMargins(baseHolder.cardLayout, ScreenUtils.dpToPx(46), 0, 0, 0)
			} else {
				if (useMarginStart) {
					setMargins(baseHolder.cardLayout, ScreenUtils.dpToPx(53), 0, 0, 0)
				} else
					setMargins(baseHolder.cardLayout, ScreenUtils.dpToPx(46), 0, 0, 0)
			}
		}
		val list = messages
		if (position >= 1)
			if (list!!.size > 1) {
				val m1 = list[position - 1]
				if (!m1.isIncoming) {

					setMargins(baseHolder.cloudLayout, 0, ScreenUtils.dpToPx(6), 0, 0)
					return
				}
			}
		setMargins(baseHolder.cloudLayout, 0, 0, 0, 0)
	}

	/**
	 * Only Relative, Linear and Frame layout params are handled; other views are left unchanged.
	 * In RTL, left becomes the start margin and right the end margin. Assigning the params back
	 * requests a new layout.
	 */
	private fun setMargins(view: View, left: Int, top: Int, right: Int, bottom: Int) {
		if (view.layoutParams != null && view.layoutParams is RelativeLayout.LayoutParams) {
			val p = view.layoutParams as RelativeLayout.LayoutParams
			if (useMarginStart) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					p.marginStart = left
				} else {
					p.leftMargin = left
				}
				p.setMarginEndCompat(right)
				p.topMargin = top
				p.bottomMargin = bottom
			} else {
				p.setMargins(left, top, right, bottom)
			}
			view.layoutParams = p
		} else if (view.layoutParams != null && view.layoutParams is LinearLayout.LayoutParams) {
			val p = view.layoutParams as LinearLayout.LayoutParams
			if (useMarginStart) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					p.marginStart = left
				} else {
					p.leftMargin = left
				}
				p.setMarginEndCompat(right)
				p.topMargin = top
				p.bottomMargin = bottom
			} else {
				p.setMargins(left, top, right, bottom)
			}
			view.layoutParams = p
		} else if (view.layoutParams != null && view.layoutParams is FrameLayout.LayoutParams) {
			val p = view.layoutParams as FrameLayout.LayoutParams
			if (useMarginStart) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
					p.marginStart = left
				} else {
					p.leftMargin = left
				}
				p.setMarginEndCompat(right)
				p.topMargin = top
				p.bottomMargin = bottom
			} else {
				p.setMargins(left, top, right, bottom)
			}
			view.layoutParams = p
		}
	}

	/**
	 * onSelectionChanged comes from the alpha methods on every bind. onRefresh follows a saved
	 * address. onMessageChanged reports a message that has no info yet.
	 */
	interface MessageActionListener {
		fun onSelectionChanged(selected: Boolean)
		fun onRefresh()
		fun onMessageChanged(message: ZangiMessage)
	}
}
