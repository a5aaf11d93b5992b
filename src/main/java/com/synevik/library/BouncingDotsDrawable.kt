/*
 * Draws three concentric circles that each grow from nothing to full size while fading out,
 * staggered so they pulse one after another. createAnimators builds a scale and a fade animator
 * for each circle. Their update callbacks write into the shared scales and alphas arrays by index
 * and request a redraw, and draw reads those arrays on every frame.
 */
package com.synevik.library

import android.animation.ValueAnimator
import android.graphics.Canvas
import android.graphics.Paint
import android.view.animation.LinearInterpolator

internal class BouncingDotsDrawable(private val radius: Float) : BaseDrawable() {

    /**
     * Start values show three full, opaque circles until the first animation update arrives.
     */
    private var scales = floatArrayOf(1f, 1f, 1f)
    private var alphas = intArrayOf(255, 255, 255)

    override fun draw(canvas: Canvas, paint: Paint) {
        // All three circles share one centre and base radius, so they differ only in the scale and
        // alpha set here, and later circles paint over earlier ones.
        for (i in 0..2) {
            paint.alpha = alphas[i]
            // save and restore keep one circle's scale from compounding onto the next.
            canvas.save()
            canvas.scale(scales[i], scales[i], getWidth() / 2f, getHeight() / 2f)
            canvas.drawCircle(getWidth() / 2f, getHeight() / 2f, getWidth() / 2 - radius, paint)
            canvas.restore()
        }
    }

    override fun createAnimators(): ArrayList<ValueAnimator> {
        val animators = ArrayList<ValueAnimator>()
        // Start delays in milliseconds. Each scale animator runs a linear 1000 ms cycle, so at 600
        // ms the three scales are 0.6, 0.4 and 0.2.
        val offsets = longArrayOf(0, 200, 400)

        for (i in 0..2) {
            val scaleAnim = ValueAnimator.ofFloat(0f, 1f).apply {
                interpolator = LinearInterpolator()
                duration = 1000
                repeatCount = ValueAnimator.INFINITE
                // i is captured per iteration, so each listener updates only its own circle's
                // slot.
                registerUpdateListener { onScaleUpdate(i, it) }
                startDelay = offsets[i]
            }
            val fadeAnim = ValueAnimator.ofInt(255, 0).apply {
                interpolator = LinearInterpolator()
                duration = 1000
                repeatCount = ValueAnimator.INFINITE
                registerUpdateListener { onAlphaUpdate(i, it) }
                startDelay = offsets[i]
            }
            animators.add(scaleAnim)
            animators.add(fadeAnim)
        }

        return animators
    }

    private fun onScaleUpdate(i: Int, animation: ValueAnimator) {
        scales[i] = animation.animatedValue as Float
        postInvalidate()
    }

    private fun onAlphaUpdate(i: Int, animation: ValueAnimator) {
        alphas[i] = animation.animatedValue as Int
        postInvalidate()
    }
}
