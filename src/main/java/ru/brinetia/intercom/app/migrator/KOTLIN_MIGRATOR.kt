/*
 * Runs one-time moves of data from the old preference store into ToolsStorage, turning string
 * arrays into JsonArray values. migrate first opens the old store under a name built from the
 * package name, which must happen before the two steps because both read from it. Each step keeps
 * its own done flag in ToolsStorage and returns at once when that flag is set.
 */
package ru.brinetia.intercom.app.migrator

import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.models.EventBluetoothScoStateChanged
import com.evsaria.dev.android.models.EventMediaButtonPress
import com.evsaria.dev.android.tools.ToolsStorage
import com.evsaria.dev.java.libs.json.JsonArray
import ru.brinetia.intercom.models.events.EventOpenDoorController
import ru.brinetia.intercom.ui.app_settings.ringtone.ScreenRingtoneChange

object KOTLIN_MIGRATOR {

    fun kclass_EventBluetoothScoStateChanged() = EventBluetoothScoStateChanged::class
    fun kclass_EventMediaButtonPress() = EventMediaButtonPress::class
    fun kclass_EventOpenDoorController() = EventOpenDoorController::class

    @Suppress("DEPRECATION")
    fun migrate(){

        val context = SupAndroid.appContext!!
        val prefName = "APP_PREF_${context.packageName}"

        Old_ToolsStorage.init(prefName)
        migrateStorageRingtones()
        migrateStorageBells()
    }

    fun migrateStorageRingtones() {
        val key = "KOTLIN_MIGRATOR.migrateStorageRingtones"
        val migrated = ToolsStorage.getBoolean(key, false)
        if(migrated) return

        // The flag is written before copying, so a step that throws midway is not run again.
        ToolsStorage.put(key, true)

        // With no saved ringtones, the empty default still writes an empty JsonArray over the key.
        val stringArray = Old_ToolsStorage.getStringArray(ScreenRingtoneChange.KEY_CUSTOM_RINGTONES, arrayOf<String>())
        val array = JsonArray()
        for (r in stringArray) array.put(r)
        ToolsStorage.put(
            ScreenRingtoneChange.KEY_CUSTOM_RINGTONES,
            array
        )
    }

    fun migrateStorageBells() {
        val key = "KOTLIN_MIGRATOR.migrateStorageBells"
        val migrated = ToolsStorage.getBoolean(key, false)
        if(migrated) return

        ToolsStorage.put(key, true)

        val key2 = "SP_KEY_BELL_SCHEDULE"
        // Unlike the ringtone step, an absent old value ends the step here without writing
        // anything.
        val stringArray = Old_ToolsStorage.getStringArray(key2, null) ?: return
        val array = JsonArray()
        for (r in stringArray) array.put(r)
        ToolsStorage.put(key2, array)
    }

}
