/*
 * Answers questions about the device and app through system services, and takes and drops
 * transient audio focus. Every call goes through context(), which reads SupAndroid.appContext, so
 * that must be set before any method here is used or the !! throws. requestAudioFocus and
 * releaseAudioFocus share one listener instance, because abandoning focus is matched by that
 * listener. Most methods read on the calling thread; only isHasInternetConnection hands its work
 * to ToolsThreads.thread and answers through a callback.
 */
package com.evsaria.dev.android.tools

import android.app.ActivityManager
import android.app.KeyguardManager
import android.app.UiModeManager
import android.content.Context
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.media.AudioManager
import android.media.audiofx.AcousticEchoCanceler
import android.net.ConnectivityManager
import android.os.PowerManager
import com.evsaria.dev.android.app.SupAndroid
import com.evsaria.dev.java.tools.ToolsThreads
import java.util.Locale

object ToolsAndroid {

    /**
     * One fixed instance, so abandonAudioFocus can match the earlier request. Its body ignores
     * focus changes.
     */
    private val audioFocusListener = AudioManager.OnAudioFocusChangeListener { }

    private fun context() = SupAndroid.appContext!!

    fun getProcessName(): String? {
        val am = context().getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        val pid = android.os.Process.myPid()
        // Finds this process by pid among the running ones. When the list is null or has no match,
        // it falls back to the package name, which may not be this process's real name in a
        // separate process.
        return am.runningAppProcesses?.firstOrNull { it.pid == pid }?.processName ?: context().packageName
    }

    /**
     * Kotlin's infix and binds tighter than !=, so this tests (flags and FLAG_DEBUGGABLE) != 0.
     */
    fun isDebug() = context().applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0

    fun getLanguageCode(): String = Locale.getDefault().language

    /**
     * Either condition alone is enough: a television UI mode, or the leanback feature.
     */
    fun isDirectToTV(): Boolean {
        val uiModeManager = context().getSystemService(Context.UI_MODE_SERVICE) as UiModeManager
        return uiModeManager.currentModeType == Configuration.UI_MODE_TYPE_TELEVISION
                || context().packageManager.hasSystemFeature(PackageManager.FEATURE_LEANBACK)
    }

    fun isEchoCancelerAvailable() = AcousticEchoCanceler.isAvailable()

    /**
     * Answers off the main thread whether a connected network is present.
     */
    fun isHasInternetConnection(onResult: (Boolean) -> Unit) {
        ToolsThreads.thread {
            val cm = context().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
            // onResult runs on the worker thread, not the main thread. No active network counts as
            // false.
            onResult(cm.activeNetworkInfo?.isConnected == true)
        }
    }

    //
    //  Screen
    //

    fun getScreenW() = context().resources.displayMetrics.widthPixels

    fun getScreenH() = context().resources.displayMetrics.heightPixels

    // Property forms of getScreenW() and getScreenH().
    val screenW: Int @JvmName("screenW") get() = getScreenW()

    val screenH: Int @JvmName("screenH") get() = getScreenH()

    fun getScreenOrientation() = context().resources.configuration.orientation

    /**
     * Any orientation other than landscape, including undefined, counts as portrait. So this and
     * isScreenLandscape are never both true and never both false.
     */
    fun isScreenPortrait() = getScreenOrientation() != Configuration.ORIENTATION_LANDSCAPE

    fun isScreenLandscape() = getScreenOrientation() == Configuration.ORIENTATION_LANDSCAPE

    fun isScreenOn() = (context().getSystemService(Context.POWER_SERVICE) as PowerManager).isInteractive

    fun isScreenKeyLocked() = (context().getSystemService(Context.KEYGUARD_SERVICE) as KeyguardManager).isKeyguardLocked

    /**
     * Turns the screen on and keeps it on for the given time.
     */
    @Suppress("DEPRECATION")
    fun screenOn(time: Int = 10000) {
        val pm = context().getSystemService(Context.POWER_SERVICE) as PowerManager
        // acquire with a timeout lets the system release the lock after time milliseconds; the
        // default 10000 keeps the screen on for ten seconds. Nothing here releases it earlier.
        pm.newWakeLock(PowerManager.SCREEN_BRIGHT_WAKE_LOCK or PowerManager.ACQUIRE_CAUSES_WAKEUP, "SupAndroid:screenOn")
                .acquire(time.toLong())
    }

    //
    //  Audio
    //

    @Suppress("DEPRECATION")
    fun requestAudioFocus() {
        val am = context().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        // Transient gain on the music stream: other players are expected to pause, not stop, until
        // releaseAudioFocus abandons it.
        am.requestAudioFocus(audioFocusListener, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
    }

    @Suppress("DEPRECATION")
    fun releaseAudioFocus() {
        val am = context().getSystemService(Context.AUDIO_SERVICE) as AudioManager
        am.abandonAudioFocus(audioFocusListener)
    }

}
