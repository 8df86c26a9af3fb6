/*
 * Search UI callbacks with empty default bodies, so implementers override only the ones they need.
 */
package com.taptap.sdk.relation.lite.internal.ui.widgets

import android.widget.EditText

internal interface SearchActionCallback {
    fun onCancelSearch(edit: EditText) {}
    fun onStartSearching(){}
    fun onKeywordChange(keyword: String){}
    fun onClearInput(){}
}
