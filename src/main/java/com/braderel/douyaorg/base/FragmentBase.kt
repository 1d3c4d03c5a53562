/*
 * Turns the ViewPager visibility hint and the lifecycle into two callbacks. dispatchVisible fires
 * once both the view exists and the page is visible, whichever of onViewCreated and
 * setUserVisibleHint comes second. onDestroyView resets viewReady and firstVisibleDone, so a
 * recreated view gets onFragmentFirstVisible again. The helper methods forward to the host
 * ActivityBase and do nothing when the fragment is detached or hosted elsewhere.
 */
package com.braderel.douyaorg.base

import android.os.Bundle
import android.view.View
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.braderel.douyaorg.utils.ImageLoader
import com.braderel.douyaorg.utils.net.YfApi
import com.braderel.douyaorg.v2.base.interfaces.Callback

/**
 * A ViewPager page (legacy setUserVisibleHint behaviour): onFragmentFirstVisible runs once the
 * view exists and the page is first shown, then onFragmentResume on every show (the first
 * included) and resume. Loading, the API, the user and images are handed on to the host
 * ActivityBase.
 */
abstract class FragmentBase : Fragment() {
    private var viewReady = false
    private var firstVisibleDone = false
    private var paused = false

    val api: YfApi?
        get() = (activity as? ActivityBase)?.api

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        viewReady = true
        // Covers a page marked visible before its view existed; setUserVisibleHint skipped it then
        // because viewReady was false.
        if (userVisibleHint) dispatchVisible()
    }

    @Suppress("DEPRECATION")
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        if (isVisibleToUser && viewReady) dispatchVisible()
    }

    override fun onPause() {
        super.onPause()
        paused = true
    }

    override fun onResume() {
        super.onResume()
        // Only a resume after a pause counts, so the first onResume (paused still false) does not
        // repeat dispatchVisible's call. A hidden page, or one never shown, gets nothing.
        if (paused && viewReady && userVisibleHint && firstVisibleDone) onFragmentResume()
        paused = false
    }

    override fun onDestroyView() {
        super.onDestroyView()
        viewReady = false
        firstVisibleDone = false
    }

    private fun dispatchVisible() {
        if (!firstVisibleDone) {
            firstVisibleDone = true
            onFragmentFirstVisible()
        }
        onFragmentResume()
    }

    open fun onFragmentFirstVisible() {}

    open fun onFragmentResume() {}

    fun loadStart() {
        (activity as? ActivityBase)?.loadStart()
    }

    fun loadEnd() {
        (activity as? ActivityBase)?.loadEnd()
    }

    fun reloadCurrentUser(forceReload: Boolean = false, callback: Callback? = null) {
        (activity as? ActivityBase)?.reloadCurrentUser(forceReload, callback)
    }

    fun loadImg(uriOrResourceID: Any, iv: ImageView, holderRid: Int = 0, errRid: Int = 0, callback: ImageLoader.Callback? = null) {
        (activity as? ActivityBase)?.loadImg(uriOrResourceID, iv, holderRid, errRid, callback)
    }
}
