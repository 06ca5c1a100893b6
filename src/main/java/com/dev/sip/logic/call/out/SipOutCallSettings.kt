/*
 * Holds the media settings for an outgoing call, plus callbacks for state changes and for call
 * errors; the error callback accepts a null call or exception.
 */
package com.dev.sip.logic.call.out

import com.dev.media.entities.MediaSettingsEntity
import com.dev.sip.logic.call.base.SipCallSettings

class SipOutCallSettings(mediaSettings: MediaSettingsEntity,
                         val onCallChange: (sipCall: SipOutCall, state: SipOutCall.State) -> Unit,
                         val onMakeCallError: (sipCall: SipOutCall?, e: Exception?) -> Unit) : SipCallSettings(mediaSettings)
