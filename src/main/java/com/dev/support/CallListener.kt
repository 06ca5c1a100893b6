/*
 * Holds three optional, settable handlers that each receive a SipInCall; all start null.
 */
package com.dev.support

import com.dev.sip.logic.call.`in`.SipInCall

class CallListener {

    var onCall: ((SipInCall)->Unit)? = null
    var onCallFinish: ((SipInCall)->Unit)? = null
    var onCallCancel: ((SipInCall)->Unit)? = null

}
