/*
 * Shows the main player screen and wires it to RadioPlayerService. onCreate restores the hd
 * checkbox from shared preferences, then starts and binds the service. Once bound, the connection
 * wraps the service in a RadioPlayer tied to the on-screen controls and the shared cast context,
 * and listens for song-on-air updates. It then asks the service's Android Auto side for its root.
 * Only a non-empty root passes the refresh interval to the service, loads the radio's station and
 * shows the current song.
 */
package net.zalmeza.ritmo80.ui.activities

import android.app.Activity
import android.content.ComponentName
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import android.view.KeyEvent
import android.widget.CheckBox
import android.widget.TextView

import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.gms.cast.framework.CastContext

import net.zalmeza.ritmo80.R
import net.zalmeza.ritmo80.RadioPlayer.RadioPlayer
import net.zalmeza.ritmo80.RadioPlayer.RadioPlayerService
import net.zalmeza.ritmo80.model.SongOnair

/**
 * The main screen: the radio's own station on the service's player, with its song on air and the
 * "hd" preference that the service reads.
 */
class MainActivity : Activity() {

    /**
     * Null until the service connects and again after it disconnects; key handling and the song
     * line read it with safe calls.
     */
    var radioPlayer: RadioPlayer? = null
    private lateinit var songOnairView: TextView

    private val connection = object : ServiceConnection {
        override fun onServiceConnected(name: ComponentName, binder: IBinder) {
            // The cast holds only when the binder is the service's own LocalBinder, as it is for a
            // bind in this process.
            val service = (binder as RadioPlayerService.LocalBinder).getService()
            val radioPlayer = RadioPlayer(
                service,
                findViewById<PlayerControlView>(R.id.player_control_view)!!,
                CastContext.getSharedInstance(this@MainActivity)
            )
            this@MainActivity.radioPlayer = radioPlayer
            radioPlayer.addListener(object : RadioPlayer.OnRadioPlayerUpdateListener {
                override fun onSongOnAirUpdate(songOnair: SongOnair?) {
                    showSongOnair(songOnair)
                }
            })
            // The root loads the startup data; an empty root means it failed.
            service.androidAuto.getRoot {
                if (it.isNotEmpty()) {
                    val radio = service.androidAuto.radio
                    service.songAirRefresh = radio.songAirRefresh
                    radioPlayer.load(radio.station)
                    showSongOnair(service.currentSongOnair)
                }
            }
        }

        override fun onServiceDisconnected(name: ComponentName) {
            radioPlayer = null
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)
        songOnairView = findViewById<TextView>(R.id.song_onair)!!

        // The service reads the same "hd" key from "myPrefs" when it prepares a stream, as
        // PlaybackTest checks; apply() saves asynchronously.
        val preferences = getSharedPreferences("myPrefs", MODE_PRIVATE)
        findViewById<CheckBox>(R.id.hd)!!.apply {
            isChecked = preferences.getBoolean("hd", false)
            setOnCheckedChangeListener { _, isChecked ->
                preferences.edit().putBoolean("hd", isChecked).apply()
            }
        }

        val intent = Intent(this, RadioPlayerService::class.java)
        // Starting the service before binding keeps it running on its own once onDestroy unbinds.
        startService(intent)
        bindService(intent, connection, BIND_AUTO_CREATE)
    }

    /**
     * The song's title and artist, or the station's title when no song is known.
     */
    private fun showSongOnair(songOnair: SongOnair?) {
        // With title "Take On Me" and artist "a-ha" this shows "Take On Me - a-ha". With null it
        // shows the station's title, or empty text while no station is loaded.
        songOnairView.text = songOnair?.let { "${it.title} - ${it.artist}" }
            ?: radioPlayer?.station?.title.orEmpty()
    }

    override fun dispatchKeyEvent(event: KeyEvent): Boolean {
        // The player sees the key first; the activity's default handling runs only when the player
        // doesn't report it handled, or there is no player yet.
        return radioPlayer?.dispatchKeyEvent(event) == true || super.dispatchKeyEvent(event)
    }

    override fun onDestroy() {
        radioPlayer?.removeListener()
        unbindService(connection)
        super.onDestroy()
    }
}
