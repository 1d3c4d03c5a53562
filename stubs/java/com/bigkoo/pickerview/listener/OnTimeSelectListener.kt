// Stand-in for Android-PickerView 4.x's listener.OnTimeSelectListener (com.bigkoo.pickerview).
package com.bigkoo.pickerview.listener

import android.view.View
import java.util.Date

fun interface OnTimeSelectListener {
    fun onTimeSelect(date: Date, v: View?)
}
