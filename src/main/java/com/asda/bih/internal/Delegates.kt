package com.asda.bih.internal

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Deferred
import kotlinx.coroutines.GlobalScope
import kotlinx.coroutines.async

/**
 * A Deferred made on first read that runs [block] when first awaited; later readers share its
 * result.
 */
fun <T> lazyDeferred(block: suspend CoroutineScope.() -> T): Lazy<Deferred<T>> = lazy {
    // CoroutineStart.LAZY keeps the block from running until the first await or start, and lazy
    // builds only one Deferred per delegate.
    GlobalScope.async(start = CoroutineStart.LAZY) {
        block.invoke(this)
    }
}
