/*
 * Callback for asynchronous loads: both methods have empty bodies, so implementers override only
 * the outcomes they handle.
 */
package com.elvotra.route220.util

interface LoadDataCallback<T> {
    fun onDataLoaded(response: T) {}
    fun onDataNotAvailable(errorCode: Int, reasonMsg: String) {}
}
