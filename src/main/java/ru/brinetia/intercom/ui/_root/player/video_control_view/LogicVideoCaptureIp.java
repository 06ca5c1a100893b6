/*
 * Supplies the IP-camera side of video capture for LogicVideoCapture. When playback starts it
 * binds the timer widgets from the current video view, hides the timer and routes taps on the
 * capture button to toggleStart, then hands on to the base class. To begin capture it fetches the
 * device's coding settings, trying three requests in turn, and passes the bitrate, frame rate and
 * key interval of the stream being shown to the callback. Incoming audio comes from the player
 * track and outgoing audio from the device API controller held by VideoControlView.
 */
package ru.brinetia.intercom.ui._root.player.video_control_view;

import android.view.MotionEvent;
import android.view.View;

import com.evsaria.dev.android.tools.ToolsToast;
import com.evsaria.dev.java.classes.callbacks.Callback1;

import kotlin.Unit;

import ru.brinetia.bewardmediaplayer.BrinetiaMediaPlayer;
import ru.brinetia.intercom.R;
import ru.brinetia.intercom.controllers.api.http.video.RVideoCodingGet;
import ru.brinetia.intercom.controllers.api.http.video.RVideoCodingGetBdCamera;
import ru.brinetia.intercom.controllers.api.http.video.RVideoCodingGetSvCamera;
import ru.brinetia.intercom.models.Device;
import ru.brinetia.intercom.models.device.SettingVideoCoding;

public class LogicVideoCaptureIp extends LogicVideoCapture {

    private final VideoControlView vVideoController;

    public LogicVideoCaptureIp(VideoControlView vVideoController) {
        super(vVideoController);
        this.vVideoController = vVideoController;
    }

    @Override
    public void onPlayerStart(Device device) {
        // Looked up on each player start rather than in the constructor, because getVideoView()
        // returns null until VideoControlView.init has run.
        vTimeIcon = vVideoController.getVideoView().findViewById(R.id.time_icon);;
        vTimeContainer = vVideoController.getVideoView().findViewById(R.id.container_time);
        vTime = vVideoController.getVideoView().findViewById(R.id.vTime);

        vTimeContainer.setVisibility(View.GONE);

        // ACTION_DOWN is consumed so Android keeps delivering the gesture, and the toggle fires
        // only on ACTION_UP; other actions such as move or cancel return false.
        vCapture.setOnTouchListener((v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_DOWN)  return true;
            if(event.getAction() == MotionEvent.ACTION_UP){
                toggleStart();
                return true;
            }else return false;
        });

        super.onPlayerStart(device);
    }

    @Override
    protected void startCapture(Callback1<VideoInfo> callback) {
        var device = vVideoController.getVideoView().getDevice();
        // Fall back through the known camera APIs until one returns the coding settings
        new RVideoCodingGet(device).onResponse(response -> {
                    startCapture(response.getSetting(), callback);
                    return Unit.INSTANCE;
                })
                .onError(error -> {
                    // Second attempt, reached only when the first request reports an error; its
                    // own failure leads to the third.
                    new RVideoCodingGetSvCamera(device).onResponse(response2 -> {
                                startCapture(response2.getSetting(), callback);
                                return Unit.INSTANCE;
                            })
                            .onError(error1 -> {
                                new RVideoCodingGetBdCamera(device).onResponse(response3 -> {
                                            startCapture(response3.getSetting(), callback);
                                            return Unit.INSTANCE;
                                        })
                                        .onError(error2 -> {
                                            // Reached only when all three requests fail; the
                                            // callback is never invoked, so no capture begins.
                                            ToolsToast.INSTANCE.show(R.string.app_error_unknown);
                                            return Unit.INSTANCE;
                                        }).send();
                                return Unit.INSTANCE;
                            }).send();
                    return Unit.INSTANCE;
                }).send();
    }

    private void startCapture(SettingVideoCoding coding, Callback1<VideoInfo> callback) {
        // Picks the settings of the stream the player is showing: if isAlternateVideoStream() is
        // true the ALTERNATIVE bitrate, frame rate and key interval are used, otherwise MAIN.
        var stream = vVideoController.getVideoView().getPlayerView().getPlayer().isAlternateVideoStream() ? SettingVideoCoding.Stream.ALTERNATIVE : SettingVideoCoding.Stream.MAIN;
        // Compared in lower case, so "MJPEG" and "mjpeg" both match.
        if(coding.getEncType(stream).toLowerCase().equals("mjpeg")){
            ToolsToast.INSTANCE.show(R.string.app_error_mjpg_capture);
            // For MJPEG a warning toast is shown but capture still starts.
            callback.callback(new VideoInfo(coding.getBitrate(stream), coding.getFrameRate(stream), coding.getKeyInterval(stream)));
        }else if(coding.getEncType(stream).toLowerCase().equals("h.265") || coding.getEncType(stream).toLowerCase().equals("h265")){
            // Both "H.265" and "h265" spellings land here; only a toast is shown and the callback
            // is not invoked.
            ToolsToast.INSTANCE.show(R.string.app_error_h265_capture);
        }else {
            // Any other encoding, for example H.264, passes its values straight through.
            callback.callback(new VideoInfo(coding.getBitrate(stream), coding.getFrameRate(stream), coding.getKeyInterval(stream)));
        }
    }

    @Override
    protected void setInputAudioCallback(Callback1<byte[]> callback) {
        vVideoController.getVideoView().getPlayerView().getTrack().setOnFrame(callback);
    }

    @Override
    protected void setOutputAudioCallback(Callback1<byte[]> callback) {
        // The controller is created in VideoControlView.init and is null before it.
        vVideoController.getDeviceAPIController().setOnFrame(callback);
    }

    @Override
    protected BrinetiaMediaPlayer getPlayer() {
        return vVideoController.getVideoView().getPlayerView().getBrinetiaMediaPlayer();
    }

}
