/*
 * A RecyclerView view pool that can create view holders ahead of time in a coroutine scope, and
 * that sets its per-type limit to 20. PrefetchManager hands each created holder back through
 * recycleWithTime, which records its creation time with PoolHelper before pooling it. A miss in
 * getRecycledView is reported to the manager.
 */
package com.synevik.library.utils.recycler_view

import android.content.Context
import android.view.ViewGroup
import androidx.recyclerview.widget.RecyclerView
import kotlinx.coroutines.CoroutineScope

class PrefetchRecycledViewPool(
    context: Context,
    coroutineScope: CoroutineScope
) : RecyclerView.RecycledViewPool(), Prefetcher {

    private val prefetcher = PrefetchManager(context, coroutineScope, ::recycleWithTime)

    override fun clear() {
        prefetcher.clear()
        super.clear()
    }

    override fun getRecycledView(viewType: Int): RecyclerView.ViewHolder? {
        return super.getRecycledView(viewType).also { holder ->
            if(holder == null) {
                prefetcher.onRecycledViewMissing(viewType)
            }
        }
    }

    override fun putRecycledView(scrap: RecyclerView.ViewHolder) {
        // Each put sets this view type's limit to 20, so RecyclerView.RecycledViewPool drops a
        // holder once 20 of its type are already pooled.
        setMaxRecycledViews(scrap.itemViewType, 20)
        super.putRecycledView(scrap)
    }

    private fun recycleWithTime(scrap: RecyclerView.ViewHolder, creationTimeNs: Long) {
        PoolHelper.factorInCreateTime(this, PoolHelper.viewTypeOf(scrap), creationTimeNs)
        putRecycledView(scrap)
    }

    override suspend fun prefetch(
        viewType: Int,
        count: Int,
        holderCreator: suspend (parent: ViewGroup, viewType: Int) -> RecyclerView.ViewHolder
    ) {
        // A count of zero or less throws IllegalArgumentException before anything reaches the
        // manager.
        require(count > 0)
        prefetcher.prefetch(holderCreator, viewType, count)
    }

    fun stopPrefetching() {
        prefetcher.stop()
        // Stops the manager first, then resets the pool's bookkeeping through PoolHelper.
        PoolHelper.reset(this)
    }

}
