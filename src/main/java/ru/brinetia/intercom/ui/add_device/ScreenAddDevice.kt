/*
 * Shows a screen for adding a device as two swipeable cards, door station then camera. Both cards
 * get the same optional device. A tab strip sits over the cards and a search button opens the
 * search screen. The tabs are bound to the pager and relabelled, and an existing camera device
 * opens on the camera page.
 */
package ru.brinetia.intercom.ui.add_device

import android.os.Build
import android.view.View
import androidx.viewpager.widget.ViewPager
import com.google.android.material.tabs.TabLayout
import com.evsaria.dev.android.libs.screens.Screen
import com.evsaria.dev.android.libs.screens.navigator.Navigator
import com.evsaria.dev.android.views.support.adapters.pager.PagerCardAdapter
import ru.brinetia.intercom.R
import ru.brinetia.intercom.models.Device
import ru.brinetia.intercom.ui.search.ScreenSearch

class ScreenAddDevice(
        val device: Device? = null
) : Screen(R.layout.screen_add_device) {

    private val vSearch: View = findViewById(R.id.vSearch)
    private val vPager: ViewPager = findViewById(R.id.vPager)
    private val vTabs: TabLayout = findViewById(R.id.vTabs)

    private val adapter = PagerCardAdapter()

    init {
        isSingleInstanceInBackStack = true

        vSearch.setOnClickListener { Navigator.to(ScreenSearch()) }

        vPager.adapter = adapter
        adapter.add(CardDoorStation(this, device))
        adapter.add(CardCamera(this, device))

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            // Center the tabs on low-density screens
            if (resources.displayMetrics.densityDpi <= 260) {
                vTabs.tabGravity = TabLayout.GRAVITY_CENTER
            }
        }

        // Binding rebuilds the tabs from the adapter, so the labels below must be set after this
        // call or they would be overwritten.
        vTabs.setupWithViewPager(vPager)
        vTabs.getTabAt(0)?.setText(R.string.add_camera_tab_door_station)
        vTabs.getTabAt(1)?.setText(R.string.add_camera_tab_camera)

        // Page 1 is the CardCamera added second; any other device, or none, stays on page 0.
        if (device != null && device.deviceType == Device.DeviceType.CAMERA) vPager.currentItem = 1
    }

}
