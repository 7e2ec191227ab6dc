/*
 * Shows one GIF full-screen over a dimmed background and opens an action sheet to send it and to
 * either save or delete it, depending on whether storage already holds it. onCreateView reads the
 * GIF from the "giphyResult" argument, then buildView uses it to pick a local file or the remote
 * URL and to build the sheet items. stringResources mirrors sheetItems by index, so
 * onActionSelected can map a clicked position back to its title resource. Every sheet action ends
 * with onBackPressed, and the back key or a tap on the background removes the fragment first;
 * onDestroy then notifies any registered DismissListener.
 */
package com.zalrebex.zangi.screens.gifs

import android.content.Context
import android.os.Bundle
import android.support.v4.content.ContextCompat
import android.support.v7.app.AppCompatActivity
import android.util.DisplayMetrics
import android.view.Gravity
import android.view.KeyEvent
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import com.atomcall.atom.R
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.adapter.BottomSheetAdapter
import com.zalrebex.zangi.core.gif.GifItem as GiphyResult
import com.zalrebex.zangi.core.model.sms.Conversation
import com.zalrebex.zangi.core.utils.Logger
import com.zalrebex.zangi.core.utils.MediaUtils
import com.zalrebex.zangi.listeners.BottomSheetItemClickListener
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.ChatNavigator
import com.zalrebex.zangi.screens.contacts.ActionSheetDialog
import com.bumptech.glide.Glide
import java.io.File

class GifActionSheet : BaseScreenFragment() {

    interface DismissListener {
        fun onDismissed()
    }

    /**
     * Read once, when the fragment instance is constructed, rather than when the sheet is shown;
     * both send paths take its jid and group flag from here.
     */
    private val conversation: Conversation? = ZangiEngine.getInstance().messagingService.currentConversation

    private var appCompatActivity: AppCompatActivity? = null


    private var giphyResult: GiphyResult? = null
    private var bottomSheet: ActionSheetDialog? = null
    private var listener: DismissListener? = null

    /**
     * Index i holds the title of sheet item i, so it must be filled by buildView before any click
     * is handled.
     */
    private lateinit var stringResources: ArrayList<Int>

    private fun buildView(): View {
        val mainView = LinearLayout(context)
        val params = LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT)
        mainView.setBackgroundColor(ContextCompat.getColor(context ?: MainApplication.appContext, R.color.parcent_80_black_transparent_color))
        mainView.layoutParams = params
        mainView.isClickable = true
        mainView.gravity = Gravity.CENTER
        val image = ImageView(context)
        // The height is fixed at 320 dp while the width wraps; FIT_CENTER keeps the GIF's aspect
        // ratio inside that box.
        val sideSize = dpToPx(320, context!!)
        val imageParams = LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, sideSize)
        imageParams.gravity = Gravity.CENTER
        image.scaleType = ImageView.ScaleType.FIT_CENTER
        image.isClickable = true


        // Prefer the locally saved gif file, otherwise load it from the result itself
        if (giphyResult?.id != null) {
            // Checks both that a path exists and that the file is on disk before loading from it.
            // With a null id neither branch runs and the image stays empty.
            if (MediaUtils.getGifFile(giphyResult?.id!!)?.absolutePath != null && File(MediaUtils.getGifFile(giphyResult?.id!!)?.absolutePath).exists()) {
                Glide.with(context!!).asGif().load(File(MediaUtils.getGifFile(giphyResult?.id!!)?.absolutePath)).into(image)
            } else {
                Glide.with(context!!).asGif().load(giphyResult?.url).into(image)
            }
        }

        image.layoutParams = imageParams
        mainView.addView(image)
        // Holds the host activity; the sheet is shown through its supportFragmentManager further
        // down.
        appCompatActivity = activity as AppCompatActivity?
        val sheetItems = ArrayList<BottomSheetAdapter.SheetItem>()
        stringResources = ArrayList()

        // A non-null record means this GIF is already stored, which decides whether the second
        // item offers delete or save.
        val res = BaseScreenFragment.getStorageService().getGiphy(giphyResult?.id)

        // Send is always item 0; item 1 is delete when stored, save otherwise, keeping both lists
        // the same length and order.
        stringResources.add(0,R.string.send_gif)
        sheetItems.add(0, BottomSheetAdapter.SheetItem(R.drawable.ic_action_send, R.string.send_gif))

        if (res != null){
            stringResources.add(1,R.string.delete_gif)
            sheetItems.add(1, BottomSheetAdapter.SheetItem(R.drawable.ic_action_delete, R.string.delete_gif))
        }else{
            stringResources.add(1,R.string.save_gif)
            sheetItems.add(1, BottomSheetAdapter.SheetItem(R.drawable.ic_action_save, R.string.save_gif))
        }

        val adapter = BottomSheetAdapter(context, sheetItems)
        bottomSheet = ActionSheetDialog()

        var bundle = Bundle()
        bundle.putBoolean("DimAmountMinValue", true)
        bottomSheet?.arguments = bundle

        bottomSheet?.setItemClickListener(BottomSheetItemClickListener { onActionSelected(it) })
        bottomSheet?.setAdapter(adapter)
        // The sheet is shown only while the activity exists and is not finishing.
        if(activity != null){
            if(!activity!!.isFinishing){
                bottomSheet?.show(this.appCompatActivity?.supportFragmentManager, "")
            }
        }
        return mainView
    }

    private fun onActionSelected(index: Int) {
        val titleResId = stringResources[index]
        // The when matches on the title resource, not the raw index, so the branch taken follows
        // whichever item buildView put at that position.
        when (titleResId) {


            R.string.save_gif -> {
                Logger.e("GIPHY ","bottom menu click ->     save_gif ")
                ZangiEngine.getInstance().messagingService.saveGif(giphyResult)
            }



            R.string.send_gif -> {
                // Storage is checked again at click time. If the GIF is not stored, the fourth
                // sendToServer argument is true; if it is stored, false.
                val res = BaseScreenFragment.getStorageService().getGiphy(giphyResult?.id)


                if(res == null){
                    Logger.e("GIPHY ","bottom menu clic ->     send_gif     ->   giphyResult?.id == null")

                    ZangiEngine.getInstance().messagingService.sendToServer(giphyResult,conversation!!.conversationJid, conversation!!.isGroup,true, ChatNavigator.getSelectedMessage())

                    // The selected message is cleared after sending, so a later send does not pick
                    // it up again.
                    ChatNavigator.setSelectedMessage(null)
                }else{
                    Logger.e("GIPHY ","bottom menu clic ->     send_gif     ->   giphyResult?.id != null")
                    ZangiEngine.getInstance().messagingService.sendToServer(giphyResult,conversation!!.conversationJid, conversation!!.isGroup,false, ChatNavigator.getSelectedMessage())
                    ChatNavigator.setSelectedMessage(null)
                }
            }
            R.string.delete_gif -> {
                Logger.e("GIPHY ","bottom menu clic ->     delete_gif ")
                ZangiEngine.getInstance().messagingService.deleteGif(giphyResult)
            }
        }
        // Whichever action ran, the screen then closes through the activity's back handling.
        activity!!.onBackPressed()
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The argument must be present and must be a GifItem. It replaces any value passed earlier
        // to setGiphyResult.
        giphyResult = arguments?.get("giphyResult") as GiphyResult
        return buildView()
    }

    override fun onDestroy() {
        super.onDestroy()
        if (listener != null) {
            listener!!.onDismissed()
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // Focus is needed so the root view receives the back key events handled below.
        view.isFocusableInTouchMode = true
        view.requestFocus()
        // Every ACTION_DOWN is consumed, but only BACK acts on it; other actions, such as
        // ACTION_UP, return false.
        view.setOnKeyListener { view, i, keyEvent ->
            if (keyEvent.action == KeyEvent.ACTION_DOWN) {
                when (i) {
                    KeyEvent.KEYCODE_BACK -> {
                        // The fragment is removed in its own transaction before onBackPressed
                        // runs.
                        activity?.supportFragmentManager?.beginTransaction()
                                ?.remove(this)
                                ?.commit()
                        activity?.onBackPressed()
                    }
                }
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }
        view.isClickable = true
        // The image is clickable itself, so only taps on the dimmed area around it reach this
        // listener and close the screen.
        view.setOnClickListener {
            activity?.supportFragmentManager?.beginTransaction()
                    ?.remove(this)
                    ?.commit()
            activity?.onBackPressed()
        }
    }

    /**
     * The listener is only called from onDestroy, so it fires however the fragment goes away.
     */
    fun setDismissListener(listener: DismissListener?) {
        this.listener = listener
    }

    fun setGiphyResult(giphyResult: GiphyResult?) {
        this.giphyResult = giphyResult
    }

    private fun dpToPx(dp: Int, context: Context): Int {
        val displayMetrics = context.resources.displayMetrics
        // This scales by the logical density bucket over 160. For
        // example, a densityDpi of 320 turns 320 dp into 640 px.
        return Math.round(dp * (displayMetrics.densityDpi.toFloat() / DisplayMetrics.DENSITY_DEFAULT))

    }
}
