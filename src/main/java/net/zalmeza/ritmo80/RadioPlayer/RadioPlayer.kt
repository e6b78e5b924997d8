/*
 * Wraps a RadioPlayerService for one screen: it attaches the service's player to a local control
 * view, sets up casting, and passes load, play, pause, stop and reset calls on to the service.
 * Song-on-air updates from the service are relayed to at most one registered listener, and key
 * events go to the control view.
 */
package net.zalmeza.ritmo80.RadioPlayer

import android.view.KeyEvent

import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.gms.cast.framework.CastContext

import net.zalmeza.ritmo80.model.SongOnair
import net.zalmeza.ritmo80.model.Station

class RadioPlayer(
    private val service: RadioPlayerService,
    private val localPlayerView: PlayerControlView,
    castContext: CastContext
) {

    var station: Station? = null

    private var mListener: OnRadioPlayerUpdateListener? = null

    /**
     * Runs once, on construction: the view shows the service's player, and the service listener
     * registered here stays for this object's lifetime.
     */
    init {
        localPlayerView.player = service.player
        localPlayerView.requestFocus()

        service.setupCastPlayer(localPlayerView, castContext)

        service.addListener(object : RadioPlayerService.OnRadioPlayerServiceUpdateListener {

            override fun onSongOnAirUpdate(songOnair: SongOnair?) {
                // Updates that arrive before addListener or after removeListener are dropped by
                // the safe call.
                mListener?.onSongOnAirUpdate(songOnair)
            }

            // This wrapper ignores switches to and from the cast player.
            override fun onCastPlayerChange(isCastPlayer: Boolean) {}
        })
    }

    // region Getters

    val player get() = service.player

    val isPlaying get() = service.isPlaying

    // endregion


    // region Public methods

    fun load(station: Station) {
        // The station is stored before prepare, so it already holds the new station while the
        // service prepares.
        this.station = station
        this.service.prepare(station)
    }

    fun pause() {
        this.service.pause()
    }

    fun play() {
        this.service.play()
    }

    fun stop() {
        this.service.stop()
    }

    fun reset() {
        this.service.reset()
    }

    // endregion

    // region Events

    interface OnRadioPlayerUpdateListener {
        fun onSongOnAirUpdate(songOnair: SongOnair?)
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    fun addListener(listener: OnRadioPlayerUpdateListener) {
        mListener = listener
    }

    fun removeListener() {
        mListener = null
    }

    // endregion

    // region Keys

    fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // Returns true when the control view handled the key.
        return localPlayerView.dispatchKeyEvent(event)
    }

    // endregion
}
