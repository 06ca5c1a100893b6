/*
 * An inline video player that first shows a still image of the file and only builds a VideoView
 * when playback starts. init stores the path. play creates the VideoView through initVideoView if
 * needed, seeks to currentPosition and starts it. stop tears the VideoView down and shows the
 * still image again. A periodic main-thread timer copies the playing position into currentPosition
 * and redraws the progress line. Key presses, taps on the pause buttons and drags on the line all
 * go through togglePlay and seekTo. Those calls show the controls and restart their auto-hide.
 */
package ru.brinetia.intercom.ui.archive.views;

import android.content.Context;
import android.media.MediaPlayer;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.VideoView;

import com.evsaria.dev.android.libs.image_loader.ImageLoaderFile;
import com.evsaria.dev.android.tools.ToolsAndroid;
import com.evsaria.dev.android.tools.ToolsView;
import com.evsaria.dev.android.views.support.animation.AnimationViewHideVertical;
import com.evsaria.dev.java.classes.Subscription;
import com.evsaria.dev.java.tools.ToolsText;
import com.evsaria.dev.java.tools.ToolsThreads;

import java.io.File;

import kotlin.Unit;

import ru.brinetia.intercom.R;

public class ViewVideo extends FrameLayout {

    private final View view;
    private final AnimationViewHideVertical animationViewHideVertical;
    private final View vTouch;
    private final ImageView vImage;
    private final ViewGroup vVideoContainer;
    private final ImageView vPauseImage;
    private final ImageView vPause;
    private final ImageView vSound;
    private final View vLine;
    private final View vLineBackground;
    private final View vLineMarker;
    private final TextView vTime;
    private final View vLineTouch;

    /**
     * The file path used both for the still image and for the VideoView. init must run before
     * play.
     */
    private String videoPatch;
    /**
     * This is null whenever no playback view exists. Each method that needs it checks for null
     * first, except seekTo.
     */
    private VideoView vVideoView;
    /**
     * Set only when the video is prepared, so setSound does nothing before that.
     */
    private MediaPlayer mediaPlayer;
    private int currentPosition = -1;
    private boolean isPlaying = false;
    private boolean sound = true;
    private Subscription subscriptionUpdate;

    public ViewVideo(Context context) {
        this(context, null);
    }

    public ViewVideo(Context context, AttributeSet attrs) {
        super(context, attrs);
        view = ToolsView.INSTANCE.inflate(context, R.layout.screen_archive_item_view_video);

        vTouch = view.findViewById(R.id.touch);
        vImage = view.findViewById(R.id.image);
        vVideoContainer = view.findViewById(R.id.video_container);
        vPauseImage = view.findViewById(R.id.pause_image);
        vPause = view.findViewById(R.id.pause);
        vSound = view.findViewById(R.id.sound);
        vLine = view.findViewById(R.id.line);
        vLineBackground = view.findViewById(R.id.line_background);
        vLineMarker = view.findViewById(R.id.line_marker);
        vTime = view.findViewById(R.id.time);
        vLineTouch = view.findViewById(R.id.line_touch);

        addView(view);

        animationViewHideVertical = new AnimationViewHideVertical(view.findViewById(R.id.controls_container));
        animationViewHideVertical.hide(false);

        vSound.setOnClickListener(v -> setSound(!sound));
        // Returns false so the touch still reaches other handlers. The controls are toggled only
        // while playing.
        vTouch.setOnTouchListener((v, event) -> {
            if (isPlaying && event.getAction() == MotionEvent.ACTION_DOWN) animationViewHideVertical.switchShow();
            return false;
        });
        vPause.setOnClickListener(v -> togglePlay());
        vPauseImage.setOnClickListener(v -> togglePlay());
        vLineTouch.setOnTouchListener(this::onLineTouched);

    }

    /**
     * Stops any playback first. The argument must not be null because equals is called on it.
     */
    public void init(String videoPatch_) {
        stop();
        if(!videoPatch_.equals(videoPatch))
            this.currentPosition = 0;
        this.videoPatch = videoPatch_;
        new ImageLoaderFile(new File(videoPatch)).into(vImage, (View) null);

    }

    /**
     * Each call builds a new VideoView, because stop discards the old one.
     */
    public void initVideoView() {
        stop();
        vImage.setVisibility(GONE);
        vVideoView = new VideoView(view.getContext());
        vVideoView.setVideoPath(videoPatch);
        vVideoView.requestFocus(0);
        vVideoView.setMediaController(null);
        vVideoContainer.addView(vVideoView);

        // The large pause image fades opposite to the controls, so it is visible while the
        // controls are hidden.
        animationViewHideVertical.setOnVisibleStartChange(visible -> {
            ToolsView.INSTANCE.alpha(vPauseImage, !visible);
            return Unit.INSTANCE;
        });
        vVideoView.setOnPreparedListener(mp -> {
            mediaPlayer = mp;
            // Re-applies the stored sound flag now that a MediaPlayer exists.
            setSound(sound);
        });
        vVideoView.setOnCompletionListener(mp -> {
            stop();
            currentPosition = 0;
        });

        // The timer is unsubscribed by stop. It reads the position only while isPlaying is true.
        subscriptionUpdate = ToolsThreads.INSTANCE.timerMain(20, s -> {
            if (isPlaying) {
                currentPosition = vVideoView.getCurrentPosition();
                updateLine();
            }
            return Unit.INSTANCE;
        });
    }

    public void togglePlay() {
        if (isPlaying) pause();
        else play();
    }

    /**
     * The play/pause key toggles playback and then falls through, so it returns false. Rewind and
     * fast-forward step by a twentieth of the duration. For a 60000 ms video, a step is 3000 ms,
     * and seekTo clamps the result.
     */
    public boolean onKeyPressed(int keyCode) {
        if (keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            togglePlay();
        }
        if (vVideoView == null) {
            return false;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_REWIND) {
            seekTo((int) (currentPosition - (vVideoView.getDuration() / 20 )));
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_FAST_FORWARD) {
            seekTo((int) (currentPosition + (vVideoView.getDuration() / 20 )));
            return true;
        }
        if (keyCode == KeyEvent.KEYCODE_MEDIA_STOP) {
            stop();
            return true;
        }
        return false;
    }

    /**
     * Maps the touch x, shifted left by half the marker width, to a fraction of the background
     * width. For example, with a background 200 wide, a marker 20 wide and x=110, the fraction is
     * 100/200 = 0.5, so the seek goes to half the duration. The parent is told not to intercept so
     * the drag is not taken over. Events are always consumed.
     */
    private boolean onLineTouched(View v, MotionEvent event) {
        if (vVideoView == null) return true;

        v.getParent().requestDisallowInterceptTouchEvent(true);

        animationViewHideVertical.updateAutoHide();

        if (event.getAction() == MotionEvent.ACTION_DOWN || event.getAction() == MotionEvent.ACTION_MOVE) {
            float x = event.getX();
            x -= vLineMarker.getWidth() / 2f;
            float persens = x / (float) vLineBackground.getWidth();
            seekTo((int) (vVideoView.getDuration() * persens));
        }

        return true;
    }

    /**
     * Requires a non-null vVideoView. It clamps the position to the range 0..duration before
     * seeking.
     */
    private void seekTo(int position) {
        currentPosition = position;
        if (currentPosition > vVideoView.getDuration()) {
            currentPosition = vVideoView.getDuration();
        }
        if (currentPosition < 0) {
            currentPosition = 0;
        }
        vVideoView.seekTo(currentPosition);


        updateLine();
        animationViewHideVertical.show();
        animationViewHideVertical.updateAutoHide();
    }

    /**
     * Seeks to the stored position so that playback resumes where pause or seekTo left it.
     */
    public void play() {
        if (vVideoView == null) initVideoView();

        vVideoView.seekTo(currentPosition);
        isPlaying = true;
        vVideoView.start();

        animationViewHideVertical.hide();
        // The controls are set to hide themselves after 5000 while playing.
        animationViewHideVertical.setAutoHide(5000);

        ToolsView.INSTANCE.toAlpha(vPauseImage);
        vPauseImage.setImageResource(R.drawable.ic_pause_white_36dp);
        vPause.setImageResource(R.drawable.ic_pause_circle_outline_white_24dp);
    }

    /**
     * Resets the position to 0 and cancels the timer. It then releases the VideoView and calls
     * pause to restore the play icons and show the controls.
     */
    public void stop() {
        currentPosition = 0;
        if (subscriptionUpdate != null) subscriptionUpdate.unsubscribe();
        if (vVideoView != null) {
            vVideoView.stopPlayback();
            vVideoView = null;
            mediaPlayer = null;
        }

        pause();

        // Clears the visibility callback set in initVideoView before the controls are hidden.
        animationViewHideVertical.setOnVisibleStartChange(null);
        animationViewHideVertical.hide(false);
        vVideoContainer.removeAllViews();
        vImage.setVisibility(VISIBLE);
        vPauseImage.setVisibility(VISIBLE);
    }

    public void pause() {
        isPlaying = false;
        if (vVideoView != null) {
            vVideoView.pause();
        }

        animationViewHideVertical.setAutoHide(0);
        vPauseImage.setImageResource(R.drawable.ic_play_arrow_white_36dp);
        vPause.setImageResource(R.drawable.ic_play_circle_outline_white_24dp);
        animationViewHideVertical.show();
    }

    /**
     * Volume is set to 1 on both channels when on and to 0 when off.
     */
    private void setSound(boolean sound) {
        if (mediaPlayer == null) return;

        animationViewHideVertical.updateAutoHide();

        vSound.setImageResource(sound ? R.drawable.ic_volume_up_white_24dp : R.drawable.ic_volume_off_white_24dp);
        this.sound = sound;

        mediaPlayer.setVolume(sound ? 1f : 0, !sound ? 0 : 1f);
    }

    private void updateLine() {
        if (vVideoView == null) return;

        // The progress width is the background width times position/duration. For example, width
        // 300 at 15000 of 60000 gives 75. The marker is offset by a quarter of its own width,
        // computed with integer division.
        float w = (float) vLineBackground.getWidth() * ((float) currentPosition / (float) vVideoView.getDuration());
        vLine.getLayoutParams().width = (int) w;
        vLineMarker.setX(w - (vLineMarker.getWidth() / 4));
        vLine.requestLayout();

        vTime.setText(ToolsText.INSTANCE.toTime(currentPosition));

    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {

        // In portrait the video fills the width. In landscape it fills the height.
        vVideoContainer.getLayoutParams().width = ToolsAndroid.INSTANCE.isScreenPortrait() ? LayoutParams.MATCH_PARENT : LayoutParams.WRAP_CONTENT;
        vVideoContainer.getLayoutParams().height = ToolsAndroid.INSTANCE.isScreenPortrait() ? LayoutParams.WRAP_CONTENT : LayoutParams.MATCH_PARENT;

        super.onMeasure(widthMeasureSpec, heightMeasureSpec);

        // The line is redrawn 100 later, because updateLine reads view widths that are only set
        // after layout.
        ToolsThreads.INSTANCE.main(100, () -> {
            updateLine();
            return Unit.INSTANCE;
        });
    }


}
