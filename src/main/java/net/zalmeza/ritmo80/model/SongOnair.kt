package net.zalmeza.ritmo80.model

import org.json.JSONObject

/**
 * The song a station plays now.
 */
class SongOnair(json: JSONObject) {
    val title: String = json.getString("title")
    /**
     * A missing artist gives an empty string; title is required.
     */
    val artist: String = json.optString("artist")
    val image = json.optNull("image")
}
