package net.zalmeza.ritmo80.model

import android.content.Context
import android.graphics.Bitmap
import android.net.Uri
import android.support.v4.media.MediaDescriptionCompat

import com.google.android.gms.cast.MediaQueueItem

import net.zalmeza.ritmo80.api.API
import net.zalmeza.ritmo80.api.ApiCallback

/**
 * What is on air: the station's title and description, or the song's title and artist, with the
 * station's title as subTitle, and the art at bitmapURL.
 */
class CurrentTrack {

    var title = ""
    var description = ""
    var subTitle = ""
    var bitmapURL: String? = null
    var bitmap: Bitmap? = null
    private var station: Station? = null
    private val api = API()

    /**
     * The media subtitle carries description, which is the artist for a song, and the media
     * description carries subTitle, the station's title.
     */
    val mediaDescription: MediaDescriptionCompat
        get() = MediaDescriptionCompat.Builder()
            .setMediaId(station?.id?.toString())
            .setTitle(title)
            .setSubtitle(description)
            .setDescription(subTitle)
            .setIconBitmap(bitmap)
            .setIconUri(bitmapURL?.let(Uri::parse))
            .build()

    /**
     * Before any station the item gets an empty stream URL.
     */
    val mediaQueueItem
        get() = MediaQueueItem(station?.stream.orEmpty())

    /**
     * With keepSongOnair the song's title, description and art stay; the station is taken all the
     * same.
     */
    fun updateWith(station: Station, keepSongOnair: Boolean, context: Context, callback: () -> Unit) {
        // The station and subTitle change even when keepSongOnair holds.
        this.station = station
        subTitle = station.title
        if (!keepSongOnair) {
            title = station.title
            description = station.description
            bitmapURL = station.image
        }
        loadBitmap(callback)
    }

    fun updateWith(songOnair: SongOnair, context: Context, callback: () -> Unit) {
        title = songOnair.title
        description = songOnair.artist
        // A song without art shows the station's art; with neither, loadBitmap clears the bitmap.
        bitmapURL = songOnair.image ?: station?.image
        loadBitmap(callback)
    }

    /**
     * Calls back once the art at bitmapURL is loaded, or has failed, unless a later update has
     * replaced the URL by then.
     */
    private fun loadBitmap(callback: () -> Unit) {
        // With no URL the bitmap is cleared and the callback runs at once, on the caller's thread.
        val url = bitmapURL ?: return run { bitmap = null; callback() }
        api.getBitmap(url, object : ApiCallback<Bitmap> {
            override fun onError(error: String) = loaded(null)

            override fun onSuccess(model: Bitmap) = loaded(model)

            private fun loaded(image: Bitmap?) {
                // An answer for a URL that a later update replaced is dropped without a callback,
                // so older art never overwrites newer.
                if (url == bitmapURL) {
                    bitmap = image
                    callback()
                }
            }
        })
    }
}
