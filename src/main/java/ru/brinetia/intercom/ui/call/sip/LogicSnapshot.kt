/*
 * Runs the manual snapshot button on the SIP call screen. The button stays disabled until
 * LogicPlayer reports playback through onPlayerStart, and LogicPlayer's error callback disables it
 * again through stop(). A press first checks that the player is playing. It then flashes a gate
 * view over the video, locks the button, marks the arc's bottom as active and hands capture and
 * archiving to ControllerArchive. The success callback shows the saved image briefly as a
 * thumbnail, the error callback maps known exceptions to snackbar messages, and both unlock the
 * button and clear the arc state.
 */
package ru.brinetia.intercom.ui.call.sip

import android.view.View
import android.widget.ImageView
import com.evsaria.dev.android.tools.ToolsBitmap
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.tools.ToolsView
import com.evsaria.dev.android.views.views.ViewIcon
import com.evsaria.dev.java.libs.debug.err
import com.evsaria.dev.java.tools.ToolsThreads
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.archive.ControllerArchive
import ru.brinetia.intercom.controllers.archive.SnapshotEntity
import ru.brinetia.intercom.controllers.archive.StorageNotFoundException
import ru.brinetia.intercom.models.exceptions.OutOfFreeSpaceException
import ru.brinetia.intercom.models.exceptions.TimeOutConnectionServerException
import ru.brinetia.intercom.ui._root.player.player_view.PlayerViewSip
import ru.brinetia.intercom.ui._root.player.video_control_view.LayoutArc

class LogicSnapshot(val logicCallSip: RootLogicCallSip) {

    private val vArc: LayoutArc = logicCallSip.vScreenRoot.findViewById(R.id.layout_arc)
    private val vGate: View = logicCallSip.vScreenRoot.findViewById(R.id.gate)
    private val vCapture: ViewIcon = logicCallSip.vScreenRoot.findViewById(R.id.vSnapshotCapture)
    internal val vSnapshotMini: ImageView = logicCallSip.vScreenRoot.findViewById(R.id.snapshot_mini)
    private val vPlayerView: PlayerViewSip = logicCallSip.vScreenRoot.findViewById(R.id.player)

    init {
        vCapture.setOnClickListener { captureSnapshot() }
        vCapture.setOnTouched { vArc.setFocusBottom(it) }
        // Disabled from the start, so no capture is tried before video plays.
        vCapture.isEnabled = false
        vGate.visibility = View.GONE
    }

    fun onPlayerStart() {
        vCapture.isEnabled = true
    }

    fun stop() {
        vCapture.isEnabled = false
        vCapture.isFocusable = false
    }

    private fun captureSnapshot() {
        // If the player is not playing, a snackbar is shown and nothing is captured.
        if (!vPlayerView.isPlay()) {
            ToolsToast.showSnackIfLocked(vSnapshotMini, R.string.app_error_no_video)
            return
        }

        // Short flash over the video as capture feedback
        ToolsView.fromAlpha(vGate, 100)
        // The gate fades back out after a short delay, so the flash does not stay over the video.
        ToolsThreads.main(120) { ToolsView.toAlpha(vGate, 300) }

        // The button stays disabled until onArchive or onError enables it again, so captures
        // cannot overlap.
        vCapture.isEnabled = false
        vArc.setActiveBottom(true)

        // The call device must be non-null here, since !! throws otherwise.
        ControllerArchive.captureSnapshotFromPlayerAndArchive(logicCallSip.call.device!!, vPlayerView.brinetiaMediaPlayer, true, { onArchive(it) }, { onError(it) })
    }

    private fun onArchive(snap: SnapshotEntity) {
        vCapture.isEnabled = true
        vArc.setActiveBottom(false)

        // The archived snapshot's data bytes are decoded into the bitmap shown as the thumbnail.
        vSnapshotMini.setImageBitmap(ToolsBitmap.decode(snap.data))
        ToolsView.fromAlpha(vSnapshotMini)
        // The thumbnail fades in, fades out after a delay, and then its bitmap is cleared so no
        // old image stays in the view.
        ToolsThreads.main(600) { ToolsView.toAlpha(vSnapshotMini) { vSnapshotMini.setImageBitmap(null) } }
    }

    private fun onError(ex: Exception) {
        vArc.setActiveBottom(false)
        vCapture.isEnabled = true
        err(ex)
        // Only these three exception types show a message; any other error is just logged.
        if (ex is OutOfFreeSpaceException) {
            ToolsToast.showSnackIfLocked(vSnapshotMini, R.string.app_error_archive_snapshot_out_of_free_space)
        } else if (ex is TimeOutConnectionServerException) {
            ToolsToast.showSnackIfLocked(vSnapshotMini, R.string.app_error_snapshot_snapshot_time_out_request)
        } else if (ex is StorageNotFoundException) {
            ToolsToast.showSnackIfLocked(vSnapshotMini, R.string.app_error_storage_not_found)
        }
    }

}
