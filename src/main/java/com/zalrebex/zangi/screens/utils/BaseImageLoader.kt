package com.zalrebex.zangi.screens.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.drawable.BitmapDrawable
import android.graphics.drawable.ColorDrawable
import android.graphics.drawable.Drawable
import android.graphics.drawable.TransitionDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.support.v4.app.Fragment
import android.support.v4.app.FragmentManager
import android.widget.ImageView
import com.atomcall.atom.R
import java.lang.ref.WeakReference
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

/**
 * Loads images for image views: a subclass decodes in processBitmap, which runs off the main
 * thread, and the result goes into the shared memory cache and onto the view, unless the view has
 * been given another image meanwhile. A cached image is set at once. defaultRes (when not 0) shows
 * while decoding and when the decode gives nothing. With fadeIn a decoded image fades in.
 */
abstract class BaseImageLoader @JvmOverloads constructor(context: Context?, private val fadeIn: Boolean, private val skipMemoryCache: Boolean = false) {

    /** imageSize is the side the subclass decodes to; the base class does not use it. */
    constructor(context: Context?, imageSize: Int) : this(context, false)

    protected val contextRef = WeakReference(context)

    @JvmField
    protected var imageCache: ImageCache? = getInstance()

    protected abstract fun processBitmap(data: Any): Bitmap?

    fun loadImage(data: Any?, imageView: ImageView?, defaultRes: Int) {
        if (data == null || imageView == null) return
        val key = data.toString()
        imageView.setTag(TAG_KEY, key)
        val cached = if (skipMemoryCache) null else imageCache?.get(key)
        if (cached != null) {
            imageView.setImageBitmap(cached)
            return
        }
        if (defaultRes != 0) imageView.setImageResource(defaultRes) else imageView.setImageDrawable(null)
        val viewRef = WeakReference(imageView)
        executor.execute {
            val bitmap = try {
                processBitmap(data)
            } catch (e: Exception) {
                null
            }
            if (bitmap != null && !skipMemoryCache) imageCache?.put(key, bitmap)
            mainHandler.post {
                val view = viewRef.get() ?: return@post
                // The view was rebound to other data while this one decoded.
                if (view.getTag(TAG_KEY) != key) return@post
                if (bitmap == null) return@post
                if (fadeIn) {
                    val fade = TransitionDrawable(arrayOf<Drawable>(view.drawable ?: ColorDrawable(0), BitmapDrawable(view.resources, bitmap)))
                    view.setImageDrawable(fade)
                    fade.startTransition(200)
                } else {
                    view.setImageBitmap(bitmap)
                }
            }
        }
    }

    /** Keeps the cache across configuration changes, under the tag "ImageCache". */
    class RetainFragment : Fragment() {
        var cache: ImageCache? = null

        override fun onCreate(savedInstanceState: Bundle?) {
            super.onCreate(savedInstanceState)
            retainInstance = true
        }
    }

    companion object {
        private val TAG_KEY = R.id.image_loader_key
        private val executor: ExecutorService = Executors.newFixedThreadPool(3)
        private val mainHandler = Handler(Looper.getMainLooper())
        private var cache: ImageCache? = null

        /**
         * Makes (or finds again, after a configuration change) the shared cache, sized to the
         * given part of the app's memory, e.g. 0.05f for 5%.
         */
        @JvmStatic
        fun addImageCache(fragmentManager: FragmentManager?, memoryPart: Float) {
            var fragment = fragmentManager?.findFragmentByTag("ImageCache") as? RetainFragment
            if (fragmentManager != null && fragment == null) {
                fragment = RetainFragment()
                fragmentManager.beginTransaction().add(fragment, "ImageCache").commitAllowingStateLoss()
            }
            val retained = fragment?.cache
            cache = retained ?: cache ?: ImageCache((Runtime.getRuntime().maxMemory() * memoryPart).toInt())
            fragment?.cache = cache
        }

        /** The shared cache; 5% of the memory unless addImageCache sized it. */
        @JvmStatic
        fun getInstance(): ImageCache {
            return cache ?: ImageCache((Runtime.getRuntime().maxMemory() * 0.05f).toInt()).also { cache = it }
        }
    }
}
