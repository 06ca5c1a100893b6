package ru.brinetia.intercom.controllers.devices

import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import ru.brinetia.intercom.models.Device

@RunWith(RobolectricTestRunner::class)
class ControllerDevicesTest {

    @Test
    fun passwordRules() {
        val cases = mapOf(
            "Intercom1" to true, "Abcdefg1" to true, "Abcdefghij12" to true, "Abcdefg.h" to true,
            "Abcdef1" to false, "Abcdefghij123" to false,      // 8 to 12 characters
            "xAdmin12" to false,                               // holds the user name, any case
            "abcdefg1" to false, "ABCDEFG1" to false,          // a lower and an upper Latin letter
            "Abcdefgh" to false,                               // a digit or a dot
        )
        // The whole map is compared, so one failure lists every case with its result.
        assertEquals(cases, cases.mapValues { ControllerDevices.passwordIsCorrect("admin", it.key) })
    }

    @Test
    fun duplicateIsTheSameAddressAndPort() {
        ControllerDevices.addDevice(Device().apply { ip = "192.168.0.99"; httpPort = 80; name = "Gate" })
        // A device exists when its ip and httpPort both match; the name plays no part.
        fun exists(ip: String, port: Int) = ControllerDevices.checkCameraExist(Device().apply { this.ip = ip; httpPort = port })
        assertEquals(listOf(true, false, false), listOf(exists("192.168.0.99", 80), exists("192.168.0.99", 8080), exists("192.168.0.98", 80)))
    }
}
