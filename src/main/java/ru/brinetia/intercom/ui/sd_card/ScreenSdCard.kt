/*
 * Shows one device's SD-card recordings for a single day, lets the user open a snapshot or video,
 * and saves or shares the item that is open. The day's list is fetched in pages, videos first and
 * then snapshots, and is filled once all pages are in. Picking a card stamps a new loading key.
 * Snapshot bytes or a streamed video converted into a temp MP4 then fill the preview, and the
 * Download and Share buttons are enabled. Every async callback compares its captured key with the
 * current one, so results from an earlier selection are dropped. The single temp video file is
 * deleted whenever the preview is cleared and when the screen is destroyed.
 */
package ru.brinetia.intercom.ui.sd_card

import android.content.res.Configuration
import android.graphics.drawable.GradientDrawable
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView

import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.evsaria.dev.android.libs.image_loader.ImageLoader
import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsIntent
import com.evsaria.dev.android.tools.ToolsPermission
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.tools.ToolsStorage
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.tools.ToolsView
import com.evsaria.dev.android.views.cards.CardSpace
import com.evsaria.dev.android.views.splash.Splash
import com.evsaria.dev.android.views.support.adapters.recycler_view.RecyclerCardAdapter
import com.evsaria.dev.android.views.views.ViewProgressLine
import com.evsaria.dev.java.libs.debug.err
import com.evsaria.dev.java.tools.ToolsCollections
import com.evsaria.dev.java.tools.ToolsFiles
import com.evsaria.dev.java.tools.ToolsText
import com.evsaria.dev.java.tools.ToolsThreads

import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.GregorianCalendar

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.api.sdk.ControllerApiSdk
import ru.brinetia.intercom.controllers.api.sdk.sd_card.ImageLoaderSdk
import ru.brinetia.intercom.controllers.api.sdk.sd_card.MP6_to_MP4_Writer
import ru.brinetia.intercom.controllers.api.sdk.sd_card.MSdCardFileInfo
import ru.brinetia.intercom.controllers.api.sdk.sd_card.SdCardRequestDayContent
import ru.brinetia.intercom.controllers.api.sdk.sd_card.SdCardRequestFile
import ru.brinetia.intercom.controllers.archive.ControllerArchive
import ru.brinetia.intercom.models.Device

/**
 * Screen for the day starting at `date` (milliseconds); `widget` is the calendar reopened as a
 * dialog from the calendar button.
 */
class ScreenSdCard(val device: Device, val date:Long, val widget: WidgetSdCardCalendar):Screen(R.layout.screen_sd_card) {

    private val vImage = findViewById<ImageView>(R.id.vImage);
    private val vImageContainer = findViewById<View>(R.id.vImageContainer);
    private val vRecyclerContainer = findViewById<View>(R.id.vRecyclerContainer);
    private val vProgress = findViewById<View>(R.id.vProgress);
    private val vTitle = findViewById<TextView>(R.id.vTitle);
    private val vSubtitle = findViewById<TextView>(R.id.vSubtitle);
    private val vErrorMessage = findViewById<TextView>(R.id.vErrorMessage);
    private val vShare = findViewById<View>(R.id.vShare);
    private val vDownload = findViewById<View>(R.id.vDownload);
    private val vCalendar = findViewById<View>(R.id.vCalendar);
    private val vRecycler = findViewById<RecyclerView>(R.id.vRecycler);
    private val vShadow = findViewById<View>(R.id.vShadow);
    private val vProgressLine = findViewById<ViewProgressLine>(R.id.vProgressLine);
    private val vProgressContainer = findViewById<View>(R.id.vProgressContainer);
    private val vProgressText = findViewById<TextView>(R.id.vProgressText);
    private val vOrientationContainer = findViewById<LinearLayout>(R.id.vOrientationContainer);
    private val vVideo = findViewById<ViewVideo>(R.id.vVideo);

    /**
     * Writer converting the current video stream into the temp file; it is stopped and released
     * whenever the preview is cleared.
     */
    private var mp4Writer: MP6_to_MP4_Writer? = null;
    /**
     * Stream request for the open video, released on every new selection and on destroy.
     */
    private var request: SdCardRequestFile? = null;
    /**
     * Bytes of the open snapshot; Download and Share read them, so they must stay null until a
     * snapshot has loaded.
     */
    private var currentSnapshotBytes: ByteArray? = null;
    private var currentVideoFile: File? = null;
    /**
     * Time stamp of the latest selection, captured by video callbacks to tell whether they are
     * still current.
     */
    private var loadingKey: Long = 0;

    /**
     * Holds spacer cards at both ends with one CardContent per file between them.
     */
    private val adapter = RecyclerCardAdapter()
    private var selectedCard:CardContent? = null


    init {
        vRecycler.layoutManager = LinearLayoutManager(context)
        vRecycler.adapter = adapter

        vTitle.text = device.name
        vCalendar.setOnClickListener {
            widget.setReplaceScreenMode(true)
            widget.asDialogShow()
        }
        vShare.setOnClickListener { share() }
        vDownload.setOnClickListener { download() }

        // The year is shown only when the day falls in a different year from today, so dates in
        // the current year read as day and month.
        if (GregorianCalendar.getInstance().get(Calendar.YEAR) != GregorianCalendar.getInstance().apply { timeInMillis = date }.get(Calendar.YEAR))   vSubtitle.text = SimpleDateFormat("dd MMMM yyyy").format(Date(date))
        else vSubtitle.text = SimpleDateFormat("dd MMMM").format(Date(date))


        // Puts the preview in its empty state and applies the layout for the current orientation
        // before anything is loaded.
        onFileClicked(null)

        // Semi-transparent black fading to transparent, top to bottom, drawn over the list edge.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN) vShadow.background = GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM, intArrayOf(0x40000000, 0x00000000))
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        // Rotation only changes the weights and orientation of the containers; loaded content is
        // kept.
        updateFileView()
    }

    override fun onFirstShow() {
        super.onFirstShow()
        // The list is loaded once, on first show, behind a progress dialog passed down the paging
        // chain.
        reload();
    }

    override fun onPause() {
        super.onPause()
        // Pausing keeps the video position if the screen comes back.
        vVideo.pause();
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releasing the request stops further chunks before the temp file is deleted.
        request?.release()
        request = null;
        clearTempFiles()
    }

    private fun reload() {
        adapter.clear()
        adapter.add(CardSpace(ToolsView.dpToPx(4).toInt()))
        // The range covers 24 hours from `date`: 1000 × 60 × 60 × 24 = 86,400,000 ms.
        loadDayPart(date, date + 1000L * 60L * 60L * 24L, ToolsView.showProgressDialog(), ArrayList(), false)
    }

    // Pages through the day's videos, then through its snapshots, and shows them all at once
    private fun loadDayPart(startDate: Long, endDate: Long, vDialog: Splash, list: ArrayList<MSdCardFileInfo>, snapshotsMode: Boolean, retryCount: Int = 4) {
        SdCardRequestDayContent(device, startDate, endDate, snapshotsMode)
                .make({
                    for (inf in it) list.add(inf)
                    // Each page continues 1000 ms after the last item's timeEnd, so that item is
                    // not fetched again; for a timeEnd of T the next request starts at T + 1000.
                    // An empty video page switches to snapshots from the start of the day.
                    if (it.isNotEmpty()) loadDayPart(1000 + it.get(it.size - 1).timeEnd, endDate, vDialog, list, snapshotsMode, retryCount)
                    else if(!snapshotsMode) loadDayPart(date, endDate, vDialog, list, true, retryCount)
                    else {
                        vDialog.hide()
                        // Newest first, by start time.
                        ToolsCollections.sort(list) { o1, o2 -> (o2.tmStart - o1.tmStart).toInt() }
                        for (inf in list) adapter.add(CardContent(device, inf) { onFileClicked(it) })
                        adapter.add(CardSpace(ToolsView.dpToPx(4).toInt()))
                    }
                }, {
                    // Retries after 100 ms with the same start and the list gathered so far.
                    // Successful pages pass retryCount on unchanged, so the four retries are
                    // shared by the whole chain rather than granted per page.
                    if (retryCount > 0) ToolsThreads.main(100) { loadDayPart(startDate, endDate, vDialog, list, snapshotsMode, retryCount - 1) }
                    else {
                        vDialog.hide()
                        ToolsToast.show(R.string.app_error_not_available_device)
                        err(it)
                        // After the last retry fails, the screen closes itself instead of showing
                        // a partial list.
                        Navigator.remove(this)
                    }
                })
    }

    private fun onFileClicked(card: CardContent?) {
        selectedCard?.setSelected(false)
        selectedCard = card
        card?.setSelected(true)
        // A new key is stamped even when clearing, so any video callback still in flight stops
        // touching the views.
        loadingKey = System.currentTimeMillis()

        if(card != null) {
            if (card.mCardFile.isSnapshot) loadFileImage(card.mCardFile)
            else loadFileVideo(loadingKey, card)
        } else clearFileView()
    }

    fun updateFileView(){
        // Portrait stacks list and preview with equal weights. Landscape puts them side by side at
        // 3:2, giving the list three fifths of the width and hiding the shadow while keeping its
        // space.
        if (ToolsAndroid.isScreenPortrait()) {
            vOrientationContainer.orientation = LinearLayout.VERTICAL
            vShadow.visibility = View.VISIBLE
            (vRecyclerContainer.layoutParams as LinearLayout.LayoutParams).weight = 1F
            (vImageContainer.layoutParams as LinearLayout.LayoutParams).weight = 1F
        }else{
            vOrientationContainer.orientation = LinearLayout.HORIZONTAL
            vShadow.visibility = View.INVISIBLE
            (vRecyclerContainer.layoutParams as LinearLayout.LayoutParams).weight = 3F
            (vImageContainer.layoutParams as LinearLayout.LayoutParams).weight = 2F
        }
    }

    fun clearFileView() {

        // The writer and request are stopped first so no late data reaches the file that is about
        // to be deleted.
        mp4Writer?.stopAndRelease()
        mp4Writer = null
        request?.release()
        request = null

        updateFileView()
        currentSnapshotBytes = null;
        currentVideoFile = null;
        // Download and Share stay disabled until a new snapshot or video finishes loading.
        vShare.isEnabled = false
        vDownload.isEnabled = false
        vProgressLine.setProgress(0, 100)
        vProgress.visibility = View.GONE
        vVideo.stop()
        vProgressText.text = ""
        vVideo.visibility = View.GONE
        vErrorMessage.visibility = View.GONE
        vProgressContainer.visibility = View.GONE
        vImage.setBackgroundColor(ToolsResources.getColor(R.color.grey_500))
        vImage.setImageResource(R.drawable.img_empty_photo)

        clearTempFiles()
    }

    fun clearTempFiles(){
        // A failed delete is only logged, so clearing never throws.
        try {
            ControllerApiSdk.sdCardVideoTempFile().delete()
        }catch (e:Exception){
            err(e)
        }
    }

    fun loadFileImage(mCardFile: MSdCardFileInfo) {
        // Clearing first releases any running video stream before the image loader takes over
        // vImage and vProgress.
        clearFileView();
        ImageLoader.load(ImageLoaderSdk(device, mCardFile), vImage, vProgress) {
            updateFileView();
            vImage.setBackgroundColor(ToolsResources.getColor(R.color.grey_850))
            // The loaded bytes are kept for Download and Share. The selected card is refreshed,
            // presumably to show its own thumbnail.
            currentSnapshotBytes = it
            vDownload.isEnabled = true
            vShare.isEnabled = true
            selectedCard?.let { it.updateImage() }
        }
    }

    fun loadFileVideo(loadingKey:Long, card: CardContent) {
        // The video is written to storage, so write permission is required; if it is refused, a
        // toast is the only effect.
        ToolsPermission.requestWritePermission({
            try {
                // Clearing also deletes the previous temp file, which is then recreated at the
                // same path.
                clearFileView();
                vProgressContainer.visibility = View.VISIBLE
                vProgress.visibility = View.GONE
                vImage.setBackgroundColor(ToolsResources.getColor(R.color.grey_850))
                vImage.setImageBitmap(null)

                val file: File = ControllerApiSdk.sdCardVideoTempFile()
                file.createNewFile()
                file.mkdirs()

                mp4Writer?.stopAndRelease()

                // The local writer is what the callbacks below capture, so each stream feeds the
                // writer created for it even after the field is replaced.
                val mp4Writer = MP6_to_MP4_Writer(file)
                this@ScreenSdCard.mp4Writer = mp4Writer
                vProgressText.text = ToolsResources.s(R.string.sd_card_connection)
                request = SdCardRequestFile(device, card.mCardFile)
                // Progress arrives as a byte count, with -1 signalling that the file cannot be
                // read.
                request?.onProgress = onProgress@{
                    if(loadingKey != this@ScreenSdCard.loadingKey)return@onProgress
                    if (it == -1) {
                        vProgressLine.visibility = View.GONE
                        vProgressText.setText(R.string.sd_card_file_err)
                    } else {
                        vProgressLine.visibility = View.VISIBLE
                        // The byte count is divided by 1024 twice and nRecSize once, and the shown
                        // value is capped at total. For 5,242,880 bytes and an nRecSize of 10240,
                        // this shows 5 of 10 rounded to two places, and the bar reaches 5120 of
                        // 10240, half full.
                        val mb = it.toDouble() / 1024.0 / 1024.0
                        val total =  card.mCardFile.nRecSize.toDouble() / 1024.0
                        vProgress.visibility = View.GONE
                        vProgressText.text = "${ToolsText.numToStringRound(if(mb > total) total else mb, 2)}/${ToolsText.numToStringRound(total, 2)}"
                        vProgressLine.setProgress(it.toFloat() / 1024f, card.mCardFile.nRecSize)
                    }
                }

                // The finished MP4 is shown only if this selection is still current; the field is
                // cleared so the next clear does not stop a writer that has already ended.
                mp4Writer.onFinish = onFinish@{
                    if(loadingKey != this@ScreenSdCard.loadingKey)return@onFinish

                    this@ScreenSdCard.mp4Writer = null
                    this@ScreenSdCard.currentVideoFile = file
                    vVideo.visibility = View.VISIBLE
                    vProgressContainer.visibility = View.GONE
                    vVideo.init(card, file.absolutePath)

                    vDownload.isEnabled = true
                    vShare.isEnabled = true
                }

                // Chunks go straight to the writer, and the end of the stream lets it finish the
                // file, which then triggers onFinish.
                request?.make({
                    mp4Writer.onNewData(it)
                }, {
                    mp4Writer.onStreamEnd()
                }, {
                    // A stale stream's error is ignored; a current one hides the progress and
                    // shows the error message.
                    if(loadingKey != this@ScreenSdCard.loadingKey)return@make
                    ToolsToast.show(R.string.sd_card_download_err)
                    vProgress.visibility = View.GONE
                    vProgressContainer.visibility = View.GONE
                    vErrorMessage.visibility = View.VISIBLE
                    err(it)
                })
            }catch (e:Exception){
                err(e)
                // The failure is reported on the main thread, guarded by the same key as the other
                // callbacks.
                ToolsThreads.main {
                    if(loadingKey != this@ScreenSdCard.loadingKey)return@main
                    vProgress.visibility = View.GONE
                    vProgressContainer.visibility = View.GONE
                    vErrorMessage.visibility = View.VISIBLE
                }

            }


        },{ToolsToast.show(R.string.app_error_permission_files)})
    }

    fun download(){
        // Each missing piece ends in the same generic toast: no selection, or a selection whose
        // content has not finished loading.
        val mCardFile = selectedCard?.mCardFile
        if(mCardFile == null){
            ToolsToast.show(R.string.app_error_unknown)
        }else{
            if(mCardFile.isSnapshot){
                if(currentSnapshotBytes == null){
                    ToolsToast.show(R.string.app_error_unknown)
                }else{
                    // Snapshots are archived from the in-memory bytes, stamped with the file's
                    // start time.
                    ControllerArchive.captureSnapshotFromBytesAndArchive(device, currentSnapshotBytes!!, mCardFile.timeStart, { ToolsToast.show(R.string.sd_card_download_done) }){ ToolsToast.show(R.string.app_error_unknown) }
                }
            }else{
                if(currentVideoFile == null){
                    ToolsToast.show(R.string.app_error_unknown)
                }else{
                    // Videos are archived from the temp file under the device name.
                    ControllerArchive.saveVideo(device.name, currentVideoFile as File, mCardFile.timeStart, { ToolsToast.show(R.string.sd_card_download_done) }){ ToolsToast.show(R.string.app_error_unknown) }
                }
            }
        }
    }

    fun share(){
        ToolsPermission.requestWritePermission({
            // Share writes a copy into the directory returned by ControllerArchive.cash() and then
            // hands that copy to a share intent.
            val file = ControllerArchive.cash()
            if(file == null){
                err("No Storage")
                ToolsToast.show(R.string.app_error_unknown)
            }else{
                val mCardFile = selectedCard?.mCardFile
                if (mCardFile == null) {
                    err("No CardFile")
                    ToolsToast.show(R.string.app_error_unknown)
                }
                else{
                    if (mCardFile.isSnapshot) {
                        if (currentSnapshotBytes == null) {
                            err("Bytes is null")
                            ToolsToast.show(R.string.app_error_unknown)
                        }
                        else {
                            // The name holds the file's start time as day, month, year, hour and
                            // minute. If no app can take the file, a separate toast says so.
                            ToolsStorage.saveFile(
                                "${file.absolutePath}/intercom_sd_${SimpleDateFormat("dd_MM_yyyy__HH_mm").format(Date(mCardFile.timeStart))}.jpg",
                                currentSnapshotBytes as ByteArray,
                                { ToolsIntent.shareFile(it.absolutePath) { ToolsToast.show(R.string.app_error_appropriate_app) } },
                                { ToolsToast.show(R.string.app_error_unknown) })
                        }
                    } else {
                        if (currentVideoFile == null) {
                            err("Current Video file is null")
                            ToolsToast.show(R.string.app_error_unknown)
                        }
                        else {
                            // The whole video is read into memory before the copy is written.
                            val bytes = ToolsFiles.readFile(currentVideoFile!!)
                            ToolsStorage.saveFile(
                                "${file.absolutePath}/intercom_sd_${SimpleDateFormat("dd_MM_yyyy__HH_mm").format(Date(mCardFile.timeStart))}.mp4",
                                bytes,
                                { ToolsIntent.shareFile(it.absolutePath) { ToolsToast.show(R.string.app_error_appropriate_app) } },
                                { ToolsToast.show(R.string.app_error_unknown) })
                        }
                    }
                }
            }
        }, { ToolsToast.show(R.string.app_error_permission_files) })

    }


}
