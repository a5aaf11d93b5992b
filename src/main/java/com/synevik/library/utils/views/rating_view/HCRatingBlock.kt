/*
 * Shows a rating prompt: a title above a row of three face icons (sad, indifferent, happy). The
 * current rating is kept in selectedIndex as a 1-based value, with -1 meaning none. The row's
 * RatingTouchListener hit-tests touches against the icon containers and enlarges the icon under
 * the finger. On release it stores the new rating, passes the rating to action, and dims the other
 * icons. setCheckedId applies a rating from outside with the same highlighting but without calling
 * action.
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
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.annotation.DrawableRes
import androidx.appcompat.widget.AppCompatImageView
import androidx.appcompat.widget.AppCompatTextView
import androidx.core.content.res.ResourcesCompat
import androidx.core.view.children

import com.synevik.library.R
import com.synevik.library.common.extensions.dpToPx
import com.synevik.library.common.extensions.getChildOrNull
import com.synevik.library.common.extensions.getColorCompat
import com.synevik.library.common.extensions.getContrastColor
import com.synevik.library.core.options.design.HCChatAreaTheme
import com.synevik.library.core.options.design.HCTheme

class HCRatingBlock constructor(
    context: Context,
    theme: HCChatAreaTheme = HCTheme.Builder().build().chatArea,
    private val action: (index: Int) -> Unit
) : LinearLayout(context) {

    private val backgroundColor = context.getColorCompat(theme.additionalMessagesBackgroundColor)
    private val titleTextColor = getContrastColor(backgroundColor)

    /**
     * The value is 1-based: 1 is the sad icon and 3 is the happy icon.
     */
    var selectedIndex = -1
        private set

    /**
     * These sizes are in dp and are read only while the views are built during construction, so
     * changing them afterwards has no effect on the layout.
     */
    var iconSize: Int = 48
    var iconContainerSize: Int = 90
    var titleMarginHorizontal: Int = 8
    var titleContainerMarginVertical: Int = 10
    var buttonsContainerPaddingHorizontal: Int = 0
    var buttonsContainerPaddingVertical: Int = 10
    var mainContainerPaddingVertical: Int = 10
    var marginVertical: Int = 0
    var marginHorizontal: Int = 18
    var cardRadius: Int = 4

    private var buttonsContainer: View? = null

    private val touchListener = RatingTouchListener()

    private var isInteracting = false

    /**
     * Property initializers and this block run in declaration order, so the size fields above
     * already hold their defaults when init() builds the views.
     */
    init {
        setBackgroundColor(Color.TRANSPARENT)

        layoutParams = LayoutParams(
            LayoutParams.MATCH_PARENT,
            LayoutParams.WRAP_CONTENT
        )

        orientation = VERTICAL

        gravity = Gravity.CENTER
        minimumHeight = context.dpToPx(56)

        init()
    }

    private fun init() {
        addContent()
    }

    /**
     * The row is created before the title but added after it, so the title sits above the icons.
     */
    private fun addContent() {
        buttonsContainer = createButtonsContainer()

        val title = createTitle()

        addView(title)

        addView(buttonsContainer)
    }

    private fun createTitle(): TextView {
        val topRatingTextMargin = context.dpToPx(titleContainerMarginVertical)

        return AppCompatTextView(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                // With a WRAP_CONTENT height in a vertical parent, the weight of 1 lets the title
                // take any extra height, for example when minimumHeight is larger than the
                // content.
                weight = 1F
                setMargins(0, topRatingTextMargin, 0, topRatingTextMargin)
            }
            setTextSize(TypedValue.COMPLEX_UNIT_SP, 16F)

            gravity = Gravity.CENTER

            typeface = ResourcesCompat.getFont(context, R.font.avenir_demi)
            isAllCaps = true
            setText(R.string.hc_rating_title_block)
            setTextColor(titleTextColor)
        }
    }

    private fun createButtonsContainer(): View {
        val verticalMargin = context.dpToPx(marginVertical)
        val buttonsLayout = LinearLayout(context).apply {
            layoutParams = LayoutParams(
                LayoutParams.MATCH_PARENT,
                LayoutParams.WRAP_CONTENT
            ).apply {
                setMargins(0, verticalMargin, 0, verticalMargin)
            }
            gravity = Gravity.CENTER
            orientation = HORIZONTAL

            val horizontalPadding = context.dpToPx(buttonsContainerPaddingHorizontal)

            setPadding(horizontalPadding, 0, horizontalPadding, 0)
            addView(createIconButton(R.drawable.ic_hc_rating_sad))
            addView(createIconButton(R.drawable.ic_hc_rating_indifferent))
            addView(createIconButton(R.drawable.ic_hc_rating_happiness))
        }

        buttonsLayout.setOnTouchListener(touchListener)

        return buttonsLayout
    }

    /**
     * With the defaults, each button is a 90dp square frame holding a centred 48dp icon, with 8dp
     * margins on each side (titleMarginHorizontal is used here), so the three buttons need about
     * 318dp in width.
     */
    private fun createIconButton(@DrawableRes iconRes: Int): View {
        val iconSize = context.dpToPx(iconSize)
        val textSizeMarginHorizontal = context.dpToPx(titleMarginHorizontal)

        val main = FrameLayout(context).apply {
            addView(
                AppCompatImageView(context).apply {
                    layoutParams = FrameLayout.LayoutParams(iconSize, iconSize, Gravity.CENTER)

                    setImageResource(iconRes)
                }
            )

            layoutParams = LayoutParams(
                context.dpToPx(iconContainerSize),
                context.dpToPx(iconContainerSize)
            ).apply {
                setMargins(textSizeMarginHorizontal, 0, textSizeMarginHorizontal, 0)
            }
        }

        return main
    }

    /**
     * The rating is 1-based and selects child rating - 1, so a rating of 2 selects the indifferent
     * button. A null or out-of-range rating returns before selectedIndex is changed.
     */
    fun setCheckedId(rating: Int?) {
        if (rating == null) return

        rating.toInt()

        val buttonsGroup = buttonsContainer as? ViewGroup ?: return

        val buttonsGroupItem = buttonsGroup.getChildOrNull(rating - 1) ?: return

        selectedIndex = rating

        // This enlarges the whole button frame rather than only its icon, and dims the other
        // buttons. Unlike a touch, it does not call action.
        touchListener.selectItem(buttonsGroup, buttonsGroupItem)
    }

    private inner class RatingTouchListener : View.OnTouchListener {
        /**
         * This is the button currently under the finger. It can differ from the committed rating
         * until the finger is lifted.
         */
        private var selectedView: View? = null

        /**
         * This converts the 1-based selectedIndex to a child index, giving -2 when nothing is
         * selected.
         */
        private val checkedPosition   get() = selectedIndex - 1

        private fun scaleUp(view: View) {
            view.animate()
                .scaleX(1.15F)
                .scaleY(1.15F)
                .setDuration(220)
                .start()
        }

        /**
         * Any running animation is cancelled first, so a scale-up still in progress cannot finish
         * after the shrink and leave the icon enlarged.
         */
        private fun scaleDown(view: View) {
            view.animate().cancel()
            view.animate()
                .scaleX(1F)
                .scaleY(1F)
                .setDuration(220)
                .start()
        }

        fun selectItem(buttonsGroup: ViewGroup, child: View?) {
            if (child != null) {
                scaleUp(child)
            }

            resetIcons(buttonsGroup, child)
        }

        override fun onTouch(v: View, event: MotionEvent): Boolean {
            val buttonsGroup = v as? ViewGroup ?: return false

            val x = event.x
            val y = event.y

            when (event.action) {
                MotionEvent.ACTION_UP -> {

                    // indexOfChild returns -1 when the finger ended between buttons (selectedView
                    // is null), so nothing is committed.
                    val selectedViewIndex = buttonsGroup.indexOfChild(selectedView)

                    if (selectedViewIndex >= 0) {
                        // The old position is read before setSelectedPosition overwrites it, so
                        // the previously checked icon can be shrunk. For example, with rating 3
                        // checked, lifting on the first button sets selectedIndex to 1, calls
                        // action(1), enlarges button 0 and shrinks button 2.
                        val previousIndex = checkedPosition

                        setSelectedPosition(selectedViewIndex)

                        action(selectedIndex)

                        animateIcons(selectedView, true)
                        animateIcons(buttonsGroup.getChildOrNull(previousIndex), false)
                        isInteracting = true

                        resetIcons(buttonsGroup, selectedView)

                        selectedView?.performClick()
                    }

                    return false
                }
                MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                    val selectedViewContainsPoint = isPointInside(selectedView, x, y)

                    // Hit-testing is repeated on every down event, and on a move only when the
                    // finger has left the pressed button or none is pressed, so small moves inside
                    // a button do not restart the animation.
                    if (event.action == MotionEvent.ACTION_DOWN || !selectedViewContainsPoint || selectedView == null) {
                        // Child bounds are in the row's coordinates, which match the event
                        // coordinates delivered to the row. If no child matches, the index is -1
                        // and getChildAt returns null.
                        val childViewIndex = buttonsGroup.children.indexOfFirst { childView ->
                            x in childView.left.toFloat()..childView.right.toFloat() &&
                                y in childView.top.toFloat()..childView.bottom.toFloat()
                        }

                        val currentChildViewIndex = buttonsGroup.indexOfChild(selectedView)

                        // The previously pressed icon is shrunk unless it is the committed one, so
                        // the checked icon stays enlarged while the finger moves away.
                        if (currentChildViewIndex != checkedPosition) {
                            animateIcons(selectedView, false)
                        }

                        selectedView = buttonsGroup.getChildAt(childViewIndex)

                        animateIcons(selectedView, true)

                        // Consume the gesture so that the following move and up events are delivered
                        return true
                    }
                }
                MotionEvent.ACTION_CANCEL -> {
                    // A cancelled gesture restores the committed icon's size and shrinks any other
                    // icon that was only being pressed. When nothing is committed, the pressed
                    // icon is left as it is.
                    if (checkedPosition >= 0) {
                        val checkedView = buttonsGroup.getChildOrNull(checkedPosition)

                        animateIcons(checkedView, true)

                        if (checkedView != selectedView) {
                            animateIcons(selectedView, false)
                            selectedView = null
                        }
                    }
                }
            }

            return false
        }

        private fun setSelectedPosition(position: Int) {
            selectedIndex = position + 1
        }

        /**
         * The given child is set straight to full opacity, while every other button fades to half
         * opacity over 220 ms.
         */
        private fun resetIcons(buttonsGroup: ViewGroup, withOutChild: View?) {
            withOutChild?.let { it.alpha = 1f }
            val childCount = buttonsGroup.childCount

            for (index in 0 until childCount) {
                val buttonsGroupItem = buttonsGroup.getChildAt(index)

                if (buttonsGroupItem == withOutChild) continue

                buttonsGroupItem.fadeOut()
            }
        }

        private fun View.fadeOut() {
            animate()
                .alpha(0.5F)
                .setDuration(220)
                .start()
        }

        /**
         * Only ImageView children are scaled, so each icon grows inside its fixed-size frame. A
         * null or non-ViewGroup argument is ignored.
         */
        private fun animateIcons(child: View?, expand: Boolean) {
            val buttonGroupItem = child as? ViewGroup ?: return

            if (expand) {
                buttonGroupItem.children.forEach { childView ->
                    if (childView is ImageView) {
                        scaleUp(childView)
                    }
                }
            } else {
                buttonGroupItem.children.forEach { childView ->
                    if (childView is ImageView) {
                        scaleDown(childView)
                    }
                }
            }
        }

        /**
         * The bounds are in the parent's coordinates and include the edges, matching the hit test
         * in onTouch.
         */
        private fun isPointInside(view: View?, x: Float, y: Float): Boolean {
            if (view == null) return false

            return x in view.left.toFloat()..view.right.toFloat() && y in view.top.toFloat()..view.bottom.toFloat()
        }
    }
}
