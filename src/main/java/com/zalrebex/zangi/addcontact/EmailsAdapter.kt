/*
 * Shows a nullable list of ContactEmail items as EmailViewHolder rows built from
 * EmailsAdapterView, and fades each row in the first time its position is reached. Taps on a row's
 * delete button or label go to the listener along with the position the row was bound at.
 * removeItem and setLabel change the list in place and then notify RecyclerView so the affected
 * rows rebind.
 */
package com.zalrebex.zangi.addcontact

import android.content.Context
import android.support.v7.widget.RecyclerView
import android.view.View
import android.view.ViewGroup
import android.view.animation.AnimationUtils
import com.atomcall.atom.R
import com.zalrebex.zangi.core.model.contact.ContactEmail

class EmailsAdapter(private val emails: ArrayList<ContactEmail>?, private val context: Context, private var fromEdit: Boolean): RecyclerView.Adapter<EmailViewHolder>() {

    /**
     * Highest position already faded in. It starts at -1, so position 0 animates on its first
     * bind.
     */
    private var lastAnimatedPosition = -1
    private var listener: OnItemClickListener? = null

    fun setListener(listener: OnItemClickListener?) {
        this.listener = listener
    }
    fun getListener():OnItemClickListener? {
        return listener
    }

    fun getEmails(): ArrayList<ContactEmail>? {
        return emails
    }

    override fun getItemCount(): Int {
        return if (emails == null) 0 else emails.size
    }

    override fun onBindViewHolder(holder: EmailViewHolder, position: Int) {
        // The !! is safe to reach only because getItemCount reports 0 for a null list, so no
        // position is bound then.
        val email = emails!![position]
        val view = holder.itemView
        animateItem(view, position)
        holder.emailView.setText(email.getEmail())
        holder.emailView.requestFocus()
        // E-mails carry no mobile label; show them as home instead
        if (email.getLabel() == context.getString(R.string.title_mobile) || email.getLabel() == "Mobile") {
            val homeLabel = context.getString(R.string.title_home)
            email.setLabel(homeLabel)
        }
        holder.labelView.setText(email.getLabel())
        // The listener is read when the click happens, so a later setListener still applies; the
        // position is the one captured at bind time.
        holder.deleteButton.setOnClickListener{getListener()?.onClick(position, holder.deleteButton)}
        holder.labelView.setOnClickListener { getListener()?.onClick(position, holder.labelView) }
    }

    fun removeItem(position: Int) {
        emails?.removeAt(position)
        // Keeps the counter in step with the shorter list. For example, with 5 rows animated
        // (counter 4), one removal leaves the counter at 3, and rows 0 to 3 rebind without fading
        // again.
        lastAnimatedPosition--
        notifyDataSetChanged()
    }

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): EmailViewHolder {
        val view = EmailsAdapterView(context, fromEdit)
        return EmailViewHolder(view, this)
    }

    private fun animateItem(view: View, position: Int) {
        // Only positions past the highest one reached animate, so scrolling back up does not
        // replay the fade.
        if (position > lastAnimatedPosition) {
            val animation = AnimationUtils.loadAnimation(context, R.anim.alpha_swipe)
            view.startAnimation(animation)
            lastAnimatedPosition = position
        }
    }

    fun setLabel(position: Int, labelType: ContactFields.LabelType) {
        val item = emails!![position]
        // Stores the text derived from the chosen label type and rebinds only that row.
        item.setLabel(ContactFields.LabelType.toLabel(labelType))
        notifyItemChanged(position)
    }
}
