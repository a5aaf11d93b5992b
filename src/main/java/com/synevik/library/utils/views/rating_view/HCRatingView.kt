/*
 * Builds a themed card that asks the user for a rating with three face icons, and reports the
 * choice once through the action callback. The init block calls addCardView, which nests a
 * vertical container holding a title and a horizontal row of three equally weighted items. A touch
 * listener on that row tracks the item under the finger and highlights it with bold text, a rating
 * color and a raised icon. When the finger lifts, it calls action with 1 to 3, and the submitted
 * flag blocks any later reports.
 */
package com.synevik.library.utils.views.rating_view

import android.content.Context
import android.graphics.Color
import android.util.TypedValue
import android.view.Gravity
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.StringRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children

import com.synevik.library.R
import com.synevik.library.core.options.design.HCChatAreaTheme
import com.synevik.library.core.options.design.HCTheme
import com.synevik.library.helpers.extensions.dp
import com.synevik.library.helpers.extensions.dynamicTextColor
import com.synevik.library.helpers.extensions.getFromAttrRes

/**
 * The default theme argument builds a fresh default theme, and only its chatArea part is used.
 * action receives the point value, which is the item's position in the row plus one.
 */
class HCRatingView(
    context: Context,
    theme: HCChatAreaTheme = HCTheme.Builder().build().chatArea,
    private val action: (point: Int) -> Unit
) :
    FrameLayout(context) {

    // The rating is reported only once
    private var submitted = false
    /**
     * When true, the highlighted item also gets a solid background color, which is reset to
     * transparent when the item loses the highlight.
     */
    var debug = false

    /**
     * The card background color comes from a theme attribute, and both text colors below are
     * computed from it.
     */
    private val cardBackgroundColor = context.getFromAttrRes(theme.additionalMessagesBackgroundColor)
    private val titleColor = cardBackgroundColor.dynamicTextColor()
    private val textColor = cardBackgroundColor.dynamicTextColor()
    /**
     * Indexed by item position: 0 is poor, 1 is average and 2 is great, which matches the order
     * createButtonsRow adds the items. updateItemState reads it with getOrNull, so an index
     * outside 0..2 leaves the label color unchanged.
     */
    private val ratingColors = arrayOf(
        context.getFromAttrRes(R.color.hc_color_rate_poor),
        context.getFromAttrRes(R.color.hc_color_rate_average),
        context.getFromAttrRes(R.color.hc_color_rate_grate)
    )

    /**
     * All sizes below are in dp and are converted with context.dp only while the views are built
     * inside init. They are declared before init, so their initial values are in place by then.
     * Setting them after construction doesn't change views that already exist.
     */
    var iconSize = 70
    var iconContainerSize = 80
    var titleMarginHorizontal = 30
    var titleContainerMarginVertical = 10
    var buttonsContainerPaddingHorizontal = 10
    var buttonsContainerPaddingVertical = 10
    var mainContainerPaddingHorizontal = 10
    var mainContainerPaddingVertical = 10
    var marginHorizontal = 10
    var marginVertical = 10
    var cardRadius = 4

    init {
        setBackgroundColor(Color.TRANSPARENT)
        addCardView()
    }

    /**
     * Children are measured with the incoming specs first. The height passed to super is the raw
     * size with its mode bits dropped, which reads as an UNSPECIFIED spec of that size.
     */
    override fun onMeasure(widthMeasureSpec: Int, heightMeasureSpec: Int) {
        measureChildren(widthMeasureSpec, heightMeasureSpec)
        super.onMeasure(widthMeasureSpec, MeasureSpec.getSize(heightMeasureSpec))
    }

    /**
     * The title is added before the buttons row, so it sits above the row in this vertical layout.
     */
    private fun createContainer(): View {
        return LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            )

            val paddingHorizontal = context.dp(mainContainerPaddingHorizontal)
            val paddingVertical = context.dp(mainContainerPaddingVertical)

            setPadding(paddingHorizontal, paddingVertical, paddingHorizontal, paddingVertical)
            addView(createTitle())
            addView(createButtonsRow())
        }

    }

    private fun createTitle(): TextView {
        return AppCompatTextView(context).apply {
            val marginHorizontal = context.dp(titleMarginHorizontal)
            val marginVertical = context.dp(titleContainerMarginVertical)
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                setMargins(marginHorizontal, marginVertical, marginHorizontal, marginVertical)
            }

            setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f)
            gravity = Gravity.BOTTOM or Gravity.CENTER_HORIZONTAL
            typeface = ResourcesCompat.getFont(context, R.font.avenir_demi)
            setText(R.string.hc_rating_title)
            setTextColor(titleColor)
        }
    }

    /**
     * Called once from init. It adds the card as this view's only child, and the card wraps the
     * whole container.
     */
    private fun addCardView() {
        CardView(context).apply {
            // CardView takes its radius in pixels, so the dp value is converted and then made a
            // float.
            radius = context.dp(cardRadius).toFloat()
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT).apply {
                val marginHorizontal = context.dp(marginHorizontal)
                val marginVertical = context.dp(marginVertical)
                setMargins(marginHorizontal, marginVertical, marginHorizontal, marginVertical)
            }

            setCardBackgroundColor(cardBackgroundColor)
            addView(createContainer())
        }.let {
            addView(it)
        }
    }

    /**
     * All three items share one LayoutParams instance with width 0 and weight 1, so they split the
     * row's width equally. The padding leaves out the top edge. The order of the addView calls
     * fixes the indices 0, 1 and 2, which the touch listener turns into ratings 1, 2 and 3 and
     * uses to pick from ratingColors.
     */
    private fun createButtonsRow(): View {
        return LinearLayout(context).apply {
            layoutParams = LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT)
            orientation = LinearLayout.HORIZONTAL
            gravity = Gravity.CENTER
            val childLayoutParams = LinearLayout.LayoutParams(0, LayoutParams.MATCH_PARENT).apply {
                weight = 1f
            }

            val paddingHorizontal = context.dp(buttonsContainerPaddingHorizontal)
            val paddingVertical = context.dp(buttonsContainerPaddingVertical)

            setPadding(paddingHorizontal, 0, paddingHorizontal, paddingVertical)
            addView(
                createRatingItem(
                    childLayoutParams,
                    R.drawable.ic_hc_rating_sad,
                    R.string.hc_chat_rating_values_poor
                )
            )
            addView(
                createRatingItem(
                    childLayoutParams,
                    R.drawable.ic_hc_rating_indifferent,
                    R.string.hc_chat_rating_values_average
                )
            )

            addView(
                createRatingItem(
                    childLayoutParams,
                    R.drawable.ic_hc_rating_happiness,
                    R.string.hc_chat_rating_values_great
                )
            )

            // The listener sits on the row, not on the items. Event coordinates are therefore
            // relative to the row, the same space as each child's left, top, right and bottom used
            // for hit testing.
            setOnTouchListener(RatingTouchListener())
        }
    }

    /**
     * Each item is a column holding a square frame with the icon and then a label. updateItemState
     * depends on this shape: it styles the TextView child and animates the first child of the
     * frame. With the defaults, a 70 dp icon anchored to the bottom of an 80 dp frame leaves 10 dp
     * of space above it.
     */
    private fun createRatingItem(childLayoutParams: LinearLayout.LayoutParams, iconRes: Int, @StringRes textRes: Int) =
        LinearLayout(context).apply {
            orientation = LinearLayout.VERTICAL
            layoutParams = childLayoutParams
            gravity = Gravity.CENTER_HORIZONTAL

            val contentSize = context.dp(iconSize)
            val contentContainerSize = context.dp(iconContainerSize)

            val contentView = AppCompatImageView(context).apply {
                layoutParams = FrameLayout.LayoutParams(contentSize, contentSize).apply {
                    gravity = Gravity.CENTER_HORIZONTAL or Gravity.BOTTOM
                }

                setImageResource(iconRes)
            }

            val contentContainer = FrameLayout(context).apply {
                layoutParams = FrameLayout.LayoutParams(contentContainerSize, contentContainerSize)
                addView(contentView)
            }

            val textView = AppCompatTextView(context).apply {
                setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f)
                typeface = ResourcesCompat.getFont(context, R.font.avenir_regular)
                layoutParams = FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT)
                setText(textRes)
                gravity = Gravity.CENTER_HORIZONTAL or Gravity.CENTER_VERTICAL
                setTextColor(textColor)
            }

            addView(contentContainer)
            addView(textView)

            (textView.layoutParams as MarginLayoutParams).apply {
                // After addView, the LinearLayout has replaced the label's FrameLayout params with
                // converted ones, so the cast and the 6 dp top margin apply to the params actually
                // in use.
                val marginVertical = context.dp(6)
                setMargins(0, marginVertical, 0, 0)
            }
        }

    // Highlights the item under the finger and reports its 1-based rating when the touch ends
    private inner class RatingTouchListener : View.OnTouchListener {
        /**
         * The item currently highlighted. It is null between gestures, and also while the finger
         * is over padding rather than an item.
         */
        private var selectedView: View? = null

        /**
         * Returns true only when a down or move event changes the selection. A down event always
         * changes it, because selectedView starts null, so the row claims the gesture. Every other
         * path returns false.
         */
        override fun onTouch(v: View, event: MotionEvent): Boolean {
            // v is the buttons row. Anything that isn't a ViewGroup is ignored.
            val viewGroup = v as? ViewGroup ?: return false

            val x = event.x
            val y = event.y

            when (event.action) {
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    // While the finger stays inside the current item, nothing is restyled and the
                    // handler falls through to return false.
                    val isSameView = isPointInside(selectedView, x, y)
                    if (selectedView == null || !isSameView) {
                        // Bounds are inclusive, so a point on the edge shared by items 0 and 1
                        // picks index 0. A point in the row's padding matches no item and gives
                        // -1.
                        val activeViewIndex = viewGroup.children.indexOfFirst { child ->
                            x in (child.left.toFloat())..(child.right.toFloat()) &&
                                y in (child.top.toFloat())..(child.bottom.toFloat())
                        }

                        // Clears the old highlight. The index is only used when highlighting, so
                        // passing the new index here has no effect.
                        updateItemState(selectedView, false, activeViewIndex)
                        // getChildAt returns null for -1, so touching padding clears the
                        // selection, and the next move searches again.
                        selectedView = viewGroup.getChildAt(activeViewIndex)
                        updateItemState(selectedView, true, activeViewIndex)

                        return true
                    }
                }

                MotionEvent.ACTION_CANCEL, MotionEvent.ACTION_UP -> {
                    // Runs on ACTION_CANCEL as well as ACTION_UP, but only ACTION_UP reports
                    // whatever item was highlighted. indexOfChild returns -1 when nothing
                    // is selected, which skips the report. The index is shifted by one, so the
                    // left item gives 1 and the right item gives 3.
                    val activeViewIndex = viewGroup.indexOfChild(selectedView)
                    if (event.action == MotionEvent.ACTION_UP && activeViewIndex >= 0 && !submitted) {
                        action.invoke(activeViewIndex + 1)
                        submitted = true
                    }
                    // The highlight is cleared on both up and cancel, and the selection is reset
                    // so the next gesture starts fresh.
                    updateItemState(selectedView, false, -1)
                    selectedView = null

                    // The listener has no performClick of its own, so this calls the outer
                    // HCRatingView's performClick.
                    performClick()
                }

                else -> return false
            }

            return false
        }

        /**
         * Uses the same inclusive, row-relative bounds test as the search in onTouch.
         */
        private fun isPointInside(view: View?, x: Float, y: Float): Boolean {
            if (view == null) {
                return false
            }

            return x in (view.left.toFloat())..(view.right.toFloat()) &&
                    y in (view.top.toFloat())..(view.bottom.toFloat())
        }

        /**
         * view must be an item column. A null view or one that isn't a ViewGroup is ignored, which
         * covers the empty selection. A highlighted item gets the demi font, its rating color and
         * an icon raised by 15 pixels over 300 ms. Clearing the highlight restores the regular
         * font and textColor and moves the icon back to 0.
         */
        private fun updateItemState(view: View?, isBold: Boolean, activeViewIndex: Int) {
            if (view !is ViewGroup) {
                return
            }

            if (isBold) {
                if (debug) {
                    view.setBackgroundColor(Color.parseColor("#fffff000"))
                }

                view.children.forEach { child ->
                    if (child is TextView) {
                        child.typeface = ResourcesCompat.getFont(view.context, R.font.avenir_demi)
                        // For example, index 2 picks the great color. A -1 gives null, and the
                        // current text color is kept.
                        val color = ratingColors.getOrNull(activeViewIndex)
                        if (color != null) {
                            child.setTextColor(color)
                        }
                    }

                    // The icon frame is the only ViewGroup child in an item. Its first child is
                    // the icon that gets animated.
                    if (child is ViewGroup) {
                        if (child.childCount > 0) {
                            val targetView = child.getChildAt(0)
                            targetView
                                .animate()
                                .translationY(-15f)
                                .setDuration(300)
                                .start()
                        }
                    }
                }
            } else {
                if (debug) {
                    view.setBackgroundColor(Color.TRANSPARENT)
                }

                view.children.forEach { child ->
                    if (child is TextView) {
                        child.typeface = ResourcesCompat.getFont(view.context, R.font.avenir_regular)
                        child.setTextColor(textColor)
                    }

                    if (child is ViewGroup) {
                        if (child.childCount > 0) {
                            val targetView = child.getChildAt(0)
                            // Stops a rise that is still running before the icon is animated back
                            // to its resting position.
                            targetView
                                .animate()
                                .cancel()

                            targetView
                                .animate()
                                .translationY(0f)
                                .setDuration(300)
                                .start()
                        }
                    }
                }
            }
        }
    }
}
