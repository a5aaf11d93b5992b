package com.asda.bih.internal

import android.content.Context
import com.bumptech.glide.Glide
import com.bumptech.glide.RequestManager

/**
 * The entry point Glide's annotation processor generates for an app: requests through Glide with the
 * app's default options.
 */
object GlideApp {
    @JvmStatic
    fun with(context: Context): RequestManager = Glide.with(context)
}
