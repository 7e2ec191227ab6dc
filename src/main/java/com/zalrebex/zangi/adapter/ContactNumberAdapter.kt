/*
 * Shows a contact's numbers and emails as rows built entirely in code, each with a checkbox, a
 * value line, a label line and a badge for numbers flagged isZangi. Every number starts selected.
 * selectedNumbers holds exactly the checked items: they are added on check and removed on uncheck,
 * so callers read membership rather than the Boolean values. createItemLayout gives its views
 * fixed small ids, and both the view holder and onBindViewHolder find the views again by those
 * ids.
 */
package com.zalrebex.zangi.adapter

import android.content.Context
import android.content.res.ColorStateList
import android.support.v4.content.ContextCompat
import android.support.v4.widget.CompoundButtonCompat
import android.support.v7.widget.AppCompatCheckBox
import android.support.v7.widget.RecyclerView
import android.text.TextUtils
import android.util.TypedValue
import android.view.ContextThemeWrapper
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.atomcall.atom.R
import com.zalrebex.zangi.core.model.contact.ZangiNumber
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.utils.PhoneNumberFormatter
import com.zalrebex.zangi.utils.ScreenUtils

import org.jetbrains.anko.backgroundDrawable
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.wrapContent

class ContactNumberAdapter(private val context: Context?, val numbers: ArrayList<ZangiNumber>?, private val checkboxOnRight: Boolean) : RecyclerView.Adapter<ContactNumberAdapter.ContactNumberViewHolder>() {

    /**
     * These fields are reassigned each time createItemLayout builds a row, and onBindViewHolder
     * points them at the views of the holder passed in before writing through them.
     */
    private var checkBox: AppCompatCheckBox? = null
    private var numberView: TextView? = null
    private var labelView: TextView? = null
    private var zangiBadgeView: TextView? = null

    /**
     * Keyed by ZangiNumber, so entries follow that type's equality; the values put here are always
     * true.
     */
    var selectedNumbers: HashMap<ZangiNumber, Boolean>? = HashMap()
        private set

    /**
     * Builds one row: a 60dp RelativeLayout holding the checkbox and a vertical LinearLayout with
     * the value text above a line that holds the label and the badge. The relative placement rules
     * and the later findViewById calls depend on the ids set here. A null context makes the !!
     * calls below throw.
     */
    private fun createItemLayout(): RelativeLayout {
        val layout = RelativeLayout(context)
        layout.id = ContactNumberViewHolder.containerId
        val layoutParams = RelativeLayout.LayoutParams(matchParent, dpToPx(60))
        layoutParams.setMargins(40, 9, 0, 0)
        layout.layoutParams = layoutParams

        checkBox = AppCompatCheckBox(ContextThemeWrapper(context, R.style.CheckBoxStyle))
        checkBox?.id = ContactNumberViewHolder.checkBoxId
        val checkBoxParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        checkBoxParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        // Start and end rules exist from API 17 on and follow right-to-left layouts; older
        // versions fall back to fixed left and right.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            checkBoxParams.addRule(RelativeLayout.ALIGN_PARENT_START)
        } else {
            checkBoxParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT)
        }
        checkBox?.layoutParams = checkBoxParams
        checkBox?.isChecked = true
        checkBox?.isClickable = true
        checkBox?.isFocusable = false
        checkBox?.isFocusableInTouchMode = false
        // tintCheckBox dereferences checkBox with !!, so it must run after the checkbox is created
        // above.
        tintCheckBox()
        layout.addView(checkBox)


        val subLayout = LinearLayout(context)
        val linearLayoutParams = RelativeLayout.LayoutParams(matchParent, matchParent)
        // The text block sits on whichever side of the checkbox checkboxOnRight picks, found
        // through the checkbox id.
        if (checkboxOnRight) {
            linearLayoutParams.addRule(RelativeLayout.LEFT_OF, ContactNumberViewHolder.checkBoxId)
        } else {
            linearLayoutParams.addRule(RelativeLayout.RIGHT_OF, ContactNumberViewHolder.checkBoxId)
        }
        linearLayoutParams.addRule(RelativeLayout.CENTER_VERTICAL)
        val dp = dpToPx(20)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            linearLayoutParams.marginStart = dp
        } else {
            linearLayoutParams.leftMargin = dp
        }
        subLayout.layoutParams = linearLayoutParams
        subLayout.orientation = LinearLayout.VERTICAL


        numberView = TextView(context)
        numberView?.id = ContactNumberViewHolder.contactNumberId
        val textParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        numberView?.layoutParams = textParams
        numberView?.setTextColor(ContextCompat.getColor(context!!, R.color.color_black))
        numberView?.textSize = 16f
        numberView?.setPadding(0, 5, 5, 5)
        subLayout.addView(numberView)

        val smallTextLayout = RelativeLayout(context)
        smallTextLayout.layoutParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)

        labelView = TextView(context)
        labelView?.id = ContactNumberViewHolder.contactNumberTypeId
        val smallTextParams = RelativeLayout.LayoutParams(wrapContent, wrapContent)
        labelView?.layoutParams = smallTextParams
        labelView?.setTextColor(ContextCompat.getColor(context!!, R.color.contact_info_call_button_grey_color))
        labelView?.textSize = 13f
        labelView?.setPadding(0, 5, 5, 5)
        smallTextLayout.addView(labelView)

        zangiBadgeView = TextView(context)
        // The badge is 14dp tall, placed after the label by id, and starts hidden; binding shows
        // it only for isZangi numbers.
        zangiBadgeView?.id = ContactNumberViewHolder.iconId
        val iconParams = RelativeLayout.LayoutParams(wrapContent, dpToPx(14))
        iconParams.addRule(RelativeLayout.CENTER_IN_PARENT)
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.JELLY_BEAN_MR1) {
            iconParams.addRule(RelativeLayout.END_OF, ContactNumberViewHolder.contactNumberTypeId)
        } else {
            iconParams.addRule(RelativeLayout.RIGHT_OF, ContactNumberViewHolder.contactNumberTypeId)
        }
        iconParams.leftMargin = 20
        zangiBadgeView?.layoutParams = iconParams
        zangiBadgeView?.setPadding(dpToPx(10), 0, dpToPx(10), 0)
        zangiBadgeView?.backgroundDrawable = (context!!.resources.getDrawable(R.drawable.zangi_number_icon_grey))
        zangiBadgeView?.text = context!!.resources.getString(R.string.titel_zangi_lowCase)
        zangiBadgeView?.includeFontPadding = false
        zangiBadgeView?.setTextColor(ContextCompat.getColor(context!!, R.color.color_white))
        zangiBadgeView?.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 10f)
        zangiBadgeView?.visibility = View.GONE
        zangiBadgeView?.text = context?.getString(R.string.titel_zangi_lowCase)
        smallTextLayout.addView(zangiBadgeView)
        subLayout.addView(smallTextLayout)



        layout.addView(subLayout)

        return layout
    }

    /**
     * This block runs after selectedNumbers is initialized, because Kotlin runs property
     * initializers and init blocks in declaration order. The local copy falls back to an empty
     * list, so a null numbers list leaves the map empty.
     */
    init {
        val numbers = numbers ?: ArrayList<ZangiNumber>()
        for (number in numbers) {
            selectedNumbers?.put(number, true)
        }
    }

    /**
     * The shared view fields are pointed at this holder's views before anything is written, so the
     * data lands in the row being bound.
     */
    override fun onBindViewHolder(holder: ContactNumberViewHolder, position: Int) {
        checkBox = holder.itemView.findViewById(ContactNumberViewHolder.checkBoxId)
        numberView = holder.itemView.findViewById(ContactNumberViewHolder.contactNumberId)
        labelView = holder.itemView.findViewById(ContactNumberViewHolder.contactNumberTypeId)
        zangiBadgeView = holder.itemView.findViewById(ContactNumberViewHolder.iconId)
        val numberItem = numbers?.get(position)
        // The text prefers a non-empty email, then a non-empty fullNumber, then number formatted
        // for its detected country. For example, an item with no email and a blank fullNumber
        // shows the formatted number.
        var item: String? = null
        if (TextUtils.isEmpty(numberItem?.email)) {
            if (TextUtils.isEmpty(numberItem?.fullNumber)) {
                val countryIso = PhoneNumberFormatter.getInstance().getCountryIso(numberItem?.number)
                item = PhoneUtils.formatNumber(numberItem?.number, countryIso)
            } else {
                item = numberItem?.fullNumber
            }
        } else {
            item = numberItem?.email
        }

        checkBox?.setVisibility(View.GONE)
        zangiBadgeView?.visibility = View.GONE

        // Stores the formatted text back as fullNumber so later binds skip formatting; this
        // happens only when there is no email and fullNumber is null.
        if (numberItem?.email == null) {
            if (numbers?.get(position)?.fullNumber == null) {
                numbers?.get(position)?.fullNumber = item
            }
        }
        if (item != null) {
            numberView?.text = item
            if (numberItem != null) {
                if (numberItem.isZangi) {
                    zangiBadgeView?.visibility = View.VISIBLE
                }
            }
            labelView?.text = ScreenUtils.getLabelText(numberItem?.label, context)
            checkBox?.visibility = View.VISIBLE
        } else {
            numberView?.text = numberItem?.number
            labelView?.text = ScreenUtils.getLabelText(numberItem?.label, context)
            checkBox?.setVisibility(View.VISIBLE)
        }

        // The listener is replaced before isChecked is set, so the previous listener of a recycled
        // checkbox cannot change the selection of its old row. The lambda reads the list at the
        // position captured when the row was bound.
        checkBox?.setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                selectedNumbers?.put(numbers?.get(position)!!, isChecked)
            } else {
                selectedNumbers?.remove(numbers?.get(position))
            }
        }
        // Setting isChecked fires the new listener, which only restates the current state: a
        // selected number is put again and an unselected one is removed again.
        checkBox?.isChecked = numberItem != null && selectedNumbers?.containsKey(numberItem) == true

    }

    /**
     * The checked state and the default state both get the app main color, so the box looks the
     * same tint whether or not it is ticked.
     */
    fun tintCheckBox() {
        val statesColor = arrayOf(intArrayOf(android.R.attr.state_checked), intArrayOf())
        val colorStates = IntArray(2)
        colorStates[0] = ContextCompat.getColor(context!!, R.color.app_main_color)
        colorStates[1] = ContextCompat.getColor(context!!, R.color.app_main_color)
        val buttonTintList = ColorStateList(statesColor, colorStates)
        CompoundButtonCompat.setButtonTintList(checkBox!!, buttonTintList)
    }

    override fun getItemCount(): Int {
        return numbers?.size ?: 0
    }

    /**
     * Each holder gets a freshly built row, which also reassigns the shared view fields.
     */
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ContactNumberViewHolder {
        val view = createItemLayout()
        val viewHolder = ContactNumberViewHolder(view)
        return viewHolder
    }

    class ContactNumberViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
        // View ids assigned to the programmatically built row
        companion object {
            /**
             * These ids are fixed small integers, so they are only unique within one row.
             */
            val checkBoxId = 1
            val contactNumberId = 2
            val contactNumberTypeId = 3
            val iconId = 4
            val containerId = 5
        }

        init {
            val checkBox: CheckBox = itemView.findViewById(checkBoxId)
            val zangibadge: TextView = itemView.findViewById(iconId)
            val contactNumberType: TextView = itemView.findViewById(contactNumberTypeId)
            val contactNumber: TextView = itemView.findViewById(contactNumberId)
            val subLayout: RelativeLayout = itemView.findViewById(containerId)
        }
    }

}
