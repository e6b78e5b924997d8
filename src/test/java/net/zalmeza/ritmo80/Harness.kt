package net.zalmeza.ritmo80

import android.app.NotificationManager
import android.content.ComponentName
import android.content.Intent
import android.media.session.MediaSession
import android.os.Bundle
import android.os.Looper
import android.os.Process
import android.support.v4.media.MediaBrowserCompat
import android.support.v4.media.session.MediaSessionCompat

import androidx.media.MediaBrowserServiceCompat

import com.google.android.exoplayer2.Player
import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer

import java.io.File
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.time.Duration

import net.zalmeza.ritmo80.RadioPlayer.RadioPlayerService
import net.zalmeza.ritmo80.api.API
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Serves stubs/station on loopback, with its own address in place of the one in the files, and
 * its WAV files as live streams; a test may replace a path's answer, or fail it with a status.
 */
class StationServer(private val dir: File = File("stubs/station")) : AutoCloseable {
    val answers = mutableMapOf<String, String>()
    val failures = mutableMapOf<String, Int>()
    /**
     * Port 0 lets the system pick a free port, on loopback only.
     */
    private val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
    /**
     * The trailing slash makes relative API paths resolve under this server.
     */
    val url = "http://127.0.0.1:${server.address.port}/"

    init {
        server.createContext("/") { exchange ->
            val path = exchange.requestURI.path.removePrefix("/")
            val file = File(dir, path)
            // A configured failure wins over both answers and files; an answer is served even when
            // no file exists.
            val status = failures[path] ?: if (path in answers || file.isFile) 200 else 404
            val body = when {
                // Error answers have no body.
                status != 200 -> ByteArray(0)
                path in answers -> answers.getValue(path).toByteArray()
                // WAV files answer on their own, streaming, and skip the ordinary response below.
                file.name.endsWith(".wav") -> return@createContext live(exchange, file.readBytes())
                file.name.endsWith(".json") || file.name.endsWith(".php") ->
                    file.readText().replace("http://127.0.0.1:8000/", url).toByteArray()
                else -> file.readBytes()
            }
            // For HttpServer, -1 means no body; 0 would mean a chunked body of any length.
            exchange.sendResponseHeaders(status, if (body.isEmpty()) -1 else body.size.toLong())
            exchange.responseBody.use { it.write(body) }
        }
        // A cached pool keeps a live stream, which may run for two minutes, from blocking other
        // requests.
        server.executor = Executors.newCachedThreadPool()
        server.start()
        // Every API in this process now talks to this server until something sets baseURL again.
        API.baseURL = url
    }

    /**
     * A WAV file sent as a station sends its stream: its samples over and over, without end, the
     * first three seconds at once and then in real time, for two minutes at the most.
     */
    private fun live(exchange: HttpExchange, wav: ByteArray) {
        // This assumes the 44-byte canonical header: offset 4 holds the RIFF size, 28 the byte
        // rate and 40 the data size.
        val header = ByteBuffer.wrap(wav.copyOf(44)).order(ByteOrder.LITTLE_ENDIAN)
        // With the largest sizes the stream looks endless. The RIFF size is the data size plus 36,
        // so the data size is Int.MAX_VALUE - 36.
        header.putInt(4, Int.MAX_VALUE).putInt(40, Int.MAX_VALUE - 36)
        val byteRate = header.getInt(28)
        val start = System.currentTimeMillis()
        var sent = 0L
        // 0 sends a chunked body with no length, as a live stream has.
        exchange.sendResponseHeaders(200, 0)
        // When the client hangs up, or close() interrupts the sleep, the loop ends without an
        // error from the handler.
        runCatching {
            exchange.responseBody.use { out ->
                out.write(header.array())
                var position = 44
                while (System.currentTimeMillis() - start < 120_000) {
                    // At most a tenth of a second of audio, cut at the file's end. For example,
                    // 16-bit stereo at 44100 Hz has a byte rate of 176400, giving 17640-byte
                    // pieces.
                    val length = minOf(byteRate / 10, wav.size - position)
                    out.write(wav, position, length)
                    out.flush()
                    // Past the end the loop starts again right after the header, so the samples
                    // repeat.
                    position = if (position + length == wav.size) 44 else position + length
                    sent += length
                    // Sleeps until the audio sent is only three seconds ahead of the clock. For
                    // example, with 5000 ms sent and 1000 ms elapsed, it sleeps 1000 ms. The first
                    // three seconds give 0 and go at once.
                    Thread.sleep(maxOf(0, sent * 1000 / byteRate - 3000 - (System.currentTimeMillis() - start)))
                }
            }
        }
    }

    /**
     * Reads the file as stored, with the 8000 address not yet rewritten.
     */
    fun text(path: String) = File(dir, path).readText()

    override fun close() {
        // stop(0) closes at once, and shutdownNow interrupts live streams in their sleep.
        server.stop(0)
        (server.executor as ExecutorService).shutdownNow()
    }
}

/** Runs the main looper, and the clock, until [done] holds, as the app's main thread would. */
fun waitFor(what: String = "the condition", done: () -> Boolean) {
    // Waits at most ten seconds of real time.
    val end = System.currentTimeMillis() + 10_000
    while (!done()) {
        check(System.currentTimeMillis() < end) { "timed out waiting for $what" }
        // idleFor moves Robolectric's clock and runs the main-thread tasks that are due; the sleep
        // gives HTTP and player threads real time.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10))
        Thread.sleep(10)
    }
}

/** Creates RadioPlayerService as Android does, and lets media browsers and the app bind it. */
fun createService(): RadioPlayerService {
    // create() runs onCreate, as Android would.
    val service = Robolectric.buildService(RadioPlayerService::class.java).create().get()
    val component = ComponentName(service, RadioPlayerService::class.java)
    val browserIntent = Intent(MediaBrowserServiceCompat.SERVICE_INTERFACE).setComponent(component)
    val appIntent = Intent().setComponent(component)
    shadowOf(RuntimeEnvironment.getApplication()).apply {
        // Robolectric binds nothing on its own. The browser binds with the SERVICE_INTERFACE
        // action and the app with a plain intent, so each gets what onBind answers for it.
        setComponentNameAndServiceForBindServiceForIntent(browserIntent, component, service.onBind(browserIntent))
        setComponentNameAndServiceForBindServiceForIntent(appIntent, component, service.onBind(appIntent))
    }
    return service
}

/**
 * A media browser, as Android Auto is one: connects to RadioPlayerService and loads children.
 */
class Browser(service: RadioPlayerService) {
    private var connected = false
    private val browser = MediaBrowserCompat(
        service, ComponentName(service, RadioPlayerService::class.java),
        object : MediaBrowserCompat.ConnectionCallback() {
            override fun onConnected() {
                connected = true
            }
        }, null
    )

    init {
        browser.connect()
        // The connection completes on the main looper, which waitFor drives.
        waitFor("the browser to connect") { connected }
    }

    val extras: Bundle? get() = browser.extras
    val root: String get() = browser.root

    fun load(parentId: String): List<MediaBrowserCompat.MediaItem> {
        var children: List<MediaBrowserCompat.MediaItem>? = null
        browser.subscribe(parentId, object : MediaBrowserCompat.SubscriptionCallback() {
            override fun onChildrenLoaded(id: String, items: List<MediaBrowserCompat.MediaItem>) {
                children = items
            }
        })
        waitFor("children of $parentId") { children != null }
        // Unsubscribing lets a later load of the same id subscribe again and fetch again; the
        // failed-load test needs that.
        browser.unsubscribe(parentId)
        return children!!
    }
}

/**
 * Hands a transport command to the service's media session as the system process does, through
 * the framework session's callback binder: [command] is its method, such as "onPlay" or
 * "onPlayFromMediaId", and [args] follow the caller's package, pid and uid.
 */
fun RadioPlayerService.command(command: String, vararg args: Any?) {
    val session = mediaSessionCompat.mediaSession as MediaSession
    // mCbStub is the framework session's binder for incoming commands; reflection reaches it
    // because it is private.
    val stubField = MediaSession::class.java.getDeclaredField("mCbStub")
    stubField.isAccessible = true
    val stub = stubField.get(session)
    // The three leading parameters are package, pid and uid. For example, onPlayFromMediaId with
    // an id and a Bundle has 5.
    val method = stub.javaClass.declaredMethods.first { it.name == command && it.parameterCount == args.size + 3 }
    method.isAccessible = true
    method.invoke(stub, packageName, Process.myPid(), Process.myUid(), *args)
    // Runs the posted session callback, so assertions right after a command see its effect.
    shadowOf(Looper.getMainLooper()).idle()
}

/**
 * Reads the service's private field named mediaSession; renaming that field breaks these helpers.
 */
private val RadioPlayerService.mediaSessionCompat
    get() = RadioPlayerService::class.java.getDeclaredField("mediaSession")
        .also { it.isAccessible = true }.get(this) as MediaSessionCompat

/**
 * What the service's media session publishes, read on the session's side: Robolectric has no
 * system process to hand it to controllers. [name] is the compat session's field, such as
 * "mMetadata" or "mQueue".
 */
fun RadioPlayerService.published(name: String): Any? {
    val impl = MediaSessionCompat::class.java.getDeclaredField("mImpl").also { it.isAccessible = true }
        .get(mediaSessionCompat)
    var type: Class<*> = impl.javaClass
    // The field may be declared on a superclass of the impl; the name must exist somewhere up the
    // chain.
    while (type.declaredFields.none { it.name == name }) type = type.superclass
    return type.getDeclaredField(name).also { it.isAccessible = true }.get(impl)
}

/** The URL of the stream that a player was given. */
val Player.stream get() = currentMediaItem?.localConfiguration?.uri?.toString()

/** The service's notification as the system holds it. */
val RadioPlayerService.notification
    get() = shadowOf(getSystemService(NotificationManager::class.java)).getNotification(1)
