/*
 * Checks WeatherLocationHelper's permission and provider logic through Robolectric shadows. It
 * also checks the Location rows the helper builds for the current place and for a default place,
 * given or null.
 */
package com.cylara.news

import android.Manifest.permission.ACCESS_BACKGROUND_LOCATION
import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.location.LocationManager
import android.os.Build
import com.cylara.news.core.utils.WeatherLocationHelper
import com.cylara.news.network.model.config.DefaultLocation
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class WeatherLocationHelperTest {
    private val app = RuntimeEnvironment.getApplication()
    private val helper = WeatherLocationHelper()

    /**
     * Turns the GPS and network providers on or off on the shadow location manager.
     */
    private fun providers(gps: Boolean, network: Boolean) {
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        locationManager.setProviderEnabled(LocationManager.GPS_PROVIDER, gps)
        locationManager.setProviderEnabled(LocationManager.NETWORK_PROVIDER, network)
    }

    @Test
    fun locationIsEnabledWithFinePermissionAndAProvider() {
        providers(gps = true, network = true)
        // Providers are on but fine location is not yet granted, so location counts as off.
        assertFalse(helper.isLocationEnabled(app))
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        // With the permission, either provider alone enables location; none disables it.
        providers(gps = true, network = false)
        assertTrue(helper.isLocationEnabled(app))
        providers(gps = false, network = true)
        assertTrue(helper.isLocationEnabled(app))
        providers(gps = false, network = false)
        assertFalse(helper.isLocationEnabled(app))
    }

    @Test
    fun fullAccessNeedsBackgroundPermissionAndEnabledLocation() {
        shadowOf(app).grantPermissions(ACCESS_BACKGROUND_LOCATION)
        assertTrue(helper.hasBackgroundLocationPermission(app))
        // Background permission alone isn't full access until fine location is granted too.
        assertFalse(helper.hasFullLocationAccess(app))
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        assertTrue(helper.hasFullLocationAccess(app))
        shadowOf(app).denyPermissions(ACCESS_BACKGROUND_LOCATION)
        assertFalse(helper.hasFullLocationAccess(app))

        // Before Q, fine location stands for the background permission
        val sdk = Build.VERSION.SDK_INT
        // Faking SDK P after the background permission was denied: the helper must report it
        // granted from fine location alone.
        ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", Build.VERSION_CODES.P)
        try {
            assertTrue(helper.hasBackgroundLocationPermission(app))
        } finally {
            // Restored in finally so that later tests see the real SDK level.
            ReflectionHelpers.setStaticField(Build.VERSION::class.java, "SDK_INT", sdk)
        }
    }

    @Test
    fun builtInLocations() {
        val current = helper.createCurrentLocation(app)
        // The current-location row starts with the name Your location, coordinates 0,0 and
        // disabled.
        assertEquals(listOf("Your location", 0.0, 0.0, false), listOf(current.name, current.latitude, current.longitude, current.isEnabled))

        val fromDefault = helper.createLocationFromDefault(DefaultLocation(40.71, -74.0, "New York", "10007"))
        assertEquals(listOf(40.71, -74.0, "New York", "10007"), listOf(fromDefault.latitude, fromDefault.longitude, fromDefault.name, fromDefault.postalCode))
        val fromNull = helper.createLocationFromDefault(null)
        // A null default yields the same row with zero coordinates and empty name and postal code,
        // still selected and enabled.
        assertEquals(fromDefault.copy(latitude = 0.0, longitude = 0.0, name = "", postalCode = ""), fromNull)
        assertTrue(fromNull.isSelected && fromNull.isEnabled)
    }
}
