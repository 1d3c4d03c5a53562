// Stand-in for Android-PickerView 4.x's builder.TimePickerBuilder (com.bigkoo.pickerview), which
// no registry here serves: collects the options the app sets and builds a TimePickerView.
package com.bigkoo.pickerview.builder

import android.content.Context
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import com.bigkoo.pickerview.view.TimePickerView
import java.util.Calendar

class TimePickerBuilder(private val context: Context, private val listener: OnTimeSelectListener) {
    private var type = booleanArrayOf(true, true, true, false, false, false)
    private var date: Calendar? = null
    private var start: Calendar? = null
    private var end: Calendar? = null
    private var cyclic = false
    private var labels = arrayOf("", "", "", "", "", "")
    private var title = ""
    private var submitColor: Int? = null
    private var cancelColor: Int? = null

    fun setType(type: BooleanArray) = apply { this.type = type }
    fun setDate(date: Calendar?) = apply { this.date = date }
    fun setRangDate(startDate: Calendar?, endDate: Calendar?) = apply { start = startDate; end = endDate }
    fun isCyclic(cyclic: Boolean) = apply { this.cyclic = cyclic }
    fun setLabel(year: String, month: String, day: String, hours: String, mins: String, seconds: String) =
        apply { labels = arrayOf(year, month, day, hours, mins, seconds) }
    fun setTitleText(text: String) = apply { title = text }
    fun setSubmitColor(color: Int) = apply { submitColor = color }
    fun setCancelColor(color: Int) = apply { cancelColor = color }

    fun build(): TimePickerView = TimePickerView(context, listener, type, date ?: Calendar.getInstance(),
        start, end, cyclic, labels, title, submitColor, cancelColor)
}
