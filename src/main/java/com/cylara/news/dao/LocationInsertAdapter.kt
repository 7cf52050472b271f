/*
 * Binds a Location entity into Room's insert statement. createQuery supplies an INSERT OR REPLACE
 * with sixteen placeholders, and bind fills them in the same column order. Because placeId is the
 * table's primary key, inserting an existing placeId replaces the stored row.
 */
package com.cylara.news.dao

import androidx.room.EntityInsertAdapter
import androidx.sqlite.SQLiteStatement
import com.cylara.news.model.room.Location

class LocationInsertAdapter : EntityInsertAdapter<Location>() {
    public override fun createQuery(): String =
        "INSERT OR REPLACE INTO `Location` (`placeId`,`position`,`latitude`,`longitude`,`name`,`postalCode`,`countryCode`,`state`,`isNWSAlertOn`,`isLightningAlertOn`,`isPrecipitationAlertOn`,`isSelected`,`isEnabled`,`canDelete`,`locationType`,`addedWhen`) VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)"

    /**
     * Placeholder indexes start at 1 and must follow the column list in createQuery, so adding a
     * column means changing both places.
     */
    public override fun bind(statement: SQLiteStatement, entity: Location) {
        statement.bindText(1, entity.placeId)
        // The Int position is widened to the Long that bindLong takes.
        statement.bindLong(2, entity.position.toLong())
        statement.bindDouble(3, entity.latitude)
        statement.bindDouble(4, entity.longitude)
        statement.bindText(5, entity.name)
        statement.bindText(6, entity.postalCode)
        statement.bindText(7, entity.countryCode)
        statement.bindText(8, entity.state)
        // Booleans are stored as 1 or 0. This matches the INTEGER NOT NULL columns and queries
        // such as isSelected=1.
        statement.bindLong(9, if (entity.isNWSAlertOn) 1L else 0L)
        statement.bindLong(10, if (entity.isLightningAlertOn) 1L else 0L)
        statement.bindLong(11, if (entity.isPrecipitationAlertOn) 1L else 0L)
        statement.bindLong(12, if (entity.isSelected) 1L else 0L)
        statement.bindLong(13, if (entity.isEnabled) 1L else 0L)
        statement.bindLong(14, if (entity.canDelete) 1L else 0L)
        statement.bindText(15, entity.locationType)
        statement.bindLong(16, entity.addedWhen)
    }
}
