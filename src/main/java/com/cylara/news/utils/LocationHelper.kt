/*
 * Declares what a location helper offers: checks of location permissions and providers, builders
 * for the current-location, test and default Location rows, and a call that starts location
 * updates through a LocationUpdateUtils.
 */
package com.cylara.news.utils

import android.content.Context
import com.cylara.news.model.room.Location
import com.cylara.news.network.model.config.DefaultLocation

interface LocationHelper {
    fun isLocationEnabled(context: Context): Boolean
    fun hasFullLocationAccess(context: Context): Boolean
    fun hasBackgroundLocationPermission(context: Context): Boolean
    fun hasFineLocationPermission(context: Context): Boolean
    fun createCurrentLocation(context: Context): Location
    fun createTestLocation(): Location
    fun createLocationFromDefault(location: DefaultLocation?): Location
    fun refreshLocationUpdates(context: Context, locationUpdateUtils: LocationUpdateUtils)
}
