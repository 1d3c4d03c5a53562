/*
 * Builds a home screen with an image banner above a vertical list of reward and event cards, all
 * loaded over the REST api. On first visibility the fragment checks the stored token, which may
 * clear it or renew it, and only then starts loading. The slide request and the reward request run
 * side by side; the reward request then starts the event request, and the event request rebuilds
 * the list. `homeRvList` and the adapter's `dataList` must stay the same list, because clicks look
 * up positions in the fragment's copy. Banner bitmaps arrive on Glide threads and tint the
 * banner's shadow through `Palette`.
 */
package com.braderel.douyaorg.views

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.Typeface
import android.os.Bundle
import android.util.Log
import android.util.TypedValue
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.core.content.ContextCompat
import androidx.palette.graphics.Palette
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import androidx.recyclerview.widget.RecyclerView.ViewHolder

import com.bumptech.glide.Glide
import com.bumptech.glide.load.DataSource
import com.bumptech.glide.load.engine.GlideException
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.load.resource.bitmap.RoundedCorners
import com.bumptech.glide.request.FutureTarget
import com.bumptech.glide.request.RequestListener
import com.bumptech.glide.request.RequestOptions
import com.bumptech.glide.request.target.Target
import com.roughike.bottombar.BottomBar
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import com.sxu.shadowdrawable.ShadowDrawable
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.FragmentBase
import com.braderel.douyaorg.componentview.NoScrollViewPager
import com.braderel.douyaorg.configs.Constants
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.configs.RESTResource
import com.braderel.douyaorg.utils.EventMessage.EventRefreshHome
import com.braderel.douyaorg.utils.SystemUtil
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.POST
import com.braderel.douyaorg.utils.net.REQUEST_SUCCESS
import com.braderel.douyaorg.v2.base.interfaces.Callback
import com.youth.banner.Banner
import com.youth.banner.adapter.BannerAdapter
import com.youth.banner.listener.OnPageChangeListener

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.jetbrains.anko.intentFor
import org.json.JSONException
import org.json.JSONObject
import java.util.Collections

/**
 * Registers itself on the default EventBus when first visible and unregisters in `onDestroy`, so a
 * refresh event can reload the lists while the fragment exists.
 */
class FragmentHome1 : FragmentBase() {
    /**
     * Built once in `initRv`. It is null before that, which is why `refreshHomeRvList` reaches it
     * through safe calls.
     */
    var adapter: HomeAdapter? = null
    /**
     * Totals reported by the server, not list sizes: the header and title rows show them, and they
     * can exceed the number of cards that come back.
     */
    var rewardCount = 0
    var eventCount = 0
    /**
     * Number of slides from the last `initBanner`. `setIndicator` loops this many times over the
     * indicator row's children, so it must match the number of children `initBannerIndicator`
     * added.
     */
    var bannerCount = 0
    /**
     * Holds the bitmap requests started by the last `initBanner`, so the next call can clear them.
     */
    private val bannerTargets = mutableListOf<FutureTarget<Bitmap>>()
    /**
     * Rows in display order: header, reward cards or the empty-reward marker, title, then event
     * cards or the empty-event marker. `refreshHomeRvList` replaces it with a new list and hands
     * that same instance to the adapter.
     */
    var homeRvList = mutableListOf<JSONObject>()
    /**
     * Replaced with a new list on each successful reward or event response. After a failed
     * response the previous contents are kept.
     */
    var myRewardList = mutableListOf<JSONObject>()
    var myEventList = mutableListOf<JSONObject>()
    /**
     * Marker rows carry only an `rv_type` key. `getItemViewType` and `onRvItemClick` test that key
     * before any data key, so these shared instances can be reused on every rebuild.
     */
    var headerItem = JSONObject(object : HashMap<String, String>() {
        init {
            put("rv_type", "header")
        }
    })
    var titleItem = JSONObject(object : HashMap<String, String>() {
        init {
            put("rv_type", "title")
        }
    })
    var emptyRewardItem = JSONObject(object : HashMap<String, String>() {
        init {
            put("rv_type", "empty_reward")
        }
    })
    var emptyEventItem = JSONObject(object : HashMap<String, String>() {
        init {
            put("rv_type", "empty_event")
        }
    })

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_home1, container, false)
    }

    /**
     * Runs the setup only on first visibility. `loadData` is passed as the callback so no request
     * goes out until `reloadToken` has settled the stored token.
     */
    override fun onFragmentFirstVisible() {
        super.onFragmentFirstVisible()
        EventBus.getDefault().register(this)
        initUI()
        reloadToken(object : Callback {
            override fun call() {
                loadData()
            }
        })
    }

    /**
     * Runs on every resume so the unread dot tracks messages read elsewhere. With no token it
     * skips the request and simply hides the dot.
     */
    override fun onFragmentResume() {
        super.onFragmentResume()
        if (CustomConfig.instance.token != null) {
            refreshMessageCount()
        } else {
            view!!.findViewById<View>(R.id.view_spot).visibility = View.GONE
        }
    }

    /**
     * The message icon opens the message screen. A pull to refresh reruns the same load that the
     * first visibility runs.
     */
    private fun initUI() {
        // title
        view!!.findViewById<TextView>(R.id.tv_title).text = "益帆"

        // message icon
        view!!.findViewById<ImageView>(R.id.iv_message).setOnClickListener {
            startActivity(activity?.intentFor<ActivityMessage>())
        }

        // smart refresh
        view!!.findViewById<SmartRefreshLayout>(R.id.refreshLayout).setOnRefreshListener { refreshLayout ->
            loadData()
            // Closes the refresh header after a fixed 2000 ms delay, whether or not the requests
            // have finished by then.
            refreshLayout.finishRefresh(2000)
        }

        // recycler view
        initRv()
    }

    /**
     * Fills the list with the four placeholder rows before any data arrives, so the header and
     * both empty states show at once.
     */
    private fun initRv() {
        val manager = LinearLayoutManager(context)
        manager.orientation = LinearLayoutManager.VERTICAL
        homeRvList.add(headerItem)
        homeRvList.add(emptyRewardItem)
        homeRvList.add(titleItem)
        homeRvList.add(emptyEventItem)
        // The counts are still 0 here. `refreshHomeRvList` copies the real totals into the adapter
        // later.
        adapter = HomeAdapter(homeRvList, activity!!, rewardCount, eventCount)
        adapter!!.setOnItemClickListener(object : HomeAdapter.OnItemClickListener {
            @Throws(JSONException::class)
            override fun onItemClick(position: Int) {
                onRvItemClick(position)
            }
        })
        // The adapter receives the same `homeRvList` instance that `onRvItemClick` indexes, so the
        // positions of both agree.
        view!!.findViewById<RecyclerView>(R.id.rv_data).adapter = adapter
        view!!.findViewById<RecyclerView>(R.id.rv_data).layoutManager = manager
    }

    /**
     * Every branch ends in `callback.call()`, either directly or from the renewal request's
     * success or error handler, so the data load runs whether the token is kept, renewed or
     * dropped.
     */
    private fun reloadToken(callback: Callback) {
        val config = CustomConfig.instance
        // An expiry of 0 with a token present is treated as unusable. User and token are cleared
        // and saved before the callback runs.
        if (config.token != null && config.tokenExpireTime == 0) {
            config.currentUser = null
            config.token = null
            config.save()
            callback.call()
        } else if (config.token != null && config.tokenExpireTime != 0) {
            val timeStamp = System.currentTimeMillis().toString()
            // Cuts the millisecond timestamp to its first 10 digits to get seconds. For example,
            // "1234567890123" becomes 1234567890, which is then compared against the stored
            // expiry.
            val currentTime = timeStamp.substring(0, 10).toInt()
            val remainingTime = config.tokenExpireTime - currentTime
            // Example: expiry 1000 with current time 1200 gives -200, so the session is wiped,
            // including the expiry, which is reset to 0.
            if (remainingTime < 0) {
                config.currentUser = null
                config.token = null
                config.tokenExpireTime = 0
                config.save()
                callback.call()
            } else if (remainingTime < Constants.TOKEN_INVALID_TIME) {
                if (api != null) {
                    api!!.doRESTRequest(
                        POST,
                        RESTResource.USER,
                        null,
                        "changeToken",
                        null,
                        null,
                        null,
                        object : ApiCallback<JSONObject>() {
                            override fun onSuccess(resp: JSONObject) {
                                loadEnd()
                                // A success code stores the new token and expiry first and then
                                // calls `reloadCurrentUser(true)`, so that call sees the renewed
                                // token.
                                if (resp.getInt("code") == REQUEST_SUCCESS) {
                                    val data = resp.getJSONObject("data")
                                    config.token = data.getString("token")
                                    config.tokenExpireTime = data.getInt("expire_time")
                                    config.save()
                                    reloadCurrentUser(true)
                                } else {
                                    config.currentUser = null
                                    config.token = null
                                    config.save()
                                }
                                callback.call()
                            }

                            // A transport error keeps the old token unchanged and still lets
                            // loading continue.
                            override fun onError(resp: JSONObject) {
                                loadEnd()
                                callback.call()
                            }
                        })
                } else {
                    callback.call()
                }
            } else {
                callback.call()
            }
        } else {
            Log.d("ggg", "fuckkkkkkk")
            callback.call()
        }
    }

    /**
     * Both requests start together. The event list is not requested here; it is chained from the
     * reward request's `onResponse`.
     */
    private fun loadData() {
        getSlideList()
        getHomeRewardList()
    }

    /**
     * Requests the banner slides. A success code hands the whole response to `initBanner`; any
     * other code shows the server's `msg` as a toast when the fragment is still attached to an
     * activity.
     */
    private fun getSlideList() {
        if (api != null) {
            api!!.doRESTRequest(
                POST,
                RESTResource.HOME,
                null,
                "getSlideList",
                null,
                null,
                null,
                object : ApiCallback<JSONObject>() {
                    override fun onSuccess(resp: JSONObject) {
                        loadEnd()
                        // Only a success code rebuilds the banner, so after a failed refresh the
                        // previous slides stay on screen.
                        if (resp.getInt("code") == REQUEST_SUCCESS) {
                            initBanner(resp)
                        } else {
                            if (activity != null) {
                                Toast.makeText(
                                    activity,
                                    if (resp.getString("msg") == null) "未知错误" else resp.getString("msg"),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }

                    override fun onError(resp: JSONObject) {
                        if (activity != null) {
                            Toast.makeText(
                                activity,
                                if (resp.getString("msg") == null) "未知错误" else resp.getString("msg"),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        loadEnd()
                    }
                })
        }
    }

    /**
     * Loads the reward cards and their total. Its `onResponse` override then starts the event
     * request, so the list is rebuilt only once per load, after the event request has answered.
     */
    private fun getHomeRewardList() {
        if (api != null) {
            api!!.doRESTRequest(
                POST,
                RESTResource.HOME,
                null,
                "getHomeRewardLists",
                null,
                null,
                null,
                object : ApiCallback<JSONObject>() {
                    override fun onSuccess(resp: JSONObject) {
                        loadEnd()
                        if (resp.getInt("code") == REQUEST_SUCCESS) {
                            // Reset before parsing, so a success whose `data` is not an object
                            // leaves an empty list. `refreshHomeRvList` then shows the
                            // empty-reward marker.
                            myRewardList = ArrayList()
                            // Example: data {"total":5,"reward_list":[three items]} gives three
                            // cards while the header reads 5.
                            if (resp["data"] is JSONObject) {
                                val array = resp.getJSONObject("data").getJSONArray("reward_list")
                                rewardCount = resp.getJSONObject("data").getInt("total")
                                for (i in 0 until array.length()) {
                                    myRewardList.add(array.getJSONObject(i))
                                }
                            } else {
                                rewardCount = 0
                            }
                        } else {
                            if (activity != null) {
                                Toast.makeText(
                                    activity,
                                    if (resp.getString("msg") == null) "未知错误" else resp.getString("msg"),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }

                    override fun onError(resp: JSONObject) {
                        if (activity != null) {
                            Toast.makeText(
                                activity,
                                if (resp.getString("msg") == null) "未知错误" else resp.getString("msg"),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        loadEnd()
                    }

                    // Starts the event request after calling the base `onResponse`. The chain
                    // continues whatever code the reward response carried.
                    override fun onResponse(response: JSONObject) {
                        super.onResponse(response)
                        getHomeEventList()
                    }
                })
        }
    }

    /**
     * Mirrors `getHomeRewardList` for events, reading `event_list` and `total`. Its `onResponse`
     * ends the chain by rebuilding the list.
     */
    private fun getHomeEventList() {
        if (api != null) {
            api!!.doRESTRequest(
                POST,
                RESTResource.HOME,
                null,
                "getHomeEventLists",
                null,
                null,
                null,
                object : ApiCallback<JSONObject>() {
                    override fun onSuccess(resp: JSONObject) {
                        loadEnd()
                        if (resp.getInt("code") == REQUEST_SUCCESS) {
                            myEventList = ArrayList()
                            if (resp["data"] is JSONObject) {
                                val array = resp.getJSONObject("data").getJSONArray("event_list")
                                eventCount = resp.getJSONObject("data").getInt("total")
                                for (i in 0 until array.length()) {
                                    myEventList.add(array.getJSONObject(i))
                                }
                            } else {
                                eventCount = 0
                            }
                        } else {
                            if (activity != null) {
                                Toast.makeText(
                                    activity,
                                    if (resp.getString("msg") == null) "未知错误" else resp.getString("msg"),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }

                    override fun onError(resp: JSONObject) {
                        if (activity != null) {
                            Toast.makeText(
                                activity,
                                if (resp.getString("msg") == null) "未知错误" else resp.getString("msg"),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                        loadEnd()
                    }

                    // Rebuilds even after an error response, using whatever reward and event lists
                    // are held at that point.
                    override fun onResponse(response: JSONObject) {
                        super.onResponse(response)
                        refreshHomeRvList()
                    }
                })
        }
    }

    /**
     * Builds a fresh list instead of editing the old one in place. Example: 2 rewards and 0 events
     * give header, 2 reward rows, title and the empty-event marker, 5 rows in all.
     */
    private fun refreshHomeRvList() {
        homeRvList = ArrayList()
        homeRvList.add(headerItem)
        if (myRewardList.size > 0) {
            for (i in 0 until myRewardList.size) {
                homeRvList.add(myRewardList[i])
            }
        } else {
            homeRvList.add(emptyRewardItem)
        }
        homeRvList.add(titleItem)
        if (myEventList.size > 0) {
            for (i in 0 until myEventList.size) {
                homeRvList.add(myEventList[i])
            }
        } else {
            homeRvList.add(emptyEventItem)
        }
        // Hands the new list and totals to the adapter before `notifyDataSetChanged`, so the bind
        // that follows reads the new rows and counts together.
        adapter?.dataList = homeRvList
        adapter?.rewardCount = rewardCount
        adapter?.eventCount = eventCount
        adapter?.notifyDataSetChanged()
    }

    /**
     * Asks for the unread message count and toggles the `view_spot` dot on the toolbar.
     */
    private fun refreshMessageCount() {
        if (api != null) {
            api!!.doRESTRequest(
                POST,
                RESTResource.MESSAGE,
                null,
                "getUnread",
                null,
                null,
                null,
                object : ApiCallback<JSONObject>() {
                    override fun onSuccess(resp: JSONObject) {
                        if (resp.getInt("code") == REQUEST_SUCCESS) {
                            // The dot appears for any count above 0, and the number itself is not
                            // shown.
                            if (resp.getInt("data") > 0) {
                                requireView().findViewById<View>(R.id.view_spot).visibility =
                                    View.VISIBLE
                            } else {
                                requireView().findViewById<View>(R.id.view_spot).visibility =
                                    View.GONE
                            }
                        } else {
                            if (activity != null) {
                                Toast.makeText(
                                    activity,
                                    resp.getString("msg"),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                        }
                    }

                    override fun onError(resp: JSONObject) {
                        if (activity != null) {
                            Toast.makeText(
                                activity,
                                resp.getString("msg"),
                                Toast.LENGTH_SHORT
                            ).show()
                        }
                    }
                })
        }
    }

    /**
     * Resets the indicators and the slide adapter from `data`'s array. It also starts one 500x500
     * bitmap fetch per slide, used only for colour sampling; `ImageAdapter` loads the visible
     * images separately.
     */
    @Throws(JSONException::class)
    private fun initBanner(data: JSONObject) {
        val bannerList = data.getJSONArray("data")
        val dataList = ArrayList<JSONObject>()
        // Written from Glide's worker threads as the images arrive.
        val bitmapList = Collections.synchronizedMap(mutableMapOf<Int, Bitmap?>())
        // Set before `initBannerIndicator`, which builds exactly this many dots and then selects
        // dot 0.
        bannerCount = bannerList.length()
        initBannerIndicator()
        // The previous load's banner bitmaps are released before this load's are fetched.
        bannerTargets.forEach { Glide.with(requireContext()).clear(it) }
        bannerTargets.clear()
        // Keys the bitmap map by slide index, so `onPageSelected` can look up the current page's
        // bitmap no matter what order the downloads finish in.
        for (i in 0 until bannerList.length()) {
            dataList.add(bannerList.getJSONObject(i))
            // `into(500, 500)` returns a `FutureTarget` instead of drawing into a view, and it is
            // kept in `bannerTargets` so it can be cleared later.
            Glide.with(requireContext())
                .asBitmap()
                .load(bannerList.getJSONObject(i).getString("img_url"))
                .apply(RequestOptions().placeholder(R.drawable.ic_default_image))
                .listener(object : RequestListener<Bitmap?> {
                    override fun onLoadFailed(
                        e: GlideException?,
                        model: Any?,
                        target: Target<Bitmap?>?,
                        isFirstResource: Boolean
                    ): Boolean {
                        return false
                    }

                    override fun onResourceReady(
                        resource: Bitmap?,
                        model: Any?,
                        target: Target<Bitmap?>?,
                        dataSource: DataSource?,
                        isFirstResource: Boolean
                    ): Boolean {
                        // Saves each slide's bitmap under its index before sampling. The palette
                        // below always reads slide 0, so the shadow follows the first slide until
                        // the user changes page.
                        bitmapList[i] = resource
                        try {
                            // If slide 0 has not arrived yet, the `!!` throws and the catch
                            // swallows it. The shadow is then updated by a later arrival or by a
                            // page change.
                            val palette = Palette.from(bitmapList[0]!!).generate()
                            // Fallback colour for when the palette finds no light vibrant swatch:
                            // alpha 102 in the top byte with RGB all zero.
                            val defaultOpacity = 102 shl 24
                            val color = palette.getLightVibrantColor(defaultOpacity)
                            // Shadow changes touch views, so the work is posted to the UI thread
                            // from the Glide callback thread. It is dropped if the fragment has no
                            // activity.
                            activity?.runOnUiThread { setBannerShadow(color) }
                        } catch (e: Exception) {
                            e.printStackTrace()
                            e.printStackTrace()
                            Log.d("ggg exception", Unit.toString())
                        }
                        return false
                    }
                })
                .into(500, 500).also { bannerTargets.add(it) }
        }
        // The click listener passes each slide's JSON to `onSlideItemClick`, and the page listener
        // keeps the shadow and dots in step with the current page.
        requireView().findViewById<Banner<JSONObject, ImageAdapter>>(R.id.banner).setAdapter(ImageAdapter(dataList))
        requireView().findViewById<Banner<JSONObject, ImageAdapter>>(R.id.banner).setOnBannerListener { param: Any, position: Int ->
            onSlideItemClick(
                param as JSONObject
            )
        }
        requireView().findViewById<Banner<JSONObject, ImageAdapter>>(R.id.banner)
            .addOnPageChangeListener(object : OnPageChangeListener {
                override fun onPageScrolled(
                    position: Int,
                    positionOffset: Float,
                    positionOffsetPixels: Int
                ) {
                }

                // Samples the page's own bitmap when it has loaded, so the shadow matches the
                // slide being shown. A slide that has not loaded keeps the previous shadow.
                override fun onPageSelected(position: Int) {
                    // the image of this page may not be loaded yet
                    val bitmap = bitmapList[position]
                    if (bitmap != null) {
                        val palette = Palette.from(bitmap).generate()
                        val defaultOpacity = 102 shl 24
                        val color = palette.getLightVibrantColor(defaultOpacity)
                        setBannerShadow(color)
                    }
                    // The dots move even when no bitmap is available.
                    setIndicator(position)
                }

                override fun onPageScrollStateChanged(state: Int) {}
            })
        requireView().findViewById<Banner<JSONObject, ImageAdapter>>(R.id.banner).start()
    }

    /**
     * Paints a palette-tinted shadow behind the `ll_banner` container with a transparent fill.
     * Sizes go through `SystemUtil.dp2px`: 10 and 3 dp, plus a final 3 dp argument after 0.
     */
    private fun setBannerShadow(pColor: Int) {
        val defaultColor = Color.parseColor("#00ffffff")
        val defaultElevation = SystemUtil.dp2px(requireContext(), 10)
        // Keeps the sampled RGB but forces alpha to 153. For example, the fallback 102 shl 24
        // becomes argb(153, 0, 0, 0).
        val color =
            Color.argb(153, Color.red(pColor), Color.green(pColor), Color.blue(pColor))
        val defaultOffset = SystemUtil.dp2px(requireContext(), 3)
        ShadowDrawable.setShadowDrawable(
            view!!.findViewById(R.id.ll_banner),
            defaultColor,
            defaultElevation,
            color,
            defaultOffset,
            0, SystemUtil.dp2px(requireContext(), 3)
        )
    }

    /**
     * Inner class, so it can reach the fragment's `activity` when it loads images. Each page is a
     * bare `ImageView` that fills the banner and is centre-cropped.
     */
    inner class ImageAdapter(mDatas: List<JSONObject>) : BannerAdapter<JSONObject, ImageAdapter.BannerViewHolder>(mDatas) {
        inner class BannerViewHolder(var imageView: ImageView) :
            androidx.recyclerview.widget.RecyclerView.ViewHolder(imageView)

        override fun onCreateHolder(parent: ViewGroup, viewType: Int): BannerViewHolder {
            val imageView = ImageView(parent.context)
            imageView.layoutParams = ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT
            )
            imageView.scaleType = ImageView.ScaleType.CENTER_CROP
            return BannerViewHolder(imageView)
        }

        /**
         * Loads the slide's `img_url` with centre crop and a 10-pixel corner radius. The `!!` on
         * `activity` assumes binding happens only while the fragment is attached.
         */
        override fun onBindView(holder: BannerViewHolder, data: JSONObject, position: Int, size: Int) {
            val option = RequestOptions()
            Glide.with(activity!!)
                .load(data.getString("img_url"))
                .apply(option.transforms(CenterCrop(), RoundedCorners(10)))
                .into(holder.imageView)
        }
    }

    /**
     * Clears the old dots before inflating the new ones, so repeated loads never leave extra dots.
     * Each dot gets 2 px horizontal margins.
     */
    private fun initBannerIndicator() {
        requireView().findViewById<LinearLayout>(R.id.ll_indicator).removeAllViews()
        for (i in 0 until bannerCount) {
            val indicator = View.inflate(requireContext(), R.layout.layout_banner_indicator, null)
            val layoutParams: ViewGroup.LayoutParams = LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT
            )
            (layoutParams as LinearLayout.LayoutParams).setMargins(2, 0, 2, 0)
            indicator.layoutParams = layoutParams
            requireView().findViewById<LinearLayout>(R.id.ll_indicator).addView(indicator)
        }
        // Marks the first dot, matching the banner's starting page.
        setIndicator(0)
    }

    /**
     * Styles every dot on each call instead of only the old and new ones, so no dot keeps a stale
     * selected look.
     */
    private fun setIndicator(position: Int) {
        for (i in 0 until bannerCount) {
            val indicator = requireView().findViewById<LinearLayout>(R.id.ll_indicator).getChildAt(i)
            val viewIndicator = indicator.findViewById<View>(R.id.indicator)
            val layoutParams: ViewGroup.LayoutParams = viewIndicator.layoutParams
            // Example: with 3 slides and position 1, dot 1 becomes 12x5 dp with the pink drawable,
            // and dots 0 and 2 become 5x5 dp with the grey one.
            if (i == position) {
                layoutParams.width = SystemUtil.dp2px(requireContext(), 12)
                layoutParams.height = SystemUtil.dp2px(requireContext(), 5)
                indicator.findViewById<View>(R.id.indicator).layoutParams = layoutParams
                indicator.findViewById<View>(R.id.indicator)
                    .setBackgroundResource(R.drawable.active_radius3_pink_style)
            } else {
                layoutParams.width = SystemUtil.dp2px(requireContext(), 5)
                layoutParams.height = SystemUtil.dp2px(requireContext(), 5)
                indicator.findViewById<View>(R.id.indicator).layoutParams = layoutParams
                indicator.findViewById<View>(R.id.indicator)
                    .setBackgroundResource(R.drawable.active_radius3_d1_style)
            }
        }
    }

    /**
     * Routes a slide tap by `jump_type`, and each target screen receives the slide's `value` under
     * its own extra key.
     */
    private fun onSlideItemClick(item: JSONObject) {
        if (item.getString("jump_type") != null) {
            // Any `jump_type` other than "1", "2" or "3" falls through the `when` and the tap does
            // nothing.
            when (item.getString("jump_type")) {
                "1" -> {  // 链接
                    startActivity(
                        activity?.intentFor<ActivityWebViewCommon>(
                            "url" to item.getString("value")
                        )
                    )
                }
                "2" -> {  // 活动
                    startActivity(
                        activity?.intentFor<ActivityWebViewEvent>(
                            "event_id" to item.getString("value")
                        )
                    )
                }
                "3" -> {  // 项目
                    startActivity(
                        activity?.intentFor<ActivityWebViewReward>(
                            "reward_id" to item.getString("value")
                        )
                    )
                }
            }
        }
    }

    /**
     * Resolves the tapped row from `homeRvList`, so that list must be the adapter's current data.
     * Marker rows are checked before data rows; a header row matches no branch and does nothing.
     */
    @Throws(JSONException::class)
    private fun onRvItemClick(position: Int) {
        if (homeRvList[position].has("rv_type")
            && homeRvList[position].getString("rv_type") == "title"
        ) {
            if (CustomConfig.instance.currentUser != null) {
                startActivity(activity?.intentFor<ActivityMyEventList>())
            } else {
                // A logged-out user goes to login with the `ActivityMyEventList` intent attached
                // as the `target` extra.
                val intent = Intent(context?.intentFor<ActivityLogin>())
                intent.putExtra(
                    "target",
                    Intent(context, ActivityMyEventList::class.java)
                )
                ContextCompat.startActivity(context!!, intent, null)
            }
        } else if (homeRvList[position].has("rv_type")
            && homeRvList[position].getString("rv_type") == "empty_reward"
        ) {
            // Switches both the bottom bar tab and the pager to index 1, the same pair of calls
            // the header's title click makes in the adapter.
            activity?.findViewById<BottomBar>(R.id.navigation)?.selectTabWithId(R.id.tab_home2)
            activity?.findViewById<NoScrollViewPager>(R.id.vp_main)?.setCurrentItem(1)
        } else if (homeRvList[position].has("rv_type")
            && homeRvList[position].getString("rv_type") == "empty_event"
        ) {
            startActivity(activity?.intentFor<ActivityReleaseEventChoice>())
        } else if (homeRvList[position].has("reward_id")) {
            startActivity(
                activity?.intentFor<ActivityWebViewReward>(
                    "reward_id" to homeRvList[position].getString("reward_id")
                )
            )
        } else if (homeRvList[position].has("event_name")) {
            startActivity(
                activity?.intentFor<ActivityWebViewEvent>(
                    "event_id" to homeRvList[position].getString("id")
                )
            )
        }
    }

    /**
     * Renders `dataList` as a mixed list. `getItemViewType` classifies each JSON row,
     * `onCreateViewHolder` inflates the matching layout, and `onBindViewHolder` fills it in, using
     * the counts for the header and title rows.
     */
    class HomeAdapter(
        data: MutableList<JSONObject>,
        context: Context,
        rewardCount: Int,
        eventCount: Int
    ) : RecyclerView.Adapter<ViewHolder>() {
        /**
         * View type codes shared by `getItemViewType` and `onCreateViewHolder`. Both must agree
         * for a row to get the right layout.
         */
        companion object {
            val TYPE_HEADER = 0
            val TYPE_TITLE = 1
            val TYPE_REWARD_EMPTY = 2
            val TYPE_REWARD_IN_BID = 3
            val TYPE_REWARD_DOING = 4
            val TYPE_EVENT_EMPTY = 5
            val TYPE_EVENT_DOING = 6
        }

        /**
         * The owning fragment replaces this with its rebuilt list and then calls
         * `notifyDataSetChanged`.
         */
        var dataList: MutableList<JSONObject>
        var context: Context?
        var rewardCount = 0
        var eventCount = 0

        /**
         * The method has an empty default body, so an implementation that ignores taps can leave
         * it out.
         */
        interface OnItemClickListener {
            @Throws(JSONException::class)
            fun onItemClick(position: Int) {}
        }

        /**
         * Must be set before the first tap. Row clicks call it without a check, and an unset
         * `lateinit` throws on access.
         */
        internal lateinit var onItemClickListener: OnItemClickListener

        fun setOnItemClickListener(onItemClickListener: OnItemClickListener) {
            this.onItemClickListener = onItemClickListener
        }

        init {
            dataList = data
            this.context = context
            this.rewardCount = rewardCount
            this.eventCount = eventCount
        }

        // 创建ViewHolder
        override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): ViewHolder {
            // The header layout is inflated first as the default. Any view type matching none of
            // the checks, including -1 from `getItemViewType`, gets a header holder.
            val itemLayoutView = LayoutInflater.from(parent.context)
                .inflate(R.layout.layout_home_rv_header_new, parent, false)
            var viewHolder: ViewHolder = HeaderViewHolder(itemLayoutView)
            if (viewType == TYPE_TITLE) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_home_title, parent, false)
                viewHolder = HomeTitleViewHolder(view)
            }
            if (viewType == TYPE_REWARD_EMPTY) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_home_reward_none, parent, false)
                viewHolder = EmptyRewardViewHolder(view)
            }
            if (viewType == TYPE_REWARD_IN_BID) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_home_reward_inbid, parent, false)
                viewHolder = InBidRewardViewHolder(view)
            }
            if (viewType == TYPE_REWARD_DOING) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_home_reward_doing, parent, false)
                viewHolder = DoingRewardViewHolder(view)
            }
            if (viewType == TYPE_EVENT_EMPTY) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_home_event_none, parent, false)
                viewHolder = EmptyEventViewHolder(view)
            }
            if (viewType == TYPE_EVENT_DOING) {
                val view = LayoutInflater.from(parent.context)
                    .inflate(R.layout.layout_home_event_doing, parent, false)
                viewHolder = DoingEventViewHolder(view)
            }
            return viewHolder
        }

        /**
         * Sets a row click listener for every holder type. Holder-specific binding follows in a
         * type check from the most to the least specific.
         */
        override fun onBindViewHolder(holder: ViewHolder, position: Int) {
            // Captures the position at bind time and passes it to the fragment, which indexes
            // `homeRvList` with it.
            holder.itemView.setOnClickListener {
                onItemClickListener.onItemClick(position)
            }
            if (holder is HeaderViewHolder) {
                // the header title switches to the reward tab
                holder.mTitle.setOnClickListener {
                    val activity = context as? Activity
                    activity?.findViewById<BottomBar>(R.id.navigation)?.selectTabWithId(R.id.tab_home2)
                    activity?.findViewById<NoScrollViewPager>(R.id.vp_main)?.setCurrentItem(1)
                }
                // With 0 rewards the header shows a fixed label instead of the count text; the
                // title row does the same with `eventCount`.
                if (rewardCount > 0) {
                    holder.mReward.text = "$rewardCount" + "个项目进行中"
                } else {
                    holder.mReward.text = "项目管理"
                }
            } else if (holder is HomeTitleViewHolder) {
                if (eventCount > 0) {
                    holder.mEvent.text = "$eventCount" + "个活动进行中"
                } else {
                    holder.mEvent.text = "活动管理"
                }
            } else if (holder is InBidRewardViewHolder) {
                // In-bid rows show the enrolled count and the expected bid opening time instead of
                // progress bars.
                val item = dataList[position]
                holder.mTitle.text = item.getString("title")
                holder.mStatus.text = item.getString("status_text")
                holder.mEnroll.text = "参与机构： " + item.getInt("enroll_qty") + "间"
                holder.mOpen.text = "预计开标时间：" + item.getString("bid_open_time")
                Glide.with(holder.itemView)
                    .load(item.getString("img_url"))
                    .into(
                        holder.mThumbnail
                    )
            } else if (holder is DoingRewardViewHolder) {
                val item = dataList[position]
                holder.mTitle.text = item.getString("title")
                holder.mStatus.text = item.getString("status_text")
                // The same integers drive both the percent labels and the bars. For example, 40
                // gives "40%" and a bar at progress 40.
                holder.mPersonPercent.text = item.getInt("percent_people_completed").toString() + "%"
                holder.mTimePercent.text = item.getInt("percent_time_completed").toString() + "%"
                holder.mPersonProgressBar.progress = item.getInt("percent_people_completed")
                holder.mTimeProgressBar.progress = item.getInt("percent_time_completed")
                Glide.with(holder.itemView)
                    .load(item.getString("img_url"))
                    .into(
                        holder.mThumbnail
                    )
                // Maps the reward status to a text colour. Statuses not listed here, which
                // includes every non-bid status except the four named, get the blue fallback.
                val color = when(item.getString("status")) {
                    "IN_DISPUTE" -> "#F7CF62"
                    "IN_BID" -> "#FFAC4E"
                    "IN_BID_OPEN" -> "#F7CF62"
                    "IN_EVAL" -> "#FF6969"
                    "IN_REJECT" -> "#FF6969"
                    "IN_PERFORM" -> "#38D989"
                    else -> "#4EBDFF"
                }
                holder.mStatus.setTextColor(Color.parseColor(color))
            } else if (holder is DoingEventViewHolder) {
                val item = dataList[position]
                holder.mTitle.text = item.getString("event_name")
                holder.mStatus.text = item.getString("status_text")
                Glide.with(holder.itemView)
                    .load(item.getString("img_url"))
                    .into(
                        holder.mThumbnail
                    )
                // Recycled holders keep the timeline styling from the row they showed before, so
                // all four steps are put back to the plain look before the current status enlarges
                // one step.
                resetHolder(holder)
                // A status that matches no branch leaves the timeline in its reset state with the
                // progress bar at 0.
                when(item.getString("status")) {
                    "IN_RECRUIT" -> {
                        // The recruiting stage enlarges step 2 to 18 dp, colours steps 1 and 2,
                        // and greys the labels of the later steps; the bar is set to 33.
                        holder.mStatus.setTextColor(Color.parseColor("#4EBDFF"))
                        holder.mProgressBar.progress = 33
                        val layoutParams = holder.mTimeline2.layoutParams
                        layoutParams.width = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            18f,
                            context!!.resources.displayMetrics
                        ).toInt()
                        layoutParams.height = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            18f,
                            context!!.resources.displayMetrics
                        ).toInt()
                        holder.mTimeline2.layoutParams = layoutParams
                        holder.mTimeline1.setBackgroundResource(R.drawable.active_radius10_yellow_to_pink_style)
                        holder.mTimeline2.setBackgroundResource(R.drawable.active_radius10_yellow_to_pink_style)
                        holder.mTimelineText2.textSize = 13f
                        holder.mTimelineText2.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                        holder.mTimelineText3.setTextColor(Color.parseColor("#bcbcbc"))
                        holder.mTimelineText4.setTextColor(Color.parseColor("#bcbcbc"))
                    }
                    "IN_REVIEW" -> {
                        // The review stage is the first step: the bar stays at 0 and only step 1
                        // is enlarged and coloured.
                        holder.mStatus.setTextColor(Color.parseColor("#FFAC4E"))
                        holder.mProgressBar.progress = 0
                        val layoutParams = holder.mTimeline1.layoutParams
                        layoutParams.width = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            18f,
                            context!!.resources.displayMetrics
                        ).toInt()
                        layoutParams.height = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            18f,
                            context!!.resources.displayMetrics
                        ).toInt()
                        holder.mTimeline1.layoutParams = layoutParams
                        holder.mTimeline1.setBackgroundResource(R.drawable.active_radius10_yellow_to_pink_style)
                        holder.mTimelineText1.textSize = 13f
                        holder.mTimelineText1.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                        holder.mTimelineText2.setTextColor(Color.parseColor("#bcbcbc"))
                        holder.mTimelineText3.setTextColor(Color.parseColor("#bcbcbc"))
                        holder.mTimelineText4.setTextColor(Color.parseColor("#bcbcbc"))
                    }
                    "IN_SIGN_IN", "IN_PERFORM" -> {
                        // Both statuses share the step-3 layout at 66, and only the status text
                        // colour differs between them.
                        if (item.getString("status") == "IN_PERFORM") {
                            holder.mStatus.setTextColor(Color.parseColor("#38D989"))
                        } else if (item.getString("status") == "IN_SIGN_IN") {
                            holder.mStatus.setTextColor(Color.parseColor("#F7CF62"))
                        }
                        holder.mProgressBar.progress = 66
                        val layoutParams = holder.mTimeline3.layoutParams
                        layoutParams.width = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            18f,
                            context!!.resources.displayMetrics
                        ).toInt()
                        layoutParams.height = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            18f,
                            context!!.resources.displayMetrics
                        ).toInt()
                        holder.mTimeline3.layoutParams = layoutParams
                        holder.mTimeline1.setBackgroundResource(R.drawable.active_radius10_yellow_to_pink_style)
                        holder.mTimeline2.setBackgroundResource(R.drawable.active_radius10_yellow_to_pink_style)
                        holder.mTimeline3.setBackgroundResource(R.drawable.active_radius10_yellow_to_pink_style)
                        holder.mTimelineText3.textSize = 13f
                        holder.mTimelineText3.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                        holder.mTimelineText4.setTextColor(Color.parseColor("#bcbcbc"))
                    }
                    "TO_REVIEW" -> {
                        // The last stage colours all four steps and fills the bar to 100. No label
                        // is greyed, since there is no later step.
                        holder.mStatus.setTextColor(Color.parseColor("#F7CF62"))
                        holder.mProgressBar.progress = 100
                        val layoutParams = holder.mTimeline4.layoutParams
                        layoutParams.width = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            18f,
                            context!!.resources.displayMetrics
                        ).toInt()
                        layoutParams.height = TypedValue.applyDimension(
                            TypedValue.COMPLEX_UNIT_DIP,
                            18f,
                            context!!.resources.displayMetrics
                        ).toInt()
                        holder.mTimeline4.layoutParams = layoutParams
                        holder.mTimeline1.setBackgroundResource(R.drawable.active_radius10_yellow_to_pink_style)
                        holder.mTimeline2.setBackgroundResource(R.drawable.active_radius10_yellow_to_pink_style)
                        holder.mTimeline3.setBackgroundResource(R.drawable.active_radius10_yellow_to_pink_style)
                        holder.mTimeline4.setBackgroundResource(R.drawable.active_radius10_yellow_to_pink_style)
                        holder.mTimelineText4.textSize = 13f
                        holder.mTimelineText4.typeface = Typeface.defaultFromStyle(Typeface.BOLD)
                    }
                }
            }
        }

        /**
         * Checks the marker keys first, then `status` for bidding rewards, then `reward_id` for
         * other rewards, then `event_name` for events. Order matters: a row with status IN_BID
         * counts as in-bid whatever its other keys are.
         */
        override fun getItemViewType(position: Int): Int {
            val item = dataList[position]
            if (item.has("rv_type") && item.getString("rv_type") == "header") {
                return TYPE_HEADER
            } else if (item.has("rv_type") && item.getString("rv_type") == "title") {
                return TYPE_TITLE
            } else if (item.has("rv_type") && item.getString("rv_type") == "empty_reward") {
                return TYPE_REWARD_EMPTY
            } else if (item.has("rv_type") && item.getString("rv_type") == "empty_event") {
                return TYPE_EVENT_EMPTY
            } else if (item.getString("status") == "IN_BID" || item.getString("status") == "IN_BID_OPEN") {
                return TYPE_REWARD_IN_BID
            } else if (item.has("reward_id") && item.getString("status") != "IN_BID" && item.getString(
                    "status"
                ) != "IN_BID_OPEN"
            ) {
                // Any reward row with a status other than IN_BID or IN_BID_OPEN lands here,
                // including statuses the colour map does not list.
                return TYPE_REWARD_DOING
            } else if (item.has("event_name")) {
                return TYPE_EVENT_DOING
            }
            // Returned when no rule matches, and `onCreateViewHolder` then falls back to the
            // header layout.
            return -1
        }

        override fun getItemCount(): Int {
            return dataList.size
        }

        /**
         * Looks up its views once when created, so binding only sets values. The same pattern is
         * used by each holder below.
         */
        class InBidRewardViewHolder(itemView: View) : ViewHolder(itemView) {
            val mTitle: TextView
            val mStatus: TextView
            val mThumbnail: ImageView
            val mEnroll: TextView
            val mOpen: TextView

            init {
                mTitle = itemView.findViewById(R.id.tv_title)
                mStatus = itemView.findViewById(R.id.tv_status)
                mThumbnail = itemView.findViewById(R.id.iv_thumbnail)
                mEnroll = itemView.findViewById(R.id.tv_enroll)
                mOpen = itemView.findViewById(R.id.tv_open)
            }
        }

        /**
         * Holds two percent labels and two progress bars, one pair for people completed and one
         * for time completed.
         */
        class DoingRewardViewHolder(itemView: View) : ViewHolder(itemView) {
            val mTitle: TextView
            val mStatus: TextView
            val mThumbnail: ImageView
            val mPersonPercent: TextView
            val mTimePercent: TextView
            val mPersonProgressBar: ProgressBar
            val mTimeProgressBar: ProgressBar

            init {
                mTitle = itemView.findViewById(R.id.tv_title)
                mStatus = itemView.findViewById(R.id.tv_status)
                mThumbnail = itemView.findViewById(R.id.iv_thumbnail)
                mPersonPercent = itemView.findViewById(R.id.tv_person_percent)
                mTimePercent = itemView.findViewById(R.id.tv_time_percent)
                mPersonProgressBar = itemView.findViewById(R.id.pb_person)
                mTimeProgressBar = itemView.findViewById(R.id.pb_time)
            }
        }

        /**
         * Four timeline dots and four labels, indexed 1 to 4 in the order of the event stages.
         */
        class DoingEventViewHolder(itemView: View) : ViewHolder(itemView) {
            val mTitle: TextView
            val mStatus: TextView
            val mThumbnail: ImageView
            val mProgressBar: ProgressBar
            val mTimeline1: View
            val mTimeline2: View
            val mTimeline3: View
            val mTimeline4: View
            val mTimelineText1: TextView
            val mTimelineText2: TextView
            val mTimelineText3: TextView
            val mTimelineText4: TextView

            init {
                mTitle = itemView.findViewById(R.id.tv_title)
                mStatus = itemView.findViewById(R.id.tv_status)
                mThumbnail = itemView.findViewById(R.id.iv_thumbnail)
                mProgressBar = itemView.findViewById(R.id.pb_event)
                mTimeline1 = itemView.findViewById(R.id.timeline1)
                mTimeline2 = itemView.findViewById(R.id.timeline2)
                mTimeline3 = itemView.findViewById(R.id.timeline3)
                mTimeline4 = itemView.findViewById(R.id.timeline4)
                mTimelineText1 = itemView.findViewById(R.id.tv_timeline_text1)
                mTimelineText2 = itemView.findViewById(R.id.tv_timeline_text2)
                mTimelineText3 = itemView.findViewById(R.id.tv_timeline_text3)
                mTimelineText4 = itemView.findViewById(R.id.tv_timeline_text4)
            }
        }

        /**
         * Puts every dot back to 13 dp with the grey drawable, and every label to black, 12 sp and
         * normal weight. The status branches in `onBindViewHolder` depend on starting from this
         * state.
         */
        private fun resetHolder(holder: ViewHolder) {
            // The cast throws for any other holder type, so only the event branch may call this.
            holder as DoingEventViewHolder
            holder.mProgressBar.progress = 0
            var layoutParams = holder.mTimeline1.layoutParams
            val layoutParams2 = holder.mTimeline2.layoutParams
            val layoutParams3 = holder.mTimeline3.layoutParams
            val layoutParams4 = holder.mTimeline4.layoutParams
            layoutParams.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                13f,
                context!!.resources.displayMetrics
            ).toInt()
            layoutParams.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                13f,
                context!!.resources.displayMetrics
            ).toInt()
            layoutParams2.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                13f,
                context!!.resources.displayMetrics
            ).toInt()
            layoutParams2.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                13f,
                context!!.resources.displayMetrics
            ).toInt()
            layoutParams3.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                13f,
                context!!.resources.displayMetrics
            ).toInt()
            layoutParams3.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                13f,
                context!!.resources.displayMetrics
            ).toInt()
            layoutParams4.width = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                13f,
                context!!.resources.displayMetrics
            ).toInt()
            layoutParams4.height = TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP,
                13f,
                context!!.resources.displayMetrics
            ).toInt()
            holder.mTimeline1.layoutParams = layoutParams
            holder.mTimeline2.layoutParams = layoutParams2
            holder.mTimeline3.layoutParams = layoutParams3
            holder.mTimeline4.layoutParams = layoutParams4
            // The backgrounds are reset as well as the sizes, because the status branches colour
            // up to four dots.
            holder.mTimeline1.setBackgroundResource(R.drawable.active_radius10_d9_style)
            holder.mTimeline2.setBackgroundResource(R.drawable.active_radius10_d9_style)
            holder.mTimeline3.setBackgroundResource(R.drawable.active_radius10_d9_style)
            holder.mTimeline4.setBackgroundResource(R.drawable.active_radius10_d9_style)
            holder.mTimelineText1.setTextColor(Color.parseColor("#000000"))
            holder.mTimelineText1.textSize = 12f
            holder.mTimelineText1.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            holder.mTimelineText2.setTextColor(Color.parseColor("#000000"))
            holder.mTimelineText2.textSize = 12f
            holder.mTimelineText2.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            holder.mTimelineText3.setTextColor(Color.parseColor("#000000"))
            holder.mTimelineText3.textSize = 12f
            holder.mTimelineText3.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
            holder.mTimelineText4.setTextColor(Color.parseColor("#000000"))
            holder.mTimelineText4.textSize = 12f
            holder.mTimelineText4.typeface = Typeface.defaultFromStyle(Typeface.NORMAL)
        }

        /**
         * `mTitle` is the header's clickable title area, which switches tabs, and `mReward` shows
         * the reward count text.
         */
        class HeaderViewHolder(itemView: View) : ViewHolder(itemView) {
            val mTitle: LinearLayout
            val mReward: TextView

            init {
                mTitle = itemView.findViewById(R.id.ll_title)
                mReward = itemView.findViewById(R.id.tv_reward)
            }
        }

        class HomeTitleViewHolder(itemView: View) : ViewHolder(itemView) {
            val mEvent: TextView

            init {
                mEvent = itemView.findViewById(R.id.tv_event)
            }
        }

        /**
         * The empty-state holders bind nothing. Their taps reach the fragment only through the row
         * click listener.
         */
        class EmptyRewardViewHolder(itemView: View) :
            ViewHolder(itemView)

        class EmptyEventViewHolder(itemView: View) :
            ViewHolder(itemView)
    }

    /**
     * Receives every event posted to the default bus, but only `EventRefreshHome` acts: it reloads
     * rewards, which chains to events and a list rebuild, while the banner is left as it is.
     */
    @Subscribe
    fun onEventReceive(event: Any) {
        if (event is EventRefreshHome) {
            getHomeRewardList()
        }
    }

    /**
     * Unregisters from the bus as the fragment is destroyed, so it stops receiving refresh events.
     */
    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }
}
