package ru.brinetia.intercom.models.device

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.brinetia.intercom.controllers.devices.ControllerDevices
import ru.brinetia.intercom.controllers.face.ControllerFace

/** The rules the station settings rest on: picture defaults, audio defaults, face names, passwords. */
class DeviceSettingsRulesTest {

    private fun reset(model: String?) = VideoParameters(1, 2, 3, 4).apply { reset(model) }.let { listOf(it.brightness, it.contrast, it.chroma, it.saturation) }

    @Test
    fun pictureDefaultsFollowTheModelExactly() {
        assertEquals(listOf(151, 127, 156, 190), reset("AD103IPP"))
        assertEquals(listOf(151, 127, 130, 99), reset("DS06"))
        assertEquals(listOf(128, 115, 128, 100), reset("S06N"))
        assertEquals(listOf(112, 100, 113, 128), reset("DS03M"))
        assertEquals(listOf(125, 40, 156, 190), reset("DS05M"))
        assertEquals(listOf(151, 127, 130, 99), reset("DS05M(P)"))
        for (other in listOf("DS06M", "ds06", null)) assertEquals(listOf(128, 128, 128, 128), reset(other))
    }

    @Test
    fun audioDefaultsOnlyForThePairsTheStationReports() {
        val single = SettingAudio().apply { mic = 3; volume = 4 }
        val all = SettingAudio().apply { mic = 1; volume = 2; micMulti = 3; volumeMulti = 4; micTalk = 5; volumeTalk = 6 }
        val halfPairs = SettingAudio().apply { mic = 1; volume = 2; micMulti = 3; volumeTalk = 6 }
        fun defaults(params: SettingAudio) = SettingAudio().apply { setDefault(null, params) }
            .let { listOf(it.mic, it.volume, it.micMulti, it.volumeMulti, it.micTalk, it.volumeTalk) }
        assertEquals(listOf(8, 8, -1, -1, -1, -1), defaults(single))
        assertEquals(listOf(8, 8, 8, 8, 8, 8), defaults(all))
        assertEquals(listOf(8, 8, -1, -1, -1, -1), defaults(halfPairs))
    }

    @Test
    fun confidantNamesGet63LatinOr31OtherCharacters() {
        assertEquals(63, ControllerFace.getNameCharsCount("ANNA Smith-Jones, 2nd (gate)"))
        assertEquals(31, ControllerFace.getNameCharsCount("Анна"))
        assertEquals(31, ControllerFace.getNameCharsCount("Anna#1"))
        assertEquals(31, ControllerFace.getNameCharsCount("Zoë"))
    }

    @Test
    fun stationPasswordRules() {
        for (good in listOf("Abcdefg1", "Abcdefgh.", "Abcdefghij12")) assertTrue(good, ControllerDevices.passwordIsCorrect("admin", good))
        for (bad in listOf("Abcdef1", "Abcdefghijk12", "xAdmin12", "abcdefg1", "ABCDEFG1", "Abcdefgh", "admin"))
            assertFalse(bad, ControllerDevices.passwordIsCorrect("admin", bad))
        assertTrue(ControllerDevices.passwordIsCorrect("guard", "xAdmin12"))
        assertFalse(ControllerDevices.passwordIsCorrect("guard", "Myguard12"))
    }
}
