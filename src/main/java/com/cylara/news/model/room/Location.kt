package com.cylara.news.model.room

import androidx.room.Entity
import androidx.room.PrimaryKey

/**
 * A place whose news and weather the app shows. Columns follow the order of LocationInsertAdapter.
 */
@Entity
data class Location(
    @PrimaryKey val placeId: String,
    val position: Int,
    val latitude: Double,
    val longitude: Double,
    val name: String,
    val postalCode: String,
    val countryCode: String,
    val state: String,
    val isNWSAlertOn: Boolean,
    val isLightningAlertOn: Boolean,
    val isPrecipitationAlertOn: Boolean,
    val isSelected: Boolean,
    val isEnabled: Boolean,
    val canDelete: Boolean,
    val locationType: String,
    val addedWhen: Long,
)
