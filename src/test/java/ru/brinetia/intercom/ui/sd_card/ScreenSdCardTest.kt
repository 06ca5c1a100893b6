/*
 * Drives the SD-card day list and the local archive screens end to end against the station the
 * tests talk to. A bell gives the station a photo and a video. openDay then goes through the
 * device list's SD icon and its calendar to a ScreenSdCard, and cards reads that screen's
 * CardContent entries from its RecyclerCardAdapter. Saved items land under
 * snapshots/archive/<yyyy_MM_dd>/, and archived finds them again by door name and second-precision
 * timestamp. The archive test builds its own items with MP6_to_MP4_Writer and ControllerArchive,
 * then walks the folder, day and view screens with cardsOf and confirm.
 */
package ru.brinetia.intercom.ui.sd_card

import android.content.Intent
import android.net.Uri
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import android.widget.VideoView
import androidx.recyclerview.widget.RecyclerView
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.views.support.adapters.recycler_view.RecyclerCardAdapter
import com.googlecode.mp4parser.authoring.container.mp4.MovieCreator
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import ru.brinetia.intercom.R
import ru.brinetia.intercom.SharedStorageTest
import ru.brinetia.intercom.controllers.api.sdk.ControllerApiSdk
import ru.brinetia.intercom.controllers.api.sdk.sd_card.MP6_to_MP4_Writer
import ru.brinetia.intercom.controllers.archive.ControllerArchive
import ru.brinetia.intercom.controllers.archive.SnapshotEntity
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.ui.archive.day.CardArchiveDay
import ru.brinetia.intercom.ui.archive.day.ScreenArchiveDay
import ru.brinetia.intercom.ui.archive.folders.CardArchiveFolders
import ru.brinetia.intercom.ui.archive.folders.ScreenArchiveFolders
import ru.brinetia.intercom.ui.archive.views.ScreenArchiveView
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.ui.device_list.ScreenDeviceList
import java.io.ByteArrayInputStream
import java.io.File
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Date
import javax.imageio.ImageIO

class ScreenSdCardTest : SharedStorageTest() {

    /**
     * One bell, then the whole path for both of its recordings: listed for the day, opened, saved
     * to the archive and, for the video, shared.
     */
    @Test
    fun dayOfRecordingsPhotoAndVideoToArchiveAndShare() {
        launch()
        // Cleared under the station's monitor, the same lock every read here takes, so after the
        // bell the last photo and the last video are the bell's own.
        synchronized(station) { station.recordings.clear() }
        station.bell()
        val photo = synchronized(station) { station.recordings.last { it.photo } }
        val video = synchronized(station) { station.recordings.last { !it.photo } }
        // The name "Door" matters later: archived only matches files whose name holds "_Door_".
        val sd = openDay(storeStation("Door"), photo.start)
        waitFor(15000, "day list") { cards(sd).size == 2 }
        // Sorting the booleans descending puts true first, so the check holds in either list order
        // and still demands exactly one photo and one video.
        assertEquals(listOf(true, false), cards(sd).map { it.mCardFile.isSnapshot }.sortedDescending())
        assertTrue(cards(sd).all { it.mCardFile.timeStart == photo.start })

        // the photo: shown, then saved to the archive as the very JPEG the station holds
        tap(cards(sd).first { it.mCardFile.isSnapshot }.getView()!!)
        val vDownload = sd.findViewById<View>(R.id.vDownload)
        // The download button only becomes enabled once the photo has loaded, so it serves as the
        // ready signal.
        waitFor(10000, "photo") { vDownload.isEnabled }
        tap(vDownload)
        waitFor { lastToast() == "Saved to archive" }
        val jpg = archived(photo.start, ".jpg")
        // Byte equality with the station's data shows the archive stores the JPEG as received;
        // ImageIO then confirms it decodes.
        assertArrayEquals(photo.data, jpg.readBytes())
        assertNotNull(ImageIO.read(ByteArrayInputStream(jpg.readBytes())))

        // the video: downloaded, converted to MP4 and played
        tap(cards(sd).first { !it.mCardFile.isSnapshot }.getView()!!)
        val vVideo = sd.findViewById<View>(R.id.vVideo)
        // Both conditions are needed: the player view is visible and the download button is
        // enabled, which together mean the MP4 conversion has finished.
        waitFor(30000, "mp4") { vVideo.visibility == View.VISIBLE && vDownload.isEnabled }
        // The converted clip is written to this temp file, which both the player and the later
        // archive and share steps read.
        val mp4 = ControllerApiSdk.sdCardVideoTempFile()
        assertMp4(mp4)
        tap(vVideo.findViewById<View>(R.id.vPause))
        val player = find(vVideo) { it is VideoView } as VideoView
        assertEquals(mp4.absolutePath, shadowOf(player).videoPath)
        // stopped before the seek that play() repeats 500 ms later
        (vVideo as ViewVideo).onKeyPressed(KeyEvent.KEYCODE_MEDIA_STOP)
        // 700 ms outlasts the 500 ms delay, so no delayed seek is still pending when the download
        // tap follows.
        pass(700)

        tap(vDownload)
        waitFor { archived(video.start, "_video.mp4").exists() }
        // The archived "_video.mp4" must be the same bytes as the converted temp file.
        assertArrayEquals(mp4.readBytes(), archived(video.start, "_video.mp4").readBytes())

        // sharing copies the clip into the cache and offers it to other apps
        tap(sd.findViewById<View>(R.id.vShare))
        // The shared name carries the video start only to the minute (dd_MM_yyyy__HH_mm), unlike
        // the archive names, which go to the second.
        val shared = File(ControllerArchive.cash(), "intercom_sd_${SimpleDateFormat("dd_MM_yyyy__HH_mm").format(Date(video.start))}.mp4")
        waitFor { shared.exists() }
        assertArrayEquals(mp4.readBytes(), shared.readBytes())
        // Robolectric records started activities; the next one must be the chooser wrapping the
        // send intent.
        val chooser = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Uri.fromFile(shared), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
    }

    /** More than a page (the station answers 50 records a query): every video, then every photo of the day, newest first. */
    @Test
    fun dayListPagesThroughVideosThenPhotosOfThatDayOnly() {
        launch()
        // Local midnight today, with every field below the hour zeroed.
        val day = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 0); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        synchronized(station) {
            station.recordings.clear()
            // Each record call shows up as one photo and one video, so 60 calls give 120 cards.
            // They are 10 s apart from 01:00:00, so the last (i = 59) starts at 01:09:50.
            for (i in 0 until 60) station.record(day + 3600_000L + i * 10_000L)
            // Three seconds before midnight and one minute into the next day: both must stay out
            // of the list.
            station.record(day - 3000) // the day before
            station.record(day + 86_400_000L + 60_000L) // the next day
        }
        val sd = openDay(storeStation(), day + 3600_000L)
        waitFor(30000, "day list") { cards(sd).size >= 120 }
        // A half-second pause lets any page still on its way arrive before the list is read.
        pass(500)
        val files = cards(sd).map { it.mCardFile }
        assertEquals(60, files.count { it.isSnapshot })
        // The videos are exactly the 60 of that day, newest first: 01:09:50 leads and 01:00:00
        // ends.
        assertEquals((0 until 60).map { day + 3600_000L + it * 10_000L }.reversed(), files.filter { !it.isSnapshot }.map { it.timeStart })
        // sortedByDescending is stable, so this equality holds only if the list is already in
        // non-increasing start time. Photo and video pairs with the same time may sit in either
        // order.
        assertEquals(files.sortedByDescending { it.timeStart }.map { it.timeStart }, files.map { it.timeStart })
    }

    /** A day the station refuses (login error) is tried again, then the screen says so and closes. */
    @Test
    fun refusedDayListClosesTheScreenWithAnError() {
        launch()
        val device = storeStation()
        // The probe has to fill in the device's data port first; the SD screen is built only after
        // dataPort is positive.
        ControllerDevices.updateAllDoorStations(false) {}
        waitFor(10000, "sd icon") { device.dataPort > 0 }
        // The station now rejects the stored password, so every day-list query fails with a login
        // error.
        station.password = "Changed1"
        try {
            // Dialogs already open are counted first, so the final check sees only a progress
            // dialog left by the SD screen.
            val dialogs = ShadowDialog.getShownDialogs().count { it.isShowing }
            // Built directly instead of through the calendar, so the screen's own failure path is
            // what closes it.
            val sd = ScreenSdCard(device, System.currentTimeMillis(), WidgetSdCardCalendar(device))
            Navigator.to(sd)
            // Both conditions: a toast and a navigation away from sd.
            waitFor(15000, "error") { lastToast() != null && Navigator.getCurrent() !== sd }
            assertEquals(activity.get().getString(R.string.app_error_not_available_device), lastToast())
            assertTrue(Navigator.getCurrent() is ScreenDeviceList)
            assertEquals("no progress left over the list", dialogs, ShadowDialog.getShownDialogs().count { it.isShowing })
        } finally {
            // Restored in finally so a failed assertion doesn't leave later tests logging in with
            // the wrong password.
            station.password = PASSWORD
        }
    }

    /** The archive by day (names, grouping, newest first), the view pager, share, delete an item, delete a day. */
    @Test
    fun archiveByDayViewShareAndDelete() {
        launch()
        // The underscore in the name shows up as a hyphen in file names and captions
        // ("Front-Door").
        val device = Device().apply { name = "Front_Door" }
        // Yesterday at 10:00 local time; day2 adds 23 hours, giving today at 09:00.
        val day1 = Calendar.getInstance().apply { add(Calendar.DATE, -1); set(Calendar.HOUR_OF_DAY, 10); set(Calendar.MINUTE, 0); set(Calendar.SECOND, 0); set(Calendar.MILLISECOND, 0) }.timeInMillis
        val day2 = day1 + 86_400_000L - 3600_000L
        val jpeg = synchronized(station) { station.recordings.first { it.photo }.data }
        // An empty file in the cache that the writer fills before onFinish archives it.
        val clip = File(ControllerArchive.cash(), "clip/sd_card_video.mp4").apply { parentFile!!.mkdirs(); createNewFile() }
        val writer = MP6_to_MP4_Writer(clip)
        var saved = 0
        // Each success callback counts one saved item; the error callbacks throw, so a failed save
        // fails the test.
        writer.onFinish = { ControllerArchive.saveVideo(device.name, clip, day2 + 3600_000L, { saved++ }) { throw it } }
        writer.onNewData(synchronized(station) { station.recordings.first { !it.photo }.data })
        writer.onStreamEnd()
        for (t in listOf(day1, day2)) ControllerArchive.captureSnapshotFromBytesAndArchive(device, jpeg, t, { saved++ }) { throw it }
        // Three items in total: the video at day2 + 1 h (10:00 today) and snapshots at day1 and
        // day2.
        waitFor(30000, "archive") { saved == 3 }

        val dir = File(ControllerArchive.external(), "snapshots/archive")
        val f = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss")
        // Day folders are named by the first 10 characters of the pattern, i.e. yyyy_MM_dd.
        assertEquals(listOf(f.format(day1).take(10), f.format(day2).take(10)), dir.list()!!.sorted())
        // false sorts before true, so the JPEG comes first and the MP4 second.
        val names = File(dir, f.format(day2).take(10)).list()!!.sortedBy { it.endsWith(".mp4") }
        assertEquals(2, names.size)
        // Name layout: digits, the capture time in ms, the device name with "_" turned into "-",
        // the formatted time, then "manual".
        assertTrue(names[0], names[0].matches(Regex("\\d+_${day2}_Front-Door_${f.format(day2)}_manual.jpg")))
        assertTrue(names[1], names[1].matches(Regex("\\d+_${day2 + 3600_000L}_Front-Door_${f.format(day2 + 3600_000L)}_manual_video.mp4")))
        // A file that isn't an archive item; later checks show deletes leave it alone.
        File(dir, f.format(day2).take(10) + "/notes.txt").writeText("not an archive item")

        screen<ScreenDeviceList>()
        tap(activity.get().findViewById<View>(R.id.vMenu))
        // Archive is reached from the device list's menu popup, found by its label.
        tap(find(shadowOf(RuntimeEnvironment.getApplication()).latestPopupWindow.contentView) { it is TextView && it.text == "Archive" }!!)
        val folders = screen<ScreenArchiveFolders>()
        waitFor { cardsOf(folders, CardArchiveFolders::class).size == 2 }
        // Newest day first: today's folder, then yesterday's.
        assertEquals(listOf(f.format(day2).take(10), f.format(day1).take(10)), cardsOf(folders, CardArchiveFolders::class).map { it.dayGroup.id })
        tap(cardsOf(folders, CardArchiveFolders::class)[0].view!!.findViewById<View>(R.id.vTouch))

        val day = screen<ScreenArchiveDay>()
        waitFor { cardsOf(day, CardArchiveDay::class).size == 2 }
        // Within a day the 10:00 video comes before the 09:00 image, newest first.
        assertEquals(listOf(SnapshotEntity.Types.VIDEO, SnapshotEntity.Types.IMAGE), cardsOf(day, CardArchiveDay::class).map { it.snapshot.type })
        tap(cardsOf(day, CardArchiveDay::class)[0].view!!.findViewById<View>(R.id.vTouch))

        val view = screen<ScreenArchiveView>()
        // The caption is "HH:mm:ss Front-Door" of the shown item.
        waitFor { texts().contains(SimpleDateFormat("HH:mm:ss").format(day2 + 3600_000L) + " Front-Door") }
        assertNotNull(find(view) { it is ru.brinetia.intercom.ui.archive.views.ViewVideo && it.isShown })
        val video = File(dir, f.format(day2).take(10) + "/" + names[1])
        tap(view.findViewById<View>(R.id.vShare))
        val send = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Uri.fromFile(video), send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM))
        tap(view.findViewById<View>(R.id.vRemove))
        confirm("Delete")
        waitFor { !video.exists() }
        // Deleting the video leaves the image and the unrelated notes.txt.
        assertEquals(listOf(names[0], "notes.txt"), File(dir, f.format(day2).take(10)).list()!!.sorted())
        // After a delete, the viewer moves on to the remaining image of that day.
        waitFor { texts().contains(SimpleDateFormat("HH:mm:ss").format(day2) + " Front-Door") }
        // deleting the day's last item closes the viewer and the emptied day
        tap(view.findViewById<View>(R.id.vRemove))
        confirm("Delete")
        // The folder still exists because notes.txt remains in it.
        waitFor { File(dir, f.format(day2).take(10)).list()!!.toList() == listOf("notes.txt") }

        // the other day goes as a whole from the folder grid: long press selects, Delete confirms
        waitFor { Navigator.getCurrent() === folders && cardsOf(folders, CardArchiveFolders::class).size == 2 }
        // Index 1 is yesterday, since the grid lists the newest day first.
        cardsOf(folders, CardArchiveFolders::class)[1].view!!.findViewById<View>(R.id.vTouch).performLongClick()
        tap(folders.findViewById<View>(R.id.vRemove))
        confirm("Delete")
        waitFor { !File(dir, f.format(day1).take(10)).exists() && cardsOf(folders, CardArchiveFolders::class).size == 1 }
        // Only today's folder remains in the archive directory.
        assertEquals(listOf(f.format(day2).take(10)), dir.list()!!.toList())
    }

    /**
     * Finds the button labelled [text] in the dialog shown last and taps it.
     */
    private fun confirm(text: String) =
            tap(find(org.robolectric.shadows.ShadowDialog.getLatestDialog().window!!.decorView) { it is TextView && it.text == text }!!)

    /**
     * The typed cards of class [c] held by the screen's RecyclerCardAdapter.
     */
    private fun <C : com.evsaria.dev.android.views.cards.Card> cardsOf(screen: View, c: kotlin.reflect.KClass<C>): List<C> =
            (screen.findViewById<RecyclerView>(R.id.vRecycler).adapter as RecyclerCardAdapter).get(c).toList()

    private fun openDay(device: Device, time: Long): ScreenSdCard {
        // as the program does when the network comes back: the SD-card probe now knows the data port
        ControllerDevices.updateAllDoorStations(false) {}
        screen<ScreenDeviceList>()
        var icon: View? = null
        // Polled because the icon only appears once the probe has run.
        waitFor(15000, "sd icon") { icon = find(activity.get().window.decorView) { it.id == R.id.vSdCard }; icon != null }
        tap(icon!!)
        val c = Calendar.getInstance().apply { timeInMillis = time }
        // Searches every window for the calendar cell whose text is the day number. Only fully
        // opaque cells that have a click listener qualify, so other cells with the same number are
        // skipped.
        val day = windows().firstNotNullOf { w ->
            find(w) { it is TextView && it.alpha == 1f && it.text.toString() == c.get(Calendar.DAY_OF_MONTH).toString() && it.hasOnClickListeners() }
        }
        tap(day)
        // The type is inferred from the return type, ScreenSdCard.
        return screen()
    }

    private fun cards(sd: ScreenSdCard): List<CardContent> =
            (sd.findViewById<RecyclerView>(R.id.vRecycler).adapter as RecyclerCardAdapter).get(CardContent::class).toList()

    private fun archived(time: Long, end: String): File {
        val name = SimpleDateFormat("yyyy_MM_dd_HH_mm_ss").format(Date(time))
        val dir = File(ControllerArchive.external(), "snapshots/archive/" + name.substring(0, 10))
        // If nothing matches, it returns a file named "none" plus the suffix, which doesn't exist,
        // so callers can poll exists() instead of handling null.
        return dir.listFiles()?.firstOrNull { it.name.contains("_Door_${name}_") && it.name.endsWith(end) } ?: File(dir, "none$end")
    }

    companion object {
        /** A clip the station recorded (2 s, 10 H.264 frames, G.711 audio) read back from MP4 with both tracks. */
        fun assertMp4(file: File) {
            val movie = MovieCreator.build(file.absolutePath)
            // Exactly one sound track and one video track, whatever their order.
            assertEquals(listOf("soun", "vide"), movie.tracks.map { it.handler }.sorted())
            // Ten video samples, matching the ten frames in the clip.
            assertEquals(10, movie.tracks.first { it.handler == "vide" }.samples.size)
            assertFalse(movie.tracks.first { it.handler == "soun" }.samples.isEmpty())
            // The sound track must be stored with an mp4a sample entry.
            assertEquals("mp4a", movie.tracks.first { it.handler == "soun" }.sampleDescriptionBox.sampleEntry.type)
        }
    }
}
