/*
 * Builds, in code, a screen for sharing one contact as a chat message: an info line, a text field
 * prefilled with the contact's name, a list of the contact's usable numbers and a floating send
 * button. The contact is taken from ContactsManager and cleared there at once, so it is a one-time
 * handoff from the screen that selected it. On send, the numbers ticked in the
 * ContactNumberAdapter become ContactMessageInfo entries, the messaging service creates the
 * message in the Navigator's current conversation, and the screen navigates back. initViews has to
 * run before the rest of onCreateView because the later steps fill the views it creates.
 */
package com.zalrebex.zangi.screens

import android.content.res.ColorStateList
import android.os.Bundle
import android.support.design.widget.FloatingActionButton
import android.support.v4.content.ContextCompat
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.TypedValue
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.screens.ChatNavigator.Navigator
import com.zalrebex.zangi.adapter.ContactNumberAdapter
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.model.sms.links.ContactMessageInfo
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.MultiSelectListItem
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.managers.LayoutDirectionManager
import com.zalrebex.zangi.screens.contacts.MultiSelectContactsFragment
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent
import org.jetbrains.anko.textColor

class SendContactFragment : SearchableAppBarFragment() {

    private var contactsRecyclerView: RecyclerView? = null
    private lateinit var numbersAdapter: ContactNumberAdapter
    private var sendButton: FloatingActionButton? = null
    private var infoTextView: TextView? = null
    private var messageEditText: EditText? = null
    private var numbers: ArrayList<ZangiNumber>? = null

    private var zangiEnabled: Boolean = false
    private var contactItem: MultiSelectListItem? = null
    private var contact : ZangiContact? = null

    val TAG = SendContactFragment::class.java.canonicalName

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        super.onCreateView(inflater, container, savedInstanceState)
        toolBar.title = getString(R.string.info_title)

        setSwipeEnabled(true)
        initViews()

        zangiEnabled = LayoutDirectionManager.isRtl()
        contactItem = ContactsManager.getSelectedContactItem()
        contact = ContactsManager.getSelectedContact()

        // Clearing the shared selection after reading it means a later opening without a fresh
        // selection sees null, which gives an empty number list.
        ContactsManager.setSelectedContactItem(null)
        ContactsManager.setSelectedContact(null)
        numbers = filterNumbers(contact?.numbers)
        // When only a bare contact was handed over, it is wrapped in a new list item so the name
        // lookup below still works.
        if (contactItem == null) {
            contactItem = MultiSelectListItem()
            contactItem?.contact = contact
        }
        // Replaces the placeholder text set in initViews; with no contact the field ends up empty,
        // and the send button then does nothing.
        messageEditText?.setText(contactItem?.contact?.displayName)
        contactsRecyclerView?.layoutManager = LinearLayoutManager(activity)
        numbersAdapter = ContactNumberAdapter(context, numbers, zangiEnabled)
        contactsRecyclerView?.adapter = numbersAdapter
        sendButton?.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {

                val messageText = messageEditText?.text.toString()
                // The message text is required; an empty field ends the click without sending or
                // leaving the screen.
                if (!messageText.isNotEmpty()) return

                val list = arrayListOf<ContactMessageInfo>()
                // If the adapter has no selection map the list stays empty, but the message is
                // still sent below with no numbers.
                numbersAdapter.selectedNumbers?.let {

                    for (number: ZangiNumber in it.keys) {
                        // Null fields are replaced in place on the selected ZangiNumber objects,
                        // and a missing label defaults to the localized mobile title, so
                        // ContactMessageInfo gets no null values.
                        if (number.fullNumber == null) {
                            number.fullNumber = ""
                        }

                        if (number.number == null) {
                            number.number = ""
                        }

                        if (number.email == null) {
                            number.email = ""
                        }

                        if (number.label == null) {
                            number.label = MainApplication.getInstance().getString(R.string.title_mobile)
                        }

                        list.add(ContactMessageInfo(number.fullNumber, number.number, number.email, number.label, number.isZangi))
                    }
                }
                // Without a current conversation the click has no effect at all.
                if (Navigator.getCurrentConversation() != null) {
                    // The selected message id goes out with this message and is then cleared, so
                    // it is used for this send only.
                    val confId = Navigator.getSelectedMessage()
                    ZangiEngine.getInstance().messagingService.createContactsMessage(Navigator.getCurrentConversation()!!.conversationJid, null, list, messageText, Navigator.getCurrentConversation()!!.isGroup, confId)
                    Navigator.setSelectedMessage(null)

                    val fm = activity!!.supportFragmentManager
                    val ft = fm.beginTransaction()
                    ft.remove(MultiSelectContactsFragment())
                    ft.commit()
                    fm.popBackStack()
                    goBack()
                }
            }
        })
        return mainView
    }


    private fun initViews() {

        infoTextView = TextView(context)
        infoTextView?.id = R.id.send_contact_info_tv
        var p = RelativeLayout.LayoutParams(matchParent, wrapContent)
        // Each view gets an id before the next one is laid out BELOW it, which chains the info
        // text under the app bar, the text field under the info text and the list under the text
        // field.
        p.addRule(RelativeLayout.BELOW, appBar.id)
        infoTextView?.layoutParams = p
        infoTextView?.setPadding(dpToPx(25), dpToPx(25), dpToPx(25), dpToPx(12))
        infoTextView?.text = context?.resources?.getString(R.string.send_contact_info_text)
        infoTextView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 14f)
        infoTextView?.let { it.textColor = ContextCompat.getColor(context!!, R.color.color_black_for_send_contact) }
        mainView.addView(infoTextView)

        messageEditText = EditText(context)
        messageEditText?.id = R.id.send_contact_edit_text
        p = RelativeLayout.LayoutParams(matchParent, wrapContent)
        p.addRule(RelativeLayout.CENTER_VERTICAL)
        p.addRule(RelativeLayout.BELOW, infoTextView!!.id)
        p.setMargins(dpToPx(69), 0, dpToPx(21), 0)
        messageEditText?.layoutParams = p
        messageEditText?.gravity = Gravity.BOTTOM
        messageEditText?.setText(R.string.abc_action_bar_home_description)
        messageEditText?.let { it.textColor = ContextCompat.getColor(context!!, R.color.color_black) }
        messageEditText?.isPressed = true
        // Puts the cursor after the placeholder text.
        messageEditText?.setSelection(messageEditText?.text?.length!!)
        mainView.addView(messageEditText)

        context?.let {
            contactsRecyclerView = RecyclerView(it)
        }
        contactsRecyclerView?.id = R.id.send_contact_recycle_view
        p = RelativeLayout.LayoutParams(matchParent, wrapContent)
        p.addRule(RelativeLayout.BELOW, messageEditText!!.id)
        contactsRecyclerView?.setPadding(0, dpToPx(28), dpToPx(21), 0)
        contactsRecyclerView?.layoutParams = p
        val linearLayoutManager = LinearLayoutManager(context)
        mainView.addView(contactsRecyclerView)

        sendButton = FloatingActionButton(context)
        sendButton?.id = R.id.send_contact_floating_btn
        p = RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout
                .LayoutParams.WRAP_CONTENT)
        p.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM)
        p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        // These margins are raw pixels, unlike the dpToPx values used for the other views.
        p.setMargins(0, 0, 50, 50)
        sendButton?.layoutParams = p
        sendButton?.backgroundTintList = ColorStateList.valueOf(ContextCompat.getColor(context!!, R.color.app_main_color))
        sendButton?.setImageResource(R.drawable.ic_send_button)
        sendButton?.scaleType = ImageView.ScaleType.CENTER_CROP
        mainView.addView(sendButton)
    }

    /**
     * Drops numbers whose number, fullNumber and email are all null or empty, and returns an empty
     * result for a null list. Example: from entries with number "123", with nothing set, and with
     * only an email, the first and third are kept.
     */
    private fun filterNumbers(listOfNumbers: List<ZangiNumber>?): ArrayList<ZangiNumber> {
        val filteredLIst: ArrayList<ZangiNumber> = arrayListOf()
        listOfNumbers?.let {
            for (number: ZangiNumber in listOfNumbers) {
                if (TextUtils.isEmpty(number.number) && TextUtils.isEmpty(number.fullNumber) && TextUtils.isEmpty(number.email)) continue
                filteredLIst.add(number)
            }

        }
        return filteredLIst
    }

    override fun onDestroyView() {
        super.onDestroyView()
    }

}
