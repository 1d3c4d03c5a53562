/*
 * Shows a screen with a tab strip over a swipeable pager of five reward-list pages and a back
 * button that closes it. onCreate inflates the layout and then calls initUI, which attaches the
 * pager adapter and the tabs.
 */
package com.braderel.douyaorg.views

import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import androidx.fragment.app.FragmentPagerAdapter
import com.qincis.slideback.SlideBack
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import kotlinx.android.synthetic.main.activity_my_reward_list.*

class ActivityMyRewardList: ActivityBase() {
    // getCount, getItem and getPageTitle must agree on the same five positions.
    private class PagerAdapter(fm: FragmentManager) : FragmentPagerAdapter(fm) {

        override fun getItem(position: Int): Fragment {
            return when (position) {
                0 -> FragmentMyRewardList1()
                1-> FragmentMyRewardList2()
                2-> FragmentMyRewardList3()
                3-> FragmentMyRewardList4()
                4-> FragmentMyRewardList5()
                else -> FragmentMyRewardList1()
            }
        }

        /**
         * getPageTitle indexes its five-entry array directly, so a larger count would throw at
         * position 5.
         */
        override fun getCount(): Int {
            return 5
        }

        override fun getPageTitle(position: Int): CharSequence {
            val titles = arrayOf(
                "全部",
                "竞标中",
                "实施中",
                "已完成",
                "已取消"
            )
            return titles[position]
        }

    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_my_reward_list)
        // This must follow setContentView, because the synthetic view references need the inflated
        // layout.
        initUI()
    }

    private fun initUI() {
        SlideBack.create().attachToActivity(this)
        bar_layout.elevation = 0f
        bar_title.text = "项目管理"

        left_back.setOnClickListener(object : View.OnClickListener {
            override fun onClick(v: View?) {
                finish()
            }
        })

        viewPager.adapter = PagerAdapter(supportFragmentManager)
        // A limit of five covers all the other pages, so no fragment is destroyed while the user
        // switches tabs.
        viewPager.offscreenPageLimit=5
        // The tab labels come from getPageTitle once the adapter is set.
        tabLayout.setupWithViewPager(viewPager)
    }
}
