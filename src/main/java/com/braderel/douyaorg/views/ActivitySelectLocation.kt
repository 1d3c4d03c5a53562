/*
 * Collects an event location: a map tap sets the point and moves the single marker, the district
 * row opens the picker that answers through onDistrictPicked, and the submit button checks both
 * and returns them to the caller. The map view follows the activity's create, resume, pause and
 * destroy calls.
 */
package com.braderel.douyaorg.views

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import com.amap.api.maps2d.MapView
import com.amap.api.maps2d.model.LatLng
import com.amap.api.maps2d.model.Marker
import com.amap.api.maps2d.model.MarkerOptions
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import org.jetbrains.anko.toast

/**
 * The event's address: the user places the point on the map and types the address, or fills it
 * from the district picker. Returns districtText, latitude and longitude as Strings.
 */
class ActivitySelectLocation : ActivityBase() {
    private lateinit var mapView: MapView
    /**
     * The one marker on the map; null until the first tap.
     */
    private var marker: Marker? = null
    var point: LatLng? = null
        private set
    /**
     * Code of the last picked district, empty before any pick or when the picker returns null;
     * handed back to pickDistrict each time the row is tapped.
     */
    private var districtCode = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_select_location)
        findViewById<ImageView>(R.id.left_back).setOnClickListener { finish() }
        findViewById<TextView>(R.id.bar_title).text = "活动地点"
        mapView = findViewById(R.id.map)
        mapView.onCreate(savedInstanceState)
        mapView.map.setOnMapClickListener { placePoint(it) }
        findViewById<TextView>(R.id.tv_district).setOnClickListener { pickDistrict(districtCode) }
        findViewById<Button>(R.id.btn_submit).setOnClickListener { submit() }
    }

    /**
     * Removes any earlier marker first, so the map shows at most one point, the one submit
     * returns.
     */
    fun placePoint(latLng: LatLng) {
        point = latLng
        marker?.remove()
        marker = mapView.map.addMarker(MarkerOptions().position(latLng))
    }

    override fun onDistrictPicked(district: String?, provinceName: String?, cityName: String?, districtName: String?) {
        districtCode = district ?: ""
        // Null parts are skipped; submit reads this text back, so these names become the district
        // part of the result.
        findViewById<TextView>(R.id.tv_district).text = listOfNotNull(provinceName, cityName, districtName).joinToString(" ")
    }

    private fun submit() {
        val address = findViewById<EditText>(R.id.et_address).text.toString().trim()
        val district = findViewById<TextView>(R.id.tv_district).text.toString().trim()
        val latLng = point
        // A missing point is reported before a missing address; either the typed address or the
        // district text alone passes the address check.
        when {
            latLng == null -> toast("请在地图上选择活动地点")
            address.isEmpty() && district.isEmpty() -> toast("请输入活动地址")
            else -> {
                // Empty parts are dropped: district "X" with an empty address gives "X", and with
                // both filled gives "X", a space and the address. Coordinates go out as Strings,
                // 23.5 becoming "23.5".
                val text = listOf(district, address).filter { it.isNotEmpty() }.joinToString(" ")
                setResult(Activity.RESULT_OK, Intent()
                    .putExtra("districtText", text)
                    .putExtra("latitude", latLng.latitude.toString())
                    .putExtra("longitude", latLng.longitude.toString()))
                finish()
            }
        }
    }

    override fun onResume() {
        super.onResume()
        mapView.onResume()
    }

    override fun onPause() {
        super.onPause()
        mapView.onPause()
    }

    override fun onDestroy() {
        super.onDestroy()
        mapView.onDestroy()
    }
}
