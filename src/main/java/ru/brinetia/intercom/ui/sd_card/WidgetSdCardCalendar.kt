package ru.brinetia.intercom.ui.sd_card

import android.view.View
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.views.splash.Splash
import com.evsaria.dev.android.views.views.ViewCalendar
import com.evsaria.dev.java.tools.ToolsDate
import ru.brinetia.intercom.R
import ru.brinetia.intercom.models.Device

/**
 * Calendar dialog for a device's SD card: a day click opens that day's recordings. In replace mode
 * (opened again from an SD-card screen) the new day replaces the current screen.
 */
class WidgetSdCardCalendar(val device: Device) : Splash(R.layout.widget_sd_card_calendar) {

    private val vCalendar: ViewCalendar = findViewById(R.id.vCalendar)
    private val vCancel: View = findViewById(R.id.vCancel)

    private var replaceScreenMode = false

    init {
        setTitle(device.name)
        // Today's start of day is marked in the secondary colour.
        vCalendar.setDateMark(ToolsDate.getStartOfDay(), ToolsResources.getSecondaryColor(getView().context))
        vCalendar.setOnDateClicked { onDateClicked(it) }
        vCancel.setOnClickListener { hide() }
    }

    /**
     * False unless set, so a day click pushes a new screen on top.
     */
    fun setReplaceScreenMode(b: Boolean) {
        replaceScreenMode = b
    }

    private fun onDateClicked(startOfDayMs: Long) {
        // Hides in both modes before navigating.
        hide()
        val screen = ScreenSdCard(device, startOfDayMs, this)
        // Replace mode needs a current screen; with none, the !! throws.
        if (replaceScreenMode) Navigator.replace(Navigator.getCurrent()!!, screen)
        else Navigator.to(screen)
    }
}
