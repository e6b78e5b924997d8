/*
 * Runs a media browser service that plays radio stations and podcast episodes, either on a local
 * ExoPlayer or on a Cast player, and answers browse, search and transport requests from media
 * clients such as Android Auto. onCreate builds the player, the notification manager, the media
 * session and its connector, so it must run before prepare, play, stop or change touch those
 * lateinit fields. A request or a notification button goes to prepare, which picks a stream URL,
 * loads whichever player currentPlayer points at and restarts song-on-air polling. Song-on-air
 * results come back through callback, which updates currentTrack; the notification adapter, the
 * queue navigator and the session metadata all read currentTrack. The service-wide state is
 * station, currentTrack, currentPlayer and songOnairHandler, which is non-null only while polling
 * may continue.
 */
package net.zalmeza.ritmo80.RadioPlayer

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.content.SharedPreferences
import android.graphics.Bitmap
import android.net.Uri
import android.os.Binder
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.IBinder
import android.os.Looper
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.MediaDescriptionCompat
import android.support.v4.media.MediaMetadataCompat
import android.support.v4.media.session.MediaControllerCompat
import android.support.v4.media.session.MediaSessionCompat
import android.support.v4.media.session.PlaybackStateCompat
import android.util.Log

import androidx.annotation.RequiresApi
import androidx.core.app.NotificationCompat
import androidx.core.app.NotificationManagerCompat
import androidx.media.MediaBrowserServiceCompat

import com.google.android.exoplayer2.C
import com.google.android.exoplayer2.DefaultRenderersFactory
import com.google.android.exoplayer2.MediaItem
import com.google.android.exoplayer2.Player
import com.google.android.exoplayer2.SimpleExoPlayer
import com.google.android.exoplayer2.audio.AudioAttributes
import com.google.android.exoplayer2.ext.cast.CastPlayer
import com.google.android.exoplayer2.ext.cast.SessionAvailabilityListener
import com.google.android.exoplayer2.ext.mediasession.MediaSessionConnector
import com.google.android.exoplayer2.ext.mediasession.TimelineQueueNavigator
import com.google.android.exoplayer2.source.DefaultMediaSourceFactory
import com.google.android.exoplayer2.source.MediaSource
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector
import com.google.android.exoplayer2.ui.PlayerControlView
import com.google.android.exoplayer2.ui.PlayerNotificationManager
import com.google.android.exoplayer2.util.Util
import com.google.android.gms.cast.framework.CastContext

import net.zalmeza.ritmo80.R
import net.zalmeza.ritmo80.api.API
import net.zalmeza.ritmo80.api.ApiCallback
import net.zalmeza.ritmo80.model.CurrentTrack
import net.zalmeza.ritmo80.model.SongOnair
import net.zalmeza.ritmo80.model.Station
import net.zalmeza.ritmo80.model.StationType
import net.zalmeza.ritmo80.ui.activities.MainActivity

private const val TAG = "RadioPlayerService"

/**
 * Root extra telling browsing clients that the service accepts voice or text search; search
 * requests are handled in onPrepareFromSearch and onPlayFromSearch.
 */
private const val MEDIA_SEARCH_SUPPORTED = "android.media.browse.SEARCH_SUPPORTED"

/**
 * Root extra keys that set how browsable and playable children are drawn; onGetRoot gives both the
 * value CONTENT_STYLE_LIST.
 */
private const val CONTENT_STYLE_BROWSABLE_HINT = "android.media.browse.CONTENT_STYLE_BROWSABLE_HINT"
private const val CONTENT_STYLE_PLAYABLE_HINT = "android.media.browse.CONTENT_STYLE_PLAYABLE_HINT"

private const val CONTENT_STYLE_SUPPORTED = "android.media.browse.CONTENT_STYLE_SUPPORTED"
private const val CONTENT_STYLE_LIST = 1

/**
 * Parent media ids that onLoadChildren matches exactly; BROWSABLE_ROOT is also the root id that
 * onGetRoot returns.
 */
const val BROWSABLE_ROOT = "/"
const val STATIONS_ROOT = "__STATIONS__"
const val PODCASTS_ROOT = "__PODCASTS__"

/**
 * Marker matched as a case-insensitive substring, not as an exact id: onLoadChildren uses it to
 * spot podcast detail lists, and onPlayFromMediaId strips it to read an episode number.
 */
const val PODCASTS_DETAILS = "__PODCASTS_DETAILS__"

class RadioPlayerService : MediaBrowserServiceCompat() {

    /**
     * Single observer set through addListener. onSongOnAirUpdate receives null after stop or after
     * a failed lookup. onCastPlayerChange fires in change before the switch, carrying whether the
     * new player is the cast player.
     */
    interface OnRadioPlayerServiceUpdateListener {
        fun onSongOnAirUpdate(songOnair: SongOnair?)
        fun onCastPlayerChange(isCastPlayer: Boolean)
    }

    private lateinit var playerNotificationManager: PlayerNotificationManager
    /**
     * Either player or castPlayer; all transport calls go through it, and isCastPlayer compares it
     * to castPlayer by reference.
     */
    lateinit var currentPlayer: Player
    /**
     * Non-null only while song-on-air polling may keep running; setting it to null makes the
     * postDelayed in updateSongOnairTask a no-op, which ends the loop.
     */
    private var songOnairHandler: Handler? = null
    /**
     * The local player. It stays built even while the cast player is current, and change falls
     * back to it.
     */
    lateinit var player: SimpleExoPlayer
    /**
     * Built by prepare; change checks isInitialized so it never prepares the local player before a
     * station has been loaded.
     */
    lateinit var mediaSource: MediaSource
    /**
     * Last title pushed to the session metadata; callback compares it with currentTrack.title to
     * skip repeated updates, and stop resets it so the next lookup republishes.
     */
    var titolone = "waveharbor"
    /**
     * Parent id of the last podcast detail list sent by onLoadChildren; onPlayFromMediaId uses it
     * as the key into androidAuto.podcastDetails and skips episode lookup while it is empty.
     */
    var currentPodcastId = ""
    /**
     * Polling interval in seconds; any value of 0 or less turns polling off through
     * shouldRefreshArtwork, and 30 would repost the task every 30000 ms.
     */
    var songAirRefresh = 0
    private val api = API()
    val androidAuto = AndroidAutoDataSource()
    private lateinit var mediaSession: MediaSessionCompat
    lateinit var mediaController: MediaControllerCompat
    lateinit var mediaSessionConnector: MediaSessionConnector
    private lateinit var sharedPreferences: SharedPreferences
    /**
     * The one source of title, text, artwork and cast queue item for the notification, the queue
     * navigator and the cast player.
     */
    var currentTrack: CurrentTrack = CurrentTrack()
    private val audioAttributes: AudioAttributes = AudioAttributes.Builder()
        .setContentType(C.CONTENT_TYPE_MUSIC).setUsage(C.USAGE_MEDIA).build()
    /**
     * Preferences file read in prepare for the "hd" flag.
     */
    private var myPreferences = "myPrefs"

    /**
     * Null until setupCastPlayer runs; until then isCastPlayer is false.
     */
    var castPlayer: CastPlayer? = null

    /**
     * Used by both the placeholder notification and the player notification, so the player one
     * replaces the placeholder in the foreground.
     */
    private val NOTIFICATION_ID: Int = 1

    /**
     * Each key names a notification button, the broadcast action of its PendingIntent and an
     * "action" extra; onCustomAction switches on the same strings.
     */
    private val CUSTOM_STOP_ACTION = "stop-action"
    private val CUSTOM_PLAY_ACTION = "play-action"
    private val CUSTOM_PAUSE_ACTION = "pause-action"

    private lateinit var notificationManager: NotificationManagerCompat
    private lateinit var userAgent: String
    private var mListener: OnRadioPlayerServiceUpdateListener? = null
    /**
     * Station last chosen or prepared; play re-prepares it when the player is not READY, and stop
     * uses it to restore metadata.
     */
    var station: Station? = null
    private val binder = LocalBinder()

    /**
     * True only in BUFFERING or READY with playWhenReady set; getCustomActions uses it to show
     * Pause instead of Play.
     */
    val isPlaying: Boolean
        get() = currentPlayer.playbackState != Player.STATE_ENDED
                && currentPlayer.playbackState != Player.STATE_IDLE
                && currentPlayer.playWhenReady

    /**
     * Answers a browse request for one parent id. Exact roots go to the matching androidAuto
     * loader, and ids containing PODCASTS_DETAILS load episode lists. The result is sent from
     * inside each loader callback.
     */
    override fun onLoadChildren(
        parentMediaId: String,
        result: Result<MutableList<MediaBrowserCompat.MediaItem>>
    ) {
        // If a loader calls back before returning, this flag is already true and the result has
        // already been sent. Otherwise the result must be detached so it can still be sent later
        // from the callback.
        var sendResult = false

        when (parentMediaId) {
            BROWSABLE_ROOT -> {
                androidAuto.getRoot {
                    result.sendResult(it.toMutableList())
                    sendResult = true
                }
            }
            STATIONS_ROOT -> {
                androidAuto.getStations {
                    result.sendResult(it.toMutableList())
                    sendResult = true
                }
            }
            PODCASTS_ROOT -> {
                androidAuto.getPodcasts {
                    result.sendResult(it.toMutableList())
                    sendResult = true
                }
            }
        }

        if (parentMediaId.contains(PODCASTS_DETAILS, true)) {
            androidAuto.getPodcastsDetails(parentMediaId) {
                // Stored only once details arrive, so onPlayFromMediaId looks up episodes under
                // the list the client actually opened.
                currentPodcastId = parentMediaId
                result.sendResult(it.toMutableList())
                sendResult = true
            }
        }

        if (!sendResult) {
            result.detach()
        }
    }

    /**
     * Every client gets the same root id, with extras that announce search support and ask for
     * list rows for both browsable and playable items.
     */
    override fun onGetRoot(clientPackageName: String, clientUid: Int, rootHints: Bundle?): BrowserRoot? {
        val rootExtras = Bundle()
        rootExtras.putBoolean(
            MEDIA_SEARCH_SUPPORTED,
            true
        )
        rootExtras.putBoolean(
            CONTENT_STYLE_SUPPORTED, true
        )
        rootExtras.putInt(
            CONTENT_STYLE_BROWSABLE_HINT,
            CONTENT_STYLE_LIST
        )
        rootExtras.putInt(
            CONTENT_STYLE_PLAYABLE_HINT,
            CONTENT_STYLE_LIST
        )
        return BrowserRoot(BROWSABLE_ROOT, rootExtras)
    }

    /**
     * Order matters: the player exists before the notification manager and the connector use it,
     * and the session exists before its token goes to the notification and to setSessionToken.
     */
    override fun onCreate() {
        super.onCreate()
        val context = this

        sharedPreferences = this.getSharedPreferences(myPreferences, Context.MODE_PRIVATE)

        player = SimpleExoPlayer.Builder(context, DefaultRenderersFactory(context))
            .setTrackSelector(DefaultTrackSelector(context)).build()
        notificationManager = NotificationManagerCompat.from(context)

        userAgent = Util.getUserAgent(context, getString(R.string.app_name2))

        // Nothing sounds until play sets playWhenReady, even once prepare has loaded a stream.
        player.playWhenReady = false
        currentPlayer = player

        player.setAudioAttributes(
            audioAttributes,
            true
        ); // Automatically handles audio focus based on audio attributes.
        // Pauses playback when audio output becomes noisy, for example when headphones are
        // unplugged.
        player.setHandleAudioBecomingNoisy(true)

        // Provides notifications to be displayed while the app is running in the foreground.
        playerNotificationManager = PlayerNotificationManager.Builder(
            context,
            NOTIFICATION_ID,
            userAgent,
            object : PlayerNotificationManager.MediaDescriptionAdapter {
                // Falls back to userAgent when no title is known; otherwise title "A" and
                // description "B" give "A - B".
                override fun getCurrentContentTitle(player: Player): String {
                    return  if(currentTrack.title.isEmpty())
                        userAgent
                    else currentTrack.title + " - " + currentTrack.description

                }

                // Tapping the notification opens MainActivity; request code 0 with
                // FLAG_UPDATE_CURRENT reuses a single PendingIntent, and FLAG_IMMUTABLE is
                // required on recent Android versions.
                override fun createCurrentContentIntent(player: Player): PendingIntent? {
                    val intent = Intent(context, MainActivity::class.java)
                    return PendingIntent.getActivity(
                            context,
                            0,
                            intent,
                            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
                    )
                }

                override fun getCurrentContentText(player: Player): String? {
                    return currentTrack.subTitle
                }

                // Returns the cached bitmap directly and never uses the callback, so a null bitmap
                // means no large icon.
                override fun getCurrentLargeIcon(
                    player: Player,
                    callback: PlayerNotificationManager.BitmapCallback
                ): Bitmap? {
                    return currentTrack.bitmap
                }

                override fun getCurrentSubText(player: Player): String {
                    return ""
                }
            })
            .setNotificationListener(object : PlayerNotificationManager.NotificationListener {
                // Stops the service whenever the player notification goes away, whether the user
                // dismissed it or it was removed because the player was detached, as reset and
                // onDestroy do.
                override fun onNotificationCancelled(
                    notificationId: Int,
                    dismissedByUser: Boolean
                ) {
                    this@RadioPlayerService.stopSelf()
                }

                override fun onNotificationPosted(
                    notificationId: Int,
                    notification: Notification,
                    ongoing: Boolean
                ) {
                    // The player's notification, under the same NOTIFICATION_ID, becomes the
                    // foreground notification each time it is posted.
                    startForeground(notificationId, notification)
                }
            })
            .setCustomActionReceiver(object : PlayerNotificationManager.CustomActionReceiver {
                // All three broadcasts share the request code instanceId, but each has a different
                // Intent action, so the system keeps them as separate PendingIntents.
                // FLAG_CANCEL_CURRENT replaces any earlier one with the same action.
                override fun createCustomActions(
                    context: Context,
                    instanceId: Int
                ): Map<String, NotificationCompat.Action> {
                    val stopIntent =
                        Intent(CUSTOM_STOP_ACTION).setPackage(context.packageName)
                    stopIntent.putExtra("action", CUSTOM_STOP_ACTION)

                    val stopAction = NotificationCompat.Action(
                        R.drawable.exo_icon_stop,
                        "Stop",
                        PendingIntent.getBroadcast(
                            context,
                            instanceId,
                            stopIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    )

                    val playIntent =
                        Intent(CUSTOM_PLAY_ACTION).setPackage(context.packageName)
                    playIntent.putExtra("action", CUSTOM_PLAY_ACTION)

                    val playAction = NotificationCompat.Action(
                        R.drawable.exo_icon_play,
                        "Play",
                        PendingIntent.getBroadcast(
                            context,
                            instanceId,
                            playIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    )

                    val pauseIntent =
                        Intent(CUSTOM_PAUSE_ACTION).setPackage(context.packageName)
                    pauseIntent.putExtra("action", CUSTOM_PAUSE_ACTION)

                    val pauseAction = NotificationCompat.Action(
                        R.drawable.exo_icon_pause,
                        "Pause",
                        PendingIntent.getBroadcast(
                            context,
                            instanceId,
                            pauseIntent,
                            PendingIntent.FLAG_CANCEL_CURRENT or PendingIntent.FLAG_IMMUTABLE
                        )
                    )

                    return mutableMapOf(
                        CUSTOM_STOP_ACTION to stopAction,
                        CUSTOM_PLAY_ACTION to playAction,
                        CUSTOM_PAUSE_ACTION to pauseAction
                    )
                }

                // The list order is the button order: Stop first, then either Pause or Play
                // depending on isPlaying, so only two custom buttons show at a time.
                override fun getCustomActions(player: Player): MutableList<String> {
                    val actions = mutableListOf<String>(
                        CUSTOM_STOP_ACTION,
                    )

                    if (isPlaying) {
                        actions.add(CUSTOM_PAUSE_ACTION)
                    } else {
                        actions.add(CUSTOM_PLAY_ACTION)
                    }

                    return actions
                }

                // Routes button taps to the same stop, play and pause methods that the session
                // callback uses; unknown actions are ignored.
                override fun onCustomAction(player: Player, action: String, intent: Intent) {
                    when (action) {
                        CUSTOM_STOP_ACTION -> {
                            stop()
                        }
                        CUSTOM_PLAY_ACTION -> {
                            play()
                        }
                        CUSTOM_PAUSE_ACTION -> {
                            pause()
                        }
                    }
                }
            })
            .build()

        // Posts a minimal foreground notification at once, before the player notification exists;
        // onNotificationPosted later replaces it under the same id.
        startForeground()

        // Connect the notification manager to the player.
        playerNotificationManager.setPlayer(currentPlayer);
        // Built-in play/pause, skip and chronometer controls are turned off so that only the
        // custom actions appear.
        playerNotificationManager.setUsePlayPauseActions(false);
        playerNotificationManager.setUseNextAction(false)
        playerNotificationManager.setUsePreviousAction(false)
        playerNotificationManager.setUseChronometer(false)
        // The fast-forward and rewind buttons are removed too.
        playerNotificationManager.setUseFastForwardAction(false);
        playerNotificationManager.setUseRewindAction(false);

        // Lets the notification show its full content on the lock screen.
        playerNotificationManager.setVisibility(NotificationCompat.VISIBILITY_PUBLIC)

        mediaSession = MediaSessionCompat(context, userAgent)
        // Initial state advertises play, play and prepare by media id, and search, so clients
        // offer those controls before any station is loaded.
        mediaSession.setPlaybackState(
            PlaybackStateCompat.Builder()
                .setActions(
                    PlaybackStateCompat.ACTION_PLAY
                            or PlaybackStateCompat.ACTION_PLAY_FROM_MEDIA_ID
                            or PlaybackStateCompat.ACTION_PLAY_FROM_SEARCH
                            or PlaybackStateCompat.ACTION_PREPARE_FROM_MEDIA_ID
                            or PlaybackStateCompat.ACTION_PREPARE_FROM_SEARCH
                )
                .setState(PlaybackStateCompat.STATE_NONE, 0, 0f)
                .build()
        );

        playerNotificationManager.setMediaSessionToken(mediaSession.sessionToken);
        this.setSessionToken(mediaSession.sessionToken)

        // The controller callback below only logs state changes; it does not drive the
        // notification.
        mediaController = MediaControllerCompat(context, mediaSession)
        mediaController.registerCallback(MediaControllerCallback())

        mediaSessionConnector = MediaSessionConnector(mediaSession)

        // Queue Navigator
        mediaSessionConnector.setQueueNavigator(object : TimelineQueueNavigator(mediaSession) {
            override fun getMediaDescription(
                player: Player,
                windowIndex: Int
            ): MediaDescriptionCompat {
                return currentTrack.mediaDescription
            }

        })

        mediaSessionConnector.setPlayer(currentPlayer)

        // Handle transport controls and Android Auto requests.
        mediaSession.setCallback(object : MediaSessionCompat.Callback() {

            override fun onPrepare() {
                Log.d(TAG, "MediaSessionCompat.Callback::onPrepare")
                station = androidAuto.radio.station
                prepare(androidAuto.radio.station)
            }

            override fun onPrepareFromSearch(query: String?, extras: Bundle?) {
                Log.d(TAG, "MediaSessionCompat.Callback::onPrepareFromSearch, query=$query, extras=${extras.asString("=", ", ")}")
                // A null query becomes "" and null extras become Bundle.EMPTY; if search returns
                // null, nothing is prepared.
                androidAuto.search(query.orEmpty(), extras ?: Bundle.EMPTY)?.let {
                    station = it
                    prepare(it)
                }
            }

            override fun onPlayFromSearch(query: String?, extras: Bundle?) {
                Log.d(TAG, "MediaSessionCompat.Callback::onPlayFromSearch, query=$query, extras=${extras.asString("=", ", ")}")
                androidAuto.search(query.orEmpty(), extras ?: Bundle.EMPTY)?.let {
                    station = it
                    prepare(it)
                    play()
                }
            }

            // Tries a podcast episode first and falls back to a station whose id equals the
            // numeric media id.
            override fun onPlayFromMediaId(mediaId: String?, extras: Bundle?) {
                Log.d(TAG, "MediaSessionCompat.Callback::onPlayFromMediaId: mediaId=$mediaId")
                mediaId?.let { id ->
                    if (currentPodcastId.isNotEmpty() && id.contains(
                            PODCASTS_DETAILS,
                            true
                        )
                    ) {
                        // Strips the marker wherever it appears, ignoring case, and expects digits
                        // to remain; an id such as "__PODCASTS_DETAILS__42" gives episode 42.
                        val episodeId = id.replace(PODCASTS_DETAILS, "", true).toInt();
                        androidAuto.podcastDetails[currentPodcastId]?.filter {
                            it.id == episodeId
                        }?.firstOrNull()?.apply {
                            this.type = StationType.PODCAST
                            this@RadioPlayerService.station = this.station
                            prepare(this.station)
                            play()
                            // A non-local return from onPlayFromMediaId, so a matched episode
                            // skips the station lookup below.
                            return
                        }
                    }
                    if (androidAuto.stations.isNotEmpty()) {
                        // toIntOrNull turns a non-numeric id into null instead of throwing.
                        androidAuto.stations.firstOrNull { it.id == id.toIntOrNull() }?.let {
                            station = it
                            prepare(it)
                            play()
                        }
                    }
                }
            }

            override fun onStop() {
                Log.d(TAG, "MediaSessionCompat.Callback::onStop")
                stop()
            }

            override fun onPause() {
                Log.d(TAG, "MediaSessionCompat.Callback::onPause")
                pause()
            }

            override fun onPlay() {
                Log.d(TAG, "MediaSessionCompat.Callback::onPlay")
                play()
            }

        })
        mediaSession.setFlags(MediaSessionCompat.FLAG_HANDLES_MEDIA_BUTTONS or MediaSessionCompat.FLAG_HANDLES_TRANSPORT_CONTROLS)

        // Car extras that keep space for skip and queue buttons in the Android Auto layout even
        // when those actions are not offered.
        val extras = Bundle();
        extras.putBoolean(
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_PREVIOUS",
            true
        );
        extras.putBoolean(
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_SKIP_TO_NEXT",
            true
        );
        extras.putBoolean(
            "com.google.android.gms.car.media.ALWAYS_RESERVE_SPACE_FOR.ACTION_QUEUE",
            true
        );
        mediaSession.setExtras(extras)

        // The session only receives media buttons and shows up to clients once it is active.
        mediaSession.isActive = true

    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Asks the system to recreate the service after it is killed; the intent is ignored, so a
        // null restart intent does no harm.
        return START_STICKY
    }

    /**
     * Stops and detaches before releasing, so the notification manager no longer holds the player
     * when it is released, and removes the polling task so it cannot fire after destruction.
     */
    override fun onDestroy() {
        player.stop();
        mediaSession.release();
        playerNotificationManager.setPlayer(null);
        player.release();
        songOnairHandler?.removeCallbacks(updateSongOnairTask)
        songOnairHandler = null
        super.onDestroy()
    }

    /**
     * Media browser clients binding with SERVICE_INTERFACE get the browser binder; any other bind
     * gets LocalBinder, which hands back this service for direct calls.
     */
    override fun onBind(intent: Intent?): IBinder? {
        return if (SERVICE_INTERFACE == intent?.action) {
            super.onBind(intent);
        } else {
            binder
        }
    }

    /**
     * Creates the channel only on API 26 and later; on older versions the empty channel id is
     * ignored. Minimum priority keeps the placeholder unobtrusive.
     */
    private fun startForeground() {
        val channelId =
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                createNotificationChannel(userAgent, userAgent)
            } else {
                // If earlier version channel ID is not used
                ""
            }

        startForeground(
            NOTIFICATION_ID, NotificationCompat.Builder(this, channelId)
                .setOngoing(true)
                .setSmallIcon(R.mipmap.ic_launcher)
                .setPriority(NotificationCompat.PRIORITY_MIN)
                .setCategory(Notification.CATEGORY_SERVICE)
                .build()
        )
    }

    /**
     * Channel id and name are both userAgent; IMPORTANCE_NONE keeps it silent. Creating a channel
     * again with the same id does not add a duplicate.
     */
    @RequiresApi(Build.VERSION_CODES.O)
    private fun createNotificationChannel(channelId: String, channelName: String): String {
        val channel = NotificationChannel(
            channelId,
            channelName, NotificationManager.IMPORTANCE_NONE
        )
        channel.lightColor = android.graphics.Color.BLUE
        channel.lockscreenVisibility = Notification.VISIBILITY_PRIVATE
        val service = getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        service.createNotificationChannel(channel)
        return channelId
    }

    /**
     * Loads a station into the current player without starting it. The chosen URL, polling, the
     * song-on-air lookup and the metadata are all refreshed before the player is prepared.
     */
    fun prepare(station: Station) {
        Log.d(TAG, "prepare: station=$station")
        if (this.station == null)
            this.station = station

        var streamUrl: String?
        if (sharedPreferences.getBoolean("hd", false)) {
            streamUrl = station.streamHd
            if (streamUrl == null)
                streamUrl = station.stream

            if (streamUrl == null)
                return
        } else {
            streamUrl = station.stream
            if (streamUrl == null)
                return
        }

        this.station = station
        val uri = Uri.parse(streamUrl)

        // Any earlier polling loop is stopped first so two loops never run together.
        songOnairHandler?.removeCallbacks(updateSongOnairTask)
        songOnairHandler = null

        if (shouldRefreshArtwork(station)) {
            songOnairHandler = Handler(Looper.getMainLooper())
            songOnairHandler!!.post(updateSongOnairTask)
        }

        // A one-off lookup; when polling is also on, the task posted above makes its own first
        // request soon after.
        station.songOnair?.let { api.getSongOnair(it, callback) }

        val mediaItem = MediaItem.Builder().setUri(uri).build()
        mediaSource =
            DefaultMediaSourceFactory(this).createMediaSource(mediaItem)

        // Reattaches the notification, which reset may have detached with setPlayer(null).
        playerNotificationManager.setPlayer(currentPlayer)

        // invalidateMetadata runs now and again from the updateWith callback, so the notification
        // and session show whatever currentTrack holds at each point.
        currentTrack.updateWith(station, false, this) {
            invalidateMetadata()
        }
        invalidateMetadata()

        // The cast player loads the queue item from position 0; the local player resets both
        // position and state.
        if (isCastPlayer()) {
            castPlayer?.loadItem(currentTrack.mediaQueueItem, 0)
        } else {
            player.prepare(mediaSource, true, true)
        }
    }

    private fun shouldRefreshArtwork(station: Station): Boolean {
        // For example, a radio station with a songOnair source but songAirRefresh 0 gives false,
        // so no polling starts.
        return station.songOnair != null && station.stationType == StationType.RADIO && songAirRefresh > 0
    }

    /**
     * Stops and clears the current player, tells the listener there is no song, and restores
     * station metadata. Polling is cancelled only when a station is set.
     */
    fun stop() {
        currentPlayer.stop()
        currentPlayer.clearMediaItems()
        mListener?.onSongOnAirUpdate(null)

        station?.let {
            if (it.stream != null)
                // This targets the local player, not currentPlayer, so it holds even while
                // casting.
                player.playWhenReady = false
        }

        titolone = "Waveharbor"
        station?.let { station ->
            currentTrack.updateWith(station, false, this) {
                invalidateMetadata()
            }
            invalidateMetadata()
            songOnairHandler?.removeCallbacks(updateSongOnairTask)
            songOnairHandler = null
        }
    }

    /**
     * Keeps the loaded media; the READY fast path in play can then resume without preparing again.
     */
    fun pause() {
        currentPlayer.playWhenReady = false
        songOnairHandler?.removeCallbacks(updateSongOnairTask)
        songOnairHandler = null
    }

    fun play() {
        Log.d(
            TAG,
            "play: playbackState=${currentPlayer.playbackState}, station=$station"
        )
        // Fast path for resuming a loaded stream: it sets playWhenReady and restarts polling
        // without preparing again.
        if (currentPlayer.playbackState == Player.STATE_READY) {
            currentPlayer.playWhenReady = true
            station?.let { station ->
                songOnairHandler?.removeCallbacks(updateSongOnairTask)
                if (shouldRefreshArtwork(station)) {
                    songOnairHandler = Handler(Looper.getMainLooper())
                    songOnairHandler!!.post(updateSongOnairTask)
                }
            }
            return
        }
        station?.let {

            prepare(it)

            currentPlayer.playWhenReady = true
        } ?: run {
            androidAuto.getRoot {
                androidAuto.getStations {
                    androidAuto.stations.firstOrNull()?.let {
                        station = it;
                        prepare(it)

                        currentPlayer.playWhenReady = true
                    }
                }
            }
        }
    }

    /**
     * Like stop but leaves metadata alone, and detaches the notification, which can end the
     * service through onNotificationCancelled; prepare reattaches it.
     */
    fun reset() {
        currentPlayer.stop()
        currentPlayer.clearMediaItems()

        playerNotificationManager.setPlayer(null)

        songOnairHandler?.removeCallbacks(updateSongOnairTask)
        songOnairHandler = null
    }

    /**
     * Replaces any earlier listener; only one is kept.
     */
    fun addListener(listener: OnRadioPlayerServiceUpdateListener) {
        mListener = listener
    }

    /**
     * False while castPlayer is null, since currentPlayer is never null after onCreate.
     */
    fun isCastPlayer(): Boolean {
        return currentPlayer == castPlayer
    }

    /**
     * Latest lookup result; null after an error.
     */
    var currentSongOnair: SongOnair? = null

    private val callback = object : ApiCallback<SongOnair> {
        override fun onError(error: String) {
            currentSongOnair = null
            mListener?.onSongOnAirUpdate(null)
        }

        // The listener is told on every success, but metadata is republished only when the title
        // changes; a second identical title leaves both untouched.
        override fun onSuccess(model: SongOnair) {
            currentSongOnair = model
            mListener?.onSongOnAirUpdate(model)

            currentTrack.updateWith(model, this@RadioPlayerService) {
                if (titolone != currentTrack.title) {
                    titolone = currentTrack.title

                    playerNotificationManager.invalidate()

                    // Metadata is written straight to the session: the display title is subTitle
                    // and the display subtitle is "description - title".
                    mediaSession.setMetadata(
                        MediaMetadataCompat.Builder()
                            .putString(MediaMetadataCompat.METADATA_KEY_DISPLAY_TITLE, currentTrack.subTitle)
                            .putString(
                                MediaMetadataCompat.METADATA_KEY_DISPLAY_SUBTITLE,
                                currentTrack.description + " - " + currentTrack.title
                            )
                            .putString(MediaMetadataCompat.METADATA_KEY_TITLE, currentTrack.title)
                            .putString(MediaMetadataCompat.METADATA_KEY_ARTIST, currentTrack.description)
                            .putString(MediaMetadataCompat.METADATA_KEY_ALBUM, currentTrack.subTitle)
                            .putString(
                                MediaMetadataCompat.METADATA_KEY_ALBUM_ART_URI,
                                currentTrack.bitmapURL
                            )
                            .build()
                    )

                }
            }

        }
    }

    inner class LocalBinder : Binder() {
        internal fun getService(): RadioPlayerService = this@RadioPlayerService
    }

    /**
     * Only logs playback state; updateNotification changes nothing.
     */
    private inner class MediaControllerCallback : MediaControllerCompat.Callback() {
        override fun onPlaybackStateChanged(state: PlaybackStateCompat?) {
            if (state != null) {
                updateNotification(state)
            }
        }

        override fun onMetadataChanged(metadata: MediaMetadataCompat?) {
            val playbackState = mediaController.playbackState
            if (playbackState != null) {
                updateNotification(playbackState)
            }
        }

        private fun updateNotification(state: PlaybackStateCompat) {
            Log.i("Marlo", "updatedState == " + state.state);
        }
    }

    /**
     * Self-rescheduling poll: each run requests the song on air and reposts itself after
     * songAirRefresh seconds, for example 20 gives 20000 ms. The loop ends once the handler is
     * null, its callbacks are removed, or the station or its songOnair is null.
     */
    private val updateSongOnairTask: Runnable = object : Runnable {
        override fun run() {
            station?.let {
                it.songOnair?.let { songOnair ->
                    Log.d("Refresh_after", songAirRefresh.toString() + " - " + songOnair)
                    api.getSongOnair(songOnair, callback)
                    songOnairHandler?.postDelayed(
                        this,
                        songAirRefresh.toLong() * 1000
                    )
                }
            }
        }
    }

    /**
     * Calling this again replaces castPlayer. Cast session changes move playback with change and
     * point controlView at the matching player.
     */
    fun setupCastPlayer(controlView: PlayerControlView, castContext: CastContext) {
        castPlayer = CastPlayer(castContext)

        castPlayer?.setSessionAvailabilityListener(object : SessionAvailabilityListener {
            override fun onCastSessionAvailable() {
                castPlayer?.also {
                    change(it)
                    controlView.setPlayer(it)
                }
            }

            override fun onCastSessionUnavailable() {
                change(player)
                controlView.setPlayer(player)
            }
        })
    }

    /**
     * Switches between the local player and the cast player. The previous player is stopped and
     * reset. The new one is prepared, the local one only once a station was, and is always set
     * to play.
     */
    fun change(currentPlayer: Player) {
        if (this.currentPlayer == currentPlayer) {
            return
        }

        // The flag describes the new player, computed before currentPlayer is reassigned.
        mListener?.onCastPlayerChange(currentPlayer == castPlayer)

        // Get the current position from the current player.
        var currentPosition = C.TIME_UNSET
        // Keeps TIME_UNSET for an ended player; that value is what the cast loadItem receives.
        if (this.currentPlayer.playbackState != Player.STATE_ENDED) {
            currentPosition = this.currentPlayer.currentPosition
        }

        // Reset the player.
        this.currentPlayer.stop()
        // The old player is stopped and cleared before the swap so that it does not keep playing
        // alongside the new one.
        this.currentPlayer.clearMediaItems()
        this.currentPlayer = currentPlayer

        // The notification follows the new player.
        playerNotificationManager.setPlayer(currentPlayer)

        // Prepare the player.
        if (isCastPlayer()) {
            castPlayer?.loadItem(currentTrack.mediaQueueItem, currentPosition)
        } else if (::mediaSource.isInitialized) {
            // Resets position but keeps state; without a prepared mediaSource, the local player
            // only gets playWhenReady.
            player.prepare(mediaSource, true, false)
        }

        currentPlayer.playWhenReady = true
    }

    /**
     * Makes the notification adapter re-read currentTrack and has the connector rebuild the
     * session metadata.
     */
    private fun invalidateMetadata() {
        playerNotificationManager.invalidate()
        mediaSessionConnector.invalidateMediaSessionMetadata()
    }

    /**
     * Formats a bundle for logging: null gives "", and {a=1, b=2} with "=" and ", " gives "a=1,
     * b=2" in keySet order.
     */
    private fun Bundle?.asString(separator: String, lineSeparator: String): String {
        if (this == null) {
            return ""
        }
        return keySet().joinToString(lineSeparator) {
            "$it$separator${get(it)}"
        }
    }
}
