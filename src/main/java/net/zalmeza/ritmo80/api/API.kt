/*
 * Fetches station data over HTTP and turns each answer into model objects, or into a Bitmap for
 * images. Every public getter passes a URL and a parse function to get. get resolves the URL
 * against baseURL and connects on a new thread. It parses the body only on a 200 answer, then
 * posts the outcome to the main looper. baseURL is a companion var read at each request, so
 * changing it affects the later requests of every API instance.
 */
package net.zalmeza.ritmo80.api

import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.os.Handler
import android.os.Looper

import java.io.IOException
import java.io.InputStream
import java.net.HttpURLConnection
import java.net.URL
import kotlin.concurrent.thread

import net.zalmeza.ritmo80.Config
import net.zalmeza.ritmo80.model.Episode
import net.zalmeza.ritmo80.model.Podcast
import net.zalmeza.ritmo80.model.Radio
import net.zalmeza.ritmo80.model.SongOnair
import net.zalmeza.ritmo80.model.Station
import net.zalmeza.ritmo80.model.map
import org.json.JSONArray
import org.json.JSONObject

/**
 * Station web API: HTTP GET of JSON, relative to baseURL unless a URL is absolute. Requests run
 * on their own thread; callbacks come on the main thread.
 */
class API {

    companion object {
        /**
         * The one setting for the server; runs and tests point it at a server on this machine.
         */
        var baseURL = Config.baseURL
    }

    /**
     * Posting through this handler puts onSuccess and onError on the main thread, whichever worker
     * thread finished the request.
     */
    private val mainHandler = Handler(Looper.getMainLooper())

    /**
     * The startup path comes from Config with the station id added as a query parameter; it
     * resolves against baseURL like any relative URL.
     */
    fun getRadio(callback: ApiCallback<Radio>) {
        get("${Config.apiStartup}?id=${Config.stationID}", callback) { Radio(JSONObject(it.text())) }
    }

    fun getStations(url: String, callback: ApiCallback<List<Station>>) {
        get(url, callback) { JSONArray(it.text()).map(::Station) }
    }

    fun getPodcasts(url: String, callback: ApiCallback<List<Podcast>>) {
        get(url, callback) { JSONArray(it.text()).map(::Podcast) }
    }

    fun getPodcastDetail(podcast: Podcast, callback: ApiCallback<List<Episode>>) {
        get(podcast.apiURL, callback) { JSONArray(it.text()).map(::Episode) }
    }

    fun getSongOnair(url: String, callback: ApiCallback<SongOnair>) {
        get(url, callback) { SongOnair(JSONObject(it.text())) }
    }

    /**
     * decodeStream gives null for bytes it can't decode, and the IOException sends such an answer
     * to onError instead of onSuccess.
     */
    fun getBitmap(url: String, callback: ApiCallback<Bitmap>) {
        get(url, callback) { BitmapFactory.decodeStream(it) ?: throw IOException("not an image") }
    }

    private fun InputStream.text() = reader().readText()

    /**
     * Anything thrown while connecting, checking the status or parsing, JSON errors included, is
     * caught by runCatching and reported to onError as the throwable's toString.
     */
    private fun <T> get(url: String, callback: ApiCallback<T>, parse: (InputStream) -> T) {
        thread {
            val result = runCatching {
                // An empty spec would resolve to baseURL itself, so it is refused before any
                // connection is made.
                if (url.isEmpty()) throw IOException("no URL")
                val connection = URL(URL(baseURL), url).openConnection() as HttpURLConnection
                try {
                    if (connection.responseCode != HttpURLConnection.HTTP_OK)
                        throw IOException("HTTP ${connection.responseCode} for $url")
                    // use closes the stream after parse returns, and also when parse throws.
                    connection.inputStream.use(parse)
                } finally {
                    connection.disconnect()
                }
            }
            mainHandler.post {
                result.fold({ callback.onSuccess(it) }, { callback.onError(it.toString()) })
            }
        }
    }
}
