/*
 * Drives a first launch from ActivityLauncher to ActivityMain. The steps run in order: the consent
 * dialog, the policy link, acceptance stored in CustomConfig, then the guide pager.
 */
package com.braderel.douyaorg

import android.view.View
import android.widget.Button
import androidx.viewpager.widget.ViewPager
import com.braderel.douyaorg.configs.CustomConfig
import com.braderel.douyaorg.views.ActivityGuide
import com.braderel.douyaorg.views.ActivityLauncher
import com.braderel.douyaorg.views.ActivityMain
import com.braderel.douyaorg.views.ActivityWebViewCommon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric

class FirstStartTest : AppTest() {
    @Test
    fun firstStartAsksConsentThenShowsTheGuideThenMain() {
        val launcher = Robolectric.buildActivity(ActivityLauncher::class.java).setup().get()
        Ui.clickInDialog("《隐私政策》")
        // Tapping the policy link must start ActivityWebViewCommon. The test then taps "同意" in a
        // dialog, so consent is still pending at that point.
        assertEquals(ActivityWebViewCommon::class.java.name, Ui.next(launcher)!!.component!!.className)
        Ui.clickInDialog("同意")
        assertTrue(CustomConfig.instance.acceptPro)
        val guide = Ui.start<ActivityGuide>(Ui.next(launcher)!!)
        val submit = guide.findViewById<Button>(R.id.btn_submit)
        // The submit button starts hidden on the first guide page, so the test moves the pager to
        // item 1 before clicking it.
        assertEquals(View.GONE, submit.visibility)
        guide.findViewById<ViewPager>(R.id.mViewPager).currentItem = 1
        submit.performClick()
        assertEquals(ActivityMain::class.java.name, Ui.next(guide)!!.component!!.className)
    }
}
