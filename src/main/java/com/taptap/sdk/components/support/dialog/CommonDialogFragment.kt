/*
 * Builder collects a delegate, string extras and a window size, and build() copies them into a new
 * fragment; show() adds it with the builder's manager, onCreateView asks the delegate for the
 * content with the extras as arguments, and onStart sizes the window.
 */
package com.taptap.sdk.components.support.dialog

import android.app.DialogFragment
import android.app.FragmentManager
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.Window

/**
 * A plain dialog whose content and actions come from its [Delegate]. Built with [Builder].
 */
open class CommonDialogFragment : DialogFragment() {

    /** Makes the dialog's content; [extras] are the builder's. */
    interface Delegate {
        fun onCreateView(dialog: CommonDialogFragment, inflater: LayoutInflater, container: ViewGroup?, extras: Bundle): View
    }

    private var delegate: Delegate? = null
    private var manager: FragmentManager? = null
    private var width = ViewGroup.LayoutParams.WRAP_CONTENT
    private var height = ViewGroup.LayoutParams.WRAP_CONTENT

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        // The title has to be dropped before content is set, which is why it happens here.
        dialog?.requestWindowFeature(Window.FEATURE_NO_TITLE)
        // A fragment not made by build() has no delegate and so shows no content.
        return delegate?.onCreateView(this, inflater, container, arguments ?: Bundle())
    }

    override fun onStart() {
        super.onStart()
        // The window exists only once the dialog is created, so the size is applied at start; both
        // default to WRAP_CONTENT.
        dialog?.window?.setLayout(width, height)
    }

    fun show() {
        manager?.let { show(it, "CommonDialogFragment") }
    }

    class Builder(private val manager: FragmentManager?) {
        private var delegate: Delegate? = null
        private val extras = Bundle()
        private var width = ViewGroup.LayoutParams.WRAP_CONTENT
        private var height = ViewGroup.LayoutParams.WRAP_CONTENT

        fun setDelegate(delegate: Delegate) = apply { this.delegate = delegate }

        fun putExtras(key: String, value: String) = apply { extras.putString(key, value) }

        fun setWidth(width: Int) = apply { this.width = width }

        fun setHeight(height: Int) = apply { this.height = height }

        fun build(): CommonDialogFragment = CommonDialogFragment().also {
            // Every fragment this builder makes shares the same Bundle, so a later putExtras
            // changes theirs too.
            it.arguments = extras
            it.delegate = delegate
            it.manager = manager
            it.width = width
            it.height = height
        }
    }
}
