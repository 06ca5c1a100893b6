package ru.brinetia.intercom.ui._root.player.video_control_view

import android.Manifest
import android.content.ContentValues
import android.media.MediaFormat
import android.media.MediaMetadataRetriever
import android.os.Environment
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.views.views.ViewIcon
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows
import org.robolectric.shadows.ShadowEnvironment
import org.robolectric.shadows.ShadowMediaCodec
import org.robolectric.shadows.ShadowMediaMetadataRetriever
import ru.brinetia.intercom.AppTest
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.archive.ControllerArchive
import ru.brinetia.intercom.controllers.database.Contract
import ru.brinetia.intercom.ui.device_list.ScreenDeviceList
import ru.brinetia.intercom.ui.video.ScreenVideo
import java.io.File

class VideoControlViewTest : AppTest() {

    private lateinit var screen: ScreenVideo

    private fun s(id: Int) = activity.get().getString(id)

    /** From the list: taps the device and waits until its video plays. */
    private fun openVideo(name: String = "Door") {
        if (Navigator.getCurrent() is ScreenVideo) { Navigator.back(); screen<ScreenDeviceList>(); pass(300) }
        tap(name)
        screen = screen<ScreenVideo>()
        waitFor(15000, "video") { screen.videoControlView.videoView?.isPlay == true }
    }

    private fun icon(id: Int): ViewIcon = screen.videoControlView.findViewById(id)

    private fun touch(view: View, action: Int) {
        val t = SystemClock.uptimeMillis()
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, action, 1f, 1f, 0))
        pass(100)
    }

    private fun archive(suffix: String): List<File> =
            ControllerArchive.external()!!.resolve("snapshots/archive").walk().filter { it.isFile && it.name.endsWith(suffix) }.toList()

    @Before
    fun closeDoors() = station.outputs.fill(false)

    /** Screens are process-wide, as on a device: the next test starts without this one's. */
    @After
    fun leave() = Navigator.clear()

    @Test
    fun talkSendsG711FramesUntilReleasedAndReportsBusyAndCodec() {
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.RECORD_AUDIO)
        storeStation()
        launch()
        openVideo()
        val speak = icon(R.id.vSpeak)

        station.talkBusy = true
        touch(speak, MotionEvent.ACTION_DOWN)
        waitFor { lastToast() == s(R.string.video_error_busy) }
        touch(speak, MotionEvent.ACTION_UP)
        station.talkBusy = false

        station.talkCodec = 5
        touch(speak, MotionEvent.ACTION_DOWN)
        waitFor { lastToast() == s(R.string.video_not_support_codec) }
        touch(speak, MotionEvent.ACTION_UP)
        station.talkCodec = 3
        assertEquals(0, station.talkFrames())

        // press and hold: login, talk info, then G.711 frames of 320 bytes each
        touch(speak, MotionEvent.ACTION_DOWN)
        assertTrue(speak.isIconSelected())
        waitFor(10000, "talk frames") { station.talkFrames() >= 10 }
        touch(speak, MotionEvent.ACTION_UP)
        assertFalse(speak.isIconSelected())
        pass(500)
        val frames = station.talkFrames()
        pass(1000)
        assertEquals("no frames while released", frames, station.talkFrames())
        assertEquals(frames * 320L, station.talkBytes())
        assertEquals("the codec check comes after the login", 2, station.talkSessions())
    }

    @Test
    fun doorOpensPerModeAndCount() {
        station.set("controller", "Type", "3")
        station.set("controller", "Delay1", "0")
        val device = storeStation()
        launch()
        openVideo()
        val main = icon(R.id.open_main)

        // one enabled door: the main button opens door 0; its icon follows the contact delay (3 s)
        tap(main)
        waitFor { station.outputs[0] }
        val opened = System.currentTimeMillis()
        assertTrue(main.isIconSelected())
        waitFor(8000, "icon cleared") { !main.isIconSelected() }
        assertTrue(System.currentTimeMillis() - opened > 2000)
        assertTrue(synchronized(station) { station.requests.any { it.contains("alarmout_cgi?action=set&Status=1&Output=0") } })

        // two enabled doors: the main button offers them; door 1 (delay 0) stays open until tapped again
        SupAndroid.appContext!!.contentResolver.update(Contract.Doors.CONTENT_URI, ContentValues().apply { put("enable", 1) },
                "camera_id=${device.id} AND position=1", null)
        openVideo()
        tap(icon(R.id.open_main))
        assertTrue(icon(R.id.open_1).isShown && icon(R.id.open_2).isShown)
        assertFalse(icon(R.id.open_3).isShown)
        tap(icon(R.id.open_2))
        waitFor { station.outputs[1] }
        pass(1500)
        assertTrue(icon(R.id.open_2).isIconSelected())
        tap(icon(R.id.open_2))
        waitFor { !station.outputs[1] }
        assertFalse(icon(R.id.open_2).isIconSelected())
    }

    @Test
    fun aTypeOneControllerOpensDoorZeroWhateverTheDoorCount() {
        station.set("controller", "Type", "1")
        val device = storeStation()
        SupAndroid.appContext!!.contentResolver.update(Contract.Doors.CONTENT_URI, ContentValues().apply { put("enable", 1) },
                "camera_id=${device.id} AND position=1", null)
        launch()
        openVideo()
        tap(icon(R.id.open_main))
        assertFalse(icon(R.id.open_1).isShown || icon(R.id.open_2).isShown)
        waitFor { station.outputs[0] }
    }

    @Test
    fun anMjpegStreamIsRecordedAfterAWarning() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192) { i, o -> o.put(i) })
        station.set("videocoding", "EncType1", "mjpeg")
        station.set("videocoding", "EncType2", "mjpeg")
        try {
            storeStation()
            launch()
            openVideo()
            val capture = icon(R.id.video_capture)
            touch(capture, MotionEvent.ACTION_DOWN)
            touch(capture, MotionEvent.ACTION_UP)
            waitFor { lastToast() == s(R.string.app_error_mjpg_capture) }
            waitFor(10000, "recording") { SupAndroid.appContext!!.cacheDir.listFiles { f -> f.name.endsWith(".mp4") }!!.isNotEmpty() }
            touch(capture, MotionEvent.ACTION_DOWN)
            touch(capture, MotionEvent.ACTION_UP)
        } finally {
            station.set("videocoding", "EncType1", "h264")
            station.set("videocoding", "EncType2", "h264")
        }
    }

    @Test
    fun snapshotAndClipGoIntoTheArchive() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED)
        // the host's AAC encoder takes a whole audio frame per input buffer, as a device's does
        ShadowMediaCodec.addEncoder(MediaFormat.MIMETYPE_AUDIO_AAC, ShadowMediaCodec.CodecConfig(8192, 8192) { i, o -> o.put(i) })
        storeStation()
        launch()
        openVideo()
        tap(icon(R.id.vSnapshotCapture))
        waitFor(10000, "snapshot") { archive("_manual.jpg").isNotEmpty() }

        val capture = icon(R.id.video_capture)
        touch(capture, MotionEvent.ACTION_DOWN)
        touch(capture, MotionEvent.ACTION_UP)
        val cache = SupAndroid.appContext!!.cacheDir
        waitFor(10000, "recording") { cache.listFiles { f -> f.name.endsWith(".mp4") }!!.isNotEmpty() }
        assertTrue(synchronized(station) { station.requests.any { it.contains("videocoding_cgi") } })
        val file = cache.listFiles { f -> f.name.endsWith(".mp4") }!!.single()
        // Robolectric's metadata reader knows no durations of its own: it is told this clip's (3 s)
        ShadowMediaMetadataRetriever.addMetadata(file.path, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000")
        pass(2500)
        touch(capture, MotionEvent.ACTION_DOWN)
        touch(capture, MotionEvent.ACTION_UP)
        waitFor(10000, "clip in the archive") { archive("_video.mp4").isNotEmpty() }
        val clip = archive("_video.mp4").single().readBytes()
        val sps = byteArrayOf(0, 0, 0, 1, 0x67)
        assertTrue("the station's H.264 frames", (0..clip.size - sps.size).any { i -> sps.indices.all { clip[i + it] == sps[it] } })
    }
}
