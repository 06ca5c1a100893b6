/*
 * Handles SIP server registration, a peer-to-peer SIP endpoint and incoming-call filtering through
 * one object whose settings live in key-value storage. Each operation rebuilds settings with
 * instanceSipSettings, turns them into an account and hands it to BrinetiaSip; the callbacks
 * update the status, which is persisted and posted as EventSipStatusChanged on the main thread.
 * onAppStart subscribes to connectivity changes, and every change after the first runs
 * updateRegistration, which unregisters and then registers again. init installs handlers on the
 * shared callListener that each registration and the P2P endpoint pass to BrinetiaSip.
 */
package ru.brinetia.intercom.controllers.sip

import com.dev.media.utils.NetHelper
import com.dev.sip.Constants
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.exceptions.TimeoutResponseServerException
import com.dev.sip.logic.call.`in`.SipInCall
import com.dev.support.BrinetiaSip
import com.dev.support.CallListener
import com.dev.support.settings.ControllerSipSettings
import com.dev.support.settings.SipDoor
import com.dev.support.settings.SipSettings
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.tools.ToolsStorage
import com.evsaria.dev.java.classes.Subscription
import com.evsaria.dev.java.libs.debug.info
import com.evsaria.dev.java.libs.eventBus.EventBus
import com.evsaria.dev.java.libs.eventBus.EventBusSubscriber
import com.evsaria.dev.java.libs.json.Json
import com.evsaria.dev.java.tools.ToolsThreads
import ru.brinetia.intercom.R
import ru.brinetia.intercom.app.Fork
import ru.brinetia.intercom.controllers.call.ControllerCall
import ru.brinetia.intercom.controllers.journal.ControllerJournal
import ru.brinetia.intercom.models.events.EventInternetConnectionChanged
import ru.brinetia.intercom.models.events.EventOnP2PChange
import ru.brinetia.intercom.models.events.EventSipStatusChanged

object ControllerSip {

    /**
     * Used by getSipProxyServerPort when no proxy port is stored.
     */
    private const val DEF_PROXY_SERVER_PORT = 5060
    /**
     * Used by getSipStunServerPort when no STUN port is stored.
     */
    private const val DEF_STUN_SERVER_PORT = 3478
    /**
     * Delay in milliseconds before registrateNow retries after a server timeout.
     */
    private const val RETRY_TIME = 7000L


    /**
     * A stored 1 restores REGISTERED; any other value, including the -1 default when the key is
     * absent, gives UNREGISTER. IN_PROGRESS is never stored.
     */
    private var status: Status = if (ToolsStorage.getInt("SIP_LAST_STATUS", -1) == 1) Status.REGISTERED else Status.UNREGISTER

    private var sInternetChange: EventBusSubscriber? = null

    /**
     * Set only when a registration succeeds. removeRegistration prefers it, so it unregisters the
     * account that was actually registered even if the stored settings have changed since.
     */
    private var lastRegAccount: SipAccountEntity? = null

    //
    //  Registration
    //

    fun onAppStart(){
        // onConnectionChange ignores the first event it receives, so only later connectivity
        // changes re-register.
        sInternetChange = EventBus.subscribe(EventInternetConnectionChanged::class) { onConnectionChange() }

        if(isSipEnabled()) registrateNow()
        if(isSipP2PEnabled()) initP2P()
    }

    fun onAppFinish(){
        // Cancels any pending timeout retry, so a scheduled registrateNow cannot fire after
        // shutdown.
        sInternetChange?.unsubscribe()
        retrySubscription?.unsubscribe()

        if(isSipEnabled()) removeRegistration()
        if(isSipP2PEnabled()) removeP2P()
    }

    fun updateRegistration() {
        // This is the only place that sets the flag, so journal entries are written only for
        // registrations started here. The first result, success or error, clears it.
        needAddLog = true

        retrySubscription?.unsubscribe()

        // Registration is retried after both outcomes, so a failed unregister does not block the
        // new registration. If removeRegistration finds no account, it invokes neither callback
        // and nothing re-registers.
        if(isSipEnabled()) removeRegistration(onSuccess = { registrateNow() }, onError = { registrateNow() })
        else removeRegistration()

        if(isSipP2PEnabled()) initP2P() else removeP2P()
    }

    private var needAddLog = false
    fun registrateNow(onSuccess:(()->Unit)? = null, onError:((Exception)->Unit)? = null) {
        retrySubscription?.unsubscribe()

        val account = instanceSipSettings().asSipAccountEntity()
        // Without a usable account no result will arrive, so the flag is cleared here to keep a
        // later, unrelated registration from writing a journal entry.
        if(account == null) {
            needAddLog = false
            return
        }

        setRegStatus(Status.IN_PROGRESS)

        BrinetiaSip.registrate(
                sipAccount = account,
                callListener = callListener,
                onSuccess = {
                    lastRegAccount = it
                    if(needAddLog){
                        needAddLog = false
                        ControllerJournal.logSipRegSuccess()
                    }
                    setRegStatus(Status.REGISTERED)
                    onSuccess?.invoke()
                 },
                onError = { _, e ->
                    setRegStatus(Status.UNREGISTER)
                    if(needAddLog){
                        needAddLog = false
                        ControllerJournal.logSipRegError()
                    }
                    onError?.invoke(e)

                    retrySubscription?.unsubscribe()
                    if (e is TimeoutResponseServerException) {
                        // Only timeouts are retried. Because the retry calls registrateNow again,
                        // repeated timeouts keep retrying every RETRY_TIME. Cancelling first keeps
                        // at most one retry pending, and the enabled check stops retries once SIP
                        // is switched off.
                        retrySubscription = ToolsThreads.main(RETRY_TIME) {
                            if (isSipEnabled()) registrateNow()
                        }
                    }
                }
        )
    }

    /**
     * Same status handling as registrateNow, but it returns silently when SIP is disabled and it
     * never writes the journal or schedules a retry.
     */
    fun registrateIfNeed(onSuccess:(()->Unit)? = null, onError:((Exception)->Unit)? = null){
        if(!isSipEnabled()) return
        
        retrySubscription?.unsubscribe()
        val account = instanceSipSettings().asSipAccountEntity() ?: return
        setRegStatus(Status.IN_PROGRESS)
        BrinetiaSip.registrateIfNeed(
                sipAccount = account,
                callListener = callListener,
                onSuccess = {
                    lastRegAccount = it
                    setRegStatus(Status.REGISTERED)
                    onSuccess?.invoke()
                },
                onError = { _, e ->
                    setRegStatus(Status.UNREGISTER)
                    onError?.invoke(e)
                }
        )
    }

    fun removeRegistration(onSuccess:(()->Unit)? = null, onError:((Exception)->Unit)? = null) {
        retrySubscription?.unsubscribe()

        // Falls back to the current settings when nothing has been registered yet in this process.
        val account = lastRegAccount ?: instanceSipSettings().asSipAccountEntity()

        // With no account, neither callback runs and the status is left unchanged.
        if(account!=null) {
            setRegStatus(Status.IN_PROGRESS)
            BrinetiaSip.removeRegistration(account,
                    onSuccess = {
                        setRegStatus(Status.UNREGISTER)
                        onSuccess?.invoke()
                    },
                    onError = { _, e ->
                        setRegStatus(Status.UNREGISTER)
                        onError?.invoke(e)
                    }
            )
        }
    }
    /**
     * Unlike removeRegistration, this always uses the current settings and calls onComplete in
     * every branch (success, error, or no valid account), so an exit sequence can wait on it.
     */
    fun removeRegistrationForExit(onComplete:(()->Unit)? = null) {
        retrySubscription?.unsubscribe()

        val account = instanceSipSettings().asSipAccountEntity()
        if(account!=null && BrinetiaSip.isValidSipAccount(account)) {
            setRegStatus(Status.IN_PROGRESS)
            BrinetiaSip.removeRegistration(sipAccount = account,
                    onSuccess = {
                        setRegStatus(Status.UNREGISTER)
                        onComplete?.invoke()
                    },
                    onError = { _, _ ->
                        setRegStatus(Status.UNREGISTER)
                        onComplete?.invoke()
                    }
            )
        }else{
            onComplete?.invoke()
        }
    }

    fun initP2P() {
        var port = 5060
        val currentPort = getP2PPort()
        // Starts from 5060. If the P2P endpoint already holds 5060, it keeps that port even though
        // the port now reads as busy. Otherwise, if 5060 is taken on the configured transport, a
        // free port is used instead. Example: current port null and 5060 busy gives the free port;
        // current port 5060 stays 5060.
        if(currentPort != port && !NetHelper.isPortAvailable(port, BrinetiaSip.TRANSPORT.toString())) {
            port = NetHelper.getFreePort()
        }

        // Returns without changing the status when P2P settings cannot be built.
        val settings = instanceSipSettings().asSipP2PSettings(port) ?: return
        // P2P results drive the shown status only while server registration is disabled, so the
        // two never overwrite each other.
        if(!isSipEnabled()) setRegStatus(Status.IN_PROGRESS)
        BrinetiaSip.initP2P(settings,
                onSuccess = {
                    if(!isSipEnabled())setRegStatus(Status.REGISTERED)
                    EventBus.post(EventOnP2PChange())
                },
                callListener = callListener,
                onError = {
                    if(!isSipEnabled())setRegStatus(Status.UNREGISTER)
                    EventBus.post(EventOnP2PChange())
                })
    }

    fun initP2PIfNeed() {
        if(isSipP2PEnabled()) {
            val currentIp = getP2PIp()
            val newIp = NetHelper.getLocalIpAddress()
            // Re-initialises only when a local address is known and differs from the one the
            // endpoint was bound to.
            if(newIp != null && newIp != currentIp) initP2P()
        }
    }

    fun removeP2P(onComplete:(()->Unit)? = null){
        if(!isSipEnabled()) setRegStatus(Status.IN_PROGRESS)
        BrinetiaSip.removeP2P(onComplete)
        // The status is set right after the call is issued and does not wait for onComplete.
        if(!isSipEnabled()) setRegStatus(Status.UNREGISTER)
    }

    fun getP2PIp(): String?{
        return BrinetiaSip.getP2PAccount()?.serverAddress
    }

    fun getP2PPort(): Int?{
        return BrinetiaSip.getP2PAccount()?.serverPort
    }

    fun getP2PIpPort(): String?{
        val ip = getP2PIp() ?: return null
        val port = getP2PPort() ?: return null
        return "$ip:$port"
    }

    internal fun onConnectionChange(){
        if(isFirstCall){
            isFirstCall = false
        }else{
            updateRegistration()
        }
    }

    internal fun setRegStatus(s: Status) {
        info("XSIP", "setRegStatus $s")
        // A stored 1 means registered; UNREGISTER stores -1, which the initial status reads as
        // unregistered.
        if(s != Status.IN_PROGRESS) ToolsStorage.put("SIP_LAST_STATUS", if(s == Status.REGISTERED) 1 else -1)
        status = s
        // Events are always posted on the main thread, whichever thread reported the result.
        ToolsThreads.main { EventBus.post(EventSipStatusChanged(s)) }
    }

    fun getRegStatus() = status

    //
    //  Call
    //

    private var retrySubscription: Subscription? = null

    /**
     * The last incoming call accepted by the onCall handler; compared against new calls to detect
     * duplicates.
     */
    private var sipRepeat: SipInCall? = null
    /**
     * Time of the last accepted call. 0 means no window is active; each call schedules a reset to
     * 0 ten seconds later.
     */
    private var lastTime = 0L
    /**
     * Window in milliseconds during which a call from a different name or number, but the same
     * from value, is finished as a repeat.
     */
    val IGNORE_CALL_TIME = 5000L
    /**
     * Used only by onConnectionChange to skip its first event.
     */
    private var isFirstCall = true
    private val callListener = CallListener()

    //
    //  Settings
    //

    enum class Status {
        UNREGISTER,
        IN_PROGRESS,
        REGISTERED
    }

    private val DEF_SERVER_PORT = Fork.getSipPort()

    fun setSipEnabled(enabled: Boolean) { ToolsStorage.put("SIP_ENABLED", enabled) }
    fun isSipEnabled() = ToolsStorage.getBoolean("SIP_ENABLED", false)

    fun setSipP2PEnabled(enabled: Boolean) { ToolsStorage.put("SIP_P2P_ENABLED", enabled) }
    fun isSipP2PEnabled() = ToolsStorage.getBoolean("SIP_P2P_ENABLED", false)

    fun setSipLogin(login: String) { ToolsStorage.put("SIP_LOGIN", login) }
    fun getSipLogin() = ToolsStorage.getString("SIP_LOGIN", null)

    fun setSipPassword(password: String?) { ToolsStorage.put("SIP_PASSWORD", password) }
    fun getSipPassword() = ToolsStorage.getString("SIP_PASSWORD", null)

    fun setSipServerAddress(address: String?) { ToolsStorage.put("SIP_SERVER_ADDRESS", address) }
    fun getSipServerAddress() = ToolsStorage.getString("SIP_SERVER_ADDRESS", null)

    fun setSipUsername(username: String?) { ToolsStorage.put("SIP_USERNAME", username) }
    fun getSipUsername() = ToolsStorage.getString("SIP_USERNAME", null)

    fun setSipServerPort(port: Int) { ToolsStorage.put("SIP_SERVER_PORT", port) }
    fun getSipServerPort() = ToolsStorage.getInt("SIP_SERVER_PORT", DEF_SERVER_PORT)

    fun setSipProxyServerAddress(address: String?) { ToolsStorage.put("SIP_PROXY_SERVER_ADDRESS", address) }
    fun getSipProxyServerAddress() = ToolsStorage.getString("SIP_PROXY_SERVER_ADDRESS", null)

    fun setSipProxyServerPort(port: Int) { ToolsStorage.put("SIP_PROXY_SERVER_PORT", port) }
    fun getSipProxyServerPort() = ToolsStorage.getInt("SIP_PROXY_SERVER_PORT", DEF_PROXY_SERVER_PORT)

    fun setSipStunServerAddress(address: String?) { ToolsStorage.put("SIP_STUN_SERVER_ADDRESS", address) }
    fun getSipStunServerAddress() = ToolsStorage.getString("SIP_STUN_SERVER_ADDRESS", null)

    fun setSipStunServerPort(port: Int) { ToolsStorage.put("SIP_STUN_SERVER_PORT", port) }
    fun getSipStunServerPort() = ToolsStorage.getInt("SIP_STUN_SERVER_PORT", DEF_STUN_SERVER_PORT)

    fun setDoor(index: Int, door: SipDoor) {
        ToolsStorage.put("SIP_DOOR$index", door.json(true, Json()))
    }

    fun getDoor(index: Int): SipDoor {
        // The first access seeds the three default doors, so indexes 0 to 2 always resolve. Any
        // other index that was never stored fails on the null assertion below.
        if (!ToolsStorage.contains("SIP_DOOR0"))
            setDoor(0, SipDoor(0, ToolsResources.s(R.string.doors_main_door), 0, true, Fork.getDoor_1_DTMF()))
        if (!ToolsStorage.contains("SIP_DOOR1"))
            setDoor(1, SipDoor(1, ToolsResources.s(R.string.doors_second_door), 4, false, Fork.getDoor_2_DTMF()))
        if (!ToolsStorage.contains("SIP_DOOR2"))
            setDoor(2, SipDoor(2, ToolsResources.s(R.string.doors_light), 1, false, Fork.getDoor_3_DTMF()))

        return SipDoor(ToolsStorage.getJson("SIP_DOOR$index")!!)
    }

    fun instanceSipSettings(): SipSettings {
        val sipSettings = SipSettings()
        // Missing strings become empty strings, and the ports fall back to their defaults.
        sipSettings.username = ControllerSip.getSipUsername() ?: ""
        sipSettings.login = ControllerSip.getSipLogin() ?: ""
        sipSettings.password = ControllerSip.getSipPassword() ?: ""
        sipSettings.address = ControllerSip.getSipServerAddress() ?: ""
        sipSettings.port = ControllerSip.getSipServerPort()
        sipSettings.proxyAddress = ControllerSip.getSipProxyServerAddress() ?: ""
        sipSettings.proxyPort = ControllerSip.getSipProxyServerPort()
        sipSettings.stunAddress = ControllerSip.getSipStunServerAddress() ?: ""
        sipSettings.stunPort = ControllerSip.getSipStunServerPort()
        // Doors are reset before the three stored doors are added in index order.
        sipSettings.doors = arrayOf()
        sipSettings.addDoor(ControllerSip.getDoor(0))
        sipSettings.addDoor(ControllerSip.getDoor(1))
        sipSettings.addDoor(ControllerSip.getDoor(2))
        return sipSettings
    }

    //
    //  Init
    //

    fun init() {
        ControllerSipSettings.init(R.string.doors_main_door, R.string.doors_second_door, R.string.doors_light, R.string.app_error_mic)

        // Early media off, 60-second registration expiry, UDP transport.
        BrinetiaSip.init(enableEarlyMedia = false, expirationTimeSec = 60, transport = Constants.Transport.UDP)

        // Repeated calls from the same subscriber within a short window are treated as duplicates
        callListener.onCall = { sipCall ->
            if (sipRepeat == null || lastTime == 0L) {
                lastTime = System.currentTimeMillis()
                ControllerCall.onCallSip(sipCall)
                sipRepeat = sipCall
            } else if (sipRepeat!!.sipSubscriber.getNameOrNumber() == sipCall.sipSubscriber.getNameOrNumber()) {
                ControllerCall.onCallFinish(sipCall)
            } else if (System.currentTimeMillis() - lastTime > IGNORE_CALL_TIME) {
                lastTime = System.currentTimeMillis()
                ControllerCall.onCallSip(sipCall)
                sipRepeat = sipCall
            } else {
                if (sipRepeat!!.sipSubscriber.from == sipCall.sipSubscriber.from) {
                    lastTime = System.currentTimeMillis()
                    ControllerCall.onCallFinish(sipCall)
                    sipRepeat = sipCall
                } else {
                    ControllerCall.onCallSip(sipCall)
                }
            }
            ToolsThreads.main(10000) {
                lastTime = 0
            }
        }

        // Clearing sipRepeat makes the next call, even from the same subscriber, start a fresh
        // check.
        callListener.onCallCancel = { sipCall ->
            ControllerCall.onCallCancel(sipCall)
            sipRepeat = null
        }

        // Same reset as on cancel, after an ordinary call end.
        callListener.onCallFinish = { sipCall ->
            ControllerCall.onCallFinish(sipCall)
            sipRepeat = null
        }
    }

}
