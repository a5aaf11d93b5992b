/*
 * Places small online-status indicators over anchor views inside one FrameLayout and keys them by
 * a caller-chosen id. addOnlineView creates and positions an indicator on a later UI-thread pass.
 * updateStatus toggles one indicator by id. setAnimating pauses or resumes them all and decides
 * whether later status changes animate. Colours passed to setColors reach only indicators created
 * afterwards.
 */
package com.synevik.library

import android.util.SparseArray
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import com.synevik.library.utils.views.toolbar.avatar_view.HCOnlineView

class OnlineViewManager(private val parentView: FrameLayout) {

    private val context = parentView.context
    private var strokeColor = R.color.hc_color_white
    private var backgroundColor = R.color.hc_color_online_bg
    private var iconColor = strokeColor

    private val onlineViews = SparseArray<HCOnlineView>()

    private var enabled = true

    fun setColors(iconColor: Int, backgroundColor: Int) {
        this.iconColor = iconColor
        this.backgroundColor = backgroundColor
    }

    fun updateStatus(online: Boolean, id: Int) {
        // An id with no indicator yet is ignored, for example before the posted add has run.
        onlineViews.get(id)?.setOnline(status = online, isAnimating = enabled)
    }

    fun setAnimating(animating: Boolean) {
        enabled = animating

        for (i in 0 until onlineViews.size()) {
            onlineViews.keyAt(i)

            val view = onlineViews.valueAt(i)

            when (animating) {
                true -> view.resumeAnimation()
                else -> view.pauseAnimation()
            }
        }
    }

    fun addOnlineView(view: View?, id: Int) {
        // Creation is posted to the parent's message queue, so it runs later on the UI thread.
        parentView.post {
            val onlineView = createOnlineView(view)
            // Reusing an id replaces the map entry, but the earlier indicator stays in the parent.
            onlineViews.put(id, onlineView)
            parentView.addView(onlineView)
        }
    }

    private fun createOnlineView(view: View?): HCOnlineView {
        val onlineView = HCOnlineView(context).apply {
            this.id = View.generateViewId()
            this.tag = "HCOnliner"
            setColors(strokeColor, iconColor, backgroundColor)
        }

        if (view != null) {
            // The cast requires the anchor's layout params to carry margins, and throws
            // ClassCastException otherwise.
            val viewMargin = view.layoutParams as ViewGroup.MarginLayoutParams
            val onlinerSize = DimenUtils.getDimenPx(onlineView.context, R.dimen.hc_onliner_size)
            // Horizontal offset: the anchor's left margin plus 3.2/5 of its measured width
            val width = (view.measuredWidth * 3.2 / 5).toInt() + viewMargin.leftMargin
            // Example: an anchor 50 px wide with a 16 px left margin gives 32 + 16 = 48, so the
            // indicator's left edge sits 48 px in, at the top.
            val layoutParams = FrameLayout.LayoutParams(onlinerSize, onlinerSize, Gravity.TOP)
            layoutParams.setMargins(width, DisplayUtils.dpToPx(onlineView.context, 0), 0, 0)

            onlineView.layoutParams = layoutParams
        } else {
            // Without an anchor, no layout params are set, so the parent applies its defaults when
            // adding the view.
            Logger.d("s3", "parentView is null")
        }

        return onlineView
    }

    fun clearViews() {
        // This only forgets the references. Indicators already added stay in the parent, and later
        // updateStatus calls for their ids do nothing.
        onlineViews.clear()
    }
}
