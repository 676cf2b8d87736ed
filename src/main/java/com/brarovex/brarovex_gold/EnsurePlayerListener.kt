/*
 * Relays ExoPlayer callbacks to a BrarovexExoPlayerView and sends events to the Dart side as maps
 * with a "type" key through view.emit. Playback state, duration, seekability, track lists, cues
 * and video size are forwarded as they change. onPlayerError runs an escalation ladder before
 * reporting anything: a codec-specific hook, a live-only retry path, a hardware recreation
 * throttled by a cooldown, one delayed retry for init failures, one software fallback, a
 * last-resort fallback, then HTTP 416 and tunnel-bypass reopenings, and finally an error event.
 * The listener holds no state of its own: every once-only flag and counter it reads or sets lives
 * on the view, so each rung fires at most once while its flag stays set.
 */
package com.brarovex.brarovex_gold

import android.os.SystemClock
import android.util.Log
import androidx.media3.common.C
import androidx.media3.common.PlaybackException
import androidx.media3.common.Player
import androidx.media3.common.TrackSelectionOverride
import androidx.media3.common.Tracks
import androidx.media3.common.VideoSize
import androidx.media3.common.text.CueGroup
import androidx.media3.datasource.HttpDataSource
import androidx.media3.exoplayer.ExoPlayer

/** Listener interne d'ExoPlayer : relaie l'état du lecteur à la vue et pilote les reprises sur erreur. */
class EnsurePlayerListener(
    private val player: ExoPlayer,
    private val view: BrarovexExoPlayerView,
) : Player.Listener {

    /**
     * Cues are always pushed to the subtitle view, including an empty list, which clears what is
     * shown. Logging is rationed by the view's cuesLogRemaining budget, which only non-empty
     * groups use up, so nothing more is logged once it reaches 0.
     */
    override fun onCues(cueGroup: CueGroup) {
        // Transmet les Cues à la vue de sous-titres intégrée.
        view.subtitleView.setCues(cueGroup.cues)
        if (cueGroup.cues.isNotEmpty() && view.cuesLogRemaining > 0) {
            view.cuesLogRemaining--
            // On n'imprime que le nombre de cues, pas leur texte.
            Log.i("BrarovexExoPV", "💬 onCues: ${cueGroup.cues.size} cue(s) → SubtitleView")
        }
    }

    /**
     * emitState runs on both transitions, but only the switch to playing starts polling and clears
     * the pending startup and relaunch callbacks.
     */
    override fun onIsPlayingChanged(isPlaying: Boolean) {
        view.emitState()
        if (isPlaying) {
            view.startPositionPolling()
            // La lecture a démarré : le chien de garde de démarrage n'a plus lieu d'être.
            view.startWatchdog?.let { view.mainHandler.removeCallbacks(it) }
            // Nulling the reference after removing the callback means a later null check on
            // startWatchdog finds no watchdog armed.
            view.startWatchdog = null
            // On annule les relances différées encore en attente.
            view.annulerRelanceSource()
            view.annulerRelanceEnTetes("lecture démarrée")
            view.annulerRelanceEnTetesVod("lecture démarrée")
        }
    }

    /**
     * Logging only; no state is changed here.
     */
    override fun onPlayWhenReadyChanged(
        playWhenReady: Boolean, reason: Int,
    ) {
        // Journalise la raison d'un changement de playWhenReady.
        Log.i(
            "BrarovexExoPV",
            "⏯️ raisonDeLArretDeLecture playWhenReady=$playWhenReady reason=$reason state=${player.playbackState} suppression=${player.playbackSuppressionReason}",
        )
    }

    /**
     * State is emitted for every transition. READY also handles the 407 reset, duration,
     * seekability and the format cause, and ENDED emits "ended".
     */
    override fun onPlaybackStateChanged(state: Int) {
        view.emitState()
        if (state == Player.STATE_READY) {
            // Un flux Live qui revient remet à zéro le compte des refus 407,
            // sauf si un abonnement utilisé ailleurs a été signalé.
            if (view.isLive && view.refus407ApresImage > 0 && !view.abonnementAilleursSignale) {
                Log.w(
                    "BrarovexExoPV",
                    "⏳ refus407Espaces : flux revenu après ${view.refus407ApresImage} refus 407 ⇒ compte remis à zéro",
                )
                // The count and its timestamp are reset together, and the timestamp goes back to
                // -1.
                view.refus407ApresImage = 0
                view.dernier407ApresImageA = -1L
            }
            val duration = player.duration
            // An unknown duration is C.TIME_UNSET, which is negative, so nothing is emitted until
            // a real length is known.
            if (duration > 0) {
                view.emit(mapOf("type" to "duration", "ms" to duration))
            }
            // Signale à Dart si le film est navigable une fois prêt.
            if (!view.isLive) {
                val navigable = player.isCurrentMediaItemSeekable
                // This is emitted on every READY of a film, including after each rebuffer; only
                // the warning below is limited to once.
                view.emit(mapOf("type" to "navigable", "oui" to navigable))
                // Un film non navigable n'est journalisé qu'une fois.
                if (!navigable && !view.nonNavigableJournalise) {
                    view.nonNavigableJournalise = true
                    val duree = if (duration > 0) "${duration}ms" else "inconnue"
                    Log.w(
                        "BrarovexExoPV",
                        "⏩ sautSansRetourAuDebut : film NON navigable (durée=$duree) ⇒ Dart refuse ±10 s / barre / reprise (sinon retour au début)",
                    )
                }
            }
            // Film prêt mais une piste a été ignorée : la cause de format est envoyée à Dart, une fois.
            if (!view.isLive && !view.formatSansErreurSignale) {
                // An exception here counts as "no cause", so it cannot break state handling. The
                // flag is set only when a cause is found, so the check runs again on every READY
                // until one appears.
                val cause = try { view.causeFormatSansErreur(player) } catch (e: Throwable) { null }
                if (cause != null) {
                    view.formatSansErreurSignale = true
                    Log.w(
                        "BrarovexExoPV",
                        "🎞️ pisteIgnoreeRouvreAvecMpv : film prêt mais $cause ⇒ cause de format envoyée à Dart",
                    )
                    view.emit(
                        mapOf(
                            "type" to "formatSansErreur",
                            "format" to cause,
                            "finale" to view.urlFinaleResolue,
                        ),
                    )
                }
            }
        }
        if (state == Player.STATE_ENDED) {
            view.emit(mapOf("type" to "ended"))
            // Fin d'un flux Live : on tente de se reconnecter.
            if (view.isLive) view.reconnecterApresFinDeFluxLive()
        }
    }

    override fun onPlayerError(error: PlaybackException) {
        Log.w(
            "BrarovexExoPV",
            "ExoPlayer error: ${error.errorCodeName} ${MasqueUrl.maskUrl(error.message)}",
        )
        // The cause is stored before the teardown check, so it is recorded even for errors that
        // are then ignored.
        view.derniereCauseDecodeur = "${error.errorCodeName} ${error.message ?: ""}"
        view.sonderDecodeursDisponibles(error)
        // Teardown en cours : une erreur tardive n'est pas escaladée.
        if (view.isReleasing) {
            Log.i("BrarovexExoPV", "onPlayerError ignoré (teardown en cours)")
            return
        }
        // Problème DÉCODEUR → on tente d'abord la recréation HW, puis le
        // repli logiciel ; sinon l'erreur est remontée à Dart.
        val decoderFmt = when (error.errorCode) {
            PlaybackException.ERROR_CODE_DECODING_FAILED,
            PlaybackException.ERROR_CODE_DECODER_INIT_FAILED,
            PlaybackException.ERROR_CODE_DECODING_RESOURCES_RECLAIMED,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_EXCEEDS_CAPABILITIES,
            PlaybackException.ERROR_CODE_DECODING_FORMAT_UNSUPPORTED,
            PlaybackException.ERROR_CODE_DECODER_QUERY_FAILED -> true
            else -> false
        }
        val timeout = error.errorCode == PlaybackException.ERROR_CODE_TIMEOUT
        val streamUrl = view.currentUrl
        // The codec hook gets the first chance at the error; if it returns true, it has taken the
        // error and nothing else runs.
        if (view.mpeg4EssaieLeDecodeurSuivant(error)) return
        // In live pure mode, decoder and timeout errors go only to livePureRetryOrGiveUp and skip
        // the whole recreation ladder.
        if (view.livePureMode && view.isLive &&
            (decoderFmt || timeout) && streamUrl != null
        ) {
            view.livePureRetryOrGiveUp(error.errorCodeName)
            return
        }
        // Timeouts reach only the first rung. The later rungs require decoderFmt or the
        // init-failed code, so a second timeout falls through to the HTTP handling.
        if ((decoderFmt || timeout) && streamUrl != null) {
            if (!view.hwRecreateDone) {
                // Anti-churn : respecter un délai minimal entre deux recréations.
                val now = SystemClock.uptimeMillis()
                val sinceLast = now - view.lastRecoveryAt
                // For example, with a 3000 ms cooldown and the last recovery 1000 ms ago, wait is
                // 2000. If it was 5000 ms ago, wait is 0 and the reload is posted at once.
                val wait = if (sinceLast < view.recoveryCooldownMs) view.recoveryCooldownMs - sinceLast else 0L
                view.hwRecreateDone = true
                // The stamp is the scheduled run time, not now, so the next cooldown is measured
                // from when the reload actually happens.
                view.lastRecoveryAt = now + wait
                // Trop d'échecs décodeur d'affilée : le Live demande un redémarrage,
                // la VOD remonte une erreur.
                view.decoderFailsSinceSuccess++
                if (view.decoderFailsSinceSuccess >= view.wedgeThreshold) {
                    if (view.isLive) {
                        Log.w(
                            "BrarovexExoPV",
                            "🧱 Décodeur HW bloqué (HAL/VBM) Live : ${view.decoderFailsSinceSuccess} échecs → decoderWedged (escalade self-restart)",
                        )
                        view.emit(mapOf("type" to "decoderWedged"))
                    } else {
                        Log.w(
                            "BrarovexExoPV",
                            "🧱 Décodeur bloqué VOD (${view.decoderFailsSinceSuccess}) → erreur (PAS de self-restart), cause=${view.derniereCauseDecodeur ?: "aucune"}",
                        )
                        view.emit(
                            mapOf(
                                "type" to "error",
                                "message" to "decoder: cette qualité ne démarre pas [cause=${view.derniereCauseDecodeur ?: "aucune"}]",
                            ),
                        )
                    }
                    view.decoderFailsSinceSuccess = 0
                }
                Log.w(
                    "BrarovexExoPV",
                    "Décodeur en échec → recréation HW ${if (wait > 0) "(différée ${wait}ms, anti-churn)" else "(immédiate)"}",
                )
                // The previous Runnable is removed before it is replaced, so only one reload is
                // ever queued and an older one cannot fire after the new one.
                view.pendingRecovery?.let { view.mainHandler.removeCallbacks(it) }
                view.pendingRecovery = Runnable { view.recoverReload(false) }
                view.mainHandler.postDelayed(view.pendingRecovery!!, wait)
                return
            }
            // Échec d'initialisation du décodeur après recréation : un seul nouvel
            // essai HW différé avant tout repli logiciel.
            if (error.errorCode == PlaybackException.ERROR_CODE_DECODER_INIT_FAILED && !view.initFailRetryDone) {
                view.initFailRetryDone = true
                Log.w(
                    "BrarovexExoPV",
                    "🧠 Init décodeur re-échoue (mémoire/CMA transitoire probable) → " +
                        "retry HW différé 1500ms avant tout repli SW",
                )
                view.pendingRecovery?.let { view.mainHandler.removeCallbacks(it) }
                view.pendingRecovery = Runnable { view.recoverReload(false) }
                view.mainHandler.postDelayed(view.pendingRecovery!!, 1500L)
                return
            }
            // Le HW a de nouveau échoué : bascule vers le décodeur logiciel.
            // La bascule compte comme une récupération (démarre le délai anti-churn).
            if (decoderFmt && !view.swFallbackDone) {
                view.swFallbackDone = true
                view.lastRecoveryAt = SystemClock.uptimeMillis()
                Log.w("BrarovexExoPV", "HW re-échoue → bascule SW (ce flux)")
                view.pendingRecovery?.let { view.mainHandler.removeCallbacks(it) }
                view.pendingRecovery = Runnable { view.recoverReload(true) }
                view.mainHandler.post(view.pendingRecovery!!)
                return
            }
            // This applies to films only. If repliLogicielEnDernierRecours returns false, handling
            // falls through to the HTTP checks below.
            if (decoderFmt && view.swFallbackDone && !view.isLive &&
                view.repliLogicielEnDernierRecours("décodage en échec après bascule SW (VOD)")
            ) {
                return
            }
        }
        // http is 0 whenever the cause is not an InvalidResponseCodeException, so the 416 and
        // "refus" checks cannot match then.
        val http = (error.cause as? HttpDataSource.InvalidResponseCodeException)?.responseCode ?: 0
        // VOD : un HTTP 416 rouvre une fois le film à la position de reprise.
        if (!view.isLive && http == 416 && !view.relance416Faite && streamUrl != null &&
            !view.compteRefuseSignale && !view.refusDefinitifSignale
        ) {
            // The flag is set before the rebuild, so a rebuild that throws or fails is never
            // attempted again for 416.
            view.relance416Faite = true
            // The reopening bypasses the tunnel exactly when the current source goes through it;
            // otherwise it reuses the same path.
            val sansTunnel = view.sourceParLeTunnel
            Log.w(
                "BrarovexExoPV",
                "🔁 relanceApres416SansEcranNoir : HTTP 416 → nouvelle ouverture à ${view.vodResumeMs} ms ${if (sansTunnel) "SANS le tunnel (lecture directe)" else "(même chemin)"}",
            )
            // Progress time is refreshed before the rebuild, presumably so stall tracking does not
            // count the reopening gap.
            view.lastProgressAt = SystemClock.uptimeMillis()
            view.armerRelaisDeLaReprise()
            val rouvert = try {
                view.rebuildMediaItem(restorePosition = false, sansTunnel = sansTunnel)
                // Success is judged only by view.exo being non-null afterwards. A throw or a null
                // player counts as failure and falls through to the next checks.
                view.exo != null
            } catch (t: Throwable) {
                Log.e("BrarovexExoPV", "relanceApres416SansEcranNoir a échoué: $t")
                false
            }
            if (rouvert) {
                // repriseDirecte is emitted only when the tunnel was actually bypassed.
                if (sansTunnel) view.emit(mapOf("type" to "repriseDirecte"))
                return
            }
        }
        // An empty result is treated as "no certain format cause", which is what allows the
        // tunnel-bypass reopening below.
        val format = view.causeFormatIllisible(error)
        // VOD par le tunnel avec une erreur de format non certaine : une réouverture sans le tunnel.
        if (!view.isLive && format.isEmpty() && view.sourceParLeTunnel && view.formatDouteux(error) &&
            !view.repliSansTunnelFait && streamUrl != null && !view.compteRefuseSignale &&
            !view.refusDefinitifSignale
        ) {
            view.repliSansTunnelFait = true
            Log.w(
                "BrarovexExoPV",
                "🔁 repliMpvSeulementSurFormatCertain : erreur d'extracteur non certaine par le tunnel ⇒ nouvelle ouverture à ${view.vodResumeMs} ms SANS le tunnel",
            )
            view.lastProgressAt = SystemClock.uptimeMillis()
            view.armerRelaisDeLaReprise()
            val rouvert = try {
                view.rebuildMediaItem(restorePosition = false, sansTunnel = true)
                view.exo != null
            } catch (t: Throwable) {
                Log.e("BrarovexExoPV", "repliMpvSeulementSurFormatCertain : réouverture échouée: $t")
                false
            }
            if (rouvert) {
                view.emit(mapOf("type" to "repriseDirecte"))
                return
            }
        }
        // Famille d'erreur remontée à Dart : refus HTTP (< 500), source (2xxx/3xxx) ou autre.
        var famille = "source"
        if (error.errorCode == PlaybackException.ERROR_CODE_IO_BAD_HTTP_STATUS) {
            if (http < 500) famille = "refus"
        } else if (error.errorCode < 2000 || error.errorCode >= 4000) {
            famille = "autre"
        }
        view.emit(
            mapOf(
                "type" to "error",
                "message" to (error.message ?: error.errorCodeName),
                "famille" to famille,
                "http" to http,
                "format" to format,
                "finale" to (if (format.isNotEmpty()) view.urlFinaleResolue else null),
            ),
        )
    }

    override fun onTracksChanged(tracks: Tracks) {
        view.emitTracks(tracks)
        view.poserSousTitreFrancaisForce(tracks)
        // Sous-titre externe : forcer la sélection de sa piste si l'utilisateur
        // n'a pas choisi lui-même et que le texte n'est pas désactivé.
        view.externalSubtitleUri?.let { extUri ->
            val lecteur = view.exo ?: return
            if (view.userTextChoiceActive) return
            if (lecteur.trackSelectionParameters.disabledTrackTypes.contains(C.TRACK_TYPE_TEXT)) return
            var textGroups = 0
            // Only the first track of each text group is checked, and the id "brarovex-ext-sub"
            // identifies the external subtitle.
            tracks.groups.listIterator().forEach { grp ->
                if (grp.type != C.TRACK_TYPE_TEXT) return@forEach
                textGroups++
                val fmt = grp.getTrackFormat(0)
                if (fmt.id == BrarovexExoPlayerView.EXTERNAL_SUB_ID) {
                    // Stopping when the group is already selected avoids setting the parameters
                    // again. Setting them starts a new track selection that can call
                    // onTracksChanged again.
                    if (grp.isSelected) return
                    Log.i("BrarovexExoPV", "TEXT override → sélection forcée de la piste externe (lang=${fmt.language} mime=${fmt.sampleMimeType})")
                    lecteur.trackSelectionParameters = lecteur.trackSelectionParameters.buildUpon()
                        .setOverrideForType(TrackSelectionOverride(grp.mediaTrackGroup, 0))
                        .build()
                    return
                }
            }
            // The warning is logged only when no text group exists at all. If text groups exist
            // but none matches the id, nothing is logged.
            if (textGroups == 0)
                Log.w("BrarovexExoPV", "TEXT: aucun groupe exposé (ext sub ${MasqueUrl.maskUrl(extUri)} — flux à vérifier)")
        }
    }

    override fun onVideoSizeChanged(videoSize: VideoSize) {
        // Media3 reports an unknown size as 0x0, and such sizes are skipped entirely.
        if (videoSize.width <= 0 || videoSize.height <= 0) return
        // Réapplique le mode d'aspect avec la nouvelle taille vidéo.
        view.videoView.post {
            view.applyAspectModeImpl(view.aspectMode)
        }
        // Première sortie du décodeur : journalisée une seule fois.
        if (!view.videoOutputSeen) {
            view.videoOutputSeen = true
            Log.i("BrarovexExoPV", "🎥 Décodeur produit sa 1re sortie ${videoSize.width}x${videoSize.height} (décode OK, rendu à venir)")
        }
        // The width, height and pixel ratio are sent on every valid size change;
        // pixelWidthHeightRatio is converted to Double.
        view.emit(
            mapOf(
                "type" to "videoSize",
                "width" to videoSize.width,
                "height" to videoSize.height,
                "par" to videoSize.pixelWidthHeightRatio.toDouble(),
            ),
        )
    }

}
