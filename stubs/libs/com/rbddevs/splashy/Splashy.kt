/*
 * Stand-in for the Splashy library (not served): a splash laid over the activity's content, with the given
 * logo, title, subtitle and colours, removed after the given time.
 */
package com.rbddevs.splashy

import android.app.Activity
import android.graphics.Color
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.core.content.ContextCompat

class Splashy(private val activity: Activity) {
    enum class Animation { NONE, GROW_LOGO_FROM_CENTER, SLIDE_IN_TOP_BOTTOM, SLIDE_IN_LEFT_RIGHT }

    private var logo = 0
    private var title = ""
    private var subTitle = ""
    private var logoWidthDp = 200
    private var logoHeightDp = 200
    private var scaleType = ImageView.ScaleType.FIT_CENTER
    private var backgroundColor = 0
    private var progressColor = 0
    private var durationMs = 2000L
    private var animationMs = 0L
    private var fullScreen = false

    fun setLogo(resId: Int) = apply { logo = resId }
    /**
     * Each animation other than NONE plays here as the logo growing from 0.3 to full size, so the
     * slide types do not slide.
     */
    fun setAnimation(animation: Animation, durationMs: Long) = apply { animationMs = if (animation == Animation.NONE) 0 else durationMs }
    fun setDuration(durationMs: Long) = apply { this.durationMs = durationMs }
    fun setTitle(title: String) = apply { this.title = title }
    fun setSubTitle(subTitle: String) = apply { this.subTitle = subTitle }
    fun setLogoWHinDp(width: Int, height: Int) = apply { logoWidthDp = width; logoHeightDp = height }
    fun setLogoScaleType(scaleType: ImageView.ScaleType) = apply { this.scaleType = scaleType }
    fun setBackgroundColor(colorRes: Int) = apply { backgroundColor = colorRes }
    fun setProgressColor(colorRes: Int) = apply { progressColor = colorRes }
    /**
     * The flag is stored but never read by show(), so the splash does not change the window to
     * full screen.
     */
    fun setFullScreen(fullScreen: Boolean) = apply { this.fullScreen = fullScreen }

    fun show() {
        val density = activity.resources.displayMetrics.density
        val splash = FrameLayout(activity).apply {
            setBackgroundColor(if (backgroundColor != 0) ContextCompat.getColor(activity, backgroundColor) else Color.WHITE)
            isClickable = true
            tag = TAG
        }
        val column = LinearLayout(activity).apply {
            orientation = LinearLayout.VERTICAL
            gravity = Gravity.CENTER_HORIZONTAL
        }
        column.addView(ImageView(activity).apply {
            if (logo != 0) setImageResource(logo)
            this.scaleType = this@Splashy.scaleType
            if (animationMs > 0) {
                scaleX = 0.3f; scaleY = 0.3f
                animate().scaleX(1f).scaleY(1f).setDuration(animationMs).start()
            }
        }, LinearLayout.LayoutParams((logoWidthDp * density).toInt(), (logoHeightDp * density).toInt()))
        if (title.isNotEmpty()) column.addView(TextView(activity).apply { text = title; textSize = 22f })
        if (subTitle.isNotEmpty()) column.addView(TextView(activity).apply { text = subTitle })
        column.addView(ProgressBar(activity).apply {
            if (progressColor != 0) indeterminateDrawable.setTint(ContextCompat.getColor(activity, progressColor))
        })
        splash.addView(column, FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER))
        val root = activity.window.decorView as ViewGroup
        root.addView(splash, ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT))
        Handler(Looper.getMainLooper()).postDelayed({ root.removeView(splash) }, durationMs)
    }

    companion object {
        const val TAG = "Splashy"
    }
}
