/*
 * Sets up the application at startup: shared library settings, storage, migrations and the
 * network-check notification, then the app controllers. A process whose name contains "pushcore"
 * skips all setup. One containing "networkCheckProcess" gets only the steps up to the
 * multi-process event bus. Every other process also starts Firebase and the controllers, then
 * deletes the shared cache folder.
 */
package ru.brinetia.intercom.app

import android.content.Context
import android.os.StrictMode
import androidx.multidex.MultiDex
import com.google.firebase.FirebaseApp
import com.evsaria.dev.android.app.AppSupport
import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.libs.eventbus_multi_process.EventBusMultiProcess
import com.evsaria.dev.android.magic_box.ServiceNetworkCheck
import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.tools.ToolsStorage
import com.evsaria.dev.android.tools.ToolsView
import com.evsaria.dev.android.views.views.ViewCircleImage
import com.evsaria.dev.android.views.views.layouts.LayoutCorned
import com.evsaria.dev.java.libs.debug.lowMemClearLog
import com.evsaria.dev.java.tools.ToolsFiles
import java.io.File
import ru.brinetia.intercom.R
import ru.brinetia.intercom.app.migrator.KOTLIN_MIGRATOR
import ru.brinetia.intercom.app.migrator.SCHEDULE_MIGRATOR
import ru.brinetia.intercom.controllers.api.sdk.ControllerApiSdk
import ru.brinetia.intercom.controllers.api.sdk.device_subscription.ControllerBackgroundWork
import ru.brinetia.intercom.controllers.archive.ControllerArchive
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.controllers.network.ControllerNetwork
import ru.brinetia.intercom.controllers.notifications.ControllerNotifications
import ru.brinetia.intercom.controllers.push.ControllerPush
import ru.brinetia.intercom.controllers.sip.ControllerSip
import ru.brinetia.intercom.ui.splash.ScreenPrivatePolicy

class App : AppSupport() {

    private val SHARE_FOLDER = "/sup_share_cash"

    private fun getCashRoot(): String {
        // Throws if the app context or its external cache directory is null. The folder under it
        // is removed at the end of onCreate.
        return SupAndroid.appContext!!.externalCacheDir!!.absolutePath + SHARE_FOLDER
    }

    override fun onCreate() {
        super.onCreate()

        // Returns right after super.onCreate, so this process gets no SupAndroid, storage or
        // controllers.
        if (ToolsAndroid.getProcessName()!!.contains("pushcore"))
            return

        SupAndroid.init(applicationContext, "pl.safe.intercom", AppActivity::class.java)

        LayoutCorned.GLOBAL_CORNED_SIZE = ToolsView.dpToPx(4)
        ViewCircleImage.SQUARE_GLOBAL_MODE = false

        // The preference store is set up before the migrators run and before the privacy flag is
        // read below.
        ToolsStorage.init("APP_PREF_" + applicationContext.packageName)
        KOTLIN_MIGRATOR.migrate()
        SCHEDULE_MIGRATOR.migrate()

        // These values are assigned before the early return for the network-check process, so that
        // process also has its notification icon, texts and channel.
        ServiceNetworkCheck.NOTIFICATION_ICON              = R.drawable.ic_notification_app_24dp
        ServiceNetworkCheck.NOTIFICATION_TITLE             = ToolsResources.s(R.string.app_notification_ticker)
        ServiceNetworkCheck.NOTIFICATION_CONTENT_TITLE     = ToolsResources.s(R.string.app_full_name)
        ServiceNetworkCheck.NOTIFICATION_TEXT              = ToolsResources.s(R.string.app_notification_content_text)
        ServiceNetworkCheck.NOTIFICATION_SALIENT_CHANEL_ID = ControllerNotifications.chanelSalientNetwork.id

        EventBusMultiProcess.init()

        // Returning here skips Firebase, every controller and the cache cleanup for the
        // network-check process.
        if ("networkCheckProcess" in ToolsAndroid.getProcessName()!!)
            return

        FirebaseApp.initializeApp(applicationContext)

        ControllerSip.init()
        // Push starts only once the stored privacy flag is true. The flag defaults to false when
        // it was never saved.
        if (ToolsStorage.getBoolean(ScreenPrivatePolicy.KEY_PRIVACY_SHOW, false)) ControllerPush.init()

        ControllerDevices.init()
        ControllerBackgroundWork.init()
        ControllerNetwork.init()
        ControllerArchive.init()

        ControllerApiSdk.init()

        // A VmPolicy built with nothing enabled replaces any earlier VM policy, so no VM
        // violations are detected after this.
        StrictMode.setVmPolicy(StrictMode.VmPolicy.Builder().build())
        ToolsFiles.delete(File(getCashRoot()))

    }

    override fun attachBaseContext(base: Context) {
        super.attachBaseContext(base)
        // This runs before onCreate, so the extra dex files are loaded before any startup code
        // needs them.
        MultiDex.install(this)


    }

    override fun onLowMemory() {
        super.onLowMemory()
        lowMemClearLog()
    }
}
