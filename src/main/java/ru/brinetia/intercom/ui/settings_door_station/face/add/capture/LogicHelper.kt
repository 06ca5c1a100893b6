/*
 * Shows the capture hint text on a green or red background, chosen from the state number the
 * caller passes, and hides or restores it on request.
 */
package ru.brinetia.intercom.ui.settings_door_station.face.add.capture

import android.view.View
import android.widget.TextView
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.tools.ToolsView
import com.evsaria.dev.java.tools.ToolsThreads
import ru.brinetia.intercom.R

class LogicHelper(val screen: ScreenFaceAddCapture) {

    //
    //  Views
    //

    private val helper: TextView = screen.findViewById(R.id.vHelper)

    /**
     * While true, showHelper still updates the text and color but does not make the hint visible.
     */
    private var hide = false

    fun showHelper(text: Int, state: Int) {
        if(text < 0){ helper.visibility = View.INVISIBLE }
        else {
            if (!hide)
                helper.visibility = View.VISIBLE
            helper.setText(text)
            val color = if (state == 1 || state == 5) R.color.green_300 else R.color.style_red
            helper.setBackgroundColor(ToolsResources.getColor(color))
        }
    }

    fun show() {
        // After 300 ms the flag is cleared and the view is passed to ToolsView.fromAlpha; any
        // showHelper call before then leaves the hint hidden.
        ToolsThreads.main(300) {
            hide = false
            ToolsView.fromAlpha(helper)
        }
    }

    fun hide() {
        hide = true
        helper.visibility = View.INVISIBLE
    }

}
