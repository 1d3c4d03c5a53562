// Stand-in for AndroidFilePicker's bean.FileItemBeanImpl (me.rosuh.filepicker): a listed file or
// folder, with its type decided by its extension.
package me.rosuh.filepicker.bean

import me.rosuh.filepicker.filetype.CompressedFileType
import me.rosuh.filepicker.filetype.FileType
import me.rosuh.filepicker.filetype.TextFileType

class FileItemBeanImpl(val fileName: String, val filePath: String, val isDir: Boolean) {
    /**
     * Only compressed and text types are known here, while the library also recognises images,
     * audio, video and more.
     */
    private val type: FileType? = if (isDir) null else listOf(CompressedFileType(), TextFileType()).firstOrNull { it.verify(fileName) }

    fun getFileType(): FileType? = type
}
