/*
 * Exposes user settings as properties backed by ToolsStorage, so each get reads and each set
 * writes the stored value under its SP_ key, with nothing cached here. Defaults apply only while a
 * key is missing, and the ringtone path and duplex defaults are computed at each read.
 */
package ru.brinetia.intercom.controllers.app

import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.tools.ToolsStorage
import java.io.File
import ru.brinetia.intercom.R

object ControllerAppSettings {

    /**
     * Takes the last path segment of ringtonePatch, so the default URI ending in "/raw/name" gives
     * "name".
     */
    val ringtoneName: String get() = File(ringtonePatch).name

    var disturb: Long get() = ToolsStorage.getLong(SP_DISTURB, 0)
        set(value) { ToolsStorage.put(SP_DISTURB, value) }

    var isBell: Boolean get() = ToolsStorage.getBoolean(SP_BELL_STATE, true)
        set(value) { ToolsStorage.put(SP_BELL_STATE, value) }

    var isExpandOnCall: Boolean get() = ToolsStorage.getBoolean(SP_EXPAND_STATE, true)
        set(value) { ToolsStorage.put(SP_EXPAND_STATE, value) }

    var isOnlyIncoming: Boolean get() = ToolsStorage.getBoolean(SP_ONLY_INCOMING, true)
        set(value) { ToolsStorage.put(SP_ONLY_INCOMING, value) }

    var isAutoSnapshot: Boolean get() = ToolsStorage.getBoolean(SP_AUTO_CAPTURE_SNAPSHOT, true)
        set(value) { ToolsStorage.put(SP_AUTO_CAPTURE_SNAPSHOT, value) }

    var isCleaningArchive: Boolean get() = ToolsStorage.getBoolean(SP_CLEANING_ARCHIVE, true)
        set(value) { ToolsStorage.put(SP_CLEANING_ARCHIVE, value) }

    /**
     * With no stored value, duplex defaults to on when an echo canceler is available or
     * ToolsAndroid.isDirectToTV() returns true, so the default can differ between devices.
     */
    var isDuplex: Boolean get() = ToolsStorage.getBoolean(SP_DUPLEX, ToolsAndroid.isEchoCancelerAvailable() || ToolsAndroid.isDirectToTV())
        set(value) { ToolsStorage.put(SP_DUPLEX, value) }

    fun getMicGainValue() = ToolsStorage.getFloat(SP_MIC_GAIN_VALUE, 0f)

    fun setMicGainValue(value: Float) = ToolsStorage.put(SP_MIC_GAIN_VALUE, value)

    var archiveStorageDepth: Int get() = ToolsStorage.getInt(SP_ARCHIVE_STORAGE_DEPTH, 30)
        set(value) { ToolsStorage.put(SP_ARCHIVE_STORAGE_DEPTH, value) }

    /**
     * An unset path falls back to a raw resource URI built from the package name and the
     * lowercased string settings_ringtone_1. That read needs SupAndroid.appContext to be set, or
     * the !! throws.
     */
    var ringtonePatch: String get() = ToolsStorage.getString(SP_RINGTONE_PATH, null) ?: ("android.resource://" + SupAndroid.appContext!!.getPackageName() + "/raw/" + ToolsResources.s(R.string.settings_ringtone_1).lowercase())
        set(v) { ToolsStorage.put(SP_RINGTONE_PATH, v) }

    var autoHideOnBellTime: Long get() = ToolsStorage.getLong(SP_AUTO_HIDE_ON_BELL_TIME, 25000L)
        set(value) { ToolsStorage.put(SP_AUTO_HIDE_ON_BELL_TIME, value) }

    //
    //  Consts
    //

    const val SP_DISTURB = "SP_DISTURB"
    /**
     * These strings are the storage key names, so renaming one hides values saved under the old
     * name and the getters return their defaults.
     */
    const val SP_BELL_STATE = "SP_BELL_STATE"
    const val SP_MIC_GAIN_VALUE = "SP_MIC_GAIN_VALUE"
    const val SP_EXPAND_STATE = "SP_EXPAND_STATE"
    const val SP_ARCHIVE_STORAGE_DEPTH = "SP_ARCHIVE_STORAGE_DEPTH"
    const val SP_AUTO_CAPTURE_SNAPSHOT = "SP_AUTO_CAPTURE_SNAPSHOT"
    const val SP_CLEANING_ARCHIVE = "SP_CLEANING_ARCHIVE"
    const val SP_ONLY_INCOMING = "SP_ONLY_INCOMING"
    const val SP_RINGTONE_PATH = "SP_RINGTONE_PATH"
    const val SP_DUPLEX = "SP_DUPLEX"
    const val SP_AUTO_HIDE_ON_BELL_TIME = "SP_AUTO_HIDE_ON_BELL_TIME"

}
