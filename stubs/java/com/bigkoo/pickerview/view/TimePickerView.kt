// Stand-in for Android-PickerView 4.x's view.TimePickerView (com.bigkoo.pickerview): a dialog with
// one NumberPicker for each field that setType turned on, starting at the given date; the range
// limits the date (year, month, day), not the time of day. Its confirm button hands the chosen Date
// to the listener.
package com.bigkoo.pickerview.view

import android.app.AlertDialog
import android.content.Context
import android.widget.LinearLayout
import android.widget.NumberPicker
import com.bigkoo.pickerview.listener.OnTimeSelectListener
import java.util.Calendar

class TimePickerView internal constructor(
    private val context: Context,
    private val listener: OnTimeSelectListener,
    private val type: BooleanArray,
    private val date: Calendar,
    private val start: Calendar?,
    private val end: Calendar?,
    private val cyclic: Boolean,
    private val labels: Array<String>,
    private val title: String,
    private val submitColor: Int?,
    private val cancelColor: Int?
) {
    private val fields = intArrayOf(Calendar.YEAR, Calendar.MONTH, Calendar.DAY_OF_MONTH,
        Calendar.HOUR_OF_DAY, Calendar.MINUTE, Calendar.SECOND)
    private val pickers = arrayOfNulls<NumberPicker>(6)
    private var dialog: AlertDialog? = null

    fun show() {
        val row = LinearLayout(context)
        for (i in 0 until 6) {
            if (!type.getOrElse(i) { false }) continue
            val field = fields[i]
            val value = date.get(field) + if (field == Calendar.MONTH) 1 else 0
            pickers[i] = NumberPicker(context).apply {
                minValue = when (field) {
                    // With no range given, the years here span the starting value plus or minus
                    // 100; Android-PickerView defaults to 1900 through 2100.
                    Calendar.YEAR -> start?.get(Calendar.YEAR) ?: (value - 100)
                    Calendar.MONTH, Calendar.DAY_OF_MONTH -> 1
                    else -> 0
                }
                maxValue = when (field) {
                    Calendar.YEAR -> end?.get(Calendar.YEAR) ?: (value + 100)
                    Calendar.MONTH -> 12
                    Calendar.DAY_OF_MONTH -> 31
                    Calendar.HOUR_OF_DAY -> 23
                    else -> 59
                }
                this.value = value
                wrapSelectorWheel = cyclic
                contentDescription = labels[i]
            }
            row.addView(pickers[i], LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f))
        }
        dialog = AlertDialog.Builder(context)
            .setTitle(title)
            .setView(row)
            .setPositiveButton(android.R.string.ok) { _, _ -> listener.onTimeSelect(selected().time, row) }
            .setNegativeButton(android.R.string.cancel, null)
            .show()
        submitColor?.let { dialog!!.getButton(AlertDialog.BUTTON_POSITIVE)?.setTextColor(it) }
        cancelColor?.let { dialog!!.getButton(AlertDialog.BUTTON_NEGATIVE)?.setTextColor(it) }
    }

    /** The date the pickers show; fields that are off keep the starting date's value. */
    private fun selected(): Calendar {
        val c = date.clone() as Calendar
        c.set(Calendar.DAY_OF_MONTH, 1)
        for (i in 0 until 6) {
            val p = pickers[i] ?: continue
            if (fields[i] == Calendar.DAY_OF_MONTH) continue
            c.set(fields[i], p.value - if (fields[i] == Calendar.MONTH) 1 else 0)
        }
        val day = pickers[2]?.value ?: date.get(Calendar.DAY_OF_MONTH)
        // The day wheel always offers 31 days, so a day past the month's end is cut to that
        // month's last day; Android-PickerView instead shortens its day wheel to fit each month.
        c.set(Calendar.DAY_OF_MONTH, minOf(day, c.getActualMaximum(Calendar.DAY_OF_MONTH)))
        // Only the start date is enforced on the chosen day, and the end limits just the year
        // wheel; Android-PickerView limits months and days at both ends of the range.
        if (start != null && dayOf(c) < dayOf(start)) c.set(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DAY_OF_MONTH))
        return c
    }

    private fun dayOf(c: Calendar) = c.get(Calendar.YEAR) * 10000 + c.get(Calendar.MONTH) * 100 + c.get(Calendar.DAY_OF_MONTH)
}
