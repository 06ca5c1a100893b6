/*
 * Keeps a snapshot archive for intercom devices. It captures JPEG bytes from a device, a media
 * player or given bytes, and turns them into SnapshotEntity objects in parseCaptureSnapshot, which
 * also writes a per-device cache file and posts EventSnapshotChanged. Archived items go under DIR
 * in external() as one folder per day, and other methods list, delete and prune those folders.
 * captureSnapshotFromCashOrDevice tries three sources in turn: the in-memory snapshotsCash, then
 * the per-device cache file, then a fresh device fetch. Most public methods do their work in
 * ToolsThreads.thread and deliver onComplete or onError through ToolsThreads.main.
 */
package ru.brinetia.intercom.controllers.archive

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Build
import android.os.Environment
import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.tools.ToolsBitmap
import com.evsaria.dev.android.tools.ToolsFilesAndroid
import com.evsaria.dev.java.classes.collections.CashBytes
import com.evsaria.dev.java.libs.debug.Debug
import com.evsaria.dev.java.libs.debug.info
import com.evsaria.dev.java.libs.eventBus.EventBus
import com.evsaria.dev.java.tools.ToolsCollections
import com.evsaria.dev.java.tools.ToolsFiles
import com.evsaria.dev.java.tools.ToolsThreads
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.regex.Pattern
import ru.brinetia.bewardmediaplayer.BrinetiaMediaPlayer
import ru.brinetia.intercom.controllers.app.ControllerAppSettings
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.models.events.EventSnapshotChanged
import ru.brinetia.intercom.models.exceptions.ResponseServerException
import ru.brinetia.intercom.support.ImageLoaderDevice

object ControllerArchive{

    /**
     * Relative path used under both external(), for the archive, and cash(), for the per-device
     * cache files.
     */
    private val DIR = "snapshots/archive"
    /**
     * Age limit in seconds used by clearCash(): 60*60*24 = 86400, one day.
     */
    private val CACHE_TIME = (60 * 60 * 24).toInt()
    /**
     * Holds snapshot bytes keyed by device id string and is filled only by
     * captureSnapshotFromCashOrDevice. It is built with the value 1024*1024*2 = 2097152.
     */
    private val snapshotsCash = CashBytes<String>(1024 * 1024 * 2)

    /**
     * Deletes leftover .avi and .mp4 files from the internal cacheDir in a worker thread, then
     * calls clearIfNeed(), which returns at once when archive cleaning is off.
     */
    fun init() {
        ToolsThreads.thread {
            try {
                val files = SupAndroid.appContext!!.cacheDir.listFiles()
                if (files != null) for (file in files) {
                    // The length check keeps substring(length - 4) from getting a negative index.
                    // A file named exactly ".mp4" (length 4) is therefore kept.
                    if (file.name.length > 4) {
                        if (file.name.substring(file.name.length - 4) == ".avi" || file.name.substring(file.name.length - 4) == ".mp4") {
                            file.delete()
                        }
                    }
                }
            }catch (e:Exception){
                Debug.err(e)
            }
        }
        clearIfNeed()
    }

    /**
     * Removes stale cache files first, then fetches fresh bytes with ImageLoaderDevice, bypassing
     * its cache in both directions. Loader failures and null bytes are both reported as a plain
     * IOException.
     */
    fun captureSnapshotFromDevice(deviceEntity: Device, putInArchive: Boolean, onComplete: (SnapshotEntity) -> Unit, onError:(e:Exception) -> Unit){
        ToolsThreads.thread {
            try {
                clearCash()
                ImageLoaderDevice(deviceEntity).noCash().noLoadFromCash().setOnError { onError(IOException()) }.intoBytes { bytes ->
                    info("XRequest", "HTTPDevicesServiceImpl getSnapshot [" + (if (bytes != null) bytes.size else "null") + "]")
                    if (bytes == null) {
                        onError(IOException())
                        return@intoBytes
                    }
                    parseCaptureSnapshot(bytes, deviceEntity, putInArchive, onComplete, onError)
                }
            } catch (e: Exception) {
                Debug.err(e)
                ToolsThreads.main { onError(e) }
            }
        }
    }

    /**
     * Compresses the player's current bitmap as JPEG at quality 100 and returns the raw bytes.
     * Nothing is cached or archived here, and a null bitmap is reported as
     * ResponseServerException.
     */
    fun captureSnapshotFromPlayer(brinetiaMediaPlayer: BrinetiaMediaPlayer, onComplete: (ByteArray) -> Unit, onError: (e: Exception) -> Unit) {
        ToolsThreads.thread {
            try {
                val bitmap = brinetiaMediaPlayer.snapshot
                if (bitmap != null) {
                    val outputStream = ByteArrayOutputStream()
                    bitmap.compress(Bitmap.CompressFormat.JPEG, 100, outputStream)
                    val bytes = outputStream.toByteArray()
                    ToolsThreads.main { onComplete(bytes) }
                } else ToolsThreads.main { onError(ResponseServerException()) }
            } catch (e: Exception) {
                Debug.err(e)
                ToolsThreads.main { onError(e) }
            }
        }
    }

    /**
     * Always archives. fileDate replaces the current time, so the day folder and the time in the
     * file name come from that value.
     */
    fun captureSnapshotFromBytesAndArchive(device: Device, bytes: ByteArray, fileDate: Long, onComplete: (SnapshotEntity) -> Unit, onError:(e:Exception) -> Unit){
        ToolsThreads.thread {
            try {
                clearCash()
                parseCaptureSnapshot(bytes, device, true, onComplete, onError, fileDate)
            } catch (e: Exception) {
                Debug.err(e)
                ToolsThreads.main { onError(e) }
            }
        }
    }

    /**
     * Chains the player capture into parseCaptureSnapshot. The outer try only catches errors
     * thrown while starting the chain; failures inside the player capture arrive through onError
     * directly.
     */
    fun captureSnapshotFromPlayerAndArchive(deviceEntity: Device, brinetiaMediaPlayer: BrinetiaMediaPlayer,  putInArchive: Boolean, onComplete: (SnapshotEntity) -> Unit, onError:(e:Exception) -> Unit) {
        ToolsThreads.thread {
            try {
                clearCash()
                captureSnapshotFromPlayer(brinetiaMediaPlayer, { bytes -> parseCaptureSnapshot(bytes, deviceEntity, putInArchive, onComplete, onError) }, onError)
            } catch (e: Exception) {
                Debug.err(e)
                ToolsThreads.main { onError(e) }
            }
        }
    }

    /**
     * Example: on a memory hit, onComplete runs synchronously on the caller's thread and no worker
     * is started. Cache-file and device results are delivered on main after being stored in
     * snapshotsCash.
     */
    fun captureSnapshotFromCashOrDevice(device: Device, putInArchive: Boolean, onComplete: (bytes: ByteArray) -> Unit, onError: (e: Exception) -> Unit) {
        val key = device.id.toString()

        val bytes = snapshotsCash[key]

        if (bytes != null) {
            onComplete(bytes)
            return
        }

        ToolsThreads.thread {
            try {
                // This file is the one parseCaptureSnapshot writes on earlier captures for devices
                // with a non-null hash.
                val bytesFromCash = captureSnapshotFromCash(device)
                if (bytesFromCash != null) {
                    ToolsThreads.main {
                        snapshotsCash.add(key, bytesFromCash)
                        onComplete(bytesFromCash)
                    }
                    return@thread
                }
                // Falls back to a live capture; the snapshot is archived only when putInArchive is
                // true.
                captureSnapshotFromDevice(device, putInArchive, { entity ->
                    ToolsThreads.thread {
                        val mByte = entity.data
                        ToolsThreads.main {
                            // snapshotsCash is written only from main-thread blocks, here and in
                            // the cache-file branch.
                            snapshotsCash.add(key, mByte)
                            onComplete(entity.data)
                        }
                    }
                }, onError)
            } catch (e: Exception) {
                Debug.err(e)
                ToolsThreads.main { onError(e) }
            }
        }
    }

    /**
     * Passes putInArchive = false, so thumbnails are never archived. The bytes are decoded with
     * RGB_565 and the fixed numbers shown, and a null bitmap becomes an IOException.
     */
    fun captureSnapshotFromCashOrDeviceMini(device: Device, onComplete: (bmp: Bitmap) -> Unit, onError: (e: Exception) -> Unit) {
        captureSnapshotFromCashOrDevice(device, false, { data ->
            ToolsThreads.thread {
                val options = BitmapFactory.Options()
                options.inPreferredConfig = Bitmap.Config.RGB_565

                val bmp = ToolsBitmap.decode(data, 200, 200, options, 1920, 1080, false)

                ToolsThreads.main { if (bmp != null) onComplete(bmp) else onError(IOException()) }
            }
        }, onError)
    }

    /**
     * Reads the file synchronously, so callers run it off the main thread as
     * captureSnapshotFromCashOrDevice does. It returns null when the file is missing or the read
     * fails; the failure is logged.
     */
    fun captureSnapshotFromCash(deviceEntity: Device): ByteArray? {
        val file = File(toCashFilePatch(deviceEntity))

        if (file.exists()) {
            try {
                return ToolsFiles.readFile(file)
            } catch (e: Exception) {
                Debug.err(e)
            }
        }

        return null
    }

    /**
     * fileDate defaults to the current time. Only captureSnapshotFromBytesAndArchive overrides it.
     */
    private fun parseCaptureSnapshot(data: ByteArray, deviceEntity: Device, putInArchive: Boolean, onComplete: (SnapshotEntity) -> Unit, onError:(e:Exception) -> Unit, fileDate: Long = System.currentTimeMillis()){
        ToolsThreads.thread {
            try {
                val timeStartCapture = System.currentTimeMillis()
                val snapshot = SnapshotEntity(fileDate)
                snapshot.data = data
                // Measures only the time between two consecutive clock reads, so the recorded
                // capture time is close to zero.
                snapshot.setTimeCapture(System.currentTimeMillis() - timeStartCapture)
                snapshot.deviceName = deviceEntity.name

                // Kotlin renders a null hash as "null" in the file name, so without this check all
                // hashless devices would share one cache file.
                if (deviceEntity.hash != null) {
                    // The old file is deleted before the write, so the new bytes replace the old
                    // ones.
                    File(toCashFilePatch(deviceEntity)).delete()
                    ToolsFilesAndroid.writeFile(toCashFilePatch(deviceEntity), data)
                }

                if (putInArchive)
                    saveSnapshotNow(deviceEntity.name, snapshot)

                // The event is posted before onComplete, so listeners already see the new cache
                // file. Errors in this method are passed to onError without Debug.err.
                ToolsThreads.main {
                    EventBus.post(EventSnapshotChanged(deviceEntity.id))
                    onComplete(snapshot)
                }
            } catch (e: Exception) {
                ToolsThreads.main { onError(e) }
            }
        }
    }

    /**
     * Removes only the in-memory entry. The per-device cache file stays, so the next
     * captureSnapshotFromCashOrDevice call serves it from disk.
     */
    fun clearCash(device: Device){
        snapshotsCash.remove(device.id.toString())
    }

    /**
     * Deletes day folders older than the archiveStorageDepth setting, but only when archive
     * cleaning is enabled.
     */
    fun clearIfNeed() {
        if (!ControllerAppSettings.isCleaningArchive)
            return

        ToolsThreads.thread {
            try {
                // Sets the cutoff to midnight at the start of the day archiveStorageDepth days
                // ago.
                val now = Calendar.getInstance()
                now.add(Calendar.DATE, -ControllerAppSettings.archiveStorageDepth)
                now.set(Calendar.MINUTE, 0)
                now.set(Calendar.HOUR_OF_DAY, 0)
                now.set(Calendar.SECOND, 0)
                now.set(Calendar.MILLISECOND, 0)

                // date keeps the current time of day while only year, month and day are set from
                // the folder name. Example with depth 7: the folder from exactly 7 days ago
                // compares after the cutoff midnight and is kept, while the folder from 8 days ago
                // is deleted.
                val date = Calendar.getInstance()

                val files = File(external(), DIR).listFiles()
                if (files != null)
                    for (file in files) {
                        try {
                            // Folder names follow the yyyy_MM_dd form that saveSnapshotNow uses.
                            // The month is reduced by 1 because Calendar months start at 0, and
                            // names that don't parse are logged and kept.
                            val s = file.name.split("_").toTypedArray()
                            date.set(Calendar.YEAR, s[0].toInt())
                            date.set(Calendar.MONTH, s[1].toInt() - 1)
                            date.set(Calendar.DAY_OF_MONTH, s[2].toInt())

                            if (date.timeInMillis < now.timeInMillis) {

                                // The files are deleted first because File.delete() fails on a
                                // directory that isn't empty.
                                val files2 = file.listFiles()
                                if (files2 != null) {
                                    for (file1 in files2)
                                        file1.delete()
                                }

                                file.delete()
                            }
                        } catch (e: Exception) {
                            Debug.err(e)
                        }
                    }

            } catch (e: Exception) {
                Debug.err(e)
            }
        }
    }

    /**
     * Each id is a day folder name, as produced by getDayGroups. Ids with no matching folder are
     * skipped without error.
     */
    fun deleteDayGroups(dayGroupIds: ArrayList<String>, onComplete: () -> Unit, onError:(e:Exception) -> Unit) {
        ToolsThreads.thread {
            try {

                val dir = File(external(), DIR)

                for (id in dayGroupIds) {
                    val f = File(dir, id)
                    if (f.exists()) {

                        val files = f.listFiles()
                        // The folder itself is deleted only when listFiles() returned an array.
                        if (files != null) {
                            for (file in files)
                                file.delete()

                            f.delete()
                        }

                    }
                }

                ToolsThreads.main { onComplete() }
            } catch (e: Exception) {
                ToolsThreads.main { onError(e) }
            }
        }
    }

    /**
     * A file matches when its first two underscore-separated parts equal the id, which is the same
     * id getSnapshots builds. The directory is listed again for each id.
     */
    fun deleteSnapshots(dayGroupId: String, snapshotsIds: ArrayList<String>, onComplete: () -> Unit, onError:(e:Exception) -> Unit) {
        ToolsThreads.thread {
            try {

                val dir = File(external(), "$DIR/$dayGroupId")

                for (id in snapshotsIds) {

                    val files = dir.listFiles()

                    if (files != null) for (file in files) {
                        try {
                            val s = file.name.split("_").toTypedArray()
                            if (s[0] + "_" + s[1] == id) file.delete()
                        } catch (e: Exception) {
                            Debug.err(e)
                        }

                    }
                }


                // Removes the day folder once no files are left in it.
                val f = dir.listFiles()
                if (f == null || f.isEmpty())
                    dir.delete()

                ToolsThreads.main { onComplete() }
            } catch (e: Exception) {
                ToolsThreads.main { onError(e) }
            }
        }
    }

    fun getDayGroups(onComplete: (ArrayList<DayGroupEntity>) -> Unit, onError: (e: Exception) -> Unit) {
        ToolsThreads.thread {
            try {
                val dayGroups = getDayGroupsFromDevice()
                // Sorts with the newest day first, by comparing dates in descending order.
                ToolsCollections.sort(dayGroups) { o1, o2 -> o2.date.timeInMillis.compareTo(o1.date.timeInMillis) }
                ToolsThreads.main { onComplete(dayGroups) }
            } catch (e: Exception) {
                ToolsThreads.main { onError(e) }
            }
        }
    }

    /**
     * The DayGroupEntity constructor receives each folder name. Names it rejects are logged and
     * left out of the result.
     */
    private fun getDayGroupsFromDevice(): ArrayList<DayGroupEntity> {
        val out = ArrayList<DayGroupEntity>()

        val dir = File(external(), DIR)
        val ff = dir.listFiles()

        if (ff != null)
            for (file in ff) {
                try {
                    val group = DayGroupEntity(file.name)
                    out.add(group)
                } catch (e: Exception) {
                    Debug.err(e)
                }
            }

        return out
    }

    fun getSnapshots(dayGroupId: String, onComplete: (ArrayList<SnapshotEntity>) -> Unit, onError: (e: Exception) -> Unit) {
        ToolsThreads.thread {
            try {
                val snapshotsEntities = ArrayList<SnapshotEntity>()
                val dir = File(external(), "$DIR/$dayGroupId")

                if (dir.exists()) {
                    val ff = dir.listFiles()

                    if (ff != null) for (file in ff) {

                        try {
                            // Example: "<a>_<b>_Front-Door_…_manual_video.mp4" gives id "<a>_<b>",
                            // device name "Front-Door" and type VIDEO, while names ending in
                            // "auto.jpg" or "manual.jpg" give IMAGE. Device names stay in one part
                            // because saveSnapshotNow replaces '_' with '-'.
                            val s = file.name.split("_").toTypedArray()

                            val snapshot = SnapshotEntity(s[0] + "_" + s[1])
                            snapshot.deviceName = s[2]
                            snapshot.type = if (s[s.size - 1] == "video.avi" || s[s.size - 1] == "video.mp4") SnapshotEntity.Types.VIDEO else SnapshotEntity.Types.IMAGE
                            snapshot.source = file

                            snapshotsEntities.add(snapshot)
                        } catch (e: Exception) {
                            Debug.err(e)
                        }
                    }
                    // Orders the snapshots with the newest first.
                    ToolsCollections.sort(snapshotsEntities) { o1, o2 -> (o2.date.timeInMillis - o1.date.timeInMillis).toInt() }
                }

                ToolsThreads.main { onComplete(snapshotsEntities) }
            } catch (e: Exception) {
                ToolsThreads.main { onError(e) }
            }
        }
    }

    /**
     * fileName becomes the device-name part of the stored file name. The video is copied from file
     * into the archive.
     */
    fun saveVideo(fileName: String, file: File, date: Long, onComplete: () -> Unit, onError: (e: Exception) -> Unit ) {
        val snapshotEntity = SnapshotEntity(date)
        snapshotEntity.date.timeInMillis = date
        snapshotEntity.source = file
        snapshotEntity.type = SnapshotEntity.Types.VIDEO
        saveSnapshot(fileName, snapshotEntity, onComplete, onError)
    }

    fun saveSnapshot(fileName: String, snapshotEntity: SnapshotEntity, onComplete: () -> Unit, onError: (e: Exception) -> Unit) {
        ToolsThreads.thread {
            try {
                saveSnapshotNow(fileName, snapshotEntity)
                ToolsThreads.main { onComplete() }
            } catch (e: Exception) {
                Debug.err(e)
                ToolsThreads.main {
                    onError(e)
                }
            }
        }
    }

    /**
     * Writes to DIR/<yyyy_MM_dd>/<id>_<device>_<yyyy_MM_dd_HH_mm_ss>_<auto|manual>.jpg, or the
     * same name with a _video.mp4 ending. Example: device "Front_Door" is stored as "Front-Door".
     * Any other snapshot type throws IllegalArgumentException.
     */
    private fun saveSnapshotNow(deviceName: String, snapshotEntity: SnapshotEntity) {
        val sdf = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss")
        val sdfDay = SimpleDateFormat("yyyy_MM_dd")

        var dir = String.format("%s/%s", DIR, sdfDay.format(snapshotEntity.date.time))
        // '_' is the field separator that getSnapshots and deleteSnapshots split on, so the device
        // name must not contain it.
        var fileName = deviceName.replace('_', '-')

        if (snapshotEntity.type === SnapshotEntity.Types.IMAGE)
            fileName = String.format("%s_%s_%s_%s.jpg", snapshotEntity.id, fileName, sdf.format(snapshotEntity.date.time), if (snapshotEntity.mode == SnapshotEntity.MODE_AUTO) "auto" else "manual")
        else if (snapshotEntity.type === SnapshotEntity.Types.VIDEO)
            fileName = String.format("%s_%s_%s_%s_video.mp4", snapshotEntity.id,fileName, sdf.format(snapshotEntity.date.time), if (snapshotEntity.mode == SnapshotEntity.MODE_AUTO) "auto" else "manual")
        else throw IllegalArgumentException()

        // Characters not allowed in file names are replaced with a backslash
        fileName = fileName
                .replace('/', '\\')
                .replace(':', '\\')
                .replace('#', '\\')
                .replace('%', '\\')
                .replace('?', '\\')

        File(external(),dir).mkdirs()
        val file = File(external(),"$dir/$fileName")
        // Deletes any file with the same name so the write replaces it.
        file.delete()

        // In-memory data is written when there is no source file; otherwise the source file's
        // contents are copied.
        if (snapshotEntity.source == null) {
            val data = snapshotEntity.data
            if(data != null) ToolsFilesAndroid.writeFile(file.absolutePath, data)
        } else {
            val source = snapshotEntity.source
            if(source != null) ToolsFilesAndroid.writeFile(file.absolutePath, ToolsFiles.readFile(source))
        }

        // source now points at the archived copy, so callers see where the item was stored.
        snapshotEntity.source = file
    }

    /**
     * Deletes every file in the cache DIR whose name doesn't match the pattern or whose captured
     * time is older than the cutoff. Example: CACHE_TIME 86400 puts the cutoff one day before now.
     */
    private fun clearCash(){
        try {
            val dateAnd = Calendar.getInstance()
            dateAnd.add(Calendar.SECOND, -CACHE_TIME)

            val files = File("${cash()}/$DIR").listFiles()
            if(files!=null) {
                for (file in files) {
                    // Group 3 of the file name holds the capture time in milliseconds
                    val pattern = Pattern.compile("(.*)_(-?\\d+_\\d+)_(\\d+)_(\\d+)(.*)")
                    val matcher = pattern.matcher(file.name)
                    val allow = if (matcher.matches()) {
                        val time = matcher.group(3).toLong()
                        val c = Calendar.getInstance()
                        c.timeInMillis = time
                        // Only files newer than the cutoff are kept.
                        c.compareTo(dateAnd) > 0
                    } else false

                    if (!allow) file.delete()
                }
            }
        }catch (e:Exception){
            Debug.err(e)
        }
    }

    /**
     * Uses the external cache directory while external storage is mounted, otherwise the internal
     * cacheDir.
     */
    fun cash(): File? {
        return if (Environment.MEDIA_MOUNTED == Environment.getExternalStorageState()) {
            SupAndroid.appContext!!.externalCacheDir
        }else{
            SupAndroid.appContext!!.cacheDir
        }
    }

    /**
     * parseCaptureSnapshot writes this path and captureSnapshotFromCash reads it, so both must
     * keep building it the same way.
     */
    private fun toCashFilePatch(deviceEntity: Device) :String {
        return "${cash()}/$DIR${toCashFileName(deviceEntity)}"
    }

    private fun toCashFileName(deviceEntity: Device) = "${deviceEntity.hash}.jpg"

    /**
     * Throws StorageNotFoundException when external storage isn't mounted. Callers run it inside
     * try blocks, so the exception reaches onError or is logged.
     */
    fun external(): File? {

        if (Environment.MEDIA_MOUNTED != Environment.getExternalStorageState())
            throw StorageNotFoundException()

        // From KitKat onward, the app-specific external files directory is used. Older versions
        // build the same location by hand and create it if it is missing.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
            return SupAndroid.appContext!!.getExternalFilesDir(null)
        } else {
            val externalStorage = Environment.getExternalStorageDirectory()
            val fullPath = externalStorage.absolutePath + "/Android/data/" + SupAndroid.appContext!!.packageName + "/files"
            val dir = File(fullPath)
            if (!dir.exists()) dir.mkdirs()
            return dir
        }
    }


}
