/*
 * Shows who has bid on a reward. It fetches the reward detail for the reward_id extra and copies
 * each entry of data.user_join_list into items. It then shows the bidder count and a grid of
 * avatars and nicknames. The request is sent once from initUI; a failure code or an error shows
 * the server's msg. JoinerAdapter reads each entry's org_user_info object when a grid cell is
 * drawn.
 */
package com.braderel.douyaorg.views

import android.content.Context
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import com.braderel.douyaorg.componentview.NoScrollGridView
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.ImageLoader
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS
import org.json.JSONObject

class ActivityBidList : ActivityBase() {
    /**
     * Filled only on loadData's success path; handleItems passes this same list to the adapter.
     */
    private val items = mutableListOf<JSONObject>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bid_list)
        initUI()
    }

    private fun initUI() {
        SlideBack.create().attachToActivity(this)
        findViewById<ImageView>(R.id.left_back).setOnClickListener {
            finish()
        }
        findViewById<TextView>(R.id.bar_title).text = "竞标列表"
        loadData()
    }

    private fun loadData() {
        loadStart()
        // Asks the reward resource for action "getDetail", with the id taken from the intent's
        // reward_id extra.
        api?.doRESTRequest(POST, RESTResource.REWARD, action = "getDetail", payload = JSONObject(mapOf("id" to intent.getStringExtra("reward_id"))), callback = object : ApiCallback<JSONObject>() {
            override fun onSuccess(resp: JSONObject) {
                loadEnd()
                val c = resp.getInt("code")
                if (c == REQUEST_SUCCESS) {
                    val jos = resp.getJSONObject("data").getJSONArray("user_join_list")
                    // Copies the JSON array into items one object at a time; for example, a
                    // three-element array yields three grid cells and a count of 3.
                    for (i in 0 until jos.length()) {
                        items.add(jos.getJSONObject(i))
                    }
                    handleItems()
                } else {
                    Toast.makeText(this@ActivityBidList, resp.getString("msg"), Toast.LENGTH_SHORT).show()
                }
            }

            override fun onError(resp: JSONObject) {
                loadEnd()
                Toast.makeText(this@ActivityBidList, resp.getString("msg"), Toast.LENGTH_SHORT).show()
            }

        })
    }

    private fun handleItems() {
        // The count and the adapter are set only after items is filled, so both reflect the whole
        // response.
        findViewById<TextView>(R.id.tv_count).text = "${items.size}"
        val adapter = JoinerAdapter(this, items)
        findViewById<NoScrollGridView>(R.id.gv_joiner).adapter = adapter
        adapter.notifyDataSetChanged()
    }

    /**
     * Grid adapter over the bidder objects. Each entry must contain org_user_info with
     * cert_nickname and avatar_img_url, because org.json's getJSONObject and getString throw on
     * missing keys.
     */
    class JoinerAdapter(private val context: Context, private val items: List<JSONObject>): BaseAdapter()  {
        override fun getCount(): Int {
            return this.items.size
        }

        override fun getItem(position: Int): Any {
            return this.items[position]
        }

        override fun getItemId(position: Int): Long {
            // The item id is simply the position.
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val v: View
            val holder: ViewHolder
            // A new cell is inflated and its ViewHolder stored in the tag; recycled cells read the
            // holder back from the tag so the child lookups are skipped.
            if (convertView == null) {
                v = LayoutInflater.from(context).inflate(R.layout.layout_join_item, null)
                holder = ViewHolder(v)
                v.tag = holder
            } else {
                v = convertView
                holder = v.tag as ViewHolder
            }

            val data = items[position]
            val uinfo = data.getJSONObject("org_user_info")
            holder.tv_nickname.text = uinfo.getString("cert_nickname")
            val logoUrl = uinfo.getString("avatar_img_url")
            // Hands the avatar URL and the cell's image view to ImageLoader.load.
            ImageLoader.load(logoUrl, holder.iv_avatar)
            return v
        }


        /**
         * Holds the two child views, looked up once per inflated cell.
         */
        inner class ViewHolder(val view: View) {
            val iv_avatar = view.findViewById<ImageView>(R.id.iv_avatar)
            val tv_nickname = view.findViewById<TextView>(R.id.tv_nickname)
        }
    }
}
