/*
 * Abstract holder of the media settings that SipCallBase reads for SDP, codecs and channel setup.
 */
package com.dev.sip.logic.call.base

import com.dev.media.entities.MediaSettingsEntity

abstract class SipCallSettings(val mediaSettings: MediaSettingsEntity)
