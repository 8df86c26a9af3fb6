package com.taptap.sdk.androidx.customview.poolingcontainer

/**
 * Duplicates are kept, so a listener added twice is released twice; removeListener drops only one
 * occurrence.
 */
internal class PoolingContainerListenerHolder {
    private val listeners = ArrayList<PoolingContainerListener>()

    fun addListener(listener: PoolingContainerListener) {
        listeners.add(listener)
    }

    fun removeListener(listener: PoolingContainerListener) {
        listeners.remove(listener)
    }

    /**
     * Notify all registered [PoolingContainerListener] instances that this container instance
     * should be released by calling [PoolingContainerListener.onRelease] for each listener in a
     * consistent iteration order.
     */
    fun onRelease() {
        // Listeners are released from the last registered to the first, so the order is
        // always the same.
        for (i in listeners.lastIndex downTo 0) {
            listeners[i].onRelease()
        }
    }
}
