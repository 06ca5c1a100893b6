/*
 * Edits which weekdays a schedule runs on, using seven checkboxes from Monday to Sunday mapped to
 * days indices 0 to 6. Save copies the boxes into the given MSchedule itself, while Cancel leaves
 * it untouched; both call onFinish and hide the dialog.
 */
package ru.brinetia.intercom.ui.app_settings.bell_schedule

import android.view.View
import android.widget.CheckBox
import com.evsaria.dev.android.views.splash.Splash
import ru.brinetia.intercom.R
import ru.brinetia.intercom.models.MSchedule

class WidgetScheduleDetailDays(
        val mSchedule: MSchedule,
        val onFinish: () -> Unit
) : Splash(R.layout.screen_settings_dialog_ring_schedule_settings_detail_days) {



    private val vSave: View = findViewById(R.id.vSave)
    private val vCancel: View = findViewById(R.id.vCancel)
    lateinit var boxes: Array<CheckBox>


    init {
        // This order fixes the index mapping; mSchedule.days needs at least seven entries or the
        // loop below throws.
        boxes = arrayOf(
            findViewById(R.id.monCB),
            findViewById(R.id.tueCB),
            findViewById(R.id.wedCB),
            findViewById(R.id.thuCB),
            findViewById(R.id.friCB),
            findViewById(R.id.satCB),
            findViewById(R.id.sunCB),
        )

        setTitle(R.string.setting_days)

        for ((i, box) in boxes.withIndex()) {
            box.isChecked = mSchedule.days[i]
            box.tag = i
        }

        vSave.setOnClickListener {
            for (i in 0 until boxes.size) {
                mSchedule.days[i] = boxes[i].isChecked
            }

            onFinish.invoke()
            hide()
        }

        vCancel.setOnClickListener {
            onFinish.invoke()
            hide()
        }

    }

    override fun onShow() {
        super.onShow()
        // Focus starts on Save when the dialog appears.
        vSave.requestFocus()
    }

}
