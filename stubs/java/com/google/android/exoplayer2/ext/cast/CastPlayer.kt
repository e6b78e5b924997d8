package com.google.android.exoplayer2.ext.cast

import com.google.android.exoplayer2.ExoPlayer
import com.google.android.exoplayer2.ForwardingPlayer
import com.google.android.exoplayer2.MediaItem
import com.google.android.gms.cast.MediaQueueItem
import com.google.android.gms.cast.framework.CastContext

/**
 * Stand-in for ExoPlayer's cast extension CastPlayer, which no registry here serves. The cast
 * device is played by a player of its own on this machine: it plays the items loaded into it.
 */
class CastPlayer(private val castContext: CastContext) :
    ForwardingPlayer(ExoPlayer.Builder(castContext.context).build()) {

    fun setSessionAvailabilityListener(listener: SessionAvailabilityListener?) {
        castContext.sessionListener = listener
    }

    fun loadItem(item: MediaQueueItem, positionMs: Long) {
        setMediaItem(MediaItem.fromUri(item.contentId), positionMs)
        prepare()
    }
}
