package com.zalrebex.zangi.addcontact

import android.support.v7.widget.RecyclerView
import android.text.Editable
import android.text.TextWatcher
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.atomcall.atom.R

/**
 * An email row of the contact editor. What is typed is written into the adapter's email at the
 * row's position, which is what the screen saves.
 */
class EmailViewHolder(view: EmailsAdapterView, adapter: EmailsAdapter) : RecyclerView.ViewHolder(view) {
    val emailView: EditText = view.findViewById(R.id.email_adapter_contact_number)
    val labelView: TextView = view.findViewById(R.id.email_adapter_tv_label)
    val deleteButton: ImageView = view.findViewById(R.id.email_adapter_delete_button)

    init {
        emailView.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                val emails = adapter.getEmails() ?: return
                if (adapterPosition in emails.indices) {
                    emails[adapterPosition].setEmail(s.toString())
                }
            }
        })
    }
}
