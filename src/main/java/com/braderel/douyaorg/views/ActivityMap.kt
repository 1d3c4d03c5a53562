/*
 * Shows one destination on a 2D AMap map and lets the user hand it off to an installed navigation
 * app. The destination arrives as "latitude", "longitude" and "district" string extras on the
 * starting intent. initUI reads them, drops one draggable marker and centres the camera there. The
 * map view's lifecycle is driven by forwarding each activity callback to it. The navigate icon
 * offers Amap or Baidu Maps, builds a route URI for the chosen app and falls back to its app-store
 * page when the launch throws. As a LocationSource, activate starts a one-shot high-accuracy fix,
 * and onLocationChanged passes a successful result on to the map's listener.
 */
package com.braderel.douyaorg.views

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast

import com.amap.api.location.AMapLocation
import com.amap.api.location.AMapLocationClient
import com.amap.api.location.AMapLocationClientOption
import com.amap.api.location.AMapLocationListener
import com.amap.api.maps2d.AMap
import com.amap.api.maps2d.CameraUpdateFactory
import com.amap.api.maps2d.LocationSource
import com.amap.api.maps2d.MapView
import com.amap.api.maps2d.UiSettings
import com.amap.api.maps2d.model.BitmapDescriptorFactory
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.MarkerOptions
import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import com.braderel.douyaorg.utils.GPSUtil

import org.jetbrains.anko.selector

class ActivityMap : ActivityBase(), AMapLocationListener, LocationSource {
    private var mUiSettings: UiSettings? = null
    /**
     * Destination point built from the intent extras in initUI. addMarkersToMap reads it, so it
     * must be set before the marker is added.
     */
    private var latlng: LatLng? = null
    private var mMapView: MapView? = null
    private var aMap: AMap? = null
    /**
     * Non-null only between activate and deactivate; onLocationChanged ignores fixes while it is
     * null.
     */
    private var mListener: LocationSource.OnLocationChangedListener? = null
    /**
     * Created lazily in activate, then destroyed and cleared in deactivate, so each activate after
     * a deactivate builds a fresh client.
     */
    private var mlocationClient: AMapLocationClient? = null
    private var mLocationOption: AMapLocationClientOption? = null
    private var markerOption: MarkerOptions? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_map)//设置布局
        mMapView = findViewById<MapView>(R.id.map)//获取地图控件引用
        // The map view must receive onCreate with the saved state before initUI asks it for its
        // map.
        mMapView?.onCreate(savedInstanceState) //在activity执行onCreate时执行mMapView.onCreate(savedInstanceState)，创建地图
        initUI()
    }


    override fun onDestroy() {
        super.onDestroy()
        mMapView?.onDestroy()//在activity执行onDestroy时执行mMapView.onDestroy()，销毁地图
    }

    override fun onResume() {
        super.onResume()
        mMapView?.onResume() //在activity执行onResume时执行mMapView.onResume ()，重新绘制加载地图
    }

    override fun onPause() {
        super.onPause()
        mMapView?.onPause()//在activity执行onPause时执行mMapView.onPause ()，暂停地图的绘制
    }

    override fun onSaveInstanceState(outState: Bundle) {
        super.onSaveInstanceState(outState)
        mMapView?.onSaveInstanceState(outState)//在activity执行onSaveInstanceState时执行mMapView.onSaveInstance(outState)，保存地图当前的状态
    }

    private fun initUI() {
        SlideBack.create().attachToActivity(this)
        findViewById<ImageView>(R.id.left_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.bar_title).text = "位置信息"
        var latitude = intent.getStringExtra("latitude").toDouble()
        var longitude = intent.getStringExtra("longitude").toDouble()
        latlng = LatLng(latitude, longitude)
        findViewById<TextView>(R.id.tv_district).text = intent.getStringExtra("district")
        findViewById<ImageView>(R.id.iv_navigate).setOnClickListener { goNavigate() }

        // initUI runs only from onCreate, so aMap is still null here and the marker is added once.
        if (aMap == null) {
            aMap = mMapView?.map
            addMarkersToMap()
        }
    }

    private fun addMarkersToMap() {
        markerOption = MarkerOptions()
                .icon(BitmapDescriptorFactory
                        .defaultMarker(210.0f))
                .position(latlng)
                .draggable(true)
        aMap?.addMarker(markerOption)
        // changeLatLng recentres the camera on the marker while keeping the current zoom level.
        aMap?.moveCamera(CameraUpdateFactory.changeLatLng(latlng))
    }

    /**
     * 定位成功后回调函数
     */
    override fun onLocationChanged(amapLocation: AMapLocation?) {
        if (mListener != null && amapLocation != null) {
            // Only errorCode 0 counts as success. Any other code is logged with its error info and
            // never reaches the map's listener.
            if (amapLocation != null && amapLocation.errorCode == 0) {
                mListener?.onLocationChanged(amapLocation)// 显示系统小蓝点
                Log.d("AmapSuccess adCode", amapLocation.adCode)
                Log.d("AmapSuccess address", amapLocation.address)
                Log.d("AmapSuccess aoiName", amapLocation.aoiName)
                Log.d("AmapSuccess buildingId", amapLocation.buildingId)
                Log.d("AmapSuccess province", amapLocation.province)
                Log.d("AmapSuccess city", amapLocation.city)
                Log.d("AmapSuccess district", amapLocation.district)
                Log.d("AmapSuccess description", amapLocation.description)
                Log.d("AmapSuccess detail", amapLocation.locationDetail)

                Log.d("AmapSuccess longitude", amapLocation.longitude.toString())
                Log.d("AmapSuccess latitude", amapLocation.latitude.toString())
            } else {
                val errText = "定位失败， " + amapLocation.errorCode + ": " + amapLocation.errorInfo
                Log.d("AmapErr", errText)
            }
        }
    }

    /**
     * 激活定位
     */
    override fun activate(listener: LocationSource.OnLocationChangedListener?) {
        mListener = listener;
        // Calling activate again while a client exists only replaces the listener; it does not
        // start another request.
        if (mlocationClient == null) {
            mlocationClient = AMapLocationClient(this);
            mLocationOption = AMapLocationClientOption();
            //设置定位监听
            mlocationClient?.setLocationListener(this)
            //设置为高精度定位模式
            mLocationOption?.setLocationMode(AMapLocationClientOption.AMapLocationMode.Hight_Accuracy)
            //只是需要执行一次定位,设置是否仅定位一次,默认为false
            mLocationOption?.setOnceLocation(true);
            //设置定位参数
            mlocationClient?.setLocationOption(mLocationOption)
            // 此方法为每隔固定时间会发起一次定位请求，为了减少电量消耗或网络流量消耗，
            // 注意设置合适的定位时间的间隔（最小间隔支持为2000ms），并且在合适时间调用stopLocation()方法来取消定位请求
            // 在定位结束后，在合适的生命周期调用onDestroy()方法
            // 在单次定位情况下，定位无论成功与否，都无需调用stopLocation()方法移除请求，定位sdk内部会移除
            mlocationClient?.startLocation();
        }
    }

    /**
     * 反激活定位
     */
    override fun deactivate() {
        mListener = null;
        // Stops and destroys the client, then clears the field so a later activate creates a new
        // client instead of reusing a destroyed one.
        if (mlocationClient != null) {
            mlocationClient?.stopLocation()
            mlocationClient?.onDestroy()
        }
        mlocationClient = null
    }

    /**
     * Lists only the navigation apps found installed. If neither is installed, both are listed, so
     * choosing one fails to launch and leads to its market page through the catch branch.
     */
    internal fun goNavigate() {
        var selectItems = ArrayList<String>()

        if (isAvilible(this, "com.autonavi.minimap")) {
            selectItems.add("高德地图")
        }
        if (isAvilible(this, "com.baidu.BaiduMap")) {
            selectItems.add("百度地图")
        }
        if (selectItems.size == 0) {
            selectItems = arrayListOf("高德地图", "百度地图")
        }

        // The click handler matches on the label text, so these comparisons must use the same
        // strings that were added to selectItems; i indexes into that list.
        selector("请选择导航地图", selectItems) { dialogInterface, i ->
            if (selectItems[i] == "百度地图") {
                try {
                    var latitude = intent.getStringExtra("latitude")
                    var longitude = intent.getStringExtra("longitude")
                    // Baidu Maps gets the coordinates after GPSUtil.gcj02_To_Bd09. Element 0 is
                    // used as the latitude and element 1 as the longitude in the URI, while the
                    // Amap branch below uses the raw extras.
                    val bd09 = GPSUtil.gcj02_To_Bd09(latitude.toDouble(), longitude.toDouble())
                    val viewIntent = Intent("android.intent.action.VIEW", Uri.parse("baidumap://map/direction?destination=latlng:" + bd09[0] + "," + bd09[1] + "|name:" + intent.getStringExtra("district") + "&mode=driving"))
                    startActivity(viewIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    // Reached when parsing or conversion throws, or when no app handles the
                    // baidumap URI and startActivity throws.
                    openApplicationMarket("com.baidu.BaiduMap")
                }

            } else if (selectItems[i] == "高德地图") {
                try {
                    // The extras are inserted into the URI exactly as received, with the district
                    // as the destination name.
                    val viewIntent = Intent("android.intent.action.VIEW", Uri.parse("amapuri://route/plan/?dlat=" + intent.getStringExtra("latitude") + "&dlon=" + intent.getStringExtra("longitude") + "&dname=" + intent.getStringExtra("district") + "&dev=0&t=0"))
                    this.startActivity(viewIntent)
                } catch (e: Exception) {
                    e.printStackTrace()
                    openApplicationMarket("com.autonavi.minimap")
                }
            }
        }


    }

    /**
     * Collects the package name of every installed package and checks for an exact match. A null
     * or empty package list gives false.
     */
    fun isAvilible(context: Context, packageName: String): Boolean {
        val packageManager = context.packageManager
        val pinfo = packageManager.getInstalledPackages(0)
        val pName = ArrayList<String>()
        if (pinfo != null) {
            for (i in pinfo.indices) {
                val pn = pinfo[i].packageName
                pName.add(pn)
            }
        }
        return pName.contains(packageName)
    }

    /**
     * 打开应用商店。市場網址：market://details?id=+包名
     *
     * @param packageName 包名
     */
    private fun openApplicationMarket(packageName: String) {
        try {
            // If no app store handles the market URI, startActivity throws and the catch shows a
            // short toast instead.
            val str = "market://details?id=$packageName"
            val localIntent = Intent(Intent.ACTION_VIEW)
            localIntent.data = Uri.parse(str)
            startActivity(localIntent)
        } catch (e: Exception) {
            e.printStackTrace()
            Toast.makeText(this, "打开应用商店失败", Toast.LENGTH_SHORT).show()
        }

    }

}
