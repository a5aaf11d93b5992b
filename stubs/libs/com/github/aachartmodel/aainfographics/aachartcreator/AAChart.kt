/*
 * Stand-in for the AAChartCore-Kotlin chart library (not served): the model's builder calls the app makes,
 * and a view that draws each series of the model as a filled area or a line, scaled to its size.
 */
package com.github.aachartmodel.aainfographics.aachartcreator

import android.content.Context
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Paint
import android.graphics.Path
import android.util.AttributeSet
import android.view.View

enum class AAChartType { Area, Line }

class AASeriesElement {
    var name: String? = null
    var color: String? = null
    var fillColor: Any? = null
    var lineWidth: Float = 1f
    var data: Array<Any> = emptyArray()

    fun lineWidth(width: Float) = apply { lineWidth = width }
    fun color(color: String) = apply { this.color = color }
    fun showInLegend(show: Boolean) = this
    fun fillColor(fill: Any) = apply { fillColor = fill }
    fun name(name: String) = apply { this.name = name }
    fun data(data: Array<Any>) = apply { this.data = data }
}

class AAChartModel {
    var chartType = AAChartType.Line
    var backgroundColor: String? = null
    var series: Array<AASeriesElement> = emptyArray()

    fun chartType(type: AAChartType) = apply { chartType = type }
    fun markerRadius(radius: Float) = this
    fun touchEventEnabled(enabled: Boolean) = this
    fun backgroundColor(color: String) = apply { backgroundColor = color }
    fun dataLabelsEnabled(enabled: Boolean) = this
    fun yAxisLineWidth(width: Float) = this
    fun yAxisTitle(title: String) = this
    fun yAxisGridLineWidth(width: Float) = this
    fun yAxisLabelsEnabled(enabled: Boolean) = this
    fun xAxisVisible(visible: Boolean) = this
    fun xAxisGridLineWidth(width: Float) = this
    fun xAxisLabelsEnabled(enabled: Boolean) = this
    fun legendEnabled(enabled: Boolean) = this
    fun series(series: Array<AASeriesElement>) = apply { this.series = series }
}

class AAChartView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : View(context, attrs) {
    var chartModel: AAChartModel? = null
        private set
    private val line = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.STROKE }
    private val fill = Paint(Paint.ANTI_ALIAS_FLAG).apply { style = Paint.Style.FILL }

    fun aa_drawChartWithChartModel(model: AAChartModel) {
        chartModel = model
        invalidate()
    }

    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)
        val model = chartModel ?: return
        for (series in model.series) {
            val values = series.data.map { (it as? Number)?.toFloat() ?: 0f }
            if (values.size < 2) continue
            val max = values.maxOrNull()!!.coerceAtLeast(1f)
            val stepX = width.toFloat() / (values.size - 1)
            val path = Path()
            values.forEachIndexed { i, v ->
                val x = i * stepX
                val y = height - v / max * height
                if (i == 0) path.moveTo(x, y) else path.lineTo(x, y)
            }
            val color = series.color?.let { Color.parseColor(it) } ?: Color.DKGRAY
            if (model.chartType == AAChartType.Area) {
                val area = Path(path).apply {
                    lineTo(width.toFloat(), height.toFloat())
                    lineTo(0f, height.toFloat())
                    close()
                }
                fill.color = Color.argb(80, Color.red(color), Color.green(color), Color.blue(color))
                canvas.drawPath(area, fill)
            }
            line.color = color
            line.strokeWidth = series.lineWidth * resources.displayMetrics.density
            canvas.drawPath(path, line)
        }
    }
}
