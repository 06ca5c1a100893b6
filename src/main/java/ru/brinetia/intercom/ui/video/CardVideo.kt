/*
 * Binds one device page of ScreenVideo's pager to a VideoView, using the alternate stream when the
 * device's stream is Constants.STREAM_SUB. A page plays live video only if the screen isn't
 * stopped and it is at the pager's current position. That page also attaches the screen's shared
 * control view and updates the title, while every other page stops and loads a preview.
 */
package ru.brinetia.intercom.ui.video

import android.view.View

import com.evsaria.dev.android.tools.ToolsView
import com.evsaria.dev.android.views.cards.Card

import ru.brinetia.intercom.R
import ru.brinetia.intercom.app.Constants
import ru.brinetia.intercom.controllers.notifications.ControllerNotifications
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.ui._root.player.video_view.VideoView

class CardVideo(val device: Device, val screen: ScreenVideo) : Card(R.layout.screen_video_page) {

    /**
     * Lets the device's missed notifications be hidden only on this card's first active bind, not
     * on every rebind.
     */
    var isFirstBind = true

    override fun bindView(view: View) {
        val videoView: VideoView = view.findViewById(R.id.vVideoView)

        videoView.setAlternateVideoStream(device.stream == Constants.STREAM_SUB)

        if (screen.isStop || !screen.adapter.isItemPosition(this, screen.pager.currentItem)) {
            videoView.stop()
            videoView.loadPreview(device)
        } else {

            videoView.play(device)
            screen.videoControlView.init(device, videoView)

            if (isFirstBind) {
                isFirstBind = false
                ControllerNotifications.hideMissedForDevice(device.id)
            }

            // An empty title is set directly rather than animated from blank; later page changes
            // animate to the new name.
            if (screen.titleView.text.isEmpty()) screen.titleView.setText(device.name)
            else ToolsView.setTextAnimate(screen.titleView, device.name)
        }
    }

}
