// Stand-in for androidx customview-poolingcontainer's listener interface, which can't be had here.
package com.taptap.sdk.androidx.customview.poolingcontainer

fun interface PoolingContainerListener {
    fun onRelease()
}
