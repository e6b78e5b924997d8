/*
 * Robolectric tests that launch MainActivity and check what its radio player and the service built
 * by createService do, with a StationServer supplying the URLs. Kotlin initializes the fields in
 * declaration order, so the server exists before the service and the activity are made. Each test
 * that needs a loaded station calls stationLoaded first. The cast test drives CastContext's
 * session calls and checks that the service hands playback between its two players.
 */
package net.zalmeza.ritmo80

import android.view.KeyEvent
import android.widget.CheckBox
import android.widget.TextView

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.gms.cast.framework.CastContext

import net.zalmeza.ritmo80.RadioPlayer.RadioPlayerService
import net.zalmeza.ritmo80.model.SongOnair
import net.zalmeza.ritmo80.ui.activities.MainActivity
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class ScreenTest {
    private val server = StationServer()
    private val service = createService()
    private val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
    /**
     * Re-reads the activity's radioPlayer on every access and throws if it is null, so tests use
     * it only after the activity has set it.
     */
    private val radioPlayer get() = activity.radioPlayer!!

    @After
    fun tearDown() = server.close()

    private fun stationLoaded() = waitFor("the radio's station") { activity.radioPlayer?.station != null }

    @Test
    fun showsTheSongOnAirOrTheStationTitle() {
        val songOnair = activity.findViewById<TextView>(R.id.song_onair)!!
        waitFor("the song on air") { songOnair.text == "Take On Me - a-ha" }
        assertEquals(30, service.songAirRefresh)
        // Once the player is stopped, the view shows the station title "Ritmo 80" instead of the
        // song.
        radioPlayer.stop()
        assertEquals("Ritmo 80", songOnair.text)
    }

    @Test
    fun hdControlChangesTheStreamThatPreparePicks() {
        stationLoaded()
        assertEquals(server.url + "stream.wav", service.player.stream)
        activity.findViewById<CheckBox>(R.id.hd)!!.performClick()
        // Loading the same station again makes prepare pick the stream once more, now with the HD
        // box ticked.
        radioPlayer.load(radioPlayer.station!!)
        assertEquals(server.url + "stream-hd.wav", service.player.stream)
    }

    @Test
    fun keyEventsReachTheControlView() {
        stationLoaded()
        radioPlayer.play()
        assertTrue(service.player.playWhenReady)
        // The pause key goes to the activity, which must pass it on to the control view for
        // playWhenReady to drop.
        activity.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_MEDIA_PAUSE))
        assertFalse(service.player.playWhenReady)
    }

    @Test
    fun castSessionMovesPlaybackToTheCastPlayerAndBack() {
        val reports = mutableListOf<Boolean>()
        // The listener is added before the station loads, so reports records every player switch.
        service.addListener(object : RadioPlayerService.OnRadioPlayerServiceUpdateListener {
            override fun onSongOnAirUpdate(songOnair: SongOnair?) {}

            override fun onCastPlayerChange(isCastPlayer: Boolean) {
                reports.add(isCastPlayer)
            }
        })
        stationLoaded()
        radioPlayer.play()
        val controlView = activity.findViewById<PlayerControlView>(R.id.player_control_view)!!
        val cast = CastContext.getSharedInstance(activity)

        // The session listener is called synchronously, so the checks can follow at once.
        cast.startSession()
        assertEquals(listOf(true), reports)
        val castPlayer = service.castPlayer!!
        assertSame(castPlayer, service.currentPlayer)
        assertSame(castPlayer, controlView.player)
        assertEquals(server.url + "stream.wav", castPlayer.stream)
        assertTrue(castPlayer.playWhenReady)
        assertEquals(Player.STATE_IDLE, service.player.playbackState)

        cast.endSession()
        assertEquals(listOf(true, false), reports)
        assertSame(service.player, service.currentPlayer)
        assertSame(service.player, controlView.player)
        assertTrue(service.player.playWhenReady)
        assertEquals(Player.STATE_IDLE, castPlayer.playbackState)
    }
}
