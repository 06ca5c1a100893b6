/*
 * Keeps a process-wide list of SipStackCore instances for SIP accounts and a P2P stack, and
 * decides when to reuse, replace or stop them. The init calls rebuild a stack only when its
 * account or settings differ, the local IP has changed, or the stack was stopped. stopStack only
 * stops a stack and leaves it in the list. Lookups match account stacks by URI and can fall back
 * to the P2P stack.
 */
package com.dev.sip.logic.stack

import com.dev.media.utils.NetHelper
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.entities.accounts.SipP2PSettings
import com.dev.sip.lib.SipLib
import com.dev.sip.utils.DomainResolver

object ControllerSipStacks {
    private val stacks = ArrayList<SipStackCore>()

    @Throws(Exception::class)
    fun initStack(sipAccount: SipAccountEntity): Boolean {
        return initIfNeed(sipAccount)
    }

    private fun initIfNeed(sipAccount: SipAccountEntity): Boolean {
        val stack = getStackByUri(sipAccount.uri)
        // Returns false without touching anything when the stack already serves an equal account
        // on the current local IP and is still running.
        if (stack?.sipAccount == sipAccount
            && stack.ip == NetHelper.getLocalIpAddress() && !stack.wasStopped
        ) {
            return false
        }

        // The old stack's port is read before removal so that the rebuilt stack can keep it. The
        // availability check runs after the old stack is stopped. A negative or unavailable port,
        // checked for the account's transport, is replaced by a fresh free port.
        var port = stack?.port ?: NetHelper.getFreePort()
        removeStack(stack)
        if(port < 0 || !NetHelper.isPortAvailable(port, sipAccount.transport.toString()))
            port = NetHelper.getFreePort()
        createStack(sipAccount, port)
        return true
    }

    @Throws(Exception::class)
    fun initP2PStack(sipP2PSettings: SipP2PSettings, callback: SipLib.InitP2PCallback) {
        var stack: SipStackCore? = getP2PStack()
        if (stack != null) {
            // The existing P2P stack is replaced on changed settings, a new local IP or a stopped
            // state; otherwise it is reused as is.
            if (stack.sipP2PSettings != sipP2PSettings
                || stack.ip != NetHelper.getLocalIpAddress() || stack.wasStopped
            ) {
                removeStack(stack)
                stack = createStack(sipP2PSettings)
            }
        } else stack = createStack(sipP2PSettings)

        // Receives the account of the reused or new stack. An exception thrown while creating a
        // stack propagates, and the callback is skipped.
        callback.onSuccess(stack.sipAccount)
    }

    private fun createStack(sipAccount: SipAccountEntity, port: Int): SipStackCore {
        val localStack = SipStackCore(sipAccount, port)
        stacks.add(localStack)
        return localStack
    }

    private fun createStack(sipP2PSettings: SipP2PSettings): SipStackCore {
        val p2pStack = SipStackCore(sipP2PSettings)
        stacks.add(p2pStack)
        return p2pStack
    }

    fun stopStack(sipAccount: SipAccountEntity) {
        val stack = getStackByUri(sipAccount.uri)
        // Stops without removing, so lookups can still return this stack; initStack rebuilds any
        // stack whose wasStopped flag is set.
        stack?.stop()
    }

    fun stopP2PStack(callback: SipLib.RemoveP2PCallback) {
        val stack = getP2PStack()
        // removeStack accepts null, so the callback runs even when no P2P stack exists.
        removeStack(stack)

        callback.onComplete()
    }

    private fun removeStack(stack: SipStackCore?) {
        stack?.stop()
        stacks.remove(stack)
    }

    // Matches a non-P2P stack by its name, or by login and local IP in the uri
    // together with the server address (plain or resolved) in the sender.
    private fun getStackByUri(uri: String, from: String? = null): SipStackCore? {
        // P2P stacks never match here. The login alternative checks only the part of uri before
        // "@" and needs a non-null from. The resolved-address comparison is case-sensitive, unlike
        // the other comparisons.
        return stacks.firstOrNull {
            if (!it.isP2PStack)
                uri.contains(it.sipStack.stackName, true)
                        || (uri.split("@")[0].contains(it.sipAccount.login, true)
                        && uri.contains(it.ip, true) && (from != null
                        && (from.contains(it.sipAccount.serverAddress, true)
                        || (it.getResolvedAddress(
                    DomainResolver
                        .getName(it.sipAccount.serverAddress)
                )
                    ?.let { it1 ->
                        from.contains(
                            it1.toString(),
                            false
                        )
                    } == true))))
            else false
        }
    }

    fun getStack(sipAccount: SipAccountEntity): SipStackCore? {
        // P2P accounts skip URI matching entirely.
        return if(sipAccount.isP2P)
            getP2PStack()
        else getStack(sipAccount.uri, null)
    }

    @JvmOverloads
    fun getStack(uri: String, from: String? = null): SipStackCore? {
        val stack = getStackByUri(uri, from) ?: getP2PStack()

        return if (stack != null && stack.isP2PStack && !uri.contains(stack.ip))
            null
        else stack
    }

    @Synchronized
    fun getP2PStack(): SipStackCore? {
        // Returns the first P2P stack in list order.
        return stacks.firstOrNull{ it.isP2PStack }
    }

    fun getSipAccountP2P(): SipAccountEntity? {
        return getP2PStack()?.sipAccount
    }

}
