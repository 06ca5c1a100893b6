/*
 * Lists the packaged ringtone first, then one CardRingtone for each path stored under
 * KEY_CUSTOM_RINGTONES as a JSON array of strings. onSelectedChange saves the chosen path to
 * ControllerAppSettings.ringtonePatch and starts a preview on the ring stream. At most one preview
 * player is held at a time, and onPause stops it. Files picked once write permission is granted go
 * through addCustom, which both stores the path and puts a card for it in the list.
 */
package ru.brinetia.intercom.ui.app_settings.ringtone

import android.media.AudioManager
import android.view.View
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.tools.ToolsPermission
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.tools.ToolsStorage
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.utils.UtilsMediaPlayer
import com.evsaria.dev.android.views.support.adapters.recycler_view.RecyclerCardAdapter
import com.evsaria.dev.java.libs.json.JsonArray
import java.io.File
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.app.ControllerAppSettings

/**
 * Ringtone choice: the built-in ringtone and the files the user added. Choosing one stores it and
 * plays it once as a preview.
 */
class ScreenRingtoneChange : Screen(R.layout.screen_settings_ringtone) {

    private val vRecycler: RecyclerView = findViewById(R.id.vRecycler)
    private val vAdd: View = findViewById(R.id.vAdd)

    private val adapter = RecyclerCardAdapter()
    private var player: UtilsMediaPlayer? = null

    init {
        vRecycler.layoutManager = LinearLayoutManager(context)
        vRecycler.adapter = adapter
        vAdd.setOnClickListener {
            // The file picker opens only when write permission is granted. A refusal shows a toast
            // and adds nothing.
            ToolsPermission.requestWritePermission({ WidgetFilePicker { addCustom(it) }.asDialogShow() }) {
                ToolsToast.show(R.string.app_error_permission_files)
            }
        }

        // The same resource path as the default of ControllerAppSettings.ringtonePatch.
        val name = ToolsResources.s(R.string.settings_ringtone_1)
        // The URI points at the raw resource named after the lowercased display string.
        adapter.add(CardRingtone(this, name, "android.resource://" + context.packageName + "/raw/" + name.lowercase()))
        // Custom cards show only the file name but keep the full path. The path is what gets
        // compared with the stored setting.
        for (path in customRingtones()) adapter.add(CardRingtone(this, File(path).name, path))

        // The current ringtone is checked silently, without a preview.
        for (card in adapter.get(CardRingtone::class)) if (card.path == ControllerAppSettings.ringtonePatch) card.setChecked(true)
    }

    fun onSelectedChange(card: CardRingtone) {
        ControllerAppSettings.ringtonePatch = card.path
        // The previous preview is stopped before a new player takes its place, so only the latest
        // choice keeps playing.
        stopPreview()
        player = UtilsMediaPlayer()
        player?.setAudioStreamType(AudioManager.STREAM_RING)
        player?.play(card.path)
    }

    override fun onPause() {
        super.onPause()
        // Leaving the screen silences any preview that is still playing.
        stopPreview()
    }

    private fun stopPreview() {
        player?.stop()
        player = null
    }

    /**
     * An added file is stored once and becomes the ringtone.
     */
    private fun addCustom(file: File) {
        val list = customRingtones()
        // The path is appended only when it is absent, so adding the same file twice keeps one
        // entry. The whole array is written back each time.
        if (!list.contains(file.absolutePath))
            ToolsStorage.put(KEY_CUSTOM_RINGTONES, JsonArray().put(*(list + file.absolutePath).toTypedArray()))
        // An existing card for the same path is reused, so a duplicate file does not appear twice
        // in the list.
        var card = adapter.get(CardRingtone::class).firstOrNull { it.path == file.absolutePath }
        if (card == null) {
            card = CardRingtone(this, file.name, file.absolutePath)
            adapter.add(card)
        }
        card.setChecked(false)
    }

    /**
     * A missing key gives an empty list, and null entries are dropped.
     */
    private fun customRingtones(): List<String> = ToolsStorage.getJsonArray(KEY_CUSTOM_RINGTONES)?.strings?.filterNotNull() ?: emptyList()

    companion object {
        const val KEY_CUSTOM_RINGTONES = "SP_KEY_CUSTOM_RINGTONES"
    }
}
