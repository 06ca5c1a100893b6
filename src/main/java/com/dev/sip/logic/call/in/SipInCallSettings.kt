/*
 * Holds the media settings for an incoming call, plus two callbacks that receive the call when it
 * is cancelled or finished.
 */
package com.dev.sip.logic.call.`in`

import com.dev.media.entities.MediaSettingsEntity
import com.dev.sip.logic.call.base.SipCallSettings

class SipInCallSettings(mediaSettings: MediaSettingsEntity,
                        val onCallCancel: (sipCall: SipInCall) -> Unit,
                        val onCallFinish: (sipCall: SipInCall) -> Unit
): SipCallSettings(mediaSettings)
