/*
 * Stand-in for the Pinview library (not served): a row of one-digit boxes; the typed digits are its value,
 * and the listener hears when every box is filled.
 */
package com.goodiebag.pinview

import android.content.Context
import android.text.Editable
import android.text.InputFilter
import android.text.InputType
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.Gravity
import android.widget.EditText
import android.widget.LinearLayout

class Pinview @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    fun interface PinViewEventListener {
        fun onDataEntered(pinview: Pinview?, fromUser: Boolean)
    }

    private val boxes = mutableListOf<EditText>()
    private var listener: PinViewEventListener? = null
    var pinLength = 4
        set(value) {
            field = value
            build()
        }

    /** The digits typed so far, box by box. */
    var value: String
        get() = boxes.joinToString("") { it.text.toString() }
        set(digits) {
            boxes.forEachIndexed { i, box -> box.setText(digits.getOrNull(i)?.toString() ?: "") }
        }

    init {
        orientation = HORIZONTAL
        gravity = Gravity.CENTER
        build()
    }

    private fun build() {
        removeAllViews()
        boxes.clear()
        val size = (48 * resources.displayMetrics.density).toInt()
        repeat(pinLength) { i ->
            val box = EditText(context).apply {
                inputType = InputType.TYPE_CLASS_NUMBER
                filters = arrayOf(InputFilter.LengthFilter(1))
                gravity = Gravity.CENTER
                addTextChangedListener(object : TextWatcher {
                    override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
                    override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
                    override fun afterTextChanged(s: Editable?) {
                        if (s?.length == 1) boxes.getOrNull(i + 1)?.requestFocus()
                        if (boxes.all { it.text.length == 1 }) listener?.onDataEntered(this@Pinview, true)
                    }
                })
            }
            boxes += box
            addView(box, LayoutParams(size, size))
        }
    }

    fun setPinBackgroundRes(res: Int) {
        boxes.forEach { it.setBackgroundResource(res) }
    }

    fun setPinViewEventListener(listener: PinViewEventListener) {
        this.listener = listener
    }
}
