/*
 * Handles the submit click on the event-type screen by routing it through the AspectDoubleClick
 * advice, then returns the chosen event type to the caller. onClick builds a join point from a
 * static part prepared once in the companion, wraps the listener, view and join point in a
 * SubmitClickClosure and hands it to the aspect. The body, onClick_aroundBody0, searches
 * eventTypes for selectedId and puts the match in the result intent.
 */
package com.braderel.douyaorg.views

import android.app.Activity
import android.content.Intent
import android.view.View

import com.liys.doubleclicklibrary.aspect.AspectDoubleClick

import org.aspectj.lang.JoinPoint
import org.aspectj.runtime.reflect.Factory

internal class SubmitClickListener(val activity: ActivityReleaseEventType) : View.OnClickListener {
    override fun onClick(view: View) {
        val joinPoint = Factory.makeJP(clickJoinPoint, this, this, view)
        // The click body runs through the double-click guard aspect
        AspectDoubleClick.aspectOf().onClickListener(SubmitClickClosure(arrayOf(this, view, joinPoint)).linkClosureAndJoinPoint(69648))
    }

    companion object {
        private var clickJoinPoint: JoinPoint.StaticPart? = null

        init {
            preClinit()
        }

        private fun preClinit() {
            val factory = Factory("ActivityReleaseEventType.kt", SubmitClickListener::class.java)
            // Describes the execution of onClick(View). It is built once when the companion
            // initializes, so every click reuses the same static part.
            clickJoinPoint = factory.makeSJP(JoinPoint.METHOD_EXECUTION, factory.makeMethodSig("11", "onClick", "com.braderel.douyaorg.views.ActivityReleaseEventType\$initUI\$3", "android.view.View", "it", "", "void"), 84)
        }

        @JvmStatic
        fun onClick_aroundBody0(listener: SubmitClickListener, view: View, joinPoint: JoinPoint) {
            val intent = Intent()
            // With no selection, the caller still gets RESULT_OK, with an empty eventType extra.
            if (listener.activity.selectedId == "") {
                intent.putExtra("eventType", "")
            } else {
                // If several entries share the id, each putExtra overwrites the last, so the final
                // match wins. If none matches, no eventType extra is set at all.
                for (i in 0..(listener.activity.eventTypes.length() - 1)) {
                    if (listener.activity.eventTypes.getJSONObject(i)
                            .getString("id") == listener.activity.selectedId
                    ) {
                        intent.putExtra(
                            "eventType",
                            listener.activity.eventTypes.getJSONObject(i).toString()
                        )
                    }
                }
            }
            // The result is set before finish so that the caller receives it.
            listener.activity.setResult(Activity.RESULT_OK, intent)
            listener.activity.finish()
        }
    }

}
