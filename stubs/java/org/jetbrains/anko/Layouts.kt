// Stand-in for Anko's layout DSL (org.jetbrains.anko, sdk25): the builders, lparams and view
// properties that the app's code-built dialogs use, on plain Android views.
package org.jetbrains.anko

import android.content.Context
import android.graphics.Bitmap
import android.view.View
import android.view.ViewGroup
import android.view.ViewManager
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

const val matchParent: Int = ViewGroup.LayoutParams.MATCH_PARENT
const val wrapContent: Int = ViewGroup.LayoutParams.WRAP_CONTENT

/** The root of a DSL block that has no parent: it keeps the first view added to it. */
class AnkoContext(val ctx: Context) : ViewManager {
    var view: View? = null
        private set

    override fun addView(view: View?, params: ViewGroup.LayoutParams?) {
        // A second top-level view is dropped silently here, whereas Anko's AnkoContext throws
        // IllegalStateException once a view is set.
        if (this.view == null) this.view = view
    }

    override fun updateViewLayout(view: View?, params: ViewGroup.LayoutParams?) {}

    override fun removeView(view: View?) {
        if (this.view === view) this.view = null
    }
}

open class _LinearLayout(ctx: Context) : LinearLayout(ctx) {
    fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                             init: LinearLayout.LayoutParams.() -> Unit = {}): T {
        layoutParams = LinearLayout.LayoutParams(width, height).apply(init)
        return this
    }
}

private val ViewManager.ctx: Context
    get() = when (this) {
        is View -> context
        is AnkoContext -> ctx
        else -> throw IllegalStateException("$this is not a view container")
    }

fun <T : View> ViewManager.ankoView(view: T, init: T.() -> Unit): T {
    view.init()
    addView(view, view.layoutParams ?: ViewGroup.LayoutParams(wrapContent, wrapContent))
    return view
}

fun ViewManager.verticalLayout(init: _LinearLayout.() -> Unit = {}): LinearLayout =
    ankoView(_LinearLayout(ctx).apply { orientation = LinearLayout.VERTICAL }, init)

fun Context.verticalLayout(init: _LinearLayout.() -> Unit = {}): LinearLayout =
    AnkoContext(this).verticalLayout(init)

fun ViewManager.linearLayout(init: _LinearLayout.() -> Unit = {}): LinearLayout = ankoView(_LinearLayout(ctx), init)

fun ViewManager.textView(text: CharSequence? = null, init: TextView.() -> Unit = {}): TextView =
    ankoView(TextView(ctx).apply { if (text != null) this.text = text }, init)

fun ViewManager.button(text: CharSequence? = null, init: Button.() -> Unit = {}): Button =
    ankoView(Button(ctx).apply { if (text != null) this.text = text }, init)

fun ViewManager.imageView(imageResource: Int = 0, init: ImageView.() -> Unit = {}): ImageView =
    ankoView(ImageView(ctx).apply { if (imageResource != 0) setImageResource(imageResource) }, init)

fun ViewManager.view(init: View.() -> Unit = {}): View = ankoView(View(ctx), init)

fun Context.dip(value: Int): Int = (value * resources.displayMetrics.density).toInt()

fun View.dip(value: Int): Int = context.dip(value)

/**
 * Reads back the left padding here, while in Anko padding has no getter and throws.
 */
var View.padding: Int
    get() = paddingLeft
    set(v) = setPadding(v, v, v, v)

var View.topPadding: Int
    get() = paddingTop
    set(v) = setPadding(paddingLeft, v, paddingRight, paddingBottom)

var View.backgroundColor: Int
    get() = throw UnsupportedOperationException("backgroundColor has no getter")
    set(v) = setBackgroundColor(v)

var View.backgroundResource: Int
    get() = throw UnsupportedOperationException("backgroundResource has no getter")
    set(v) = setBackgroundResource(v)

var TextView.textColor: Int
    get() = currentTextColor
    set(v) = setTextColor(v)

var ImageView.imageResource: Int
    get() = throw UnsupportedOperationException("imageResource has no getter")
    set(v) = setImageResource(v)

/**
 * Always null here, while Anko's imageBitmap has no getter and throws.
 */
var ImageView.imageBitmap: Bitmap?
    get() = null
    set(v) = setImageBitmap(v)

var LinearLayout.gravity: Int
    get() = getGravity()
    set(v) = setGravity(v)

var ViewGroup.MarginLayoutParams.margin: Int
    get() = leftMargin
    set(v) = setMargins(v, v, v, v)

/** Layout params for a view whose parent is a LinearLayout (as in Anko's _LinearLayout). */
fun <T : View> T.lparams(width: Int = wrapContent, height: Int = wrapContent,
                         init: LinearLayout.LayoutParams.() -> Unit = {}): T {
    layoutParams = LinearLayout.LayoutParams(width, height).apply(init)
    return this
}
