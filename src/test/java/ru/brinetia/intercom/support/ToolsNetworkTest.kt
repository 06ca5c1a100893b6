package ru.brinetia.intercom.support

import org.junit.Assert.assertEquals
import org.junit.Test

class ToolsNetworkTest {

    @Test
    fun doorStationAddress() {
        val cases = mapOf(
            "192.168.0.99" to true, "door.example.com" to true, "http://192.168.0.99" to true,
            "" to false, "192.168.0.99:80" to false, "192.168 0.99" to false,
        )
        assertEquals(cases, cases.mapValues { ToolsNetwork.isCorrectDoorStationUrl(it.key) })
        assertEquals(false, ToolsNetwork.isCorrectDoorStationUrl(null))
    }
}
