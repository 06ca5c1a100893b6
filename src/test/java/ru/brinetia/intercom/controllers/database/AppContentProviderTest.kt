package ru.brinetia.intercom.controllers.database

import android.content.ContentValues
import android.database.sqlite.SQLiteDatabase
import android.os.Environment
import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.tools.ToolsStorage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowEnvironment
import ru.brinetia.intercom.AppTest
import ru.brinetia.intercom.controllers.archive.ControllerArchive
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.controllers.journal.ControllerJournal
import ru.brinetia.intercom.ui.app_settings.ringtone.ScreenRingtoneChange
import ru.brinetia.intercom.ui.device_list.ScreenDeviceList
import java.io.File
import java.text.SimpleDateFormat
import java.util.Date

class AppContentProviderTest : AppTest() {

    /**
     * Every use throws if SupAndroid has no application context.
     */
    private val context get() = SupAndroid.appContext!!

    /** The database as version 26 (or 28, with 27's device columns) left it: the tables and columns the upgrade steps add to. */
    private fun oldDatabase(schema: Int = 26) {
        // The file is deleted first, so the provider opens only these tables and not a database a
        // previous test or the App created.
        val file = context.getDatabasePath("brinetia.db")
        file.parentFile!!.mkdirs()
        SQLiteDatabase.deleteDatabase(file)
        SQLiteDatabase.openOrCreateDatabase(file, null).apply {
            execSQL("create table doors(_id integer primary key autoincrement, name text, icon integer, position integer, camera_id integer, enable integer)")
            execSQL("create table LOGS(_id integer primary key autoincrement, log_type text, log_comment text, log_date integer)")
            execSQL("create table SCHEDULE_SETTINGS(_id integer primary key autoincrement, is_activ text, time_start text, time_finish text, monday text, tuesday text, wednesday text, thursday text, friday text, saturday text, sunday text)")
            execSQL("create table CAMERA_DIRECTORY(_id integer primary key autoincrement, ip text, mac text, dataPort text, webPort text, rtspPort text, stream integer, type integer, user text, pass text, name text"
                    + (if (schema == 28) ", model text, url text, device_type integer)" else ")"))
            // Only the columns of version 26 get a value; the assertions on mute, camDriveValue
            // and contacts check what the upgrade fills in for the rest.
            execSQL("insert into CAMERA_DIRECTORY(ip, mac, dataPort, webPort, rtspPort, stream, type, user, pass, name) values (?,?,?,?,?,?,?,?,?,?)",
                    arrayOf("127.0.0.1", "00:1A:2B:3C:4D:5E", "5000", "0", "554", 1, 1, "admin", PASSWORD, "Porch"))
            execSQL("insert into LOGS(log_type, log_comment, log_date) values (?,?,?)", arrayOf("door", "Old entry", 1000L))
            // The provider sees this older version on open and upgrades from it: 26 or 28 here.
            version = schema
            close()
        }
    }

    @Test
    fun anOldInstallIsUpgradedAndCleanedAtStart() {
        // What an older version left: database v26, archive days, stale cache clips, the old ringtone list.
        oldDatabase()
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        val day = SimpleDateFormat("yyyy_MM_dd")
        val archive = File(ControllerArchive.external(), "snapshots/archive")
        // Archive days are folders named yyyy_MM_dd. The day 40 days back must go and the one 5
        // days back must stay, so the age limit lies between them.
        val old = File(archive, day.format(Date(System.currentTimeMillis() - 40 * 86400000L))).apply { mkdirs() }
        val recent = File(archive, day.format(Date(System.currentTimeMillis() - 5 * 86400000L))).apply { mkdirs() }
        File(old, "1_Porch_x_0.jpg").writeText("jpg")
        File(recent, "2_Porch_x_0.jpg").writeText("jpg")
        // Of the cache files, the .mp4 clip and the share folder must go and the .jpg must stay.
        val clip = File(context.cacheDir, "clip.mp4").apply { writeText("mp4") }
        val picture = File(context.cacheDir, "keep.jpg").apply { writeText("jpg") }
        val share = File(context.externalCacheDir, "sup_share_cash/a.jpg").apply { parentFile!!.mkdirs(); writeText("jpg") }
        // Without the migrator's key the start takes the stored ringtone string as not yet
        // converted; afterwards it must read back as a JSON array of the two paths.
        context.getSharedPreferences("APP_PREF_" + context.packageName, 0).edit()
                .remove("KOTLIN_MIGRATOR.migrateStorageRingtones")
                .putString(ScreenRingtoneChange.KEY_CUSTOM_RINGTONES, "/music/a.mp3сп_0/music/b.ogg").commit()

        // The process starts again: a fresh provider on the same files, then the App.
        Robolectric.buildContentProvider(AppContentProvider::class.java).create(Contract.AUTHORITY)
        RuntimeEnvironment.getApplication().onCreate()
        launch()

        val list = screen<ScreenDeviceList>()
        // The upgrade and the list run after launch returns, hence the wait.
        waitFor(5000, "old device listed") { "Porch" in texts(list) }
        val device = ControllerDevices.getAllDevices(true).single()
        assertTrue(device.isMute)
        assertEquals(-1, device.camDriveValue)
        assertEquals(0, ControllerDevices.getController(device.id).contacts.size)
        // The App may journal its own start entries, so only the entry written by the old version
        // is compared.
        assertEquals(listOf("Old entry"), journal().filter { it.startsWith("Old") })

        // The cleaning runs in the background; the recent day, the .jpg and the share folder are
        // checked only after the old day is gone.
        waitFor(5000, "archive cleaned") { !old.exists() }
        assertTrue(File(recent, "2_Porch_x_0.jpg").exists())
        waitFor(5000, "cache cleaned") { !clip.exists() }
        assertTrue(picture.exists())
        assertFalse(share.exists())
        assertEquals(listOf("/music/a.mp3", "/music/b.ogg"), ToolsStorage.getJsonArray(ScreenRingtoneChange.KEY_CUSTOM_RINGTONES)!!.strings.toList())
    }

    @Test
    fun aVersion28InstallIsUpgradedToo() {
        oldDatabase(28)
        Robolectric.buildContentProvider(AppContentProvider::class.java).create(Contract.AUTHORITY)
        RuntimeEnvironment.getApplication().onCreate()
        launch()
        waitFor(5000, "old device listed") { "Porch" in texts(screen<ScreenDeviceList>()) }
        val device = ControllerDevices.getAllDevices(true).single()
        assertTrue(device.isMute)
        assertEquals(-1, device.camDriveValue)
    }

    @Test
    fun theJournalKeepsTheNewestThousandEntries() {
        // Dates rise with i (1 000 001 to 1 001 003), so keeping the newest thousand drops entries
        // 1 to 3 and keeps 4 to 1003.
        for (i in 1..1003) ControllerJournal.addLog("door", "Entry $i", 0, 1_000_000L + i)
        val kept = journal()
        assertEquals(1000, kept.size)
        assertFalse("Entry 3" in kept)
        assertTrue("Entry 4" in kept && "Entry 1003" in kept)

        // An entry dated earlier than all kept ones is dropped at once.
        ControllerJournal.addLog("door", "Late", 0, 5L)
        assertFalse("Late" in journal())

        // Other tables are not trimmed.
        for (i in 1..1001) context.contentResolver.insert(Contract.Contacts.CONTENT_URI, ContentValues().apply { put("number", i); put("device_id", 7) })
        assertEquals(1001, ControllerDevices.getController(7).contacts.size)
    }

    private fun journal(): List<String> {
        // Newest first, by log_date.
        val c = context.contentResolver.query(Contract.Logs.CONTENT_URI, null, null, null, "log_date DESC")!!
        val list = ArrayList<String>()
        while (c.moveToNext()) list += c.getString(c.getColumnIndexOrThrow("log_comment"))
        c.close()
        return list
    }
}
