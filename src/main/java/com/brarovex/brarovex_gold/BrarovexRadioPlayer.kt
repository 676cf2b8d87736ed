/*
 * Plays a network audio stream for a Flutter caller. Method calls on the brarovex/radio_audio channel
 * run on the main thread, where ensure builds one ExoPlayer lazily and play, stop, pause, resume,
 * setVolume and dispose then drive it. Player listeners turn playback changes into small maps
 * holding a state and a message, and send pushes them to whichever EventChannel listener is
 * attached. HTTP goes through OkHttp with an interceptor that logs timing and 407 responses. Every
 * timing log counts from chronoDepart, which each play resets, and dispose or release frees the
 * player so that a later play rebuilds it.
 */
package com.brarovex.brarovex_gold

import android.content.Context
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.util.Log
import androidx.media3.common.AudioAttributes
import androidx.media3.common.C
import androidx.media3.common.MediaItem
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.Tracks
import androidx.media3.exoplayer.DefaultLoadControl
import androidx.media3.exoplayer.DefaultRenderersFactory
import androidx.media3.exoplayer.ExoPlayer
import androidx.media3.exoplayer.source.DefaultMediaSourceFactory
import io.flutter.plugin.common.BinaryMessenger
import io.flutter.plugin.common.EventChannel
import io.flutter.plugin.common.EventChannel.EventSink
import io.flutter.plugin.common.MethodCall
import io.flutter.plugin.common.MethodChannel
import io.flutter.plugin.common.MethodChannel.MethodCallHandler
import io.flutter.plugin.common.MethodChannel.Result
import java.util.concurrent.TimeUnit
import okhttp3.Interceptor
import okhttp3.OkHttpClient
import okhttp3.Response

// Lecteur radio (flux) pilote depuis Flutter par MethodChannel et EventChannel.
class BrarovexRadioPlayer(
    private val context: Context,
    messenger: BinaryMessenger,
) : MethodCallHandler {

    private val method = MethodChannel(messenger, CH_METHOD)
    private val event = EventChannel(messenger, CH_EVENT)
    /**
     * The player is created, used and released only inside posts to this main-thread handler, and
     * events are emitted the same way.
     */
    private val main = Handler(Looper.getMainLooper())
    private var exo: ExoPlayer? = null
    /**
     * Set while Flutter listens on the event channel and cleared on cancel; while it is null, send
     * drops its events.
     */
    private var events: EventSink? = null

    companion object { private const val TAG = "BrarovexRadioPlayer"
        private const val CH_METHOD = "brarovex/radio_audio"
        private const val CH_EVENT = "brarovex/radio_audio/events"
        @Volatile private var chronoDepart = 0L

        /** Intercepteur reseau de la radio (voir [NetworkInterceptor]) : chronometre la reponse et journalise un 407. */
        @JvmStatic
        fun interceptResponse(chain: Interceptor.Chain): Response {
            val debutRequete = SystemClock.elapsedRealtime()
            // Timing wraps the actual network exchange; as a network interceptor it sees each
            // redirect hop separately, so one play can log several responses.
            val response = chain.proceed(chain.request())
            Log.i(
                TAG,
                "radioChrono reponse HTTP ${response.code} +${SystemClock.elapsedRealtime() - chronoDepart} ms " +
                    "(requete ${SystemClock.elapsedRealtime() - debutRequete} ms) type=${response.header("Content-Type")} " +
                    "longueur=${response.header("Content-Length")} transfert=${response.header("Transfer-Encoding")}",
            )
            // Sur un 407 : UA envoye, URL masquee et 30 lignes d'en-tetes au plus.
            if (response.code == 407) {
                // joinToString with limit 30 keeps the first 30 header lines and appends "..."
                // when there are more.
                val entetes = response.headers.toString().lineSequence().joinToString("\n", limit = 30)
                Log.w(
                    TAG,
                    "radio 407 (UA envoyé=${chain.request().header("User-Agent")}) sur " +
                        "${MasqueUrl.maskUrl(chain.request().url.toString())} — headers=$entetes",
                )
            }
            // The response is returned untouched; the interceptor only observes it.
            return response
        }
    }

    init {
        method.setMethodCallHandler(this)
        event.setStreamHandler(object : EventChannel.StreamHandler {
            override fun onListen(arguments: Any?, sink: EventSink?) { events = sink }
            override fun onCancel(arguments: Any?) { events = null }
        })
    }

    // Cree le lecteur a la premiere demande puis le reutilise.
    private fun ensure(userAgent: String): ExoPlayer {
        // Later calls return the existing player unchanged, so the user agent and network setup
        // only take effect when the player is built, at the first play or the first play after
        // dispose.
        exo?.let { return it }

        // Rendus FFmpeg prioritaires, avec repli sur un autre decodeur en cas d'echec.
        val rf = BrarovexRenderersFactory(context).apply {
            setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_PREFER)
            setEnableDecoderFallback(true)
        }

        val okHttpClient = OkHttpClient.Builder()
            .connectTimeout(15, TimeUnit.SECONDS)
            .readTimeout(15, TimeUnit.SECONDS)
            .followRedirects(true)
            .followSslRedirects(true)
            .addNetworkInterceptor(NetworkInterceptor())
            // DNS force si un reglage est enregistre
            .also { b -> runCatching { DnsForceKotlin.lire(context)?.let { DnsForceKotlin.appliquer(b, it) } } }
            .build()

        // Source HTTP via OkHttp ; recherche d'horodatage TS sur 40 paquets de 188 octets.
        val dataSourceFactory = androidx.media3.datasource.okhttp.OkHttpDataSource.Factory(okHttpClient)
            .apply { if (userAgent.isNotEmpty()) setUserAgent(userAgent) }

        // 188 × 40 = 7,520 bytes are scanned when the TS extractor searches for timestamps.
        val extractorsFactory = androidx.media3.extractor.DefaultExtractorsFactory()
            .setTsExtractorTimestampSearchBytes(androidx.media3.extractor.ts.TsExtractor.TS_PACKET_SIZE * 40)

        val mediaSourceFactory = DefaultMediaSourceFactory(context, extractorsFactory)
            .setDataSourceFactory(dataSourceFactory)

        // Tampon : 5 s min, 30 s max, 0,8 s avant lecture, 2 s apres reprise.
        val loadControl = DefaultLoadControl.Builder()
            .setBufferDurationsMs(
                5_000, 30_000, 800, 2_000,
            )
            .setPrioritizeTimeOverSizeThresholds(true)
            .setBackBuffer(0, false)
            .build()
        Log.i(TAG, "radioDemarreCommeLeLive : LoadControl 5000/30000/800/2000")

        // With handleAudioFocus true the player follows audio focus changes, and the
        // becoming-noisy option pauses playback when output turns noisy, for example when
        // headphones are unplugged.
        val player = ExoPlayer.Builder(context)
            .setRenderersFactory(rf)
            .setMediaSourceFactory(mediaSourceFactory)
            .setLoadControl(loadControl)
            .setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(C.USAGE_MEDIA)
                    .setContentType(C.AUDIO_CONTENT_TYPE_MUSIC)
                    .build(),
                /* handleAudioFocus = */ true,
            )
            .setHandleAudioBecomingNoisy(true)
            .build()

        // Journalise les octets charges et le debit estime depuis le dernier play.
        player.addAnalyticsListener(object : androidx.media3.exoplayer.analytics.AnalyticsListener {
            override fun onBandwidthEstimate(
                eventTime: androidx.media3.exoplayer.analytics.AnalyticsListener.EventTime,
                totalLoadTimeMs: Int, totalBytesLoaded: Long, bitrateEstimate: Long,
            ) {
                // Milliseconds since the most recent play call, as in the other timing logs.
                val depuis = android.os.SystemClock.elapsedRealtime() - chronoDepart
                Log.i(TAG, "radioChrono octets=$totalBytesLoaded +${depuis} ms (debit estime ${bitrateEstimate / 1000} kbit/s)")
            }
        })

        player.addListener(object : Player.Listener {
            override fun onPlaybackStateChanged(state: Int) {
                val depuis = android.os.SystemClock.elapsedRealtime() - chronoDepart
                Log.i(TAG, "radioChrono state=$state +${depuis} ms")
                when (state) {
                    Player.STATE_BUFFERING -> send("buffering")
                    // READY maps to playing or paused according to playWhenReady, and
                    // onIsPlayingChanged reports the same states too, so Flutter can receive a
                    // state twice in a row.
                    Player.STATE_READY -> send(if (player.playWhenReady) "playing" else "paused")
                    // ENDED and IDLE both report idle, so Flutter cannot tell the end of a stream
                    // from a stop.
                    Player.STATE_ENDED -> send("idle")
                    Player.STATE_IDLE -> send("idle")
                }
            }
            override fun onPlayerError(error: PlaybackException) {
                Log.w(TAG, "radio playback error: ${error.errorCodeName} ${MasqueUrl.maskUrl(error.message)}")
                // Flutter receives the raw message, and only the log line goes through maskUrl; a
                // null message reaches Flutter as an empty string.
                send("error", error.message)
            }
            override fun onIsPlayingChanged(isPlaying: Boolean) {
                val depuis = android.os.SystemClock.elapsedRealtime() - chronoDepart
                Log.i(TAG, "radioChrono isPlaying=$isPlaying +${depuis} ms")
                send(if (isPlaying) "playing" else "paused")
            }
            override fun onTracksChanged(tracks: Tracks) {
                val depuis = android.os.SystemClock.elapsedRealtime() - chronoDepart
                Log.i(TAG, "radioChrono tracks=${tracks.groups.size} +${depuis} ms")
            }
        })
        // Cached only after both listeners are attached, so every player that ensure returns
        // already reports its events.
        exo = player
        return player
    }

    private fun send(state: String, msg: String? = null) {
        // Posting keeps EventSink calls on the main thread whichever thread fired the listener,
        // and runCatching drops any sink failure; send("idle") emits state idle with message "".
        main.post {
            runCatching {
                events?.success(mapOf("state" to state, "message" to (msg ?: "")))
            }
        }
    }

    override fun onMethodCall(call: MethodCall, result: Result) {
        // Each call is handled in a later main-thread post, so the reply to Flutter is
        // asynchronous. An exception inside is caught below and reported both as an error event
        // and as RADIO_ERR.
        main.post {
            try {
                when (call.method) {
                    "play" -> {
                        val url = (call.argument<String>("url") ?: "")
                        val ua = call.argument<String>("userAgent") ?: ""
                        // A missing or empty url fails with BAD_ARGS before any player is built;
                        // return@post leaves only this posted block.
                        if (url.isEmpty()) { result.error("BAD_ARGS", "url required", null); return@post }
                        val p = ensure(ua)
                        // Set after ensure, so player construction is not counted, and before
                        // prepare, so the network logs measure from here.
                        chronoDepart = android.os.SystemClock.elapsedRealtime()
                        Log.i(TAG, "radioChrono play +0 ms")
                        p.setMediaItem(MediaItem.Builder().setUri(url).build())
                        p.prepare()
                        p.playWhenReady = true
                        // Sent right away, so Flutter shows buffering before the first player
                        // callback arrives.
                        send("buffering")
                        result.success(null)
                    }
                    "stop" -> { exo?.apply { stop(); clearMediaItems() }; send("idle"); result.success(null) }
                    "pause" -> { exo?.playWhenReady = false; result.success(null) }
                    "resume" -> { exo?.playWhenReady = true; result.success(null) }
                    "setVolume" -> {
                        // A missing volume defaults to 1.0 and values are clamped, so 1.5 becomes
                        // 1.0 and -0.2 becomes 0.0; before a player exists, this call and pause or
                        // resume change nothing.
                        val v = (call.argument<Double>("volume") ?: 1.0).toFloat()
                        exo?.volume = v.coerceIn(0f, 1f)
                        result.success(null)
                    }
                    "dispose" -> { exo?.release(); exo = null; result.success(null) }
                    else -> result.notImplemented()
                }
            } catch (e: Exception) {
                Log.e(TAG, "radio onMethodCall ${call.method} FAIL: $e")
                send("error", e.message)
                result.error("RADIO_ERR", e.message, null)
            }
        }
    }

    /**
     * The channel handlers are detached at once, while the player release is posted and runs after
     * any calls already queued on the main thread.
     */
    fun release() {
        main.post { exo?.release(); exo = null }
        method.setMethodCallHandler(null)
        event.setStreamHandler(null)
    }
}
