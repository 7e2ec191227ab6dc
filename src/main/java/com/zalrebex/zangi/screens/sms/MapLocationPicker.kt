/*
 * Builds a screen in code with one text line and one send button, asks for fine location
 * permission if it is missing, and then reads the newest last-known fix from the enabled
 * providers. The coordinates show at once. An address lookup runs on MainApplication.mainExecutor,
 * and when it succeeds it replaces the text and fills address. Sending takes the current
 * conversation and the reply pick from ChatNavigator, clears the pick and finishes. The activity
 * registers itself weakly in ChatNavigator.mapLocationPicker and removes itself only while it is
 * still the registered instance.
 */
package com.zalrebex.zangi.screens.sms

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.os.Bundle
import android.support.v4.app.ActivityCompat
import android.view.Gravity
import android.widget.Button
import android.widget.LinearLayout
import android.widget.TextView
import com.atomcall.atom.R
import com.zalrebex.zangi.MainApplication
import com.zalrebex.zangi.ZangiEngine
import com.zalrebex.zangi.dpToPx
import com.zalrebex.zangi.screens.ChatNavigator
import java.lang.ref.WeakReference
import java.util.Locale

/**
 * Sends the device's location to the chat on screen: the last known fix, with its address when
 * the geocoder finds one. The message carries "latitude*longitude" and the address as its text.
 */
class MapLocationPicker : AppModeNotifierActivity() {
    private var location: Location? = null
    private var address: String = ""
    private lateinit var info: TextView

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Held through a WeakReference, so the navigator's field does not keep a finished activity
        // alive.
        ChatNavigator.mapLocationPicker = WeakReference(this)
        val root = LinearLayout(this)
        root.orientation = LinearLayout.VERTICAL
        root.gravity = Gravity.CENTER
        root.setPadding(dpToPx(16), dpToPx(16), dpToPx(16), dpToPx(16))
        info = TextView(this)
        info.gravity = Gravity.CENTER
        root.addView(info)
        val send = Button(this)
        send.setText(R.string.send_location_message)
        send.setOnClickListener { sendLocation() }
        root.addView(send)
        setContentView(root)
        title = getString(R.string.location_title)
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, arrayOf(Manifest.permission.ACCESS_FINE_LOCATION), LOCATION_REQUEST)
        } else {
            readLocation()
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Only the first result is checked because only one permission is asked for. If it is
        // denied, location stays null and the send button does nothing.
        if (requestCode == LOCATION_REQUEST && grantResults.isNotEmpty() && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            readLocation()
        }
    }

    @Suppress("MissingPermission")
    private fun readLocation() {
        val manager = getSystemService(Context.LOCATION_SERVICE) as LocationManager
        // Keeps the fix with the largest time, i.e. the most recent one. For example, gps at time
        // 1000 and network at 1500 gives the network fix. It is null when no enabled provider has
        // a fix.
        location = manager.getProviders(true).mapNotNull { manager.getLastKnownLocation(it) }.maxBy { it.time }
        val fix = location ?: return
        // Locale.US keeps a dot as the decimal separator, with five places, e.g. "40.18111,
        // 44.51361".
        info.text = String.format(Locale.US, "%.5f, %.5f", fix.latitude, fix.longitude)
        MainApplication.mainExecutor.execute {
            val line = try {
                // Any exception or an empty result gives null, which leaves address empty and the
                // coordinates on screen.
                Geocoder(this, Locale.getDefault()).getFromLocation(fix.latitude, fix.longitude, 1)?.firstOrNull()?.getAddressLine(0)
            } catch (e: Exception) {
                null
            }
            if (line != null) {
                // Written on the executor thread and read by sendLocation on the UI thread.
                // Sending before the lookup ends sends an empty address.
                address = line
                runOnUiThread { info.text = line }
            }
        }
    }

    private fun sendLocation() {
        val fix = location ?: return
        val conversation = ChatNavigator.getCurrentConversation() ?: return
        val jid = conversation.conversationJid ?: return
        val reply = ChatNavigator.getSelectedMessage()
        ChatNavigator.setSelectedMessage(null)
        // The body uses Double's full toString precision, not the five places shown on screen.
        ZangiEngine.getInstance().messagingService.sendTextMessage(jid, "${fix.latitude}*${fix.longitude}", conversation.isGroup, address, reply)
        finish()
    }

    override fun onDestroy() {
        super.onDestroy()
        // The identity check lets a newer picker's registration survive when an older instance is
        // destroyed.
        if (ChatNavigator.mapLocationPicker?.get() === this) ChatNavigator.mapLocationPicker = null
    }

    companion object {
        private const val LOCATION_REQUEST = 1013
    }
}
