/*
 * Keeps a growing debug text log in persistent storage and shows it in an alert whose Copy button
 * puts the log on the clipboard.
 */
package ru.brinetia.intercom.controllers.debug

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.tools.ToolsStorage
import com.evsaria.dev.android.tools.ToolsToast
import com.evsaria.dev.android.views.splash.SplashAlert
import ru.brinetia.intercom.R

object ControllerDebug {

    fun add(text:String){
        // Appends by reading the whole stored text and writing it back with a newline and the new
        // text added.
        ToolsStorage.put<String>("ControllerDebug_text", get() + "\n" + text)
    }

    fun get():String{
       return ToolsStorage.getString("ControllerDebug_text", "")
    }

    fun showDialog(){
        SplashAlert().setText(get()).setOnCancel(R.string.app_cancel).setOnEnter("Copy"){
            val clipboard = SupAndroid.appContext!!.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager
            // The log is read again when Copy is pressed, so lines added while the dialog is open
            // are copied too.
            val clip = ClipData.newPlainText("", get())
            clipboard.setPrimaryClip(clip)
            ToolsToast.show("Copied")
         }.asDialogShow()
    }

}
