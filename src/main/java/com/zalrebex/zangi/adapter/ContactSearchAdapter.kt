/*
 * Builds contact rows entirely in code and binds MultiSelectListItem entries to them, with a
 * Filter that rebuilds the list from the contact cache. createRowLayout nests a RelativeLayout
 * holding the avatar, name column, checkbox and icon, and the holder finds those views again
 * through the companion's fixed ids. The list lives in contacts and is swapped only through
 * replaceContacts under lock, by setContacts and by the filter's publishResults, each followed by
 * notifyDataSetChanged. The multiSelect flag sets the name column's layout rules when a row is
 * created and picks the branch of onBindViewHolder, so changing it later alters binding but not
 * rows already built. Row clicks reach the listener through the container, and in multi-select
 * mode also reach ContactsManager.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.os.Build
import android.support.annotation.IdRes
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.view.ViewGroup.LayoutParams.MATCH_PARENT
import android.view.ViewGroup.LayoutParams.WRAP_CONTENT
import android.widget.Filter
import android.widget.Filterable
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.items.MultiSelectListItem
import com.zalrebex.zangi.managers.ContactsManager
import com.zalrebex.zangi.core.model.contact.ZangiContact
import com.zalrebex.zangi.screens.AvatarImageView
import com.zalrebex.zangi.screens.widget.CustomCheckBox
import org.jetbrains.anko.bottomPadding
import org.jetbrains.anko.leftPadding
import org.jetbrains.anko.rightPadding
import org.jetbrains.anko.topPadding

class ContactSearchAdapter(private var context: Context?) : RecyclerView.Adapter<ContactSearchAdapter.ContactViewHolder>(), Filterable {
    /**
     * Looks up each child by the ids createRowLayout assigns, so it only works on a row built by
     * that method. The properties are declared non-null, so a row lacking one of the ids fails
     * when the holder is constructed.
     */
    class ContactViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        val avatarView: AvatarImageView = itemView.findViewById(avatarId)
        val nameView: TextView = itemView.findViewById(nameId)
        val checkBox: CustomCheckBox = itemView.findViewById(checkboxId)
        val iconView: TextView = itemView.findViewById(iconId)
        /**
         * The row root itself carries containerId, and findViewById also checks the view it is
         * called on, so this returns the root.
         */
        val containerLayout: LinearLayout = itemView.findViewById(containerId)

        /**
         * These ids tie code-built views to both the holder's lookups and the RelativeLayout rules
         * that refer to siblings. They must stay distinct within a row, and they are only read
         * after startup.
         */
        companion object {
            @IdRes private var containerId = 1
            @IdRes private var avatarId = 2
            @IdRes private var nameId = 3
            @IdRes private var checkboxId = 5
            @IdRes private var iconId = 6

            @IdRes
            fun getAvatarId() = avatarId

            @IdRes
            fun getCheckboxId() = checkboxId

            @IdRes
            fun getNameId() = nameId

            @IdRes
            fun getContainerId() = containerId

            @IdRes
            fun getIconId() = iconId
        }
    }

    private var listener: OnItemClickListener? = null
    /**
     * Guards contacts. publishResults and setContacts replace it while binding reads it on the
     * main thread.
     */
    private val lock = Any()
    /**
     * Read both when a row is created and when it is bound.
     */
    private var multiSelect = false
    private var contacts: MutableList<MultiSelectListItem> = mutableListOf()

    /**
     * Builds the name column and places it after the avatar and before the icon in multi-select
     * mode, or before the checkbox otherwise. Its params are RelativeLayout params because the
     * column is added to the avatar RelativeLayout. API 17 and later get start/end rules, and
     * older versions get left/right rules.
     */
    private fun createContactLayout(): LinearLayout {
        val contactContainerLayout = LinearLayout(context)
        val params = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        var id = ContactViewHolder.getAvatarId()
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.addRule(RelativeLayout.END_OF, id)
        } else {
            params.addRule(RelativeLayout.RIGHT_OF, id)
        }
        if (multiSelect) {
            id = ContactViewHolder.getIconId()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.addRule(RelativeLayout.START_OF, id)
            } else {
                params.addRule(RelativeLayout.LEFT_OF, id)
            }
        } else {
            id = ContactViewHolder.getCheckboxId()
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
                params.addRule(RelativeLayout.START_OF, id)
            } else {
                params.addRule(RelativeLayout.LEFT_OF, id)
            }
        }
        params.addRule(RelativeLayout.CENTER_VERTICAL)
        // Leaves a 5dp gap between the avatar and the name.
        val px = dpToPx(5)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            params.marginStart = px
        } else {
            params.leftMargin = px
        }

        contactContainerLayout.layoutParams = params
        contactContainerLayout.orientation = LinearLayout.VERTICAL
        val nameView = TextView(context)
        nameView.id = ContactViewHolder.getNameId()
        val nameParam = LinearLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        nameView.layoutParams = nameParam
        // context is nullable, so building a row after it has been cleared throws here.
        nameView.setTextColor(context!!.resources.getColor(R.color.primary_text_color_in_settings_page))
        nameView.textSize = 16f
        nameView.gravity = Gravity.START
        // One line, cut with an ellipsis at the end, keeps every row the same height.
        nameView.maxLines = 1
        nameView.ellipsize = TextUtils.TruncateAt.END
        contactContainerLayout.addView(nameView)
        return contactContainerLayout
    }

    /**
     * Returns the root that the holder wraps. It gets containerId so the holder can find it and
     * attach the click listener.
     */
    private fun createRowLayout(): LinearLayout {
        val mainContainer = LinearLayout(context)
        mainContainer.id = ContactViewHolder.getContainerId()
        mainContainer.orientation = LinearLayout.VERTICAL
        mainContainer.layoutParams = LinearLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        addRowChildren(mainContainer)
        return mainContainer
    }

    override fun getFilter(): Filter {
        return ContactFilter()
    }

    /**
     * Counts whatever list is current at the moment, read under the lock.
     */
    override fun getItemCount() = filteredContacts.size

    /**
     * Hands back the list reference itself, so the lock only covers reading the field and not
     * later access to the list.
     */
    private val filteredContacts: List<MultiSelectListItem>
        get() = synchronized(lock) { contacts }

    /**
     * Becomes the positioning parent for every row child. The avatar sits at its start and is
     * vertically centred.
     */
    private fun createAvatarLayout(): RelativeLayout {
        val container = RelativeLayout(context)
        val params = RelativeLayout.LayoutParams(MATCH_PARENT, WRAP_CONTENT)
        container.leftPadding = dpToPx(4)
        container.rightPadding = dpToPx(4)
        // Top and bottom padding both use the same dimension. getDimension returns a float that
        // toInt truncates, so 7.5px becomes 7px.
        container.topPadding = context!!.resources.getDimension(R.dimen.settings_pages_style_7_avatar_bottom_margin).toInt()
        container.bottomPadding = context!!.resources.getDimension(R.dimen.settings_pages_style_7_avatar_bottom_margin).toInt()
        container.layoutParams = params

        val avatarImageView = AvatarImageView(context!!)
        avatarImageView.id = ContactViewHolder.getAvatarId()
        val avatarImageLayoutParams = RelativeLayout.LayoutParams(
                AvatarImageView.getAvatarSize(AvatarImageView.Companion.AvatarSizeType.SMALL),
                AvatarImageView.getAvatarSize(AvatarImageView.Companion.AvatarSizeType.SMALL)
        )
        avatarImageLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        avatarImageLayoutParams.rightMargin = context!!.resources.getDimension(R.dimen.settings_pages_style_7_row_right_margin).toInt()
        avatarImageView.layoutParams = avatarImageLayoutParams
        avatarImageView.isClickable = false
        avatarImageView.isSaveEnabled = true
        container.addView(avatarImageView)
        return container
    }

    /**
     * Starts hidden. Only the multi-select branch of onBindViewHolder makes it visible, and only
     * for contacts whose isZangi is true.
     */
    private fun createIconView(): TextView {
        val iconView = TextView(context)
        iconView.id = ContactViewHolder.getIconId()
        val iconParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            iconParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        iconParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        iconView.layoutParams = iconParams
        iconView.background = context!!.resources.getDrawable(R.drawable.zangi_number_icon_grey)
        iconView.gravity = Gravity.CENTER
        // Gives 10dp padding on each side and none above or below, so the background hugs the
        // short label vertically.
        iconView.setPadding(dpToPx(10), 0, dpToPx(10), dpToPx(0))
        iconView.text = context!!.resources.getString(R.string.titel_zangi_lowCase)
        iconView.setTextColor(context!!.resources.getColor(R.color.color_white))
        iconView.textSize = 10f
        iconView.visibility = View.GONE
        return iconView
    }

    /**
     * This does not notify the adapter, so the caller must refresh or recreate rows for the change
     * to show.
     */
    fun setMultiSelect(multiSelect: Boolean){
        this.multiSelect = multiSelect
    }

    /**
     * Every row has the same shape, so parent and viewType are not used.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactViewHolder {
        val fullContainerLayout = createRowLayout()
        return ContactViewHolder(fullContainerLayout)
    }

    /**
     * The checkbox is neither clickable nor focusable, so taps on it fall through to the
     * container's click listener.
     */
    private fun createCheckBox(): CustomCheckBox {
        val checkBox = CustomCheckBox(context)
        checkBox.id = ContactViewHolder.getCheckboxId()
        val checkBoxLayoutParams = RelativeLayout.LayoutParams(WRAP_CONTENT, WRAP_CONTENT)
        checkBoxLayoutParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            checkBoxLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_END)
        } else {
            checkBoxLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT)
        }
        checkBox.layoutParams = checkBoxLayoutParams
        checkBox.isClickable = false
        checkBox.isFocusable = false
        checkBox.isFocusableInTouchMode = false
        checkBox.visibility = View.VISIBLE
        return checkBox
    }

    fun setListener(listener: OnItemClickListener) {
        this.listener = listener
    }

    /**
     * Swaps the list under the lock, then redraws every row.
     */
    fun setContacts(list: List<MultiSelectListItem>) {
        replaceContacts(list)
        notifyDataSetChanged()
    }

    /**
     * Receives the row's checkbox, the position captured at bind time and the bound contact.
     */
    interface OnItemClickListener {
        fun onItemClick(checkBox: CustomCheckBox, position: Int, contact: ZangiContact)
    }

    override fun onBindViewHolder(holder: ContactViewHolder, position: Int) {
        var fContNumber: String? = null
        var useExtId = false
        val oldName: String
        // The item's contact is asserted non-null, so an item without one throws while binding.
        val contact = contacts[position].contact!!
        if (multiSelect) {
            val contact = filteredContacts[position].contact!!
            // In multi-select mode the checkbox stays hidden, and the name is padded on the right
            // instead.
            holder.checkBox.visibility = View.GONE
            holder.nameView.text = contact.displayName
            // measure(0, 0) uses UNSPECIFIED specs, so the hidden checkbox still reports its
            // natural width. If that width is 24px, the name gets 48px of right padding.
            holder.checkBox.measure(0, 0)
            holder.nameView.setPadding(0, 0, holder.checkBox.measuredWidth * 2, 0)
            holder.nameView.gravity = Gravity.CENTER_VERTICAL
            // The state is still set on the hidden checkbox, which is the view passed to the
            // listener on click.
            holder.checkBox.setCheked(filteredContacts[position].isSelected)
            val friend = if(contact.numbers != null && contact.numbers.size > 0) {
                contact.numbers[0].fullNumber
            }else{
                null
            }
            holder.avatarView.loadAvatar(contact.extId)
            val target = filteredContacts[position].contact!!
            if (target.isZangi) {
                holder.iconView.visibility = View.VISIBLE
            } else {
                holder.iconView.visibility = View.GONE
            }

            // Only acts when a listener is set. It records the item and the contact in
            // ContactsManager before calling the listener, and it reads the list at click time
            // using the position captured here.
            holder.containerLayout.setOnClickListener {
                if (listener != null) {
                    ContactsManager.onItemClicked(filteredContacts[position])
                    ContactsManager.onContactClicked(contact)
                    listener?.onItemClick(holder.checkBox, position, filteredContacts[position].contact!!)
                }
            }
        } else {
            // The item is refreshed before its contact and selection are read for display.
            val item = filteredContacts[position]
            item.refresh()
            // Storing the position in the tag lets code holding only the checkbox find its row.
            holder.checkBox.tag = position
            // The first non-null value wins: name, then displayName, then the two name parts. With
            // no name or displayName, "Ann" and "Lee" give "Ann Lee".
            oldName = contact.name ?: (contact.displayName ?: (contact!!.firstName + " " + contact.lastName))
            holder.nameView.text = oldName
            holder.checkBox.setCheked(contacts[position].isSelected)
            holder.avatarView.loadAvatar(contact.extId)
            // useExtId stays false and fContNumber stays null. While multiSelect is also false at
            // click time, the lookups are skipped and the click only reaches the listener with the
            // contact bound here.
            holder.containerLayout.setOnClickListener {
                if (listener != null) {
                    if (useExtId) {
                        if (multiSelect) {
                            if ((NotificationHelper.getInstance().getContactService().getContactByExtId(contact.extId) != null)) {
                                val foundContact = NotificationHelper.getInstance().getContactService().getContactByExtId(contact.extId)
                                ContactsManager.onItemClicked(contacts[position])
                                ContactsManager.onContactClicked(foundContact)
                            }
                        }
                    } else {
                        if (multiSelect) {
                            if ((NotificationHelper.getInstance().getContactService().getContactByNumber(fContNumber) != null)) {
                                val foundContact = NotificationHelper.getInstance().getContactService().getContactByNumber(fContNumber)
                                ContactsManager.onItemClicked(contacts[position])
                                ContactsManager.onContactClicked(foundContact)
                            }
                        }
                    }
                    listener?.onItemClick(holder.checkBox, position, contact)
                }
            }
        }
    }

    /**
     * Adopts the caller's list object as is rather than copying it, so later changes the caller
     * makes to that list show up in the adapter.
     */
    private fun replaceContacts(list: List<MultiSelectListItem>) {
        synchronized(lock) {
            contacts = list as MutableList<MultiSelectListItem>
        }
    }

    /**
     * All three children go into the same RelativeLayout because their rules refer to each other's
     * ids. Those rules resolve by id, not by the order the children are added.
     */
    private fun addRowChildren(mainContainer: LinearLayout) {
        val avatarContainer = createAvatarLayout()
        val checkBox = createCheckBox()
        avatarContainer.addView(createContactLayout())
        avatarContainer.addView(checkBox)
        avatarContainer.addView(createIconView())
        mainContainer.addView(avatarContainer)
    }

    /**
     * An inner class, so publishResults can swap the list and notify this adapter.
     */
    inner class ContactFilter : Filter() {
        /**
         * Android's Filter runs this on a worker thread. The constraint is declared non-null, so
         * filter must be given a query.
         */
        override fun performFiltering(constraint: CharSequence): FilterResults {
            val searched = constraint.toString()
            val results = FilterResults()
            val newResults = mutableListOf<MultiSelectListItem>()

            // An empty query returns the whole contact cache wrapped in new items, so earlier item
            // objects are not reused.
            if (searched == "") {
                NotificationHelper.getInstance().getContactService().getContactCache().contacts.forEach {
                    val multi = MultiSelectListItem()
                    multi.contact = it
                    newResults.add(multi)
                }
            } else {
                // A non-empty query searches all contacts as fresh items, so a shorter query
                // widens the result again.
                NotificationHelper.getInstance().getContactService().getContactCache().contacts.map { c -> MultiSelectListItem().apply { contact = c } }.forEach {
                    val contact = it.contact
                    // let skips items whose contact is null.
                    contact?.let { result ->
                        var matched = false
                        // The name is matched against the query ignoring case.
                        if (!TextUtils.isEmpty(result.name)) {
                            // For example, the query "ann" matches the name "Joanna" because
                            // "joanna" contains "ann".
                            matched = result.name.toLowerCase().contains(searched, true)
                        }
                        if (!matched && result.numbers != null && result.numbers.size > 0) {
                            // the first number or e-mail that contains the query is enough
                            for (number in result.numbers) {
                                // Numbers and e-mails are compared case-sensitively, unlike the
                                // name. "Ann" matches the name "anna" but not the e-mail
                                // "anna@mail".
                                matched = number.number?.contains(searched, false) == true || (number.email?.contains(searched, false) ?: false)
                                if (matched) break
                            }
                        }
                        if (matched) newResults.add(it)
                    }
                }
            }

            // These carry the new list to publishResults, which stores it on the main thread.
            results.values = newResults
            // The count matches the list size, so the two cannot disagree.
            results.count = newResults.size
            return results
        }

        /**
         * Runs on the main thread after performFiltering. Contacts is replaced here, right before
         * the redraw.
         */
        override fun publishResults(constraint: CharSequence, filterResults: FilterResults) {
            // The cast relies on performFiltering always storing a list of MultiSelectListItem in
            // values.
            @Suppress("UNCHECKED_CAST")
            replaceContacts(filterResults.values as List<MultiSelectListItem>)
            this@ContactSearchAdapter.notifyDataSetChanged()
        }
    }
}
