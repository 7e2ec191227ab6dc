package com.zalrebex.zangi.extended.dragndrop

import android.content.Intent
import android.os.Bundle
import android.support.v7.app.AppCompatActivity
import android.support.v7.widget.LinearLayoutManager
import android.support.v7.widget.RecyclerView
import android.support.v7.widget.helper.ItemTouchHelper
import android.view.ViewGroup
import android.widget.CheckBox
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.core.model.sticker.StickerBucket
import com.zalrebex.zangi.core.utils.AppConstants
import com.zalrebex.zangi.utils.ScreenUtils
import java.util.Collections

/**
 * The sticker settings of the emoji panel: one row per sticker pack, checked while the pack's tab
 * is shown. Unchecking hides the pack; dragging a row moves the pack's tab. The panel reloads its
 * tabs when this screen closes.
 */
class DragNDropListActivity : AppCompatActivity() {

    private val buckets = ArrayList<StickerBucket>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        ZangiEngine.getInstance().stickerService.stickerBuckets.filterTo(buckets) { !it.isDeleted }
        val list = RecyclerView(this)
        list.layoutManager = LinearLayoutManager(this)
        list.adapter = BucketAdapter()
        ItemTouchHelper(object : ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP or ItemTouchHelper.DOWN, 0) {
            override fun onMove(recyclerView: RecyclerView, from: RecyclerView.ViewHolder, to: RecyclerView.ViewHolder): Boolean {
                Collections.swap(buckets, from.adapterPosition, to.adapterPosition)
                list.adapter?.notifyItemMoved(from.adapterPosition, to.adapterPosition)
                saveOrder()
                return true
            }

            override fun onSwiped(viewHolder: RecyclerView.ViewHolder, direction: Int) {}
        }).attachToRecyclerView(list)
        setContentView(list)
    }

    /** The row order becomes the packs' sort order. */
    private fun saveOrder() {
        buckets.forEachIndexed { index, bucket ->
            bucket.sortOrder = index.toLong()
            ZangiEngine.getInstance().stickerService.updateBucketDate(bucket.id, index.toLong())
        }
    }

    override fun onPause() {
        super.onPause()
        sendBroadcast(Intent(AppConstants.stickerFeaturedBucketCompleteAction))
    }

    private inner class BucketAdapter : RecyclerView.Adapter<RecyclerView.ViewHolder>() {

        override fun getItemCount(): Int = buckets.size

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): RecyclerView.ViewHolder {
            val row = CheckBox(parent.context)
            val padding = ScreenUtils.dpToPx(16)
            row.setPadding(padding, padding, padding, padding)
            row.layoutParams = RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT)
            return object : RecyclerView.ViewHolder(row) {}
        }

        override fun onBindViewHolder(holder: RecyclerView.ViewHolder, position: Int) {
            val bucket = buckets[position]
            val row = holder.itemView as CheckBox
            row.setOnCheckedChangeListener(null)
            row.text = bucket.name
            row.isChecked = bucket.isVisible
            row.setOnCheckedChangeListener { _, checked ->
                bucket.isVisible = checked
                ZangiEngine.getInstance().stickerService.setBucketEnabled(bucket.id, checked)
            }
        }
    }
}
