// Stand-in for the double-click guard aspect (com.liys.doubleclicklibrary), which no registry
// here serves. The app's woven listeners call onClickListener with their join point: it proceeds
// unless the same view was clicked less than INTERVAL_MS before.
package com.liys.doubleclicklibrary.aspect

import android.os.SystemClock
import android.view.View
import java.util.WeakHashMap
import org.aspectj.lang.ProceedingJoinPoint

class AspectDoubleClick private constructor() {
    private val lastClicks = WeakHashMap<View, Long>()

    fun onClickListener(joinPoint: ProceedingJoinPoint) {
        val view = joinPoint.args.firstOrNull { it is View } as View?
        val now = SystemClock.uptimeMillis()
        if (view != null) {
            val last = lastClicks[view]
            if (last != null && now - last < INTERVAL_MS) return
            lastClicks[view] = now
        }
        joinPoint.proceed()
    }

    companion object {
        const val INTERVAL_MS = 500L
        private val instance = AspectDoubleClick()

        @JvmStatic
        fun aspectOf(): AspectDoubleClick = instance
    }
}
