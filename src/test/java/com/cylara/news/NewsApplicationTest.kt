/*
 * Checks that app start creates the current-location row and that granted location updates move
 * it.
 */
package com.cylara.news

import android.Manifest.permission.ACCESS_FINE_LOCATION
import com.cylara.news.core.utils.WeatherLocationHelper
import com.cylara.news.data.room.NbcRoomDatabase
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** Starts the app as Android does, through the Application class that the manifest names. */
@RunWith(RobolectricTestRunner::class)
@Config(application = NewsApplication::class)
class NewsApplicationTest {
    private val app = RuntimeEnvironment.getApplication() as NewsApplication
    private val locationService = startLocationService(app)

    @After
    fun tearDown() {
        locationService.stop(0)
        closeDatabase()
    }

    @Test
    fun startCreatesTheCurrentLocationAndFollowsTheDevice() {
        // requireInstance works because onCreate already opened the database.
        val dao = NbcRoomDatabase.requireInstance().getLocationDao()
        // Polled, as onCreate inserts the row from an IO coroutine.
        assertEquals("Your location", awaitCurrentLocation(dao) { true }.name)

        shadowOf(app).grantPermissions(ACCESS_FINE_LOCATION)
        WeatherLocationHelper().refreshLocationUpdates(app, app.locationUpdateUtils)
        // 40.75,-73.99 is nearest New York City Hall, and the update also enables the row.
        simulateFix(app, 40.75, -73.99)
        val row = awaitCurrentLocation(dao) { it.latitude == 40.75 }
        assertEquals(listOf("10007", "NY", "US", true), listOf(row.postalCode, row.state, row.countryCode, row.isEnabled))
    }
}
