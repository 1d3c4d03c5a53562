/*
 * Lets the user submit a bid on a reward: they write text, attach up to three files, then post the
 * bid. Picking a file first requests the storage permissions at runtime, then opens a chooser that
 * starts the file picker. Each returned file is added to filesNames and the adapter at once, then
 * uploaded through the SomethingUploadable contract. Its callbacks append the server file_id to
 * filesIds, or roll back the newest row, while onProgressPercent drives the last row's progress
 * bar. submit sends the reward_id extra, the text and the collected ids to the reward resource; on
 * success it posts refresh events and closes.
 */
package com.braderel.douyaorg.views

import android.Manifest
import android.annotation.SuppressLint
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.util.Log
import android.view.View
import android.widget.ImageView
import android.widget.ProgressBar
import android.widget.Toast
import androidx.core.view.get
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.qincis.slideback.SlideBack
import com.yanzhenjie.permission.AndPermission
import com.yanzhenjie.permission.runtime.Permission
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import com.braderel.douyaorg.base.SomethingUploadable
import com.braderel.douyaorg.base.SomethingWithRestApi
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.EventMessage.EventRefreshRewardList
import com.braderel.douyaorg.utils.EventMessage.EventRefreshWebView
import com.braderel.douyaorg.utils.FilePicker.model.EssFile
import com.braderel.douyaorg.utils.FilePicker.util.DialogUtil
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.YfApi
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS
import kotlinx.android.synthetic.main.activity_bid.*
import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.selector
import org.json.JSONObject
import com.braderel.douyaorg.utils.FilePicker.FilePicker

private const val REQUEST_CODE_PERMISSIONS = 200

class ActivityBid : ActivityBase(), SomethingUploadable {

    /**
     * Request code that onActivityResult matches to recognise results coming back from the file
     * picker.
     */
    val FILE_REQUEST_CODE = 10001
    private val perms = arrayOf(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE)

    private val fileFilter = FileTypeFilter()


    /**
     * Display entries, each a JSONObject with a "title" key; handleSelectFile adds each one to the
     * adapter too, and removals take it out of both together. filesIds gets one server id per
     * successful upload, in completion order.
     */
    var filesNames = mutableListOf<JSONObject>()
    var filesIds = mutableListOf<String>()

    var adapter: BaseQuickAdapter<JSONObject, BaseViewHolder> =
        object : BaseQuickAdapter<JSONObject, BaseViewHolder>(R.layout.layout_file_item, mutableListOf()) {

            // Binds a row's title and wires its delete icon to deleteFile, using the holder's
            // position at click time.
            override fun convert(helper: BaseViewHolder, item: JSONObject?) {
                item ?: return
                helper.run {

                    setText(R.id.tv_file_path, item.getString("title"))
                    setOnClickListener(R.id.iv_delete) {
                        deleteFile(helper.position)
                    }
                }
            }

            override fun setOnItemClick(v: View?, position: Int) {
                val item = getItem(position)

            }
        }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_bid)

        initUI()
    }

    private fun initUI() {
        SlideBack
            .create()
            .attachToActivity(this)

        left_back.setOnClickListener {
            finish()
        }

        bar_title.text = ""

        ed_content.addTextChangedListener(object : TextWatcher {
            override fun afterTextChanged(s: Editable?) {

            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {

            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                // Shows the current character count of the bid text on every change.
                tv_count.text = s?.length.toString()
            }
        })

        val manager = LinearLayoutManager(this)
        manager.orientation = RecyclerView.VERTICAL

        adapter.setOnItemClickListener { adapter, view, position -> }
        rv_data.layoutManager = manager
        rv_data.adapter = adapter

        ll_upload.setOnClickListener {
            pickFile()
        }

        btn_submit.setOnClickListener {
            submit()
        }
    }

    @SuppressLint("CheckResult")
    fun pickFile() {
        // Requests both storage permissions at runtime. The chooser appears only when they are
        // granted; otherwise a dialog shows the text of the first denied permission.
        AndPermission.with(this)
            .runtime()
            .permission(
                Permission.READ_EXTERNAL_STORAGE, Permission.WRITE_EXTERNAL_STORAGE
            )
            .onGranted {
                pickFileAlert()
            }
            .onDenied {
                DialogUtil.showPermissionDialog(
                    this,
                    Permission.transformText(this, it)[0]
                )
            }
            .start()
    }

    private fun pickFileAlert() {
        // Choice 0 opens the picker in browse mode and choice 1 in MIME-type mode; both limit the
        // selection to one file and report back under FILE_REQUEST_CODE.
        selector(getString(R.string.msg_file_which), listOf(getString(R.string.file_browser), getString(R.string.file_scan))) { dialogInterface, i ->
            when (i) {
                0 -> {
                    FilePicker.from(this)
                        .chooseForBrowser()
                        .setMaxCount(1)
                        .setFileTypes(mutableListOf("", "", "", "", "", "", "", ""))
                        .setTheme(R.style.FilePicker_Dracula)
                        .requestCode(FILE_REQUEST_CODE)
                        .start()
                }
                1 -> {
                    FilePicker.from(this)
                        .chooseForMimeType()
                        .setMaxCount(1)
                        .setFileTypes(mutableListOf("", "", "", "", "", "", "", ""))
                        .setTheme(R.style.FilePicker_Dracula)
                        .requestCode(FILE_REQUEST_CODE)
                        .start()
                }
            }
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Cancelled results and other request codes are ignored; the picker returns its selection
        // as a parcelable list under "extra_result_selection".
        if (requestCode == FILE_REQUEST_CODE && resultCode == Activity.RESULT_OK && data != null) {
            val list: ArrayList<EssFile> = data.getParcelableArrayListExtra("extra_result_selection")
            for (file in list) {
                Log.d("ggg", file.toString())
                handleSelectFile(file)
            }
        }
    }

    private fun handleSelectFile(file: EssFile){
        val fileName = file.mFilePath
        val map = JSONObject()
        // The row title is the last piece produced by splitting the path.
        map.put("title", fileName?.split(*charArrayOf())?.last())
        filesNames.add(map)
        // The same JSONObject instance goes into the adapter, so the list and the adapter hold
        // matching entries at the same index.
        adapter.addData(filesNames[filesNames.size - 1])
        adapter.notifyDataSetChanged()

        // At three files the upload entry is hidden, which caps attachments at three; deleteFile
        // and failed uploads show it again once the count drops below three.
        if(filesNames.size>=3)
            ll_upload.visibility = View.GONE

        val filePath = fileName ?: throw NullPointerException()
        // Uploads the full path; the outcome arrives later in uploadSuccess or uploadError, which
        // both assume this file is the newest row.
        upload(filePath, null)
    }

    /**
     * Same add-then-upload steps as handleSelectFile, applied to the first path of a plain string
     * list.
     */
    private fun handleFileLists(list: List<String>) {
        val map = JSONObject()
        map.put("title", list[0].split(*charArrayOf()).last())
        filesNames.add(map)
        adapter.addData(filesNames[filesNames.size - 1])
        adapter.notifyDataSetChanged()

        if(filesNames.size>=3)
            ll_upload.visibility = View.GONE

        upload(list[0], null)
    }

    /**
     * Removes the entry at the row's position from filesIds, filesNames and the adapter, then
     * shows the upload entry again once fewer than three remain.
     */
    private fun deleteFile(position: Int) {
        filesIds.removeAt(position)
        filesNames.removeAt(position)
        adapter.remove(position)
        adapter.notifyDataSetChanged()

        if(filesNames.size<3)
            ll_upload.visibility = View.VISIBLE
    }

    fun submit() {

        // An empty bid text stops submission with a toast before any request is made.
        if (ed_content.text.isEmpty()) {
            Toast.makeText(this, "", Toast.LENGTH_SHORT).show()
            return
        }

        // "attachments" is sent as the string form of the id list; for example, ids a1 and b2
        // become "[a1, b2]".
        val map = JSONObject(
            mapOf(
                "reward_id" to intent.getStringExtra("reward_id"),
                "content" to ed_content.text.toString(),
                "attachments" to "$filesIds"
            )
        )

        loadStart()
        api?.doRESTRequest(
            POST,
            RESTResource.REWARD,
            null,
            "",
            null,
            map,
            null,
            object : ApiCallback<JSONObject>() {
                override fun onSuccess(resp: JSONObject) {
                    loadEnd()
                    if (resp.getInt("code") == REQUEST_SUCCESS) {
                        Toast.makeText(this@ActivityBid, "", Toast.LENGTH_SHORT).show()
                        // Posts EventRefreshWebView and EventRefreshRewardList so subscribers can
                        // reload before this screen finishes.
                        EventBus.getDefault().post(EventRefreshWebView())
                        EventBus.getDefault().post(EventRefreshRewardList())
                        this@ActivityBid.finish()
                    } else
                        Toast.makeText(this@ActivityBid, resp.getString("msg"), Toast.LENGTH_SHORT)
                            .show()
                }

                override fun onError(resp: JSONObject) {
                    loadEnd()
                    Toast.makeText(this@ActivityBid, resp.getString("msg"), Toast.LENGTH_SHORT)
                        .show()
                }

            })
    }

    /**
     * On a success code, data.file_id is appended to filesIds. Otherwise the newest row is
     * removed, treating the failed upload as the last file added, and the server's msg is shown.
     */
    override fun uploadSuccess(resp: JSONObject) {
        if (resp.getInt("code") == REQUEST_SUCCESS) {
            filesIds.add(resp.getJSONObject("data").getString("file_id"))
        } else {
            val position = filesNames.size - 1

            filesNames.removeAt(position)
            adapter.remove(position)
            adapter.notifyDataSetChanged()

            if(filesNames.size<3)
                ll_upload.visibility = View.VISIBLE

            Toast.makeText(this, resp.getString("msg") ?: "", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * A transport error also drops the newest row and shows the upload entry again, but shows no
     * toast.
     */
    override fun uploadError(resp: JSONObject) {
        val position = filesNames.size - 1

        filesNames.removeAt(position)
        adapter.remove(position)
        adapter.notifyDataSetChanged()

        if(filesNames.size<3)
            ll_upload.visibility = View.VISIBLE
    }

    override fun getOwnerContext(): Context {
        return this
    }

    override fun getAPI(): YfApi {
        // Returns the base activity's api, and throws when it is absent.
        return api ?: throw NullPointerException()
    }

    override fun getApiREST(): SomethingWithRestApi.ApiREST {
        // Upload target is a POST to the file resource with the current token appended as a query
        // parameter, i.e. FILE + "?token=" + token.
        return SomethingWithRestApi.ApiREST(
            POST,
            RESTResource.FILE + "?token=" + CustomConfig.instance.token
        )
    }

    /**
     * Converts the percentage to an int and updates the row at index filesNames.size - 1, the file
     * being uploaded. Only exactly 100 hides the bar and shows the delete icon; for example, 99.9
     * truncates to 99 and keeps the bar visible.
     */
    override fun onProgressPercent(p: Float) {
        val intP = p.toInt()
        val progressBar =
            rv_data[filesNames.size - 1].findViewById<ProgressBar>(R.id.progress_bar)
        val btnDelete = rv_data[filesNames.size - 1].findViewById<ImageView>(R.id.iv_delete)

        if (intP == 100) {
            progressBar.visibility = View.GONE
            btnDelete.visibility = View.VISIBLE
        } else {
            progressBar.visibility = View.VISIBLE
            progressBar.progress = intP
        }
    }

    override fun getFileType(): String {
        return "file"
    }
}
