/*
 * Builds and caches the Android Auto browse tree of MediaBrowserCompat items: a root with a
 * Stations entry and, when the menu has a podcast item, a Podcasts entry, then the station list,
 * the podcast list and each podcast's episodes, each loaded through API callbacks. getRoot must
 * succeed before getStations or getPodcasts, because its success handler sets the request paths
 * they use. getPodcasts must fill podcasts before getPodcastsDetails can find a podcast by id. A
 * cached list is reused only when it is non-empty, so an error or an empty result leads to a new
 * request on the next call.
 */
package net.zalmeza.ritmo80.RadioPlayer

import android.os.Bundle
import android.provider.MediaStore
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.util.Log

import net.zalmeza.ritmo80.Config
import net.zalmeza.ritmo80.api.API
import net.zalmeza.ritmo80.api.ApiCallback
import net.zalmeza.ritmo80.model.Episode
import net.zalmeza.ritmo80.model.MenuType
import net.zalmeza.ritmo80.model.Podcast
import net.zalmeza.ritmo80.model.Radio
import net.zalmeza.ritmo80.model.Station
import net.zalmeza.ritmo80.model.StationType

private const val TAG = "AndroidAutoDataSource"

@Suppress("unused")
class AndroidAutoDataSource {

    /**
     * Set only in getRoot's success callback; reading it before then throws
     * UninitializedPropertyAccessException.
     */
    lateinit var radio: Radio

    private val api = API()

    /**
     * Caches for the browse levels; an empty list counts as not loaded, so each call asks the API
     * again until a non-empty result arrives.
     */
    private var rootList: List<MediaBrowserCompat.MediaItem> = listOf()
    private var stationsList: List<MediaBrowserCompat.MediaItem> = listOf()
    private var podcastsList: List<MediaBrowserCompat.MediaItem> = listOf()

    /**
     * Request paths for the station and podcast lists, filled in by getRoot's success handler.
     */
    private var stationsAPIURL = ""
    private var podcastsAPIURL = ""

    var stations: List<Station> = listOf()
    var podcasts: List<Podcast> = listOf()
    /**
     * Keyed by the full media id passed to getPodcastsDetails and holding browse items;
     * podcastDetails holds the matching Episode models under the same key.
     */
    var podcastDetailsMap: MutableMap<String, List<MediaBrowserCompat.MediaItem>> = mutableMapOf()
    var podcastDetails: MutableMap<String, List<Episode>> = mutableMapOf()

    // region Getters

    fun getRoot(callback: (List<MediaBrowserCompat.MediaItem>) -> Unit) {

        // A cached root is returned at once, with no network call.
        if (rootList.isNotEmpty()) {
            callback(rootList)
            return
        }

        api.getRadio(object : ApiCallback<Radio> {
            override fun onError(error: String) {
                // The callback gets the current rootList, which is empty here because the
                // non-empty case has already returned.
                callback(rootList)
            }

            override fun onSuccess(model: Radio) {
                radio = model

                val items = radio.menu.items
                val mediaList = mutableListOf<MediaBrowserCompat.MediaItem>()

                // Stations (radio and television)
                stationsAPIURL = Config.apiAutoradio
                // The Stations entry is added whatever the menu holds; FLAG_BROWSABLE makes the
                // car UI open it as a folder rather than play it.
                val stationsDescription = MediaDescriptionCompat.Builder()
                    .setMediaId(STATIONS_ROOT)
                    .setTitle("Stations").build()
                val stationsItem = MediaBrowserCompat.MediaItem(
                    stationsDescription,
                    MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
                )
                mediaList.add(stationsItem)

                // Podcasts
                val podcastMenuItems = items.filter { it.menuType == MenuType.PODCAST }
                // Only the first PODCAST menu item supplies the podcasts path; without one, no
                // Podcasts entry is added and podcastsAPIURL keeps its previous value.
                if (podcastMenuItems.isNotEmpty()) {
                    podcastsAPIURL = podcastMenuItems.first().apiURL

                    val podcastsDescription = MediaDescriptionCompat.Builder()
                        .setMediaId(PODCASTS_ROOT)
                        .setTitle("Podcasts").build()
                    val podcastsItem = MediaBrowserCompat.MediaItem(
                        podcastsDescription,
                        MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
                    )
                    mediaList.add(podcastsItem)
                }

                // Copied into a read-only list before caching, so the cache is separate from the
                // mutable builder list.
                rootList = mediaList.toList()
                callback(rootList)
            }
        })
    }

    fun getStations(callback: (List<MediaBrowserCompat.MediaItem>) -> Unit) {
        if (stationsList.isNotEmpty()) {
            callback(stationsList)
            return
        }

        api.getStations(stationsAPIURL, object : ApiCallback<List<Station>> {

            override fun onError(error: String) {
                callback(stationsList)
            }

            override fun onSuccess(model: List<Station>) {
                // TV stations are dropped, so stations, which search also uses, holds only non-TV
                // entries; for example 5 stations with 2 TV give 3 media items.
                stations = model.filter { it.stationType != StationType.TV }
                stationsList = stations.map {
                    it.mediaItem
                }
                callback(stationsList)
            }
        })
    }

    fun getPodcasts(callback: (List<MediaBrowserCompat.MediaItem>) -> Unit) {
        if (podcastsList.isNotEmpty()) {
            callback(podcastsList)
            return
        }

        api.getPodcasts(podcastsAPIURL, object : ApiCallback<List<Podcast>> {

            override fun onError(error: String) {
                callback(podcastsList)
            }

            override fun onSuccess(model: List<Podcast>) {
                // Must be set here, because getPodcastsDetails looks podcasts up by id in this
                // list.
                podcasts = model
                podcastsList = podcasts.map {
                    it.mediaItem
                }
                callback(podcastsList)
            }
        })
    }

    fun getPodcastsDetails(
        key: String,
        callback: (List<MediaBrowserCompat.MediaItem>) -> Unit
    ) {
        // A cached but empty episode list is treated as missing and requested again.
        val list = podcastDetailsMap[key]
        if (list != null && list.isNotEmpty()) {
            callback(list)
            return
        }

        // The podcast id is the key with PODCASTS_DETAILS removed, ignoring case, then parsed as
        // an integer; toInt throws NumberFormatException if anything non-numeric remains.
        val podcastId = key.replace(PODCASTS_DETAILS, "", true).toInt()
        // single() throws unless exactly one loaded podcast has that id, so getPodcasts must have
        // succeeded first.
        val podcast = podcasts.filter {
            it.id == podcastId
        }.single()

        api.getPodcastDetail(podcast, object : ApiCallback<List<Episode>> {

            override fun onError(error: String) {
                // Errors are not cached; the caller gets an empty list and the next call requests
                // again.
                callback(emptyList())
            }

            override fun onSuccess(model: List<Episode>) {
                // Both maps are filled under the same key so models and browse items stay in step;
                // the !! below holds because the entry was just stored.
                podcastDetails[key] = model
                podcastDetailsMap[key] = model.map {
                    it.mediaItem
                }
                callback(podcastDetailsMap[key]!!)
            }
        })
    }

    // endregion

    // region Manage queries

    fun search(query: String, extras: Bundle): Station? {
        var station: Station? = null

        // Only an audio-focused search, with EXTRA_MEDIA_FOCUS equal to
        // Audio.Media.ENTRY_CONTENT_TYPE, matches on the title extra; any other focus goes
        // straight to the fallback.
        when (extras.getString(MediaStore.EXTRA_MEDIA_FOCUS)) {
            MediaStore.Audio.Media.ENTRY_CONTENT_TYPE -> {
                val title = extras.getString(MediaStore.EXTRA_MEDIA_TITLE) ?: ""
                Log.d(TAG, "Focused media search: title='$title'")
                // Case-insensitive substring match on the station title; the first match in list
                // order wins.
                station = stations.find { (it.title.contains(title, true)) }
            }
        }
        if (station == null) {
            // Fall back to a search on the raw query, or the first station when it is blank
            if (query.isNotBlank()) {
                Log.d(TAG, "Unfocused search for '$query'")
                // A non-blank query that matches no title returns null rather than a default
                // station.
                return stations.find { (it.title.contains(query, true)) }
            }
            // Null when no stations have been loaded or every station was TV.
            return stations.firstOrNull()
        }
        return station
    }

    // endregion
}
