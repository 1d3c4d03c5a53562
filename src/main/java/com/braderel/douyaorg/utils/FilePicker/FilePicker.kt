/*
 * The builder keeps its options in fields and sends them all as intent extras in start.
 * FilePickerActivity reads them back from its intent, so the two classes share nothing but the
 * extra keys.
 */
package com.braderel.douyaorg.utils.FilePicker

import android.app.Activity
import android.content.Intent

/**
 * Opens the file picker: chooseForBrowser() walks the folders of external storage,
 * chooseForMimeType() lists the files found by scanning it. Up to setMaxCount files of the given
 * extensions (blank entries are ignored; none means any file) come back to onActivityResult as
 * the ArrayList<EssFile> extra "extra_result_selection".
 */
class FilePicker private constructor(private val activity: Activity) {
    /**
     * false browses and true scans; whichever of chooseForBrowser and chooseForMimeType is called
     * last wins.
     */
    private var scan = false
    private var maxCount = 1
    private var fileTypes: List<String> = emptyList()
    /**
     * 0 keeps the picker's manifest theme, because FilePickerActivity applies only non-zero ids.
     */
    private var theme = 0
    /**
     * The caller matches this value against onActivityResult's requestCode; the default is 0.
     */
    private var requestCode = 0

    fun chooseForBrowser() = apply { scan = false }
    fun chooseForMimeType() = apply { scan = true }
    fun setMaxCount(count: Int) = apply { maxCount = count }
    /**
     * The list is stored by reference until start filters it into a new ArrayList.
     */
    fun setFileTypes(types: MutableList<String>) = apply { fileTypes = types }
    fun setTheme(themeId: Int) = apply { theme = themeId }
    fun requestCode(code: Int) = apply { requestCode = code }

    fun start() {
        val intent = Intent(activity, FilePickerActivity::class.java)
            .putExtra(FilePickerActivity.EXTRA_SCAN, scan)
            .putExtra(FilePickerActivity.EXTRA_MAX_COUNT, maxCount)
            .putExtra(FilePickerActivity.EXTRA_TYPES, ArrayList(fileTypes.filter { it.isNotBlank() }))
            .putExtra(FilePickerActivity.EXTRA_THEME, theme)
        activity.startActivityForResult(intent, requestCode)
    }

    companion object {
        const val RESULT_SELECTION = "extra_result_selection"

        @JvmStatic
        fun from(activity: Activity) = FilePicker(activity)
    }
}
