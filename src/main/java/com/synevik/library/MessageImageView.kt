/*
 * Shows one image in a chat message and forwards taps to an optional listener. bindImage runs once
 * at construction. It loads from imageSource when one is given, otherwise from imageUrl, and
 * otherwise clears the view. A click passes the link extracted from imageUrl together with the
 * source.
 */
package com.synevik.library

import android.content.Context
import android.view.LayoutInflater
import android.widget.FrameLayout
import coil.clear
import com.synevik.library.utils.views.messages.HcMessageView

internal class MessageImageView(
    context: Context,
    private val imageUrl: String?,
    private val imageSource: ImageSource?,
    private val listener: HcMessageView.ImageListener?
) : FrameLayout(context), ThemeAware {

    private val binding = ImageMessageBinding.inflate(LayoutInflater.from(context), this, true)

    init {
        bindImage()
    }

    private fun bindImage() {
        val image = binding.hcImage

        // Extracts the image link from the text, falling back to the whole text
        val url = imageUrl?.let { url ->
            var result: String
            try {
                // Group 1 holds the link up to its image-type ending. Characters matched after it,
                // up to a comma, semicolon or whitespace, are dropped.
                val regex =
                    Regex("(http[s]?:\\/\\/[^\\\\\\n\\s]+(?:(?:\\.png|jpg|jpeg|gif|svg)))[^,;\\s]*\\)?")
                val matchResult = regex.find(url)

                result = matchResult?.groups?.get(1)?.value ?: url
            } catch (e: Exception) {
                result = url
            }

            return@let result
        }

        if (imageSource != null) {
            ImageLoader.loadImage(image, imageSource)
        } else if (imageUrl != null) {
            // The raw imageUrl is loaded, not the extracted link.
            ImageLoader.loadUrl(image, imageUrl)
        } else {
            image.setImageBitmap(null)
            // Coil's clear cancels any pending request for this view.
            image.clear()
        }

        setOnClickListener {
            listener?.onImageClick(url, imageSource)
        }
        setOnLongClickListener {
            listener?.onImageLongClick()
            // Returning true consumes the long press so it does not also fire a click.
            true
        }
    }

    override fun applyTheme(themeController: ThemeController) {
    }
}
