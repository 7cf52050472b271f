package com.cylara.news.dao

import androidx.room.Dao
import androidx.room.Query
import androidx.room.RoomDatabase
import androidx.room.immediateTransaction
import androidx.room.useWriterConnection
import com.cylara.news.config.ConfigUtils
import com.cylara.news.model.room.Location
import com.cylara.news.network.api.ApiClient
import java.io.IOException
import timber.log.Timber

@Dao
abstract class LocationDao(private val database: RoomDatabase) {
    private val insertAdapter = LocationInsertAdapter()

    @Query("SELECT * FROM Location WHERE placeId = :placeId")
    abstract suspend fun getLocation(placeId: String): Location?

    /**
     * Saves the row through LocationInsertAdapter, replacing a row with the same placeId.
     */
    suspend fun insert(location: Location) {
        database.useWriterConnection { transactor ->
            transactor.immediateTransaction {
                usePrepared(insertAdapter.createQuery()) { statement ->
                    insertAdapter.bind(statement, location)
                    statement.step()
                }
            }
        }
    }

    /**
     * Moves the current-location row to a device fix, with the postal code, state and country
     * code that the location service gives for it. Without forceRefresh, a fix at the coordinates
     * that the enabled row already holds asks no server. A failed look-up leaves the row as it was.
     */
    suspend fun updateCurrentLocation(
        location: android.location.Location,
        configUtils: ConfigUtils,
        apiClient: ApiClient,
        forceRefresh: Boolean
    ) {
        // The id that createCurrentLocation and the migration give the current location
        val current = getLocation("TwcLocation 1") ?: return
        if (!forceRefresh && current.isEnabled &&
            current.latitude == location.latitude && current.longitude == location.longitude
        ) {
            return
        }
        val place = try {
            apiClient.getLocationPoint(configUtils.locationServiceUrl, location.latitude, location.longitude)
        } catch (e: IOException) {
            Timber.w(e, "Current location look-up failed")
            return
        }
        insert(
            current.copy(
                latitude = location.latitude,
                longitude = location.longitude,
                postalCode = place.postalCode,
                state = place.state,
                countryCode = place.countryCode,
                isEnabled = true,
            )
        )
        Timber.i("Current location moved to %s", place)
    }
}
