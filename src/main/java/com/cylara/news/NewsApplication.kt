package com.cylara.news

import android.app.Application
import com.cylara.news.config.ConfigUtils
import com.cylara.news.core.utils.WeatherLocationHelper
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.network.api.ApiClient
import com.cylara.news.utils.LocationUpdateUtils
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import timber.log.Timber

class NewsApplication : Application() {
    /** The screen that asks for the location permission refreshes the updates with this. */
    lateinit var locationUpdateUtils: LocationUpdateUtils
        private set

    override fun onCreate() {
        super.onCreate()
        Timber.plant(Timber.DebugTree())
        // Opened first: the migration reads the context that getInstance stores.
        val locationDao = NbcRoomDatabase.getInstance(this).getLocationDao()
        val locationHelper = WeatherLocationHelper()
        val currentLocation = locationHelper.createCurrentLocation(this)
        CoroutineScope(Dispatchers.IO).launch {
            // A fresh install has no current-location row; an upgraded one has it from the migration.
            if (locationDao.getLocation(currentLocation.placeId) == null) {
                locationDao.insert(currentLocation)
                Timber.i("Created the current location row")
            }
        }
        locationUpdateUtils = LocationUpdateUtils(this, locationDao, ConfigUtils(this), ApiClient())
        locationHelper.refreshLocationUpdates(this, locationUpdateUtils)
    }
}
