/*
 * Builds a vertical settings screen entirely in code, showing an account email and a tappable
 * phone-number verification row. The constructor stacks four sections: an intro text, the email
 * block, the verification row and a closing note. Each section is followed by a 1dp divider, so
 * the order of the calls is the order on screen. Taps on the row go to the delegate given through
 * setDelegate. A configuration flag decides whether a numbered badge sits at the right of that
 * row.
 */
package com.zalrebex.zangi.screens.settings.more.settings

import android.content.Context
import android.support.v4.content.ContextCompat
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView

import com.atomcall.atom.R
import com.zalrebex.zangi.NotificationHelper
import com.zalrebex.zangi.dpToPx

import org.jetbrains.anko.backgroundColor
import org.jetbrains.anko.matchParent
import org.jetbrains.anko.textColor
import org.jetbrains.anko.wrapContent

class ScreenVerifayPhoneNumberFr : LinearLayout {

    lateinit var verifayPhoneNumberText: TextView;
    lateinit var emailLayout: LinearLayout;
    lateinit var verifayPhoneNumberLayout: RelativeLayout;
    lateinit var tvVerifayPhoneNumaberTextView: TextView;
    lateinit var tvVerifyPhoneNumberIcon: TextView;
    lateinit var tvEmail: TextView;
    lateinit var tvEmailValue: TextView;
    lateinit var tvText: TextView;

    /**
     * The delegate is nullable. While it is null, taps on the verification row are ignored.
     */
    private var delegate: VerifayPhoneNumberDelegate? = null;
    /**
     * Holds only the most recent divider, because each createView call overwrites it. After
     * construction it points to the last divider, below tvText.
     */
    lateinit var view: View;

    /**
     * Each create call ends with addView on this layout, so swapping calls reorders the sections.
     * The lateinit fields are only assigned inside these calls.
     */
    constructor(context: Context) : super(context) {
        orientation = LinearLayout.VERTICAL;
        setLayoutParams(ViewGroup.LayoutParams(matchParent, matchParent));
        createVerifayPhoneNumberText();
        createView();
        createEmailLayout();
        createView();
        createVerifayPhoneNumberLayout();
        createView();
        createTvText();
        createView();
    }

    /**
     * emailLayout must be assigned before createTvEmail and createTvEmailValue run, because both
     * add their views to it. Calling them earlier throws for an uninitialized lateinit property.
     */
    fun createEmailLayout() {
        emailLayout = LinearLayout(context);
        emailLayout.orientation = VERTICAL;
        var params = LinearLayout.LayoutParams(matchParent, wrapContent);
        params.setMargins(dpToPx(18), dpToPx(18), dpToPx(18), dpToPx(18));
        emailLayout.layoutParams = params;
        createTvEmail();
        createTvEmailValue();
        addView(emailLayout);
    }

    fun createTvEmail() {
        tvEmail = TextView(context);
        tvEmail.text = "Email";
        tvEmail.textSize = 16F;
        tvEmail.textColor = ContextCompat.getColor(context, R.color.verify_phone_text_color);
        var params = LinearLayout.LayoutParams(wrapContent, wrapContent);
        tvEmail.layoutParams = params;
        emailLayout.addView(tvEmail);
    }

    fun createTvEmailValue() {
        tvEmailValue = TextView(context);
        tvEmailValue.textSize = 16F;
        tvEmailValue.text = "user@mail.example";
        tvEmailValue.textColor = ContextCompat.getColor(context, R.color.app_main_color);
        var params = LinearLayout.LayoutParams(wrapContent, wrapContent);
        tvEmailValue.layoutParams = params;
        emailLayout.addView(tvEmailValue);
    }

    fun createTvText() {
        tvText = TextView(context);
        tvText.textSize = 14F;
        tvText.text = context.getString(R.string.By_also_verifying_your_phone_number);
        tvText.textColor = ContextCompat.getColor(context, R.color.verify_phone_text_color);
        var params = LinearLayout.LayoutParams(matchParent, wrapContent);
        params.setMargins(dpToPx(18), dpToPx(18), dpToPx(18), dpToPx(18));
        tvText.layoutParams = params;
        addView(tvText);
    }

    fun createTvVerifayPhoneNumberTextView() {
        tvVerifayPhoneNumaberTextView = TextView(context);
        tvVerifayPhoneNumaberTextView.textSize = 16F;
        tvVerifayPhoneNumaberTextView.text = context.getString(R.string.verifay_phone_number);
        tvVerifayPhoneNumaberTextView.textColor = ContextCompat.getColor(context, R.color.app_main_color);
        // These are RelativeLayout params because the view's parent is verifayPhoneNumberLayout,
        // not this LinearLayout.
        var params = RelativeLayout.LayoutParams(wrapContent, wrapContent);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        // The 10dp bottom margin applies inside the centred placement, so the label sits slightly
        // above the row's vertical centre.
        params.setMargins(0, 0, 0, dpToPx(10));
        tvVerifayPhoneNumaberTextView.layoutParams = params;
        verifayPhoneNumberLayout.addView(tvVerifayPhoneNumaberTextView);
    }

    fun createTvVerifyPhoneNumberIcon() {
        tvVerifyPhoneNumberIcon = TextView(context);
        tvVerifyPhoneNumberIcon.textSize = 15F;
        tvVerifyPhoneNumberIcon.text = "1";
        tvVerifyPhoneNumberIcon.gravity = Gravity.CENTER;
        tvVerifyPhoneNumberIcon.textColor = ContextCompat.getColor(context, R.color.color_white);
        tvVerifyPhoneNumberIcon.setBackgroundResource(R.drawable.verify_phone_bg);
        var params = RelativeLayout.LayoutParams(wrapContent, wrapContent);
        // Pins the badge to the right edge, opposite the label. Both are vertically centred, so
        // they share a line.
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        params.addRule(RelativeLayout.CENTER_VERTICAL);
        tvVerifyPhoneNumberIcon.layoutParams = params;
        verifayPhoneNumberLayout.addView(tvVerifyPhoneNumberIcon);
    }

    /**
     * The row container is created first, since both child builders add to
     * verifayPhoneNumberLayout.
     */
    fun createVerifayPhoneNumberLayout() {
        verifayPhoneNumberLayout = RelativeLayout(context);
        // The delegate is read when the click happens, not when the listener is built. A delegate
        // set after construction still receives clicks.
        verifayPhoneNumberLayout.setOnClickListener { view ->
            delegate?.onVerifayPhoneNumberClick();
        }
        var params = LinearLayout.LayoutParams(matchParent, wrapContent);
        params.setMargins(dpToPx(18), dpToPx(18), dpToPx(18), dpToPx(18));
        verifayPhoneNumberLayout.layoutParams = params;
        createTvVerifayPhoneNumberTextView();
        // The default is false, so the badge is added when the key is missing or false. It is left
        // out only when the key is true.
        if(!NotificationHelper.getInstance().getConfigurationService().getBoolean("verifyPhoneNumberIcon", false)) {
            createTvVerifyPhoneNumberIcon();
        }
        addView(verifayPhoneNumberLayout);
    }

    fun createVerifayPhoneNumberText() {
        verifayPhoneNumberText = TextView(context);
        verifayPhoneNumberText.textColor = ContextCompat.getColor(context, R.color.verify_phone_text_color);
        verifayPhoneNumberText.text = context.getString(R.string.You_have_verified_your_account_with_the_following_email_address);
        verifayPhoneNumberText.textSize = 14F;
        var params = LinearLayout.LayoutParams(matchParent, wrapContent);
        // This uses 24dp vertical margins, where the other sections use 18dp, giving the top text
        // more space.
        params.setMargins(dpToPx(18), dpToPx(24), dpToPx(18), dpToPx(24));
        verifayPhoneNumberText.layoutParams = params;
        addView(verifayPhoneNumberText);
    }

    // Adds a thin divider line between sections
    fun createView() {
        view = View(context);
        view.backgroundColor = ContextCompat.getColor(context, R.color.divider_color);
        // The height is dpToPx(1), giving a 1dp line. The 18dp side margins match the sections'
        // horizontal inset, and there is no vertical margin, so spacing comes from the
        // neighbouring sections.
        var params = LinearLayout.LayoutParams(matchParent, dpToPx(1));
        params.setMargins(dpToPx(18), 0, dpToPx(18), 0);
        view.layoutParams = params;
        addView(view);
    }

    public fun getDelegate(): VerifayPhoneNumberDelegate? {
        return delegate;
    }

    /**
     * Replaces any earlier delegate. Passing null stops row taps from going anywhere.
     */
    public fun setDelegate(delegate: VerifayPhoneNumberDelegate?) {
        this.delegate = delegate;
    }

    /**
     * Implemented by whoever hosts this screen. Its single callback fires on each tap of the
     * verification row.
     */
    public interface VerifayPhoneNumberDelegate {
        fun onVerifayPhoneNumberClick();
    }
}
