/*
 * AspectJ around-advice closure for back clicks: run casts state slots 0–2 to listener, view and
 * join point, then calls onClick_aroundBody0.
 */
package com.braderel.douyaorg.views

import android.view.View

import org.aspectj.lang.JoinPoint
import org.aspectj.runtime.internal.AroundClosure

internal class BackClickClosure constructor(state: Array<out Any?>) : AroundClosure(state) {

    override fun run(args: Array<out Any>): Any? {
        val state = this.state
        BackClickListener.onClick_aroundBody0(state[0] as BackClickListener, state[1] as View, state[2] as JoinPoint)
        return null
    }


}
