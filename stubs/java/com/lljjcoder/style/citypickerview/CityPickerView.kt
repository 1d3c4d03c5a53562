// Stand-in for citypicker's style.citypickerview.CityPickerView (com.lljjcoder), which no registry
// here serves: a dialog with province, city and district wheels filled from the app's
// res/raw/china_area_data, preset from the config's names; confirm passes the chosen beans, with
// each 6-digit code as its id, to the listener.
package com.lljjcoder.style.citypickerview

import android.app.AlertDialog
import android.content.Context
import android.graphics.Color
import android.widget.LinearLayout
import android.widget.NumberPicker
import com.lljjcoder.Interface.OnCityItemClickListener
import com.lljjcoder.bean.CityBean
import com.lljjcoder.bean.DistrictBean
import com.lljjcoder.bean.ProvinceBean
import com.lljjcoder.citywheel.CityConfig
import com.lljjcoder.style.citylist.utils.CityListLoader

class CityPickerView {
    private var context: Context? = null
    private var config: CityConfig = CityConfig.Builder().build()
    private var listener: OnCityItemClickListener? = null
    private val loader = CityListLoader.getInstance()
    private val wheels = arrayOfNulls<NumberPicker>(3)
    private val levels = arrayOf<List<Pair<String, String>>>(emptyList(), emptyList(), emptyList())
    private var dialog: AlertDialog? = null

    fun init(context: Context) {
        this.context = context
        loader.loadProData(context)
    }

    fun setConfig(config: CityConfig) {
        this.config = config
    }

    fun setOnCityItemClickListener(listener: OnCityItemClickListener) {
        this.listener = listener
    }

    /**
     * Shows an AlertDialog with three NumberPickers, unlike citypicker, which slides its own wheel
     * views up in a PopupWindow; of the config, only the three preset names and the two button
     * colours are read here.
     */
    fun showCityPicker() {
        val ctx = context ?: return
        val row = LinearLayout(ctx)
        for (i in 0..2) {
            wheels[i] = NumberPicker(ctx).apply { wrapSelectorWheel = false }
            row.addView(wheels[i], LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
            wheels[i]!!.setOnValueChangedListener { _, _, _ -> if (i < 2) fill(i + 1, null) }
        }
        fill(0, config.province)
        dialog = AlertDialog.Builder(ctx)
            .setView(row)
            .setPositiveButton(android.R.string.ok) { _, _ -> confirm() }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        dialog!!.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(Color.parseColor(config.confirmTextColor))
        dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(Color.parseColor(config.cancelTextColor))
    }

    /** Fills wheel [level] with the children of the choice above it, preset to [name]. */
    private fun fill(level: Int, name: String?) {
        val parent = if (level == 0) "86" else levels[level - 1].getOrNull(wheels[level - 1]!!.value)?.first
        val items = loader.children(parent)
        levels[level] = items
        wheels[level]!!.apply {
            displayedValues = null
            minValue = 0
            maxValue = maxOf(items.size - 1, 0)
            if (items.isNotEmpty()) displayedValues = items.map { it.second }.toTypedArray()
            value = maxOf(items.indexOfFirst { it.second == name }, 0)
        }
        if (level < 2) fill(level + 1, if (level == 0) config.city else config.district)
    }

    private fun confirm() {
        val chosen = (0..2).map { levels[it].getOrNull(wheels[it]!!.value) }
        listener?.onSelected(ProvinceBean(chosen[0]?.first, chosen[0]?.second),
            CityBean(chosen[1]?.first, chosen[1]?.second), DistrictBean(chosen[2]?.first, chosen[2]?.second))
    }
}
