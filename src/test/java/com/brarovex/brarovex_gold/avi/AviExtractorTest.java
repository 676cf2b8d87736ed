/*
 * Reads AVI files made at test time (ffmpeg, or a small OpenDML writer below) through the
 * extractor that ExtracteursAviAvecBourrage puts in place of media3's, and checks the tracks,
 * durations, key frames, seek points and sample dates they hold.
 */
package com.brarovex.brarovex_gold.avi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.net.Uri;
import androidx.media3.common.C;
import androidx.media3.common.DataReader;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.FileDataSource;
import androidx.media3.extractor.DefaultExtractorInput;
import androidx.media3.extractor.DefaultExtractorsFactory;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Robolectric supplies android.net.Uri for Uri.fromFile in lire and the other Android classes
 * media3 touches.
 */
@RunWith(RobolectricTestRunner.class)
public class AviExtractorTest {
  /**
   * Holds the ffmpeg outputs and the OpenDML file, and is emptied after each test.
   */
  @Rule public TemporaryFolder dossier = new TemporaryFolder();

  /**
   * extraire takes the AviExtractor from this factory, and the tests then read pisteIgnoree() and
   * videoBruteSeule() from it.
   */
  private final ExtracteursAviAvecBourrage fabrique =
      new ExtracteursAviAvecBourrage(new DefaultExtractorsFactory());
  /**
   * Counts the calls of the listener that extraire hands to ecouter; JUnit makes a new instance
   * per test, so each test starts at 0.
   */
  private int alertes;

  /** What the extractor gave: formats, durations, seek map, samples {date, flags, size}. */
  private static final class Lu implements ExtractorOutput {
    /**
     * Set by extraire and reused by chercher to seek and read again.
     */
    Extractor extracteur;
    final Map<Integer, Format> formats = new TreeMap<>();
    final Map<Integer, Long> durees = new TreeMap<>();
    /**
     * One list per track id, created when the track is declared, so a track with no samples still
     * has an empty list.
     */
    final Map<Integer, List<long[]>> echantillons = new TreeMap<>();
    SeekMap seekMap;

    @Override
    public TrackOutput track(int id, int type) {
      List<long[]> liste = echantillons.computeIfAbsent(id, k -> new ArrayList<>());
      return new TrackOutput() {
        @Override public void format(Format format) { formats.put(id, format); }
        @Override public void durationUs(long d) { durees.put(id, d); }
        @Override public int sampleData(DataReader in, int n, boolean fin, int partie)
            throws IOException {
          // Reads and drops up to n bytes and returns the count actually read; the extractor calls
          // again for any rest.
          int lus = in.read(new byte[n], 0, n);
          if (lus == C.RESULT_END_OF_INPUT) throw new EOFException();
          return lus;
        }
        @Override public void sampleData(ParsableByteArray d, int n, int partie) { d.skipBytes(n); }
        @Override public void sampleMetadata(long t, int flags, int taille, int decalage,
            CryptoData c) {
          // Offset and crypto data are dropped; each sample is kept as {date in µs, flags, size}.
          liste.add(new long[] {t, flags, taille});
        }
      };
    }

    @Override public void endTracks() {}

    @Override public void seekMap(SeekMap s) { seekMap = s; }

    /**
     * Column col of every sample of the track, in arrival order: 0 for dates, 1 for flags, 2 for
     * sizes.
     */
    long[] colonne(int piste, int col) {
      return echantillons.get(piste).stream().mapToLong(e -> e[col]).toArray();
    }

    /** Sample numbers of the key frames of a track. */
    int[] cles(int piste) {
      long[] flags = colonne(piste, 1);
      return IntStream.range(0, flags.length)
          .filter(i -> (flags[i] & C.BUFFER_FLAG_KEY_FRAME) != 0).toArray();
    }

    /** Seeks to the first point for timeUs and reads again from there. */
    SeekMap.SeekPoints chercher(File f, long timeUs) throws IOException {
      // first is the point at or before timeUs and second the next one; only first is used to
      // restart reading.
      SeekMap.SeekPoints points = seekMap.getSeekPoints(timeUs);
      extracteur.seek(points.first.position, points.first.timeUs);
      // Samples are cleared but formats and durations are kept, so after the call the lists start
      // at the seek point.
      echantillons.values().forEach(List::clear);
      lire(extracteur, f, points.first.position);
      return points;
    }
  }

  private Lu extraire(File f) throws IOException {
    Lu lu = new Lu();
    fabrique.ecouter(() -> alertes++);
    for (Extractor e : fabrique.createExtractors()) {
      if (e instanceof AviExtractor) lu.extracteur = e;
    }
    // init must come before the first read so that track and seekMap calls reach lu.
    lu.extracteur.init(lu);
    lire(lu.extracteur, f, 0);
    return lu;
  }

  /**
   * Runs the extractor to the end. Each RESULT_SEEK reopens the file at the position the extractor
   * put in cible, because this input cannot jump.
   */
  private static void lire(Extractor ex, File f, long position) throws IOException {
    PositionHolder cible = new PositionHolder();
    int r = Extractor.RESULT_SEEK;
    while (r == Extractor.RESULT_SEEK) {
      FileDataSource source = new FileDataSource();
      long n = source.open(new DataSpec.Builder().setUri(Uri.fromFile(f)).setPosition(position).build());
      // The third argument is the whole stream length: the start position plus the n bytes left
      // from it.
      DefaultExtractorInput in = new DefaultExtractorInput(source, position, position + n);
      // Reads until the result is something other than RESULT_CONTINUE; RESULT_END_OF_INPUT also
      // ends the outer loop.
      do r = ex.read(in, cible); while (r == Extractor.RESULT_CONTINUE);
      source.close();
      position = cible.position;
    }
  }

  /**
   * Needs ffmpeg on the PATH. The arguments are split on single spaces, so none of them may hold a
   * space, and the output file is added last.
   */
  private File ffmpeg(String nom, String arguments) throws Exception {
    File f = new File(dossier.getRoot(), nom);
    List<String> commande = new ArrayList<>(Arrays.asList("ffmpeg", "-v", "error", "-y"));
    commande.addAll(Arrays.asList(arguments.split(" ")));
    commande.add(f.getPath());
    Process p = new ProcessBuilder(commande).redirectErrorStream(true).start();
    // All output is read before waitFor, so a full pipe cannot stall the process; a non-zero exit
    // fails with that output as the message.
    String sortie = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    assertEquals(sortie, 0, p.waitFor());
    return f;
  }

  /**
   * n dates spaced pasUs apart from 0; for example, pas(3, 50_000) is {0, 50000, 100000}.
   */
  private static long[] pas(int n, long pasUs) {
    return LongStream.range(0, n).map(i -> i * pasUs).toArray();
  }

  @Test
  public void audioSeulPcmEtMp3() throws Exception {
    // 1 s at 8000 Hz in 400-sample frames gives 20 chunks, each 400/8000 = 50 ms long.
    File pcm = ffmpeg("pcm.avi", "-f lavfi -i sine=d=1:sample_rate=8000:samples_per_frame=400 -c:a pcm_s16le");
    Lu lu = extraire(pcm);
    Format format = lu.formats.get(0);
    assertEquals(1, lu.formats.size());
    assertEquals(MimeTypes.AUDIO_RAW, format.sampleMimeType);
    assertEquals(C.ENCODING_PCM_16BIT, format.pcmEncoding);
    assertEquals(8000, format.sampleRate);
    assertEquals(1, format.channelCount);
    assertEquals(1_000_000L, (long) lu.durees.get(0));
    assertEquals(1_000_000L, lu.seekMap.getDurationUs());
    assertArrayEquals(pas(20, 50_000), lu.colonne(0, 0));
    // Every PCM chunk counts as a key frame.
    assertEquals(20, lu.cles(0).length);
    // 520 ms falls in chunk 10 (500 ms), so reading again yields chunks 10 to 19.
    SeekMap.SeekPoints points = lu.chercher(pcm, 520_000);
    assertEquals(500_000, points.first.timeUs);
    assertArrayEquals(Arrays.copyOfRange(pas(20, 50_000), 10, 20), lu.colonne(0, 0));

    // MP3 a debit variable (sampleSize 0) : un bloc = une trame de 576 echantillons a 22050 Hz.
    lu = extraire(ffmpeg("mp3.avi", "-f lavfi -i sine=d=1:sample_rate=22050 -c:a libmp3lame"));
    assertEquals(MimeTypes.AUDIO_MPEG, lu.formats.get(0).sampleMimeType);
    assertEquals(22050, lu.formats.get(0).sampleRate);
    long[] dates = lu.colonne(0, 0);
    // One frame lasts 576/22050 s ≈ 26.1 ms, so 1 s holds about 38 frames; more than 35 leaves
    // room for encoder padding.
    assertTrue(dates.length > 35);
    for (int i = 0; i < dates.length; i++) {
      // Dates allow 2 µs of rounding; for example, frame 1 lies at ≈ 26122 µs.
      assertEquals(i * 576_000_000.0 / 22050, dates[i], 2);
    }
    assertEquals(dates.length * 576_000_000.0 / 22050, lu.durees.get(0), 1);
  }

  @Test
  public void videoMpeg4AvecAudioCleToutesLesCinqImages() throws Exception {
    // 10 fps for 2 s gives 20 frames 100 ms apart, and 800 samples at 8000 Hz also make 100 ms
    // audio chunks; -g 5 puts key frames at 0, 5, 10 and 15.
    File f = ffmpeg("mp4v.avi", "-f lavfi -i testsrc=s=64x48:r=10:d=2"
        + " -f lavfi -i sine=d=2:sample_rate=8000:samples_per_frame=800 -c:v mpeg4 -g 5 -c:a pcm_s16le");
    Lu lu = extraire(f);
    assertEquals(MimeTypes.VIDEO_MP4V, lu.formats.get(0).sampleMimeType);
    assertEquals(64, lu.formats.get(0).width);
    assertEquals(48, lu.formats.get(0).height);
    assertEquals(MimeTypes.AUDIO_RAW, lu.formats.get(1).sampleMimeType);
    assertEquals(2_000_000L, (long) lu.durees.get(0));
    assertEquals(2_000_000L, (long) lu.durees.get(1));
    assertArrayEquals(pas(20, 100_000), lu.colonne(0, 0));
    assertArrayEquals(pas(20, 100_000), lu.colonne(1, 0));
    assertArrayEquals(new int[] {0, 5, 10, 15}, lu.cles(0));
    // The key frames around 700 ms are frame 5 (500 ms) and frame 10 (1 s).
    SeekMap.SeekPoints points = lu.chercher(f, 700_000);
    assertEquals(500_000, points.first.timeUs);
    assertEquals(1_000_000, points.second.timeUs);
    assertArrayEquals(Arrays.copyOfRange(pas(20, 100_000), 5, 20), lu.colonne(0, 0));
    assertEquals(0, lu.cles(0)[0]);
    // Audio chunks are interleaved with video, so the first audio chunk read after the seek dates
    // from at or before the key frame.
    assertTrue(lu.colonne(1, 0)[0] <= 500_000);
  }

  @Test
  public void h264AvecImagesBDateesDansLOrdreDAffichage() throws Exception {
    // 25 fps gives 40 ms per frame and 25 frames in 1 s; keyint 12 with 2 fixed B frames gives
    // keys at 0, 12 and 24.
    File f = ffmpeg("h264.avi", "-f lavfi -i testsrc=s=64x48:r=25:d=1 -c:v libx264 -x264-params"
        + " bframes=2:b-adapt=0:b-pyramid=0:keyint=12:min-keyint=12:scenecut=0");
    Lu lu = extraire(f);
    assertEquals(MimeTypes.VIDEO_H264, lu.formats.get(0).sampleMimeType);
    assertEquals(1_000_000L, (long) lu.durees.get(0));
    // Ordre de decodage I P B B P B B ... : rang d'affichage de chaque bloc.
    int[] affichage = {0, 3, 1, 2, 6, 4, 5, 9, 7, 8, 11, 10, 12, 15, 13, 14, 18, 16, 17, 21, 19,
        20, 23, 22, 24};
    // Each date is the display rank × 40 ms; for example, the second block, a P frame of rank 3,
    // lies at 120000.
    assertArrayEquals(Arrays.stream(affichage).mapToLong(i -> i * 40_000L).toArray(),
        lu.colonne(0, 0));
    assertArrayEquals(new int[] {0, 12, 24}, lu.cles(0));
    // 500 ms lands on key frame 12 (480 ms); the next blocks have ranks 15 and 13, hence 600000
    // and 520000.
    lu.chercher(f, 500_000);
    assertArrayEquals(new long[] {480_000, 600_000, 520_000},
        Arrays.copyOf(lu.colonne(0, 0), 3));
  }

  @Test
  public void openDmlEnDeuxSegmentsLuJusquAuBout() throws Exception {
    File f = openDml(false);
    Lu lu = extraire(f);
    assertEquals(MimeTypes.VIDEO_MJPEG, lu.formats.get(0).sampleMimeType);
    // 20 frames at 25 fps across both RIFF segments give 800 ms.
    assertEquals(800_000, lu.seekMap.getDurationUs());
    assertEquals(800_000L, (long) lu.durees.get(1));
    assertArrayEquals(pas(20, 40_000), lu.colonne(0, 0));
    // Audio date par octets : 640 octets = 320 echantillons a 8000 Hz = 40 ms.
    assertArrayEquals(pas(20, 40_000), lu.colonne(1, 0));
    // Key frames every 5 frames, with numbering running on into the AVIX segment.
    assertArrayEquals(new int[] {0, 5, 10, 15}, lu.cles(0));
    SeekMap.SeekPoints points = lu.chercher(f, 500_000);
    // 500 ms lies between frame 10 (400 ms, the first of AVIX) and frame 15 (600 ms), so the seek
    // position falls in the second half of the file.
    assertEquals(400_000, points.first.timeUs);
    assertEquals(600_000, points.second.timeUs);
    assertTrue(points.first.position > f.length() / 2);
    assertArrayEquals(Arrays.copyOfRange(pas(20, 40_000), 10, 20), lu.colonne(0, 0));
    assertArrayEquals(Arrays.copyOfRange(pas(20, 40_000), 10, 20), lu.colonne(1, 0));
    assertEquals(0, alertes);
  }

  @Test
  public void openDmlIncoherentRepliSurLePremierSegment() throws Exception {
    // With the second ix01 naming 00dc, the extractor keeps only the first segment: 10 video
    // samples, no seeking, "segmentsAVIX" reported and one alert.
    Lu lu = extraire(openDml(true));
    assertFalse(lu.seekMap.isSeekable());
    assertEquals(10, lu.echantillons.get(0).size());
    assertEquals("segmentsAVIX", fabrique.pisteIgnoree());
    assertEquals(1, alertes);
  }

  @Test
  public void videoRvbBruteIgnoreeEtSignalee() throws Exception {
    Lu lu = extraire(ffmpeg("rvb.avi", "-f lavfi -i testsrc=s=32x24:r=5:d=1"
        + " -f lavfi -i sine=d=1:sample_rate=8000 -c:v rawvideo -pix_fmt bgr24 -c:a pcm_s16le"));
    // Only track 1 (audio) gets a format; the bgr24 video track 0 is reported as "video:0".
    assertEquals(List.of(1), new ArrayList<>(lu.formats.keySet()));
    assertEquals("video:0", fabrique.pisteIgnoree());
    assertTrue(fabrique.videoBruteSeule());
    assertEquals(1, alertes);
  }

  /**
   * OpenDML file: RIFF 'AVI ' then RIFF 'AVIX', each with 10 MJPEG frames (key every 5) and 10
   * PCM chunks of 40 ms, indexed by ix## chunks that the indx super-indexes point to; no idx1.
   * autrePiste gives the last ix## another stream's chunk id.
   */
  private File openDml(boolean autrePiste) throws IOException {
    // 2^18 = 262144 bytes holds the headers plus 2 × 10 × (8+8000 + 8+640) = 173120 bytes of
    // chunks.
    ByteBuffer b = ByteBuffer.allocate(1 << 18).order(ByteOrder.LITTLE_ENDIAN);
    int riff = ouvrir(b, "RIFF", "AVI ");
    int hdrl = ouvrir(b, "LIST", "hdrl");
    int avih = ouvrir(b, "avih", null);
    // avih: 40000 µs per frame, 10 frames (first segment), 2 streams, 64×48.
    entiers(b, 40000, 0, 0, 0, 10, 0, 2, 0, 64, 48, 0, 0, 0, 0);
    fermer(b, avih);
    int[] indx = new int[2];
    for (int s = 0; s < 2; s++) {
      int strl = ouvrir(b, "LIST", "strl");
      int strh = ouvrir(b, "strh", null);
      fourcc(b, s == 0 ? "vidsMJPG" : "auds\0\0\0\0");
      // strh after the type and handler: scale 1 with rate 25 (video) or 8000 (audio), length 20
      // frames or 6400 samples, quality -1 and sample size 0 or 2; 6400 × 2 bytes = 20 × 640.
      entiers(b, 0, 0, 0, 1, s == 0 ? 25 : 8000, 0, s == 0 ? 20 : 6400, 0, -1, s * 2, 0, 0);
      fermer(b, strh);
      int strf = ouvrir(b, "strf", null);
      if (s == 0) {
        // BITMAPINFOHEADER: size 40, 64×48, and 0x180001 packs 1 plane with 24 bits, followed by
        // the MJPG compression and five zeros.
        entiers(b, 40, 64, 48, 0x180001);
        fourcc(b, "MJPG");
        entiers(b, 0, 0, 0, 0, 0);
      } else {
        // WAVEFORMATEX: 0x10001 is PCM tag 1 with 1 channel, 8000 Hz at 16000 bytes/s, and
        // 0x100002 is block align 2 with 16 bits.
        entiers(b, 0x10001, 8000, 16000, 0x100002);
      }
      fermer(b, strf);
      int x = ouvrir(b, "indx", null);
      // Super-index header: 4 longs per entry and index type 0 (index of indexes), with 2 entries
      // in use.
      entiers(b, 4, 2);
      fourcc(b, s == 0 ? "00dc" : "01wb");
      entiers(b, 0, 0, 0);
      indx[s] = b.position();
      // Leaves the two 16-byte entries (offset, size, duration) empty; the loop below fills them
      // once each ix## is written, from indx[s].
      b.position(b.position() + 32);
      fermer(b, x);
      fermer(b, strl);
    }
    fermer(b, hdrl);
    for (int seg = 0; seg < 2; seg++) {
      if (seg == 1) {
        fermer(b, riff);
        riff = ouvrir(b, "RIFF", "AVIX");
      }
      int movi = ouvrir(b, "LIST", "movi");
      // File positions of each chunk's data, after its 8-byte header, which the ix## entries point
      // to.
      int[][] donnees = new int[2][10];
      for (int i = 0; i < 10; i++) {
        for (int s = 0; s < 2; s++) {
          int bloc = ouvrir(b, s == 0 ? "00dc" : "01wb", null);
          donnees[s][i] = b.position();
          // 8000 bytes per MJPEG frame, and 640 bytes = 320 samples × 2 bytes = 40 ms of audio.
          b.position(b.position() + (s == 0 ? 8000 : 640));
          fermer(b, bloc);
        }
      }
      for (int s = 0; s < 2; s++) {
        int debut = b.position();
        int ix = ouvrir(b, s == 0 ? "ix00" : "ix01", null);
        // Standard index: 2 longs per entry and index type 1 (index of chunks), with 10 entries.
        entiers(b, 0x01000002, 10);
        fourcc(b, s == 0 || (autrePiste && seg == 1) ? "00dc" : "01wb");
        // A base offset of 0 plus a reserved int, so each entry's offset is an absolute file
        // position.
        entiers(b, 0, 0, 0);
        for (int i = 0; i < 10; i++) {
          // Bit 31 of the size marks a non-key chunk: video frames 1–4 and 6–9 of each segment;
          // audio is never marked.
          entiers(b, donnees[s][i], (s == 0 && i % 5 != 0 ? 0x80000000 : 0) | (s == 0 ? 8000 : 640));
        }
        fermer(b, ix);
        // Entry seg of the super index: the position of the ix## chunk's fourcc and the chunk's
        // full length, header included.
        b.putLong(indx[s] + 16 * seg, debut).putInt(indx[s] + 16 * seg + 8, b.position() - debut);
      }
      fermer(b, movi);
    }
    fermer(b, riff);
    File f = new File(dossier.getRoot(), "odml.avi");
    try (FileOutputStream sortie = new FileOutputStream(f)) {
      // Only the bytes written so far go to the file, not the whole buffer.
      sortie.write(b.array(), 0, b.position());
    }
    return f;
  }

  /**
   * Writes the fourcc, a size of 0 to be patched, and an optional list type; it returns the
   * position of the size field for fermer.
   */
  private static int ouvrir(ByteBuffer b, String fcc, String type) {
    fourcc(b, fcc);
    int taille = b.position();
    b.putInt(0);
    if (type != null) fourcc(b, type);
    return taille;
  }

  private static void fermer(ByteBuffer b, int taille) {
    // The size counts every byte after the size field, list type included.
    b.putInt(taille, b.position() - taille - 4);
  }

  private static void fourcc(ByteBuffer b, String s) {
    // ISO-8859-1 gives one byte per char, so "auds\0\0\0\0" writes the type followed by four zero
    // bytes.
    b.put(s.getBytes(StandardCharsets.ISO_8859_1));
  }

  private static void entiers(ByteBuffer b, int... valeurs) {
    for (int v : valeurs) b.putInt(v);
  }
}
