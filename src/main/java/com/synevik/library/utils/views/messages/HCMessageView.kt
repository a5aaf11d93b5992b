/*
 * A vertical message bubble that turns a list of ChatPart items into stacked child views. Image
 * and video parts get their own views, and every other part becomes a text view rendered by
 * TextPartRenderer with a TextStyle built from the current colors. Colors come from setTheme or
 * the public color fields, while text sizes and an optional font come from XML attributes with
 * dimension defaults. Colors, sizes and textListener are read when a part view is built, so they
 * must be set before setParts or setText. onMeasure keeps the width within a share of maxWidth or
 * of the screen width.
 */
package com.synevik.library.utils.views.messages

import android.content.Context
import android.content.res.TypedArray
import android.graphics.Color
import android.graphics.Point
import android.graphics.Typeface
import android.util.AttributeSet
import android.util.TypedValue
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.LinearLayout
import androidx.core.content.res.ResourcesCompat
import com.gapps.library.api.models.video.VideoPreviewModel
import com.synevik.library.R
import com.synevik.library.data.models.messages.ChatPart
import com.synevik.library.tools.text.TextPartRenderer
import com.synevik.library.tools.text.TextStyle
import kotlin.math.roundToInt

class HCMessageView @JvmOverloads constructor(
    context: Context, attrs: AttributeSet? = null,
    defStyleAttr: Int = 0, defStyleRes: Int = 0
) : LinearLayout(context, attrs, defStyleAttr, defStyleRes) {

    /**
     * These are callbacks for actions raised by the part views. Each part view receives the
     * listener that is present when it is built, so setting a new one later does not reach
     * existing children.
     */
    interface TextListener {
        fun onLinkClick(url: String)
        fun onImageClick(url: String)
        fun onVideoLoad(url: String, callback: (VideoPreviewModel) -> Unit)
        fun onVideoPreview(videoModel: VideoPreviewModel)
        fun onCodeCopy(code: String)
        fun onLongClick()
        fun onMentionClick(mention: String)
    }

    var textListener: TextListener? = null
    /**
     * Setting it also resets the padding. It is zero when true; otherwise the sides and bottom get
     * the large space and the top gets the small space.
     */
    var isOnlyEmoji: Boolean = false
        set(value) {
            field = value
            setPadding(value)
        }

    /**
     * These sizes are in pixels. Init fills them from dimension resources, and then from XML
     * attributes when those are given.
     */
    private var textSize: Float = 0F
    private var emojiTextSize: Float = 0F
    private var defaultTextSize: Int = 0
    private var defaultEmojiTextSize: Int = 0
    var typeface: Typeface? = null
    /**
     * A value of zero or less makes computeMaxWidth fall back to the screen width. Changing it
     * forces a new layout pass.
     */
    var maxWidth = 0
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }
    /**
     * The share of the reference width the view may take, about two thirds by default.
     */
    var maxWidthPercent = 0.666666666666667f
        set(value) {
            field = value
            requestLayout()
            invalidate()
        }

    /**
     * A bundle of colors that setTheme copies into this view's color fields.
     */
    class Theme(
        private val colorText: Int,
        private val linkColor: Int,
        private val codeColor: Int,
        private val codeBgColor: Int,
        private val quoteBlockColor: Int,
        private val extra: Int
    ) {
        fun getCodeBgColor2(): Int {
            return codeBgColor
        }

        fun getCodeColor2(): Int {
            return codeColor
        }

        fun getColorText2(): Int {
            return colorText
        }

        fun getLinkColor2(): Int {
            return linkColor
        }

        fun getQuoteBlockColor2(): Int {
            return quoteBlockColor
        }
    }

    /**
     * These stay black until set. They are read when a TextStyle is built, so changes reach only
     * part views added afterwards.
     */
    var colorText = Color.BLACK
    var linkColor = Color.BLACK
    var codeColor = Color.BLACK
    var codeBgColor = Color.BLACK
    var quoteBlockColor = Color.BLACK

    init {
        layoutParams = LayoutParams(
            ViewGroup.LayoutParams.MATCH_PARENT,
            ViewGroup.LayoutParams.WRAP_CONTENT
        )
        orientation = VERTICAL
        // Runs after the property initialisers above, so the size defaults written here are not
        // reset by them.
        initAttributes(context, attrs)
    }

    /**
     * Appends one text view without clearing earlier children. It applies neither textSize, the
     * emoji size nor TextPartRenderer, but its style matches the one setParts builds.
     */
    fun setText(text: CharSequence) {
        val textStyle = TextStyle
            .TextStyleBuilder()
            .linkColor(linkColor)
            .inlineCodeTextColor(codeColor)
            .inlineCodeBg(codeBgColor)
            .quoteBlockColor(quoteBlockColor)
            .quoteBlockTextColor(colorText)
            .codeBlockRightPadding(2.5f)
            .build()

        val view = HCTextPartView(context, typeface, textStyle, textListener)
        view.textView.text = text
        this.addView(view)
    }

    /**
     * Only copies the colors; views already added keep the style they were built with.
     */
    fun setTheme(theme: Theme) {
        this.colorText = theme.getColorText2()
        this.linkColor = theme.getLinkColor2()
        this.codeColor = theme.getCodeColor2()
        this.codeBgColor = theme.getCodeBgColor2()
        this.quoteBlockColor = theme.getQuoteBlockColor2()
    }

    fun setParts(parts: List<ChatPart>?) {
        // Every call rebuilds the children from scratch, and a null or empty list leaves the view
        // empty.
        removeAllViews()
        if (parts == null || parts.isEmpty()) {
            return
        }

        parts.forEachIndexed { index, part ->
            val nextPart = parts.getOrNull(index + 1)
            // A part gets a bottom margin only when a text part follows it. For [image, text,
            // image], the first image gets one and the last gets none.
            val nextPartAbove = nextPart?.type()?.isText() ?: false
            // Only non-text parts after the first get the full top margin; the others get the half
            // space. In [image, text, image], index 0 gets the half space and index 2 the full
            // space.
            val topMarginNeeded = !part.type().isText() && index != 0

            // Image is checked before video, and any part that is neither is rendered as text.
            when {
                part.type().isImage() -> {
                    addView(
                        HCImagePartView(
                            context = context,
                            image = part.content(),
                            isTopMarginNeed = topMarginNeeded,
                            isBottomMarginNeed = nextPartAbove,
                            textListener = textListener
                        )
                    )
                }

                part.type().isVideo() -> {
                    addView(
                        HCVideoPartView(
                            context = context,
                            videoUrl = part.content(),
                            isTopMarginNeed = topMarginNeeded,
                            isBottomMarginNeed = nextPartAbove,
                            textSize = textSize,
                            typeface = typeface,
                            textListener = textListener
                        )
                    )
                }

                else -> {
                    val textStyle = TextStyle.TextStyleBuilder()
                        .linkColor(linkColor)
                        .inlineCodeTextColor(codeColor)
                        .inlineCodeBg(codeBgColor)
                        .quoteBlockColor(quoteBlockColor)
                        .quoteBlockTextColor(colorText)
                        .codeBlockRightPadding(2.5f)
                        .build()
                    val textView = HCTextPartView(
                        context = context,
                        typeface = typeface,
                        textStyle = textStyle,
                        textListener = textListener
                    )
                    addView(textView)
                    // Renders the part into the text view and picks the emoji size when the
                    // content is only emoji, or the normal size otherwise. It then lets the part
                    // view refresh its text.
                    TextPartRenderer(
                        context,
                        textStyle,
                        part.content(),
                        textView.textView
                    ).apply {
                        render()
                        isOnlyEmoji = containsOnlyEmoji()
                        textView.textView.setTextSize(
                            TypedValue.COMPLEX_UNIT_PX,
                            if (isOnlyEmoji) emojiTextSize else textSize
                        )
                        textView.refreshText()
                    }
                }
            }
        }
    }

    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        // This only narrows the width. A spec at or below the cap, or a cap of 0, passes through
        // unchanged, and the spec mode is kept. With maxWidth 0 and a 1080 px screen, the cap is
        // round(1080 × 0.6667) = 720, so a 1000 px spec becomes 720.
        val parentMaxWidth = computeMaxWidth(maxWidth)
        val width = MeasureSpec.getSize(widthMeasureSpec)

        var widthSpec = widthMeasureSpec

        if (parentMaxWidth > 0 && width > parentMaxWidth) {
            widthSpec = MeasureSpec.makeMeasureSpec(parentMaxWidth, MeasureSpec.getMode(widthSpec))
        }

        super.onMeasure(widthSpec, heightMeasureSpec)
    }

    private fun setPadding(isOnlyEmoji: Boolean) {
        if (isOnlyEmoji) {
            setPadding(0, 0, 0, 0)
        } else {
            val sidePadding = resources.getDimensionPixelSize(R.dimen.hc_large_text_space)
            val verticalPadding = resources.getDimensionPixelSize(R.dimen.hc_large_text_space)
            setPadding(
                sidePadding,
                resources.getDimensionPixelSize(R.dimen.hc_small_text_space),
                sidePadding,
                verticalPadding
            )
        }
    }

    private fun computeMaxWidth(maxWidth: Int): Int {
        var width = maxWidth

        // Falls back to the default display width when no positive maxWidth was set.
        if (width <= 0) {
            val point = Point()
            (context.getSystemService(Context.WINDOW_SERVICE) as WindowManager)
                .defaultDisplay
                .getSize(point)

            width = point.x
        }

        return (width * maxWidthPercent).roundToInt()
    }

    private fun initAttributes(context: Context?, attrs: AttributeSet?) {
        // With no context, both text sizes stay 0.
        if (context == null) return

        defaultTextSize = resources.getDimensionPixelSize(R.dimen.hc_messages_text_size)
        defaultEmojiTextSize = resources.getDimensionPixelSize(R.dimen.hc_emoji_text_size)
        textSize = defaultTextSize.toFloat()
        emojiTextSize = defaultEmojiTextSize.toFloat()

        // Runs only when attrs are given; without them textSize and emojiTextSize keep the
        // defaults read above.
        attrs?.let {
            // The constructor's defStyleAttr and defStyleRes are not passed on, so values come
            // only from attrs, any style they name, and the theme.
            val attributes = context.theme.obtainStyledAttributes(
                it,
                R.styleable.HCMessageView,
                0,
                0
            )

            try {
                readAttributes(attributes)
            } finally {
                // Recycles the TypedArray even if reading it throws.
                attributes.recycle()
            }
        }
    }

    private fun readAttributes(typedArray: TypedArray) {
        textSize = typedArray.getDimensionPixelSize(
            R.styleable.HCMessageView_android_textSize,
            defaultTextSize
        ).toFloat()

        emojiTextSize =
            typedArray.getDimensionPixelSize(
                R.styleable.HCMessageView_hc_emojiTextSize,
                defaultEmojiTextSize
            ).toFloat()

        // A value of 0 means no font was given, and typeface then keeps its current value.
        val fontId = typedArray.getResourceId(R.styleable.HCMessageView_android_fontFamily, 0)
        if (fontId != 0) {
            typeface = ResourcesCompat.getFont(context, fontId)
        }
    }

    companion object
}
