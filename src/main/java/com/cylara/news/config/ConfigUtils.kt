package com.cylara.news.config

import android.content.Context
import com.nbcuni.telemundostation.areadelabahia.R

/**
 * The settings that the app reads from its resources.
 */
class ConfigUtils(private val context: Context) {
    val locationServiceUrl: String
        get() = context.getString(R.string.location_service_url)
}
