/*
 * Wraps one NIST JAIN SIP stack bound to a single listening point on the device's local IP, built
 * either for a registered account or for peer-to-peer use. Each secondary constructor creates the
 * SipStack, then the ListeningPoint, then the SipProvider, and attaches the shared request manager
 * as listener. stop() tears these down in roughly reverse order and sets wasStopped. For account
 * stacks, keepAlive() sends heartbeats to the account server on a single-thread executor, which
 * stopKeepAlive() shuts down. The companion object holds the shared factories and the tunable
 * timeouts, which stacks read when they are created or scheduled.
 */
package com.dev.sip.logic.stack

import android.gov.nist.javax.sip.ListeningPointExt
import android.gov.nist.javax.sip.stack.SIPTransactionStack
import android.javax.sip.ListeningPoint
import android.javax.sip.SipFactory
import android.javax.sip.SipProvider
import android.javax.sip.SipStack
import android.javax.sip.address.AddressFactory
import android.javax.sip.header.HeaderFactory
import android.javax.sip.message.MessageFactory

import com.dev.media.utils.NetHelper
import com.dev.media.utils.log.Logs
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.entities.accounts.SipP2PSettings
import com.dev.sip.lib.SipLib
import com.dev.sip.utils.DomainResolver

import java.net.InetAddress
import java.util.Properties
import java.util.concurrent.Executors
import java.util.concurrent.ScheduledExecutorService
import java.util.concurrent.TimeUnit

/**
 * The primary constructor is private, so instances come only from the two secondary constructors,
 * which either finish initialisation or rethrow.
 */
class SipStackCore private constructor() {

    /**
     * Each scheduled heartbeat checks this flag, so a run that is already queued returns early
     * once stopKeepAlive clears it.
     */
    private var pingEnable = false
    /**
     * Replaced on every keepAlive call; stopKeepAlive checks isInitialized because a stack may
     * never have started keep-alive.
     */
    private lateinit var executor: ScheduledExecutorService
    var wasStopped = false
        private set

    private val properties = Properties()

    private lateinit var listeningPoint: ListeningPoint

    lateinit var sipProvider: SipProvider
        private set
    lateinit var sipStack: SipStack
        private set
    lateinit var sipAccount: SipAccountEntity
        private set
    /**
     * Assigned only by initStackP2P, so reading it on an account stack throws
     * UninitializedPropertyAccessException.
     */
    lateinit var sipP2PSettings: SipP2PSettings
        private set

    constructor(sipAccount: SipAccountEntity, port: Int) : this() {
        initStack(sipAccount, port)
    }

    constructor(sipP2PSettings: SipP2PSettings) : this() {
        initStackP2P(sipP2PSettings)
    }

    @Suppress("SameParameterValue")
    private fun initStack(sipAccount: SipAccountEntity, port: Int) {
        try {
            // isP2PStack later compares this stack name with the P2P name.
            properties.setProperty("android.javax.sip.STACK_NAME", sipAccount.uri)

            // The timeout is read only here, so changing RESPONSE_TIMEOUT later affects only
            // stacks created afterwards.
            properties.setProperty(
                "android.gov.nist.javax.sip.MAX_TX_LIFETIME_NON_INVITE",
                RESPONSE_TIMEOUT.toString()
            )

            val outboundProxy = sipAccount.proxyServerAddress
            // The proxy is set only for a non-blank address and a positive port; resolved name N
            // with port 5060 gives "N:5060/" followed by the transport's string form.
            if (outboundProxy != null && outboundProxy.trim().length > 0 && sipAccount.proxyServerPort > 0) {
                properties.setProperty(
                    "android.javax.sip.OUTBOUND_PROXY",
                    DomainResolver.getName(outboundProxy) + ":" + sipAccount.proxyServerPort + "/" + sipAccount.transport
                )
            }

            // The provider needs the listening point, and the listening point needs the stack, so
            // these steps must stay in this order.
            sipStack = sipFactory.createSipStack(properties)
            listeningPoint =
                sipStack.createListeningPoint(NetHelper.getLocalIpAddress(), port, sipAccount.transport.toString())
            sipProvider = sipStack.createSipProvider(listeningPoint)
            sipProvider.addSipListener(SipLib.requestManager)

            // The account is stored only after every step has succeeded; on failure the exception
            // is rethrown, so the constructor fails.
            this.sipAccount = sipAccount
            Logs.i(
                this,
                "[initStack] success stack name: " + sipStack.stackName + "; socket: " + socketInfo
            )
        } catch (ex: Exception) {
            Logs.e(this, "[initStack] error: " + ex + "; stack name: " + sipAccount.uri)
            throw ex
        }
    }

    @Suppress("SameParameterValue")
    private fun initStackP2P(sipP2PSettings: SipP2PSettings) {
        try {
            properties.setProperty("android.javax.sip.STACK_NAME", "P2PStack")
            // Only P2P stacks use the NIO message processor factory.
            properties.setProperty(
                "android.gov.nist.javax.sip.MESSAGE_PROCESSOR_FACTORY",
                "android.gov.nist.javax.sip.stack.NioMessageProcessorFactory"
            )
            properties.setProperty(
                "android.gov.nist.javax.sip.MAX_TX_LIFETIME_NON_INVITE",
                RESPONSE_TIMEOUT.toString()
            )

            sipStack = sipFactory.createSipStack(properties)
            listeningPoint = sipStack.createListeningPoint(
                NetHelper.getLocalIpAddress(),
                sipP2PSettings.p2pPort,
                sipP2PSettings.transport.toString()
            )
            sipProvider = sipStack.createSipProvider(listeningPoint)
            sipProvider.addSipListener(SipLib.requestManager)

            this.sipP2PSettings = sipP2PSettings
            // Builds an account entity from the settings and the bound IP, so contactUri works for
            // P2P stacks too.
            sipAccount = SipAccountEntity(sipP2PSettings, ip)
            Logs.i(this, "[initStackP2P] success socket: $socketInfo")
        } catch (ex: Exception) {
            Logs.e(
                this,
                "[initStackP2P] error: $ex; ${NetHelper.getLocalIpAddress()}:" + sipP2PSettings.p2pPort + "/" + sipP2PSettings.transport
            )
            throw ex
        }
    }

    fun stop() {
        // Keep-alive is stopped here only for account stacks.
        if (!isP2PStack) {
            stopKeepAlive()
        }
        // The name is captured first so that the error log can still report it if a later teardown
        // call throws.
        var name: String? = null
        try {
            name = sipStack.stackName
            (sipStack as SIPTransactionStack).closeAllSockets()
            sipStack.deleteListeningPoint(listeningPoint)
            sipProvider.removeListeningPoint(listeningPoint)
            sipProvider.removeSipListener(SipLib.requestManager)
            sipStack.stop()
            Logs.i(this, "[stop] success stack name: $name; socket: $socketInfo")
        } catch (e: Exception) {
            Logs.e(this, "[stop] error: $e; stack name: $name; socket: $socketInfo")
        }
        wasStopped = true;
    }

    fun keepAlive() {
        // Cancels any earlier executor so that only one heartbeat loop runs at a time.
        stopKeepAlive()

        pingEnable = true
        // Captured by the task and touched only from the executor's single thread.
        var errorsCount = 0
        try {
            executor = Executors.newSingleThreadScheduledExecutor()
            // Starts with no delay, then waits KEEP_ALIVE_INTERVAL between the end of one run and
            // the start of the next. The interval is read once, when the task is scheduled.
            executor.scheduleWithFixedDelay({
                if (!pingEnable) {
                    return@scheduleWithFixedDelay
                }
                try {
                    (listeningPoint as ListeningPointExt).sendHeartbeat(
                        DomainResolver.getName(sipAccount.serverAddress), sipAccount.serverPort
                    )
                    // The count resets on success, so only consecutive failures count; with a
                    // limit of 10, nine failures, one success and nine more failures do not stop
                    // the loop.
                    errorsCount = 0
                    Logs.d(
                        this,
                        "[keepAlive]" + " request" +
                            " sent from: " + socketInfo +
                            " to " + sipAccount.serverAddress + ":" + sipAccount.serverPort
                    )
                } catch (ex: Exception) {
                    Logs.e(this, "[keepAlive] [sendHeartbeat] $socketInfo; error: $ex")
                    ++errorsCount
                    if (errorsCount >= KEEP_ALIVE_ERRORS_LIMIT) {
                        // Called from inside the task, so shutdownNow ends this executor and no
                        // further runs happen.
                        stopKeepAlive()
                        Logs.e(
                            this,
                            "[keepAlive] $socketInfo; stop sending keep alive requests after $errorsCount errors"
                        )
                    }

                }
            }, 0, KEEP_ALIVE_INTERVAL, TimeUnit.MILLISECONDS)
        } catch (ex: Exception) {
            Logs.e(this, "[keepAlive] [scheduleWithFixedDelay] $socketInfo; error: $ex")
        }
    }

    fun stopKeepAlive() {
        pingEnable = false
        // shutdownNow runs only when an executor exists and has not terminated; otherwise only a
        // debug line is logged.
        if (this::executor.isInitialized && !executor.isTerminated) {
            try {
                executor.shutdownNow()
            } catch (e: Exception) {
                Logs.e(this, "[stopExecutor] $socketInfo the executor stopped")
            }
            return
        }
        Logs.d(this, "[stopKeepAlive] $socketInfo the executor already stopped")
    }

    private val socketInfo: String
        get() = "$ip:$port/$transport"

    val ip: String
        get() = listeningPoint.ipAddress

    val port: Int
        get() = listeningPoint.port

    val transport: String
        get() = listeningPoint.transport

    val contactUri: String
        get() = sipAccount.login + "@" + ip + ":" + port

    /**
     * Returns the numeric host string, or null on any lookup failure; the local val shadows the
     * parameter.
     */
    fun getResolvedAddress(address: String): String? {
        try {
            val address = InetAddress.getByName(address)
            return address.hostAddress
        } catch (ex: Exception) {
        }
        return null
    }

    val isP2PStack: Boolean
        get() = sipStack.stackName == P2PStack

    companion object {
        private const val P2PStack = "P2PStack"
        private val sipFactory = SipFactory.getInstance()

        var RESPONSE_TIMEOUT = 7 // (secs)
            set(timeout) {
                // A zero or negative timeout is clamped to 1.
                field = if (timeout <= 0) 1 else timeout
            }

        var KEEP_ALIVE_INTERVAL = 5000L // (millis)
            set(interval) {
                // Intervals under one second are raised to 1000, so 500 becomes 1000.
                field = if (interval < 1000) 1000 else interval
            }

        var KEEP_ALIVE_ERRORS_LIMIT = 10
            set(count) {
                // A limit of zero or less becomes 1, so the first failed heartbeat stops
                // keep-alive.
                field = if (count <= 0) 1 else count
            }

        val headerFactory: HeaderFactory
        val addressFactory: AddressFactory
        val messageFactory: MessageFactory

        init { // statics
            // The path name must be set before any factory or stack is created, because it selects
            // the NIST implementation that stop() casts to.
            sipFactory.pathName = "android.gov.nist"

            headerFactory = sipFactory.createHeaderFactory()
            addressFactory = sipFactory.createAddressFactory()
            messageFactory = sipFactory.createMessageFactory()
        }
    }
}
