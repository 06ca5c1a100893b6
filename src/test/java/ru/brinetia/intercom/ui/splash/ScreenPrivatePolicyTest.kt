package ru.brinetia.intercom.ui.splash

import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.tools.ToolsStorage
import android.content.Intent
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import ru.brinetia.intercom.R
import ru.brinetia.intercom.AppTest
import ru.brinetia.intercom.ui.device_list.ScreenDeviceList

class ScreenPrivatePolicyTest : AppTest() {

    /** The activity is closed after each test, as leaving the app does, so the next test starts afresh. */
    @After
    fun close() {
        runCatching { activity }.onSuccess { it.pause().stop().destroy() }
    }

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

    @Test
    fun readingThePolicyOpensTheLink() {
        launch(policyAccepted = false)
        tap(screen<ScreenPrivatePolicy>().vPolicy)
        val web = shadowOf(RuntimeEnvironment.getApplication()).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, web.action)
        assertEquals(activity.get().getString(R.string.about_privacy_policy_link), web.dataString)
    }
}
