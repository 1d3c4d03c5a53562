// Stand-in for Anko Commons' dialogs (org.jetbrains.anko): alert builders over
// android.app.AlertDialog, customView with the layout DSL, and selector.
package org.jetbrains.anko

import android.app.AlertDialog
import android.content.Context
import android.content.DialogInterface
import android.view.View
import android.view.ViewManager

class AlertBuilder<out D : DialogInterface>(val ctx: Context) {
    private val builder = AlertDialog.Builder(ctx)

    /**
     * These getters give back the last value set, while Anko's builder properties have no getter
     * and throw if read.
     */
    var title: CharSequence = ""
        set(value) { field = value; builder.setTitle(value) }
    var titleResource: Int = 0
        set(value) { field = value; builder.setTitle(value) }
    var message: CharSequence = ""
        set(value) { field = value; builder.setMessage(value) }
    var messageResource: Int = 0
        set(value) { field = value; builder.setMessage(value) }
    var isCancelable: Boolean = true
        set(value) { field = value; builder.setCancelable(value) }
    var customView: View? = null
        set(value) { field = value; builder.setView(value) }

    fun positiveButton(buttonText: CharSequence, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun positiveButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setPositiveButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonText: CharSequence, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonText) { dialog, _ -> onClicked(dialog) }
    }

    fun negativeButton(buttonTextResource: Int, onClicked: (dialog: DialogInterface) -> Unit) {
        builder.setNegativeButton(buttonTextResource) { dialog, _ -> onClicked(dialog) }
    }

    fun onCancelled(handler: (dialog: DialogInterface) -> Unit) {
        builder.setOnCancelListener { handler(it) }
    }

    fun items(items: List<CharSequence>, onItemSelected: (dialog: DialogInterface, index: Int) -> Unit) {
        builder.setItems(items.toTypedArray()) { dialog, which -> onItemSelected(dialog, which) }
    }

    @Suppress("UNCHECKED_CAST")
    fun show(): D = builder.show() as D
}

fun AlertBuilder<*>.customView(dsl: ViewManager.() -> Unit) {
    customView = AnkoContext(ctx).apply(dsl).view
}

fun Context.alert(init: AlertBuilder<DialogInterface>.() -> Unit): AlertBuilder<DialogInterface> =
    AlertBuilder<DialogInterface>(this).apply(init)

fun Context.alert(message: CharSequence, title: CharSequence? = null,
                  init: (AlertBuilder<DialogInterface>.() -> Unit)? = null): AlertBuilder<DialogInterface> =
    AlertBuilder<DialogInterface>(this).apply {
        if (title != null) this.title = title
        this.message = message
        init?.invoke(this)
    }

fun Context.alert(messageResource: Int, titleResource: Int? = null,
                  init: (AlertBuilder<DialogInterface>.() -> Unit)? = null): AlertBuilder<DialogInterface> =
    AlertBuilder<DialogInterface>(this).apply {
        if (titleResource != null) this.titleResource = titleResource
        this.messageResource = messageResource
        init?.invoke(this)
    }

fun Context.selector(title: CharSequence? = null, items: List<CharSequence>,
                     onClick: (DialogInterface, Int) -> Unit) {
    AlertBuilder<DialogInterface>(this).apply {
        if (title != null) this.title = title
        items(items, onClick)
    }.show()
}
