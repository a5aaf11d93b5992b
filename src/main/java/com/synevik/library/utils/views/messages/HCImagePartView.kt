/*
 * A frame view that shows one image from a chat message, loading it with ImageLoader after pulling
 * the URL out of the given text. Its margins depend on the neighbouring parts. Taps and long
 * presses go to the message listener, and a tap passes the extracted link.
 */
package com.synevik.library.utils.views.messages

import android.content.Context
import android.view.LayoutInflater
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import com.synevik.library.R
import com.synevik.library.databinding.ImagePartBinding
import com.synevik.library.tools.ui.DimensionUtils
import com.synevik.library.tools.ui.ImageLoader

class HCImagePartView(
    context: Context,
    private val image: String,
    private val isTopMarginNeed: Boolean,
    private val isBottomMarginNeed: Boolean,
    private val textListener: HCMessageView.TextListener? = null
) : FrameLayout(context) {

    private val binding = ImagePartBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        bindImage()
    }

    private fun bindImage() {
        // Takes the image URL out of a markdown image or a plain link, else uses the text as is
        val imageLink = try {
            val regex = Regex("(?:\\!\\[[\\w ]*\\][\\(]?)?(http[s]?:\\/\\/[^\\\\\\n\\s]+(?:(?:\\.(?:png|jpg|jpeg|gif|svg))|(?:[0-9a-f]{8}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{4}-[0-9a-f]{12}\\/))[^,;\\s)]*)\\)?")

            regex.find(image)?.groups?.get(1)?.value ?: image
        } catch (ex: Exception) {
            image
        }

        ImageLoader.load(binding.hcImage, imageLink)

        val layoutParams = LinearLayout.LayoutParams(
            DimensionUtils.getDimensionPixelSize(context, R.dimen.hc_max_message_elements_wight),
            ViewGroup.LayoutParams.WRAP_CONTENT
        )

        val defaultSpace = DimensionUtils.getDimensionPixelSize(context, R.dimen.hc_default_text_space)
        val halfDefaultSpace =
            DimensionUtils.getDimensionPixelSize(context, R.dimen.hc_half_default_text_space)

        // The top margin is the full space when requested and half of it otherwise. The bottom
        // margin is the full space or none.
        layoutParams.setMargins(
            0,
            if (isTopMarginNeed) defaultSpace else halfDefaultSpace,
            0,
            if (isBottomMarginNeed) defaultSpace else 0
        )

        this.layoutParams = layoutParams

        setOnClickListener { textListener?.onImageClick(imageLink) }

        setOnLongClickListener {
            textListener?.onLongClick()
            // Returning true consumes the long press, so no click fires after it.
            return@setOnLongClickListener true
        }
    }
}
