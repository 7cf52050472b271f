/*
 * Answers whether the weather feature may use device location and builds the fixed Location rows
 * it stores. isLocationEnabled needs fine-location permission plus at least one enabled GPS or
 * network provider, and hasFullLocationAccess and refreshLocationUpdates both build on it.
 * Background permission falls back to fine permission below Android Q. The factory methods return
 * rows with fixed placeIds; "TwcLocation 1" and "TwcLocation 2" are the two rows that the database
 * migration marks as not deletable.
 */
package com.cylara.news.core.utils

import android.Manifest
import android.content.Context
import android.location.LocationManager
import android.os.Build
import com.cylara.news.model.room.Location
import com.cylara.news.network.model.config.DefaultLocation
import com.cylara.news.utils.LocationHelper
import com.cylara.news.utils.LocationUpdateUtils
import com.cylara.news.utils.PermissionUtils
import com.nbcuni.telemundostation.areadelabahia.R
import timber.log.Timber

class WeatherLocationHelper : LocationHelper {

    override fun isLocationEnabled(context: Context): Boolean {
        // If there is no location service, the check returns false without reading any provider.
        val locationManager =
            context.getSystemService(Context.LOCATION_SERVICE) as LocationManager? ?: return false

        var gpsEnabled: Boolean
        var networkEnabled: Boolean

        // Each provider is read in its own try, so a failure on GPS still lets the network
        // provider count, and the reverse.
        try {
            // Can throw SecurityException if location permissions denied
            gpsEnabled = locationManager.isProviderEnabled(LocationManager.GPS_PROVIDER)
        } catch (e: Exception) {
            Timber.w(e, "GPS provider not permitted")
            // Any exception, not only SecurityException, is treated as the provider being off.
            gpsEnabled = false
        }

        try {
            // Can throw SecurityException if location permissions denied
            networkEnabled = locationManager.isProviderEnabled(LocationManager.NETWORK_PROVIDER)
        } catch (e: Exception) {
            Timber.w(e, "Network provider not permitted")
            networkEnabled = false
        }

        // Permission is always required. With permission granted, GPS off and network on, the
        // result is true. With permission denied, it is false even if both providers are on.
        return hasFineLocationPermission(context) && (gpsEnabled || networkEnabled)
    }

    override fun hasFullLocationAccess(context: Context): Boolean {
        // Both parts must hold. Below Q the background check reduces to fine permission, so it is
        // checked twice.
        return hasBackgroundLocationPermission(context) && isLocationEnabled(context)
    }

    override fun hasBackgroundLocationPermission(context: Context): Boolean {
        // Background location is its own permission from Q (API 29). On earlier versions, having
        // fine permission stands in for it.
        return if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
            PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_BACKGROUND_LOCATION)
        } else {
            hasFineLocationPermission(context)
        }
    }

    override fun hasFineLocationPermission(context: Context): Boolean {
        return PermissionUtils.hasPermission(context, Manifest.permission.ACCESS_FINE_LOCATION)
    }

    /**
     * The "your location" row has 0.0 coordinates, which the migration's isEnabled rule treats as
     * disabled. It sits at position 0, is neither selected nor enabled, and cannot be deleted.
     */
    override fun createCurrentLocation(context: Context): Location {
        return Location(
            placeId = "TwcLocation 1",
            position = 0,
            latitude = 0.0,
            longitude = 0.0,
            name = context.getString(R.string.your_location),
            postalCode = "",
            countryCode = "",
            state = "",
            isNWSAlertOn = false,
            isLightningAlertOn = false,
            isPrecipitationAlertOn = false,
            isSelected = false,
            isEnabled = false,
            canDelete = false,
            locationType = "saved",
            addedWhen = 0L,
        )
    }

    /**
     * A fixed row at position 2 with every alert switched on and the row enabled.
     */
    override fun createTestLocation(): Location {
        return Location(
            placeId = "Test Location 0",
            position = 2,
            latitude = -69.130,
            longitude = 13.610,
            name = "Antarctica",
            postalCode = "999999",
            countryCode = "",
            state = "AR",
            isNWSAlertOn = true,
            isLightningAlertOn = true,
            isPrecipitationAlertOn = true,
            isSelected = false,
            isEnabled = true,
            canDelete = false,
            locationType = "saved",
            addedWhen = 0L,
        )
    }

    /**
     * A null default, or its null fields, gives 0.0 coordinates and an empty name and postal code.
     * This row is selected and enabled at position 1, and it is the row the migration selects when
     * nothing else is.
     */
    override fun createLocationFromDefault(location: DefaultLocation?): Location {
        return Location(
            placeId = "TwcLocation 2",
            position = 1,
            latitude = location?.latitude ?: 0.0,
            longitude = location?.longitude ?: 0.0,
            name = location?.name.orEmpty(),
            postalCode = location?.postalCode.orEmpty(),
            countryCode = "",
            state = "",
            isNWSAlertOn = false,
            isLightningAlertOn = false,
            isPrecipitationAlertOn = false,
            isSelected = true,
            isEnabled = true,
            canDelete = false,
            locationType = "saved",
            addedWhen = 0L,
        )
    }

    /**
     * Restarts location updates when location is enabled and permitted.
     */
    override fun refreshLocationUpdates(context: Context, locationUpdateUtils: LocationUpdateUtils) {
        // Check for GPS on and permission before begin startLocationUpdates()
        if (isLocationEnabled(context) && hasFineLocationPermission(context)) {
            // Both calls run only when the check above passes: start first, then finish.
            locationUpdateUtils.startLocationUpdates()
            locationUpdateUtils.finishLocationUpdates()
        }
    }
}
