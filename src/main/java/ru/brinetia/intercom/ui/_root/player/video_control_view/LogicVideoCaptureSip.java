/*
 * Supplies the SIP-call side of video capture. The constructor binds the timer widgets from the
 * given view, hides the timer, routes taps on the capture button to toggleStart and calls stop.
 * Audio in both directions comes from the CallAudio and the player from the PlayerViewSip, both
 * given by init. Capture always starts with the default bitrate, frame rate and key-frame
 * interval, with no request to the device.
 */
package ru.brinetia.intercom.ui._root.player.video_control_view;

import android.view.MotionEvent;
import android.view.View;

import com.dev.support.media.audio.CallAudio;
import com.evsaria.dev.java.classes.callbacks.Callback1;

import ru.brinetia.bewardmediaplayer.BrinetiaMediaPlayer;
import ru.brinetia.intercom.R;
import ru.brinetia.intercom.ui._root.player.player_view.PlayerViewSip;

public class LogicVideoCaptureSip extends LogicVideoCapture {

    private CallAudio callAudio;
    private PlayerViewSip vPlayerSip;

    public LogicVideoCaptureSip(View view) {
        super(view);
        vTime = view.findViewById(R.id.vTime);
        vTimeIcon = view.findViewById(R.id.time_icon);
        vTimeContainer = view.findViewById(R.id.container_time);
        vTimeContainer.setVisibility(View.GONE);
        vCapture.setOnTouchListener((v, event) -> {
            if(event.getAction() == MotionEvent.ACTION_DOWN)  return true;
            if(event.getAction() == MotionEvent.ACTION_UP){
                toggleStart();
                return true;
            }else return false;
        });
        // Called last, after the widgets and listener are in place.
        stop();
    }

    /**
     * Must run before capture starts: until then both fields are null and the audio and player
     * overrides would dereference null.
     */
    public void init(CallAudio callAudio, PlayerViewSip vPlayerSip){
        this.callAudio = callAudio;
        this.vPlayerSip = vPlayerSip;
    }

    @Override
    protected void startCapture(Callback1<VideoInfo> callback) {
        callback.callback(new VideoInfo(DEF_BIT_RATE, DEF_FRAME_RATE, DEF_I_FRAME_INTERVAL));
    }

    @Override
    protected void setInputAudioCallback(Callback1<byte[]> callback) {
        callAudio.setOnInputFrame(callback);
    }

    @Override
    protected void setOutputAudioCallback(Callback1<byte[]> callback) {
        callAudio.setOnOutputFrame(callback);
    }

    @Override
    protected BrinetiaMediaPlayer getPlayer() {
        return vPlayerSip.getBrinetiaMediaPlayer();
    }
}
