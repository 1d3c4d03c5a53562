/*
 * A three-level area picker: it loads a JSON raw resource in which key "86" maps province codes to
 * names, and each province or city code maps to the codes and names of the level below. Clicking a
 * province rebuilds the city list and empties the district list. Clicking a city rebuilds the
 * district list. Selections are kept as indexes into parallel code and name arrays. submit returns
 * the deepest chosen level as the "adCode" and "adName" result extras, and reset clears every
 * level.
 */
package com.braderel.douyaorg.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.BaseAdapter
import android.widget.Button
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ListView
import android.widget.TextView

import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase

import org.json.JSONArray
import org.json.JSONObject

class ActivityLocate : ActivityBase() {

    /**
     * Adapters are never updated in place: each selection or reset builds new ones over the
     * current arrays and installs them on the ListViews. City and district lists share the same
     * adapter type.
     */
    private var listAdapterProvince: ProvinceDropDownAdapter? = null
    private var listAdapterCity: CityDropDownAdapter? = null
    private var listAdapterDistrict: CityDropDownAdapter? = null

    /**
     * Each code array and its name array are parallel, because both are filled in the same loop
     * over the same keys() iteration. Index i in one always matches index i in the other, and the
     * position fields index into both.
     */
    private var provinceCodeArray = JSONArray()
    private var provinceNameArray = JSONArray()
    private var cityCodeArray = JSONArray()
    private var cityNameArray = JSONArray()
    private var districtCodeArray = JSONArray()
    private var districtNameArray = JSONArray()

    /**
     * -1 means nothing is chosen at that level. submit relies on this value to decide which level
     * to report.
     */
    private var positionProvince: Int = -1 //control the check item position
    private var positionCity: Int = -1
    private var positionDistrict: Int = -1

    /**
     * Parsed on first access, which happens in initArea during onCreate. The whole resource is
     * read into one string, and a missing or malformed resource throws from here.
     */
    private val areaData: JSONObject by lazy {
        JSONObject(this.resources.openRawResource(R.raw.china_area_data).bufferedReader().use { it.readText() })
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_locate)
        initUI()
    }

    private fun initUI() {

        SlideBack.create()
                .attachToActivity(this)

        // back on click
        val back = findViewById<ImageView>(R.id.left_back)
        back.setOnClickListener { finish() }

        // activity title
        val title = findViewById<TextView>(R.id.bar_title)
        title.text = "范围定位"

        // top toolbar elevation
        val toolbar = findViewById<LinearLayout>(R.id.bar_layout)
        toolbar.elevation = 0f

        // current location passed in by the caller
        if (!intent.getStringExtra("location_province").isNullOrEmpty()) {
            findViewById<TextView>(R.id.tv_province).text = intent.getStringExtra("location_province")
        }

        if (!intent.getStringExtra("location_city").isNullOrEmpty()) {
            findViewById<ImageView>(R.id.iv_next1).visibility = View.VISIBLE
            findViewById<TextView>(R.id.tv_city).text = intent.getStringExtra("location_city")
        }

        initArea()

        // bottom button listener
        val btn_reset = findViewById<Button>(R.id.btn_reset)
        btn_reset.setOnClickListener { reset() }

        val btn_submit = findViewById<Button>(R.id.btn_submit)
        btn_submit.setOnClickListener { submit() }
    }

    /**
     * The province list is built once per activity; getJSONObject throws if the top-level "86" key
     * is absent.
     */
    private fun initArea() {
        val provinces = areaData.getJSONObject("86")
        for (code in provinces.keys()) {
            provinceCodeArray.put(code)
            provinceNameArray.put(provinces.get(code))
        }

        listAdapterProvince = ProvinceDropDownAdapter(this, provinceNameArray)
        val listViewProvince = findViewById<ListView>(R.id.lv_province)
        listViewProvince.dividerHeight = 0
        listViewProvince.adapter = listAdapterProvince

        // Lower-level arrays and positions are cleared before refilling, so a city or district
        // from an earlier province can never be submitted. Example: a click on row 2 looks up
        // provinceCodeArray[2] as a top-level key; if that key is absent, the city list stays
        // empty.
        listViewProvince.setOnItemClickListener { _, _, position, _ ->
            listAdapterProvince?.setCheckItem(position)
            positionProvince = position
            // reset
            cityNameArray = JSONArray()
            cityCodeArray = JSONArray()
            positionCity = -1
            districtNameArray = JSONArray()
            districtCodeArray = JSONArray()
            positionDistrict = -1
            // cities
            if (areaData.has(provinceCodeArray[positionProvince].toString())) {
                val cities = areaData.getJSONObject(provinceCodeArray[positionProvince].toString())
                for (code in cities.keys()) {
                    cityCodeArray.put(code)
                    cityNameArray.put(cities.get(code))
                }
            }
            // view
            listAdapterCity = CityDropDownAdapter(this, cityNameArray)
            val listViewCity = findViewById<ListView>(R.id.lv_city)
            listViewCity.dividerHeight = 0
            listViewCity.adapter = listAdapterCity
            listAdapterDistrict = CityDropDownAdapter(this, districtNameArray)
            val lvDistrict = findViewById<ListView>(R.id.lv_district)
            lvDistrict.dividerHeight = 0
            lvDistrict.adapter = listAdapterDistrict
        }

        val listViewCity = findViewById<ListView>(R.id.lv_city)
        // Click listeners belong to the ListView, not the adapter, so they keep working after the
        // adapters are swapped.
        listViewCity.setOnItemClickListener { _, _, position, _ ->
            listAdapterCity?.setCheckItem(position)
            positionCity = position
            // reset
            districtNameArray = JSONArray()
            districtCodeArray = JSONArray()
            positionDistrict = -1
            // districts
            if (areaData.has(cityCodeArray[positionCity].toString())) {
                val districts = areaData.getJSONObject(cityCodeArray[positionCity].toString())
                for (code in districts.keys()) {
                    districtCodeArray.put(code)
                    districtNameArray.put(districts.get(code))
                }
            }
            // view
            listAdapterDistrict = CityDropDownAdapter(this, districtNameArray)
            val lvDistrict = findViewById<ListView>(R.id.lv_district)
            lvDistrict.dividerHeight = 0
            lvDistrict.adapter = listAdapterDistrict
        }

        val listViewDistrict = findViewById<ListView>(R.id.lv_district)
        // Districts are the last level, so a click only records the position.
        listViewDistrict.setOnItemClickListener { _, _, position, _ ->
            listAdapterDistrict?.setCheckItem(position)
            positionDistrict = position
        }
    }

    /**
     * The province adapter is rebuilt over the same provinceNameArray, so its rows stay while its
     * check mark returns to -1. The city and district lists become empty.
     */
    internal fun reset() {
        positionProvince = -1
        cityNameArray = JSONArray()
        cityCodeArray = JSONArray()
        positionCity = -1
        districtNameArray = JSONArray()
        districtCodeArray = JSONArray()
        positionDistrict = -1

        listAdapterProvince = ProvinceDropDownAdapter(this, provinceNameArray)
        listAdapterCity = CityDropDownAdapter(this, cityNameArray)
        listAdapterDistrict = CityDropDownAdapter(this, districtNameArray)

        val listViewProvince = findViewById<ListView>(R.id.lv_province)
        listViewProvince.adapter = listAdapterProvince
        val listViewCity = findViewById<ListView>(R.id.lv_city)
        listViewCity.adapter = listAdapterCity
        val listViewDistrict = findViewById<ListView>(R.id.lv_district)
        listViewDistrict.adapter = listAdapterDistrict
    }

    /**
     * The deepest level wins: district over city over province. Example: with positionProvince 0,
     * positionCity 3 and positionDistrict -1, the result is cityCodeArray[3] and cityNameArray[3].
     * With nothing chosen, code and name keep their initial values.
     */
    internal fun submit() {
        var code = ""
        var name = ""
        if (positionDistrict != -1) {
            code = districtCodeArray[positionDistrict].toString()
            name = districtNameArray[positionDistrict].toString()
        } else if (positionCity != -1) {
            code = cityCodeArray[positionCity].toString()
            name = cityNameArray[positionCity].toString()
        } else if (positionProvince != -1) {
            code = provinceCodeArray[positionProvince].toString()
            name = provinceNameArray[positionProvince].toString()
        }

        Log.d("ggg", code)
        Log.d("ggg", name)

        // The selection goes back to the caller only through this result Intent, and the activity
        // closes right after setting it.
        val intent = Intent()
        intent.putExtra("adCode", code)
        intent.putExtra("adName", name)
        setResult(Activity.RESULT_OK, intent)
        finish()
    }

    /**
     * Marks the checked row with bold text and by showing the v_selected view.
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

        /**
         * Rows are read straight from list in fillValue, so getItem is never needed to supply
         * them.
         */
        override fun getItem(position: Int): Any? {
            return null
        }

        override fun getItemId(position: Int): Long {
            return position.toLong()
        }

        /**
         * The first inflation stores a ViewHolder in the view's tag. Recycled convertViews reuse
         * it instead of repeating findViewById, which depends on every view here having been
         * tagged this way.
         */
        override fun getView(position: Int, convertView: View?, parent: ViewGroup): View {
            val view: View
            val viewHolder: ViewHolder?
            if (convertView != null) {
                viewHolder = convertView.tag as ViewHolder
                view = convertView
            } else {
                view =
                    LayoutInflater.from(context).inflate(R.layout.layout_drop_down_district_item1, null)
                viewHolder = ViewHolder(view)
                view.tag = viewHolder
            }
            fillValue(position, viewHolder)
            return view
        }

        inner class ViewHolder(val view: View) {
            val mText: TextView = view.findViewById(R.id.text)
            val mSelected: View = view.findViewById(R.id.v_selected)
        }

        private fun fillValue(position: Int, viewHolder: ViewHolder) {
            viewHolder.mText.text = list[position].toString()
            // While nothing is checked, typeface and indicator are left as the layout or an
            // earlier binding of the recycled view set them. Once a row is checked, every bound
            // row is set explicitly either way.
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
    }

    /**
     * Used for both the city and district lists; it marks the checked row by text colour instead
     * of weight.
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
            val viewHolder: ViewHolder?
            if (convertView != null) {
                viewHolder = convertView.tag as ViewHolder
                view = convertView
            } else {
                view =
                    LayoutInflater.from(context).inflate(R.layout.layout_drop_down_district_item3, null)
                viewHolder = ViewHolder(view)
                view.tag = viewHolder
            }
            fillValue(position, viewHolder)
            return view
        }

        inner class ViewHolder(val view: View) {
            val mText: TextView = view.findViewById(R.id.text)
        }

        /**
         * Follows the same -1 rule as the province adapter. The checked row gets m_pink and every
         * other row gets m_charcoal_grey, using the colour lookup on Resources.
         */
        private fun fillValue(position: Int, viewHolder: ViewHolder) {
            viewHolder.mText.text = list[position].toString()
            if (checkItemPosition != -1) {
                if (checkItemPosition == position) {
                    viewHolder.mText.setTextColor(context.resources.getColor(R.color.m_pink))
                } else {
                    viewHolder.mText.setTextColor(context.resources.getColor(R.color.m_charcoal_grey))
                }
            }
        }
    }
}
