package com.cylara.news.utils

import android.annotation.SuppressLint
import android.content.Context
import android.location.LocationListener
import android.location.LocationManager
import android.os.Looper
import com.cylara.news.config.ConfigUtils
import com.cylara.news.dao.LocationDao
import com.cylara.news.dao.updateCurrentLocationFromBackground
import com.cylara.news.network.api.ApiClient
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Keeps the current-location row at the device's place while location updates run. Callers check
 * the location permission first (WeatherLocationHelper.refreshLocationUpdates).
 */
@SuppressLint("MissingPermission")
class LocationUpdateUtils(
    context: Context,
    private val locationDao: LocationDao,
    private val configUtils: ConfigUtils,
    private val apiClient: ApiClient,
) {
    private val locationManager = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private val listener = LocationListener { fix -> refresh(fix, forceRefresh = false) }

    /**
     * Asks each enabled provider, GPS and network, for updates. A later call replaces this request.
     */
    fun startLocationUpdates() {
        locationManager.removeUpdates(listener)
        for (provider in enabledProviders()) {
            locationManager.requestLocationUpdates(
                provider, MIN_TIME_MS, MIN_DISTANCE_METERS, listener, Looper.getMainLooper()
            )
        }
    }

    /**
     * Refreshes the current location at once from the newest last known fix, if there is one.
     */
    fun finishLocationUpdates() {
        enabledProviders()
            .mapNotNull { locationManager.getLastKnownLocation(it) }
            .maxByOrNull { it.time }
            ?.let { refresh(it, forceRefresh = true) }
    }

    private fun enabledProviders() =
        listOf(LocationManager.GPS_PROVIDER, LocationManager.NETWORK_PROVIDER)
            .filter { locationManager.isProviderEnabled(it) }

    private fun refresh(fix: android.location.Location, forceRefresh: Boolean) {
        scope.launch {
            locationDao.updateCurrentLocationFromBackground(fix, configUtils, apiClient, forceRefresh)
        }
    }

    private companion object {
        const val MIN_TIME_MS = 60_000L
        const val MIN_DISTANCE_METERS = 100f
    }
}
