// Stand-in for AndroidFilePicker's file types (me.rosuh.filepicker.filetype): a type is decided by
// the file name's extension.
package me.rosuh.filepicker.filetype

interface FileType {
    fun verify(fileName: String): Boolean
}

private fun String.hasExtension(vararg extensions: String) =
    substringAfterLast('.', "").lowercase().let { ext -> extensions.any { it == ext } }

class CompressedFileType : FileType {
    override fun verify(fileName: String) = fileName.hasExtension("zip", "rar", "7z", "tar", "gz", "bz2", "xz")
}

class TextFileType : FileType {
    override fun verify(fileName: String) = fileName.hasExtension("txt", "md", "log", "csv", "doc", "docx", "pdf", "xls", "xlsx", "ppt", "pptx", "json", "xml")
}
