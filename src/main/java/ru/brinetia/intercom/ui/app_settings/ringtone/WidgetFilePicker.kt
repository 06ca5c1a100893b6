/*
 * Shows a picker that browses external storage from its root and lists audio files and
 * subdirectories as cards, leaving out hidden entries. Opening a directory pushes its name onto
 * the tree stack, moves the path into it and reloads the list. Picking a file hides the screen and
 * passes the file to the callback. While the stack is non-empty, a back card pops one level.
 */
package ru.brinetia.intercom.ui.app_settings.ringtone

import android.os.Environment
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.views.splash.Splash
import com.evsaria.dev.android.views.support.adapters.recycler_view.RecyclerCardAdapter
import com.evsaria.dev.java.tools.ToolsThreads
import java.io.File
import java.io.FilenameFilter
import java.util.ArrayList
import ru.brinetia.intercom.R

class WidgetFilePicker(val onSelected: (File)->Unit): Splash(R.layout.screen_settings_ringtone_widget) {

    /**
     * Suffixes are matched case-sensitively, so "song.MP3" is not listed.
     */
    private val FTYPE = arrayOf<String>(".aac", ".ac3",".amf",".amr", ".ape", ".au", ".flac", ".mp1", ".mp2", ".mp3",".mpa", ".ogg", ".pcm", ".ram", ".wav", ".wma")

    private val vCancel: View             = findViewById(R.id.vCancel)
    private val vRecycler: RecyclerView   = findViewById(R.id.vRecycler)

    /**
     * Holds one directory name per level entered; its size decides whether the back card is shown.
     */
    private val tree: ArrayList<String>                = ArrayList()
    private var path: File              = File("" + Environment.getExternalStorageDirectory().toString())
    private val adapter = RecyclerCardAdapter()

    init {

        vRecycler.setAdapter(adapter)
        vRecycler.setItemAnimator(null)
        vRecycler.setLayoutManager(LinearLayoutManager(view.context))

        vCancel.setOnClickListener { hide() }

        loadFileList()
    }

    private fun loadFileList() {

        adapter.clear()

        try {
            // A denied create is ignored, and the exists check below then decides whether anything
            // is listed.
            path.mkdirs()
        } catch (ignored: SecurityException) {
        }

        if (path.exists()) {
            val filter = FilenameFilter { _, filename ->
                val sel = File(path, filename)
                val true1 = sel.isFile && checkFileType(filename)
                val true2 = sel.isDirectory
                (true1 || true2) && !sel.isHidden
            }

            val fList = path.listFiles(filter)
            // The back card is added before the entries, so it always sits at index 0.
            if (tree.isNotEmpty())  adapter.add(CardFilePicker(File(""), true) { onBackFile() }).notifyUpdate()
            if (fList != null && fList.size != 0) {
                for (file in fList) adapter.add(CardFilePicker(file) { onSelect(it) });
            }
        }

        // On TV, focus moves to the first card after 300 ms on the main thread.
        if (ToolsAndroid.isDirectToTV()) ToolsThreads.main (300){ if (!adapter.isEmpty()) adapter[0].view?.requestFocus() }
    }

    fun onSelect(chosenFile: File) {
        if (chosenFile.isDirectory) {
            tree.add(chosenFile.name)
            path = chosenFile
            loadFileList()
        } else {
            hide()
            onSelected.invoke(chosenFile)
        }
    }

    // Goes up one level by cutting the last opened directory name off the path
    private fun onBackFile() {
        val s: String = tree.removeAt(tree.size - 1)
        // With path "/storage/emulated/0/Music" and "Music" popped, the substring is
        // "/storage/emulated/0/", the parent directory.
        val value: String = path.toString().substring(0, path.toString().lastIndexOf(s))
        path = File(value)
        loadFileList()
    }



    private fun checkFileType(file: String): Boolean {
        for (type in FTYPE) if (file.endsWith(type)) return true
        return false
    }

    class Item(var file: String, var icon: Int) {
        override fun toString(): String {
            return file
        }

    }

}
