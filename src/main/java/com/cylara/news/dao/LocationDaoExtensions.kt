package com.cylara.news.dao

import com.cylara.news.config.ConfigUtils
import com.cylara.news.network.api.ApiClient

/**
 * Updates the current location from a device location received in the background.
 */
suspend fun LocationDao.updateCurrentLocationFromBackground(
    location: android.location.Location,
    configUtils: ConfigUtils,
    apiClient: ApiClient,
    forceRefresh: Boolean
) = this.updateCurrentLocation(location, configUtils, apiClient, forceRefresh)
