/*
 * Receives keyboard show, height-change and hide events; every method defaults to doing nothing,
 * so implementers override only what they need.
 */
package com.taptap.sdk.relation.lite.internal

interface KeyboardChangeCallback {
    fun onKeyboardShow() {}
    fun onKeyboardHeightChanged(totalBottomHeight: Int, keyboardHeight: Int) {}
    fun onKeyboardHidden() {}
}
