package com.elvotra.route220.util

import android.graphics.Bitmap
import android.util.LruCache

/**
 * One entry of the process-wide marker cache: [addBitmapToCache] stores [bitmap] under [key],
 * [checkIsImageCached] reads back what is stored under [key].
 */
class ImageCache(private val key: String, private val bitmap: Bitmap?) {

    fun addBitmapToCache() {
        // A null bitmap stores nothing and leaves any earlier entry under the key.
        bitmap?.let { cache.put(key, it) }
    }

    fun checkIsImageCached(): Bitmap? = cache.get(key)

    companion object {
        // At most 200 bitmaps, counted per entry and not by size; the least recently used is
        // evicted first.
        private val cache = LruCache<String, Bitmap>(200)
    }
}
