/*
 * Backs the quick-chat smiley grid from a SmileDataProvider. The count and each item come directly
 * from the provider, and getView shows the item's resource in an ImageView. Cells are built in
 * code: full column width, 40dp tall, with 5dp padding and the image fitted to the centre.
 */
package com.zalrebex.zangi.adapter

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.AbsListView
import android.widget.BaseAdapter
import android.widget.ImageView
import com.zalrebex.zangi.items.SmileyItem
import com.zalrebex.zangi.utils.ScreenUtils
import com.zalrebex.zangi.utils.SmileDataProvider

/** The smiley grid of the quick-chat popup; each cell is the smiley's icon. */
class QuickChatSmileAdapter(private val activity: Activity, private val provider: SmileDataProvider) : BaseAdapter() {

    override fun getCount(): Int = provider.getCount()

    override fun getItem(position: Int): SmileyItem? {
        // A position the provider has no pair for gives null. Otherwise both halves of the pair
        // must be non-null, or the !! throws.
        val pair = provider.getItem(position) ?: return null
        return SmileyItem(pair.first!!, pair.second!!)
    }

    override fun getItemId(position: Int): Long = position.toLong()

    override fun getView(position: Int, convertView: View?, parent: ViewGroup?): View {
        val image = convertView as? ImageView ?: ImageView(activity).apply {
            val padding = ScreenUtils.dpToPx(5)
            setPadding(padding, padding, padding, padding)
            layoutParams = AbsListView.LayoutParams(AbsListView.LayoutParams.MATCH_PARENT, ScreenUtils.dpToPx(40))
            scaleType = ImageView.ScaleType.FIT_CENTER
        }
        // When getItem returns null, the image view is left untouched.
        getItem(position)?.let { image.setImageResource(it.resId) }
        return image
    }
}
