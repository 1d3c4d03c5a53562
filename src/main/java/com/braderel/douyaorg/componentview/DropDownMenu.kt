/*
 * Stacks a fixed-height tab strip over a FrameLayout that holds the content, the mask and the
 * panel container in that order, so the panel draws over the mask and the mask over the content.
 * setDropDownMenu rebuilds this stack. switchMenu and closeMenu only flip visibility and tab
 * colours, with currentTabPosition as the only record of the open panel (-1 means none).
 */
package com.braderel.douyaorg.componentview

import android.content.Context
import android.graphics.Color
import android.util.AttributeSet
import android.view.Gravity
import android.view.View
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

/**
 * A strip of filter tabs over a content view. Tapping a tab opens its panel below the strip over
 * a dimmed mask; tapping it again, or the mask, closes it. setTabText names the open tab.
 */
class DropDownMenu @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null) : LinearLayout(context, attrs) {
    private val tabStrip = LinearLayout(context)
    private val container = FrameLayout(context)
    private val mask = View(context)
    private val popupContainer = FrameLayout(context)
    private val tabs = mutableListOf<TextView>()
    /**
     * Indexes both tabs and popupContainer's children, which setDropDownMenu keeps in the same
     * order.
     */
    var currentTabPosition = -1
        private set

    init {
        orientation = VERTICAL
        addView(tabStrip, LayoutParams(LayoutParams.MATCH_PARENT, dp(44)))
        // Zero height with weight 1 gives the content area all the height left under the 44dp
        // strip.
        addView(container, LayoutParams(LayoutParams.MATCH_PARENT, 0, 1f))
        mask.setBackgroundColor(Color.parseColor("#88000000"))
        mask.setOnClickListener { closeMenu() }
        popupContainer.setBackgroundColor(Color.WHITE)
    }

    /**
     * Truncates: 44dp at density 2.75 is 121 px.
     */
    private fun dp(v: Int) = (v * resources.displayMetrics.density).toInt()

    fun setDropDownMenu(tabTexts: List<String>, popupViews: List<View>, contentView: View) {
        // Throws IllegalArgumentException when the lists differ in size, since tab i opens panel
        // i.
        require(tabTexts.size == popupViews.size) { "the tabs and their panels must match" }
        tabStrip.removeAllViews()
        tabs.clear()
        tabTexts.forEachIndexed { i, text ->
            val tab = TextView(context).apply {
                this.text = text
                gravity = Gravity.CENTER
                setTextColor(Color.parseColor("#333333"))
                // Captures i so each tab toggles its own panel.
                setOnClickListener { switchMenu(i) }
            }
            tabs.add(tab)
            tabStrip.addView(tab, LayoutParams(0, LayoutParams.MATCH_PARENT, 1f))
        }
        container.removeAllViews()
        popupContainer.removeAllViews()
        container.addView(contentView, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        container.addView(mask, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        popupViews.forEach {
            popupContainer.addView(it, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        }
        container.addView(popupContainer, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT))
        // Leaves everything hidden with no tab selected, which also drops a selection from an
        // earlier call.
        closeMenu()
    }

    private fun switchMenu(position: Int) {
        // Tapping the open tab closes it; tapping another tab switches straight to it.
        if (currentTabPosition == position) {
            closeMenu()
            return
        }
        currentTabPosition = position
        for (i in 0 until popupContainer.childCount) {
            popupContainer.getChildAt(i).visibility = if (i == position) View.VISIBLE else View.GONE
        }
        tabs.forEachIndexed { i, t -> t.setTextColor(Color.parseColor(if (i == position) "#2F6BFF" else "#333333")) }
        mask.visibility = View.VISIBLE
        popupContainer.visibility = View.VISIBLE
    }

    fun setTabText(text: String) {
        // Does nothing while no panel is open, so call it before closeMenu when a panel's choice
        // should rename its tab.
        if (currentTabPosition != -1) tabs[currentTabPosition].text = text
    }

    fun closeMenu() {
        if (currentTabPosition != -1) tabs[currentTabPosition].setTextColor(Color.parseColor("#333333"))
        currentTabPosition = -1
        mask.visibility = View.GONE
        popupContainer.visibility = View.GONE
    }
}
