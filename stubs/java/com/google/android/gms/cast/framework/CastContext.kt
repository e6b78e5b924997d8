package com.google.android.gms.cast.framework

import android.content.Context

import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener

/**
 * Stand-in for Google Cast's CastContext, which no registry here serves. It stands for one cast
 * device on this machine: startSession() and endSession() do what a user does who connects to the
 * device and leaves it.
 */
class CastContext private constructor(val context: Context) {

    internal var sessionListener: SessionAvailabilityListener? = null

    fun startSession() {
        sessionListener?.onCastSessionAvailable()
    }

    fun endSession() {
        sessionListener?.onCastSessionUnavailable()
    }

    companion object {
        private var instance: CastContext? = null

        /**
         * Needs no options provider in the manifest, unlike Google Cast's CastContext.
         */
        @JvmStatic
        fun getSharedInstance(context: Context): CastContext =
            instance?.takeIf { it.context === context.applicationContext }
                ?: CastContext(context.applicationContext).also { instance = it }
    }
}
