/*
 * Inflates a subclass's layout and runs lazyLoad at most once, after initUI has set isPrepared and
 * a user-visible hint has set mIsVisible. Both onCreateView and setUserVisibleHint call onVisible,
 * so the load fires on whichever of the two happens last.
 */
package com.braderel.douyaorg.utils.FilePicker

import android.app.Activity
import android.content.Context
import android.os.Bundle
import android.os.Message
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager

/**
 * @ Des: 所有Fragment的基类
 */
abstract class BaseFileFragment : Fragment() {
    /**
     * 是否可以进行数据加载
     */
    protected var isPrepared: Boolean = false
    /**
     * 第一次加载标志
     */
    protected var isFirstLoad = true
    /**
     * 是否可见
     */
    protected var mIsVisible: Boolean = false
    /**
     * 是否已分离
     */
    protected var isOnDetach: Boolean = false
    /**
     * 获取Activity
     */
    protected var mActivity: Activity? = null
    /**
     * 获取Fragment
     */
    protected var mFragment: Fragment? = null
    /**
     * FragmentManager
     */
    protected var mFManager: FragmentManager? = null
    /**
     * 获取上一界面传来的数据
     */
    protected var bundle: Bundle? = null

    override fun onAttach(context: Context) {
        super.onAttach(context)
        mActivity = activity
        mFragment = this
        isOnDetach = false
        // 获取Arguments
        bundle = arguments
        mFManager = childFragmentManager
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View{
        super.onCreateView(inflater, container, savedInstanceState)
        val view = inflater.inflate(getFragmentLayout(), container, false)
        initUI(view)
        // Handles a visible hint that arrived before the view existed; without this call, lazyLoad
        // would wait for the next hint.
        onVisible()
        return view
    }

    /**
     * 1. 获取Fragment所要加载的layout布局
     */
    abstract fun getFragmentLayout(): Int

    /**
     * 2. 核心抽象函数，停留后加载数据
     */
    protected abstract fun lazyLoad()

    /**
     * 3.动态更新层级可见关系
     */
    override fun setUserVisibleHint(isVisibleToUser: Boolean) {
        super.setUserVisibleHint(isVisibleToUser)
        // Reads the property that super just set, not the parameter; mIsVisible only becomes true
        // here, so without such a call lazyLoad never runs.
        if (userVisibleHint) {
            mIsVisible = true
            onVisible()
        } else {
            mIsVisible = false
            onInvisible()
        }
    }

    private fun onVisible() {
        // All three flags must hold, so a fragment that is visible but not yet prepared does
        // nothing. Clearing isFirstLoad afterwards stops later visibility changes from loading
        // again.
        if (isFirstLoad && mIsVisible && isPrepared) {
            lazyLoad()
            isFirstLoad = false
        }
    }

    protected fun onInvisible() {

    }

    /**
     * 4. 初始化UI
     * @param view
     */
    protected open fun initUI(view: View) {
        // Subclasses that override this must call super, otherwise isPrepared stays false and
        // lazyLoad never runs.
        isPrepared = true
    }

    /**
     * 处理模块内部的消息
     */
    @Suppress("UNUSED_PARAMETER")
    protected fun onRefresh(msg: Message) {
        if (isOnDetach) return
    }
}
