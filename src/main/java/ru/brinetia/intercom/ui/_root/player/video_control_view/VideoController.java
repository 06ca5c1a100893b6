/*
 * Gives the control helpers the current device, its video view and its voice/open API controller;
 * VideoControlView implements it.
 */
package ru.brinetia.intercom.ui._root.player.video_control_view;

import ru.brinetia.intercom.controllers.device_voice_open.ControllerDeviceVoiceOpen;
import ru.brinetia.intercom.models.Device;
import ru.brinetia.intercom.ui._root.player.video_view.VideoView;

public interface VideoController {

    Device getDevice();

    VideoView getVideoView();

    ControllerDeviceVoiceOpen getDeviceAPIController();

}
