package com.cylara.news

import android.content.Context
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.cylara.news.config.ConfigUtils
import com.cylara.news.dao.LocationDao
import com.cylara.news.data.room.NbcRoomDatabase
import com.cylara.news.model.room.Location
import java.net.URL
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.robolectric.Shadows.shadowOf
import org.robolectric.util.ReflectionHelpers
import stubs.startLocationService

const val CURRENT_LOCATION_ID = "TwcLocation 1"

/** Closes the database that getInstance keeps, so that the next test opens its own. */
fun closeDatabase() {
    ReflectionHelpers.getStaticField<NbcRoomDatabase?>(NbcRoomDatabase::class.java, "instance")?.close()
    ReflectionHelpers.setStaticField(NbcRoomDatabase::class.java, "instance", null)
}

/** Starts the stand-in from stubs/ at the port of the address that ConfigUtils gives. */
fun startLocationService(context: Context) =
    startLocationService(URL(ConfigUtils(context).locationServiceUrl).port)

fun fix(latitude: Double, longitude: Double) = android.location.Location(LocationManager.GPS_PROVIDER).apply {
    this.latitude = latitude
    this.longitude = longitude
    time = System.currentTimeMillis()
    elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
}

/** Hands a GPS fix to the registered listeners a minute after the last, as the device would. */
fun simulateFix(context: Context, latitude: Double, longitude: Double) {
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(1))
    shadowOf(context.getSystemService(LocationManager::class.java)).simulateLocation(fix(latitude, longitude))
    shadowOf(Looper.getMainLooper()).idle()
}

/** Waits for background work to leave the current-location row as the condition wants it. */
fun awaitCurrentLocation(dao: LocationDao, condition: (Location) -> Boolean): Location {
    repeat(250) {
        runBlocking { dao.getLocation(CURRENT_LOCATION_ID) }?.let { if (condition(it)) return it }
        Thread.sleep(20)
    }
    throw AssertionError("The current location never reached the expected state")
}
