/*
 * Configures the seek row as a face-recognition threshold picker over the range 75 to 100. It
 * colours the track in three bands split at 80 and 90, tints the lock icons at the two ends to
 * match the outer bands, and adds a row of three coloured labels under the bar. The constructor
 * sets up the whole view. update then moves the bar to the threshold stored in a
 * SettingFaceRecognition model.
 */
package ru.brinetia.intercom.ui.settings_door_station.face.seekbar_bubble;

import android.content.Context;
import android.util.AttributeSet;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.evsaria.dev.android.tools.ToolsBitmap;
import com.evsaria.dev.android.tools.ToolsResources;
import com.evsaria.dev.android.tools.ToolsView;

import ru.brinetia.intercom.R;
import ru.brinetia.intercom.models.device.SettingFaceRecognition;

public class SettingsThreshold extends SettingsSeekBubble {

    public SettingsThreshold(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Five sections across 75 to 100 span 5 units each, so the colour breaks at 80 and 90 fall
        // on section marks.
        getConfigBuilder()
                .min(75f)
                .max(100f)
                .showSectionText().touchToSeek()
                .trackSize(2).secondTrackSize(2)
                .sectionTextPosition(2)
                .trackColors(
                        ToolsResources.INSTANCE.getColor(R.color.red_400),
                        80f,
                        ToolsResources.INSTANCE.getColor(R.color.green_300),
                        90f,
                        ToolsResources.INSTANCE.getColor(R.color.blue_400))
                .sectionTextColor(
                        ToolsResources.INSTANCE.getColor(R.color.red_400),
                        80f,
                        ToolsResources.INSTANCE.getColor(R.color.green_300),
                        90f,
                        ToolsResources.INSTANCE.getColor(R.color.blue_400))
                .secondTrackColors(
                        ToolsResources.INSTANCE.getColor(R.color.red_400),
                        80f,
                        ToolsResources.INSTANCE.getColor(R.color.green_300),
                        90f,
                        ToolsResources.INSTANCE.getColor(R.color.blue_400))
                .sectionCount(5).sectionSize(2).sectionColor(ToolsResources.INSTANCE.getColor(R.color.grey_100))
                .sectionTextSize(9)
                .showSectionMark()
                .build();

        setTitle(R.string.face_threshold);
        // The open-lock icon on the low end is tinted red and the closed-lock icon on the high end
        // blue, matching the outer colours of the track.
        setLeftIcon(ToolsBitmap.INSTANCE.filter(ToolsResources.INSTANCE.getBitmap(R.drawable.ic_lock_open_white_24dp), ToolsResources.INSTANCE.getColor(R.color.red_400)));
        setRightIcon(ToolsBitmap.INSTANCE.filter(ToolsResources.INSTANCE.getBitmap(R.drawable.ic_lock_white_24dp), ToolsResources.INSTANCE.getColor(R.color.blue_400)));

        TextView vDelete = new TextView(getContext());
        TextView vRename = new TextView(getContext());
        TextView vStroke = new TextView(getContext());

        vDelete.setText(R.string.face_threshold_label_1);
        vRename.setText(R.string.face_threshold_label_2);
        vStroke.setText(R.string.face_threshold_label_3);
        // Each label's colour matches one track band in the same order: red, green, blue.
        vDelete.setTextColor(ToolsResources.INSTANCE.getColor(R.color.red_400));
        vRename.setTextColor(ToolsResources.INSTANCE.getColor(R.color.green_300));
        vStroke.setTextColor(ToolsResources.INSTANCE.getColor(R.color.blue_400));
        vDelete.setTextSize(12);
        vRename.setTextSize(12);
        vStroke.setTextSize(12);

        LinearLayout vLayout = new LinearLayout(getContext());
        vLayout.setPadding((int) ToolsView.INSTANCE.dpToPx(8), 0, (int) ToolsView.INSTANCE.dpToPx(8), (int) ToolsView.INSTANCE.dpToPx(8));

        vLayout.setOrientation(LinearLayout.HORIZONTAL);
        vLayout.addView(vDelete);
        vLayout.addView(vRename);
        vLayout.addView(vStroke);
        ((LinearLayout.LayoutParams) vDelete.getLayoutParams()).weight = 1;
        ((LinearLayout.LayoutParams) vRename.getLayoutParams()).weight = 2;
        ((LinearLayout.LayoutParams) vStroke.getLayoutParams()).weight = 1;

        ((ViewGroup) findViewById(R.id.settings_seek_root)).addView(vLayout);
    }

    public void update(SettingFaceRecognition settings) {
        // Passes the model's threshold straight to the bar with no conversion, so it is read on
        // the same 75 to 100 scale.
        setProgress(settings.getThreshold());
    }
}
