/*
 * Stand-in for the PaginationRecyclerView library (not served): a RecyclerView that asks its listener for
 * the next page when the list is scrolled to its last item. Pages are counted from 1, the page the caller
 * loads first; the listener gets the number of the last page asked for.
 */
package jdroidcoder.ua.paginationrecyclerview

import android.content.Context
import android.util.AttributeSet
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

interface OnPageChangeListener {
    fun onPageChange(page: Int)
}

class PaginationRecyclerView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : RecyclerView(context, attrs) {
    private var listener: OnPageChangeListener? = null
    private var page = 1
    private var askedAtCount = -1

    fun setOnPageChangeListener(listener: OnPageChangeListener) {
        this.listener = listener
    }

    /** A new adapter starts again at page 1. */
    override fun setAdapter(adapter: Adapter<*>?) {
        super.setAdapter(adapter)
        page = 1
        askedAtCount = -1
    }

    override fun onScrolled(dx: Int, dy: Int) {
        super.onScrolled(dx, dy)
        val count = adapter?.itemCount ?: return
        val last = (layoutManager as? LinearLayoutManager)?.findLastVisibleItemPosition() ?: return
        if (count > 0 && last == count - 1 && count != askedAtCount) {
            askedAtCount = count
            listener?.onPageChange(page++)
        }
    }
}
