package com.cylara.news.network.api

import com.cylara.news.network.model.LocationPoint
import java.io.IOException
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext
import org.json.JSONException
import org.json.JSONObject

class ApiClient {

    /**
     * Looks up the place at the given coordinates from the location service at url. Throws an
     * IOException when there is no server, when it answers with an error status, or when its body
     * can't be read.
     */
    suspend fun getLocationPoint(url: String, latitude: Double, longitude: Double): LocationPoint =
        withContext(Dispatchers.IO) {
            val connection = URL("$url?geocode=$latitude,$longitude").openConnection() as HttpURLConnection
            try {
                val json = JSONObject(connection.inputStream.bufferedReader().use { it.readText() })
                LocationPoint(
                    postalCode = json.getString("postalCode"),
                    state = json.getString("state"),
                    countryCode = json.getString("countryCode"),
                )
            } catch (e: JSONException) {
                throw IOException("Unreadable answer from $url", e)
            } finally {
                connection.disconnect()
            }
        }
}
