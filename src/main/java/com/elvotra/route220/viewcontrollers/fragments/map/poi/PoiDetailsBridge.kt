/*
 * Exposes a postMessage method to web page JavaScript that parses the message as JSON and reads
 * the string at body.value.
 */
package com.elvotra.route220.viewcontrollers.fragments.map.poi

import android.webkit.JavascriptInterface
import org.json.JSONObject

class PoiDetailsBridge internal constructor() {
    @JavascriptInterface
    @SuppressWarnings("unused")
    fun postMessage(body: String) {
        val bodyJson = JSONObject(body)
        val value: String =
            bodyJson.getJSONObject("body").getString("value")
    }
}
