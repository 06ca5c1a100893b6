package com.evsaria.dev.android.libs.screens.activity

import android.content.Intent
import android.content.res.Configuration
import android.os.Build
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.app.AppCompatActivity
import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.models.EventConfigurationChanged
import com.evsaria.dev.android.models.EventMediaButtonPress
import com.evsaria.dev.android.tools.ToolsPermission
import com.evsaria.dev.java.libs.eventBus.EventBus

/**
 * The activity that shows the Navigator's current screen in its root view.
 */
abstract class SActivity : AppCompatActivity() {

    // True once the main screen was opened for a launcher intent.
    var started = false

    private lateinit var vRoot: FrameLayout
    /**
     * True between onResume and onPause. A screen shown meanwhile is resumed at once.
     */
    private var resumedNow = false
    private var defaultStatusBarColor = 0
    private var defaultNavigationBarColor = 0

    /**
     * Opens the first screen; called when the activity is created with an empty stack.
     */
    abstract fun toMainScreen()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Registered before any screen is shown, because Navigator.show does nothing while
        // SupAndroid.activity is null.
        SupAndroid.activity = this
        SupAndroid.activityIsDestroy = false
        vRoot = FrameLayout(this)
        setContentView(vRoot)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Captured before any screen changes the bars, so updateBars can restore them for
            // screens with no colour.
            defaultStatusBarColor = window.statusBarColor
            defaultNavigationBarColor = window.navigationBarColor
        }
        // A stack that outlived the previous activity is shown again instead of opening the main
        // screen.
        val current = Navigator.getCurrent()
        if (current != null) showScreen(current)
        else {
            started = intent?.hasCategory(Intent.CATEGORY_LAUNCHER) == true
            toMainScreen()
        }
    }

    fun showScreen(screen: Screen) {
        vRoot.removeAllViews()
        (screen.parent as? ViewGroup)?.removeView(screen)
        vRoot.addView(screen, FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT))
        screen.screenShow(resumedNow)
    }

    fun updateBars(screen: Screen) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) return
        window.statusBarColor = screen.statusBarColor ?: defaultStatusBarColor
        window.navigationBarColor = screen.navigationBarColor ?: defaultNavigationBarColor
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M) return
        // The light flags are cleared first, so a screen that isn't light does not keep the
        // previous screen's flag.
        var flags = window.decorView.systemUiVisibility and View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR.inv()
        if (screen.statusBarIsLight) flags = flags or View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            flags = flags and View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR.inv()
            if (screen.navigationBarIsLight) flags = flags or View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
        }
        window.decorView.systemUiVisibility = flags
    }

    override fun onResume() {
        super.onResume()
        SupAndroid.activity = this
        SupAndroid.activityIsVisible = true
        resumedNow = true
        Navigator.getCurrent()?.screenResume()
    }

    override fun onPause() {
        // The flags drop before the screen's onPause, mirroring onResume, which sets them before
        // the screen resumes.
        resumedNow = false
        SupAndroid.activityIsVisible = false
        Navigator.getCurrent()?.screenPause()
        super.onPause()
    }

    override fun onStop() {
        super.onStop()
        Navigator.getCurrent()?.screenStop()
    }

    override fun onDestroy() {
        super.onDestroy()
        // An older instance destroyed after a new one was created must not clear the new one's
        // state or stack.
        if (SupAndroid.activity != this) return
        SupAndroid.activity = null
        SupAndroid.activityIsDestroy = true
        Navigator.clear()
    }

    override fun onBackPressed() {
        // back is false with an empty stack or when the screen declines the press; then the system
        // default runs.
        if (!Navigator.back()) super.onBackPressed()
    }

    override fun onKeyDown(keyCode: Int, event: KeyEvent): Boolean {
        // Headset buttons go to the event bus and never reach the screen.
        if (keyCode == KeyEvent.KEYCODE_HEADSETHOOK || keyCode == KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE) {
            EventBus.post(EventMediaButtonPress())
            return true
        }
        // The current screen gets other keys first; the activity's default runs only when it
        // returns false.
        return Navigator.getCurrent()?.onKeyDown(keyCode, event) == true || super.onKeyDown(keyCode, event)
    }

    override fun onConfigurationChanged(newConfig: Configuration) {
        super.onConfigurationChanged(newConfig)
        Navigator.getCurrent()?.dispatchConfigurationChanged(newConfig)
        EventBus.post(EventConfigurationChanged())
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<out String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // Results also go to ToolsPermission, by request code.
        ToolsPermission.onRequestPermissionsResult(requestCode, grantResults)
    }

}
