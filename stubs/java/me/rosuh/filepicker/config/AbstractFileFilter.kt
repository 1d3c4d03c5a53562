// Stand-in for AndroidFilePicker's config.AbstractFileFilter (me.rosuh.filepicker).
package me.rosuh.filepicker.config

import me.rosuh.filepicker.bean.FileItemBeanImpl

abstract class AbstractFileFilter {
    abstract fun doFilter(listData: ArrayList<FileItemBeanImpl>): ArrayList<FileItemBeanImpl>
}
