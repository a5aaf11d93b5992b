package com.elvotra.route220.util

import android.content.ActivityNotFoundException
import android.content.Context
import android.content.Intent
import android.content.res.Resources
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.PorterDuff
import android.graphics.PorterDuffColorFilter
import android.graphics.drawable.Drawable
import android.net.Uri
import android.view.GestureDetector
import android.view.MotionEvent
import android.view.View
import androidx.core.content.ContextCompat
import androidx.core.graphics.drawable.toBitmap as drawableToBitmap
import androidx.recyclerview.widget.RecyclerView

/** Density-independent pixels to screen pixels. */
val Int.px: Int @JvmName("dpToPx") get() = (this * Resources.getSystem().displayMetrics.density).toInt()

fun getPx(dp: Int): Int = dp.px

/**
 * Fractions are cut, not rounded: 1.5 dp at density 2.75 is 4.125 -> 4 px. The system density is
 * used, not that of a given context.
 */
fun getPx(dp: Double): Int = (dp * Resources.getSystem().displayMetrics.density).toInt()

@JvmName("getPxOf")
fun Int.getPx(): Int = this.px

fun getThemeColor(context: Context, colorRes: Int): Int = ContextCompat.getColor(context, colorRes)

@JvmName("getThemeColorOf")
fun Context.getThemeColor(colorRes: Int): Int = getThemeColor(this, colorRes)

/** The drawable drawn at its own size. */
fun Drawable.toBitmap(): Bitmap = drawableToBitmap()

/** The shape of [bitmap] filled with one [color]. */
fun tintSolidColor(bitmap: Bitmap, color: Int): Bitmap {
    // ARGB_8888 keeps the source's alpha, which the tint below relies on for the shape.
    val result = Bitmap.createBitmap(bitmap.width, bitmap.height, Bitmap.Config.ARGB_8888)
    // SRC_IN keeps each pixel's alpha and replaces its colour with [color], so antialiased edges
    // stay smooth.
    val paint = Paint().apply { colorFilter = PorterDuffColorFilter(color, PorterDuff.Mode.SRC_IN) }
    Canvas(result).drawBitmap(bitmap, 0f, 0f, paint)
    return result
}

/** Opens [url] in the app that handles it (the browser for web pages); where no app does, nothing opens. */
fun openUrl(context: Context, url: String) {
    try {
        // NEW_TASK lets this start from a context that is not an activity.
        context.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url)).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK))
    } catch (e: ActivityNotFoundException) {
        // no app opens it, such as a coupon code read by the scanner
    }
}

/** Calls [onClick] with the position and view of each row the user taps. */
fun RecyclerView.affectOnItemClicks(onClick: (position: Int, view: View) -> Unit) {
    addOnChildAttachStateChangeListener(object : RecyclerView.OnChildAttachStateChangeListener {
        override fun onChildViewAttachedToWindow(view: View) {
            view.setOnClickListener {
                val holder = getChildViewHolder(view)
                // A row being removed or not yet laid out has NO_POSITION and is ignored.
                if (holder.adapterPosition != RecyclerView.NO_POSITION) onClick(holder.adapterPosition, view)
            }
        }

        override fun onChildViewDetachedFromWindow(view: View) {
            // The listener is set again when the view is next attached.
            view.setOnClickListener(null)
        }
    })
}

/** A touch listener that tells a fling up ([onTop]) from a fling down ([down]). */
open class OnSwipeUpListener(context: Context) : View.OnTouchListener {
    private val detector = GestureDetector(context, object : GestureDetector.SimpleOnGestureListener() {
        // Returning true on down is needed, or GestureDetector never reports the fling.
        override fun onDown(e: MotionEvent): Boolean = true

        override fun onFling(e1: MotionEvent?, e2: MotionEvent, velocityX: Float, velocityY: Float): Boolean {
            // e1 can be null; the movement is then taken as zero.
            val dy = e2.y - (e1?.y ?: e2.y)
            // A mostly horizontal fling is not handled and returns false.
            if (kotlin.math.abs(dy) < kotlin.math.abs(e2.x - (e1?.x ?: e2.x))) return false
            // Screen y grows downward, so a negative dy is a fling up.
            if (dy < 0) onTop() else down()
            return true
        }
    })

    /**
     * Since onDown returns true, every down is consumed here, so the view's own touch handling
     * never sees it.
     */
    override fun onTouch(v: View, event: MotionEvent): Boolean = detector.onTouchEvent(event)

    open fun onTop() {}

    open fun down() {}
}
