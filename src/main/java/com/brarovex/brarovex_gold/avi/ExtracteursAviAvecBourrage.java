/*
 * Wraps a DefaultExtractorsFactory so that each Media3 AviExtractor it creates is swapped for this
 * package's AviExtractor. The replacement is built with the current subtitle parser factory, a
 * transcoding flag and this factory itself. Each setter forwards to the wrapped factory and also
 * keeps the copy the swap needs. The factory also holds state that its extractors report under an
 * epoch stamp: the first skipped-track description and a raw-video-only flag. When a header read
 * finds either of these, it calls the registered Ecouteur.
 */
package com.brarovex.brarovex_gold.avi;

import android.net.Uri;

import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorsFactory;
import androidx.media3.extractor.text.DefaultSubtitleParserFactory;
import androidx.media3.extractor.text.SubtitleParser;

import java.util.List;
import java.util.Map;

public final class ExtracteursAviAvecBourrage implements ExtractorsFactory {
   private final DefaultExtractorsFactory origine;
   private SubtitleParser.Factory fabriqueSousTitres = new DefaultSubtitleParserFactory();
   private boolean transcriptionSousTitres = true;

   public ExtracteursAviAvecBourrage(DefaultExtractorsFactory origine) {
      this.origine = origine;
   }

   /**
    * The array from the wrapped factory is edited in place and returned. The flag is
    * FLAG_EMIT_RAW_SUBTITLE_DATA with transcoding off and 0 with it on, and non-AVI extractors keep
    * their slots.
    */
   private Extractor[] remplacerAvi(Extractor[] extracteurs) {
      for(int i = 0; i < extracteurs.length; ++i) {
         if (extracteurs[i] instanceof androidx.media3.extractor.avi.AviExtractor) {
            int drapeaux;
            if (!this.transcriptionSousTitres) {
               drapeaux = AviExtractor.FLAG_EMIT_RAW_SUBTITLE_DATA;
            } else {
               drapeaux = 0;
            }

            extracteurs[i] = new AviExtractor(drapeaux, this.fabriqueSousTitres, this);
         }
      }

      return extracteurs;
   }

   public synchronized Extractor[] createExtractors() {
      return this.remplacerAvi(this.origine.createExtractors());
   }

   public synchronized Extractor[] createExtractors(Uri uri, Map<String, List<String>> responseHeaders) {
      return this.remplacerAvi(this.origine.createExtractors(uri, responseHeaders));
   }

   public synchronized ExtractorsFactory experimentalSetCodecsToParseWithinGopSampleDependencies(int flags) {
      this.origine.experimentalSetCodecsToParseWithinGopSampleDependencies(flags);
      return this;
   }

   public synchronized ExtractorsFactory experimentalSetTextTrackTranscodingEnabled(boolean textTrackTranscodingEnabled) {
      this.origine.experimentalSetTextTrackTranscodingEnabled(textTrackTranscodingEnabled);
      this.transcriptionSousTitres = textTrackTranscodingEnabled;
      return this;
   }

   public synchronized ExtractorsFactory setSubtitleParserFactory(SubtitleParser.Factory fabrique) {
      this.origine.setSubtitleParserFactory(fabrique);
      this.fabriqueSousTitres = fabrique;
      return this;
   }

   /**
    * Each epoch check and the write after it run under the factory lock, so oublierPisteIgnoree
    * cannot slip between them; volatile makes each write visible to other threads.
    */
   private volatile Ecouteur ecouteur;
   private volatile int epoque;
   private volatile String pisteIgnoree;
   private volatile boolean videoBruteSeule;

   public interface Ecouteur {
      void enTeteAviAmputeeLue();
   }

   public void ecouter(Ecouteur e) { this.ecouteur = e; }

   /**
    * Bumping the epoch makes reports stamped with an older epoch be ignored, so an earlier load
    * cannot refill the cleared state.
    */
   public synchronized void oublierPisteIgnoree() { this.epoque++; this.pisteIgnoree = null; this.videoBruteSeule = false; }

   /**
    * A false videoBrSeule never clears an earlier true. The listener fires only once a skipped
    * track or the raw-video-only state has been recorded.
    */
   public void enTeteLue(int epoque, boolean videoBrSeule) {
      synchronized (this) {
         if (epoque != this.epoque) return;
         if (videoBrSeule) this.videoBruteSeule = true;
      }
      Ecouteur ev = this.ecouteur;
      if (ev != null && (this.pisteIgnoree != null || this.videoBruteSeule)) ev.enTeteAviAmputeeLue();
   }

   public synchronized void signalerPisteIgnoree(int epoque, String description) {
      if (epoque != this.epoque) return;
      // Only the first description per epoch is kept, until oublierPisteIgnoree clears it.
      if (this.pisteIgnoree == null) this.pisteIgnoree = description;
   }

   public void signalerPisteIgnoreeEtPrevenir(int epoque, String description) {
      if (epoque != this.epoque) return;
      signalerPisteIgnoree(epoque, description);
      Ecouteur ev = this.ecouteur;
      if (ev != null) ev.enTeteAviAmputeeLue();
   }

   public String pisteIgnoree() { return this.pisteIgnoree; }

   public boolean videoBruteSeule() { return this.videoBruteSeule; }

   public int epoque() { return this.epoque; }
}
