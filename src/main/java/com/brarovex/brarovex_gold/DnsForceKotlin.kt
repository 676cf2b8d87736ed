package com.brarovex.brarovex_gold

import android.content.Context
import android.net.Uri
import android.os.SystemClock
import android.util.Log
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.TransferListener
import androidx.media3.datasource.okhttp.OkHttpDataSource
import java.io.ByteArrayOutputStream
import java.io.DataInputStream
import java.io.EOFException
import java.io.File
import java.io.IOException
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.Proxy
import java.net.Socket
import java.net.SocketException
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.TimeUnit
import java.util.regex.Pattern
import javax.net.ssl.SSLSocket
import javax.net.ssl.SSLSocketFactory
import okhttp3.Call
import okhttp3.Dns
import okhttp3.EventListener
import okhttp3.MediaType.Companion.toMediaType
import okhttp3.OkHttpClient
import okhttp3.Protocol
import okhttp3.Request
import okhttp3.RequestBody.Companion.toRequestBody
import okhttp3.internal.tls.OkHostnameVerifier
import org.json.JSONObject

/**
 * Couche RÉSEAU : résolution de noms forcée par un résolveur privé (DNS-over-HTTPS, DNS-over-TLS en
 * secours) pour les clients OkHttp du lecteur, d'après les réglages de `dns_force.json`.
 *
 * Les messages DNS sont fabriqués et lus ici (format binaire RFC 1035). Les adresses de repli du
 * résolveur viennent du fichier de réglages, pour joindre le résolveur sans passer par le DNS du système.
 */
object DnsForceKotlin {

    private const val TAG = "KdDnsForce"
    /** Le fichier de réglages du résolveur.
     *  Absent ou illisible ⇒ DNS du système. */
    const val FICHIER = "dns_force.json"
    /** Délai de connexion et de lecture des requêtes au résolveur DoH. */
    private const val DELAI_MS = 3000L
    /** Durée pendant laquelle un hôte injoignable aux adresses du résolveur est confié au DNS du système. */
    private const val MISE_DE_COTE_MS = 5 * 60_000L
    /** Repli DNS du système après un échec du résolveur (ou pour un hôte qu'il ne connaît pas). Passé ce
     *  délai, on réessaie le canal privé. */
    private const val PANNE_MS = 60_000L
    /** Bornes du TTL retenu pour le cache, en secondes. */
    private const val TTL_MIN_S = 60L
    private const val TTL_MAX_S = 3600L


    // -------------------------- le fichier dns_force.json --------------------------

    /** Les réglages d'un résolveur, lus tels quels depuis `dns_force.json`. */
    class Reglage(
        val nom: String,
        val doh: String,
        val dot: String?,
        val bootstrap: List<InetAddress>,
        /** Identifie ce réglage : si elle change, le client de transport est reconstruit. */
        val signature: String,
    )

    @Volatile
    private var lectureCache: Pair<Long, Reglage?>? = null

    /** Lit les réglages (ou renvoie `null` s'il n'y en a pas). Le résultat est gardé tant que le fichier
     *  n'a pas changé. */
    fun lire(ctx: Context): Reglage? {
        val dossier = ctx.getExternalFilesDir(null) ?: return null
        val fichier = File(dossier, FICHIER)
        if (!fichier.exists()) {
            lectureCache = null
            return null
        }
        // empreinte : date de modification et taille du fichier
        val empreinte = fichier.lastModified() * 31 + fichier.length()
        lectureCache?.let { (clef, valeur) -> if (clef == empreinte) return valeur }

        val reglage = runCatching {
            val json = JSONObject(fichier.readText())
            val doh = json.optString("", "")
            if (!doh.startsWith("https://")) return@runCatching null   // rien d'utilisable ⇒ système

            val bootstrap = buildList {
                json.optJSONArray("ips_bootstrap")?.let { liste ->
                    for (i in 0 until liste.length()) {
                        val ip = liste.optString(i, "")
                        // adresse déjà numérique : JAMAIS de résolution ici, c'est le sujet
                        if (estLitteral(ip)) add(InetAddress.getByName(ip))
                    }
                }
            }
            val dot = json.optString("dot", "").takeIf { estLitteral(it) }
            val nom = json.optString("", "?")
            Reglage(nom, doh, dot, bootstrap, "${json.optString("")}|$doh|${dot ?: ""}|$bootstrap")
        }.getOrElse { erreur ->
            Log.w(TAG, "🧭 dnsForceKotlin : $FICHIER illisible ⇒ DNS du système ($erreur)")
            null
        }
        lectureCache = empreinte to reglage
        Log.i(TAG, "🧭 dnsForceKotlin : " + if (reglage != null) "ACTIF ${reglage.nom} (${reglage.doh})" else "inactif")
        return reglage
    }

    /** Vrai si `s` est déjà une adresse littérale — `getByName` ne fait alors AUCUN DNS.
     *  Les adresses de repli du résolveur ne doivent JAMAIS passer par un nom. */
    fun estLitteral(s: String): Boolean =
        s.isNotEmpty() && (s.indexOf(':') >= 0 || MOTIF.matcher(s).matches())

    private val MOTIF = Pattern.compile("")

    /** Le réglage à appliquer à ce flux, ou `null` s'il passe par le DNS du système. */
    fun pourCeFlux(ctx: Context, url: String, urlBrute: String, live: Boolean): Reglage? {
        val reglage = lire(ctx) ?: return null
        if (url != urlBrute) return null
        val dossier = ctx.getExternalFilesDir(null)
        if (dossier != null && File(dossier, "").exists() && (live || KdVpnLive.pourTout(ctx))) return null
        val uri = Uri.parse(url)
        if (uri.scheme != "http" && uri.scheme != "https") return null
        val host = uri.host ?: return null
        if (!estLitteral(host) && !host.equals("localhost", ignoreCase = true)) return reglage
        return null
    }


    /**
     * Le DNS appliqué aux clients du lecteur.
     *
     * Obtenu par [DnsForceKotlin.resolveur].
     */
    class Resolveur(val reglage: Reglage) : Dns {

        private val cache = ConcurrentHashMap<String, Pair<List<InetAddress>, Long>>()

        /** Hôte → moment jusqu'auquel on l'envoie au DNS du système pour ne pas réessayer le canal privé. */
        private val systemeJusqua = ConcurrentHashMap<String, Long>()

        /** Tant que le résolveur est en panne, on n'essaie même plus. */
        @Volatile
        private var panneJusqua = 0L

        /** Le client OkHttp qui interroge le résolveur DoH. */
        // L'hôte du résolveur se résout par les adresses de repli du réglage — voir [BootstrapDns].
        private val clientDoh by lazy { DohClientFactory(this).invoke() as OkHttpClient }

        override fun lookup(hostname: String): List<InetAddress> {
            // Adresse déjà littérale ou localhost : rien à demander au résolveur privé.
            if (estLitteral(hostname) || hostname.equals("localhost", ignoreCase = true)) {
                return Dns.SYSTEM.lookup(hostname)
            }
            val hote = hostname.lowercase()
            val maintenant = SystemClock.elapsedRealtime()

            cache[hote]?.let { (adresses, jusqua) -> if (jusqua > maintenant) return adresses }
            // Réseau KO ou hôte inconnu du résolveur : on passe par le DNS du système.
            if (maintenant < panneJusqua) return Dns.SYSTEM.lookup(hostname)
            systemeJusqua[hote]?.let { if (it > maintenant) return Dns.SYSTEM.lookup(hostname) }

            var canal = ""
            val resultat = try {
                viaDoh(hote)
            } catch (erreurDoh: Throwable) {
                val dot = reglage.dot
                if (dot == null) {
                    null
                } else {
                    // DoT en secours, réessayé une fois si la connexion a été coupée
                    try {
                        canal = ""
                        try {
                            viaDot(dot, hote)
                        } catch (coupure: EOFException) {
                            viaDot(dot, hote)
                        } catch (coupure: SocketException) {
                            viaDot(dot, hote)
                        }
                    } catch (erreurDot: Throwable) {
                        Log.w(TAG, "🧭 dnsForceKotlin : $hote$erreurDoh$erreurDot) en échec")
                        null
                    }
                }
            }
            val durée = SystemClock.elapsedRealtime() - maintenant

            // Le canal privé ne répond pas : on bascule sur le DNS du système, puis on laisse le temps au
            // canal de remonter avant de réessayer.
            if (resultat == null) {
                panneJusqua = SystemClock.elapsedRealtime() + PANNE_MS
                Log.w(TAG, "🧭 dnsForceKotlin : résolveur ${reglage.nom} en échec ($durée ms) ⇒ REPLI DNS du système 1 min")
                return Dns.SYSTEM.lookup(hostname)
            }

            // Hôte inconnu du résolveur : le DNS du système s'en charge pendant un moment.
            if (resultat.first.isEmpty()) {
                systemeJusqua[hote] = SystemClock.elapsedRealtime() + PANNE_MS
                Log.w(TAG, "🧭 dnsForceKotlin : $hote inconnu chez ${reglage.nom} ⇒ DNS du système")
                return Dns.SYSTEM.lookup(hostname)
            }

            // TTL de la réponse, borné entre 1 min et 1 h
            val ttl = resultat.second.coerceIn(TTL_MIN_S, TTL_MAX_S)
            cache[hote] = resultat.first to SystemClock.elapsedRealtime() + ttl * 1000
            Log.i(TAG, "🧭 dnsForceKotlin : $hote${resultat.first.joinToString { it.hostAddress ?: it.hostName }}" +
                    " (${reglage.nom} $canal, $durée ms, ttl $ttl")
            return resultat.first
        }

        /** Une adresse donnée par le résolveur privé n'a pas pu être jointe : on oublie ce nom et on le
         *  confie au DNS du système pendant [MISE_DE_COTE_MS]. */
        fun signalerEchec(hote: String, ip: InetAddress?) {
            val hote = hote.lowercase()
            val adresses = cache[hote]?.first ?: return
            if (ip != null && adresses.none { it.hostAddress == ip.hostAddress }) return
            cache.remove(hote)
            systemeJusqua[hote] = SystemClock.elapsedRealtime() + MISE_DE_COTE_MS
            Log.w(TAG, "🧭 dnsForceKotlin : $hote ${ip?.hostAddress} injoignable ⇒ REPLI DNS du système ${MISE_DE_COTE_MS / 60_000} min")
        }

        /** Résout via DNS-over-TLS (port 853) à l'adresse [ip] : le canal de secours après un échec DoH. */
        private fun viaDot(ip: String, hote: String): Pair<List<InetAddress>, Long> {
            val socket = Socket()

            socket.use {
                socket.connect(InetSocketAddress(InetAddress.getByName(ip), 853), 3000)
                socket.soTimeout = 3000
                val tls = (SSLSocketFactory.getDefault() as SSLSocketFactory)
                    .createSocket(socket, ip, 853, true) as SSLSocket

                tls.use {
                    tls.soTimeout = 3000
                    tls.startHandshake()
                    // le certificat doit couvrir l'adresse IP à laquelle on s'est connecté
                    if (!OkHostnameVerifier.verify(ip, tls.session))
                        throw IOException("DoT : certificat ne couvre pas $ip")

                    val question = DnsForceKotlin.requete(hote)
                    // DNS sur TCP/TLS : le message est précédé de sa longueur sur 2 octets
                    val octets = tls.outputStream
                    octets.write(
                        byteArrayOf((question.size shr 8).toByte(), question.size.toByte())
                                + question
                    )
                    octets.flush()
                    val entree = DataInputStream(tls.inputStream)
                    val reponse = ByteArray(entree.readUnsignedShort())
                    entree.readFully(reponse)
                    return DnsForceKotlin.lireReponse(reponse)
                }
            }
        }

        /** Résout via DoH. Lève une exception si la résolution échoue. */
        private fun viaDoh(hote: String): Pair<List<InetAddress>, Long> {
            val requete = Request.Builder()
                .url(reglage.doh)
                .header("Accept", "application/dns-message")
                .post(DnsForceKotlin.requete(hote).toRequestBody(TYPE_DNS))
                .build()
            clientDoh.newCall(requete).execute().use { reponse ->
                if (reponse.code != 200) throw IOException("${reponse.code}")
                val corps = reponse.body?.bytes() ?: throw IOException("DoH sans corps")
                return DnsForceKotlin.lireReponse(corps)
            }
        }
    }

    private val resolveurs = ConcurrentHashMap<String, Resolveur>()

    /** Un seul résolveur par réglage : on réutilise le même objet pour que son cache et ses replis ne
     *  repartent PAS de zéro. */
    fun resolveur(reglage: Reglage): Resolveur =
        resolveurs[reglage.signature] ?: synchronized(this) {
            resolveurs[reglage.signature] ?: Resolveur(reglage).also { courant ->
                // l’ancien est périmé, on libère la mémoire
                resolveurs.clear()
                resolveurs[reglage.signature] = courant
            }
        }

    /** Branche le résolveur de [reglage] sur [builder] ; une adresse injoignable lui est signalée. */
    fun appliquer(builder: OkHttpClient.Builder, reglage: Reglage): OkHttpClient.Builder {
        val res = resolveur(reglage)
        return builder.dns(res).eventListener(object : EventListener() {
            override fun connectFailed(
                call: Call,
                inetSocketAddress: InetSocketAddress,
                proxy: Proxy,
                protocol: Protocol?,
                ioe: IOException,
            ) {
                res.signalerEchec(call.request().url.host, inetSocketAddress.address)
            }
        })
    }

    // --------------------------- le transport ---------------------------

    /** Les fabriques de sources de données du lecteur (Live et VOD), branchées sur le résolveur forcé. */
    class Fabriques(
        private val userAgent: String,
        private val connexionLiveMs: Int,
        private val connexionVodMs: Int,
        private val lectureMs: Int,
        private val ecouteur: TransferListener,
    ) {
        private var signature: String? = null

        private var live: DataSource.Factory? = null
        private var vod: DataSource.Factory? = null

        private fun fabrique(base: OkHttpClient, connexionMs: Int): DataSource.Factory {
            val client = base.newBuilder()
                .connectTimeout(connexionMs.toLong(), TimeUnit.MILLISECONDS)
                .readTimeout(lectureMs.toLong(), TimeUnit.MILLISECONDS)
                .build()
            return OkHttpDataSource.Factory(client)
                .setUserAgent(userAgent)
                .setTransferListener(ecouteur)
        }

        /**
         * La fabrique OkHttp du lecteur pour CE réglage ; reconstruite seulement quand le réglage change.
         */
        @Synchronized
        fun pour(reglage: Reglage, estLive: Boolean): DataSource.Factory {

            if (signature != reglage.signature || live == null || vod == null) {
                val client = appliquer(
                    OkHttpClient.Builder().followRedirects(true).followSslRedirects(true),
                    reglage
                ).build()
                live = fabrique(client, connexionLiveMs)
                vod = fabrique(client, connexionVodMs)
                signature = reglage.signature
                Log.i(TAG, "🧭 dnsForceKotlin : lecteur par OkHttp + ${reglage.nom} (Live $connexionLiveMs$connexionVodMs ms, lecture $lectureMs")
            }
            return (if (estLive) live else vod)!!
        }
    }

    private val TYPE_DNS = "application/dns-message".toMediaType()

    // --------------------------- le message DNS ---------------------------

    /** Le message de question DNS pour [hote] : l'en-tête, le nom étiquette par étiquette, puis la fin
     *  de la question. */
    fun requete(hote: String): ByteArray {
        val octets = ByteArrayOutputStream()
        octets.write(byteArrayOf())
        for (etiquette in hote.split(*charArrayOf())) {
            if (etiquette.isEmpty()) continue
            val e = etiquette.toByteArray(Charsets.UTF_8)
            if (e.size > 63) throw IOException("étiquette DNS trop longue")
            octets.write(e.size)
            octets.write(e)
        }
        octets.write(byteArrayOf())
        return octets.toByteArray()
    }

    // ------------------- lire la réponse (RFC 1035) -------------------

    /** Les adresses (enregistrements A) et le plus petit TTL d'une réponse DNS ; liste vide et 60 s si le
     *  résolveur renvoie une erreur. Lève IOException si le message est illisible ou tronqué. */
    fun lireReponse(m: ByteArray): Pair<List<InetAddress>, Long> {
        if (m.size < 12 || (m.u8(2) and 0x80) == 0) throw IOException("réponse DNS illisible")

        var o: Int = 12
        val rcode = m.u8(3) and 0x0F
        val questions = m.u16(4)
        val reponses = m.u16(6)
        // chaque question : le nom, puis le type et la classe (4 octets)
        for (i in 0 until questions) o = m.sauterNom(o) + 4
        if (rcode != 0) return Pair(emptyList(), 60L)

        val adresses = mutableListOf<InetAddress>()
        var ttl = Long.MAX_VALUE

        for (i in 0 until reponses) {
            o = m.sauterNom(o)
            if (o + 10 > m.size) throw IOException("réponse DNS tronquée")

            val type = m.u16(o); val classe = m.u16(o + 2)
            val ttlBrut = (m.u16(o + 4).toLong() shl 16) or m.u16(o + 6).toLong()
            val tailleRdata = m.u16(o + 8)
            o += 10 + tailleRdata
            if (o > m.size) throw IOException("réponse DNS tronquée")
            // enregistrement A de classe IN : une adresse IPv4
            if (classe == 1 && type == 1 && tailleRdata == 4) {
                adresses.add(InetAddress.getByAddress(m.copyOfRange(o - tailleRdata, o)))
                if (ttlBrut < ttl) ttl = ttlBrut
            }
        }
        return Pair(adresses, if (ttl == Long.MAX_VALUE) 60L else ttl)
    }

    /** Position juste après un champ nom, en suivant la compression. */
    private fun ByteArray.sauterNom(o: Int): Int {
        var i = o
        while (true) {
            if (i >= size) throw IOException("nom DNS tronqué")
            val l = u8(i)
            if (l == 0) return i + 1
            if ((l and 0xC0) == 0xC0) return i + 2     // compression
            i += 1 + l
        }
    }

    /** Octet non signé à la position [o]. */
    private fun ByteArray.u8(o: Int) = this[o].toInt() and 0xFF

    /** Entier 16 bits gros-boutiste à la position [o]. */
    private fun ByteArray.u16(o: Int) = (u8(o) shl 8) or u8(o + 1)
}
