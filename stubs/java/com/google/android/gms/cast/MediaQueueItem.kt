package com.google.android.gms.cast

/**
 * Stand-in for Google Cast's MediaQueueItem, which no registry here serves: the item a cast device
 * is asked to play, by the URL of its content.
 */
class MediaQueueItem(val contentId: String)
