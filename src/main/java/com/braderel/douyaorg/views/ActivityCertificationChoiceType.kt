/*
 * Lets the user pick several organisation types from a list fetched from the server, then hands
 * the picks back to the calling activity. The caller passes JSON arrays of already chosen ids and
 * names as the "ids" and "names" extras, and these seed two parallel lists. The adapter reads
 * those lists to show a selected icon on each row, and each tap toggles the tapped entry in both
 * lists. On submit, the id list's string form and a JSON array of names go back in a RESULT_OK
 * intent.
 */
package com.braderel.douyaorg.views

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.View
import android.widget.Toast

import androidx.recyclerview.widget.LinearLayoutManager

import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS

import kotlinx.android.synthetic.main.activity_certification_choice.*

import org.json.JSONArray
import org.json.JSONObject

class ActivityCertificationChoiceType: ActivityBase() {
    /**
     * Holds the last fetched options so that a tapped position can be mapped back to its JSON
     * object. It stays empty until a load succeeds.
     */
    private var choices: JSONArray = JSONArray()

    var selectedId = mutableListOf<String>()
    var selectedName = mutableListOf<String>()

    private var adapter =
        object :
            BaseQuickAdapter<JSONObject, BaseViewHolder>(R.layout.layout_certification_choice_item,
                mutableListOf()) {

            // Toggles the item's id and name in the selection lists
            fun setClickItem(item: JSONObject) {
                // Both indexes are found before any change is made. They are used only on the
                // remove path, where the id is known to be present.
                val i_id = selectedId.indexOf(item.getString("id"))
                val i_name = selectedName.indexOf(item.getString("name"))
                // Toggle, for example: tapping an unselected option with id "3" appends "3" and
                // its name, and tapping it again removes both.
                if (selectedId.contains(item.getString("id"))) {
                    selectedId.removeAt(i_id)
                    selectedName.removeAt(i_name)
                } else {
                    selectedId.add(item.getString("id"))
                    selectedName.add(item.getString("name"))
                }
            }

            override fun convert(helper: BaseViewHolder, item: JSONObject?) {
                if (null == item) {
                    return
                }
                // Icon visibility follows membership in selectedId, which is why the click handler
                // calls notifyDataSetChanged after each toggle.
                if (selectedId.contains(item.getString("id"))) {
                    helper.setVisible(R.id.icon_selected, true)
                } else {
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
        left_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })
        bar_title.text = "机构类型"

        // Both extras must hold JSON array text, or the JSONArray constructor throws. The
        // pre-selections fill the lists before any row is bound.
        val calledId = JSONArray(intent.getStringExtra("ids"))
        val calledName = JSONArray(intent.getStringExtra("names"))
        // When an array is empty, the range 0..-1 is empty and nothing is added.
        for (i in 0..calledId.length()-1) {
            selectedId.add(calledId.getString(i))
        }
        for (i in 0..calledName.length()-1) {
            selectedName.add(calledName.getString(i))
        }


        val layoutManager = LinearLayoutManager(this)
        layoutManager.orientation = LinearLayoutManager.VERTICAL
        rv_data.layoutManager = layoutManager

        adapter.setOnItemClickListener(object : BaseQuickAdapter.OnItemClickListener {
            override fun onItemClick(adapter: BaseQuickAdapter<Any, BaseViewHolder>?, view: View?,
                                     position: Int) {
                // The position indexes into choices, whose order matches the adapter rows because
                // loadData appends the options in the same order.
                this@ActivityCertificationChoiceType.adapter.setClickItem(choices.getJSONObject(position))
                this@ActivityCertificationChoiceType.adapter.notifyDataSetChanged()
            }

        })

        rv_data.adapter = adapter

        loadData()

        btn_submit.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                Log.d("ggg", selectedId.toString())
                Log.d("ggg", selectedName.toString())

                // Names are packaged as a JSON array, while the ids are sent as the Kotlin list's
                // own toString output.
                val nameArr = JSONArray()
                for (i in 0..(selectedName.size - 1)) {
                    nameArr.put(selectedName.get(i))
                }
                val intent = Intent()
                intent.putExtra("cert_arr_org_type_id", selectedId.toString())
                intent.putExtra("cert_arr_org_type", nameArr.toString())
                setResult(Activity.RESULT_OK, intent)
                finish()
            }
        })
    }

    private fun loadData() {
        // Each loadStart call is paired with a loadEnd call in both the success and the error
        // callbacks.
        loadStart()
        api?.doRESTRequest(POST, RESTResource.OPTION, action = "getOptionOrgType",
            callback = object : ApiCallback<JSONObject>() {
                override fun onSuccess(resp: JSONObject) {
                    Log.d("ggg", resp.toString())
                    loadEnd()
                    if (resp.getInt("code") == REQUEST_SUCCESS) {
                        // addData appends to the adapter's current rows rather than replacing
                        // them.
                        choices = resp.getJSONArray("data")
                        for (i in 0..(choices.length() - 1)) {
                            adapter?.addData(choices.getJSONObject(i))
                        }
                        adapter?.notifyDataSetChanged()
                    } else {
                        // A non-success code shows the server's msg text and leaves the list
                        // unchanged.
                        Toast.makeText(this@ActivityCertificationChoiceType,
                            resp.getString("msg"), Toast.LENGTH_SHORT).show()
                    }
                }

                override fun onError(resp: JSONObject) {
                    loadEnd()
                    Toast.makeText(this@ActivityCertificationChoiceType,
                        resp.getString("msg"), Toast.LENGTH_SHORT).show()
                }
            })
    }
}
