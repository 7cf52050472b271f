/*
 * Checks NbcRoomDatabase under Robolectric. getInstance should open one shared database in the
 * file news.SQL. Opening an old file of version 1 or 2 should move its TwcLocation rows into
 * Location rows, drop the old table and clear the old alert preferences. closeDatabase after each
 * test lets the next one open a fresh instance.
 */
package com.cylara.news

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.model.room.Location
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.*
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

@RunWith(RobolectricTestRunner::class)
class NbcRoomDatabaseTest {
    private val context: Context = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() = closeDatabase()

    @Test
    fun getInstanceOpensOneDatabaseFile() = runBlocking {
        val database = NbcRoomDatabase.getInstance(context)
        // A new database holds no current-location row of its own.
        assertNull(database.getLocationDao().getLocation(CURRENT_LOCATION_ID))
        assertTrue(context.getDatabasePath("news.SQL").exists())
        // Both getters return the same object as the first call.
        assertSame(database, NbcRoomDatabase.getInstance(context))
        assertSame(database, NbcRoomDatabase.requireInstance())
        assertNotNull(database.getRecentSearchDao())
        assertNotNull(database.getBookmarkDao())
        assertNotNull(database.getTagDao())
        assertNotNull(database.getFastGuideItemDao())
    }

    /** Writes the file of an old install: the weather tables of version 1 and TwcLocation. */
    private fun oldInstall(version: Int, vararg rows: Array<Any>) {
        // The databases directory may not exist yet, and SQLite can't create the file without it.
        val file = context.getDatabasePath("news.SQL").apply { parentFile!!.mkdirs() }
        SQLiteDatabase.openOrCreateDatabase(file, null).use { db ->
            if (version == 1) {
                for (table in listOf("currentObservation", "day", "hour", "station", "stationCurrentObservation")) {
                    db.execSQL("CREATE TABLE $table(id TEXT)")
                }
            }
            db.execSQL(
                "CREATE TABLE TwcLocation(id TEXT, locationName TEXT, latitude REAL, longitude REAL, stateAbbr TEXT, " +
                    "countryName TEXT, preferredZipCode TEXT, isSelectedLocation INTEGER, isAlertOn INTEGER, addedWhen INTEGER)"
            )
            for (row in rows) db.execSQL("INSERT INTO TwcLocation VALUES(?,?,?,?,?,?,?,?,?,?)", row)
            // The version written to the file tells Room which migration to run when getInstance
            // opens it.
            db.version = version
        }
    }

    @Test
    fun upgradeFromVersion1MovesLocationsAndAlerts() = runBlocking {
        oldInstall(
            1,
            arrayOf("TwcLocation 2", "Toronto", 43.65, -79.38, "ON", "Canadá", "M5H", 0, 1, 20),
            arrayOf("Saved 3", "Nowhere", 0.0, 0.0, "", "United States", "", 1, 1, 40),
            arrayOf(CURRENT_LOCATION_ID, "Here", 37.77, -122.41, "CA", "Estados Unidos", "94102", 0, 1, 10),
            arrayOf("Saved 4", "Mexico City", 19.43, -99.13, "CMX", "Mexico", "06000", 1, 0, 30),
        )
        val preferences = context.getSharedPreferences("news", Context.MODE_PRIVATE)
        preferences.edit()
            .putBoolean("com.cylara.news.utils.AlertUtilsALERT_NWS", true)
            .putBoolean("com.cylara.news.utils.AlertUtilsALERT_LIGHTNING", true)
            .putBoolean("com.cylara.news.utils.AlertUtilsALERT_PRECIPITATION", false)
            .commit()

        val database = NbcRoomDatabase.getInstance(context)
        val dao = database.getLocationDao()
        // Traced from the rows above: the current location comes first, then the others by old
        // addedWhen (20, 30, 40 give positions 1 to 3), and addedWhen becomes 0. Country names in
        // either language become codes, and Mexico becomes empty. The NWS alert follows each old
        // isAlertOn, while the lightning and precipitation preferences land on the current row
        // only. The row at 0.0,0.0 loses its selection and is disabled, leaving Saved 4 selected.
        // Only the two TwcLocation ids can't be deleted.
        assertEquals(
            listOf(
                Location(CURRENT_LOCATION_ID, 0, 37.77, -122.41, "Here", "94102", "US", "CA", true, true, false, false, true, false, "saved", 0),
                Location("TwcLocation 2", 1, 43.65, -79.38, "Toronto", "M5H", "CA", "ON", true, false, false, false, true, false, "saved", 0),
                Location("Saved 4", 2, 19.43, -99.13, "Mexico City", "06000", "", "CMX", false, false, false, true, true, true, "saved", 0),
                Location("Saved 3", 3, 0.0, 0.0, "Nowhere", "", "US", "", true, false, false, false, false, true, "saved", 0),
            ),
            listOf(CURRENT_LOCATION_ID, "TwcLocation 2", "Saved 4", "Saved 3").map { dao.getLocation(it) }
        )
        // No TwcLocation table is left in sqlite_master.
        database.openHelper.readableDatabase.query("SELECT * FROM sqlite_master WHERE name = ?", arrayOf("TwcLocation")).use {
            assertEquals(0, it.count)
        }
        // The three alert keys are removed, leaving the news preferences empty.
        assertTrue(preferences.all.isEmpty())
    }

    @Test
    fun upgradeFromVersion2SelectsDefaultAndKeepsTenOldest() = runBlocking {
        // Added newest first; "Saved 0", the only row marked as selected, has no coordinates.
        val rows = (10 downTo 0).map { i ->
            val id = if (i == 1) "TwcLocation 2" else "Saved $i"
            // For i = 5 this gives Saved 5, Place 5, 15.0, 20.0, empty state, Canada, empty zip,
            // not selected, no alert, added at 5; i = 1 takes the id TwcLocation 2.
            arrayOf<Any>(id, "Place $i", if (i == 0) 0.0 else 10.0 + i, 20.0, "", "Canada", "", if (i == 0) 1 else 0, 0, i)
        }
        oldInstall(2, *rows.toTypedArray())

        val dao = NbcRoomDatabase.getInstance(context).getLocationDao()
        // Saved 0 can't stay selected without coordinates, and the test expects TwcLocation 2 to
        // take the selection.
        val default = dao.getLocation("TwcLocation 2")!!
        assertTrue(default.isSelected)
        assertEquals(false, dao.getLocation("Saved 0")?.isSelected)
        // Eleven rows are added at 0 to 10: the ten oldest stay, positioned by addedWhen so Saved
        // 9 sits at 9, and Saved 10 is dropped.
        assertEquals(9, dao.getLocation("Saved 9")?.position)
        assertNull(dao.getLocation("Saved 10"))
    }
}
