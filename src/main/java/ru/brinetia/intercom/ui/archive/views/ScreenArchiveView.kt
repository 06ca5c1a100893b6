/*
 * Shows all snapshots of one day group in a swipeable pager, one CardPage per snapshot, loaded
 * asynchronously through ControllerArchive. The toolbar title shows the current snapshot's time
 * and device name, and its buttons share or delete the current snapshot. Page changes, key presses
 * and stopping the screen are passed on to the image and video views of the bound pages. Deletion
 * goes through the controller, then posts EventSnapshotRemove, which each CardPage uses to close
 * this screen once no pages remain.
 */
package ru.brinetia.intercom.ui.archive.views

import android.annotation.SuppressLint
import android.content.res.Configuration
import android.text.TextUtils
import android.view.KeyEvent
import android.view.View
import android.widget.TextView
import androidx.appcompat.widget.Toolbar
import androidx.viewpager.widget.ViewPager
import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsIntent
import com.evsaria.dev.android.tools.ToolsPermission
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.tools.ToolsView
import com.evsaria.dev.android.views.splash.SplashAlert
import com.evsaria.dev.android.views.support.adapters.pager.PagerCardAdapter
import com.evsaria.dev.java.libs.debug.err
import com.evsaria.dev.java.libs.eventBus.EventBus
import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.archive.ControllerArchive
import ru.brinetia.intercom.controllers.archive.SnapshotEntity
import ru.brinetia.intercom.models.events.EventSnapshotRemove
import ru.brinetia.intercom.ui._root.GUI
import ru.brinetia.intercom.ui._root.views.ViewPinchImage
import java.io.File
import java.text.SimpleDateFormat
import java.util.ArrayList

/**
 * startId picks the page to open on. It is cleared once matched, so a later reload does not jump
 * back to it.
 */
class ScreenArchiveView(dayGroupId: String, var startId: String?) :
    Screen(R.layout.screen_archive_view) {

    private val adapter = PagerCardAdapter()
    private val vPager: ViewPager = findViewById(R.id.vPager)
    private val vLoading: View = findViewById(R.id.vLoading)
    private val vShare: View = findViewById(R.id.vShare)
    private val vRemove: View = findViewById(R.id.vRemove)
    private val vMenu: View = findViewById(R.id.vMenu)
    private val vToolbar: Toolbar = findViewById(R.id.vToolbar)
    private val vTitle: TextView = vToolbar.findViewById(R.id.vTitle)
    val dayGroupId: String

    init {
        this.dayGroupId = dayGroupId
        GUI.initAppMenuFor(vMenu, false, false, true)
        vToolbar.title = ""

        // In landscape only the title text is set, with no marquee styling, and the toolbar gets a
        // gradient. In portrait the white marquee styling is applied as well. The adapter is still
        // empty here, so only the styling takes effect.
        if (ToolsAndroid.isScreenLandscape()) {
            updateTitle(false)
            vToolbar.background = resources.getDrawable(R.drawable.toolbar_gradient)
        } else {
            updateTitle(true)
        }

        disableNavigation()
        vPager.adapter = adapter
        // Each page change stops all bound videos and resets zoom on all bound images, so leaving
        // a page never leaves it playing or zoomed.
        vPager.addOnPageChangeListener(object : ViewPager.OnPageChangeListener {
            override fun onPageSelected(i: Int) {
                stop()
                resetZoom()
                updateTitle(true)
            }

            override fun onPageScrolled(i: Int, v: Float, i1: Int) {}
            override fun onPageScrollStateChanged(i: Int) {}
        })
        vShare.setOnClickListener {
            val card = adapter[vPager.currentItem] as CardPage
            shareFile(card.item.source ?: File("null"))
        }
        // The card is looked up only after the user confirms, so deletion always targets the page
        // shown at that moment.
        vRemove.setOnClickListener {
            SplashAlert()
                .setText(R.string.archive_remove_accept_one)
                .setOnCancel(R.string.app_cancel)
                .setOnEnter(R.string.app_delete) {
                    val card = adapter[vPager.currentItem] as CardPage
                    removeSnapshot(card)
                }
                .asDialogShow()
        }
        reload()
    }

    /**
     * Only landscape and portrait change the toolbar background; any other orientation value
     * leaves it as it was.
     */
    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)

        if(newConfig.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            vToolbar.background = resources.getDrawable(R.drawable.toolbar_gradient)
        } else if(newConfig.orientation == Configuration.ORIENTATION_PORTRAIT) {
            vToolbar.setBackgroundColor(resources.getColor(R.color.style_primary))
        }
    }

    /**
     * The current page gets the key first, and only if its view is bound and it holds a video. A
     * key the video consumes is not passed to the default handling.
     */
    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        val currentItem = vPager.currentItem
        val view = adapter.getViewIfVisible(currentItem)
        if (view != null) {
            val card = adapter[currentItem] as CardPage
            if (card.item.type == SnapshotEntity.Types.VIDEO) {
                val vVideo = view.findViewById<ViewVideo>(R.id.vVideo)
                if (vVideo.onKeyPressed(keyCode)) return true
            }
        }
        return super.onKeyDown(keyCode, event)
    }

    override fun onStop() {
        super.onStop()
        pause()
    }

    /**
     * Write permission is asked for first. Without it a toast is shown, and another toast appears
     * if no app can take the shared file.
     */
    fun shareFile(file: File) {

        ToolsPermission.requestWritePermission({
            ToolsIntent.shareFile(file.absolutePath
            ) {
                ToolsToast.show(R.string.app_error_appropriate_app)
            }
        }, {
            ToolsToast.show(R.string.app_error_permission_files)
        })
    }

    fun resetZoom() {
        // adapter.views covers only pages whose views exist. A page without this view returns
        // null, which the safe call skips.
        for (view in adapter.views) {
            val vImage = view.findViewById<ViewPinchImage>(R.id.vImage)
            vImage?.reset()
        }
    }

    fun stop() {
        for (view in adapter.views) {
            val vVideo = view.findViewById<ViewVideo>(R.id.vVideo)
            vVideo?.stop()
        }
    }

    fun pause() {
        for (view in adapter.views) {
            val vVideo = view.findViewById<ViewVideo>(R.id.vVideo)
            vVideo?.pause()
        }
    }

    @SuppressLint("SimpleDateFormat")
    private fun updateTitle(portrait: Boolean) {
        if (portrait) {
            if (!adapter.isEmpty()) {
                vTitle.text = java.lang.String.format(
                    "%s %s",
                    SimpleDateFormat("HH:mm:ss").format((adapter[vPager.currentItem] as CardPage).item.date.time),
                    (adapter[vPager.currentItem] as CardPage).item.deviceName
                )
            }
            vTitle.ellipsize = TextUtils.TruncateAt.MARQUEE
            vTitle.setSingleLine(true)
            vTitle.marqueeRepeatLimit = -1
            vTitle.isSelected = true
            vTitle.setTextColor(resources.getColor(R.color.white))
        } else {
            if (!adapter.isEmpty()) {
                vTitle.text = java.lang.String.format(
                    "%s %s",
                    SimpleDateFormat("HH:mm:ss").format((adapter[vPager.currentItem] as CardPage).item.date.time),
                    (adapter[vPager.currentItem] as CardPage).item.deviceName
                )
            }
        }
    }

    /**
     * Pages are added in the order the controller returns them. The pager jumps without animation
     * to the matching snapshot's index, adapter.size() - 1, as soon as it is added. An empty
     * result closes the screen. On error the loading view is hidden and the pager stays empty.
     */
    fun reload() {
        vLoading.visibility = View.VISIBLE
        adapter.clear()
        ControllerArchive.getSnapshots(dayGroupId, {
            vLoading.visibility = View.INVISIBLE
            for (item in it) {
                adapter.add(CardPage(this, item))
                if (item.id == startId) {
                    vPager.setCurrentItem(adapter.size() - 1, false)
                    startId = null
                }
            }
            if(adapter.isEmpty())
                onBackPressed()
            updateTitle(true)
        }, {
            err(it)
            vLoading.visibility = View.INVISIBLE
            ToolsToast.show(R.string.archive_error_get_list_snapshot)
        })
    }

    fun removeSnapshot(card: CardPage) {
        val transparent = ToolsView.showProgressDialog()
        val ids: ArrayList<String> = ArrayList()
        ids.add(card.item.id)

        ControllerArchive.deleteSnapshots(dayGroupId, ids, {
            transparent.hide()
            // The position is captured before removal. After the adapter is re-assigned, ViewPager
            // clamps it to the new last index. For example, deleting index 2 of 3 pages leaves
            // index 1 selected.
            var position = vPager.currentItem
            ToolsToast.show(R.string.archive_delete_snapshot)
            vPager.removeView(card.view)
            // This is posted while the card is still in the adapter, which the size check in
            // CardPage relies on.
            EventBus.post(EventSnapshotRemove(card.item.id))
            adapter.remove(card)
            // Re-assigning the adapter makes the pager rebuild its pages without the removed card.
            vPager.adapter = adapter
            vPager.setCurrentItem(position, false)
            if(ToolsAndroid.isScreenLandscape())
                updateTitle(false)
            else
                updateTitle(true)
        }, {
            err(it)
            transparent.hide()
            ToolsToast.show(R.string.archive_error_delete_snapshot)
        })
    }
}
