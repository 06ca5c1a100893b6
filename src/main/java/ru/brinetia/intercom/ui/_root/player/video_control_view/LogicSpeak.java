/*
 * Drives the talk button of a video view in one of two modes: full duplex, where a click toggles
 * talking, and half duplex, where talking lasts while the button is held. setDuplexType swaps the
 * click and touch listeners, and onClick and onTouch also check the duplex flag. Starting talk
 * saves the player's mute state and mutes or unmutes the player; stopping restores it and keeps
 * the screen on only while talking. The device API controller's voice callbacks feed back into the
 * same off paths. A headset media button can switch half duplex to duplex for one talk, which
 * fullDuplexOff undoes.
 */
package ru.brinetia.intercom.ui._root.player.video_control_view;

import android.app.Activity;
import android.os.Handler;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;

import com.evsaria.dev.android.app.SupAndroid;
import com.evsaria.dev.android.tools.ToolsPermission;
import com.evsaria.dev.android.tools.ToolsToast;
import com.evsaria.dev.android.tools.ToolsView;
import com.evsaria.dev.android.views.views.ViewIcon;
import com.evsaria.dev.java.libs.debug.Debug;
import com.evsaria.dev.java.libs.eventBus.EventBusSubscriber;

import kotlin.Unit;

import ru.brinetia.intercom.R;
import ru.brinetia.intercom.app.migrator.KOTLIN_MIGRATOR;
import ru.brinetia.intercom.controllers.api.sdk.voice.exceptions.VoiceException;
import ru.brinetia.intercom.controllers.app.ControllerAppSettings;
import ru.brinetia.intercom.controllers.call.ControllerCall;
import ru.brinetia.intercom.controllers.devices.ControllerDevices;
import ru.brinetia.intercom.models.Device;

public class LogicSpeak {

    private final VideoController videoController;
    private final ViewIcon speak;
    private View label;

    /**
     * Holds the delayed pauseVoice posted by halfDuplexOff, so a new press or stopVoice can cancel
     * it before it runs.
     */
    private final Handler talkHandler = new Handler();

    private boolean duplex = false;
    private final EventBusSubscriber eventBus = new EventBusSubscriber();

    //  Индикатор включения звука перед началом режима удержания
    private boolean preTalkMute = false;
    /**
     * Set when the media button forced duplex mode; fullDuplexOff then switches back to half
     * duplex once that talk ends.
     */
    private boolean wasHeadsetDuplexChange = false;
    /**
     * Device id saved on press; on release the player is unmuted only if the video view still
     * shows that device, and 0 means no press is pending.
     */
    private int halDuplexDeviceId = 0;

    public LogicSpeak(VideoController videoController, View container) {
        this.videoController = videoController;

        speak = container.findViewById(R.id.vSpeak);

        // A media button in half duplex first switches to duplex, so the performClick below
        // reaches onClick and toggles talk.
        eventBus.subscribe(KOTLIN_MIGRATOR.INSTANCE.kclass_EventMediaButtonPress(), event -> {
            if (!duplex) {
                wasHeadsetDuplexChange = true;
                setDuplexType(true);
            }
            // Clicks only while the button is enabled (after onPlayerStart) and the app is visible
            // or a call is active.
            if (speak.isEnabled() && (SupAndroid.INSTANCE.getActivityIsVisible() || ControllerCall.INSTANCE.getCurrentCall() != null)) {
                if (this.videoController.getVideoView() != null) speak.performClick();
            }
            return Unit.INSTANCE;
        });

        speak.setOnTouchListener(this::onTouch);
        speak.setOnClickListener(this::onClick);

        // Stays hidden until onDeviceChanged fades it in for a door station.
        speak.setVisibility(View.INVISIBLE);

        if (!ToolsPermission.INSTANCE.hasMicrophonePermission()) ToolsToast.INSTANCE.showSnackIfLocked(speak, R.string.app_error_permission_mic);
    }

    /**
     * performClick reaches onClick only while the click listener is installed, which setDuplexType
     * does only in duplex mode.
     */
    public void startVoice() {
        if (!speak.isIconSelected()) speak.performClick();
    }

    /**
     * Expects a non-null video view. The label is looked up again on each change and hidden.
     */
    public void onDeviceChanged() {

        setDuplexType(ControllerAppSettings.INSTANCE.isDuplex());

        // Only door stations get a visible button and an initialised voice channel with the three
        // callbacks below.
        if (videoController.getDevice().getDeviceType() != Device.DeviceType.DOOR_STATION) {
            ToolsView.INSTANCE.toAlpha(speak);
        } else {
            ToolsView.INSTANCE.fromAlpha(speak);
            videoController.getDeviceAPIController().initVoice(videoController.getVideoView().getPlayerView().getEchoCanceller(),
                    this::onVoiceStart,
                    this::onVoiceFinish,
                    this::onVoiceError
            );
        }

        label = videoController.getVideoView().findViewById(R.id.speak_label);
        label.setVisibility(View.GONE);
    }

    private void setDuplexType(boolean duplex) {
        // Any talk in progress ends before the mode changes, so a session never spans two modes.
        stopVoice();
        this.duplex = duplex;
        if (duplex) {
            speak.setOnClickListener(this::onClick);
            speak.setOnTouchListener(null);
        } else {
            speak.setOnTouchListener(this::onTouch);
            speak.setOnClickListener(null);
        }

    }

    public void onPlayerStart() {
        speak.setEnabled(true);
    }

    public void stop() {
        speak.setEnabled(false);
        stopVoice();
    }

    public void stopVoice() {

        speak.setKeepScreenOn(false);

        // The selected icon is turned off through fullDuplexOff in either mode, which restores the
        // saved mute state.
        if (speak.isIconSelected()) fullDuplexOff();

        // Drops any pending pauseVoice, since the controller is stopped right after.
        talkHandler.removeCallbacksAndMessages(null);

        if (videoController.getDeviceAPIController() != null) {
            videoController.getDeviceAPIController().stop();
        }

    }

    public boolean onTouch(View v, MotionEvent event) {
        if (duplex) return false;

        if (event.getAction() == MotionEvent.ACTION_DOWN) {
            halfDuplexOn();
        } else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
            halfDuplexOff();
        } else {
            // Moves and other actions are not consumed.
            return false;
        }
        return true;
    }

    private void halfDuplexOn() {

        // The id is recorded before the player check, so halfDuplexOff later compares against it
        // even when this press failed.
        halDuplexDeviceId = videoController.getVideoView().getDevice().getId();
        if (videoController.getVideoView().getPlayerView()== null) {
            ToolsToast.INSTANCE.showSnackIfLocked(speak, R.string.app_error_not_available_device);
            speak.setIconSelected(false);
            return;
        }
        preTalkMute = videoController.getVideoView().getPlayerView().isMuted();
        talkHandler.removeCallbacksAndMessages(null);

        if (videoController.getDeviceAPIController() != null) {
            videoController.getDeviceAPIController().startVoice();
            videoController.getDeviceAPIController().setVoiceStopHalfDuplexLock(true);
        }

        speak.setIconSelected(true);

        // The device is stored as unmuted and the mute icon shows off, but the player is muted
        // while the user talks.
        videoController.getVideoView().getDevice().setMute(false);
        ControllerDevices.INSTANCE.editDevice(videoController.getVideoView().getDevice());
        videoController.getVideoView().setMuteIcon(false);
        videoController.getVideoView().setPlayerMute(true, false);

        ToolsView.INSTANCE.fromAlpha(label);
        keepScreenOn(true);
    }

    private void halfDuplexOff() {

        speak.setIconSelected(false);

        ToolsView.INSTANCE.toAlpha(label);

        // The pause is queued with a 0 ms delay so that a press arriving before it runs can cancel
        // it with removeCallbacksAndMessages.
        talkHandler.postDelayed(() -> {
            if (videoController.getDeviceAPIController() != null) videoController.getDeviceAPIController().pauseVoice();
        }, 0);

        // Unmutes without looking at preTalkMute. Example: press on device 5, switch to device 7,
        // release: ids differ, so the player keeps its state.
        if (halDuplexDeviceId == videoController.getVideoView().getDevice().getId()) videoController.getVideoView().setPlayerMute(false, false);
        halDuplexDeviceId = 0;

    }

    public void onClick(View v) {

        if (!duplex) return;

        // The icon flips first, and fullDuplexOn sets it back to false if the player view is
        // missing.
        speak.setIconSelected(!speak.isIconSelected());
        if (speak.isIconSelected())
            fullDuplexOn();
        else
            fullDuplexOff();
    }

    private void fullDuplexOn() {

        if (videoController.getVideoView().getPlayerView() == null) {
            ToolsToast.INSTANCE.showSnackIfLocked(speak, R.string.app_error_not_available_device);
            speak.setIconSelected(false);
            return;
        }
        preTalkMute = videoController.getVideoView().getPlayerView().isMuted();
        // Unmutes the player for the whole duplex session; fullDuplexOff puts back the state saved
        // here.
        videoController.getVideoView().setPlayerMute(false, true);
        if (videoController.getDeviceAPIController() != null) videoController.getDeviceAPIController().startVoice();

        keepScreenOn(true);
    }

    private void fullDuplexOff() {

        if (videoController.getVideoView() != null) videoController.getVideoView().setPlayerMute(preTalkMute, true);
        speak.setIconSelected(false);

        keepScreenOn(false);

        ToolsView.INSTANCE.toAlpha(label);
        if (videoController.getDeviceAPIController() != null) {
            videoController.getDeviceAPIController().setVoiceStopHalfDuplexLock(false);
            videoController.getDeviceAPIController().stopWithHalfDuplexCheck();
        }

        if (wasHeadsetDuplexChange) {
            wasHeadsetDuplexChange = false;
            setDuplexType(false);
        }
    }

    /**
     * Called by the controller when voice ends, and it runs the off path that matches the current
     * mode.
     */
    private void onVoiceFinish() {
        speak.setKeepScreenOn(false);
        ToolsView.INSTANCE.toAlpha(label);

        if (duplex) {
            fullDuplexOff();
        } else {
            halfDuplexOff();
        }
    }

    private void onVoiceStart() {
        speak.setKeepScreenOn(true);
        // The label appears only if the user is still holding or has toggled talk.
        if (speak.isIconSelected()) ToolsView.INSTANCE.fromAlpha(label);
    }

    private void onVoiceError(Exception e) {
        if (videoController.getDeviceAPIController() != null) {
            videoController.getDeviceAPIController().setVoiceStopHalfDuplexLock(false);
            videoController.getDeviceAPIController().stopWithHalfDuplexCheck();
        }

        // State is reset before the message is shown. A CODEC error also mutes the player and its
        // icon; other VoiceException codes show nothing beyond their message.
        if (duplex) {
            fullDuplexOff();
        } else {
            halfDuplexOff();
        }
        if (e instanceof VoiceException) {
            switch (((VoiceException) e).code) {
                case VoiceException.BUSY: ToolsToast.INSTANCE.showSnackIfLocked(speak, ru.brinetia.intercom.R.string.video_error_busy); break;
                case VoiceException.LOGIN: ToolsToast.INSTANCE.showSnackIfLocked(speak, ru.brinetia.intercom.R.string.video_error_login); break;
                case VoiceException.CODEC: {
                    ToolsToast.INSTANCE.showSnackIfLocked(speak, ru.brinetia.intercom.R.string.video_not_support_codec);
                    if (videoController.getVideoView() != null) {
                        videoController.getVideoView().setMuteIcon(true);
                        videoController.getVideoView().setPlayerMute(true, false);
                    }
                    break;
                }
            }
        } else if (e instanceof IllegalStateException) {
            Debug.INSTANCE.err(e);
            ToolsToast.INSTANCE.showSnackIfLocked(speak, R.string.app_error_mic);
        } else {
            Debug.INSTANCE.err(e);
            ToolsToast.INSTANCE.showSnackIfLocked(speak, R.string.app_error_not_available_device);
        }
    }

    private void keepScreenOn(boolean keep) {
        // Window flags need an Activity; on other contexts only the view-level keep-screen-on set
        // elsewhere applies.
        if (!(speak.getContext() instanceof Activity)) return;
        if (keep)
            ((Activity) speak.getContext()).getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
        else
            ((Activity) speak.getContext()).getWindow().clearFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
    }

}
