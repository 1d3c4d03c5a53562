/*
 * Lets the user pick one event type from a server-fetched list, marking the chosen row with an
 * icon. The starting choice comes from the "eventType_id" extra; initUI wires the list, then
 * loadData posts the request and hands each returned item to the adapter. Row taps and the adapter
 * both write the shared selectedId, which convert reads to decide which row shows the icon.
 */
package com.braderel.douyaorg.views

import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS
import org.json.JSONArray
import org.json.JSONObject

class ActivityReleaseEventType : ActivityBase() {
    private var mView: View? = null
    /**
     * Id of the chosen type, compared by string equality with each item's "id" in convert.
     */
    var selectedId = ""
    /**
     * Keeps the fetched array so a tapped position maps back to its item, since items are added in
     * the same order.
     */
    var eventTypes = JSONArray()
    private var selectedType: JSONObject? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_release_event_type)
        initUI()
    }

    private fun initUI() {
        SlideBack.create().attachToActivity(this)
        findViewById<ImageView>(R.id.left_back).setOnClickListener(BackClickListener(this))
        val barTitle = findViewById<TextView>(R.id.bar_title)
        barTitle.text = "活动类型"

        // A missing extra falls back to an empty string, so the field never holds null.
        selectedId = intent.getStringExtra("eventType_id") ?: ""

        val linearLayoutManager = LinearLayoutManager(this)
        linearLayoutManager.orientation = LinearLayoutManager.VERTICAL
        findViewById<RecyclerView>(R.id.rv_data).layoutManager = linearLayoutManager
        // Tapping row 2 stores item 2's id and redraws every row, clearing the old mark and
        // showing the new one.
        adapter.setOnItemClickListener { _, _, position ->
            this.selectedId = eventTypes.getJSONObject(position).getString("id")
            adapter.setClickPosition(this.selectedId)
            adapter.notifyDataSetChanged()
        }
        findViewById<RecyclerView>(R.id.rv_data).adapter = adapter
        loadData()
        val btSubmit = findViewById<Button>(R.id.btn_submit)
        btSubmit.setOnClickListener(SubmitClickListener(this))

    }

    private fun loadData() {
        loadStart()
        api?.doRESTRequest(POST, RESTResource.OPTION, null, "getOptionEventType", null,
            null, null, object : ApiCallback<JSONObject>() {
                override fun onSuccess(resp: JSONObject) {
                    Log.d("ggg", resp.toString())
                    loadEnd()
                    if (resp.getInt("code") == REQUEST_SUCCESS) {
                        val items: JSONArray = resp.getJSONArray("data")
                        eventTypes = items
                        // With an empty array the range is 0..-1, so no rows are added.
                        for (i in 0..(items.length() - 1)) {
                            handleData(items.getJSONObject(i))
                        }
                    } else {
                        Toast.makeText(this@ActivityReleaseEventType, resp.getString("msg"), Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onError(resp: JSONObject) {
                    loadEnd()
                    Toast.makeText(this@ActivityReleaseEventType, resp.getString("msg"), Toast.LENGTH_SHORT).show()
                }
            })
    }

    private fun handleData(item: JSONObject) {
        // Each item is appended and the whole list redrawn, once per item.
        adapter.addData(item)
        adapter.notifyDataSetChanged()
    }

    /**
     * This property initializer runs at construction, so the adapter already exists when initUI
     * attaches it.
     */
    private var adapter = object : BaseQuickAdapter<JSONObject, BaseViewHolder>(R.layout.layout_event_type_choice_item,
        ArrayList()
    ) {
        fun setClickPosition(id: String) {
            // Writes the activity's selectedId, the same field convert compares against.
            selectedId = id
        }

        override fun convert(helper: BaseViewHolder, item: JSONObject?) {
            if (item == null) return
            // Both branches set visibility, which matters because recycled views would otherwise
            // keep a stale icon.
            if (item.getString("id") == selectedId) {
                helper.setVisible(R.id.icon_selected, true)
            } else {
                helper.setVisible(R.id.icon_selected, false)
            }
            helper.setText(R.id.text_choice, item.getString("name"))
        }
    }

}
