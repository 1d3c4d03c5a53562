/*
 * Lets the user pick one organization-scale option from a list loaded from the server, then
 * returns the chosen id and name to the caller. initUI sets up the back controls, reads an
 * optional preselected id, attaches the adapter and starts loadData. The POST callback fills
 * choices and the adapter in the same order. selectedId is shared by the click handler, the
 * adapter's row binding, which marks the matching row, and the submit button, which sends
 * cert_scale_id and cert_scale back with RESULT_OK.
 */
package com.braderel.douyaorg.views

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.util.Log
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

class ActivityCertificationChoiceScale : ActivityBase() {

    /**
     * Holds the loaded rows in adapter order, so a clicked position indexes straight into it.
     */
    private var choices: JSONArray = JSONArray()
    /**
     * Stays empty until a row is clicked or a preselected id arrives.
     */
    var selectedId : String = ""
    var selectedName : String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_certification_choice)
        initUI()
    }

    private fun initUI(){

        SlideBack.create().attachToActivity(this)

        findViewById<ImageView>(R.id.left_back).setOnClickListener {
            finish()
        }

        val bar_title = findViewById<TextView>(R.id.bar_title)
        bar_title.text = "机构规模"

        // Preselects a row by id; selectedName is filled when the rows load.
        intent.getStringExtra("choice")?.let {
            selectedId = it
        }

        val ml = LinearLayoutManager(this)
        ml.orientation = LinearLayoutManager.VERTICAL
        val rv_data = findViewById<RecyclerView>(R.id.rv_data)
        rv_data.layoutManager = ml

        // Clicking position 2 copies choices[2]'s id and name; notifyDataSetChanged then rebinds
        // every row, so the old mark hides and the new one shows.
        adapter.setOnItemClickListener { _, _, position ->
            selectedId = choices.getJSONObject(position).getString("id")
            selectedName = choices.getJSONObject(position).getString("name")
            // Stores the row's id, not its position, into the activity's selectedId.
            adapter.setClickPosition(selectedId)
            adapter.notifyDataSetChanged()
        }

        val rv_choice = findViewById<RecyclerView>(R.id.rv_data)
        rv_choice.adapter = adapter

        loadData()

        // With no click and no preselection, both extras are returned as empty strings.
        findViewById<Button>(R.id.btn_submit).setOnClickListener {
            val intent = Intent()
            intent.putExtra("cert_scale_id", selectedId)
            intent.putExtra("cert_scale", selectedName)
            setResult(Activity.RESULT_OK, intent)
            finish()
        }


    }

    private fun loadData(){
        loadStart()

        api?.doRESTRequest(
            POST,
            RESTResource.OPTION,
            null,
            "getOptionOrgScale",
            null, null, null,
            object : ApiCallback<JSONObject>() {
                override fun onSuccess(resp: JSONObject) {
                    Log.d("ggg", "$resp")
                    loadEnd()
                    // loadEnd has already run, so the loading state ends on both branches.
                    if (resp.getInt("code") == REQUEST_SUCCESS) {
                        choices = resp.getJSONArray("data")
                        // When data has zero entries the range is empty and no rows are added.
                        for (i in 0..(choices.length() - 1)) {
                            val choice = choices.getJSONObject(i)
                            // A preselected id takes its name from the loaded row.
                            if (choice.getString("id") == selectedId) selectedName = choice.getString("name")
                            adapter.addData(choice)
                        }
                        adapter.notifyDataSetChanged()
                    } else {
                        Toast.makeText(
                            this@ActivityCertificationChoiceScale,
                            resp.getString("msg"),
                            Toast.LENGTH_SHORT
                        ).show()
                    }
                }

                // On error the list stays empty and only the server's msg is shown.
                override fun onError(resp: JSONObject) {
                    loadEnd()
                    Toast.makeText(
                        this@ActivityCertificationChoiceScale,
                        resp.getString("msg"),
                        Toast.LENGTH_SHORT
                    ).show()
                }
            })
    }

    /**
     * Property initializers run while the activity is constructed, before onCreate, so the adapter
     * exists when initUI uses it.
     */
    private val adapter = object :
        BaseQuickAdapter<JSONObject, BaseViewHolder>(R.layout.layout_certification_choice_item, java.util.ArrayList<JSONObject>()) {
        override fun convert(helper: BaseViewHolder, item: JSONObject?) {
            if (item == null){return}
            // Both branches set visibility because row views are reused and could still show a
            // mark from an earlier row.
            if (item.getString("id") == selectedId) {
                helper.setVisible(R.id.icon_selected, true)
            } else {
                helper.setVisible(R.id.icon_selected, false)
            }
            helper.setText(R.id.text_choice, item.getString("name"))
        }

        fun setClickPosition(pos:String){
            selectedId = pos
        }
    }
}
