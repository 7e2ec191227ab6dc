package com.zalrebex.zangi.screens.settings.more.settings

import android.os.Bundle
import android.support.v7.widget.Toolbar
import com.atomcall.atom.R
import com.zalrebex.zangi.core.model.sms.info.ConversationSize
import com.zalrebex.zangi.screens.sms.AppModeNotifierActivity

/**
 * The storage screen: the cache usage per chat, with the sizes read before the list is built.
 * Deleting from the list hands the new sizes back through setCaches.
 */
class DataStorageActivity : AppModeNotifierActivity() {
    private var fragment: CacheUsageFragment? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.base_fragment_activity)
        val toolbar = findViewById<Toolbar>(R.id.toolbar)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        toolbar.setNavigationOnClickListener { finish() }
        val cacheFragment = CacheUsageFragment()
        cacheFragment.setConversationSizes(ConversationSize.getList())
        fragment = cacheFragment
        supportFragmentManager.beginTransaction().replace(R.id.main_layout_general, cacheFragment).commit()
    }

    fun setCaches(sizes: List<ConversationSize>?) {
        fragment?.setConversationSizes(sizes)
    }
}
