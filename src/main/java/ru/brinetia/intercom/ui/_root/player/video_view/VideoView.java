/*
 * Composes a video tile for one device from helper objects that each own part of the inflated
 * layout: preview, loading indicator, error overlay, sound toggle, player and auto-reconnect. play
 * always stops first, then shows the preview, loading indicator and sound icon, starts the player
 * and subscribes the device for background work. Player callbacks come back into onPayerStart,
 * onBuffer and onError, which switch the overlays; an error stops playback, shows the error
 * overlay and starts auto-reconnect. onMeasure pads the view away from controls found among its
 * parents.
 */
package ru.brinetia.intercom.ui._root.player.video_view;

import android.content.Context;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;

import com.evsaria.dev.android.tools.ToolsAndroid;
import com.evsaria.dev.android.tools.ToolsView;
import com.evsaria.dev.java.classes.callbacks.Callback;
import com.evsaria.dev.java.tools.ToolsMath;

import ru.brinetia.bewardmediaplayer.BrinetiaMediaPlayer;
import ru.brinetia.intercom.R;
import ru.brinetia.intercom.controllers.api.sdk.device_subscription.ControllerBackgroundWork;
import ru.brinetia.intercom.controllers.network.ControllerNetwork;
import ru.brinetia.intercom.models.Device;
import ru.brinetia.intercom.ui._root.player.player_view.PlayerView;

public class VideoView extends FrameLayout {

    private final View videoRoot;

    private final LogicAutoReconnect logicAutoReconnect;
    private final LogicSound logicSound;
    private final LogicPreview logicPreview;
    private final LogicError logicError;
    private final LogicLoading logicLoading;
    private final LogicPlayer logicPlayer;

    private Device device;
    private Callback onError;
    private Callback onPlay;
    private boolean useCustomMargins = true;

    public VideoView(Context context) {
        this(context, null);
    }

    public VideoView(Context context, AttributeSet attrs) {
        super(context, attrs);

        LayoutInflater inflater = LayoutInflater.from(context);
        addView(inflater.inflate(R.layout.view_video, this, false));

        videoRoot = findViewById(R.id.video_root);

        logicAutoReconnect = new LogicAutoReconnect(this);
        logicSound = new LogicSound(this);
        logicPreview = new LogicPreview(this);
        // Retry replays whatever device the field holds at click time, not the one present at
        // construction.
        logicError = new LogicError(this, () -> play(device));
        logicLoading = new LogicLoading(this);
        logicPlayer = new LogicPlayer(this, this::onPayerStart, this::onError, this::onBuffer);

        findViewById(R.id.speak_label).setVisibility(GONE);
        findViewById(R.id.container_time).setVisibility(GONE);
    }

    public void loadPreview(Device device) {
        logicPreview.loadPreview(device);
    }

    public void play(Device device) {
        stop();

        this.device = device;

        logicPreview.loadPreview(device);
        logicLoading.toggleVisible(true);
        logicSound.show();
        logicPlayer.play(device);
        ControllerBackgroundWork.subscribeDevice(device);
    }

    public void stop() {
        // The last frame is taken for the preview before the player is released by
        // logicPlayer.stop.
        logicPreview.show(logicPlayer.getFrame());
        logicPreview.stop();
        logicPlayer.stop();
        logicAutoReconnect.stop();
        logicLoading.toggleVisible(false);
        logicError.hide();
        logicSound.hide();

        // Unsubscribing is skipped when there is no device or no internet connection.
        if (device != null && ControllerNetwork.isHasInternetConnection()) {
            ControllerBackgroundWork.unsubscribeDevice(device.getId());
        }
    }

    public void onPayerStart() {
        logicPreview.hide();
        // Playback may start while still buffering, so the loading indicator follows the player's
        // current buffering state instead of being simply hidden.
        logicLoading.toggleVisible(getPlayerView().isBufferization());
        logicError.hide();
        if (onPlay != null) onPlay.callback();
    }

    private void onBuffer(boolean buffer) {
        logicLoading.toggleVisible(buffer);
    }

    private void onError() {
        // stop runs first because it hides the error overlay and stops auto-reconnect; both are
        // then turned back on below.
        stop();
        logicLoading.toggleVisible(false);
        logicError.show();
        if (onError != null) onError.callback();
        logicAutoReconnect.start();
    }

    /**
     * A listener set after playback or an error has already begun is called at once, so it does
     * not miss that event; setOnError works the same way.
     */
    public void setOnPlay(Callback onPlay) {
        this.onPlay = onPlay;
        if (logicPlayer.isPlay()) onPlay.callback();
    }

    public void setOnError(Callback onError) {
        this.onError = onError;
        if (logicError.isVisible()) onError.callback();
    }

    public void setPlayerMute(boolean isMute, boolean updateIcon) {
        logicPlayer.getPlayerView().setMute(isMute);
        if (updateIcon) {
            logicSound.setActive(isMute);
        }
    }

    public void setMuteIcon(boolean isActive) {
        logicSound.setActive(isActive);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        if (useCustomMargins) {
            View vSpeak = ToolsView.INSTANCE.findViewOnParents(this, R.id.vSpeak);
            View vScroll = ToolsView.INSTANCE.findViewOnParents(this, R.id.layout_arc);

            if (vSpeak != null && vScroll != null) {
                // Example: an arc view 200 high and 300 wide with a speak view 150 high gives 300,
                // so the bottom padding in portrait, or the right padding in landscape, becomes
                // 300 plus 32dp.
                int max = ToolsMath.INSTANCE.max(vScroll.getMeasuredHeight(), vSpeak.getMeasuredHeight(), vScroll.getMeasuredWidth());

                if (ToolsAndroid.INSTANCE.isScreenPortrait()) {
                    setPadding(0, 0, 0, max + (int) ToolsView.INSTANCE.dpToPx(32));
                } else
                    setPadding(0, 0, max + (int) ToolsView.INSTANCE.dpToPx(32), 0);
            }
        }

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    public void setUseCustomMargins(boolean b) {
        useCustomMargins = b;
        // requestLayout makes onMeasure run again so the new setting takes effect.
        requestLayout();
    }

    public void setAlternateVideoStream(boolean possible) {
        logicPlayer.setAlternateVideoStream(possible);
    }

    public void setBuffer(int bufferTime) {
        logicPlayer.setBuffer(bufferTime);
    }

    public boolean isPlay() {
        return logicPlayer.isPlay();
    }

    public PlayerView getPlayerView() {
        return logicPlayer.getPlayerView();
    }

    public Device getDevice() {
        return device;
    }

    public BrinetiaMediaPlayer getBrinetiaPlayer() {
        return logicPlayer.getPlayerView().getBrinetiaMediaPlayer();
    }

    public int getPlayerPointL() {
        // These four points assume the player is centred in the video root: a 1080-wide root with
        // a 720-wide player gives left 180 and right 900.
        return (videoRoot.getWidth() - getPlayerView().getWidth()) / 2;
    }

    public int getPlayerPointT() {
        return (videoRoot.getHeight() - getPlayerView().getHeight()) / 2;
    }

    public int getPlayerPointR() {
        return (videoRoot.getWidth() + getPlayerView().getWidth()) / 2;
    }

    public int getPlayerPointB() {
        return (videoRoot.getHeight() + getPlayerView().getHeight()) / 2;
    }

    public int getVideoRootW() {
        return videoRoot.getWidth();
    }

    public int getVideoRootH() {
        return videoRoot.getHeight();
    }

    public View getPreview() {
        return logicPreview.image;
    }
}
