/*
 * Passes a click to the adapter's item listener with the bound position. If no listener is set,
 * nothing happens.
 */
package com.braderel.douyaorg.views

import android.view.View

class HomeItemClickListener(
        private val adapter: FragmentHome1.HomeAdapter,
        private val position: Int
) : View.OnClickListener {
    override fun onClick(v: View?) {
        adapter.onItemClickListener?.onItemClick(position)
    }
}
