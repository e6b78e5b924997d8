/*
 * Models a station and holds the JSON and media-browser helpers that the model classes share. A
 * Station can be built from values or from a JSON object, and its URL fields may be null.
 * mediaItem turns it into a playable browser entry whose media id is the decimal id.
 */
package net.zalmeza.ritmo80.model

import android.net.Uri
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat

import org.json.JSONArray
import org.json.JSONObject

enum class StationType {
    RADIO,
    TV,
    PODCAST
}

/**
 * A station, or a podcast episode played as one. Its media id is its id.
 */
class Station(
    val id: Int,
    val title: String,
    val description: String,
    val stationType: StationType,
    val stream: String?,
    val streamHd: String?,
    val songOnair: String?,
    val image: String?
) {
    /**
     * getInt and getString throw on a missing key, and valueOf throws on an unknown stationType,
     * so one bad entry makes this constructor throw.
     */
    constructor(json: JSONObject) : this(
        json.getInt("id"),
        json.getString("title"),
        json.optString("description"),
        StationType.valueOf(json.getString("stationType")),
        json.optNull("stream"),
        json.optNull("streamHd"),
        json.optNull("songOnair"),
        json.optNull("image")
    )

    val mediaItem
        get() = playableItem(id.toString(), title, description, image)

    override fun toString() = "Station($id, $title, $stationType)"
}

/**
 * isNull holds both for a missing key and for an explicit JSON null, so both give null here rather
 * than a string.
 */
internal fun JSONObject.optNull(name: String): String? = if (isNull(name)) null else getString(name)

/**
 * Gives exactly length() entries in array order; an entry that isn't an object makes getJSONObject
 * throw.
 */
fun <T> JSONArray.map(parse: (JSONObject) -> T) = List(length()) { parse(getJSONObject(it)) }

internal fun mediaDescription(mediaId: String, title: String, subtitle: String, image: String?) =
    MediaDescriptionCompat.Builder()
        .setMediaId(mediaId)
        .setTitle(title)
        .setSubtitle(subtitle)
        .setIconUri(image?.let(Uri::parse))
        .build()

/**
 * Same description as a browsable item, but flagged playable so browsers offer it for playback.
 */
internal fun playableItem(mediaId: String, title: String, subtitle: String, image: String?) =
    MediaBrowserCompat.MediaItem(
        mediaDescription(mediaId, title, subtitle, image),
        MediaBrowserCompat.MediaItem.FLAG_PLAYABLE
    )
