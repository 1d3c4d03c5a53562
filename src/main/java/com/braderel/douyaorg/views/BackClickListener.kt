/*
 * Handles a back click by building an AspectJ join point for onClick and passing the listener,
 * view and join point to the AspectDoubleClick advice in a closure. The advice decides whether the
 * click body runs. That body, onClick_aroundBody0, only finishes the listener's activity.
 */
package com.braderel.douyaorg.views

import android.view.View

import com.liys.doubleclicklibrary.aspect.AspectDoubleClick

import org.aspectj.lang.JoinPoint
import org.aspectj.runtime.reflect.Factory

internal class BackClickListener(val activity:ActivityReleaseEventType) : View.OnClickListener {
    override fun onClick(view: View) {
        val joinPoint = Factory.makeJP(clickJoinPoint, this, this, view)
        // The click body runs through the double-click guard aspect
        AspectDoubleClick.aspectOf().onClickListener(BackClickClosure(arrayOf(this, view, joinPoint)).linkClosureAndJoinPoint(69648))
    }

    companion object {
        /**
         * preClinit fills this when the companion is first loaded, so it is set before any onClick
         * reads it.
         */
        private var clickJoinPoint: JoinPoint.StaticPart? = null

        init {
            preClinit()
        }

        private fun preClinit() {
            val factory = Factory("ActivityReleaseEventType.kt", BackClickListener::class.java)
            clickJoinPoint = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("11", "onClick", "com.braderel.douyaorg.views.ActivityReleaseEventType\$initUI\$1", "android.view.View", "it", "", "void"), 67)
        }

        @JvmStatic
        fun onClick_aroundBody0(listener: BackClickListener, view: View, joinPoint: JoinPoint) {
            listener.activity.finish()
        }
    }

}
