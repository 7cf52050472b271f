/*
 * Drives LocationUpdateUtils through Robolectric's location manager. With fine location granted,
 * simulated GPS positions move the current-location row to the nearest place of the local service.
 * Without the permission, no GPS updates are requested.
 */
package com.cylara.news

import android.Manifest.permission.ACCESS_FINE_LOCATION
import android.location.LocationManager
import com.cylara.news.config.ConfigUtils
import com.cylara.news.core.utils.WeatherLocationHelper
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.network.api.ApiClient
import com.cylara.news.utils.LocationUpdateUtils
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class LocationUpdateUtilsTest {
    private val app = RuntimeEnvironment.getApplication()
    private val dao = NbcRoomDatabase.getInstance(app).getLocationDao()
    private val locationService = startLocationService(app)
    private val locationUpdateUtils = LocationUpdateUtils(app, dao, ConfigUtils(app), ApiClient())

    @After
    fun tearDown() {
        locationService.stop(0)
        closeDatabase()
    }

    /**
     * Simulates a GPS position, then polls until the row holds exactly those coordinates and
     * returns its place fields.
     */
    private fun placeAfterFix(latitude: Double, longitude: Double): List<String> {
        simulateFix(app, latitude, longitude)
        val row = awaitCurrentLocation(dao) { it.latitude == latitude && it.longitude == longitude }
        return listOf(row.postalCode, row.state, row.countryCode)
    }

    @Test
    fun fixesMoveTheCurrentLocationToTheNearestPlace() {
        // The row must exist first, as updateCurrentLocation returns without one.
        runBlocking { dao.insert(WeatherLocationHelper().createCurrentLocation(app)) }
        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        WeatherLocationHelper().refreshLocationUpdates(app, locationUpdateUtils)

        assertEquals(listOf("94102", "CA", "US"), placeAfterFix(37.76, -122.45))
        // The second position is far from the stored one and comes a minute later, so the listener
        // asks again; 43.7,-79.4 is nearest Toronto City Hall.
        assertEquals(listOf("M5H 2N2", "ON", "CA"), placeAfterFix(43.7, -79.4))
    }

    @Test
    fun nothingIsRequestedWithoutPermission() {
        // No permission is granted here, so refreshLocationUpdates leaves the GPS provider with no
        // request.
        WeatherLocationHelper().refreshLocationUpdates(app, locationUpdateUtils)
        val locationManager = shadowOf(app.getSystemService(LocationManager::class.java))
        assertTrue(locationManager.getLocationRequests(LocationManager.GPS_PROVIDER).isEmpty())
    }
}
