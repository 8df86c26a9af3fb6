/*
 * Keeps a two-state search mode: focus or the first edit switches it on, and cancel or reset
 * switches it off. The muted flag hides the text clear that leave() makes from the watcher.
 * Leaving therefore neither fires onKeywordChange nor turns search mode back on.
 */
package com.taptap.sdk.relation.lite.internal.ui.widgets

import android.content.Context
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.TextView
import androidx.annotation.DrawableRes
import com.taptap.sdk.kit.internal.extensions.gone
import com.taptap.sdk.kit.internal.extensions.visible
import com.taptap.sdk.relation.lite.R

/**
 * A search box. Focusing it or typing starts search mode (onStartSearching), every edit reports
 * the keyword, and cancel leaves search mode (onCancelSearch). reset() leaves it silently.
 */
internal class SearchWidget @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) :
    LinearLayout(context, attrs) {

    var isSearching = false
        private set

    /**
     * Read when a search starts, so it must be set before the first focus for the cancel button to
     * show.
     */
    private var enableCancel = false
    private var callback: SearchActionCallback? = null
    private var muted = false
    private val edit: EditText
    private val cancel: TextView

    init {
        inflate(context, R.layout.relation_lite_view_search_widget, this)
        edit = findViewById(R.id.search_widget_edit)
        cancel = findViewById(R.id.search_widget_cancel)
        edit.setOnFocusChangeListener { _, hasFocus -> if (hasFocus) startSearching() }
        edit.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                if (muted) return
                startSearching()
                val keyword = s?.toString().orEmpty()
                // An emptied box reports onClearInput first and then onKeywordChange with the
                // empty keyword.
                if (keyword.isEmpty()) callback?.onClearInput()
                callback?.onKeywordChange(keyword)
            }
        })
        // The caller gets the EditText after it has been emptied and unfocused.
        cancel.setOnClickListener {
            leave()
            callback?.onCancelSearch(edit)
        }
    }

    fun setEditBackground(@DrawableRes res: Int) {
        edit.setBackgroundResource(res)
    }

    fun setEnableCancel(enable: Boolean) {
        enableCancel = enable
    }

    fun setActionCallback(callback: SearchActionCallback) {
        this.callback = callback
    }

    fun reset() = leave()

    private fun startSearching() {
        // Focus and every edit call this, so the guard keeps onStartSearching to once per search.
        if (isSearching) return
        isSearching = true
        if (enableCancel) cancel.visible()
        callback?.onStartSearching()
    }

    private fun leave() {
        isSearching = false
        muted = true
        edit.setText("")
        // Losing focus does not restart search, as the focus listener acts only when focus is
        // gained.
        edit.clearFocus()
        muted = false
        cancel.gone()
    }
}
