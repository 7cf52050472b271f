/*
 * Runs LocationDao against the app's Room database under Robolectric, with the local location
 * service answering look-ups. One test checks that insert writes every column and replaces a row
 * with the same placeId. Another walks updateCurrentLocation through its missing-row,
 * unchanged-position and forced cases. The last stops the server and checks that the row survives.
 */
package com.cylara.news

import android.content.Context
import com.cylara.news.config.ConfigUtils
import com.cylara.news.core.utils.WeatherLocationHelper
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.model.room.Location
import com.cylara.news.network.api.ApiClient
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class LocationDaoTest {
    private val context: Context = RuntimeEnvironment.getApplication()
    private val dao = NbcRoomDatabase.getInstance(context).getLocationDao()
    private val configUtils = ConfigUtils(context)
    private val apiClient = ApiClient()
    private val locationService = startLocationService(context)
    private val current = WeatherLocationHelper().createCurrentLocation(context)

    @After
    fun tearDown() {
        locationService.stop(0)
        // Drops the kept instance so each test starts with its own database.
        closeDatabase()
    }

    @Test
    fun insertSavesEveryColumnAndReplacesTheSamePlaceId() = runBlocking {
        val first = WeatherLocationHelper().createTestLocation()
        val second = Location("Saved 7", 7, 40.71, -74.0, "New York", "10007", "US", "NY", false, true, false, true, false, true, "recent", 42L)
        dao.insert(first)
        dao.insert(second)
        assertEquals(first, dao.getLocation(first.placeId))
        assertEquals(second, dao.getLocation(second.placeId))

        val moved = second.copy(latitude = 40.68, name = "Brooklyn")
        // A second insert with the placeId of second replaces that row instead of failing on the
        // duplicate key.
        dao.insert(moved)
        assertEquals(moved, dao.getLocation(second.placeId))
    }

    @Test
    fun updateCurrentLocationAsksOnlyWhenNeeded() = runBlocking {
        val sanFrancisco = fix(37.7793, -122.4193)
        dao.updateCurrentLocation(sanFrancisco, configUtils, apiClient, forceRefresh = true)
        // With no current-location row, updateCurrentLocation returns before any look-up, even
        // when forced.
        assertNull(dao.getLocation(CURRENT_LOCATION_ID))

        // Enabled at the fix's coordinates: nothing changes unless forced
        val here = current.copy(latitude = 37.7793, longitude = -122.4193, isEnabled = true)
        dao.insert(here)
        // The row is enabled and already holds these coordinates, so without forcing no server is
        // asked and the row stays as inserted.
        dao.updateCurrentLocation(sanFrancisco, configUtils, apiClient, forceRefresh = false)
        assertEquals(here, dao.getLocation(CURRENT_LOCATION_ID))
        // Forced, the look-up at 37.7793,-122.4193 lands exactly on the San Francisco place,
        // giving 94102, CA and US.
        dao.updateCurrentLocation(sanFrancisco, configUtils, apiClient, forceRefresh = true)
        assertEquals(here.copy(postalCode = "94102", state = "CA", countryCode = "US"), dao.getLocation(CURRENT_LOCATION_ID))
    }

    @Test
    fun failedLookUpLeavesTheRow() = runBlocking {
        dao.insert(current)
        // With the server stopped the connection throws an IOException, which
        // updateCurrentLocation logs before returning.
        locationService.stop(0)
        dao.updateCurrentLocation(fix(40.7128, -74.006), configUtils, apiClient, forceRefresh = false)
        assertEquals(current, dao.getLocation(CURRENT_LOCATION_ID))
    }
}
