/*
 * Runs the whole app as a launcher and a head unit would, printing what it sees instead of
 * asserting. It uses the stub server or a -Dstation base URL, creates the service and starts
 * MainActivity. Once the activity's player has a station, it draws the window into a PNG. It then
 * sends each command through a Browser or the session's callback binder. After each command other
 * than browse, it prints the player state, the session's queue and metadata, and the notification
 * title.
 */
package net.zalmeza.ritmo80

import android.graphics.Bitmap
import android.graphics.Canvas
import android.os.Bundle
import android.os.Looper
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaSessionCompat
import android.widget.CheckBox
import android.widget.TextView

import com.google.android.gms.cast.framework.CastContext

import java.io.File
import java.time.Duration

import net.zalmeza.ritmo80.api.API
import net.zalmeza.ritmo80.ui.activities.MainActivity
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

/**
 * The start, not a test: runs the app in Robolectric against stubs/station (served here, or at
 * -Dstation=URL), opens MainActivity as the launcher does and saves a picture of it, then does
 * Android Auto's part with the commands in -Dcommands, separated by ';': browse ID, play ID,
 * search QUERY, play, pause, stop, prepare, cast on, cast off.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class HeadUnit {

    @Test
    fun run() {
        val station = System.getProperty("station")
        // With -Dstation no local server starts and baseURL is set to that URL; server stays null,
        // so the close at the end is skipped.
        val server = if (station == null) StationServer() else null.also { API.baseURL = station }
        // Created before the activity so that the activity's bindService is answered by this
        // service instance.
        val service = createService()

        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Waits until the activity has connected to the service and its RadioPlayer reports a
        // station.
        waitFor("the radio's station") { activity.radioPlayer?.station != null }
        settle()
        println("Main screen: ${activity.findViewById<TextView>(R.id.song_onair)!!.text}" +
            " | HD: ${activity.findViewById<CheckBox>(R.id.hd)!!.isChecked}")
        val view = activity.window.decorView
        // The picture takes the laid-out size of the decor view; NATIVE graphics mode is what lets
        // draw render real pixels in Robolectric.
        val picture = Bitmap.createBitmap(view.width, view.height, Bitmap.Config.ARGB_8888)
        view.draw(Canvas(picture))
        // -Dscreenshot overrides the output path.
        val file = File(System.getProperty("screenshot", "target/main-screen.png"))
        file.outputStream().use { picture.compress(Bitmap.CompressFormat.PNG, 100, it) }
        println("Picture of the main screen: ${file.absolutePath}")

        val browser = Browser(service)
        val commands = System.getProperty("commands")
            ?: "browse /;browse __STATIONS__;play 2;search dance;pause;play;cast on;cast off;stop"
        // Blank pieces, such as one after a trailing ';', are dropped.
        for (line in commands.split(';').map { it.trim() }.filter { it.isNotEmpty() }) {
            println("> $line")
            // Everything after the first space is the argument, so "search dance floor" searches
            // "dance floor"; a command without a space gets an empty argument.
            val argument = line.substringAfter(' ', "")
            // "play" with no argument resumes through onPlay and with one plays that media id.
            // "cast on" and "cast off" start and end a session on the shared cast context.
            when (line.substringBefore(' ')) {
                "browse" -> browser.load(argument).forEach {
                    println("  ${it.mediaId} | ${it.description.title}" + if (it.isBrowsable) " >" else "")
                }
                "play" -> if (argument.isEmpty()) service.command("onPlay")
                    else service.command("onPlayFromMediaId", argument, Bundle())
                "search" -> service.command("onPlayFromSearch", argument, Bundle())
                "pause" -> service.command("onPause")
                "stop" -> service.command("onStop")
                "prepare" -> service.command("onPrepare")
                "cast" -> CastContext.getSharedInstance(activity).let {
                    if (argument == "on") it.startSession() else it.endSession()
                }
                else -> println("  unknown command")
            }
            // Browsing changes no playback and has already printed its items, so it skips the
            // settle and the status lines.
            if (line.startsWith("browse")) continue
            settle()
            // The list below is indexed by playbackState, whose values 1 to 4 are ExoPlayer's
            // IDLE, BUFFERING, READY and ENDED; the printed kind of player comes from
            // isCastPlayer.
            val player = service.currentPlayer
            val metadata = service.published("mMetadata") as MediaMetadataCompat?
            println("  state: ${listOf("", "IDLE", "BUFFERING", "READY", "ENDED")[player.playbackState]}" +
                " | playing: ${service.isPlaying} | player: ${if (service.isCastPlayer()) "cast" else "local"}" +
                " | station: ${service.station?.title} | stream: ${player.stream}")
            // Only the first queue item is printed, and a missing or empty queue prints null.
            val item = (service.published("mQueue") as List<*>?)?.firstOrNull() as MediaSessionCompat.QueueItem?
            println("  session item: ${item?.description?.let { "${it.title} / ${it.subtitle} / ${it.description}" }}" +
                " | metadata title: ${metadata?.getString(MediaMetadataCompat.METADATA_KEY_TITLE)}" +
                " | notification: ${service.notification?.extras?.getString("android.title")}")
        }
        server?.close()
    }

    /** Gives the player, the song on air and the notification a second to follow. */
    private fun settle() = repeat(50) {
        // 50 rounds of 20 ms move both the looper's clock and real time on by about a second, so
        // delayed main-thread work and the server's threads both make progress.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20))
        Thread.sleep(20)
    }
}
