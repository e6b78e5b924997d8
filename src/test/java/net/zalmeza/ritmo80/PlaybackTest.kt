/*
 * Exercises playback as Android Auto and the notification drive it, against the stub server.
 * Properties are built in order: the server, then the service, then a connected Browser, so every
 * request goes to the stub. Most tests browse first, so that the service's androidAuto holds the
 * station list that stationAt reads. Commands go in through the framework session's callback
 * binder. State is read back from the player, the session's published fields and the notification
 * the shadow system holds.
 */
package net.zalmeza.ritmo80

import android.content.Context
import android.os.Bundle
import android.os.Looper
import android.provider.MediaStore
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat

import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.gms.cast.framework.CastContext

import java.time.Duration

import net.zalmeza.ritmo80.RadioPlayer.RadioPlayerService
import net.zalmeza.ritmo80.model.SongOnair
import net.zalmeza.ritmo80.model.StationType
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class PlaybackTest {
    private val server = StationServer()
    private val service = createService()
    private val browser = Browser(service)

    @After
    fun tearDown() = server.close()

    /**
     * A getter, so each read follows whatever media item the player holds at that moment.
     */
    private val stream get() = service.player.stream
    private val notification get() = service.notification

    private fun browseStations() {
        browser.load("/")
        browser.load("__STATIONS__")
    }

    /**
     * The listener records every state, so a READY that has already passed still counts. The
     * direct check covers a player that was ready before the listener was added.
     */
    private fun waitForPlaying() {
        val states = mutableListOf<Int>()
        service.player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                states.add(state)
            }
        })
        waitFor("playback") { Player.STATE_READY in states || service.player.playbackState == Player.STATE_READY }
        // Once READY has been seen, the service must also report that it is playing.
        assertTrue(service.isPlaying)
    }

    /**
     * Polls until the held notification's title equals title, e.g. "Ritmo 80 Ballads - Slow songs"
     * for a station shown with its description.
     */
    private fun waitForNotification(title: String) =
        waitFor("the notification of $title") { notification.extras.getString("android.title") == title }

    private fun stationAt(index: Int) = service.androidAuto.stations[index]

    @Test
    fun playStationByMediaId() {
        browseStations()
        service.command("onPlayFromMediaId", "2", Bundle())
        waitForPlaying()
        // A fresh test has the hd preference off, so station 2 plays the plain stream.wav.
        assertEquals(server.url + "stream.wav", stream)
        val queue = service.published("mQueue") as List<*>
        assertEquals("Ritmo 80 Ballads", (queue.single() as MediaSessionCompat.QueueItem).description.title)
        waitForNotification("Ritmo 80 Ballads - Slow songs")
        // The notification the system holds must be the same one the service last put in the
        // foreground.
        assertEquals(notification, shadowOf(service).lastForegroundNotification)
    }

    @Test
    fun hdPreferencePicksStreamHdUnlessMissing() {
        // prepare reads the preference on each call. Off gives stream.wav and on gives
        // stream-hd.wav. The station at index 1 still gets stream.wav with hd on, as it has no HD
        // stream to pick.
        browseStations()
        service.prepare(stationAt(0))
        assertEquals(server.url + "stream.wav", stream)
        // commit writes synchronously, so the very next prepare already sees hd as true.
        service.getSharedPreferences("myPrefs", Context.MODE_PRIVATE).edit().putBoolean("hd", true).commit()
        service.prepare(stationAt(0))
        assertEquals(server.url + "stream-hd.wav", stream)
        service.prepare(stationAt(1))
        assertEquals(server.url + "stream.wav", stream)
    }

    @Test
    fun playEpisodeAfterItsPodcastWasBrowsed() {
        browseStations()
        browser.load("__PODCASTS__")
        // The marker in lower case still finds podcast 11, whose single episode is "First
        // Pressings".
        assertEquals("First Pressings", browser.load("__podcasts_details__11").single().description.title)
        browser.load("__PODCASTS_DETAILS__10")
        // Episode 102 is played only after podcast 10's episode list was loaded, as the test's
        // name requires.
        service.command("onPlayFromMediaId", "__PODCASTS_DETAILS__102", Bundle())
        waitForPlaying()
        assertEquals("The Power Ballad", service.station!!.title)
        assertEquals(StationType.PODCAST, service.station!!.stationType)

        // The marker in another letter case, then an episode that the podcast doesn't have.
        service.command("onPlayFromMediaId", "__podcasts_details__101", Bundle())
        assertEquals("Synth Pop Origins", service.station!!.title)
        // An unknown episode id leaves the current station in place.
        service.command("onPlayFromMediaId", "__PODCASTS_DETAILS__999", Bundle())
        assertEquals("Synth Pop Origins", service.station!!.title)
    }

    @Test
    fun voiceSearch() {
        browseStations()
        service.command("onPlayFromSearch", "dance", Bundle())
        waitForPlaying()
        assertEquals("Dance Floor", service.station!!.title)

        // Builds a title-focused search bundle: EXTRA_MEDIA_FOCUS marks it as a search for an
        // audio entry, with the wanted title in EXTRA_MEDIA_TITLE.
        fun focused(title: String) = Bundle().apply {
            putString(MediaStore.EXTRA_MEDIA_FOCUS, MediaStore.Audio.Media.ENTRY_CONTENT_TYPE)
            putString(MediaStore.EXTRA_MEDIA_TITLE, title)
        }
        // The query is empty, so the station is found through the focused title "ballads".
        service.command("onPrepareFromSearch", "", focused("ballads"))
        assertEquals("Ritmo 80 Ballads", service.station!!.title)
        // A query that matches nothing keeps the current station.
        service.command("onPrepareFromSearch", "nothing like it", Bundle())
        assertEquals("Ritmo 80 Ballads", service.station!!.title)

        val search = service.androidAuto::search
        // A blank query gives the radio's own station "Ritmo 80". Matching ignores case, so
        // "FLOOR" finds "Dance Floor" even though the focused title matches nothing, and "tv"
        // finds no station at all.
        assertEquals("Ritmo 80", search("   ", Bundle())!!.title)
        assertEquals("Dance Floor", search("FLOOR", focused("nothing like it"))!!.title)
        assertNull(search("tv", Bundle()))
    }

    @Test
    fun transportControls() {
        browser.load("/")
        // With only the root loaded, onPrepare takes the radio's own station and leaves
        // playWhenReady off.
        service.command("onPrepare")
        assertEquals("Ritmo 80", service.station!!.title)
        assertFalse(service.player.playWhenReady)
        service.command("onPlay")
        waitForPlaying()
        service.command("onPause")
        assertFalse(service.isPlaying)
        service.command("onStop")
        // Stop leaves the player IDLE, not merely paused.
        assertEquals(Player.STATE_IDLE, service.player.playbackState)
    }

    @Test
    fun playWithNoStationTakesTheFirstStation() {
        // A cast session that starts and ends before any station is prepared.
        val cast = CastContext.getSharedInstance(service)
        // The control view is built on the service's context, so no activity takes part in this
        // cast session.
        service.setupCastPlayer(PlayerControlView(service), cast)
        cast.startSession()
        cast.endSession()
        // No station was browsed or prepared, yet onPlay still ends up on "Ritmo 80".
        service.command("onPlay")
        waitForPlaying()
        assertEquals("Ritmo 80", service.station!!.title)
    }

    @Test
    fun notificationActions() {
        browseStations()
        service.prepare(stationAt(1))
        service.play()
        waitForPlaying()
        waitForNotification("Ritmo 80 Ballads - Slow songs")
        // Asserts that the actions are Stop and the given title, then sends the second one and
        // runs the main looper so the service handles it.
        fun action(title: String) = notification.actions.map { it.title.toString() }.also {
            assertEquals(listOf("Stop", title), it)
            notification.actions[1].actionIntent.send()
            shadowOf(Looper.getMainLooper()).idle()
        }
        action("Pause")
        assertFalse(service.isPlaying)
        action("Play")
        assertTrue(service.player.playWhenReady)
        // The first action is Stop, which leaves the player IDLE.
        notification.actions[0].actionIntent.send()
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(Player.STATE_IDLE, service.player.playbackState)
    }

    @Test
    fun songOnAirIsPolledWhilePlaying() {
        val songs = mutableListOf<SongOnair?>()
        service.addListener(object : RadioPlayerService.OnRadioPlayerServiceUpdateListener {
            override fun onSongOnAirUpdate(songOnair: SongOnair?) {
                songs.add(songOnair)
            }

            override fun onCastPlayerChange(isCastPlayer: Boolean) {}
        })
        // Polls every 30 s, and the failing songonair.json makes every early answer null.
        service.songAirRefresh = 30
        server.failures["songonair.json"] = 404
        browseStations()
        service.prepare(stationAt(0))
        service.play()
        waitForPlaying()
        // Two prepares (play() prepares again) fetch once each, and the poll fetches at once.
        waitFor("the first answers") { songs.size == 3 }
        assertEquals(listOf(null, null, null), songs)

        server.failures.clear()
        // Moving the looper's clock on by one 30 s interval brings the next poll, which now
        // succeeds.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30))
        waitFor("the next poll") { songs.size == 4 }
        assertEquals("Take On Me", songs.last()!!.title)
        val metadata = { service.published("mMetadata") as MediaMetadataCompat }
        waitFor("the song's metadata") { metadata().getString(MediaMetadataCompat.METADATA_KEY_TITLE) == "Take On Me" }
        // The song's metadata keeps the station's title as its album.
        assertEquals("Ritmo 80", metadata().getString(MediaMetadataCompat.METADATA_KEY_ALBUM))
        waitForNotification("Take On Me - a-ha")
        // After the pause, three intervals of looper time plus real time for any request in flight
        // bring no fifth answer, so polling stops with playback.
        service.pause()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(90))
        Thread.sleep(500)
        shadowOf(Looper.getMainLooper()).idle()
        assertEquals(4, songs.size)
    }
}
