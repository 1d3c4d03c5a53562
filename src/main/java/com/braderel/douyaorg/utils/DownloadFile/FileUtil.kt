/*
 * Wraps java.io for two jobs: an existence check and copying a stream into a named file.
 */
package com.braderel.douyaorg.utils.DownloadFile

import java.io.File
import java.io.InputStream

class FileUtil {
    fun isFileExist(path: String): Boolean = File(path).exists()

    /** Writes the stream to path/fileName, creating the folder; null when writing fails. */
    fun write2SDFromInput(path: String, fileName: String, input: InputStream): File? = try {
        // The result of mkdirs is not checked; a folder that still cannot be made shows up as a
        // write failure.
        File(path).mkdirs()
        // The input stream is read to the end but not closed here; the caller still owns it.
        File(path, fileName).also { f -> f.outputStream().use { input.copyTo(it) } }
    } catch (e: Exception) {
        null
    }
}
