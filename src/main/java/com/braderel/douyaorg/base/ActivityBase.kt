/*
 * Supplies an abstract activity base that sets up each subclass screen in onCreate: it loads the
 * cached current user, checks location and phone-state permissions, installs a custom action bar
 * titled with the activity label, locks portrait orientation and prepares a region picker.
 * Permission results flow from the platform callback into EasyPermissions, then to
 * onPermissionsGranted or onPermissionsDenied, and after a visit to the app settings screen back
 * through onActivityResult; the granted and settings paths end in onPermissionsSettingFinish. A
 * loading overlay is shared by loadStart and loadEnd through a counter, so overlapping loads keep
 * it visible until the last one ends or times out. Region picks reach subclasses through
 * onDistrictPicked, and hasMemberPermission reads the currentUser JSON that reloadCurrentUser
 * fills.
 */
package com.braderel.douyaorg.base

import android.Manifest
import android.content.Context
import android.content.pm.ActivityInfo
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.text.Html
import android.text.Spanned
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.InputMethodManager
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import android.content.Intent

import androidx.appcompat.app.ActionBar
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat

import cn.jiguang.analytics.android.api.JAnalyticsInterface

import com.lljjcoder.Interface.OnCityItemClickListener
import com.lljjcoder.bean.CityBean
import com.lljjcoder.bean.DistrictBean
import com.lljjcoder.bean.ProvinceBean
import com.lljjcoder.citywheel.CityConfig
import com.lljjcoder.style.citylist.utils.CityListLoader
import com.lljjcoder.style.citypickerview.CityPickerView
import com.braderel.douyaorg.R
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.utils.DistrictUtil
import com.braderel.douyaorg.utils.EventMessage.EventStartLocate
import com.braderel.douyaorg.utils.ImageLoader
import com.braderel.douyaorg.utils.net.ApiCallback
import com.braderel.douyaorg.utils.net.YfApi
import com.braderel.douyaorg.v2.base.interfaces.Callback
import com.braderel.douyaorg.v2.helpers.AppActionHelper
import com.braderel.douyaorg.views.ActivityLogin

import org.greenrobot.eventbus.EventBus
import org.jetbrains.anko.AnkoLogger
import org.jetbrains.anko.error
import org.jetbrains.anko.intentFor
import org.json.JSONObject

import pub.devrel.easypermissions.AfterPermissionGranted
import pub.devrel.easypermissions.AppSettingsDialog
import pub.devrel.easypermissions.EasyPermissions

private const val REQUEST_CODE_PERMISSIONS = 999

/**
 * Activity 基类
 */
@Suppress("MemberVisibilityCanBePrivate")
abstract class ActivityBase : AppCompatActivity(),
        AnkoLogger,
        EasyPermissions.PermissionCallbacks {
    companion object {
        /**
         * On API 24 and above the legacy mode flag gives the same legacy parsing as the deprecated
         * single-argument overload used on older versions.
         */
        fun fromHtml(html: String): Spanned =
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY)
                else @Suppress("DEPRECATION") Html.fromHtml(html)
    }

    val actionHelper: AppActionHelper = AppActionHelper()

    /**
     * Request code of the last denial that sent the user to the app settings screen;
     * onActivityResult reports back under this code.
     */
    private var latestPermissionSettingRequestCode = 0
    /**
     * Permissions from the latest denial, kept until the user returns from app settings so each
     * can be checked again.
     */
    private val deniedPermissions = ArrayList<String>()

    /**
     * 申请权限
     */
    private val perms = arrayOf(Manifest.permission.READ_PHONE_STATE,
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION)

    /**
     * 延迟初始化 YfApi
     */
    val api: YfApi? by lazy {
        (application as App).api
    }

    /**
     * 当前用户
     */
    var currentUser: JSONObject? = null

    protected val districtUtil by lazy {
        DistrictUtil(this)
    }

    /**
     * Created on first use, which is the init call in onCreate; pickDistrict reuses this one
     * instance with a new config each time.
     */
    private val cityPicker by lazy {
        CityPickerView()
    }

    /**
     * 引入 Volley
     */
    protected val requestQueue by lazy { (application as App).requestQueue }

    /**
     * [JSONObject] 格式的系统配置
     */
    protected val systemConfig by lazy {
        // Read once on first access; later reads return the same object that lazy cached.
        CustomConfig.instance.systemConfig
    }

    /**
     * Activity TAG
     */
    override val loggerTag: String
        get() = super.loggerTag

    /**
     * 重新加载当前用户并触发回调函数
     */
    fun reloadCurrentUser(forceReload: Boolean = false, callback: Callback? = null) {
        // With forceReload the user is fetched from the API behind the loading overlay; on error
        // the overlay is released, but callback is not called and currentUser keeps its old value.
        if (forceReload) {
            loadStart()
            api?.readCurrentUser(true, object : ApiCallback<JSONObject>() {
                override fun onSuccess(resp: JSONObject) {
                    currentUser = resp
                    callback?.call()
                    loadEnd()
                }

                override fun onError(resp: JSONObject) {
                    loadEnd()
                }
            })
        } else {
            // Without forceReload the user is taken from CustomConfig and callback runs at once,
            // before this method returns.
            currentUser = CustomConfig.instance.currentUser
            callback?.call()
        }
    }

    /**
     * 创建 Activity
     * - 初始化当前用户
     * - 初始化 Permissions
     * - 添加 ActionBarView
     */
    override fun onCreate(savedInstanceState: Bundle?) {
        // The user is read before any other setup, so the rest of onCreate and subclass code that
        // runs after super.onCreate can already see currentUser.
        super.onCreate(savedInstanceState)

        // 读取用户状态
        reloadCurrentUser()

        // 请求必要的权限
        initPermissions()

        // 设置自定义ActionBar
        supportActionBar?.elevation = 0F
        // Custom view display replaces the built-in title; the home-as-up flag shows the back
        // arrow that onOptionsItemSelected handles.
        supportActionBar?.setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM or ActionBar.DISPLAY_HOME_AS_UP)
        supportActionBar?.setCustomView(R.layout.layout_action_bar)
        // The title defaults to the label the package manager reports for this activity;
        // setActionBarTitle can replace it later.
        findViewById<TextView>(R.id.action_bar_title)?.run {
            text = packageManager.getActivityInfo(componentName, 0).loadLabel(packageManager)
        }

        // 所有 activity 默认竖屏显示
        requestedOrientation = ActivityInfo.SCREEN_ORIENTATION_PORTRAIT

        //province citylist com.lljjcoder.style.citylist.utils.CityListLoader
        CityListLoader.getInstance().loadProData(this)
        // The picker is initialized here so that pickDistrict can configure and show it later.
        cityPicker.init(this)
        cityPicker.setOnCityItemClickListener(object : OnCityItemClickListener() {
            override fun onSelected(province: ProvinceBean?, city: CityBean?, district: DistrictBean?) {
                // The district id, not its name, is passed first; any bean may be null, so every
                // argument is nullable.
                this@ActivityBase.onDistrictPicked(district?.id, province?.name, city?.name, district?.name)
            }
        })

        // The same canonical class name is passed to onPageEnd in onDestroy, which pairs the two
        // calls for this page.
        JAnalyticsInterface.onPageStart(this, javaClass.canonicalName)

    }

    override fun onDestroy() {
        super.onDestroy()
        JAnalyticsInterface.onPageEnd(this, javaClass.canonicalName)
    }

    /**
     * ActionBar actions listener
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        return when (item.itemId) {
            android.R.id.home -> {
                finish()
                true
            }
            else -> super.onOptionsItemSelected(item)
        }
    }

    /**
     * 必要权限注册/回调
     */
    @AfterPermissionGranted(REQUEST_CODE_PERMISSIONS)
    private fun initPermissions() {
        // When REQUEST_CODE_PERMISSIONS is granted, EasyPermissions calls this method again through
        // the annotation above, so the locate event is posted then too.
        if (EasyPermissions.hasPermissions(this, *perms)) {
            // Locating starts only when all three permissions are already held; otherwise the
            // request below decides.
            EventBus.getDefault().post(EventStartLocate())
        }
        else {
            val msg = getString(R.string.msg_app_running_need_permission)
            // The user's answer comes back through onRequestPermissionsResult with
            // REQUEST_CODE_PERMISSIONS.
            EasyPermissions.requestPermissions(this, msg, REQUEST_CODE_PERMISSIONS, *perms)
        }
    }

    /**
     * 内存根目录
     */
    protected fun getInternalStoragePath(): String {
        // Requires the application object to be App, since the cast throws otherwise; api and
        // requestQueue rely on the same cast.
        return (application as App).getInternalStoragePath()
    }

    /**
     * 外部存储根目录
     */
    protected fun getExternalStoragePath(dirName: String? = null): String {
        return (application as App).getExternalStoragePath(dirName)
    }

    /**
     * 修改 ActionBar 标题
     */
    protected fun setActionBarTitle(str: String) {
        supportActionBar?.title = str
        // Both the built-in title and the custom title view are set, so the text shows whichever
        // display mode is active.
        findViewById<TextView>(R.id.action_bar_title)?.run {
            text = str
        }
    }

    /**
     * 自定义 ActionBar
     */
    protected fun setActionBarCustomView(v: View) {
        supportActionBar?.setDisplayShowCustomEnabled(true)
        supportActionBar?.setCustomView(v)

        // setCustomView has already attached v to the toolbar, so its parent is read after that
        // call; the cast requires the action bar to be backed by a Toolbar. A zero inset places
        // the view right after the navigation icon.
        val parent = v.parent as Toolbar
        parent.setContentInsetStartWithNavigation(0)
    }

    /**
     * 禁用 ActionBar 标题
     */
    protected fun disableActionBarTitle() {
        supportActionBar?.setDisplayShowTitleEnabled(false)
    }

    /**
     * 检查是否已经具备权限
     */
    protected fun hasPermissions(vararg permissions: String): Boolean {
        return EasyPermissions.hasPermissions(this, *permissions)
    }

    /**
     * 请求权限
     */
    protected fun requestPermissions(msg: String, requestCode: Int, vararg perms: String) {
        EasyPermissions.requestPermissions(this, msg, requestCode, *perms)
    }

    /**
     * 申请权限回调，调用 {@link EasyPermissions#onRequestPermissionsResult()}
     */
    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Forwarding here makes EasyPermissions call onPermissionsGranted, onPermissionsDenied and
        // any matching @AfterPermissionGranted method of this activity.
        EasyPermissions.onRequestPermissionsResult(requestCode, permissions, grantResults, this)
    }

    /**
     * 权限申请成功直接回调，置空拒绝权限列表
     */
    override fun onPermissionsGranted(requestCode: Int, perms: MutableList<String>) {
        // An empty list means onPermissionsSettingFinish shows no denial toast.
        onPermissionsSettingFinish(requestCode, arrayListOf())
    }

    /**
     * 权限申请失败
     */
    override fun onPermissionsDenied(requestCode: Int, perms: MutableList<String>) {
        // Only the latest denial is kept, replacing any earlier list.
        deniedPermissions.clear()
        deniedPermissions.addAll(perms)

        // Only permanent denials open the settings dialog; for other denials nothing further
        // happens and onPermissionsSettingFinish is not called.
        if (EasyPermissions.somePermissionPermanentlyDenied(this, perms)) {
            latestPermissionSettingRequestCode = requestCode
            AppSettingsDialog.Builder(this).build().show()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // 从设置页面跳转回来
        // The dialog built in onPermissionsDenied sets no request code of its own, so its result
        // returns with this fixed value; the two must match or settings returns go unhandled.
        if (requestCode == AppSettingsDialog.DEFAULT_SETTINGS_REQ_CODE) {

            // 比较 denied permission 和 system permission
            val current = arrayListOf<String>()
            // Example: if READ_PHONE_STATE and ACCESS_FINE_LOCATION were denied and the user
            // enabled only the location one in settings, current holds READ_PHONE_STATE alone.
            for (perm in this.deniedPermissions) {
                if (!EasyPermissions.hasPermissions(this, perm)) {
                    current.add(perm)
                }
            }
            // Cleared so that a later settings return with no new denial reports no stale
            // permissions.
            this.deniedPermissions.clear()

            // 回调
            onPermissionsSettingFinish(latestPermissionSettingRequestCode, current)
        }
    }

    /**
     * 权限申请设置完成之后回调（跟是否修改过权限应该没什么关系）
     */
    protected open fun onPermissionsSettingFinish(requestCode: Int, deniedPermissions: List<String>) {
        // Subclasses that override this can act on requestCode; the base version only shows a
        // toast when any permission is still denied.
        if (deniedPermissions.isNotEmpty()) {
            val msg = getString(R.string.msg_denied_permission)
            Toast.makeText(this, msg, Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 隐藏软键盘
     * 可以根据参数进行不同的操作：
     * - view: IBinder
     * - view: View
     * - 不需要 view，默认获取当前 CurrentFocus
     */
    protected fun hideInputMethod(viewOrBinder: Any? = null) {
        // The window token is taken directly from an IBinder, from a View, or else from the
        // focused view; with no focused view it is null.
        val binder = when (viewOrBinder) {
            is IBinder -> viewOrBinder
            is View -> viewOrBinder.windowToken
            else -> currentFocus?.windowToken
        }
        try {
            (getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager)
                    .hideSoftInputFromWindow(binder, InputMethodManager.HIDE_NOT_ALWAYS)
        } catch (e: Exception) {
            // Any failure is only logged through AnkoLogger and not rethrown.
            error(e)
        }
    }

    /**
     * A call with no arguments resolves to this overload, which passes null so that the focused
     * view's token is used.
     */
    protected fun hideInputMethod() = hideInputMethod(null)

    /**
     * 加载图片
     * [uriOrResourceID] 图片链接或者 Resource ID
     * [holderRid] resId of placeHolder image
     * [errRid] resId of error image
     */
    fun loadImg(uriOrResourceID: Any, iv: ImageView, holderRid: Int = 0, errRid: Int = 0, callback: ImageLoader.Callback? = null) {
        // A value of 0 for holderRid or errRid is passed through unchanged to ImageLoader.
        ImageLoader.load(uriOrResourceID, iv, holderRid, errRid, callback)
    }

    /**
     * 取颜色
     */
    fun color(resId: Int): Int {
        return ContextCompat.getColor(this, resId)
    }

    /**
     * 选择区域
     */
    fun pickDistrict(district: String) {
        // The mask drops the alpha byte of the resolved ARGB color, so a color of 0xFF1E88E5
        // becomes "#1E88E5" for the picker's string-based text color.
        val textColor = String.format("#%06X", 0xFFFFFF and ContextCompat.getColor(this, R.color.main_blue))
        var config = CityConfig.Builder()
                .titleTextSize(16)
                .titleTextColor("#000000")
                .confirTextColor(textColor)
                .confirmTextSize(14)
                .cancelTextSize(14)
                .cancelTextColor("#777777")
        // Each part is preset only when DistrictUtil resolves a name for the given district;
        // unresolved parts keep the picker's defaults.
        districtUtil.getProvinceName(district)?.run { config = config.province(this) }
        districtUtil.getCityName(district)?.run { config = config.city(this) }
        districtUtil.getDistrictName(district)?.run { config = config.district(this) }
        // The config is set before showing because the single picker instance keeps whatever
        // config it was last given.
        cityPicker.setConfig(config.build())
        cityPicker.showCityPicker()
    }

    /**
     * Called from the picker listener set in onCreate with the chosen district id and names; the
     * base version does nothing.
     */
    open fun onDistrictPicked(district: String?, provinceName: String?, cityName: String?, districtName: String?) {
        // 留给子类实现
    }

    /**
     * 检查登录状态/转入登录流程
     */
    fun requireLogin() {
        // Checks the cached user in CustomConfig rather than the currentUser field, and starts the
        // login screen without finishing this one.
        if (CustomConfig.instance.currentUser == null) {
            startActivity(intentFor<ActivityLogin>())
        }
    }

    /**
     * 正在加载
     */
    fun loadStart(timeout: Long = 30000) {
        // The counter only changes when the layout contains the loading view; the load index below
        // is taken either way.
        findViewById<ViewGroup>(R.id.layout_loading)?.run {
            loadingCount ++
            visibility = if (loadingCount > 0) View.VISIBLE else View.GONE
        }
        // Loads are taken to end in the order they started, so this load has ended once more
        // loads than were started before it have ended.
        val load = loadsStarted++
        if (timeout > 0) {
            // The check runs on the looper of the calling thread. If this load has not ended when
            // it fires, its count is released. A timeout of zero or less turns this off.
            Handler().postDelayed({
                // Example: loads 0, 1 and 2 start, then two end, so loadsEnded is 2. The timer for
                // load 1 sees 2 <= 1 as false and does nothing; the timer for load 2 sees 2 <= 2
                // and releases one count.
                if (loadingCount > 0 && loadsEnded <= load) {
                    Toast.makeText(this, "后台接口调用超时", Toast.LENGTH_SHORT).show()
                    loadEnd()
                }
            }, timeout)
        }
    }

    /**
     * 加载完成
     */
    private var loadingCount = 0
    /**
     * Index handed to the next load by loadStart; it is never reset.
     */
    private var loadsStarted = 0
    /**
     * Number of loadEnd calls that released a count, compared with each load's index by the
     * timeout check.
     */
    private var loadsEnded = 0
    fun loadEnd() {
        findViewById<ViewGroup>(R.id.layout_loading)?.run {
            // A call with nothing pending neither counts as an end nor drives the counter below
            // zero, so extra loadEnd calls have no effect.
            if (loadingCount > 0) loadsEnded++
            loadingCount = maxOf(loadingCount - 1, 0)
            visibility = if (loadingCount <= 0) View.GONE else View.VISIBLE
        }
    }

    /**
     * 检查指定权限
     */
    protected fun hasMemberPermission(perm: String): Boolean {
        // With no current user, every permission check returns false.
        currentUser?.run {
            val permissions = mutableSetOf<String>()
            getJSONArray("permissions")?.run {
                for (i in 0 until length()) {
                    permissions.add(getString(i))
                }
            }
            // The admin flag grants any permission; otherwise perm must match an entry in the
            // user's permissions array exactly.
            return getBoolean("is_admin") || permissions.contains(perm)
        }
        return false
    }
}
