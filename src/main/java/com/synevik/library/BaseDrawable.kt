/*
 * Base for animated drawables that keeps each animator's update listener attached only while the
 * drawable runs. start creates the animators once through createAnimators, attaches each listener
 * registered for them and starts them; stop detaches all listeners and ends them. A later start
 * reuses the same animators and registered listeners. Since the listener lookup comes after
 * createAnimators, listeners registered inside it are attached on the first start.
 */
package com.synevik.library

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.ColorFilter
import android.graphics.Paint
import android.graphics.PixelFormat
import android.graphics.drawable.Animatable
import android.graphics.drawable.Drawable

/**
 * An animated drawable: a subclass makes its animators and draws one frame with the shared paint;
 * the update listeners it registers run only while the drawable is started.
 */
internal abstract class BaseDrawable : Drawable(), Animatable {

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }
    /**
     * Keyed by animator so that start can attach the same listener again after stop removed it.
     */
    private val updateListeners = mutableMapOf<ValueAnimator, ValueAnimator.AnimatorUpdateListener>()
    private var animators: List<ValueAnimator>? = null

    abstract fun createAnimators(): ArrayList<ValueAnimator>

    abstract fun draw(canvas: Canvas, paint: Paint)

    fun getWidth() = bounds.width()

    fun getHeight() = bounds.height()

    fun postInvalidate() = invalidateSelf()

    /** Keeps [listener] for this animator until the drawable starts. */
    protected fun ValueAnimator.registerUpdateListener(listener: ValueAnimator.AnimatorUpdateListener) {
        updateListeners[this] = listener
    }

    override fun draw(canvas: Canvas) {
        // save and restoreToCount undo any transform or clip the subclass applies, so it does not
        // carry over into the next frame.
        val count = canvas.save()
        draw(canvas, paint)
        canvas.restoreToCount(count)
    }

    override fun start() {
        if (isRunning) return
        val all = animators ?: createAnimators().also { animators = it }
        all.forEach { animator ->
            updateListeners[animator]?.let { animator.addUpdateListener(it) }
            animator.start()
        }
        invalidateSelf()
    }

    override fun stop() {
        animators?.forEach { animator ->
            animator.removeAllUpdateListeners()
            animator.end()
        }
    }

    /**
     * False before the first start, when there are no animators yet; true while any animator is
     * started.
     */
    override fun isRunning() = animators?.any { it.isStarted } == true

    override fun setAlpha(alpha: Int) {
        paint.alpha = alpha
    }

    override fun setColorFilter(colorFilter: ColorFilter?) {
        paint.colorFilter = colorFilter
    }

    @Deprecated("Deprecated in Java")
    override fun getOpacity() = PixelFormat.TRANSLUCENT
}
