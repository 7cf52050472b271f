/*
 * Room entity keyed by the text string, with an addedWhen number.
 */
package com.cylara.news.model.room

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class RecentSearch(
    val addedWhen: Long,
    @PrimaryKey val text: String,
)
