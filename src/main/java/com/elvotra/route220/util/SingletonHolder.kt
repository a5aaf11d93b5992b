package com.elvotra.route220.util

/**
 * Lazily creates one instance from an argument (the AppDatabase companion passes a Context) and
 * hands the same instance to every later caller.
 */
open class SingletonHolder<out T, in A>(creator: (A) -> T) {
    private var creator: ((A) -> T)? = creator
    @Volatile
    private var instance: T? = null

    /**
     * Only the first call's argument is used; later arguments are ignored.
     */
    fun getInstance(arg: A): T {
        // Fast path without the lock once the volatile field is set.
        instance?.let { return it }
        return synchronized(this) {
            instance ?: creator!!(arg).also {
                instance = it
                // Dropped after the one use, so what the creator captures can be collected.
                creator = null
            }
        }
    }
}
