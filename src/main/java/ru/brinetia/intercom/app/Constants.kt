/*
 * Holds app-wide settings in one object: device-kind codes, default credentials, timeouts, push
 * settings, echo-cancellation parameters, supported model names, device type ids to accept or skip
 * during search, door icons and SIP setting keys. The push host and scheme come from JVM system
 * properties when the object is first accessed. If those properties are absent, build-dependent
 * defaults are used.
 */
package ru.brinetia.intercom.app

import com.evsaria.dev.android.tools.ToolsAndroid
import com.evsaria.dev.android.tools.ToolsResources
import ru.brinetia.intercom.R
import ru.brinetia.libaecm.AEC

object Constants {

    /**
     * NONE uses -1, which is outside the 0 to 2 range of the other kinds.
     */
    const val CAMDRIVE_VALUE_NONE = -1
    const val CAMDRIVE_VALUE_CAMDRIVE = 0
    const val CAMDRIVE_VALUE_KTOTAM = 1
    const val CAMDRIVE_VALUE_INTERCOM = 2

    const val DEFAULT_USER = "admin"
    const val DEFAULT_PWD = "admin"
    val STREAM_MAIN = 0
    val STREAM_SUB = 1
    val REQUEST_TIMEOUT = 3000
    val REQUEST_TIMEOUT_DOOR = 40000
    /**
     * These numeric codes match the string forms PUSH_FCM and PUSH_JPSH below, "3" and "5".
     */
    val PUSH_SERVICE_CODE_FCM = 3
    val PUSH_SERVICE_CODE_JPUSH = 5
    /**
     * A value set for intercom.push.server wins. Otherwise ToolsAndroid.isDebug() picks the test
     * host for debug builds and the production host for the rest. As a val of an object, it is
     * resolved once, on first access.
     */
    val PUSH_SERVER = System.getProperty("intercom.push.server") ?: if (ToolsAndroid.isDebug()) "push-test.intercom.example" else "push.intercom.example"
    // A setting, like the host: "http" reaches a push server that has no TLS.
    val PUSH_SCHEME = System.getProperty("intercom.push.scheme", "https")
    val APP_ID = ToolsResources.s(R.string.application_id)
    val DEVICE_NAME_LENGTH_MAX = 100

    val echoSampleRate: AEC.SamplingFrequency = AEC.SamplingFrequency.FS_8000Hz
    val echoMode: AEC.AggressiveMode = AEC.AggressiveMode.MOST_AGGRESSIVE
    val echoDelay = 45

    val PUSH_FCM = "3"
    val PUSH_JPSH = "5"


    object DeviceName {
        const val DSN06PS = "DSN06PS"
        const val DS03M = "DS03M"
        const val DS05M = "DS05M"
        const val DS05MP = "DS05M(P)"
        const val DS06 = "DS06"
        const val DS06M = "DS06M"
        const val DS06AP = "DS06A(P)"
        const val DK103 = "DK103"
        const val DK103M = "DK103M"
        const val DP303M = "DP303M"
        const val S03M = "S03M"
        const val S06A = "S06A"
        const val S06P = "S06P"
        const val S06M = "S06M"
        const val S06N = "S06N"
        const val AD103IPP = "AD103IPP"
        const val AD209IPC = "AD209IPC"
        const val ADDI06P3L = "ADDI06P-3L"
        const val AD209IP = "AD209IP"
    }
    /**
     * This is a var, so other code can replace the list. It holds the same 19 models as
     * DeviceName, in a slightly different order.
     */
    var deviceNames = listOf(
        DeviceName.DS03M,
        DeviceName.DS05M,
        DeviceName.DS05MP,
        DeviceName.DS06,
        DeviceName.DS06M,
        DeviceName.DS06AP,
        DeviceName.DSN06PS,
        DeviceName.DK103,
        DeviceName.DK103M,
        DeviceName.DP303M,
        DeviceName.S03M,
        DeviceName.S06A,
        DeviceName.S06P,
        DeviceName.S06M,
        DeviceName.S06N,
        DeviceName.AD103IPP,
        DeviceName.AD209IPC,
        DeviceName.ADDI06P3L,
        DeviceName.AD209IP
    )
    // Device type ids accepted during search
    var searchIds = listOf(
        8455,
        8450,
        8456,
        8451,
        8412,
        8426,
        8457,
        8461,
        8615,
        8468,
        8453,
        8458,
        8460,
        8471,
        8500,
        8505,
        8510,
    )
    // Device type ids skipped during search
    var ignoredSearchIds = listOf(
        0x4c,
        0xBC8,
        0x1000,
        0x1100,
        0x8141,
        0x8721,
        0x8A21,
        0x8A23,
    )

    /**
     * This compares exact strings, so only DSN06PS returns false. Any other text, including an
     * unknown or misspelled model such as "DSN06P", returns true.
     */
    fun isSupportDoors(model: String): Boolean{
        return model != DeviceName.DSN06PS
    }

    /**
     * There are five drawables, so valid indices are 0 to 4 and any other index throws
     * ArrayIndexOutOfBoundsException.
     */
    val OPEN_ICONS = intArrayOf(
        R.drawable.ic_open_0,
        R.drawable.ic_open_1,
        R.drawable.ic_open_2,
        R.drawable.ic_open_3,
        R.drawable.ic_open_4
    )

    /**
     * Each key's text equals its constant name. Code that looks settings up by string depends on
     * this text, not on the Kotlin name.
     */
    const val SIP_LOGIN = "SIP_LOGIN"
    const val SIP_USERNAME = "SIP_USERNAME"
    const val SIP_PASSWORD = "SIP_PASSWORD"
    const val SIP_SERVER_ADDRESS = "SIP_SERVER_ADDRESS"
    const val SIP_SERVER_PORT = "SIP_SERVER_PORT"
    const val SIP_PROXY_SERVER_ADDRESS = "SIP_PROXY_SERVER_ADDRESS"
    const val SIP_PROXY_SERVER_PORT = "SIP_PROXY_SERVER_PORT"
    const val SIP_STUN_SERVER_ADDRESS = "SIP_STUN_SERVER_ADDRESS"
    const val SIP_STUN_SERVER_PORT = "SIP_STUN_SERVER_PORT"
    const val SIP_DTMF_TYPE = "SIP_DTMF_TYPE"
    const val SIP_DTMF_CODES = "SIP_DTMF_CODES"
    const val SIP_ENABLED = "SIP_ENABLED"
    const val SIP_DOOR = "SIP_DOOR"
    const val SIP_P2P_ENABLED = "SIP_P2P_ENABLED"
}
