/*
 * A stand-in for the location service, which can't be had here: a small HTTP server on this
 * machine. It answers GET <any path>?geocode=LATITUDE,LONGITUDE with the postal code, state or
 * province code and two-letter country code of the nearest of the real places below, and with 400
 * when it can't read the coordinates. Tests start it themselves; by hand:
 * mvn test-compile exec:java -Dexec.classpathScope=test -Dexec.mainClass=stubs.LocationServiceKt
 */
package stubs

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import kotlin.math.cos

private class Place(
    val latitude: Double,
    val longitude: Double,
    val postalCode: String,
    val state: String,
    val countryCode: String,
)

private val places = listOf(
    Place(37.7793, -122.4193, "94102", "CA", "US"), // San Francisco City Hall
    Place(40.7128, -74.0060, "10007", "NY", "US"), // New York City Hall
    Place(25.7743, -80.1937, "33130", "FL", "US"), // Miami
    Place(18.4663, -66.1057, "00901", "PR", "PR"), // Old San Juan
    Place(43.6532, -79.3832, "M5H 2N2", "ON", "CA"), // Toronto City Hall
    Place(19.4326, -99.1332, "06000", "CMX", "MX"), // Mexico City
)

/** Starts the stand-in on localhost at the given port; HttpServer.stop ends it. */
fun startLocationService(port: Int): HttpServer =
    HttpServer.create(InetSocketAddress("localhost", port), 0).apply {
        createContext("/") { exchange ->
            val coordinates = exchange.requestURI.query.orEmpty().split('&')
                .firstOrNull { it.startsWith("geocode=") }?.removePrefix("geocode=")
                ?.split(',')?.map { it.toDoubleOrNull() }
            val latitude = coordinates?.getOrNull(0)
            val longitude = coordinates?.getOrNull(1)
            val (status, body) = if (coordinates?.size == 2 && latitude != null && longitude != null) {
                // Nearest on a flat map, longitude shrunk by the latitude
                val place = places.minBy {
                    val east = (it.longitude - longitude) * cos(Math.toRadians(latitude))
                    (it.latitude - latitude) * (it.latitude - latitude) + east * east
                }
                200 to """{"postalCode":"${place.postalCode}","state":"${place.state}","countryCode":"${place.countryCode}"}"""
            } else {
                400 to """{"error":"unreadable coordinates"}"""
            }
            val bytes = body.toByteArray()
            exchange.responseHeaders.add("Content-Type", "application/json")
            exchange.sendResponseHeaders(status, bytes.size.toLong())
            exchange.responseBody.use { it.write(bytes) }
        }
        start()
    }

fun main(args: Array<String>) {
    val port = args.firstOrNull()?.toInt() ?: 18089
    startLocationService(port)
    println("Location service stand-in at http://localhost:$port/")
}
