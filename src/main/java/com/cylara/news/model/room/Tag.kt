/*
 * A Room entity holding nothing but its String primary key id.
 */
package com.cylara.news.model.room

import androidx.room.Entity
import androidx.room.PrimaryKey

@Entity
data class Tag(@PrimaryKey val id: String)
