package net.zalmeza.ritmo80.model

import android.support.v4.media.MediaBrowserCompat

import net.zalmeza.ritmo80.RadioPlayer.PODCASTS_DETAILS
import org.json.JSONObject

/**
 * A podcast; apiURL lists its episodes. Its media id is PODCASTS_DETAILS followed by its id.
 */
class Podcast(json: JSONObject) {
    /**
     * getInt and getString throw when the key is missing; that fails the whole list's request.
     */
    val id = json.getInt("id")
    val title: String = json.getString("title")
    /**
     * A missing key gives an empty string.
     */
    val description: String = json.optString("description")
    val image = json.optNull("image")
    val apiURL: String = json.getString("apiURL")

    /**
     * A podcast opens to its episodes, so it is browsable, not playable.
     */
    val mediaItem
        get() = MediaBrowserCompat.MediaItem(
            mediaDescription(PODCASTS_DETAILS + id, title, description, image),
            MediaBrowserCompat.MediaItem.FLAG_BROWSABLE
        )
}

/**
 * A podcast episode; its media id is PODCASTS_DETAILS followed by its id. It plays as a station of
 * its type.
 */
class Episode(json: JSONObject) {
    val id = json.getInt("id")
    val title: String = json.getString("title")
    val description: String = json.optString("description")
    val image = json.optNull("image")
    val stream = json.optNull("stream")
    /**
     * station reads type each time, so a change applies to the next station built.
     */
    var type = StationType.PODCAST

    /**
     * There is no HD stream and no song-on-air URL; stream may be null.
     */
    val station
        get() = Station(id, title, description, type, stream, null, null, image)

    val mediaItem
        get() = playableItem(PODCASTS_DETAILS + id, title, description, image)
}
