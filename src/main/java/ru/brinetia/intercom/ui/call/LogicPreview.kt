/*
 * Fills the call screen's preview image and caller title. The title comes from the call's name
 * loader. The image starts as a no-video placeholder and is replaced by the loaded snapshot only
 * for CallIp calls. A layout listener on the screen root reruns updateLayout, so the title
 * background follows orientation.
 */
package ru.brinetia.intercom.ui.call

import android.graphics.PorterDuff
import android.os.Build
import android.view.View
import android.widget.ImageView
import android.widget.TextView

import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsBitmap
import com.evsaria.dev.android.tools.ToolsResources

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.call.CallIp

class LogicPreview(val logicCall: RootLogicCall) {

    private val vPreview = logicCall.vScreenRoot.findViewById<ImageView>(R.id.vActivityCallPreview)
    private val vTitle = logicCall.vScreenRoot.findViewById<TextView>(R.id.vActivityCallTitle)


    init {
        logicCall.vScreenRoot.addOnLayoutChangeListener { _,_,_,_,_,_,_,_,_ -> updateLayout() }
        logicCall.call.loaderName.get { vTitle.text = it }
        vPreview.setImageResource(R.drawable.img_call_no_video)
        if (logicCall.call is CallIp) {
            logicCall.call.loaderSnapshot.get { vPreview.setImageBitmap(it) }
        }
    }

    fun hide() {
        vPreview.visibility = View.GONE
    }

    fun show() {
        vPreview.visibility = View.VISIBLE
    }

    private fun updateLayout() {
        // In portrait the title background is 0 (transparent). In landscape it uses a translucent
        // style colour.
        vTitle.setBackgroundColor(if (ToolsAndroid.isScreenPortrait()) 0 else ToolsResources.getColor(R.color.style_primary_with_alpha))
    }

    fun showError() {
        // The placeholder is blurred only on API 17 or higher. The darkening filter below is
        // applied at every level.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            vPreview.setImageBitmap(ToolsBitmap.filterBlur(ToolsBitmap.getFromResources(R.drawable.img_call_no_video)!!, 8f))
        }
        vPreview.setColorFilter(0x60000000, PorterDuff.Mode.DARKEN)
    }

}
