/*
 * Builds the More tab from a fixed list of rows, each pairing a title and an icon resource with
 * the action a tap runs, and binds that list to the tab's recycler through an inline adapter. Most
 * rows push a settings screen through the navigator by way of openSettings; the others start an
 * activity or open a dialog. The view is built in onCreateView and kept in moreView. onResume then
 * fills the profile header from it, so the header is refreshed each time the tab comes back.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Intent
import android.graphics.BitmapFactory
import android.os.Bundle
import android.support.v7.widget.RecyclerView
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.core.utils.MediaUtils
import com.zalrebex.zangi.core.utils.PhoneUtils
import com.zalrebex.zangi.core.utils.UserSettings
import com.zalrebex.zangi.items.ItemViewHolder
import com.zalrebex.zangi.items.ScreenTabMoreItem
import com.zalrebex.zangi.screens.BaseScreenFragment
import com.zalrebex.zangi.screens.PaidAndCreditFragment
import com.zalrebex.zangi.screens.RatesFragmentActivity
import com.zalrebex.zangi.screens.settings.transfer.BalanceTransferActivity
import com.zalrebex.zangi.utils.ScreenUtils

/**
 * The More tab: the user's profile at the top (a tap opens the account screen), then one row per
 * settings screen; the font size and invite rows open their dialogs.
 */
class ScreenTabMore : BaseScreenFragment() {

    /**
     * One menu entry. title and icon are resource ids, and open is what a tap on the row runs.
     */
    private class Row(val title: Int, val icon: Int, val open: () -> Unit)

    /**
     * Holds the tab view made in onCreateView; showProfile returns early while it is still null.
     */
    private var moreView: ScreenTabMoreItem? = null

    /**
     * The list is built once, when the fragment is constructed, so the e-mail is read only at that
     * time. listOfNotNull drops the null that the verify entry yields without an e-mail, so the
     * adapter's count and its last-row test both shrink by one: 17 entries become 16.
     */
    private val rows = listOfNotNull(
            Row(R.string.chat_settings, R.drawable.ic_action_chat) { openSettings(ChatSettingsFragment::class.java) },
            Row(R.string.notification_settings, R.drawable.ic_action_mute) { openSettings(NotificationSettingsFragment::class.java) },
            Row(R.string.zangi_language, R.drawable.ic_editor) { openSettings(ChooseLanguageFragment::class.java) },
            Row(R.string.font_scale_size_alert_title, R.drawable.ic_action_edit) { showFontScaleDialog() },
            Row(R.string.low_bandwidch_mode_title, R.drawable.menu_low_data_usage) { openSettings(LowDataUsageFragment::class.java) },
            Row(R.string.storage_settings_text, R.drawable.ic_action_save) { startActivity(Intent(activity, DataStorageActivity::class.java)) },
            Row(R.string.web_desk_scan_title, R.drawable.ic_action_share) { openSettings(WebDeskFragment::class.java) },
            Row(R.string.privacy_settings, R.drawable.ic_action_block_contact_) { openSettings(PrivacySettingsFragment::class.java) },
            Row(R.string.servics, R.drawable.ic_action_add_to_existing_) { openSettings(ServicesFragment::class.java) },
            Row(R.string.virtual_network, R.drawable.ic_action_out_call) { openSettings(VirtualNetworkFragment::class.java) },
            // An account made by e-mail may still verify a phone number.
            if (UserSettings.getEmail().isEmpty()) null else Row(R.string.verifay_phone_number, R.drawable.ic_action_call) { openSettings(VerifyPhoneNumberFragment::class.java) },
            Row(R.string.paid_calls, R.drawable.ic_action_out_call) { openSettings(PaidAndCreditFragment::class.java) },
            Row(R.string.title_about_credit, R.drawable.ic_action_out_call) { openSettings(AboutCreditFragment::class.java) },
            Row(R.string.rates_title, R.drawable.ic_action_callback) { startActivity(Intent(activity, RatesFragmentActivity::class.java)) },
            Row(R.string.transfer_button_text, R.drawable.ic_action_forward) { startActivity(Intent(activity, BalanceTransferActivity::class.java)) },
            Row(R.string.buy_credit_title, R.drawable.ic_action_call) { openBuyCredit() },
            Row(R.string.invite, R.drawable.ic_invite_frand_heart_cont_tab) { showInviteDialog(activity) })

    /**
     * Records the screen name as soon as the fragment is constructed, before any view exists.
     */
    init {
        setCurrentScreen(ScreenName.MORE_T)
    }

    /**
     * The tab view is built in code rather than inflated. The adapter reads rows directly, so it
     * always shows the list built at construction.
     */
    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        val view = ScreenTabMoreItem(inflater.context)
        moreView = view
        // The account header above the list opens the account screen the same way the rows open
        // theirs.
        view.findViewById<View>(R.id.my_accaunt).setOnClickListener { openSettings(ScreenMyAccount::class.java) }
        view.screenRecycler?.adapter = object : RecyclerView.Adapter<ItemViewHolder>() {
            override fun getItemCount() = rows.size

            // Every row uses the same view class, so there is a single view type for all
            // positions.
            override fun onCreateViewHolder(parent: ViewGroup, viewType: Int) = ItemViewHolder(ScreenTabItem(parent.context))

            override fun onBindViewHolder(holder: ItemViewHolder, position: Int) {
                val row = rows[position]
                val item = holder.itemView as ScreenTabItem
                // The fifth argument is GONE only at the last position (16 of 17 rows, or 15 of 16
                // without the verify row) and VISIBLE everywhere else.
                item.configureItem(getString(row.title), "", row.icon, View.GONE,
                        if (position == rows.size - 1) View.GONE else View.VISIBLE, false)
                // The listener is set again on every bind because holders are reused; a recycled
                // item must open its new row, not the one it showed before.
                item.setOnClickListener { row.open() }
            }
        }
        return view
    }

    override fun onResume() {
        super.onResume()
        // Runs on every resume, so a name or avatar changed on another screen shows on return.
        showProfile()
    }

    /**
     * The user's name and number, and the avatar when one is stored.
     */
    private fun showProfile() {
        val view = moreView ?: return
        val number = PhoneUtils.getCurrentNumber()
        val profile = NotificationHelper.getInstance().profileService.getMyProfile()
        // Null parts are skipped and the result is trimmed, so an empty first name with last name
        // "X" gives "X", and a profile with neither gives an empty string that falls back to the
        // placeholder.
        val name = listOfNotNull(profile?.firstName, profile?.lastName).joinToString(" ").trim()
        view.findViewById<TextView>(R.id.account_id).text = if (name.isEmpty()) getString(R.string.your_name) else name
        // The formatted number gets a leading plus; a missing number leaves the line empty.
        view.findViewById<TextView>(R.id.account).text = if (number.isNullOrEmpty()) "" else "+" + ScreenUtils.formatNumber(number)
        // Without a stored image the avatar view is left as it is rather than cleared.
        if (profile?.img.isNullOrEmpty()) return
        // The file is looked up by the current number. decodeFile returns null for a missing or
        // unreadable file, which also leaves the old image in place.
        val avatar = BitmapFactory.decodeFile(NotificationHelper.getInstance().profileService.getAvatarPath(number))
        if (avatar != null) {
            view.userAvatarImageView?.setImageBitmap(MediaUtils.getRoundedBitmap(avatar, 0))
        }
    }

    /**
     * Every settings screen opened from this tab goes through the navigator with no arguments and
     * the same false flag.
     */
    private fun openSettings(screen: Class<*>) {
        getNavigator().showFragment(screen, null, null, false)
    }
}
