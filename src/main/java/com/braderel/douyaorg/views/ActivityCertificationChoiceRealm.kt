/*
 * Lets the user tick several work-realm options from a list fetched from the server and hands the
 * ticked ones back to the calling screen. initUI first seeds the selection from the "ids" and
 * "names" extras, wires the list and its adapter, then calls loadData, which fills both the
 * choices array and the adapter from the same response. Each tap toggles one option in two
 * parallel lists, one for ids and one for names, and redraws the rows. Submit returns both lists
 * as extras with RESULT_OK and closes the screen.
 */
package com.braderel.douyaorg.views

import android.content.Intent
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

class ActivityCertificationChoiceRealm : ActivityBase() {
    /**
     * Ids and names are added and removed in pairs, so both lists always hold the same number of
     * entries; only the id list decides whether a row shows as ticked.
     */
    val selectedId: MutableList<String> = mutableListOf()
    val selectedName: MutableList<String> = mutableListOf()

    /**
     * Taps look items up here by adapter position, so this array must stay in the same order as
     * the adapter's data.
     */
    private var choices = JSONArray()

    private var adapter = object : BaseQuickAdapter<JSONObject, BaseViewHolder>(
        R.layout.layout_certification_choice_item,
        mutableListOf()
    ) {
        // 设置单击事件
        fun setClickItem(item: JSONObject) {
            // When the id is already present, the first matching id and the first matching name
            // are each removed by their own index; otherwise both are appended.
            if (selectedId.contains(item.getString("id"))) {//该item已被选中
                //删除对应的属性id的值
                selectedId.removeAt(selectedId.indexOf(item.getString("id")))
                selectedName.removeAt(selectedName.indexOf(item.getString("name")))
            } else {//未被选中
                selectedId.add(item.getString("id"))
                selectedName.add(item.getString("name"))
            }
        }

        override fun convert(helper: BaseViewHolder, item: JSONObject?) {
            if (item == null) return
            // A row is ticked when its id is in selectedId, including ids seeded from the intent
            // before the list loads.
            if (selectedId.contains(item.getString("id"))) {
                helper.setVisible(R.id.icon_selected, true)
            } else {//未被选中
                helper.setVisible(R.id.icon_selected, false)
            }
            helper.setText(R.id.text_choice, item.getString("name"))
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_certification_choice)
        initUI()
    }

    private fun initUI() {
        SlideBack.create().attachToActivity(this)
        // 退出父页面
        this.findViewById<ImageView>(R.id.left_back).setOnClickListener(object :
            View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        // 设置标题
        this.findViewById<TextView>(R.id.bar_title).setText("工作领域")

        // Both extras must be JSON array text; for example ["3","7"] seeds ids 3 and 7, so those
        // rows appear ticked once the data arrives.
        val arrIds = JSONArray(intent.getStringExtra("ids"))
        val arrNames = JSONArray(intent.getStringExtra("names"))
        for (i in 0 until arrIds.length()) {
            selectedId.add(arrIds.getString(i))
        }
        for (i in 0 until arrNames.length()) {
            selectedName.add(arrNames.getString(i))
        }

        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        this.findViewById<RecyclerView>(R.id.rv_data).layoutManager = layoutManager
        this.adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<*, *>, view: View, position: Int) {
                // The position maps straight into choices because loadData adds items to the
                // adapter in the same order and the adapter has no header rows.
                val item = choices.getJSONObject(position)
                this@ActivityCertificationChoiceRealm.adapter.setClickItem(item)
                // The toggle changes only the selection lists and not the adapter data, so every
                // row is redrawn to refresh its tick.
                this@ActivityCertificationChoiceRealm.adapter.notifyDataSetChanged()//刷新页面
            }
        })
        this.findViewById<RecyclerView>(R.id.rv_data).adapter = this.adapter

        this.loadData()

        this.findViewById<Button>(R.id.btn_submit).setOnClickListener {
            Log.d("ggg","$selectedId")
            Log.d("ggg","$selectedName")

            // Names are copied into a JSONArray so each one is quoted, for example ["A","B"].
            val arr_names = JSONArray()
            selectedName.forEach {
                arr_names.put(it)
            }

            val intent = Intent()
            // The ids are sent in Kotlin list text form, for example [3, 7], rather than as a JSON
            // array.
            intent.putExtra("arr_org_realm_id",selectedId.toString())
            intent.putExtra("arr_org_realm_name",arr_names.toString())
            // The result is set before finish() so the caller receives it together with RESULT_OK.
            setResult(RESULT_OK, intent)
            finish()
        }
    }

    private fun loadData() {
        // Both callbacks call loadEnd, so the loading state ends whether the request succeeds or
        // fails.
        this.loadStart()
        this.api?.doRESTRequest(
            POST,
            RESTResource.OPTION,
            null,
            "getOptionOrgRealm",
            mapOf(),
            null,
            null,
            object : ApiCallback<JSONObject>() {
                override fun onSuccess(resp: JSONObject) {
                    Log.d("ggg", "$resp")
                    this@ActivityCertificationChoiceRealm.loadEnd()
                    val code = resp.getInt("code")
                    // Any code other than REQUEST_SUCCESS shows the server's msg and leaves the
                    // list empty.
                    if (code == REQUEST_SUCCESS) {
                        this@ActivityCertificationChoiceRealm.choices = resp.getJSONArray("data")

                        for (index in 0 until this@ActivityCertificationChoiceRealm.choices.length()) {
                            val item =
                                this@ActivityCertificationChoiceRealm.choices.getJSONObject(index)
                            // Items are appended, not replaced, which relies on loadData running
                            // only once, from initUI.
                            this@ActivityCertificationChoiceRealm.adapter.addData(item)
                        }
                        this@ActivityCertificationChoiceRealm.adapter.notifyDataSetChanged()
                    } else {
                        val msg = resp.getString("msg")
                        val toast = Toast.makeText(
                            this@ActivityCertificationChoiceRealm,
                            msg,
                            Toast.LENGTH_SHORT
                        )
                        toast.show()
                    }
                }

                // On a failed request the message comes from the error response's msg field.
                override fun onError(resp: JSONObject) {
                    this@ActivityCertificationChoiceRealm.loadEnd()
                    val msg = resp.getString("msg")
                    val toast = Toast.makeText(
                        this@ActivityCertificationChoiceRealm,
                        msg,
                        Toast.LENGTH_SHORT
                    )
                    toast.show()
                }
            }
        )
    }
}
