/*
 * Stand-in for the ZBar barcode scanner view (me.dm7.barcodescanner:zbar): its decoder is Android-only native
 * code and its input is the device's camera, neither of which runs here. The view shows a plain viewfinder;
 * the camera delivers no frames, so no code is read unless a test's own call to onCodeRead hands one in,
 * as the camera would after decoding it.
 */
package me.dm7.barcodescanner.zbar

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.widget.FrameLayout

class Result(val contents: String?)

class ZBarScannerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : FrameLayout(context, attrs) {
    fun interface ResultHandler {
        fun handleResult(rawResult: Result?)
    }

    private var handler: ResultHandler? = null
    var isCameraRunning = false
        private set

    init {
        setBackgroundColor(Color.rgb(40, 40, 40))
    }

    fun setResultHandler(handler: ResultHandler?) {
        this.handler = handler
    }

    fun startCamera() {
        isCameraRunning = true
    }

    fun stopCamera() {
        isCameraRunning = false
    }

    fun resumeCameraPreview(handler: ResultHandler?) {
        this.handler = handler
        isCameraRunning = true
    }

    /** A code the camera decoded: the handler gets it once, as the library hands one result per preview. */
    fun onCodeRead(contents: String) {
        val current = handler?.takeIf { isCameraRunning } ?: return
        handler = null
        current.handleResult(Result(contents))
    }
}
