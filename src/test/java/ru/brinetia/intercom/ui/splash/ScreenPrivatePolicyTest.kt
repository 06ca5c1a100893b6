package ru.brinetia.intercom.ui.splash

import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsStorage
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import ru.brinetia.intercom.AppTest
import ru.brinetia.intercom.ui.device_list.ScreenDeviceList

class ScreenPrivatePolicyTest : AppTest() {

    @Test
    fun firstRunShowsThePolicyAndAcceptingNeedsTheBox() {
        launch(policyAccepted = false)
        val policy = screen<ScreenPrivatePolicy>()
        tap(policy.vButton)
        assertTrue(policy === Navigator.getCurrent())
        assertFalse(ToolsStorage.getBoolean(ScreenPrivatePolicy.KEY_PRIVACY_SHOW, false))
        tap(policy.vCheck)
        tap(policy.vButton)
        screen<ScreenDeviceList>()
        assertTrue(ToolsStorage.getBoolean(ScreenPrivatePolicy.KEY_PRIVACY_SHOW, false))
    }
}
