/*
 * Shows a splash screen and after 2000 ms on the main thread hands off to
 * ScreenPrivatePolicy.show, unless the activity is null or destroyed by then. show opens the
 * splash only when ControllerApp.isStartByUser() is false and otherwise goes straight to the
 * policy check.
 */
package ru.brinetia.intercom.ui.splash

import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.java.tools.ToolsThreads

import ru.brinetia.intercom.R
import ru.brinetia.intercom.controllers.app.ControllerApp

class ScreenSplash private constructor() : Screen(R.layout.screen_splash) {

    init {

        ControllerApp.onAppStartByUser()
        ToolsThreads.main(2000){
            if(SupAndroid.activity==null || SupAndroid.activityIsDestroy) return@main
            ScreenPrivatePolicy.show()
        }

    }

    companion object {
        fun show() {
            if(ControllerApp.isStartByUser()) ScreenPrivatePolicy.show()
            else Navigator.set(ScreenSplash(), Navigator.Animation.NONE)
        }
    }
}
