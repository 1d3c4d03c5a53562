/*
 * Runs a two-page onboarding pager. Each page is inflated from its own layout and handed to
 * GuideAdapter. A page-change listener keeps the two indicator dots and the submit button in step
 * with the selected page. The button is made visible on the second page and hidden again on the
 * first. Tapping it opens ActivityMain and finishes this activity, so pressing back does not
 * return to the guide. setPointImg looks up the dots by id, so it only works after setContentView.
 */
package com.braderel.douyaorg.views

import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.ImageView
import androidx.viewpager.widget.PagerAdapter
import androidx.viewpager.widget.ViewPager
import com.jaeger.library.StatusBarUtil
import com.braderel.douyaorg.R
import com.braderel.douyaorg.base.ActivityBase
import org.jetbrains.anko.startActivity

class ActivityGuide : ActivityBase() {
    private var mList:List<View>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_guide)
        initUI()
    }

    private fun initUI(){
        // Alpha 0 keeps the status bar fully transparent over each guide image.
        // The pager starts on page 0, so the first dot is marked current.
        setPointImg(true, false)
        val pager_view1 = View.inflate(this, R.layout.layout_guide_pager1, null)
        val pager_view2 = View.inflate(this, R.layout.layout_guide_pager2, null)
        StatusBarUtil.setTranslucentForImageView(this, 0, pager_view1.findViewById<ImageView>(R.id.iv_guide1))
        StatusBarUtil.setTranslucentForImageView(this, 0, pager_view2.findViewById<ImageView>(R.id.iv_guide2))
        // The order of this list is the order the pager shows, so index 1 is the page that reveals
        // the submit button.
        mList = mutableListOf(pager_view1, pager_view2)
        val mViewPager = findViewById<ViewPager>(R.id.mViewPager)
        // mList was assigned on the line above, so the !! does not meet null here.
        mViewPager.adapter = GuideAdapter(mList!!)

        mViewPager.addOnPageChangeListener(object :ViewPager.OnPageChangeListener{
            override fun onPageScrollStateChanged(state: Int) {

            }

            override fun onPageScrolled(position: Int, positionOffset: Float, positionOffsetPixels: Int) {

            }

            // Only positions 0 and 1 are handled. A third page added to mList would leave the
            // button and the dots unchanged when it is selected.
            override fun onPageSelected(position: Int) {
                when (position) {
                    0 -> {
                        findViewById<Button>(R.id.btn_submit).visibility = View.GONE
                        setPointImg(true, false)
                    }
                    1 ->  {
                        findViewById<Button>(R.id.btn_submit).visibility = View.VISIBLE
                        setPointImg(false, true)
                    }
                }
            }

        })

        findViewById<Button>(R.id.btn_submit).setOnClickListener(object :View.OnClickListener{
            override fun onClick(v: View?) {
                // Anko's reified startActivity builds the Intent for ActivityMain from the type
                // argument alone.
                startActivity<ActivityMain>()
                finish()
            }
        })
    }

    /**
     * Each flag picks the current or not-current image for its own dot independently, so (true,
     * true) would light both dots. Every caller here passes exactly one true.
     */
    private fun setPointImg(point1Check:Boolean, point2Check:Boolean){
        if (point1Check){
            findViewById<ImageView>(R.id.point1).setBackgroundResource(R.mipmap.ic_current_guide)
        }else{
            findViewById<ImageView>(R.id.point1).setBackgroundResource(R.mipmap.ic_notcurrent_guide)
        }

        if (point2Check){
            findViewById<ImageView>(R.id.point2).setBackgroundResource(R.mipmap.ic_current_guide)
        }else{
            findViewById<ImageView>(R.id.point2).setBackgroundResource(R.mipmap.ic_notcurrent_guide)
        }
    }

    /**
     * The pages are the prebuilt views themselves, so instantiateItem returns the view as its key
     * and isViewFromObject only needs an equality check.
     */
    class GuideAdapter(var list:List<View>):PagerAdapter(){
        override fun isViewFromObject(view: View, `object`: Any): Boolean {
            return view == `object`
        }

        override fun getCount(): Int {
            return list.size
        }

        override fun instantiateItem(container: ViewGroup, position: Int): Any {
            container.addView(list[position])
            return list[position]
        }

        override fun destroyItem(container: ViewGroup, position: Int, `object`: Any) {
            // Removes the view by position from the same list instead of using the object
            // argument. Both point to one view, because instantiateItem returned list[position].
            container.removeView(list[position])
        }
    }
}
