/*
 * Binds a list of NumberItem, owned by the caller, to rows of NumbersAdapterView. Edits are
 * written straight back into that same list. Clicks on a row's label or delete mark are reported
 * with the row's position and the view tapped. removeItem and updateLabel change the list and then
 * refresh the rows.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.view.ViewGroup
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.addcontact.ContactFields
import com.zalrebex.zangi.addcontact.NumbersAdapterView
import com.zalrebex.zangi.addcontact.OnItemClickListener
import com.zalrebex.zangi.core.utils.NumberItem

/**
 * The phone number rows of the contact editor. What is typed is written into the list, which is
 * what the screen saves; taps on a label or a delete mark go to the listener.
 */
class NumbersAdapter(private val numbers: ArrayList<NumberItem>, private val context: Context, private val fromEdit: Boolean) : RecyclerView.Adapter<NumbersAdapter.NumberViewHolder>() {

    private var listener: OnItemClickListener? = null

    inner class NumberViewHolder(view: NumbersAdapterView) : RecyclerView.ViewHolder(view) {
        val numberView: EditText = view.findViewById(R.id.number_adapter_contact_number)
        val labelView: TextView = view.findViewById(R.id.number_adapter_tv_label)
        val deleteButton: ImageView = view.findViewById(R.id.number_adapter_delete_button)

        init {
            numberView.addTextChangedListener(object : TextWatcher {
                override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                override fun afterTextChanged(s: Editable?) {
                    // The setText in onBindViewHolder also triggers this watcher, which writes the
                    // bound number back unchanged. An unbound holder reports -1, which the range
                    // check skips.
                    if (adapterPosition in numbers.indices) {
                        numbers[adapterPosition].number = s.toString()
                    }
                }
            })
            // The listener gets the position at tap time, which can be -1 while the row is being
            // removed.
            deleteButton.setOnClickListener { listener?.onClick(adapterPosition, deleteButton) }
            labelView.setOnClickListener { listener?.onClick(adapterPosition, labelView) }
        }
    }

    fun setOnItemClickListener(listener: OnItemClickListener?) {
        this.listener = listener
    }

    override fun getItemCount() = numbers.size

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = NumberViewHolder(NumbersAdapterView(context, fromEdit))

    override fun onBindViewHolder(holder: NumberViewHolder, position: Int) {
        val item = numbers[position]
        holder.numberView.setText(item.number)
        holder.labelView.text = item.label
    }

    fun removeItem(position: Int) {
        if (position in numbers.indices) {
            numbers.removeAt(position)
            // Refreshes every row so that each holder's position matches the shortened list.
            notifyDataSetChanged()
        }
    }

    fun updateLabel(position: Int, labelType: ContactFields.LabelType) {
        // Unlike removeItem, this has no range check, so the caller must pass a valid position.
        numbers[position].label = ContactFields.LabelType.toLabel(labelType)
        notifyItemChanged(position)
    }
}
