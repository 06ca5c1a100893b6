/*
 * Keeps a process-wide registry of SIP account URIs, each with its registration state and the last
 * REGISTER request sent to register or to unregister it. Callers record the state with setRegState
 * and store outgoing requests with setRegRequest or setUnRegRequest; setting a URI to UNREGISTERED
 * drops both of its stored requests. getSipAccountByMessage maps an incoming REGISTER message back
 * to its account by comparing it with the stored requests through HeadersUtils.isFromSameDialog.
 * All three tables are keyed by the URI string, and every public method is synchronized on this
 * object, so calls from different threads run one at a time.
 */
package com.dev.sip.account

import android.javax.sip.header.CSeqHeader
import android.javax.sip.message.Message
import android.javax.sip.message.Request

import com.dev.media.utils.log.Logs
import com.dev.sip.account.SipAccount.RegState
import com.dev.sip.account.SipAccount.RegState.REGISTERED
import com.dev.sip.account.SipAccount.RegState.UNREGISTERED
import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.utils.HeadersUtils

import java.util.ArrayList
import java.util.Hashtable

object ControllerSipAccounts {

    /**
     * Maps each account URI to its latest SipAccount.
     */
    private val accounts = Hashtable<String, SipAccount>()
    /**
     * Holds the last REGISTER request sent to register each URI, so that responses can be traced
     * back to the URI.
     */
    private val regRequests = Hashtable<String, Request>()
    /**
     * Holds the last REGISTER request sent to unregister each URI; getSipAccountByMessage checks
     * it after regRequests.
     */
    private val unregRequests = Hashtable<String, Request>()

    @Synchronized
    fun getRegisteredAccount(): String? {
        // Returns the first registered URI in the Hashtable's key order, which is unspecified, so
        // with several registered accounts any one of them may be returned.
        for (uri in accounts.keys) {
            if (accounts[uri]!!.regState == REGISTERED) {
                return uri
            }
        }

        return null
    }

    @Synchronized
    fun getRegisteredAccounts(): ArrayList<String>? {
        val accountsList = ArrayList<String>()
        for (uri in accounts.keys) {
            if (accounts[uri]!!.regState == REGISTERED) {
                accountsList.add(uri)
            }
        }

        printRegisteredAccounts(accountsList)

        // An empty result is returned as null rather than an empty list, so callers must check for
        // null.
        return if (accountsList.size == 0) null else accountsList
    }

    @Synchronized
    fun setRegRequest(uri: String, request: Request) {
        // Drop the previous request stored for this uri before saving the new one
        for (key in regRequests.keys) {
            // The loop stops right after the removal, because going on with a Hashtable key-set
            // iterator after the map has changed throws ConcurrentModificationException.
            if (key == uri) {
                regRequests.remove(key)
                break
            }
        }
        regRequests[uri] = request
    }

    @Synchronized
    fun setUnRegRequest(uri: String, request: Request) {
        for (key in unregRequests.keys) {
            if (key == uri) {
                unregRequests.remove(key)
                break
            }
        }
        unregRequests[uri] = request
    }

    @Synchronized
    fun setRegState(uri: String, regState: RegState) {
        // A new SipAccount replaces any earlier entry, so only the state passed here is kept for
        // the URI.
        val account = SipAccount(uri)
        account.regState = regState
        accounts[uri] = account

        // After unregistration both stored requests are gone, so later messages from their dialogs
        // no longer map to this URI in getSipAccountByMessage.
        if (regState == UNREGISTERED) {
            removeRegRequest(uri)
            removeUnRegRequest(uri)
        }
    }

    @Synchronized
    private fun removeRegRequest(uri: String) {
        for (key in regRequests.keys) {
            if (key == uri) {
                regRequests.remove(key)
                return
            }
        }
    }

    @Synchronized
    private fun removeUnRegRequest(uri: String) {
        for (key in unregRequests.keys) {
            if (key == uri) {
                unregRequests.remove(key)
                return
            }
        }
    }

    private fun printRegisteredAccounts(accountsList: ArrayList<String>?) {
        if (accountsList == null) {
            Logs.d(this, "[printRegisteredAccounts]: null")
            return
        }
        val size = accountsList.size
        for (i in 0..< size) {
            val uri = accountsList[i]
            Logs.d(this, "[printRegisteredAccounts]: uri[$i]: $uri")
        }
    }

    @Synchronized
    fun getRegState(uri: String): RegState? {
        for (key in accounts.keys) {
            if (key == uri) {
                val account = accounts[key]
                return account!!.regState
            }
        }

        return null
    }

    @Synchronized
    fun getRegRequest(uri: String): Request? {
        for (key in regRequests.keys) {
            if (key == uri) {
                return regRequests[key]
            }
        }

        return null
    }

    @Synchronized
    fun getUnregRequest(uri: String): Request? {
        for (key in unregRequests.keys) {
            if (key == uri) {
                return unregRequests[key]
            }
        }

        return null
    }

    @Synchronized
    fun getSipAccountByMessage(message: Message): String? {
        // Only REGISTER traffic is matched: for example, CSeq "2 REGISTER" goes on to the lookup,
        // while "1 INVITE" returns null.
        val method = (message.getHeader("CSeq") as CSeqHeader).method
        if (method == null || method != "REGISTER") {
            return null
        }

        // Registration requests are checked first, so if requests in both tables match the
        // message, the URI from regRequests wins.
        for (uri in regRequests.keys) {
            val request = regRequests[uri]
            if (request != null && HeadersUtils.isFromSameDialog(
                    request,
                    message
                )
            ) {
                return uri
            }
        }
        for (uri in unregRequests.keys) {
            val request = unregRequests[uri]
            if (request != null && HeadersUtils.isFromSameDialog(
                    request,
                    message
                )
            ) {
                return uri
            }
        }
        return null
    }

    @Synchronized
    fun isValidSipAccount(sipAccount: SipAccountEntity?): Boolean {
        // P2P accounts are rejected along with null, so only non-P2P accounts count as valid.
        if (sipAccount == null || sipAccount.isP2P) {
            return false
        }
        return true
    }
}
