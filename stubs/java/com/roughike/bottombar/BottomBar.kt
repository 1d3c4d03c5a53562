// Stand-in for BottomBar 2.x (com.roughike.bottombar), which no registry here serves: a row of
// tabs read from the XML resource given as app:bb_tabXmlResource (<tabs><tab id=".." title=".."
// icon=".."/></tabs>). A tap asks the interceptor first, then selects the tab and tells the
// listener.
package com.roughike.bottombar

import android.content.Context
import android.content.res.XmlResourceParser
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.widget.LinearLayout
import android.widget.TextView

fun interface OnTabSelectListener {
    fun onTabSelected(tabId: Int)
}

fun interface TabSelectionInterceptor {
    fun shouldInterceptTabSelection(oldTabId: Int, newTabId: Int): Boolean
}

class BottomBar @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val tabs = mutableListOf<TextView>()
    private var listener: OnTabSelectListener? = null
    private var interceptor: TabSelectionInterceptor? = null
    private var currentTabId: Int = 0

    init {
        orientation = HORIZONTAL
        val xml = attrs?.let { a ->
            (0 until a.attributeCount).firstOrNull { a.getAttributeName(it) == "bb_tabXmlResource" }?.let { a.getAttributeResourceValue(it, 0) }
        } ?: 0
        if (xml != 0) readTabs(context.resources.getXml(xml))
    }

    private fun readTabs(parser: XmlResourceParser) {
        while (parser.next() != XmlResourceParser.END_DOCUMENT) {
            if (parser.eventType != XmlResourceParser.START_TAG || parser.name != "tab") continue
            val id = parser.getAttributeResourceValue(null, "id", 0)
            val titleRes = parser.getAttributeResourceValue(null, "title", 0)
            val title = if (titleRes != 0) context.getString(titleRes) else parser.getAttributeValue(null, "title")
            val icon = parser.getAttributeResourceValue(null, "icon", 0)
            val tab = TextView(context).apply {
                this.id = id
                text = title
                gravity = Gravity.CENTER
                if (icon != 0) setCompoundDrawablesWithIntrinsicBounds(0, icon, 0, 0)
                setOnClickListener { selectTabWithId(id) }
            }
            addView(tab, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
            tabs.add(tab)
        }
        if (tabs.isNotEmpty()) mark(tabs[0].id)
    }

    private fun mark(id: Int) {
        currentTabId = id
        // The colours are fixed here, unlike BottomBar, which takes the selected and unselected
        // tab colours from attributes such as bb_activeTabColor and bb_inActiveTabColor.
        tabs.forEach { it.setTextColor(if (it.id == id) Color.parseColor("#2F6BFF") else Color.parseColor("#777777")) }
    }

    /** Like the library, the listener is told of the current tab as soon as it is set. */
    fun setOnTabSelectListener(listener: OnTabSelectListener) {
        this.listener = listener
        if (currentTabId != 0) listener.onTabSelected(currentTabId)
    }

    fun setTabSelectionInterceptor(interceptor: TabSelectionInterceptor) {
        this.interceptor = interceptor
    }

    fun selectTabWithId(tabId: Int) {
        if (tabs.none { it.id == tabId }) return
        if (interceptor?.shouldInterceptTabSelection(currentTabId, tabId) == true) return
        mark(tabId)
        // Choosing the tab already selected calls onTabSelected again here, where BottomBar calls
        // only the reselect listener.
        listener?.onTabSelected(tabId)
    }
}
