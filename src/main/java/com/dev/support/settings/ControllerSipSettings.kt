/*
 * Process-wide holder for door control codes and a resolved missing-microphone message. It also
 * saves and loads SipSettings under one fixed storage key and builds two fixed debug accounts.
 */
package com.dev.support.settings

import com.dev.sip.Constants
import com.dev.sip.entities.accounts.SipAccountEntity
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.android.tools.ToolsStorage

object ControllerSipSettings {

    var doors_main_door = 0
    var doors_second_door = 0
    var doors_light = 0

    var mic_not_found = ""
        private set

    /**
     * Should run before the fields are read; the microphone message is resolved from a resource id
     * to text once.
     */
    fun init(doors_main_door:Int,  doors_second_door:Int, doors_light:Int, mic_not_found:Int){
        this.doors_main_door = doors_main_door
        this.doors_second_door = doors_second_door
        this.doors_light = doors_light
        this.mic_not_found = ToolsResources.s(mic_not_found)
    }

    fun save(settings:SipSettings) {
        ToolsStorage.put("ControllerSip.settings", settings)
    }

    /**
     * Reads back what save stored under the same key.
     */
    fun load(): SipSettings? = ToolsStorage.getJsonParsable("ControllerSip.settings", SipSettings::class)

    /**
     * Debug accounts use the same value for user and password, port 5060 over UDP and RFC 2833
     * DTMF.
     */
    fun instanceDebug4100() = SipAccountEntity(null, "4100","4100", "sip.antisip.com",5060, Constants.Transport.UDP, null, -1, null, -1, SipAccountEntity.DTMFType.RFC_2833)

    fun instanceDebug4110() = SipAccountEntity(null, "4110","4110", "sip.antisip.com",5060, Constants.Transport.UDP, null, -1, null, -1, SipAccountEntity.DTMFType.RFC_2833)

}
