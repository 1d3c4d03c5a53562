/*
 * Wraps one path as a Parcelable: only mFilePath crosses the parcel, and name and isDirectory are
 * worked out from the file system each time they are read.
 */
package com.braderel.douyaorg.utils.FilePicker.model

import android.os.Parcel
import android.os.Parcelable
import java.io.File

/** A file the picker returns. */
class EssFile(val mFilePath: String?) : Parcelable {
    val name: String get() = File(mFilePath ?: "").name
    val isDirectory: Boolean get() = File(mFilePath ?: "").isDirectory

    override fun writeToParcel(dest: Parcel, flags: Int) = dest.writeString(mFilePath)

    override fun describeContents() = 0

    override fun toString() = "EssFile(mFilePath=$mFilePath)"

    companion object CREATOR : Parcelable.Creator<EssFile> {
        override fun createFromParcel(source: Parcel) = EssFile(source.readString())
        override fun newArray(size: Int) = arrayOfNulls<EssFile>(size)
    }
}
