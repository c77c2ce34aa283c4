/*
 * Abstract scroll listener that asks a subclass for the next page once the last visible item comes
 * within a threshold of the end. On each scroll it reads the item count and last visible position
 * from the constructor's layout manager. The shared loading flag and previous item count make
 * onLoadMore fire only once per growth of the list. A shrinking list resets the page counter.
 */
package m.bisi.library

import androidx.recyclerview.widget.GridLayoutManager
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.StaggeredGridLayoutManager

abstract class EndlessRecyclerViewScrollListener : RecyclerView.OnScrollListener {

    private var startingPageIndex = 0
    private var currentPage = 0
    /**
     * Counted in items. The grid constructors multiply it by the span count, so 3 spans give 27
     * items, about nine rows.
     */
    private var visibleThreshold = 9
    private var previousTotalItemCount = 0
    private var loading = true
    private var mLayoutManager: RecyclerView.LayoutManager? = null

    constructor(layoutManager: GridLayoutManager) {
        mLayoutManager = layoutManager
        visibleThreshold *= layoutManager.spanCount
    }

    constructor(layoutManager: LinearLayoutManager) {
        mLayoutManager = layoutManager
    }

    constructor(layoutManager: StaggeredGridLayoutManager) {
        mLayoutManager = layoutManager
        visibleThreshold *= layoutManager.spanCount
    }

    /**
     * Returns the largest of the per-span last positions, so [14, 16, 15] gives 16; an empty array
     * gives 0.
     */
    private fun getLastVisibleItem(lastVisibleItemPositions: IntArray): Int {
        val size = lastVisibleItemPositions.size
        var maxSize = 0
        for (i in 0 until size) {
            if (i == 0) {
                maxSize = lastVisibleItemPositions[i]
            } else if (lastVisibleItemPositions[i] > maxSize) {
                maxSize = lastVisibleItemPositions[i]
            }
        }
        return maxSize
    }

    override fun onScrolled(view: RecyclerView, dx: Int, dy: Int) {
        var lastVisibleItemPosition = 0
        val totalItemCount = mLayoutManager!!.itemCount
        if (mLayoutManager is StaggeredGridLayoutManager) {
            val lastVisibleItemPositions = (mLayoutManager as StaggeredGridLayoutManager).findLastVisibleItemPositions(null)
            lastVisibleItemPosition = getLastVisibleItem(lastVisibleItemPositions)
        } else if (mLayoutManager is GridLayoutManager)
            lastVisibleItemPosition = (mLayoutManager as GridLayoutManager).findLastVisibleItemPosition()
        else if (mLayoutManager is LinearLayoutManager)
            lastVisibleItemPosition = (mLayoutManager as LinearLayoutManager).findLastVisibleItemPosition()

        // A smaller count means the data was replaced. With zero items, loading stays true, so the
        // next nonzero count is taken as a finished load.
        if (totalItemCount < previousTotalItemCount) {
            this.currentPage = this.startingPageIndex
            this.previousTotalItemCount = totalItemCount
            if (totalItemCount == 0) {
                this.loading = true
            }
        }

        // The count grew since the last request, so that load has finished and another may start.
        if (loading && totalItemCount > previousTotalItemCount) {
            loading = false
            previousTotalItemCount = totalItemCount
        }
        // With threshold 9 and 20 items, last position 11 gives 20, which is not above 20;
        // position 12 gives 21 and requests page currentPage + 1.
        if (!loading && lastVisibleItemPosition + visibleThreshold > totalItemCount) {
            currentPage++
            onLoadMore(currentPage, totalItemCount, view)
            loading = true
        }
    }

    abstract fun onLoadMore(pg: Int, totalItemsCount: Int, view: RecyclerView)
}
