/*
 * Narrows a file picker listing to directories plus compressed and text files.
 */
package com.braderel.douyaorg.views

import me.rosuh.filepicker.bean.FileItemBeanImpl
import me.rosuh.filepicker.config.AbstractFileFilter
import me.rosuh.filepicker.filetype.CompressedFileType
import me.rosuh.filepicker.filetype.TextFileType

class FileTypeFilter : AbstractFileFilter() {
    override fun doFilter(listData: ArrayList<FileItemBeanImpl>): ArrayList<FileItemBeanImpl> {
        // Copies the filtered result into a new ArrayList, keeping the input order and leaving
        // listData itself unmodified.
        return ArrayList(listData.filter { it.isDir || it.getFileType() is CompressedFileType || it.getFileType() is TextFileType})
    }
}
