/*
 * A Room DAO interface that declares no methods at all.
 */
package com.cylara.news.data.room.dao

import androidx.room.Dao

@Dao
interface TagDao
