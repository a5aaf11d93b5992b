/*
 * Shows a fixed-size video preview card inside a message and fills it in once preview data
 * arrives. On construction it asks the text listener to load the preview for videoUrl. The
 * callback stores the returned model and then shows either the title and thumbnail, or a "404"
 * bitmap when the title is "Not found" or the URL is null. The card also sets its own size and
 * margins from dimension resources and applies an optional text size and typeface. A click
 * forwards the stored model to the listener, and a long click is forwarded as a plain event.
 */
package com.synevik.library.utils.views.messages

import android.content.Context
import android.graphics.Typeface
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import com.gapps.library.api.models.video.VideoPreviewModel
import com.synevik.library.R
import com.synevik.library.common.extensions.fadeIn
import com.synevik.library.common.extensions.getColorCompat
import com.synevik.library.common.extensions.getDimenPx
import com.synevik.library.common.extensions.loadImage
import com.synevik.library.common.extensions.toTextBitmap
import com.synevik.library.databinding.VideoPartBinding

internal class HCVideoPartView(
    context: Context,
    private val videoUrl: String,
    private val isTopMarginNeed: Boolean,
    private val isBottomMarginNeed: Boolean,
    private val textSize: Float = 0F,
    private val typeface: Typeface? = null,
    private val textListener: HCMessageView.TextListener? = null
) : FrameLayout(context) {

    private val binding: VideoPartBinding = VideoPartBinding.inflate(LayoutInflater.from(context), this, true)

    /**
     * This is public, so code outside this class can also set it, and the click handler forwards
     * whatever it holds at the time of the click.
     */
    var videoPreviewModel: VideoPreviewModel? = null

    init {
        setupViews()
    }

    private fun setupViews() {
        // The preview arrives later through the listener callback. Until then videoPreviewModel
        // stays null, and a click does nothing.
        textListener?.onVideoLoad(videoUrl) { model ->
            videoPreviewModel = model
            applyPreview(
                videoUrl = model.url,
                thumbnail = model.thumbnailUrl,
                title = model.videoTitle,
                isError = model.videoTitle == "Not found"
            )
        }

        val maxWidth = context.getDimenPx(R.dimen.hc_max_message_elements_wight)
        val height = context.getDimenPx(R.dimen.hc_video_preview_height)
        val defaultSpace = context.getDimenPx(R.dimen.hc_default_text_space)
        val halfDefaultSpace = context.getDimenPx(R.dimen.hc_half_default_text_space)
        // The params are the LinearLayout type, so the margins take effect inside a LinearLayout
        // parent. The top margin is the full space when isTopMarginNeed is set and half of it
        // otherwise; the bottom margin is the full space or zero.
        val paramsLayout = LinearLayout.LayoutParams(maxWidth, height)

        paramsLayout.setMargins(
            0,
            if (isTopMarginNeed) defaultSpace else halfDefaultSpace,
            0,
            if (isBottomMarginNeed) defaultSpace else 0
        )

        layoutParams = paramsLayout

        val allTextView = binding.hcText
        // A zero size keeps the size from the layout; any other value is read as pixels, not sp.
        if (textSize != 0F) allTextView.setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize)
        typeface?.let { allTextView.typeface = it }

        setOnClickListener {
            videoPreviewModel?.let { textListener?.onVideoPreview(it) }
        }

        // Returning true consumes the long press, so no click is delivered after it.
        setOnLongClickListener {
            textListener?.onLongClick()
            true
        }
    }

    /**
     * In the error branch the text view is left untouched, so it keeps whatever text and
     * visibility it had before.
     */
    private fun applyPreview(videoUrl: String?, thumbnail: String?, title: String?, isError: Boolean) {
        if (isError || videoUrl == null) {
            val textColor = context.getColorCompat(R.color.hc_color_not_found_other)
            val background = context.getColorCompat(android.R.color.black)
            val width = context.getDimenPx(R.dimen.hc_max_preview_elements_wight)
            val height = context.getDimenPx(R.dimen.hc_video_preview_height)
            // The bitmap is drawn at the same height as the card, so the card's size does not
            // change while it shows the error image.
            val image = "404".toTextBitmap(textColor, background, width, height)
            binding.hcImage.setImageBitmap(image)
        } else {
            val allTextView: TextView = binding.hcText

            allTextView.text = title

            // The fade runs only on the first successful preview; later calls just replace the
            // text.
            if (allTextView.visibility != View.VISIBLE) {
                allTextView.fadeIn(200L)
            }

            binding.hcImage.loadImage(thumbnail)
        }
    }
}
