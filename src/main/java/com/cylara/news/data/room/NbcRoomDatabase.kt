/*
 * Defines the app's Room database at version 12, with five entity tables and their DAOs, and holds
 * a process-wide singleton built by the first getInstance call. getInstance also records the
 * context that migrateLocationTables uses to read old shared preferences. Versions 1 and 2 jump to
 * 3 by rebuilding location rows from the old TwcLocation table. Versions 3 through 7 step through
 * migrations that run no SQL, and 7 to 12 adds two Location columns and three tables.
 */
package com.cylara.news.data.room

import android.content.ContentValues
import android.content.Context
import android.database.SQLException
import android.database.sqlite.SQLiteDatabase
import androidx.room.Database
import androidx.room.Room
import androidx.room.RoomDatabase
import androidx.room.migration.Migration
import androidx.sqlite.db.SupportSQLiteDatabase
import com.cylara.news.dao.LocationDao
import com.cylara.news.data.room.dao.BookmarkDao
import com.cylara.news.data.room.dao.FastGuideItemDao
import com.cylara.news.data.room.dao.RecentSearchDao
import com.cylara.news.data.room.dao.TagDao
import com.cylara.news.model.room.Bookmark
import com.cylara.news.model.room.FastGuideItem
import com.cylara.news.model.room.Location
import com.cylara.news.model.room.RecentSearch
import com.cylara.news.model.room.Tag
import com.nbcuni.telemundostation.areadelabahia.R
import timber.log.Timber

@Database(
    entities = [
        Location::class,
        RecentSearch::class,
        Bookmark::class,
        Tag::class,
        FastGuideItem::class
    ],
    version = 12,
    exportSchema = true,
)
abstract class NbcRoomDatabase : RoomDatabase() {
    abstract fun getLocationDao(): LocationDao
    abstract fun getRecentSearchDao(): RecentSearchDao
    abstract fun getBookmarkDao(): BookmarkDao
    abstract fun getTagDao(): TagDao
    abstract fun getFastGuideItemDao(): FastGuideItemDao

    companion object {
        /**
         * Cached database, assigned once in getInstance and never cleared.
         */
        private var instance: NbcRoomDatabase? = null
        /**
         * Overwritten on every getInstance call; read only by migrateLocationTables.
         */
        private var appContext: Context? = null

        @JvmStatic // From this annotation, you will be able to access from Java
        fun getInstance(context: Context): NbcRoomDatabase {
            appContext = context
            // Build the database name from the Strings resource
            val databaseName = String.format("%s%s", context.getString(R.string.database_name), ".SQL")
            // Only the first call builds the database. Later calls return the same instance
            // whatever context they pass.
            if (instance == null) {
                // Room chains migrations from the stored version. A version-1 file runs 1→3, then
                // 3→4, 4→5, 5→6, 6→7 and 7→12.
                instance = Room
                    .databaseBuilder<NbcRoomDatabase>(context, NbcRoomDatabase::class.java, databaseName)
                    .addMigrations(
                        MIGRATION_1_3,
                        MIGRATION_2_3,
                        MIGRATION_3_4,
                        MIGRATION_4_5,
                        MIGRATION_5_6,
                        MIGRATION_6_7,
                        MIGRATION_7_12,
                    )
                    .build()
            }
            // Non-null here, because the branch above assigns it whenever it was null.
            return instance!!
        }

        fun requireInstance(): NbcRoomDatabase {
            // Serves callers that have no Context. It throws if getInstance has not yet run in
            // this process.
            return instance ?: throw RuntimeException(
                "NbcRoomDatabase must be initialized with context prior to use"
            )
        }

        /**
         * Creates the Location and RecentSearch tables and moves the rows of the old TwcLocation
         * table into the Location table.
         */
        fun migrateLocationTables(database: SupportSQLiteDatabase) {
            // These fourteen columns match the first fourteen bound by the insert adapter.
            // locationType and addedWhen are added later by MIGRATION_7_12.
            val createLocationTable = ("CREATE TABLE IF NOT EXISTS Location(" +
                    "placeId TEXT NOT NULL," +
                    "position INTEGER NOT NULL," +
                    "latitude REAL NOT NULL," +
                    "longitude REAL NOT NULL," +
                    "name TEXT NOT NULL," +
                    "postalCode TEXT NOT NULL," +
                    "countryCode TEXT NOT NULL," +
                    "state TEXT NOT NULL," +
                    "isNWSAlertOn INTEGER NOT NULL," +
                    "isLightningAlertOn INTEGER NOT NULL," +
                    "isPrecipitationAlertOn INTEGER NOT NULL," +
                    "isSelected INTEGER NOT NULL," +
                    "isEnabled INTEGER NOT NULL," +
                    "canDelete INTEGER NOT NULL," +
                    "PRIMARY KEY(placeId))")
            database.execSQL(createLocationTable)

            // text is the primary key, so the table keeps one row per distinct search text.
            val createRecentSearchTable = ("CREATE TABLE IF NOT EXISTS RecentSearch(" +
                    "addedWhen INTEGER NOT NULL," +
                    "text TEXT NOT NULL," +
                    "PRIMARY KEY(text))")
            database.execSQL(createRecentSearchTable)

            // getInstance assigns appContext before it makes the builder holding these migrations.
            // Called any other way without getInstance, the !! throws.
            val context = appContext!!

            // Get the old alerts from shared preferences and remove them when done
            val sharedPreferences = context.getSharedPreferences(
                context.getString(R.string.database_name),
                Context.MODE_PRIVATE
            )

            // The values are read before the keys are removed below. Keys that are missing read as
            // false.
            val isAlertNwsOn = sharedPreferences.getBoolean(ALERT_NWS_KEY, false)
            val isAlertLightningOn = sharedPreferences.getBoolean(ALERT_LIGHTNING_KEY, false)
            val isAlertPrecipitationOn = sharedPreferences.getBoolean(ALERT_PRECIPITATION_KEY, false)

            // Removes the saved preferences
            val editor = sharedPreferences.edit()
            editor.remove(ALERT_NWS_KEY)
            editor.remove(ALERT_LIGHTNING_KEY)
            editor.remove(ALERT_PRECIPITATION_KEY)
            // apply writes asynchronously. The keys are removed whether or not the row copying
            // that follows succeeds.
            editor.apply()

            // Oldest rows come first, so the oldest gets position 0, and the cap of ten keeps the
            // ten oldest.
            val queryTwcLocationTable = "SELECT * FROM TwcLocation ORDER BY addedWhen ASC"

            // Restructure the TwcLocation rows into Location rows, at most 10 of them
            database.query(queryTwcLocationTable).use { cursor ->
                var position = 0

                // An empty table inserts nothing, and the selection fallback below still runs.
                if (cursor.moveToFirst()) {
                    // The loop ends when rows run out or after the tenth insert. moveToNext is
                    // evaluated first, then position, which has already been incremented. With 12
                    // rows, positions 0–9 are written, and the last two rows are lost when the
                    // table is dropped.
                    do {
                        val values = ContentValues()
                        // The row's isAlertOn value gates all three alert flags written below.
                        val isNwsEnabled = cursor.getInt(cursor.getColumnIndex("isAlertOn")) == 1
                        // The id must be non-null, because it becomes the primary key placeId.
                        val twcId = cursor.getString(cursor.getColumnIndex("id"))!!
                        val placeName = cursor.getString(
                            cursor.getColumnIndex("locationName")
                        ) ?: ""
                        val latitude = cursor.getDouble(cursor.getColumnIndex("latitude"))
                        val longitude = cursor.getDouble(cursor.getColumnIndex("longitude"))
                        val state = cursor.getString(cursor.getColumnIndex("stateAbbr")) ?: ""
                        val country = cursor.getString(cursor.getColumnIndex("countryName")) ?: ""
                        val postalCode = cursor.getString(
                            cursor.getColumnIndex("preferredZipCode")
                        ) ?: ""
                        val isCurrent = cursor.getInt(cursor.getColumnIndex("isSelectedLocation")) == 1
                        // A coordinate of exactly 0.0 on either axis disables the row. For
                        // example, (37.7, 0.0) is disabled and therefore never selected.
                        val isEnabled = latitude != 0.0 && longitude != 0.0
                        val isSelected = isEnabled && isCurrent
                        // These are the placeIds that createCurrentLocation and
                        // createLocationFromDefault use for the built-in rows.
                        val canDelete = !(twcId == "TwcLocation 1" || twcId == "TwcLocation 2")

                        // Setting and forcing all countries to be two-letter code
                        values.put("name", placeName)
                        values.put("placeId", twcId)
                        values.put("latitude", latitude)
                        values.put("longitude", longitude)
                        values.put("postalCode", postalCode)
                        // Only the listed spellings map to a code; any other value, including an
                        // empty one, gives "".
                        when (country) {
                            "United States of America",
                            "United States",
                            "Estados Unidos",
                               -> values.put("countryCode", "US")

                            "Canada",
                            "Canadá",
                               -> values.put("countryCode", "CA")

                            "Puerto Rico",
                               -> values.put("countryCode", "PR")

                            else -> values.put("countryCode", "")
                        }
                        values.put("state", state)
                        // NWS alerts stay on only if both the old global preference and the row's
                        // isAlertOn were on.
                        values.put("isNWSAlertOn", isAlertNwsOn && isNwsEnabled)
                        // Only "TwcLocation 1" keeps lightning and precipitation alerts. For
                        // example, with the preference on and isAlertOn set to 1, "TwcLocation 2"
                        // still gets false.
                        values.put(
                            "isLightningAlertOn",
                            twcId == "TwcLocation 1" && isAlertLightningOn && isNwsEnabled
                        )
                        values.put(
                            "isPrecipitationAlertOn",
                            twcId == "TwcLocation 1" && isAlertPrecipitationOn && isNwsEnabled
                        )
                        // Post-increment gives the first row 0. A duplicate placeId replaces the
                        // earlier row through CONFLICT_REPLACE, but position still advances.
                        values.put("position", position++)
                        values.put("isSelected", isSelected)
                        values.put("isEnabled", isEnabled)
                        values.put("canDelete", canDelete)
                        // Adding an entity to the Location database table
                        database.insert("Location", SQLiteDatabase.CONFLICT_REPLACE, values)
                    } while (cursor.moveToNext() && position < 10)
                }
            }

            // TwcLocation table no long needed
            val dropTwcLocationTable = "DROP TABLE IF EXISTS TwcLocation"
            // The drop happens only after copying, so rows beyond the first ten are discarded
            // here.
            database.execSQL(dropTwcLocationTable)

            // If nothing is selected, default location (2) will be the selected
            val queryLocationTable = "SELECT * FROM Location WHERE isSelected=1"

            // use closes the cursor. A count of 0 means no copied row was selected.
            val selectNothing: Boolean = database.query(queryLocationTable).use { cursor ->
                cursor.count == 0
            }
            if (selectNothing) {
                // SQLite stores '1' as 1 in an INTEGER column. If no "TwcLocation 2" row exists,
                // nothing changes and no row is selected.
                val updateLocationTable = "UPDATE Location SET isSelected='1' WHERE placeId='TwcLocation 2'"
                database.execSQL(updateLocationTable)
            }
        }

        val MIGRATION_1_3: Migration = object : Migration(1, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                // Any SQLException from a drop or from migrateLocationTables is logged, and the
                // remaining steps in this try are skipped. migrate still returns normally.
                try {
                    // Dropping unused weather-related tables
                    val dropCurrentObservationTable = "DROP TABLE currentObservation"
                    database.execSQL(dropCurrentObservationTable)

                    val dropDayTable = "DROP TABLE day"
                    database.execSQL(dropDayTable)

                    val dropHourTable = "DROP TABLE hour"
                    database.execSQL(dropHourTable)

                    val dropStationTable = "DROP TABLE station"
                    database.execSQL(dropStationTable)

                    val dropStationCurrentObservationTable = "DROP TABLE stationCurrentObservation"
                    database.execSQL(dropStationCurrentObservationTable)

                    // The location tables are rebuilt only after the five drops succeed.
                    migrateLocationTables(database)
                } catch (e: SQLException) {
                    Timber.e(e, "Error migrating v1 to v3")
                }
            }
        }

        val MIGRATION_2_3: Migration = object : Migration(2, 3) {
            override fun migrate(database: SupportSQLiteDatabase) {
                try {
                    migrateLocationTables(database)
                } catch (e: SQLException) {
                    Timber.e(e, "Error migrating v2 to v3")
                }
            }
        }

        /**
         * by lazy builds the object on first read, which happens in getInstance's addMigrations
         * call. The empty body runs no SQL and only lets Room advance the version.
         */
        val MIGRATION_3_4 by lazy {
            object : Migration(3, 4) {
                override fun migrate(database: SupportSQLiteDatabase) {
                }
            }
        }

        val MIGRATION_4_5 by lazy {
            object : Migration(4, 5) {
                override fun migrate(database: SupportSQLiteDatabase) {
                }
            }
        }

        val MIGRATION_5_6 by lazy {
            object : Migration(5, 6) {
                override fun migrate(database: SupportSQLiteDatabase) {
                }
            }
        }

        val MIGRATION_6_7 by lazy {
            object : Migration(6, 7) {
                override fun migrate(database: SupportSQLiteDatabase) {
                }
            }
        }

        /**
         * Adds the Location columns and the tables that versions 8 through 12 brought. The column
         * defaults are the values that every built-in row has.
         */
        val MIGRATION_7_12 by lazy {
            object : Migration(7, 12) {
                override fun migrate(database: SupportSQLiteDatabase) {
                    // SQLite requires a non-null default when adding a NOT NULL column, and that
                    // default fills every existing row.
                    database.execSQL("ALTER TABLE Location ADD COLUMN locationType TEXT NOT NULL DEFAULT 'saved'")
                    database.execSQL("ALTER TABLE Location ADD COLUMN addedWhen INTEGER NOT NULL DEFAULT 0")
                    // Each new table gets only a text id primary key, and IF NOT EXISTS keeps an
                    // existing table.
                    database.execSQL("CREATE TABLE IF NOT EXISTS Bookmark(id TEXT NOT NULL, PRIMARY KEY(id))")
                    database.execSQL("CREATE TABLE IF NOT EXISTS Tag(id TEXT NOT NULL, PRIMARY KEY(id))")
                    database.execSQL("CREATE TABLE IF NOT EXISTS FastGuideItem(id TEXT NOT NULL, PRIMARY KEY(id))")
                }
            }
        }

        /**
         * Keys of the old alert preferences; migrateLocationTables reads them and then removes
         * them.
         */
        private const val ALERT_NWS_KEY = "com.cylara.news.utils.AlertUtilsALERT_NWS"
        private const val ALERT_LIGHTNING_KEY = "com.cylara.news.utils.AlertUtilsALERT_LIGHTNING"
        private const val ALERT_PRECIPITATION_KEY = "com.cylara.news.utils.AlertUtilsALERT_PRECIPITATION"
    }
}
