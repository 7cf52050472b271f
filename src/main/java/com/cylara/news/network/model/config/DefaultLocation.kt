/*
 * Coordinates, name and postal code that createLocationFromDefault copies into a Location.
 */
package com.cylara.news.network.model.config

data class DefaultLocation(
    val latitude: Double,
    val longitude: Double,
    val name: String,
    val postalCode: String,
)
