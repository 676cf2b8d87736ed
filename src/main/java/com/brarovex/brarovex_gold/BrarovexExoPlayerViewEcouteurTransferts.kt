/*
 * Relays Media3 network transfer events to a BrarovexExoPlayerView. It logs three opening steps, each
 * timed from tFluxT0: open requested, connection and headers received, and first body byte. It
 * also arms and cancels retries, records redirect URLs outside live, and emits a cumulative byte
 * count. The flags ouvertureInitVue, ouvertureStartVue and ouverturePremierOctetVu let each step
 * log once until the view resets them. Every call that arms, cancels or emits is posted to
 * mainHandler, so it runs on the main thread.
 */
package com.brarovex.brarovex_gold

import android.os.SystemClock
import android.util.Log
import androidx.media3.datasource.DataSource
import androidx.media3.datasource.DataSpec
import androidx.media3.datasource.TransferListener

/**
 * Écouteur des transferts réseau (DataSource) de [BrarovexExoPlayerView] :
 * journal des étapes d'ouverture, relances et débit relayé.
 */
internal class BrarovexExoPlayerViewEcouteurTransferts(
  private val playerView: BrarovexExoPlayerView,
) : TransferListener {

  /**
   * Outside live, arming of the header retry is posted on every network open, not only the first
   * one after a (re)opening.
   */
  override fun onTransferInitializing(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
    // Étape 1 — ouverture demandée (+t). VOD : arme la relance des en-têtes.
    if (isNetwork && !playerView.isLive) playerView.mainHandler.post(Runnable { playerView.armerRelanceEnTetesVod() })
    if (isNetwork && !playerView.ouvertureInitVue) {
      playerView.ouvertureInitVue = true // 1re fois seulement par (ré)ouverture
      Log.i(
        "BrarovexExoPV",
        "\uD83C\uDF10[1] OUVERTURE demandée +${SystemClock.elapsedRealtime() - playerView.tFluxT0} ms uri=${MasqueUrl.maskUrl(dataSpec.uri.toString())}",
      )
    }
  }
  /**
   * dataSpec.uri is the requested URL and source.uri is where the connection ended up. A null
   * source.uri falls back to the requested URL, so it counts as no redirect.
   */
  override fun onTransferStart(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) {
    // Étape 2 — connexion + en-têtes OK (+t) ; redirection ? (URL demandée vs finale).
    // VOD uniquement : les en-têtes sont reçus, la relance VOD est annulée.
    if (isNetwork && !playerView.isLive) playerView.mainHandler.post(Runnable { playerView.annulerRelanceEnTetesVod("en-têtes reçues") })
    // Reprise attendue : la 1re connexion de la reprise révèle l'URL finale du relais.
    val attendu = playerView.relaisRepriseAttendu
    // Only an exact string match with relaisRepriseAttendu counts. For example, if the resume asks
    // for A and the source reports B, B is kept as the final URL and A as the requested one.
    if (isNetwork && !playerView.isLive && attendu != null && dataSpec.uri.toString() == attendu) {
      playerView.relaisRepriseAttendu = null // usage unique : une reprise = une observation
      val finale = source.uri?.toString() ?: attendu
      if (finale != attendu) {
        playerView.urlFinaleResolue = finale
        playerView.urlDemandeeResolue = attendu
        Log.i("BrarovexExoPV", "🔗 repriseApresTunnelDansLeFichier : 1re connexion de la reprise ⇒ relais retenu pour les suivantes ${MasqueUrl.maskUrl(finale)}")
      } else {
        // Pas de redirection observée : rien à retenir.
        Log.i("BrarovexExoPV", "🔗 repriseApresTunnelDansLeFichier : 1re connexion de la reprise sans redirection ⇒ rien à retenir")
      }
    }
    // The first network start after a (re)opening also posts annulerRelanceEnTetes, whether or not
    // the stream is live.
    if (isNetwork && !playerView.ouvertureStartVue) {
      playerView.ouvertureStartVue = true // 1re fois seulement par (ré)ouverture
      // Source de la connexion initiale, pour repérer son 1er octet de corps.
      playerView.sourceOuverture = source
      val t = SystemClock.elapsedRealtime() - playerView.tFluxT0
      val demandee = dataSpec.uri.toString()
      val finale = source.uri?.toString() ?: demandee
      // If they are equal, or source.uri is null, the log shows redirection=non and no URL is
      // stored.
      val meme = finale == demandee
      Log.i(
        "BrarovexExoPV",
        "\uD83C\uDF10[2] CONNEXION+EN-TÊTES OK +${t} ms redirection=${if (meme) "non" else "OUI"} finale=${MasqueUrl.maskUrl(finale)}",
      )
      // Hors live, retient l'URL finale atteinte et l'URL demandée.
      if (!meme && !playerView.isLive) {
        playerView.urlFinaleResolue = finale
        playerView.urlDemandeeResolue = demandee
      }
      // Annule la relance des en-têtes sur le thread principal.
      playerView.mainHandler.post(Runnable { playerView.annulerRelanceEnTetes("en-têtes reçues") })
    }
  }
  /**
   * Only network transfers count. octetsRecus adds up bytes from every network source, not just
   * the opening connection.
   */
  override fun onBytesTransferred(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean, bytesTransferred: Int) {
    if (!isNetwork) return
    // The counter is read before adding, so the source retry is cancelled on the first bytes seen
    // while the counter is zero. That happens again each time the view resets the counter to 0.
    val premierOctet = playerView.octetsRecus == 0L
    playerView.octetsRecus += bytesTransferred
    // 1er octet reçu : annule la relance de la source (thread principal).
    if (premierOctet) playerView.mainHandler.post(Runnable { playerView.annulerRelanceSource() })
    // One timestamp serves both the step 3 log and the one-second throttle below.
    val ts = SystemClock.elapsedRealtime()
    // Étape 3 — 1er octet du corps de la connexion initiale.
    if (!playerView.ouverturePremierOctetVu && source === playerView.sourceOuverture) {
      // Set before logging, so later chunks from the same source skip this block.
      playerView.ouverturePremierOctetVu = true
      Log.i("BrarovexExoPV", "\uD83C\uDF10[3] 1er OCTET de corps +${ts - playerView.tFluxT0} ms")
      if (playerView.sondeTamponActive) // thread principal : arme le contrôle de source lente.
        playerView.mainHandler.post(Runnable { playerView.armerControleSourceLente() })
    }
    // Compteur cumulé relayé au plus ~1×/s sur le thread principal.
    if (ts - playerView.dernierEnvoiOctets >= 1000) {
      // Example: if the last send was at 5000 ms, a chunk at 5600 sends nothing and one at 6000
      // sends. Bytes from skipped chunks are included in the next cumulative total.
      playerView.dernierEnvoiOctets = ts
      // The value is captured now, so the posted runnable emits this total and not a later one.
      val n = playerView.octetsRecus
      playerView.mainHandler.post(Runnable { playerView.emit(mapOf("type" to "octets", "n" to n)) })
    }
  }
  /**
   * End of transfer is ignored; nothing here flushes the final byte count.
   */
  override fun onTransferEnd(source: DataSource, dataSpec: DataSpec, isNetwork: Boolean) = Unit
}
