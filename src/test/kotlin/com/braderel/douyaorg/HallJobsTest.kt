/*
 * Checks the reward hall tab of ActivityMain against the rewards held in StandIn.server: how rows
 * are shown, each drop-down filter, choosing a region from a location fix, paging, search, and the
 * per-status lists of ActivityMyRewardList. Hall wraps one ActivityMain and reaches its
 * FragmentHome2 view, the rewards RecyclerView and the DropDownMenu. hall() builds the activity,
 * switches to the hall tab and waits for the first five rows before any test reads them. A filter
 * step always runs in the same order: open a panel from the menu's header strip, pick in its
 * ListView, then confirm with the btn_submit above that list. Because each confirmation reloads
 * the list, titles are compared only after awaitReplies.
 */
package com.braderel.douyaorg

import android.view.View
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.amap.api.location.AMapLocation
import com.braderel.douyaorg.componentview.DropDownMenu
import com.braderel.douyaorg.utils.EventMessage.EventRefreshRewardList
import com.braderel.douyaorg.views.ActivityMain
import com.braderel.douyaorg.views.ActivityMyRewardList
import com.braderel.douyaorg.views.ActivityRewardSearch
import com.braderel.douyaorg.views.ActivityWebViewReward
import com.braderel.douyaorg.views.FragmentHome2
import com.roughike.bottombar.BottomBar
import com.scwang.smartrefresh.layout.SmartRefreshLayout
import org.greenrobot.eventbus.EventBus
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Test
import org.robolectric.Robolectric

class HallJobsTest : AppTest() {
    private val server = StandIn.server

    /**
     * root and rv are getters, so each access re-reads fragment.requireView() instead of holding
     * on to a view found earlier.
     */
    private class Hall(val main: ActivityMain) {
        /**
         * first fails with NoSuchElementException when no FragmentHome2 is among the fragments,
         * which is why callers select tab_home2 before building Hall.
         */
        val fragment = main.supportFragmentManager.fragments.first { it is FragmentHome2 } as FragmentHome2
        val root: View get() = fragment.requireView()
        val rv: RecyclerView get() = root.findViewById(R.id.rv_data)
        fun titles() = Ui.texts(rv, R.id.item_title)

        /**
         * Picks by position: performItemClick is given the cell at that index, so filter(1,
         * R.id.ll_type, 2) clicks row 2 of the type list in panel 1.
         */
        fun filter(tab: Int, list: Int, index: Int) = filter(tab, list) { lv -> lv.performItemClick(Ui.cell(lv, index), index, index.toLong()) }

        /** Opens filter panel [tab], picks in its list [list] and confirms. */
        fun filter(tab: Int, list: Int, pick: (ListView) -> Unit) {
            val menu = root.findViewById<DropDownMenu>(R.id.dropDownMenu)
            // Child 0 of the DropDownMenu is taken as the header strip; clicking its child number
            // [tab] opens panel [tab].
            val strip = menu.getChildAt(0) as android.view.ViewGroup
            strip.getChildAt(tab).performClick()
            val lv = root.findViewById<ListView>(list)
            pick(lv)
            // Walks up the ancestors from the list's parent until one contains btn_submit, so the
            // confirm button of the same panel is found even where the nesting differs between
            // panels.
            Ui.click(generateSequence(lv.parent as View) { it.parent as? View }.first { it.findViewById<View>(R.id.btn_submit) != null }
                .findViewById<Button>(R.id.btn_submit))
        }
    }

    private fun hall(): Hall {
        val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
        main.findViewById<BottomBar>(R.id.navigation).selectTabWithId(R.id.tab_home2)
        val hall = Hall(main)
        // Waits for exactly five rows. If StandIn.waitFor gives up with IllegalStateException, the
        // AssertionError carries the list and type-option hit counts, the row count and the last
        // toast, so a request that was never sent can be told apart from a load that never
        // finished.
        try { StandIn.waitFor { hall.root.findViewById<RecyclerView>(R.id.rv_data)?.adapter?.itemCount == 5 } } catch (e: IllegalStateException) {
            throw AssertionError("hits ${server.hits("reward/getList")} ${server.hits("Option/getOptionRewardType")} rv=${hall.root.findViewById<RecyclerView>(R.id.rv_data)?.adapter?.itemCount} toast=${Ui.toast()}")
        }
        return hall
    }

    private fun waitForTitles(hall: Hall, vararg titles: String) {
        // Replies are awaited first; titles read straight after a confirm could still show the
        // previous result.
        awaitReplies()
        assertEquals(titles.toList(), hall.titles())
    }

    @Test
    fun theHallListsRewardsWithTheirDisplayRulesAndOpensThem() {
        val hall = hall()
        // This is the order of the first page before any sort is chosen.
        assertEquals(listOf("垃圾分类宣传", "助老义诊", "乡村儿童阅读角", "河道清洁行动", "社区长者陪伴计划"), hall.titles())
        // Row 0 shows "其他" as its type label. Row 2 shows "已截止" in place of a duration, and its
        // province and district joined by a space.
        assertEquals("其他", Ui.row(hall.rv, 0).findViewById<TextView>(R.id.item_reward_type).text)
        val closed = Ui.row(hall.rv, 2)
        assertEquals("已截止", closed.findViewById<TextView>(R.id.item_duration).text)
        assertEquals("柳州市 鱼峰区", closed.findViewById<TextView>(R.id.item_address).text)
        Ui.row(hall.rv, 3).performClick()
        val page = Ui.next(hall.main)!!
        assertEquals(ActivityWebViewReward::class.java.name, page.component!!.className)
        // Row 3 is "河道清洁行动", so the reward page receives "102" as its reward_id extra.
        assertEquals("102", page.getStringExtra("reward_id"))
    }

    @Test
    fun eachFilterReloadsTheFirstPageWithItsValue() {
        val hall = hall()
        // Panel 1 is the type filter; index 2 leaves only one reward.
        hall.filter(1, R.id.ll_type, 2)
        waitForTitles(hall, "河道清洁行动")
        // Index 0 resets the type filter, so the amount check that follows is judged on amount
        // alone.
        hall.filter(1, R.id.ll_type, 0)
        hall.filter(2, R.id.ll_amount, 3)
        waitForTitles(hall, "河道清洁行动")
        hall.filter(2, R.id.ll_amount, 1)
        waitForTitles(hall, "垃圾分类宣传", "乡村儿童阅读角")
        hall.filter(2, R.id.ll_amount, 0)
        // Panel 0 is the sort. With amount and type both reset, index 2 gives this five-title
        // order.
        hall.filter(0, R.id.ll_sort, 2)
        waitForTitles(hall, "河道清洁行动", "助老义诊", "垃圾分类宣传", "社区长者陪伴计划", "乡村儿童阅读角")
        // Amount index 1 alone gave "垃圾分类宣传" and "乡村儿童阅读角", and type index 2 alone gave "河道清洁行动".
        // Together no reward meets both, so the list empties and ll_noData shows.
        hall.filter(2, R.id.ll_amount, 1)
        hall.filter(1, R.id.ll_type, 2)
        awaitReplies()
        assertEquals(View.VISIBLE, hall.root.findViewById<View>(R.id.ll_noData).visibility)
        assertEquals(0, hall.rv.adapter!!.itemCount)
    }

    @Test
    fun theRegionFilterAndTheLocationFixChooseTheArea() {
        val hall = hall()
        // Panel 3 is the region panel; picking the province by name narrows the list to three
        // titles.
        hall.filter(3, R.id.ll_province) { Ui.pick(it, "广西壮族自治区") }
        waitForTitles(hall, "助老义诊", "乡村儿童阅读角", "社区长者陪伴计划")
        val fix = AMapLocation("test").apply { province = "浙江省"; city = "杭州市"; district = "西湖区"; adCode = "330106"; errorCode = 0 }
        // The listener is called directly with a fix, as the location client would call it;
        // errorCode 0 marks the fix as successful.
        hall.fragment.mLocationListener.onLocationChanged(fix)
        val root = hall.root
        val menu = root.findViewById<DropDownMenu>(R.id.dropDownMenu)
        (menu.getChildAt(0) as android.view.ViewGroup).getChildAt(3).performClick()
        // Reopening panel 3 shows the fix's city. btn_locate then takes the fix as the region, and
        // the confirm found under ll_city's grandparent applies it.
        assertEquals("杭州市", root.findViewById<TextView>(R.id.tv_locate_city).text)
        Ui.click(root.findViewById(R.id.btn_locate))
        Ui.click((root.findViewById<ListView>(R.id.ll_city).parent.parent as View).findViewById<Button>(R.id.btn_submit))
        // Only the reward in the located district remains.
        waitForTitles(hall, "河道清洁行动")
        // A fix without a province matches none, and the city list stays empty.
        hall.fragment.mLocationListener.onLocationChanged(AMapLocation("test").apply { city = "杭州市"; adCode = "330106"; errorCode = 0 })
        (menu.getChildAt(0) as android.view.ViewGroup).getChildAt(3).performClick()
        Ui.click(root.findViewById(R.id.btn_locate))
        assertEquals(0, root.findViewById<ListView>(R.id.ll_city).adapter.count)
    }

    @Test
    fun loadMorePagesUntilTheLastPage() {
        // Twelve copies of the first reward (ids 501 to 512) bring the total to 17. With 10 rows
        // per page, page two holds 7 and is the last.
        val extra = (1..12).map { JSONObject(server.rewards[0].toString()).put("id", 500 + it).put("title", "附加悬赏$it") }
        server.rewards.addAll(extra)
        run {
            val main = Robolectric.buildActivity(ActivityMain::class.java).setup().get()
            main.findViewById<BottomBar>(R.id.navigation).selectTabWithId(R.id.tab_home2)
            val hall = Hall(main)
            try { StandIn.waitFor { hall.root.findViewById<RecyclerView>(R.id.rv_data)?.adapter?.itemCount == 10 } } catch (e: IllegalStateException) {
                throw AssertionError("rows ${hall.rv.adapter?.itemCount} ${server.hits("reward/getList")}")
            }
            val refresh = hall.root.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
            // The first pull-up loads page two, which takes the list from 10 rows to all 17.
            Ui.pullUp(hall.rv, refresh)
            StandIn.waitFor { hall.rv.adapter!!.itemCount == 17 }
            // The hit count is taken after the last page arrives. A further pull-up must not call
            // reward/getList again, because the short page ended the paging.
            val asked = server.hits("reward/getList")
            Ui.pullUp(hall.rv, refresh)
            Ui.idle()
            assertEquals(asked, server.hits("reward/getList"))
        }
    }

    @Test
    fun searchRefusesAnEmptyKeywordAndListsMatches() {
        val hall = hall()
        hall.root.findViewById<View>(R.id.iv_search).performClick()
        val search = Ui.start<ActivityRewardSearch>(Ui.next(hall.main)!!)
        Ui.click(search.findViewById(R.id.tv_search))
        // Searching with an empty input shows the toast "请输入关键词".
        assertEquals("请输入关键词", Ui.toast())
        Ui.type(search, R.id.et_input, "助老")
        Ui.click(search.findViewById(R.id.tv_search))
        val rv = search.findViewById<RecyclerView>(R.id.rv_data)
        StandIn.waitFor { rv.adapter?.itemCount == 1 }
        Ui.row(rv, 0).performClick()
        // The only title containing "助老" is "助老义诊", whose id is "104".
        assertEquals("104", Ui.next(search)!!.getStringExtra("reward_id"))
        // Twenty-one copies (ids 601 to 621, titled "附加悬赏1" to "附加悬赏21") all match "附加", so the
        // search pages hold 10, 10 and 1 rows.
        server.rewards.addAll((1..21).map { JSONObject(server.rewards[0].toString()).put("id", 600 + it).put("title", "附加悬赏$it") })
        Ui.type(search, R.id.et_input, "附加")
        Ui.click(search.findViewById(R.id.tv_search))
        StandIn.waitFor { rv.adapter?.itemCount == 10 }
        val refresh = search.findViewById<SmartRefreshLayout>(R.id.refreshLayout)
        // A pull-up with the keyword cleared is refused and asks for the same page once the
        // keyword is back.
        Ui.type(search, R.id.et_input, "")
        Ui.pullUp(rv, refresh)
        assertEquals("请输入关键词", Ui.toast())
        Ui.type(search, R.id.et_input, "附加")
        Ui.pullUp(rv, refresh)
        StandIn.waitFor { rv.adapter?.itemCount == 20 }
        // Row 10 is the first row of page two, so its title is the eleventh copy. This shows the
        // pull-up after the refused one asked for page two, not page three.
        assertEquals("附加悬赏11", Ui.row(rv, 10).findViewById<TextView>(R.id.item_title).text)
        // A last page that comes back empty leaves the rows in place.
        server.rewards.last().put("status", "CANCEL")
        Ui.pullUp(rv, refresh)
        awaitReplies()
        assertEquals(View.GONE, search.findViewById<View>(R.id.ll_noData).visibility)
    }

    @Test
    fun myRewardsListsEachStatusWithProgressAndReloads() {
        Ui.login()
        val page = Robolectric.buildActivity(ActivityMyRewardList::class.java).setup().get()
        // lazy delays reading the fragment list until first use, after the pager has had the
        // chance to add the tab fragments.
        val tabs by lazy { page.supportFragmentManager.fragments.filter { it is com.braderel.douyaorg.base.FragmentRewardListBase || it is com.braderel.douyaorg.base.FragmentMyRewardListBase } }
        fun list(f: Fragment) = f.requireView().findViewById<RecyclerView>(R.id.rv_data)
        val pager = page.findViewById<androidx.viewpager.widget.ViewPager>(R.id.viewPager)
        // shown switches the pager to tab i without animation and waits for replies before
        // returning that tab's list. Indexing tabs by i relies on the fragments being listed in
        // pager order.
        fun shown(i: Int): RecyclerView { pager.setCurrentItem(i, false); awaitReplies(); return list(tabs[i]) }
        awaitReplies()
        assertEquals(listOf("垃圾分类宣传", "助老义诊"), Ui.texts(shown(0), R.id.item_title))
        // Tab 2 shows person progress and tab 3 shows time progress. Tab 1 stays empty until a bid
        // exists.
        assertEquals(listOf("30%"), Ui.texts(shown(2), R.id.tv_person_percent))
        assertEquals(listOf("100%"), Ui.texts(shown(3), R.id.tv_time_percent))
        assertEquals(0, shown(1).adapter!!.itemCount)
        // Adds an IN_BID bid by user 1 on reward 102. Posting EventRefreshRewardList reloads the
        // lists, after which tab 1 holds that one reward.
        server.bids.add(JSONObject().put("id", 900).put("reward_id", 102).put("user_id", 1).put("content", "x").put("status", "IN_BID"))
        EventBus.getDefault().post(EventRefreshRewardList())
        StandIn.waitFor { list(tabs[1]).adapter?.itemCount == 1 }
        Ui.row(list(tabs[1]), 0).performClick()
        assertEquals("102", Ui.next(page)!!.getStringExtra("reward_id"))
    }
}
