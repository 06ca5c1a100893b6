/*
 * Hosts the player's control overlay: it inflates the layout, builds the snapshot, speak, open and
 * capture helpers, and passes lifecycle events to them. init stops everything, stores the device
 * and video view, creates a fresh voice/open API controller, and subscribes onPlay and stop to the
 * video view's play and error events. onPlay then starts each helper. Touches outside the open
 * buttons hide them. onMeasure sizes and places the controls from screen orientation and size,
 * then measures again with the new layout parameters.
 */
package ru.brinetia.intercom.ui._root.player.video_control_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.evsaria.dev.android.tools.ToolsAndroid;
import com.evsaria.dev.android.tools.ToolsView;
import com.evsaria.dev.java.classes.callbacks.Callback;
import com.evsaria.dev.java.tools.ToolsMath;

import ru.brinetia.intercom.R;
import ru.brinetia.intercom.controllers.device_voice_open.ControllerDeviceVoiceOpen;
import ru.brinetia.intercom.models.Device;
import ru.brinetia.intercom.ui._root.player.video_view.VideoView;

public class VideoControlView extends FrameLayout implements VideoController {

    private final View touch ;
    private final ViewGroup openContainer;
    private final LayoutArc layoutArc;

    private final LogicSnapshot logicSnapshot;
    private final LogicSpeak logicSpeak;
    private final LogicOpen logicOpen;
    private final LogicVideoCaptureIp logicVideoCapture;

    /**
     * Null until init, so the getters return null before it.
     */
    private Device device;
    private VideoView videoView;
    private ControllerDeviceVoiceOpen deviceAPIController;

    public VideoControlView(Context context) {
        this(context, null);
    }

    public VideoControlView(Context context, AttributeSet attrs) {
        super(context, attrs);
        addView(ToolsView.INSTANCE.inflate(this, R.layout.view_video_control));

        openContainer = findViewById(R.id.open_container);
        touch = findViewById(R.id.vTouch);
        layoutArc = findViewById(R.id.layout_arc);

        logicSnapshot = new LogicSnapshot(this,this);
        logicSpeak = new LogicSpeak(this,this);
        logicOpen = new LogicOpen(this,this);
        logicVideoCapture = new LogicVideoCaptureIp(this);

        // Returning false leaves the event unconsumed, so normal touch handling still runs after
        // the hide check.
        touch.setOnTouchListener((view, motionEvent) -> {
            onScreenTouch(motionEvent.getX(),motionEvent.getY());
            return false;
        });

    }

    public void onScreenTouch(float x, float y) {
        // Converts the overlay-local point to screen coordinates, point[0] being x and point[1] y,
        // so it can be hit-tested against openContainer.
        Integer[] point = ToolsView.INSTANCE.viewPointAsScreenPoint(touch, (int) x, (int) y);
        if (!ToolsView.INSTANCE.checkHit(openContainer, point[0], point[1])) logicOpen.hideButtons();
    }

    public void init(Device device, VideoView videoView) {
        // Stops the helpers before the device and video view are replaced.
        stop();
        this.device = device;
        this.videoView = videoView;
        // A new controller per init; isVoiceOn and the helpers read whichever one is current.
        this.deviceAPIController = new ControllerDeviceVoiceOpen(device);
        logicOpen.onDeviceChanged();
        logicSpeak.onDeviceChanged();
        videoView.setOnPlay(this::onPlay);
        videoView.setOnError(this::stop);
    }

    public void stop() {
        logicSpeak.stop();
        logicSnapshot.stop();
        logicOpen.stop();
        logicVideoCapture.stop();
    }

    public void onPlay() {
        logicSpeak.onPlayerStart();
        logicSnapshot.onPlayerStart();
        logicVideoCapture.onPlayerStart(device);
        logicOpen.onPlayerStart();
    }

    public void startVoice() {
        logicSpeak.startVoice();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // First pass gives layoutArc and vSpeak the measured sizes read below.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        View vControlContainer = findViewById(R.id.controls_container);
        View vOpenContainer = findViewById(R.id.open_container);
        View vSpeak = findViewById(R.id.vSpeak);
        View layoutArc = findViewById(R.id.layout_arc);

        boolean isPortrait = ToolsAndroid.INSTANCE.isScreenPortrait();

        int screenDefaultMargin = 24;
        int screenOpenDefaultMargin = 32;

        ((LayoutParams) vControlContainer.getLayoutParams()).gravity = Gravity.CENTER | (isPortrait ? Gravity.BOTTOM : Gravity.RIGHT);
        ((LayoutParams) vControlContainer.getLayoutParams()).setMargins(0, 0, isPortrait ? 0 : (int) ToolsView.INSTANCE.dpToPx(16), isPortrait ? (int) ToolsView.INSTANCE.dpToPx(screenOpenDefaultMargin): 0);

        int dYOpenSpeak = 0;
        int vSpeakSize = isPortrait ? layoutArc.getMeasuredHeight() : layoutArc.getMeasuredWidth();
        int openSize = isPortrait ? vSpeak.getMeasuredHeight() : vSpeak.getMeasuredWidth();
        // Half the size difference, placed as a bottom margin in portrait or a right margin in
        // landscape: arc 200 and speak 120 give 40 on the open container and speak button; arc 100
        // and speak 140 give -20, so the arc gets 20 instead.
        dYOpenSpeak = (vSpeakSize - openSize ) / 2;

        int openMarginEnd = dYOpenSpeak > 0 ? dYOpenSpeak : 0;
        int speakMarginStart = dYOpenSpeak < 0 ? -dYOpenSpeak : 0;

        ((ViewGroup.MarginLayoutParams) vOpenContainer.getLayoutParams()).setMargins(0, 0, isPortrait ? 0 : openMarginEnd, isPortrait ? openMarginEnd : 0);
        ((ViewGroup.MarginLayoutParams) vSpeak.getLayoutParams()).setMargins(0, 0, isPortrait ? 0 : openMarginEnd, isPortrait ? openMarginEnd : 0);
        ((ViewGroup.MarginLayoutParams) layoutArc.getLayoutParams()).setMargins(isPortrait ? (int) ToolsView.INSTANCE.dpToPx(screenDefaultMargin) : 0, isPortrait ? 0 :  (int) ToolsView.INSTANCE.dpToPx(screenDefaultMargin), isPortrait ? (int) ToolsView.INSTANCE.dpToPx(screenDefaultMargin) : speakMarginStart, isPortrait ? speakMarginStart : (int) ToolsView.INSTANCE.dpToPx(screenDefaultMargin) );



        // The smaller of 13% of the screen width (portrait) or height (landscape) and 64 dp: a
        // 1080 px width gives 140.4, below 192 px at density 3, so 140.
        int maxControllerSize = (int) ToolsMath.INSTANCE.min((isPortrait ? ToolsAndroid.INSTANCE.getScreenW() : ToolsAndroid.INSTANCE.getScreenH()) / 100F * 13F, ToolsView.INSTANCE.dpToPx(64));

        View videoCaptureControl = findViewById(R.id.video_capture);
        View snapshotCaptureControl = findViewById(R.id.vSnapshotCapture);

        snapshotCaptureControl.getLayoutParams().width = maxControllerSize;
        snapshotCaptureControl.getLayoutParams().height = maxControllerSize;
        videoCaptureControl.getLayoutParams().width = maxControllerSize;
        videoCaptureControl.getLayoutParams().height = maxControllerSize;

        // Same rule with 20% and 96 dp: 1080 px gives 216 against 288, so 216.
        int maxOpenControllerSize = (int) ToolsMath.INSTANCE.min((isPortrait ? ToolsAndroid.INSTANCE.getScreenW() : ToolsAndroid.INSTANCE.getScreenH()) / 100F * 20F, ToolsView.INSTANCE.dpToPx(96));

        View vOpen1 = findViewById(R.id.open_main);
        View vOpen2 = findViewById(R.id.open_1);
        View vOpen3 = findViewById(R.id.open_2);
        View vOpen4 = findViewById(R.id.open_3);

        // The four open buttons and the speak button all share this size.
        vOpen1.getLayoutParams().width = maxOpenControllerSize;
        vOpen1.getLayoutParams().height = maxOpenControllerSize;
        vOpen2.getLayoutParams().width = maxOpenControllerSize;
        vOpen2.getLayoutParams().height = maxOpenControllerSize;
        vOpen3.getLayoutParams().width = maxOpenControllerSize;
        vOpen3.getLayoutParams().height = maxOpenControllerSize;
        vOpen4.getLayoutParams().width = maxOpenControllerSize;
        vOpen4.getLayoutParams().height = maxOpenControllerSize;
        vSpeak.getLayoutParams().width = maxOpenControllerSize;
        vSpeak.getLayoutParams().height = maxOpenControllerSize;

        // Measures again so the margins, gravity and sizes set above take effect.
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setOnOpen(Callback onOpen){
        logicOpen.setOnOpen(onOpen);
    }

    @Override
    public Device getDevice() {
        return device;
    }

    @Override
    public VideoView getVideoView() {
        return videoView;
    }

    @Override
    public ControllerDeviceVoiceOpen getDeviceAPIController() {
        return deviceAPIController;
    }

    public boolean isVoiceOn(){
        // False before init, while no controller exists.
        return deviceAPIController != null && deviceAPIController.isVoiceOn();
    }

}
