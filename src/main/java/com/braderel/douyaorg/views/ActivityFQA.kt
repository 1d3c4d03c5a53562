/*
 * Shows a help screen with a tree of guide or question entries fetched from the server, laid out
 * as a collapsible list. The intent's "type" extra picks the bar title and the API action, then
 * loadData posts the request. getQuestionList walks the returned tree depth first and appends each
 * entry to questionList with its depth. QuestionAdapter builds its visible showList from that flat
 * list, hiding the runs that follow collapsed rows. Tapping a row toggles its collapse state, and
 * tapping a row without children also opens a web page built from the type and the node id.
 */
package com.braderel.douyaorg.views

import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.RelativeLayout
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseViewHolder
import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import com.braderel.douyaorg.configs.Constants
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS
import org.jetbrains.anko.startActivity
import org.json.JSONArray
import org.json.JSONObject

class ActivityFQA : ActivityBase() {

    var questionList: MutableList<Node> = mutableListOf()
    /**
     * Stays empty when the "type" extra is missing or is neither "guide" nor "question"; loadData
     * still sends the request with it.
     */
    private var apiAction: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_fqa)
        this.initUI()
    }

    private fun initUI() {
        SlideBack.create().attachToActivity(this)
        findViewById<ImageView>(R.id.left_back).setOnClickListener {
            this@ActivityFQA.finish()
        }

        intent.getStringExtra("type")?.let {
            when (it) {
                "guide" -> {
                    findViewById<TextView>(R.id.bar_title).text = "使用指南"
                    apiAction = "getGuideTree"
                }
                "question" -> {
                    findViewById<TextView>(R.id.bar_title).text = "常见问题"
                    apiAction = "getQuestionTree"
                }
            }
        }
        this.loadData()
    }


    private fun loadData() {
        loadStart()
        // The body is always {"type":"app"}, so only apiAction decides which tree comes back.
        api?.doRESTRequest(POST, RESTResource.APP, null, apiAction, null, JSONObject(mapOf("type" to "app")),null, object: ApiCallback<JSONObject>(){
            override fun onSuccess(resp: JSONObject) {
                loadEnd()
                // On a non-success code the server's msg is shown and no adapter is attached, so
                // the list stays blank.
                if(resp.getInt("code")!=REQUEST_SUCCESS){
                    Toast.makeText(this@ActivityFQA,resp.getString("msg"),Toast.LENGTH_SHORT).show()
                    return
                }
                if(resp.isNull("data"))
                    return
                if(resp.getJSONArray("data").length()==0)
                    return
                // Only the first element of data is read, and that root itself is not listed; its
                // children become the level-0 rows.
                getQuestionList(questionList,(resp.getJSONArray("data")[0] as JSONObject).getJSONArray("children"),0)
                val questionAdapter = QuestionAdapter(this@ActivityFQA,questionList)
                questionAdapter.setOnItemClickListener(object : QuestionAdapter.Companion.OnItemClickListener{
                    override fun onItemClick(question: Node) {
                        if(!question.hasChildQuestion)
                            // Rows with children only toggle collapse here. For a leaf of type
                            // "guide" with id 7, the page is Constants.BASE_H5_SERVER +
                            // "/wechat/guide/7".
                            startActivity<ActivityWebViewCommon>("url" to Constants.BASE_H5_SERVER+"/wechat/"+intent.getStringExtra("type")+"/"+question.id)
                    }
                })
                findViewById<RecyclerView>(R.id.rv_data).layoutManager = LinearLayoutManager(this@ActivityFQA)
                findViewById<RecyclerView>(R.id.rv_data).adapter = questionAdapter
            }

            override fun onError(resp: JSONObject) {
                loadEnd()
                Toast.makeText(this@ActivityFQA,resp.getString("msg"),Toast.LENGTH_SHORT).show()
            }

        })
    }

    /**
     * level is the depth below the root that loadData skips, so top rows have 0. Two Nodes are
     * equal when their ids match, whatever their other fields hold.
     */
    class Node(var id:Int, var name:String,var parent_id:Int,var level:Int){
        override fun equals(other: Any?): Boolean {
            if (this === other) return true

            return !(other == null || javaClass != other.javaClass) &&
                    id == (other as Node).id
        }
        var hasChildQuestion = false
    }

    /**
     * Adds each node before recursing into its children (pre-order), so every subtree sits as an
     * unbroken run of higher-level entries right after its root; reloadShowList depends on that
     * layout. Returns the number of direct entries in data. Every object must carry id, name,
     * parent_id and a children array, or the JSON getters throw.
     */
    fun getQuestionList(questionList: MutableList<Node>, data: JSONArray,level:Int): Int {
        for (key in 0..(data.length() - 1)) {
            data.getJSONObject(key).run {
                val node = Node(
                    getInt("id"),
                    getString("name"),
                    getInt("parent_id"),
                    level
                )
                questionList.add(questionList.size,node)
                val childQuestionList = getQuestionList(
                    questionList,
                    getJSONArray("children"),
                    level+1
                )
                // The recursion returns the size of the children array, so a node with an empty
                // array is a leaf.
                node.hasChildQuestion = childQuestionList != 0

            }
        }
        return data.length()
    }

    class QuestionAdapter(private val ctx:Context, private val questionList:MutableList<Node>) : RecyclerView.Adapter<BaseViewHolder>(){

        private var showList:MutableList<Node> = mutableListOf()
        var listener:OnItemClickListener? = null
        /**
         * Holds the ids of collapsed rows; it starts empty, so the whole tree is expanded at
         * first.
         */
        var shrinkQuestionIdList = mutableListOf<Int>()
        var chooseQuestion:Node? = null

        companion object {
            fun dip2px(context: Context,dpValue: Int): Int {
                val scale = context.resources.displayMetrics.density
                // The added 0.5 rounds to the nearest pixel: 12 dp at density 2.0 gives 24.5,
                // which becomes 24 px.
                return (dpValue * scale + 0.5f).toInt()
            }
            interface OnItemClickListener{
                fun onItemClick(question: Node)
            }
        }

        /**
         * Builds showList at once, so getItemCount is right before the first bind.
         */
        init {
            if(questionList.size>0)
                chooseQuestion = questionList[0]
            this.reloadShowList()
        }

        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): BaseViewHolder {
            return BaseViewHolder(LayoutInflater.from(ctx).inflate(R.layout.layout_fqa_node,parent,false))
        }

        override fun onBindViewHolder(holder: BaseViewHolder, position: Int) {

            val node = showList[position]
            val actionLine = holder.getView<LinearLayout>(R.id.ll_fqa_node)
            val titleTv = holder.getView<TextView>(R.id.tv_fqa_node)
            val starView = holder.getView<TextView>(R.id.tv_star)
            titleTv.text = node.name

            val arrow = holder.getView<ImageView>(R.id.iv_arrow)

            val level = node.level

            if(node.hasChildQuestion){
                arrow.visibility = View.VISIBLE
                starView.visibility = View.GONE
                // A right arrow marks a collapsed row, and a down arrow marks an expanded one.
                if(shrinkQuestionIdList.contains(node.id)){
                    arrow.setImageResource(R.mipmap.icon_right_arrow)
                }else{
                    arrow.setImageResource(R.mipmap.icon_down_arrow)
                }
                titleTv.setTextColor(ctx.resources.getColor(R.color.m_charcoal_grey))
                titleTv.textSize = 15f
                titleTv.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
            }else{
                arrow.visibility = View.GONE
                starView.visibility = View.VISIBLE
                titleTv.setTextColor(ctx.resources.getColor(R.color.m_grey))
                titleTv.textSize = 14f
                titleTv.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            }

            val layoutParams = starView.layoutParams as RelativeLayout.LayoutParams
            // Indents the star by 12 dp per level, so a level-2 leaf is shifted 24 dp.
            layoutParams.setMargins( dip2px(ctx,(12 * level)) , 0, 0,0)
            starView.layoutParams = layoutParams

            // Leaves are toggled too, but a leaf has no following deeper entries, so collapsing it
            // hides nothing. showList is rebuilt before notifyDataSetChanged so the redraw sees
            // the new rows.
            actionLine.setOnClickListener {
                if(shrinkQuestionIdList.contains(node.id)){
                    shrinkQuestionIdList.remove(node.id)
                }else{
                    shrinkQuestionIdList.add(node.id)
                }
                this.reloadShowList()
                chooseQuestion = node
                listener?.onItemClick(node)
                notifyDataSetChanged()
            }

        }

        /**
         * Fills showList with only the level-0 nodes, in their list order.
         */
        private fun initShowList() {
            showList.clear()
            for (key in 0..(questionList.size - 1)){
                val node = questionList[key]
                if(node.level==0)
                    showList.add(showList.size,node)
            }
        }

        /**
         * Scans questionList in order and keeps each node that is reached. For levels [0,1,1,0]
         * with the first node collapsed, it adds index 0, skips 1 and 2, and then adds 3.
         * Collapsed nodes inside a collapsed ancestor are skipped along with it, so their state
         * returns when the ancestor opens.
         */
        fun reloadShowList(){
            showList.clear()
            var key = 0
            while (key < questionList.size) {
                val node = questionList[key]
                if(shrinkQuestionIdList.contains(node.id)){
                    showList.add(showList.size,node)
                    val level = node.level
                    // skip the descendants of a collapsed node
                    while (key + 1 < questionList.size && questionList[key + 1].level > level)
                        key++
                    key++
                    continue
                }
                showList.add(showList.size,node)
                key++
            }
        }

        override fun getItemCount(): Int {
            return showList.size
        }

        fun setOnItemClickListener(listener:OnItemClickListener){
            this.listener = listener
        }

    }
}
