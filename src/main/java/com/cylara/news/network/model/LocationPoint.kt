package com.cylara.news.network.model

/**
 * What the location service tells of a place.
 */
data class LocationPoint(
    val postalCode: String,
    val state: String,
    val countryCode: String,
)
