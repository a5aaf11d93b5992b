package com.elvotra.route220

import android.os.Looper
import androidx.lifecycle.LiveData
import androidx.lifecycle.Observer
import com.elvotra.route220.viewcontrollers.activities.MainActivity
import com.squareup.picasso.PicassoProvider
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import standin.StandInServer

/** The stand-in server of this JVM, emptied, reading credentials with the app's key. */
fun standIn(): StandInServer =
    StandInServer.start(RuntimeEnvironment.getApplication().getString(R.string.encryption_key))

/** Runs the main looper until [done] holds (network answers and Room queries arrive on other threads). */
fun idleUntil(timeoutMs: Long = 10_000, done: () -> Boolean) {
    val deadline = System.currentTimeMillis() + timeoutMs
    while (!done()) {
        check(System.currentTimeMillis() < deadline) { "not done within $timeoutMs ms" }
        shadowOf(Looper.getMainLooper()).idle()
        Thread.sleep(10)
    }
    shadowOf(Looper.getMainLooper()).idle()
}

/** The first value the LiveData delivers that [accept] takes. */
fun <T> LiveData<T>.awaitValue(accept: (T?) -> Boolean = { it != null }): T? {
    var value: T? = null
    var delivered = false
    val observer = Observer<T> { value = it; delivered = true }
    observeForever(observer)
    try {
        idleUntil { delivered && accept(value) }
    } finally {
        removeObserver(observer)
    }
    return value
}

/** Starts the app as a device would: the image loader's provider first, then the launcher. */
fun launchApp(): MainActivity {
    Robolectric.setupContentProvider(PicassoProvider::class.java, "com.elvotra.route220.com.squareup.picasso")
    return Robolectric.buildActivity(MainActivity::class.java).setup().get()
}
