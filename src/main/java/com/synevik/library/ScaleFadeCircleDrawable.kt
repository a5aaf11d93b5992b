/*
 * Draws one circle that grows from nothing to full size while fading to transparent, repeating
 * every second. createAnimators builds a scale and a fade animator whose updates store the current
 * values and request a redraw, and draw applies those values. The class is open and radius is
 * protected, so subclasses can reuse both.
 */
package com.synevik.library

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Paint
import android.view.animation.LinearInterpolator

internal open class ScaleFadeCircleDrawable(protected val radius: Float) : BaseDrawable() {

    /**
     * Start values show a full, opaque circle until the first animation update.
     */
    private var scale = 1f
    private var alpha = 255

    fun setCircleScale(scale: Float) {
        this.scale = scale
    }

    fun setCircleAlpha(alpha: Int) {
        this.alpha = alpha
    }

    override fun createAnimators(): ArrayList<ValueAnimator> {
        val animators = ArrayList<ValueAnimator>()
        // Both animators share the duration and linear timing and have no delay, so they stay in
        // step. At 250 ms the scale is 0.25 and alpha is 191.
        val scaleAnim = ValueAnimator.ofFloat(0f, 1f).apply {
            interpolator = LinearInterpolator()
            duration = 1000
            repeatCount = ValueAnimator.INFINITE
            registerUpdateListener { animation ->
                setCircleScale(animation.animatedValue as Float)
                postInvalidate()
            }
        }
        val fadeAnim = ValueAnimator.ofInt(255, 0).apply {
            interpolator = LinearInterpolator()
            duration = 1000
            repeatCount = ValueAnimator.INFINITE
            registerUpdateListener { animation ->
                setCircleAlpha(animation.animatedValue as Int)
                postInvalidate()
            }
        }
        animators.add(scaleAnim)
        animators.add(fadeAnim)

        return animators
    }

    override fun draw(canvas: Canvas, paint: Paint) {
        paint.alpha = alpha
        // Scaling about the centre shrinks the circle toward the middle. This method does not save
        // or restore the canvas.
        canvas.scale(scale, scale, getWidth() / 2f, getHeight() / 2f)
        paint.alpha = alpha
        // The full-size radius is half the width less radius, so radius works as an inset from the
        // edges.
        canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getWidth() / 2 - radius, paint)
    }
}
