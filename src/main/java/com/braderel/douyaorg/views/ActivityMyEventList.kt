/*
 * Shows a screen with a tab strip over a swipeable pager of six event-list pages, plus a back
 * button and a button that opens the event release choice screen. onCreate inflates the layout and
 * then calls initUI, which wires the toolbar, the buttons and the pager.
 */
package com.braderel.douyaorg.views

import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import kotlinx.android.synthetic.main.activity_my_event_list.*

class ActivityMyEventList: ActivityBase() {

    // The pager calls getCount, then getItem and getPageTitle for each position, so all three must
    // agree on six pages.
    private class PagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> FragmentEventList1()
                1 -> FragmentEventList2()
                2 -> FragmentEventList3()
                3 -> FragmentEventList4()
                4 -> FragmentEventList5()
                5 -> FragmentEventList6()
                else -> FragmentEventList1()
            }
        }


        override fun getCount(): Int {
            return 6
        }

        override fun getPageTitle(position: Int): CharSequence {
            val titles = arrayOf(
                "全部",
                "招募中",
                "进行中",
                "待回顾",
                "已完成",
                "未发布"
            )
            // This indexes the array directly, so a count above six would throw here.
            return titles[position]
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_event_list)
        // This must run after setContentView, because the synthetic view references need the
        // inflated layout.
        initUI()
    }

    private fun initUI() {
        SlideBack.create().attachToActivity(this)
        bar_layout.elevation = 0f
        bar_title.text = "活动管理"


        left_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        iv_btn_release_event.setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View) {
                val intent = Intent(this@ActivityMyEventList, ActivityReleaseEventChoice::class.java)
                startActivity(intent)
            }
        })

        viewPager.adapter = PagerAdapter(supportFragmentManager)
        // With six pages, this limit keeps every page fragment alive once it has been created.
        viewPager.offscreenPageLimit=6
        // This must follow the adapter assignment, because the tab labels are read from
        // getPageTitle.
        tabLayout.setupWithViewPager(viewPager)
    }
}
