/*
 * Shows a filterable, paged list of rewards fetched over REST, with four drop-down filters (sort,
 * reward type, amount, region) and a one-shot device location that seeds the region. On first
 * visibility the fragment configures the location client, builds the filter lists and sends the
 * reward-type options request through FilterMenuCallback. A location fix resets page to 1 and
 * calls loadRvData. loadRvData turns the selected positions into request parameters through the
 * get* helpers, and its callback either replaces or appends adapter data depending on page.
 * EventBus events restart location or switch the host's tab, and onDestroy releases both the
 * subscription and the location client.
 */
package com.braderel.douyaorg.views

import android.Manifest
import android.content.Context
import android.graphics.Typeface
import android.os.Bundle
import android.text.Html
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.bumptech.glide.Glide
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.RequestOptions
import com.chad.library.adapter.base.BaseQuickAdapter
import com.chad.library.adapter.base.BaseViewHolder
import com.roughike.bottombar.BottomBar
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.FragmentBase
import com.braderel.douyaorg.componentview.NoScrollViewPager
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.EventMessage.EventHomePushMine
import com.braderel.douyaorg.utils.EventMessage.EventStartLocate
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor
import org.json.JSONArray
import org.json.JSONObject
import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.EasyPermissions

/**
 * EasyPermissions re-invokes the method annotated with this code when a permission request made
 * with the same code is granted.
 */
private const val REQUEST_CODE_PERMISSIONS = 10001

class FragmentHome2 : FragmentBase(){
    /**
     * Adapters for the three fixed filters; each keeps its own highlighted row, while the chosen
     * index is stored separately in positionSort, positionType and positionAmount.
     */
    internal var listAdapterSort: GridDropDownAdapter? = null
    internal var listAdapterType: GridDropDownAdapter? = null
    internal var listAdapterAmount: GridDropDownAdapter? = null
    /**
     * Province and city adapters; setLocate builds a new listAdapterCity each time it rebuilds the
     * city list.
     */
    internal var listAdapterProvince: ProvinceDropDownAdapter ?= null
    internal var listAdapterCity: CityDropDownAdapter ?= null

    /**
     * Selected row indexes into sortTypes, rewardTypes and rewardAmounts; 0 is the first entry,
     * which each get* helper turns into an empty string.
     */
    internal var positionSort: Int = 0
    internal var positionType: Int = 0
    internal var positionAmount: Int = 0
    /**
     * Reward types from the options request; row i of rewardTypes corresponds to element i - 1
     * here, because rewardTypes starts with one extra entry (see getRewardTypeId).
     */
    internal var rewardApiTypes: JSONArray ?= null

    // 用于获取地理位置
    var mLocationClient: AMapLocationClient ?= null
    /**
     * Built in initLocation and handed to the client before startLocation runs.
     */
    var mLocationOption: AMapLocationClientOption ?= null
    private val perms = arrayOf(Manifest.permission.ACCESS_COARSE_LOCATION)
    /**
     * Becomes true once the permission is found and location is started; after that, startLocation
     * does nothing.
     */
    var haveLocationPermission = false
    // 声明定位回调监听器
    var mLocationListener: AMapLocationListener = MyAMapLocationListener()
    // 当前定位到的位置
    private var locationProvince = "广东省"
    /**
     * Defaults shown until a fix arrives; the location listener overwrites them, and setLocate
     * matches the locate TextViews against the area names.
     */
    private var locationCity = "佛山市"
    private var locationDistrict = ""
    /**
     * Region code from the latest fix, with its last two digits replaced by "00"; it stays empty
     * until a fix, and getAdCode uses it only when neither province nor city is selected.
     */
    private var locationAdCode = ""

    /**
     * Four labels, one for each filter list inflated in initUI, in the same order.
     */
    internal val headers = arrayOf("排序", "悬赏类型", "悬赏金额", "任务区域")
    internal val popupViews = ArrayList<View>()
    // 省级地区列表
    internal var provinceCodeArray = JSONArray()
    /**
     * Parallel arrays: index i of the code array is the key whose value is index i of the name
     * array, filled in the key order of areaData's "86" object.
     */
    internal var provinceNameArray = JSONArray()
    // 市级地区列表
    internal var cityCodeArray = JSONArray()
    /**
     * Same pairing for the cities of the selected province; setLocate replaces both with new
     * arrays on each call.
     */
    internal var cityNameArray = JSONArray()

    internal val sortTypes = arrayOf("不限", "服务时数", "服务次数")
    /**
     * Mutable, so the list handed to listAdapterType can grow after the adapter is created; it
     * begins with one entry that stands for no type filter.
     */
    internal var rewardTypes: MutableList<String> = mutableListOf("不限")
    /**
     * Four labels; getAmount maps their index, positionAmount, onto a range string.
     */
    internal val rewardAmounts = arrayOf("不限", "小于等于5000", "大于5000，小于等于10000", "大于10000")

    /**
     * Parsed once, on first access, from a raw resource. The "86" key maps province codes to
     * names, and each province code maps to an object of city codes to names; initUI and setLocate
     * walk it in that way.
     */
    internal val areaData: JSONObject by lazy {
        // jsonFile 是中国省市区数据的json文件，存放在 raw 文件夹中
        val jsonFile = this.resources.openRawResource(R.raw.china_area_data)
        val jsonFileText = jsonFile.bufferedReader().use{ it.readText() }
        JSONObject(jsonFileText)
    }

    internal var positionProvince: Int = -1
    internal var positionCity: Int = -1

    /**
     * Page number sent to the list request, starting at 1; page 1 makes the response replace the
     * adapter data instead of appending to it.
     */
    var page = 1

    /**
     * Binds one reward JSON object per row; getString throws if a key is absent, so each item must
     * carry title, amount, ad_code_detail, time_left_app, status_text and reward_type_name.
     */
    var adapter = object :
        BaseQuickAdapter<JSONObject, BaseViewHolder>(R.layout.layout_reward_list_item, ArrayList<JSONObject>()) {
        override fun convert(helper: BaseViewHolder, item: JSONObject?) {
            if (item != null){
                helper.setText(R.id.item_title, item.getString("title"))
                helper.setText(R.id.item_amount, Html.fromHtml("&yen").toString() + item.getString("amount"))
                helper.setText(R.id.item_address, item.getString("ad_code_detail"))
                // A time_left_app of exactly "0秒" is shown as a fixed closed label instead of the
                // raw value.
                if ("0秒" == item.getString("time_left_app")) {
                    helper.setText(R.id.item_duration, "已截止")
                } else {
                    helper.setText(R.id.item_duration, item.getString("time_left_app"))
                }
                helper.setText(R.id.item_status, item.getString("status_text"))
                // org.json getString returns the text "null" for a JSON null, so that text is the
                // case checked here and replaced with a fallback label.
                helper.setText(R.id.item_reward_type, if (item.getString("reward_type_name") == "null") "其他" else
                    item.getString("reward_type_name"))

                val imgView = helper.getView<ImageView>(R.id.item_img)
                // Both checks are needed, because a present but null img_url would otherwise be
                // loaded as the text "null"; the else branch also resets the image of a recycled
                // row.
                if (item.has("img_url") && !item.isNull("img_url")) {
                    // CenterCrop runs before RoundedCorners(10), so the corners are rounded on the
                    // cropped image.
                    val opt = RequestOptions()
                        .placeholder(R.drawable.ic_default_image)
                        .transforms(CenterCrop(), RoundedCorners(10))
                    Glide.with(this@FragmentHome2)
                        .load(item.getString("img_url"))
                        .apply(opt)
                        .into(imgView)
                } else {
                    imgView.setImageResource(R.drawable.ic_default_image)
                }
            }
        }

        // Opens the reward detail screen with the row's id; when getItem yields null for the
        // position, nothing is opened.
        override fun setOnItemClick(v: View?, position: Int) {
            val item = getItem(position)
            item?.let {
                val intent = activity?.intentFor<ActivityWebViewReward>(
                    "reward_id" to item.getString("id")
                )
                startActivity(intent)
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home2, container, false)
    }

    /**
     * The location client is set up first, so the listener exists before any fix. The UI comes
     * next, then EventBus registration, which onDestroy undoes.
     */
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        initLocation()
        initUI()
        EventBus.getDefault().register(this)
    }

    // 初始化 mLocationClient
    private fun initLocation(){
        // Every option is set before setLocationOption, and startLocation is called only at the
        // end; in once-location mode each start yields a single result.
        mLocationClient = AMapLocationClient(context)
        // 设置定位回调监听
        mLocationClient?.setLocationListener(mLocationListener)
        // 初始化 AMapLocationClientOption 对象
        mLocationOption = AMapLocationClientOption()
        // 设置定位模式为最高精度模式
        mLocationOption?.locationMode = AMapLocationClientOption.AMapLocationMode.Hight_Accuracy
        // 设置单次定位模式
        mLocationOption?.isOnceLocation = true
        // 设置为定位时返回地址信息（省份、城市、区县）
        mLocationOption?.isNeedAddress = true
        // 关闭设置模拟位置
        mLocationOption?.isMockEnable = false
        // 设置不使用缓存
        mLocationOption?.isLocationCacheEnable = false
        mLocationClient?.setLocationOption(mLocationOption)
        // This starts location only if the permission is already granted; nothing in this method
        // asks for it.
        startLocation()
    }

    // 若已允许定位权限，则直接定位
    @AfterPermissionGranted(REQUEST_CODE_PERMISSIONS)
    private fun startLocation() {
        // Called from initLocation and on EventStartLocate, and EasyPermissions also calls it when
        // a request with REQUEST_CODE_PERMISSIONS is granted. The flag means only the first
        // successful call starts the client.
        if (!haveLocationPermission) {
            // activity!! throws if the fragment is not attached when this runs.
            if (EasyPermissions.hasPermissions(activity!!.applicationContext, *perms)) {
                haveLocationPermission = true
                mLocationClient?.startLocation()
            }
        }
    }

    /**
     * Builds the four drop-down content views and passes them, with this fragment, to
     * FilterMenuCallback for the reward-type options request; requireView means this must run
     * after onCreateView.
     */
    private fun initUI(){
        // 初始化顶部导航栏
        requireView().findViewById<ImageView>(R.id.left_back).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.bar_title).text = "项目大厅"
        requireView().findViewById<LinearLayout>(R.id.bar_layout).elevation = 0f
        requireView().findViewById<ImageView>(R.id.iv_search).setOnClickListener {
            startActivity(activity?.intentFor<ActivityRewardSearch>())
        }

        // 初始化列表视图
        val rewardSortList = LayoutInflater.from(activity).inflate(R.layout.layout_reward_sort_list, null)
        listAdapterSort = GridDropDownAdapter(this.activity!!, sortTypes.asList())
        rewardSortList.findViewById<ListView>(R.id.ll_sort).dividerHeight = 0
        rewardSortList.findViewById<ListView>(R.id.ll_sort).adapter = listAdapterSort
        val rewardTypeList = LayoutInflater.from(activity).inflate(R.layout.layout_reward_type_list, null)
        // listAdapterType holds the rewardTypes list itself, not a copy, so entries added to
        // rewardTypes later appear after a data-change notification.
        listAdapterType = GridDropDownAdapter(this.activity!!, rewardTypes)
        rewardTypeList.findViewById<ListView>(R.id.ll_type).dividerHeight = 0
        rewardTypeList.findViewById<ListView>(R.id.ll_type).adapter = listAdapterType
        val rewardAmountList = LayoutInflater.from(activity).inflate(R.layout.layout_reward_amount_list, null)
        listAdapterAmount = GridDropDownAdapter(this.activity!!, rewardAmounts.asList())
        rewardAmountList.findViewById<ListView>(R.id.ll_amount).dividerHeight = 0
        rewardAmountList.findViewById<ListView>(R.id.ll_amount).adapter = listAdapterAmount

        val rewardDistrictList = LayoutInflater.from(activity).inflate(R.layout.layout_reward_district_list, null)
        // The district view starts with the default or most recent location names.
        rewardDistrictList.findViewById<TextView>(R.id.tv_locate_province).text = locationProvince
        rewardDistrictList.findViewById<TextView>(R.id.tv_locate_city).text = locationCity
        // Each key of areaData["86"] is a province code and its value is the name; both go into
        // the parallel arrays at the same index.
        val provinceCodes = areaData.getJSONObject("86")
        val codes = provinceCodes.keys()
        while (codes.hasNext()) {
            val code = codes.next()
            val name = provinceCodes.get(code)
            provinceCodeArray.put(code)
            provinceNameArray.put(name)
        }
        listAdapterProvince = ProvinceDropDownAdapter(activity!!, provinceNameArray)
        rewardDistrictList.findViewById<ListView>(R.id.ll_province).dividerHeight = 0
        rewardDistrictList.findViewById<ListView>(R.id.ll_province).adapter = listAdapterProvince

        // loadStart is called before the options request; the four inflated views go to
        // FilterMenuCallback together with this fragment.
        loadStart()
        this.api?.doRESTRequest(
            POST, RESTResource.OPTION, null,
            "getOptionRewardType", null, null, null,
            FilterMenuCallback(this, rewardSortList, rewardTypeList, rewardAmountList, rewardDistrictList)
        )
    }

    /**
     * Attaches a vertical LinearLayoutManager and the shared adapter to rv_data. The item-click
     * listener set here is empty; row navigation happens in the adapter's setOnItemClick override.
     * Internal visibility lets other classes in the module call this method.
     */
    internal fun initRecycler(){
        val linearLayoutManager = LinearLayoutManager(activity)
        linearLayoutManager.orientation = RecyclerView.VERTICAL

        // 初始化 recyclerView
        adapter.onItemClickListener =
            BaseQuickAdapter.OnItemClickListener { _, _, _ -> }

        requireView().findViewById<RecyclerView>(R.id.rv_data).layoutManager = linearLayoutManager
        requireView().findViewById<RecyclerView>(R.id.rv_data).adapter = adapter
    }

    /**
     * Sends the current page and filter values, all as strings. For example, positionSort 1 and
     * positionAmount 2 with no type or region selected give page "1", order_by "t", reward_type_id
     * "", amount "5000,10000" and ad_code equal to locationAdCode.
     */
    internal fun loadRvData() {
        var postJson = JSONObject(mutableMapOf(
            "page" to page.toString(), "order_by" to getOrderBy(),
            "reward_type_id" to getRewardTypeId(), "amount" to getAmount(),
            "ad_code" to getAdCode()
        ))

        loadStart()
        this.api?.doRESTRequest(
            POST, RESTResource.REWARD, null,
            "getList", null, postJson, null, object : ApiCallback<JSONObject>() {
                override fun onSuccess(response: JSONObject) {
                    loadEnd()
                    Log.d("ggg", response.toString())
                    // Only a code equal to REQUEST_SUCCESS is treated as data; any other code
                    // shows the server's msg in a toast.
                    if (response.getInt("code") == REQUEST_SUCCESS) {
                        // The rows sit at data.data, with the paging fields current_page and
                        // last_page next to them.
                        val res = response.getJSONObject("data")
                        val resArray = res.getJSONArray("data")
                        val rvData = ArrayList<JSONObject>()
                        for (i in 0 until resArray.length()) {
                            rvData.add(resArray.getJSONObject(i))
                        }

                        // When current_page >= last_page (for example 3 of 3), load-more is
                        // switched off; otherwise it is switched back on, so a later query with
                        // more pages enables it again.
                        if (res.getInt("current_page") >= res.getInt("last_page")) {
                            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.setNoMoreData(true)
                        } else {
                            requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.setNoMoreData(false)
                        }

                        // Visibility follows only the item count of this response, on any page.
                        if (rvData.size == 0) {
                            requireView().findViewById<LinearLayout>(R.id.ll_noData).visibility = View.VISIBLE
                        } else {
                            requireView().findViewById<LinearLayout>(R.id.ll_noData).visibility = View.GONE
                        }
                        // Page 1 is cleared first, so a new filter or location replaces the list;
                        // later pages are appended.
                        if (page == 1) {
                            adapter.data.clear()
                        }
                        requireView().findViewById<SmartRefreshLayout>(R.id.refreshLayout)?.finishLoadMore()
                        adapter.addData(rvData)
                        adapter.notifyDataSetChanged()
                    } else {
                        // activity?.let skips the toast when the fragment has been detached before
                        // the response arrives.
                        activity?.let {
                            Toast.makeText(activity, response.getString("msg"), Toast.LENGTH_SHORT).show()
                        }
                    }
                }
                override fun onError(error: JSONObject) {
                    loadEnd()
                    activity?.let {
                        Toast.makeText(activity, error.getString("msg"), Toast.LENGTH_SHORT).show()
                    }
                }
            }
        )
    }

    /**
     * Selects, in the province and city lists, the names shown in the view's locate TextViews, and
     * rebuilds the city list for that province. If tv_locate_province matches provinceNameArray
     * index 5, positionProvince becomes 5 and the cities come from areaData[provinceCodeArray[5]].
     * A name with no match gives -1.
     */
    internal fun setLocate(view: View) {
        // `and` evaluates both sides; the failure toast is shown only when both names are empty.
        if (locationProvince.isNullOrEmpty() and locationCity.isNullOrEmpty()) {
            activity?.let {
                Toast.makeText(activity, "定位失败", Toast.LENGTH_SHORT).show()
            }
        } else {
            // 找出当前定位到的省份
            val location = view.findViewById<TextView>(R.id.tv_locate_province).text.toString()
            var provinceIndex = -1
            for (i in 0 until provinceNameArray.length()) {
                val name = provinceNameArray.get(i)
                if (name == location) {
                    provinceIndex = i
                    break
                }
            }
            listAdapterProvince?.setCheckItem(provinceIndex)
            positionProvince = provinceIndex

            // Fresh arrays and a reset positionCity keep getAdCode from reading a city code left
            // over from another province.
            cityNameArray = JSONArray()
            cityCodeArray = JSONArray()
            positionCity = -1
            // An unmatched province, or a province code with no entry in areaData, leaves the city
            // list empty.
            if (positionProvince != -1 && areaData.has(provinceCodeArray.get(positionProvince).toString())) {
                val provinceCityCodes = areaData.getJSONObject(provinceCodeArray.get(positionProvince).toString())
                val cityCodes = provinceCityCodes.keys()
                while (cityCodes.hasNext()) {
                    val code = cityCodes.next()
                    val name = provinceCityCodes.get(code)
                    cityCodeArray.put(code)
                    cityNameArray.put(name)
                }
            }
            // A new adapter is made on each call, because the previous one holds the array that
            // was just replaced.
            listAdapterCity = CityDropDownAdapter(activity!!, cityNameArray)
            view.findViewById<ListView>(R.id.ll_city).dividerHeight = 0
            view.findViewById<ListView>(R.id.ll_city).adapter = listAdapterCity

            // 找出当前定位到的城市
            val city = view.findViewById<TextView>(R.id.tv_locate_city).text.toString()
            var cityIndex = -1
            for (i in 0 until cityNameArray.length()) {
                val name = cityNameArray.get(i)
                if (name == city) {
                    cityIndex = i
                    break
                }
            }
            listAdapterCity?.setCheckItem(cityIndex)
            positionCity = cityIndex
        }
    }

    /**
     * Position 1 gives "t" and position 2 gives "p"; position 0 or any other value gives an empty
     * string.
     */
    private fun getOrderBy(): String {
        return when (positionSort) {
            1 -> {
                "t"
            }
            2 -> {
                "p"
            }
            else -> ""
        }
    }

    /**
     * Position 0 is the extra first entry of rewardTypes, so real types are shifted by one:
     * positionType 3 reads the id of rewardApiTypes[2]. A null rewardApiTypes gives "".
     */
    private fun getRewardTypeId(): String {
        if (positionType == 0) {
            return ""
        } else {
            return rewardApiTypes?.getJSONObject(positionType - 1)?.getString("id")
                ?: ""
        }
    }

    /**
     * Maps positionAmount 1 to 3 onto the range strings sent as amount; for example, 2 gives
     * "5000,10000".
     */
    private fun getAmount(): String {
        return when (positionAmount) {
            1 -> {
                "0,5000"
            }
            2 -> {
                "5000,10000"
            }
            3 -> {
                "10000,0"
            }
            else -> ""
        }
    }

    /**
     * Precedence is the selected city code, then the selected province code, then the located
     * code. With positionCity -1 and positionProvince 4, this returns provinceCodeArray[4].
     */
    private fun getAdCode(): String {
        if (positionCity != -1) {
            return cityCodeArray.get(positionCity).toString()
        } else if (positionProvince != -1) {
            return provinceCodeArray.get(positionProvince).toString()
        } else {
            return locationAdCode
        }
    }

    /**
     * EventStartLocate retries location, subject to the one-time flag in startLocation.
     * EventHomePushMine selects tab_home3 on the host's BottomBar and page 2 of vp_main, each only
     * if the host has that view.
     */
    @Subscribe
    fun onEventReceive(event: Any){
        if (event is EventStartLocate) {
            startLocation()
        } else if (event is EventHomePushMine) {
            activity?.findViewById<BottomBar>(R.id.navigation)?.selectTabWithId(R.id.tab_home3)
            activity?.findViewById<NoScrollViewPager>(R.id.vp_main)?.setCurrentItem(2)
        }
    }

    /**
     * Releases what onFragmentFirstVisible set up: the EventBus subscription and the location
     * client, which is stopped before it is destroyed.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
        mLocationClient?.stopLocation()
        mLocationClient?.onDestroy()
    }

    /**
     * Copies a successful location result into fragment state; a non-zero errorCode is only
     * logged, and the previous names and code stay in place.
     */
    private inner class MyAMapLocationListener : AMapLocationListener{

        //可在其中解析 amapLocation 获取相应的内容
        override fun onLocationChanged(amapLocation: AMapLocation?) {
            if (amapLocation != null) {
                if (amapLocation.errorCode == 0) {
                    //定位成功回调信息，设置相关消息
                    Log.d("ggg adCode", amapLocation.adCode)
                    Log.d("ggg address", amapLocation.address)
                    Log.d("ggg aoiName", amapLocation.aoiName)
                    Log.d("ggg buildingId", amapLocation.buildingId)
                    Log.d("ggg province", amapLocation.province)
                    Log.d("ggg city", amapLocation.city)
                    Log.d("ggg district", amapLocation.district)
                    Log.d("ggg description", amapLocation.description)
                    Log.d("ggg detail", amapLocation.locationDetail)
                    Log.d("ggg longitude", amapLocation.longitude.toString())
                    Log.d("ggg latitude", amapLocation.latitude.toString())
                    // On success the fields and the locate TextViews are updated, then page goes
                    // back to 1 and the list reloads, so the new code can serve as the region
                    // fallback.
                    locationProvince = amapLocation.province
                    locationCity = amapLocation.city
                    locationDistrict = amapLocation.district
                    // Keeps the first four characters and appends "00", so "440604" becomes
                    // "440600"; adCode needs at least four characters.
                    locationAdCode = amapLocation.adCode.substring(0, 4) + "00"
                    view?.findViewById<TextView>(R.id.tv_locate_province)?.text = locationProvince
                    view?.findViewById<TextView>(R.id.tv_locate_city)?.text = locationCity
                    page = 1
                    loadRvData()
                } else {
                    // 显示错误信息 ErrCode 是错误码，errInfo 是错误信息
                    Log.e("ggg AmapError","location Error, ErrCode:"
                            + amapLocation.errorCode + ", errInfo:"
                            + amapLocation.errorInfo)
                }
            }
        }

    }

    /**
     * Single-choice list of plain strings; checkItemPosition starts at 0, so the first row is
     * highlighted until setCheckItem changes it.
     */
    class GridDropDownAdapter(private val context: Context, private val list: List<String>) : BaseAdapter() {

        private var checkItemPosition = 0

        /**
         * Redraws every row; a position of -1 makes fillValue skip styling entirely, so each row
         * keeps the look it had.
         */
        fun setCheckItem(position: Int) {
            checkItemPosition = position
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return list.size
        }

        /**
         * Returns null for any position; selection is handled through positions.
         */
        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * Reuses convertView and the ViewHolder stored in its tag when given; otherwise it
         * inflates a row and stores a new holder in the tag.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val viewHolder: ViewHolder
            if (convertView != null) {
                view = convertView
                viewHolder = view.tag as ViewHolder
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.layout_drop_down_item, null)
                viewHolder = ViewHolder(view)
                view.tag = viewHolder
            }
            fillValue(position, viewHolder)
            return view
        }

        private fun fillValue(position: Int, viewHolder: ViewHolder) {
            viewHolder.mText.text = list[position]
            // Both branches set colour, weight and trailing icon, so while a position is checked,
            // a recycled row never keeps the selected look of another row.
            if (checkItemPosition != -1) {
                if (checkItemPosition == position) {
                    viewHolder.mText.setTextColor(context.resources.getColor(R.color.m_pink))
                    viewHolder.mText.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                    viewHolder.mText.setCompoundDrawablesWithIntrinsicBounds(null, null,
                        context.resources.getDrawable(R.mipmap.ic_drop_down_selected), null)
                } else {
                    viewHolder.mText.setTextColor(context.resources.getColor(R.color.m_charcoal_grey))
                    viewHolder.mText.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                    viewHolder.mText.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null)
                }
            }
        }

        inner class ViewHolder(val view: View) {
            val mText: TextView = view.findViewById(R.id.text)
        }

    }

    /**
     * Province list backed by a JSONArray of names; it starts with no selection (-1) and marks the
     * chosen row with bold text and the v_selected view.
     */
    class ProvinceDropDownAdapter(private val context: Context, private val list: JSONArray) : BaseAdapter() {

        private var checkItemPosition = -1

        fun setCheckItem(position: Int) {
            checkItemPosition = position
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return list.length()
        }

        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val viewHolder: ViewHolder
            if (convertView != null) {
                view = convertView
                viewHolder = view.tag as ViewHolder
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.layout_drop_down_district_item1, null)
                viewHolder = ViewHolder(view)
                view.tag = viewHolder
            }
            fillValue(position, viewHolder)
            return view
        }

        private fun fillValue(position: Int, viewHolder: ViewHolder) {
            viewHolder.mText.text = list.get(position).toString()
            if (checkItemPosition != -1) {
                if (checkItemPosition == position) {
                    viewHolder.mText.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                    viewHolder.mSelected.visibility = View.VISIBLE
                } else {
                    viewHolder.mText.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
                    viewHolder.mSelected.visibility = View.GONE
                }
            }
        }

        inner class ViewHolder(val view: View) {
            val mText: TextView = view.findViewById(R.id.text)
            val mSelected: View = view.findViewById(R.id.v_selected)
        }

    }

    /**
     * City list backed by a JSONArray of names; selection changes only the text colour, and -1
     * leaves colours untouched.
     */
    class CityDropDownAdapter(private val context: Context, private val list: JSONArray) : BaseAdapter() {

        private var checkItemPosition = -1

        fun setCheckItem(position: Int) {
            checkItemPosition = position
            notifyDataSetChanged()
        }

        override fun getCount(): Int {
            return list.length()
        }

        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val viewHolder: ViewHolder
            if (convertView != null) {
                view = convertView
                viewHolder = view.tag as ViewHolder
            } else {
                view = LayoutInflater.from(context).inflate(R.layout.layout_drop_down_district_item2, null)
                viewHolder = ViewHolder(view)
                view.tag = viewHolder
            }
            fillValue(position, viewHolder)
            return view
        }

        private fun fillValue(position: Int, viewHolder: ViewHolder) {
            viewHolder.mText.text = list.get(position).toString()
            if (checkItemPosition != -1) {
                if (checkItemPosition == position) {
                    viewHolder.mText.setTextColor(context.resources.getColor(R.color.m_pink))
                } else {
                    viewHolder.mText.setTextColor(context.resources.getColor(R.color.m_charcoal_grey))
                }
            }
        }

        inner class ViewHolder(val view: View) {
            val mText: TextView = view.findViewById(R.id.text)
        }

    }
}
