/*
 * Drives the sound toggle icon of a VideoView, reflecting and changing the current device's mute
 * flag.
 */
package ru.brinetia.intercom.ui._root.player.video_view;

import android.view.View;

import com.evsaria.dev.android.tools.ToolsView;
import com.evsaria.dev.android.views.views.ViewIcon;

import ru.brinetia.intercom.R;
import ru.brinetia.intercom.controllers.devices.ControllerDevices;

public class LogicSound {

    private final VideoView videoView;
    final ViewIcon tbVolume;

    public LogicSound(VideoView videoView) {
        this.videoView = videoView;
        tbVolume = videoView.findViewById(R.id.sound);
        // A selected icon means sound is on, so a click passes true when unmuted: the device is
        // then muted, saved through ControllerDevices, the player muted and the icon deselected.
        tbVolume.setOnClickListener(view -> onChecked(tbVolume.isIconSelected()));
        tbVolume.setVisibility(View.INVISIBLE);
    }

    public void hide() {
        ToolsView.INSTANCE.toAlpha(tbVolume);
    }

    public void show() {
        tbVolume.setIconSelected(!videoView.getDevice().isMute());
        ToolsView.INSTANCE.fromAlpha(tbVolume);
    }

    private void onChecked(boolean isChecked) {
        videoView.getDevice().setMute(isChecked);
        ControllerDevices.INSTANCE.editDevice(videoView.getDevice());
        videoView.setPlayerMute(isChecked, false);
        tbVolume.setIconSelected(!isChecked);
    }

    public void setActive(boolean isActive) {
        // Here isActive means muted, since VideoView.setPlayerMute passes its isMute flag.
        tbVolume.setIconSelected(!isActive);
    }
}
