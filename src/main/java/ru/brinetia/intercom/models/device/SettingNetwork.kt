/*
 * Network settings for a device: the four strings start null, dataPort starts at 0 and pushOpen at
 * -1.
 */
package ru.brinetia.intercom.models.device

class SettingNetwork {
    var macAddress: String? = null
    var ip: String? = null
    var pushAltServer: String? = null
    var pushMainServer: String? = null
    var dataPort: Int = 0
    var pushOpen: Int = -1

}
