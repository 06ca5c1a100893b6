/*
 * Base for one SIP call that binds a subscriber and an account to its own ControllerMedia.
 * initMediaChannels sets up channels on a fresh single-thread executor. It tries STUN-based
 * channels first when the account has a STUN server, falls back to plain audio and video channels,
 * and then runs the subclass hook. cancel shuts that executor down, cancels the invite through
 * SipLib and releases media, and the stored cancel callbacks are later fired on ThreadExecutor.
 * The executor, isExecute and the started flags are shared between the caller and the worker
 * thread.
 */
package com.dev.sip.logic.call.base

import com.dev.media.Codecs
import com.dev.media.ControllerMedia
import com.dev.media.entities.MediaSettingsEntity
import com.dev.media.entities.sdp.SdpEntity
import com.dev.media.utils.log.Logs
import com.dev.sip.entities.SipSubscriberEntity
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.lib.SipLib
import com.dev.sip.logic.executor.ThreadExecutor
import com.dev.sip.utils.DomainResolver
import java.io.Serializable
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors

abstract class SipCallBase(val sipSubscriber: SipSubscriberEntity,
                           val sipAccount: SipAccountEntity,
                           private val sipCallSettings: SipCallSettings) : Serializable {
    private val controllerMedia: ControllerMedia = ControllerMedia()
    /**
     * Set only by cancel, so calling onMakeCancelSuccess() or onMakeCancelError() before any
     * cancel throws UninitializedPropertyAccessException.
     */
    private lateinit var onMakeCancelSuccess: () -> Unit
    private lateinit var onMakeCancelError: (e: Exception) -> Unit
    /**
     * Replaced on each initMediaChannels run, and isCanceled(worker) compares workers to it by
     * identity so that a replaced run can tell it is superseded.
     */
    @Volatile private lateinit var executor: ExecutorService
    /**
     * stopExecutor always clears this flag, so the guard in initMediaChannels that runs right
     * after stopExecutor passes unless another thread sets it in between.
     */
    @Volatile private var isExecute: Boolean = false
    protected var audioStarted: Boolean = false
        private set
    protected var videoStarted: Boolean = false
        private set

    abstract fun onFinish()

    protected open val settings: SipCallSettings
        get() = sipCallSettings

    val sdp: String
        get() = sipCallSettings.mediaSettings.sdp.sdp

    val mediaCallbacks: MediaSettingsEntity.Callbacks
        get() = sipCallSettings.mediaSettings.callbacks

    fun canHaveInVideo() = sipCallSettings.mediaSettings.sdp.canRecvVideo()
    fun canHaveInAudio() = sipCallSettings.mediaSettings.sdp.canRecvAudio()
    fun canHaveOutVideo() = sipCallSettings.mediaSettings.sdp.canSendVideo()
    fun canHaveOutAudio() = sipCallSettings.mediaSettings.sdp.canSendAudio()

    val audioCodecs: ArrayList<Codecs.Codec>
        get() = sipCallSettings.mediaSettings.sdp.audioCodecs

    val videoCodecs: ArrayList<Codecs.Codec>
        get() = sipCallSettings.mediaSettings.sdp.videoCodecs

    /**
     * Passes this call's account, subscriber and media controller to SipLib, and a null callback
     * just drops that result.
     */
    fun sendDtmf(command: String, onSuccess: ((string: String) -> Unit)?, onError: ((string: String, e: Exception) -> Unit)?) {
        SipLib.instance.sendDtmf(command,
                sipAccount,
                sipSubscriber,
                controllerMedia,
                { onSuccess?.invoke(it) },
                { string, e -> onError?.invoke(string, e) })
    }

    /**
     * The callbacks are stored before SipLib.cancelInvite runs, the setup run is stopped before
     * the invite is cancelled, and media is released last.
     */
    open fun cancel(onSuccess: () -> Unit, onError: (e: Exception) -> Unit) {
        this.onMakeCancelSuccess = onSuccess
        this.onMakeCancelError = onError
        stopExecutor()
        SipLib.instance.cancelInvite(this)
        release()
    }

    /**
     * shutdownNow interrupts a running setup task, which then sees isShutdown through isCanceled
     * and returns early.
     */
    private fun stopExecutor() {
        if (this::executor.isInitialized && !executor.isTerminated)
            try {
                executor.shutdownNow()
            } catch (e: Exception) {
                Logs.e(this, "[stopExecutor] the executor stopped")
            }
        else Logs.d(this, "[stopExecutor] the executor already stopped")

        isExecute = false
    }

    fun onMakeCancelSuccess() {
        ThreadExecutor.run { onMakeCancelSuccess.invoke() }
    }

    fun onMakeCancelError(e: Exception) {
        ThreadExecutor.run { onMakeCancelError.invoke(e) }
    }

    /**
     * Both hooks run on the executor thread, and the post hook runs only after channel setup
     * finished and no cancel was seen.
     */
    protected open fun onPreInitMediaChannels() {}
    protected open fun onPostInitMediaChannels() {}

    /**
     * A second call returns early. With no remote SDP it only logs and leaves audioStarted false,
     * so a later call can try again.
     */
    protected fun startAudio() {
        if (audioStarted) {
            Logs.i(this, "[startAudio] audio already started")
            return
        }

        if (sipSubscriber.sdp == null) {
            Logs.e(this, "[startAudio] error: sipSubscriber.sdp is null")
            return
        }

        controllerMedia.startAudio(sipCallSettings.mediaSettings, sipSubscriber.sdp!!)
        audioStarted = true
    }

    /**
     * Follows the same rules as startAudio but for video, using the remote subscriber SDP.
     */
    protected fun startVideo() {
        if (videoStarted) {
            Logs.i(this, "[startVideo] video already started")
            return
        }

        if (sipSubscriber.sdp == null) {
            Logs.e(this, "[startVideo] error: sipSubscriber.sdp is null")
            return
        }

        controllerMedia.startVideo(sipCallSettings.mediaSettings, sipSubscriber.sdp!!)
        videoStarted = true
    }

    /**
     * Releases audio without checking audioStarted and then resets the flag so startAudio can run
     * again.
     */
    fun stopAudio() {
        controllerMedia.releaseAudio()
        audioStarted = false
    }

    fun stopVideo() {
        controllerMedia.releaseVideo()
        videoStarted = false
    }

    /**
     * Called by cancel and also by isCanceled whenever it finds the current executor shut down.
     */
    protected fun release() {
        stopAudio()
        stopVideo()
    }

    fun initMediaChannels(onComplete: () -> Unit) {
        // Runs in finally; a superseded run leaves isExecute and onComplete to the newer one.
        // Otherwise isExecute is cleared on success, error and cancel alike; onComplete
        // is skipped once cancelled.
        fun complete(worker: ExecutorService) {
            if (worker !== executor) return
            isExecute = false
            if (!isCanceled()) onComplete.invoke()
        }

        stopExecutor()
        if (!isExecute) {
            isExecute = true
            executor = Executors.newSingleThreadExecutor()
            val worker = executor
            executor.execute {
                onPreInitMediaChannels()
                try {
                    // The STUN host name is resolved here on the worker thread, and a failure
                    // jumps to the catch, which skips all channel setup.
                    val stunServerNullable: Pair<String, Int>? = if (sipAccount.hasStun()) Pair(DomainResolver.getName(sipAccount.stunServerAddress!!), sipAccount.stunServerPort)
                    else null

                    var complete = false

                    // up to 6 attempts to configure the channels through the STUN server
                    if (stunServerNullable != null)
                        // The range 0..5 gives six tries, logged as attempt 0 to 5, and the loop
                        // stops at the first success.
                        for (i in 0..5)
                            try {
                                if (isCanceled(worker)) {
                                    return@execute
                                }

                                controllerMedia.initStunChannels(stunServerNullable, sipCallSettings.mediaSettings)
                                complete = true
                                break
                            } catch (e: Exception) {
                                Logs.e(this, "[initMediaChannels] failed to update sdp for work with stun server, attempt №$i; error: $e")
                                if (isCanceled(worker)) {
                                    return@execute
                                }
                            }

                    // This fallback runs when there is no STUN server or when all six STUN
                    // attempts failed. In that case audio is configured first and then video.
                    if (!complete || stunServerNullable == null) {
                        if (isCanceled(worker)) {
                            return@execute
                        }

                        controllerMedia.initIfNeedAndConfigureChannel(sipCallSettings.mediaSettings, SdpEntity.MediaType.AUDIO)
                        controllerMedia.initIfNeedAndConfigureChannel(sipCallSettings.mediaSettings, SdpEntity.MediaType.VIDEO)
                    }

                    // This last check ensures onPostInitMediaChannels never runs for a run that
                    // was cancelled or replaced.
                    if (isCanceled(worker)) {
                        return@execute
                    }

                    onPostInitMediaChannels()
                } catch (e: Exception) {
                    e.printStackTrace()
                    Logs.e(this, "[initMediaChannels] error: $e")
                } finally {
                    complete(worker)
                }
            }
        }
    }

    /**
     * Returns true once the current executor is shut down or terminated. As a side effect it
     * releases audio and video on every positive check.
     */
    private fun isCanceled(): Boolean {
        if (this::executor.isInitialized && (executor.isShutdown || executor.isTerminated)) {
            release()

            return true
        }

        return false
    }

    /**
     * For a replaced worker only its own shutdown counts, and media is not released because the
     * newer run owns it.
     */
    private fun isCanceled(worker: ExecutorService): Boolean =
            if (worker === executor) isCanceled() else worker.isShutdown
}
