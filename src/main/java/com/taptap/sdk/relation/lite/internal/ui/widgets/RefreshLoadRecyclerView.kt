/*
 * A RecyclerView that turns a downward drag at the top of the list into a refresh callback, and
 * reaching the bottom of a LinearLayoutManager list into a load-more callback. Each action sets a
 * busy flag when it fires. The host must call finishRefresh or finishLoadMore afterwards, or no
 * further callbacks of that kind fire. Both actions stay off until setActionEnable turns them on.
 * finishLoadMore(false) stops load-more until it is called again with true.
 */
package com.taptap.sdk.relation.lite.internal.ui.widgets

import android.content.Context
import android.util.AttributeSet
import android.view.MotionEvent
import android.view.ViewConfiguration
import com.taptap.sdk.androidx.recyclerview.widget.LinearLayoutManager
import com.taptap.sdk.androidx.recyclerview.widget.RecyclerView

internal class RefreshLoadRecyclerView constructor(context: Context, attrs: AttributeSet?) :
    RecyclerView(context, attrs) {
    constructor(context: Context) : this(context, null)

    /**
     * The Y position of the last ACTION_DOWN. Drag distance is measured from here, not from the
     * previous move event.
     */
    private var lastY = 0f
    private val touchSlop: Int
    private var isLoading = false
    private var isRefreshing = false
    private var hasMore = true
    private var isLoadMoreEnable = false
    private var isRefreshEnable = false

    var onRefresh: (() -> Unit)? = null
    var onLoadMore: (() -> Unit)? = null


    init {
        val configuration = ViewConfiguration.get(context)
        touchSlop = configuration.scaledTouchSlop
        addOnScrollListener(object : OnScrollListener() {
            override fun onScrolled(recyclerView: RecyclerView, dx: Int, dy: Int) {
                // 检查是否滚动到底部
                if (!hasMore || isLoading) return
                // The cast is unconditional, so any layout manager other than LinearLayoutManager
                // throws here.
                val layoutManager = layoutManager as LinearLayoutManager
                val visibleItemCount = layoutManager.childCount
                val totalItemCount = layoutManager.itemCount
                val firstVisibleItemPosition = layoutManager.findFirstVisibleItemPosition()

                // Fires when the visible window reaches the last item. For example, with 10 items,
                // first visible 4 and 6 children, 4 + 6 >= 10 triggers a load.
                if (visibleItemCount + firstVisibleItemPosition >= totalItemCount) {
                    // 滚动到底部，触发加载更多事件
                    triggerLoadMore()
                }
            }
        })
    }

    override fun onTouchEvent(e: MotionEvent): Boolean {
        when (e.action) {
            MotionEvent.ACTION_DOWN -> {
                lastY = e.y
            }
            MotionEvent.ACTION_MOVE -> {
                // Refresh starts only when item 0 is fully visible and the finger has moved down
                // more than the touch slop since ACTION_DOWN.
                if (!isRefreshing && canPullToRefresh() && isRefreshEnable) {
                    val diffY = e.y - lastY
                    if (diffY > touchSlop) {
                        // 检测到下拉刷新，触发刷新事件
                        triggerRefresh()
                        // Returning true consumes this move event, so the list does not scroll for
                        // it.
                        return true
                    }
                }

            }

        }
        return super.onTouchEvent(e)
    }

    private fun canPullToRefresh(): Boolean {
        val layoutManager = layoutManager as LinearLayoutManager
        val firstCompletelyVisibleItemPosition =
            layoutManager.findFirstCompletelyVisibleItemPosition()
        return firstCompletelyVisibleItemPosition == 0
    }

    private fun triggerLoadMore() {
        // 触发加载更多事件的逻辑
        if (isLoading || !isLoadMoreEnable) return
        isLoading = true
        onLoadMore?.invoke()
    }

    private fun triggerRefresh() {
        // 触发下拉刷新事件的逻辑
        if (isRefreshing) return
        isRefreshing = true
        onRefresh?.invoke()
    }


    fun setActionEnable(loadMoreEnable: Boolean = false, refreshEnable: Boolean = false) {
        this.isLoadMoreEnable = loadMoreEnable
        this.isRefreshEnable = refreshEnable
    }

    fun finishRefresh() {
        isRefreshing = false
    }

    fun finishLoadMore(hasMore: Boolean) {
        isLoading = false
        // When false, the scroll listener returns before it even checks for the bottom.
        this.hasMore = hasMore
    }
}
