/*
 * Lets any implementer that supplies a context open a titled dialog holding one text field, then
 * pass the entered text to a callback when the user confirms.
 */
package com.braderel.douyaorg.base

import android.text.Editable

import com.google.android.material.textfield.TextInputEditText

import org.jetbrains.anko.alert

interface SomethingEditable: SomethingWithContext {
    fun editableLoadStart()
    fun editableLoadEnd()

    fun interface Callback {
        fun call(t: Editable)
    }

    fun openEditText(nameResID: Int, inputType_i: Int, hintStr: String, maxLength: Int = 0, maxLines: Int = 0, callback: Callback) {
        // Resolves the title from a string resource, then uses the String overload.
        val name = getOwnerContext().getString(nameResID)
        openEditText(name, inputType_i, hintStr, maxLength, maxLines, callback)
    }

    fun openEditText(name: String, inputType_i: Int, hintStr: String, maxLength: Int = 0, maxLines: Int = 0, callback: Callback) {
        getOwnerContext().alert {
            title = name
            val et = TextInputEditText(ctx).apply {
                inputType = inputType_i
                hint = hintStr
                // A maxLength or maxLines of zero or less adds no limit.
                if (maxLength > 0) filters = arrayOf(android.text.InputFilter.LengthFilter(maxLength))
                if (maxLines > 0) this.maxLines = maxLines
            }
            customView = et
            positiveButton(android.R.string.yes) {
                // The callback runs only on the positive button; the negative button and
                // cancelling do nothing.
                callback.call(et.text!!)
            }
            negativeButton(android.R.string.no) { }
            onCancelled { }
        }.show()
    }
}
