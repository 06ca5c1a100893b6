/*
 * Holds one SIP account's connection settings together with door and code lists, converts them to
 * and from Json, and builds SipAccountEntity or SipP2PSettings from them. Both constructors run
 * the init block first, so three default doors are always created before the Json constructor
 * calls json(false, json). DTMF is kept as a string and mapped back to the enum only when an
 * entity is built.
 */
package com.dev.support.settings

import com.dev.sip.entities.accounts.SipAccountEntity
import com.dev.sip.entities.accounts.SipAccountEntity.DTMFType
import com.dev.sip.entities.accounts.SipP2PSettings
import com.dev.support.BrinetiaSip
import com.evsaria.dev.android.tools.ToolsResources
import com.evsaria.dev.java.libs.json.Json
import com.evsaria.dev.java.libs.json.JsonParsable
import com.evsaria.dev.java.tools.ToolsCollections.allWithNew

class SipSettings : JsonParsable {

    var sipTag = ""
    var login = ""
    var password = ""
    var address = ""
    var port = DEF_SERVER_PORT
    var proxyAddress = ""
    var proxyPort = DEF_PROXY_SERVER_PORT
    var stunAddress = ""
    var stunPort = DEF_STUN_SERVER_PORT
    var dtmfType = DEF_DTMF_TYPE
    var username = ""
    var p2pPort = 5060
    var codes = arrayOf<String>()
    var doors = arrayOf<SipDoor>()

    init {
        // Property initializers and init run before any secondary constructor body, so doors is
        // always empty here and the defaults are always added.
        if(doors.size == 0) initDefaultDoors()
    }

    constructor()

    constructor(json: Json){
        json(false, json)
    }

    fun initDefaultDoors(){
        // Each call reassigns doors to the array allWithNew returns, giving ids 0, 1 and 2 with
        // codes "1", "2" and "3".
        doors = doors.allWithNew(SipDoor(0, ToolsResources.s(ControllerSipSettings.doors_main_door), 0, true, "1"))
        doors = doors.allWithNew(SipDoor(1, ToolsResources.s(ControllerSipSettings.doors_second_door), 4, false, "2"))
        doors = doors.allWithNew(SipDoor(2, ToolsResources.s(ControllerSipSettings.doors_light), 1, false, "3"))
    }

    fun addDoor(sipDoor: SipDoor){
        doors = doors.allWithNew(sipDoor)
    }

    // Unknown values fall back to RFC 2833
    fun getDtmfType_2(): DTMFType {
        // Matching is exact against the enum's toString, so "SIP_INFO" gives SIP_INFO while
        // "sip_info" or an empty string gives RFC_2833.
        return when(dtmfType){
            DTMFType.RFC_2833.toString()  -> DTMFType.RFC_2833
            DTMFType.SIP_INFO.toString()  -> DTMFType.SIP_INFO
            DTMFType.IN_BAND.toString()   -> DTMFType.IN_BAND
            else                          -> DTMFType.RFC_2833
        }
    }


    /**
     * Each of the 13 keys is reassigned to what json.m returns when given inp and the current
     * value, so one method covers both directions.
     */
    override fun json(inp: Boolean, json: Json): Json {
        sipTag = json.m(inp, "sipTag", sipTag)
        login = json.m(inp, "login", login)
        password = json.m(inp, "password", password)
        address = json.m(inp, "address", address)
        port = json.m(inp, "port", port)
        proxyAddress = json.m(inp, "proxyAddress", proxyAddress)
        proxyPort = json.m(inp, "proxyPort", proxyPort)
        stunAddress = json.m(inp, "stunAddress", stunAddress)
        stunPort = json.m(inp, "stunPort", stunPort)
        dtmfType = json.m(inp, "dtmfType", dtmfType)
        username = json.m(inp, "username", username)
        codes = json.m(inp, "codes", codes)
        doors = json.m(inp, "doors", doors)
        return json
    }

    /**
     * The DTMF string is turned back into the enum here, and the transport always comes from
     * BrinetiaSip.TRANSPORT.
     */
    fun asSipAccountEntity(): SipAccountEntity {
        // sipTag, codes and doors are left out, and username is passed before login.
        return SipAccountEntity(
            username,
            login,
            password,
            address,
            port,
            BrinetiaSip.TRANSPORT,
            proxyAddress,
            proxyPort,
            stunAddress,
            stunPort,
            getDtmfType_2()
        )
    }

    /**
     * Uses the port argument, a null first value and the fixed DEF_P2P_LOGIN, so login, password
     * and server address play no part.
     */
    fun asSipP2PSettings(port: Int): SipP2PSettings {
        return  SipP2PSettings(
            null,
            DEF_P2P_LOGIN,
            stunAddress,
            stunPort,
            port,
            getDtmfType_2(),
            BrinetiaSip.TRANSPORT
        )
    }

    companion object{
        /**
         * Stored as the enum's string so that it matches the first branch of getDtmfType_2.
         */
        val DEF_DTMF_TYPE = DTMFType.RFC_2833.toString()

        val DEF_SERVER_PORT = 5060
        val DEF_PROXY_SERVER_PORT = 5060
        val DEF_STUN_SERVER_PORT = 3478

        val DEF_P2P_LOGIN = "BrinetiaSip"
    }



}
