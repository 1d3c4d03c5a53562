/*
 * Lets the user write or edit one activity-flow step, with a date, a time and a description, and
 * hands it back to the launching screen as a JSON string. When started with a non-negative
 * "index", the form is filled from the "flowObject" extra, and that entry's date and time are
 * kept. The picker callback records a new time in mDate and the mm fields. Saving turns these into
 * a JSON object, puts it and the index on the launching intent, and finishes with RESULT_OK.
 */
package com.braderel.douyaorg.views

import android.app.Activity
import android.os.Bundle
import android.view.View
import android.widget.EditText
import android.widget.ImageView
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import com.bigkoo.pickerview.builder.TimePickerBuilder
import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import org.json.JSONObject

class ActivityReleaseEventFlow : ActivityBase() {


    /**
     * Stays -1 unless the caller passes a non-negative index. It is returned unchanged with the
     * result.
     */
    private var index:Int = -1
    public var date:String = ""
    public var time:String = ""


    /**
     * mmYear and mmHour stay empty until the picker confirms a time. Saving checks them to choose
     * between the stored values and the picked time.
     */
    var mmYear:String = ""
    private var mmMonth:String = ""
    private var mmDay:String = ""
    var mmHour:String = ""
    private var mmMin:String = ""

    var mDate:Date = Date()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_release_event_flow)
        initUI()
    }

    private fun initUI(){

        SlideBack.create()
            .attachToActivity(this)


        val backBtn = findViewById<ImageView>(R.id.left_back)
        backBtn.setOnClickListener {
            this.finish()
        }



        val mTtile = findViewById<TextView>(R.id.bar_title)
        mTtile.text = "活动流程"

        // For an existing entry, flowObject must hold "date", "time" and "content", or getString
        // throws a JSONException.
        if(this.intent.getIntExtra("index",-1) >= 0){
            index = this.intent.getIntExtra("index",-1)
            val flowObject = JSONObject(this.intent.getStringExtra("flowObject"))
            date = flowObject.getString("date")
            time = flowObject.getString("time")
            val mtime = findViewById<TextView>(R.id.event_flow_time)
            mtime.text = "${flowObject.getString("date")} ${flowObject.getString("time")}"
            val mContent = findViewById<EditText>(R.id.ed_content)
            mContent.setText(flowObject.getString("content"))
        }

        val submitBtn = findViewById<TextView>(R.id.submit_text)
        submitBtn.text = "保存"
        submitBtn.setTextColor(submitBtn.resources.getColor(R.color.m_pink))
        submitBtn.setOnClickListener {
            val mContent = findViewById<EditText>(R.id.ed_content)
            if(mContent.text.isNullOrEmpty()){
                val mToast = Toast.makeText(this,"请填写活动流程描述",Toast.LENGTH_SHORT)
                mToast.show()
            }else {

                val eventFlowObject = JSONObject()

                val sdfymd = object : SimpleDateFormat("yyyy-MM-dd") {

                }
                val sdfhm = object : SimpleDateFormat("HH:mm") {

                }
                // keep the stored date/time unless a new time was picked
                eventFlowObject.put("date",if(date!="" && mmYear == "") date else sdfymd.format(mDate))
                eventFlowObject.put("time",if(time!="" && mmHour == "") time else sdfhm.format(mDate))
                eventFlowObject.put("content",findViewById<EditText>(R.id.ed_content).text)
                // The launching intent is reused as the result, so any other extras it carried go
                // back with it.
                this.intent!!.putExtra("index",index)
                this.intent!!.putExtra("flowObject",eventFlowObject.toString())
                this.setResult(Activity.RESULT_OK, this.intent)
                this.finish()
            }
        }

        val btnPickTime = findViewById<RelativeLayout>(R.id.btn_pick_time)
        btnPickTime.setOnClickListener {
            pickTime()
        }
    }

    fun pickTime(){
        // The picker opens at the current moment, and setRangDate makes that moment the earliest
        // selectable time, with no upper limit.
        val selectedDate: Calendar = Calendar.getInstance() //系统当前时间
        Calendar.getInstance()
        Calendar.getInstance()

        val pvTime =
            TimePickerBuilder(
                this@ActivityReleaseEventFlow
            ) { date: Date, v: View? ->


                mmYear = "${date.year + 1900}"
                mmMonth = "${date.month + 1}"
                mmDay = "${date.date}"
                // Only hour and minute are zero-padded: 9:05 gives "09" and "05". Month and day
                // stay unpadded.
                mmHour = String.format("%02d", date.hours)
                mmMin = String.format("%02d", date.minutes)


            val sdf = object : SimpleDateFormat("yyyy-MM-dd HH:mm") {

            }

                // The text is rebuilt from the Date getters, unpadded (hour 9, minute 5 gives
                // "9:5"), and parsed again. This drops the seconds, so mDate is on a whole minute.
                // It is then shown padded.
                mDate = sdf.parse("${date.year + 1900}-${date.month + 1}-${date.date} ${date.hours}:${date.minutes}")

            val eventFlowTime = this@ActivityReleaseEventFlow.findViewById<TextView>(R.id.event_flow_time)
                eventFlowTime.text = sdf.format(mDate)
                eventFlowTime.setTextColor(resources.getColor(R.color.m_charcoal_grey))


            }
                .setType(booleanArrayOf(true, true, true, true, true, false))
                .setDate(selectedDate)
                .setRangDate(selectedDate,null)
                .isCyclic(true)
                .setLabel("年", "月", "日", "时", "分", "秒")

                .build()

        pvTime?.show()
    }
}
