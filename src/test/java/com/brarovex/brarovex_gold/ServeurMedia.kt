/*
 * A small HTTP server on 127.0.0.1 for the player's tests. It serves a 3 s mono WAV written at start
 * (with Range requests), answers 404 to any other path and 416 to paths starting with /416, and
 * counts the requests of each path. Files put in fichiers are served too.
 */
package com.brarovex.brarovex_gold

import com.sun.net.httpserver.HttpServer
import java.net.InetSocketAddress
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.Executors
import java.util.concurrent.atomic.AtomicInteger
import kotlin.math.sin

class ServeurMedia : AutoCloseable {
    val requetes = ConcurrentHashMap<String, AtomicInteger>()
    private val http = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)

    init {
        http.createContext("/") { ech ->
            val chemin = ech.requestURI.path
            requetes.computeIfAbsent(chemin) { AtomicInteger() }.incrementAndGet()
            when {
                chemin.startsWith("/416") -> {
                    ech.responseHeaders.add("Content-Range", "bytes */${WAV.size}")
                    ech.sendResponseHeaders(416, -1)
                }
                chemin != "/film.wav" -> ech.sendResponseHeaders(404, -1)
                else -> {
                    // « bytes=N- » ou « bytes=N-M » : réponse partielle 206.
                    val plage = ech.requestHeaders.getFirst("Range")?.removePrefix("bytes=")?.split("-")
                    val debut = plage?.get(0)?.toInt() ?: 0
                    val fin = plage?.getOrNull(1)?.toIntOrNull() ?: (WAV.size - 1)
                    ech.responseHeaders.add("Content-Type", "audio/wav")
                    ech.responseHeaders.add("Accept-Ranges", "bytes")
                    if (plage != null) ech.responseHeaders.add("Content-Range", "bytes $debut-$fin/${WAV.size}")
                    ech.sendResponseHeaders(if (plage != null) 206 else 200, (fin - debut + 1).toLong())
                    runCatching { ech.responseBody.write(WAV, debut, fin - debut + 1) }
                }
            }
            ech.close()
        }
        http.executor = Executors.newCachedThreadPool()
        http.start()
    }

    fun url(chemin: String, hote: String = "127.0.0.1") = "http://$hote:${http.address.port}$chemin"

    override fun close() = http.stop(0)

    companion object {
        /** 3 s de la 440 Hz, PCM 16 bits mono à 8 kHz, avec son en-tête RIFF. */
        val WAV: ByteArray = run {
            val n = 3 * 8000
            val b = ByteBuffer.allocate(44 + 2 * n).order(ByteOrder.LITTLE_ENDIAN)
            b.put("RIFF".toByteArray()).putInt(36 + 2 * n).put("WAVEfmt ".toByteArray()).putInt(16)
                .putShort(1).putShort(1).putInt(8000).putInt(16000).putShort(2).putShort(16)
                .put("data".toByteArray()).putInt(2 * n)
            for (i in 0 until n) b.putShort((sin(i * 2 * Math.PI * 440 / 8000) * 8000).toInt().toShort())
            b.array()
        }
    }
}
