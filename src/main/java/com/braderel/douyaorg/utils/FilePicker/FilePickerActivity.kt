/*
 * Keeps the selection while a FileListFragment shows the files. The fragment reads scan and
 * accepts from the activity and reports each tap on a file to toggle. The confirm button sends
 * selected back. Every setting is read from the launching intent each time it is used.
 */
package com.braderel.douyaorg.utils.FilePicker

import android.os.Bundle
import android.os.Environment
import android.view.View
import android.widget.ArrayAdapter
import android.widget.Button
import android.widget.ListView
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.braderel.douyaorg.R
import com.braderel.douyaorg.utils.FilePicker.model.EssFile
import java.io.File

/** The picker's screen: a list fragment and a confirm button that returns the chosen files. */
class FilePickerActivity : AppCompatActivity() {
    /**
     * Entries are keyed by absolute path; toggle is the only method that changes the list.
     */
    val selected = ArrayList<EssFile>()

    override fun onCreate(savedInstanceState: Bundle?) {
        // setTheme must run before super.onCreate for the theme to reach the window and views.
        intent.getIntExtra(EXTRA_THEME, 0).takeIf { it != 0 }?.let { setTheme(it) }
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_file_picker)
        findViewById<Button>(R.id.btn_confirm).setOnClickListener {
            // The selection is added to the launching intent, so the caller also gets its own
            // extras back.
            setResult(RESULT_OK, intent.putParcelableArrayListExtra(FilePicker.RESULT_SELECTION, selected))
            finish()
        }
        // Adds the fragment only on first creation; after recreation the FragmentManager restores
        // the existing one.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction().replace(R.id.fl_files, FileListFragment()).commitNow()
        }
    }

    val maxCount: Int get() = intent.getIntExtra(EXTRA_MAX_COUNT, 1)
    val scan: Boolean get() = intent.getBooleanExtra(EXTRA_SCAN, false)
    private val types: List<String> get() = intent.getStringArrayListExtra(EXTRA_TYPES) ?: emptyList()

    /**
     * Matches the file-name suffix case-insensitively, with the dot optional: "pdf" and ".pdf"
     * both accept "Report.PDF". An empty list accepts everything.
     */
    fun accepts(file: File): Boolean =
        types.isEmpty() || types.any { file.name.endsWith(".${it.trimStart('.')}", ignoreCase = true) }

    /** Adds or removes a file; refuses more than maxCount. */
    fun toggle(file: File): Boolean {
        // Comparing absolute paths means a file can be selected only once.
        val found = selected.firstOrNull { it.mFilePath == file.absolutePath }
        when {
            found != null -> selected.remove(found)
            // Adding is refused when the list is full, but removing always works; with maxCount 1,
            // a second file needs the first one deselected.
            selected.size >= maxCount -> {
                Toast.makeText(this, "最多选择${maxCount}个文件", Toast.LENGTH_SHORT).show()
                return false
            }
            else -> selected.add(EssFile(file.absolutePath))
        }
        // The label shows count over limit and is updated only after a change.
        findViewById<Button>(R.id.btn_confirm).text = "确定(${selected.size}/$maxCount)"
        return true
    }

    companion object {
        const val EXTRA_SCAN = "scan"
        const val EXTRA_MAX_COUNT = "max_count"
        const val EXTRA_TYPES = "file_types"
        const val EXTRA_THEME = "theme"
    }
}

/** Lists a folder of external storage (browse) or every matching file under it (scan). */
class FileListFragment : BaseFileFragment() {
    /**
     * Starts at the external storage root; a tapped folder becomes the new one.
     */
    private var folder: File = Environment.getExternalStorageDirectory()
    private val items = mutableListOf<File>()
    private var root: View? = null

    override fun getFragmentLayout() = R.layout.fragment_file_list

    /**
     * The cast runs on every use, so this fragment works only inside FilePickerActivity.
     */
    private val picker get() = activity as FilePickerActivity

    override fun initUI(view: View) {
        super.initUI(view)
        root = view
        mIsVisible = true
        view.findViewById<ListView>(R.id.lv_files).setOnItemClickListener { _, _, position, _ ->
            val file = items[position]
            if (file.isDirectory) {
                folder = file
                show()
            } else {
                // toggle's false result (limit reached) is ignored here; the activity has already
                // shown the toast.
                picker.toggle(file)
            }
        }
    }

    override fun lazyLoad() = show()

    private fun show() {
        items.clear()
        if (picker.scan) {
            // Walks the whole tree below folder and keeps at most the first 500 matches in walk
            // order.
            items.addAll(folder.walkTopDown().filter { it.isFile && picker.accepts(it) }.take(500))
        } else {
            val children = folder.listFiles()?.toList() ?: emptyList()
            // Folders sort before files, because false sorts before true, and then by name.
            items.addAll(children.filter { it.isDirectory || picker.accepts(it) }.sortedWith(compareBy({ !it.isDirectory }, { it.name })))
        }
        // Items are gathered even before the view exists; only the display waits for root.
        val v = root ?: return
        v.findViewById<TextView>(R.id.tv_path).text = folder.absolutePath
        v.findViewById<ListView>(R.id.lv_files).adapter =
            ArrayAdapter(requireContext(), android.R.layout.simple_list_item_1, items.map { if (it.isDirectory) "${it.name}/" else it.name })
    }
}
