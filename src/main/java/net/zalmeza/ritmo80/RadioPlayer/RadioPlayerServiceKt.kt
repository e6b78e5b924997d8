@file:JvmName("RadioPlayerServiceKt")

package net.zalmeza.ritmo80.RadioPlayer

private const val TAG = "RadioPlayerService"

/**
 * Extra keys read by Android Auto from the browser root hints.
 */
private const val MEDIA_SEARCH_SUPPORTED = "android.media.browse.SEARCH_SUPPORTED"

private const val CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT"
private const val CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT"

private const val CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED"
/**
 * Value for CONTENT_STYLE hints that asks for list rows.
 */
private const val CONTENT_STYLE_LIST = 1

/**
 * Media ids for the browse tree; PODCASTS_DETAILS is a prefix that is joined to a podcast id.
 */
const val BROWSABLE_ROOT = "/"
const val STATIONS_ROOT = "__STATIONS__"
const val PODCASTS_ROOT = "__PODCASTS__"

const val PODCASTS_DETAILS = "__PODCASTS_DETAILS__"
