/*
 * Parses AVI containers, including OpenDML files whose data continues past the first RIFF segment,
 * and feeds each kept stream's chunks to a media3 track. read() is a state machine that moves from
 * the RIFF header to the hdrl list, to the movi list, to an index, and then to sample reading.
 * Every step may set pendingReposition, which the next read() consumes first by skipping forward
 * or asking for a seek. Stream headers become AviStreamIndex readers, whose key-frame tables come
 * either from idx1 or from the ix## indexes reached through each stream's indx super-index. A
 * failed OpenDML pass resets those tables and falls back to idx1 or an unseekable map. H.264
 * frames pass through a reorderer that finDeLecture drains at the end. init() must run before
 * read(), and seek() rewinds every reader and chooses the state to resume in.
 */
package com.brarovex.brarovex_gold.avi;

import androidx.annotation.Nullable;
import androidx.media3.common.C;
import androidx.media3.common.Format;
import androidx.media3.common.MimeTypes;
import androidx.media3.common.ParserException;
import androidx.media3.common.util.Assertions;
import androidx.media3.common.util.Log;
import androidx.media3.common.util.ParsableByteArray;
import androidx.media3.common.util.UnstableApi;
import androidx.media3.common.util.Util;
import androidx.media3.extractor.Extractor;
import androidx.media3.extractor.ExtractorInput;
import androidx.media3.extractor.ExtractorOutput;
import androidx.media3.extractor.NoOpExtractorOutput;
import androidx.media3.extractor.PositionHolder;
import androidx.media3.extractor.SeekMap;
import androidx.media3.extractor.TrackOutput;
import androidx.media3.extractor.text.SubtitleParser;
import androidx.media3.extractor.text.SubtitleTranscodingExtractorOutput;

import java.io.IOException;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeSet;

/**
 * Extracts samples and track {@link Format Formats} from Avi byte streams, including OpenDML
 * files split into several RIFF segments.
 */
@UnstableApi
public final class AviExtractor implements Extractor {

  /**
   * These constants are compared against values read with readLittleEndianInt, so each equals the
   * code's four bytes taken as a little-endian int.
   */
  public static final int FOURCC_AVI_ = 541677121;
  public static final int FOURCC_JUNK = 1263424842;
  public static final int FOURCC_LIST = 1414744396;
  public static final int FOURCC_RIFF = 1179011410;
  /** Track type for audio tracks. */
  public static final int FOURCC_auds = 1935963489;
  public static final int FOURCC_avih = 1751742049;
  public static final int FOURCC_dmlh = 1751936356;
  public static final int FOURCC_hdrl = 1819436136;
  public static final int FOURCC_idx1 = 829973609;
  public static final int FOURCC_indx = 2019847785;
  public static final int FOURCC_movi = 1769369453;
  /**
   * Matched against child chunk types of the hdrl list to find the odml list when the stream
   * extends past the first RIFF.
   */
  static final int FOURCC_odml = 1819108463;
  public static final int FOURCC_strf = 1718776947;
  public static final int FOURCC_strh = 1752331379;
  public static final int FOURCC_strl = 1819440243;
  public static final int FOURCC_strn = 1852994675;
  public static final int FOURCC_txts = 1937012852;
  /** Track type for video tracks. */
  public static final int FOURCC_vids = 1935960438;

  /**
   * Marks int parameters that take combinations of the FLAG_ constants; source retention only, so
   * it has no runtime effect.
   */
  @Documented
  @Target(ElementType.TYPE_USE)
  @Retention(RetentionPolicy.SOURCE)
  public @interface Flags {}

  /** Flag to emit subtitle samples without parsing them during extraction. */
  public static final int FLAG_EMIT_RAW_SUBTITLE_DATA = 1;

  /**
   * Used only for the missing strh or strf warnings; every other log line in this class uses a
   * separate literal tag.
   */
  private static final String TAG = "AviExtractor";

  /** Smallest offset to reload data instead of skipping it. */
  private static final long RELOAD_MINIMUM_SEEK_DISTANCE = 256 * 1024;

  /**
   * Bit tested on the flags word of each idx1 entry to decide whether that chunk is recorded as a
   * key frame.
   */
  private static final int AVIIF_KEYFRAME = 0x00000010;
  /**
   * Size of the fixed header that this code reads from both indx and ix## bodies. For ix## that is
   * 2+1+1+4+4+8+4 = 24 bytes, and for indx it is 2+1+1+4+4+12 = 24. It is also the minimum
   * accepted size and is subtracted before dividing by the entry size: 8 bytes per ix## entry, 16
   * per indx entry.
   */
  private static final int ENTETE_INDEX_STANDARD = 24;

  /**
   * The normal progression is 0, 1, 2, 3, then 4 and 5 (idx1) or 7 (OpenDML), then 6. seek()
   * re-enters at 0, 3 or 6.
   */
  private static final int STATE_SKIPPING_TO_HDRL = 0;
  private static final int STATE_READING_HDRL_HEADER = 1;
  private static final int STATE_READING_HDRL_BODY = 2;
  private static final int STATE_FINDING_MOVI_HEADER = 3;
  private static final int STATE_FINDING_IDX1_HEADER = 4;
  private static final int STATE_READING_IDX1_BODY = 5;
  private static final int STATE_READING_SAMPLES = 6;
  private static final int STATE_LECTURE_INDEX_OPENDML = 7;

  // Taille max acceptée de l'ensemble des index ix## OpenDML : 25 165 824 = 24 Mo.
  static final long OCTETS_MAX_INDEX = 25165824L;
  /**
   * signalerSiPlusieursSegments returns early when fewer than 20 bytes lie beyond the first RIFF,
   * so a short trailing remainder never triggers the OpenDML plan.
   */
  static final int EXCEDENT_MIN_SEGMENT_SUIVANT = 20;
  /**
   * The OpenDML plan is refused when its counted jumps, including the final return to movi, exceed
   * 12.
   */
  static final int SAUTS_MAX_INDEX = 12;
  /**
   * An ix## entry that starts less than 65536 bytes after the current zone's end joins that zone,
   * and the gap bytes are read along with it. For example, a zone ending at 1,000,000 absorbs an
   * entry at 1,050,000, and the 50,000-byte gap is read too.
   */
  static final long ECART_LU_D_UN_TRAIT = 0x10000;
  static final boolean DATES_H264_DANS_L_ORDRE_D_AFFICHAGE = true;

  /**
   * May be null; every notification below is guarded, so the extractor also works without it.
   */
  private final ExtracteursAviAvecBourrage fabrique;
  /**
   * Snapshot taken from fabrique at construction and passed back with every notification. It is 0
   * when there is no fabrique.
   */
  private final int epoque;
  /**
   * Unsigned 32-bit size field of the first RIFF header, filled in STATE_SKIPPING_TO_HDRL; -1
   * until then.
   */
  private long tailleRiff = -1;
  /**
   * Input length from getLength(), which can be C.LENGTH_UNSET. In that case
   * octetsApresLePremierRiff returns 0 and no OpenDML plan is attempted.
   */
  private long longueurFlux = -1;
  /**
   * Set to longueurFlux only when all segments' indexes have been read; it then bounds sample
   * reading instead of the first movi list's end.
   */
  private long finDuFlux = -1;
  /**
   * Only reported in the completion log.
   */
  private long imagesDmlhLues = -1;
  private boolean seekMapHasBeenOutput;
  /**
   * Carries the idx1 size read in STATE_FINDING_IDX1_HEADER over to the body read in the next
   * call.
   */
  private int idx1BodySize;
  /**
   * Distinct qwBaseOffset values seen in ix## headers; only its size is used, for the segment
   * count in the log.
   */
  private final TreeSet<Long> basesSegments = new TreeSet<>();
  /**
   * Counts requests that resolvePendingReposition turned into real seeks while in
   * STATE_LECTURE_INDEX_OPENDML.
   */
  private int sautsIndexOpenDml;
  /**
   * -1 means no move is pending; any other value is an absolute target that the next read() moves
   * to before doing anything else.
   */
  private long pendingReposition;
  /**
   * Once true, moviEnd and finDuFlux become the stream length, and readMoviChunks skips later RIFF
   * headers and the ix## zones.
   */
  private boolean tousSegmentsLus;
  /**
   * Running total of ix## zone bytes read, for the log only.
   */
  private long octetsIndexLus;
  /**
   * Non-null from a successful preparerTousLesSegments until completion or failure; finding movi
   * while it is set routes to the OpenDML state.
   */
  private @Nullable AviIndexBuffer planOpenDml;
  /**
   * Index of the next zone in planOpenDml to read; reset to 0 each time the movi header sends
   * control to the OpenDML state.
   */
  private int groupeCourant;
  /**
   * Set when an audio or video stream is dropped; preparerTousLesSegments then refuses to build a
   * plan.
   */
  private boolean pisteAudioVideoIgnoree;
  private boolean videoBruteIgnoree;
  /**
   * Counts kept video streams, so that fabrique learns whether the only video was raw RGB that got
   * dropped.
   */
  private int pistesVideoLues;
  /**
   * Sorted zone starts and zone ends used by finDeZone. They stay empty unless a plan was
   * prepared, and are cleared again on failure.
   */
  private long[] debutZones = new long[0];
  private long[] finZones = new long[0];
  // Par piste : dernière position de bloc lue dans les index OpenDML.
  private long[] dernierePosition = new long[0];
  // Plus grande position de bloc indexée : doit dépasser le 1er segment.
  private long plusGrandePosition;
  /**
   * Starts as the avih estimate and is raised to the longest stream duration found.
   */
  private long durationUs;

  /**
   * Twelve bytes cover a RIFF header or a LIST header with its list type. sniff() leaves the RIFF
   * size in bytes 4 to 7 for read().
   */
  private final ParsableByteArray scratch;
  /**
   * In STATE_READING_HDRL_HEADER, size receives the LIST size field and listType the list type.
   */
  private final AviChunkCounters chunkHeaderHolder;

  /**
   * True when FLAG_EMIT_RAW_SUBTITLE_DATA is clear, which makes init() wrap the output for
   * subtitle transcoding.
   */
  private final boolean parseSubtitlesDuringExtraction;
  private final SubtitleParser.Factory subtitleParserFactory;

  /**
   * Starts as a no-op output, so any track or seek-map call made before init() is discarded rather
   * than failing on null.
   */
  private ExtractorOutput extractorOutput;
  private int state;
  /**
   * Position of the first 'movi' LIST header; -1 until it is found. Sample reading and seeks to 0
   * return here.
   */
  private long moviStart;
  /**
   * End of the first movi list (header position + LIST size + 8), or the stream end once all
   * segments are read. readMoviChunks stops at it.
   */
  private long moviEnd;
  /**
   * LIST size of hdrl, which includes the 4-byte list type; that is why the body read is hdrlSize
   * - 4 bytes.
   */
  private int hdrlSize;
  private @Nullable AviHeader aviHeader;
  /**
   * One reader per kept stream, in strl order. Position p here is the track number stored in the
   * third element of each OpenDML plan entry.
   */
  private AviStreamIndex[] chunkReaders;
  /**
   * Non-null while a chunk's payload is only partly passed to its track; the next read() continues
   * it without parsing a header.
   */
  private @Nullable AviStreamIndex currentChunkReader;

  /** Creates a new extractor instance. */
  @Deprecated
  public AviExtractor() {
    // Keeps subtitle data raw and supplies a factory that cannot parse, so subtitles are never
    // transcoded.
    this(/* flags= */ FLAG_EMIT_RAW_SUBTITLE_DATA, SubtitleParser.Factory.UNSUPPORTED);
  }

  /**
   * Creates a new extractor instance.
   *
   * @param flags Flags that control the extractor's behavior.
   * @param subtitleParserFactory The {@link SubtitleParser.Factory} for parsing subtitles during
   *     extraction.
   */
  public AviExtractor(@Flags int flags, SubtitleParser.Factory subtitleParserFactory) {
    // No fabrique: ignored streams and OpenDML fallbacks are only logged.
    this(flags, subtitleParserFactory, null);
  }

  /** Avec suivi des pistes ignorées et des segments AVIX par la fabrique. */
  public AviExtractor(
      @Flags int flags,
      SubtitleParser.Factory subtitleParserFactory,
      @Nullable ExtracteursAviAvecBourrage fabrique) {
    this.fabrique = fabrique;
    this.epoque = fabrique == null ? 0 : fabrique.epoque();
    this.subtitleParserFactory = subtitleParserFactory;
    // The flag set means raw output, so flags = 0 turns subtitle parsing on.
    this.parseSubtitlesDuringExtraction = (flags & FLAG_EMIT_RAW_SUBTITLE_DATA) == 0;
    scratch = new ParsableByteArray(12);
    chunkHeaderHolder = new AviChunkCounters();
    extractorOutput = new NoOpExtractorOutput();
    chunkReaders = new AviStreamIndex[0];
    moviStart = -1;
    moviEnd = -1;
    hdrlSize = -1;
    durationUs = C.TIME_UNSET;
  }

  /** Pistes lues, pour la table de recherche. */
  public static AviStreamIndex[] getChunkReaders(AviExtractor extractor) {
    // Returns the live array, so changes made later by the OpenDML pass or by seek() are visible
    // through it.
    return extractor.chunkReaders;
  }

  /** Indique si les index de tous les segments ont été lus. */
  public static boolean isTousSegmentsLus(AviExtractor extractor) {
    // Becomes true only after terminerTousLesSegments succeeds; a failed OpenDML pass leaves it
    // false.
    return extractor.tousSegmentsLus;
  }

  /**
   * Peeks the 12-byte RIFF header (id, size, form type) without consuming it. The bytes stay in
   * scratch, where read() takes the RIFF size from them.
   */
  @Override
  public boolean sniff(ExtractorInput input) throws IOException {
    input.peekFully(scratch.getData(), 0, 12);
    scratch.setPosition(0);
    if (scratch.readLittleEndianInt() != AviExtractor.FOURCC_RIFF) {
      return false;
    }

    // The size field is skipped here; STATE_SKIPPING_TO_HDRL reads it straight from bytes 4 to 7.
    scratch.skipBytes(4); // chunkSize

    return scratch.readLittleEndianInt() == FOURCC_AVI_;
  }

  @Override
  public void init(ExtractorOutput output) {
    // Every init starts from the RIFF header, and no reposition from an earlier session carries
    // over.
    state = STATE_SKIPPING_TO_HDRL;
    extractorOutput = parseSubtitlesDuringExtraction
        ? new SubtitleTranscodingExtractorOutput(output, subtitleParserFactory)
          : output;
    pendingReposition = -1;
  }

  /**
   * Rewinds every reader to a key frame, then chooses the resume state; the input is expected to
   * be at position on the next read().
   */
  @Override
  public void seek(long position, long timeUs) {
    // Any target set before the seek is dropped, and a partly read chunk is abandoned.
    pendingReposition = -1;
    currentChunkReader = null;
    for (AviStreamIndex chunkReader : chunkReaders) {
      // Réarme le réordonnanceur.
      AviH264PtsReorderer reord = chunkReader.reorderer;
      if (reord != null) {
        // Clears all buffered frames and timing state so that reordering restarts cleanly from the
        // new key frame.
        reord.currentChunkSize = 0;
        reord.reorderQueue.clear();
        reord.pendingFrames.clear();
        reord.timestampQueue.clear();
        reord.lastTimestampUs = 0;
        reord.outputStarted = false;
      }
      if (chunkReader.keyFrameCount == 0) {
        // Aucune entrée d'index : reprise au début de la piste.
        chunkReader.currentChunkIndex = 0;
        // A reader with no index restarts at its first chunk whatever the position.
        chunkReader.bytesRead = 0;
      } else if (chunkReader.timestampsFromBytes) {
        // Byte-timed readers take the first key frame at or after position and restore the byte
        // count used for timestamps. For example, with offsets {100, 5000, 9000} and position
        // 6000, the ceil search picks 9000, whereas the floor search below picks 5000.
        int chunkIndex =
            Util.binarySearchCeil(chunkReader.keyFrameOffsets, position, true, true);
        chunkReader.currentChunkIndex = chunkReader.keyFrameIndices[chunkIndex];
        chunkReader.bytesRead = chunkReader.keyFrameBytePositions[chunkIndex];
      } else {
        int chunkIndex =
            Util.binarySearchFloor(chunkReader.keyFrameOffsets, position, true, true);
        // Only the chunk number is restored; the timestamp of chunk n comes from
        // getChunkTimestampUs.
        chunkReader.currentChunkIndex = chunkReader.keyFrameIndices[chunkIndex];
      }
    }
    // Position 0 goes back through the movi header, or through the whole header when no tracks
    // exist yet. Any other position is a chunk offset from the seek map, so reading resumes
    // directly.
    if (position == 0) {
      if (chunkReaders.length == 0) {
        state = STATE_SKIPPING_TO_HDRL;
      } else {
        state = STATE_FINDING_MOVI_HEADER;
      }
    } else {
      state = STATE_READING_SAMPLES;
    }
  }

  @Override
  public @Extractor.ReadResult int read(ExtractorInput input, PositionHolder seekPosition)
      throws IOException {
    // A pending target that needs a real seek returns RESULT_SEEK with the position already stored
    // in seekPosition.
    if (resolvePendingReposition(input, seekPosition)) {
      return RESULT_SEEK;
    }
    switch (state) {
      case STATE_SKIPPING_TO_HDRL:
        // sniff() also refills scratch, which the RIFF size decoding on the next statement depends
        // on.
        if (!sniff(input)) {
          throw ParserException.createForMalformedContainer(
              "AVI Header List not found", /* cause= */ null);
        }
        // Little-endian decoding of the RIFF size. Masking the top byte with 0xFFL widens to long,
        // so bytes 00 00 00 80 give 2147483648 instead of a negative value.
        tailleRiff = scratch.getData()[4] & 0xFF
        | (scratch.getData()[5] & 0xFF) << 8
        | (scratch.getData()[6] & 0xFF) << 16
        | (scratch.getData()[7] & 0xFFL) << 24;
        longueurFlux = input.getLength();
        // Consumes the 12-byte RIFF header so that the hdrl LIST header is next.
        input.skipFully(12);
        state = STATE_READING_HDRL_HEADER;
        return RESULT_CONTINUE;

      case STATE_READING_HDRL_HEADER:
        input.readFully(scratch.getData(), 0, 12);
        scratch.setPosition(0);
        chunkHeaderHolder.chunkType = scratch.readLittleEndianInt();
        chunkHeaderHolder.size = scratch.readLittleEndianInt();
        chunkHeaderHolder.listType = 0;
        // The first chunk after the RIFF header must be a LIST whose type is hdrl; anything else
        // is a malformed container.
        if (chunkHeaderHolder.chunkType != FOURCC_LIST) {
          throw ParserException.createForMalformedContainer(
              "LIST expected, found: " + chunkHeaderHolder.chunkType, /* cause= */ null);
        }
        chunkHeaderHolder.listType = scratch.readLittleEndianInt();
        if (chunkHeaderHolder.listType != FOURCC_hdrl) {
          throw ParserException.createForMalformedContainer(
              "hdrl expected, found: " + chunkHeaderHolder.listType, /* cause= */ null);
        }
        // The size field also counts the list type already consumed, which the body step allows
        // for.
        hdrlSize = chunkHeaderHolder.size;
        state = STATE_READING_HDRL_BODY;
        return RESULT_CONTINUE;

      case STATE_READING_HDRL_BODY:
        // Checks the size before allocating so that a negative or oversized value fails as
        // malformed instead of causing a huge allocation.
        checkChunkBodySize(input, hdrlSize - 4L, "hdrl");
        ParsableByteArray hdrl = new ParsableByteArray(hdrlSize - 4);
        input.readFully(hdrl.getData(), 0, hdrlSize - 4);
        parseHdrlBody(hdrl);
        // parseHdrlBody may have prepared planOpenDml, which changes what happens once movi is
        // found.
        state = STATE_FINDING_MOVI_HEADER;
        return RESULT_CONTINUE;

      case STATE_FINDING_MOVI_HEADER:
        // After the first pass, movi is reached by jumping to its remembered position instead of
        // scanning chunks again.
        if (moviStart != -1 && input.getPosition() != moviStart) {
          pendingReposition = moviStart;
          return RESULT_CONTINUE;
        }
        input.peekFully(scratch.getData(), 0, 12);
        // The header is only peeked, so each branch below decides for itself how much to consume.
        input.resetPeekPosition();
        scratch.setPosition(0);
        chunkHeaderHolder.chunkType = scratch.readLittleEndianInt();
        chunkHeaderHolder.size = scratch.readLittleEndianInt();
        chunkHeaderHolder.listType = 0;
        int listType = scratch.readLittleEndianInt();
        // A RIFF header here is skipped by its 12 bytes, so the scan continues inside that
        // segment.
        if (chunkHeaderHolder.chunkType == FOURCC_RIFF) {
          input.skipFully(12);
          return RESULT_CONTINUE;
        }
        if (chunkHeaderHolder.chunkType != FOURCC_LIST || listType != FOURCC_movi) {
          // Any other chunk is skipped whole: its 8-byte header plus the size field's count of
          // payload.
          pendingReposition = input.getPosition() + chunkHeaderHolder.size + 8;
          return RESULT_CONTINUE;
        }
        moviStart = input.getPosition();
        // The LIST size counts the list type and the data, so the end is start + size + 8. For
        // example, a LIST at 2048 with size 1000 ends at 3056.
        moviEnd = tousSegmentsLus ? finDuFlux : moviStart + chunkHeaderHolder.size + 8;
        if (seekMapHasBeenOutput) {
          // Seek map already published: skip the 12-byte movi header and read chunks.
          pendingReposition = input.getPosition() + 12;
          state = STATE_READING_SAMPLES;
          return RESULT_CONTINUE;
        }
        if (planOpenDml != null) {
          // Lecture des index OpenDML de tous les segments, en repartant de zéro.
          state = STATE_LECTURE_INDEX_OPENDML;
          groupeCourant = 0;
          for (AviStreamIndex cr : chunkReaders) {
            // Tables filled by any earlier pass are cleared so that the OpenDML entries start from
            // empty readers.
            cr.resetIndex();
          }
          Arrays.fill(dernierePosition, -1);
          basesSegments.clear();
          plusGrandePosition = 0;
          // Jump to the first index zone; lireGroupeIndexOpenDml takes over from there.
          pendingReposition = planOpenDml.zoneStarts[0];
          return RESULT_CONTINUE;
        }
        Assertions.checkNotNull(aviHeader);
        // AVIF_HASINDEX : un index idx1 suit la liste 'movi'.
        if ((aviHeader.flags & 0x10) == 0x10) {
          // idx1 is expected immediately after the movi list, hence the jump to moviEnd.
          state = STATE_FINDING_IDX1_HEADER;
          pendingReposition = moviEnd;
        } else {
          // Sans index, le flux se lit sans recherche possible.
          extractorOutput.seekMap(new SeekMap.Unseekable(durationUs));
          // Without an index, reading starts right after the movi header with an unseekable map.
          seekMapHasBeenOutput = true;
          pendingReposition = moviStart + 12;
          state = STATE_READING_SAMPLES;
        }
        return RESULT_CONTINUE;

      case STATE_FINDING_IDX1_HEADER:
        // Only the 8-byte chunk header is consumed; a non-idx1 chunk's payload is then skipped by
        // its size.
        input.readFully(scratch.getData(), 0, 8);
        scratch.setPosition(0);
        int chunkType = scratch.readLittleEndianInt();
        int chunkSize = scratch.readLittleEndianInt();
        if (chunkType == AviExtractor.FOURCC_idx1) {
          state = STATE_READING_IDX1_BODY;
          idx1BodySize = chunkSize;
        } else {
          pendingReposition = input.getPosition() + chunkSize;
        }
        return RESULT_CONTINUE;

      case STATE_READING_IDX1_BODY:
        // Same size guard as for hdrl, applied before allocating the idx1 buffer.
        checkChunkBodySize(input, idx1BodySize, "idx1");
        ParsableByteArray idx1 = new ParsableByteArray(idx1BodySize);
        input.readFully(idx1.getData(), 0, idx1BodySize);
        parseIdx1Body(idx1);
        state = STATE_READING_SAMPLES;
        // Back to the movi LIST header; readMoviChunks steps into it through its LIST handling.
        pendingReposition = moviStart;
        return RESULT_CONTINUE;

      case STATE_READING_SAMPLES:
        return readMoviChunks(input);

      case STATE_LECTURE_INDEX_OPENDML:
        // Reads at most one zone per call; the zone may first request a move to its start.
        lireGroupeIndexOpenDml(input);
        return RESULT_CONTINUE;

      default:
        throw new AssertionError();
    }
  }

  @Override
  public void release() {}

  /**
   * Turns pendingReposition into either a skip or a seek request, and always clears it. A target
   * behind the current position, or more than 256 KiB ahead of it, becomes a seek. For example,
   * from 1000, a target of 200000 is skipped over (199000 bytes), while 300000 exceeds 1000 +
   * 262144 and triggers a seek.
   */
  private boolean resolvePendingReposition(ExtractorInput input, PositionHolder seekPosition)
      throws IOException {
    boolean needSeek = false;
    if (pendingReposition != -1) {
      long currentPosition = input.getPosition();
      if (pendingReposition < currentPosition
          || pendingReposition > currentPosition + RELOAD_MINIMUM_SEEK_DISTANCE) {
        seekPosition.position = pendingReposition;
        needSeek = true;
        // Seeks made while reading OpenDML indexes are counted for the final log.
        if (state == STATE_LECTURE_INDEX_OPENDML) {
          sautsIndexOpenDml++;
        }
      } else {
        // The difference is at most 262144 here, so the int cast cannot truncate.
        input.skipFully((int) (pendingReposition - currentPosition));
      }
    }
    pendingReposition = -1;
    return needSeek;
  }

  /**
   * Sets up the stream readers for the streams headers.
   *
   * @param hdrl The hdrl body, which is a sequence of chunks.
   */
  private void parseHdrlBody(ParsableByteArray hdrl) throws ParserException {
    // The hdrl body is read into ListChunk children; the avih child is mandatory.
    ListChunk hdrlList = ListChunk.parseFrom(FOURCC_hdrl, hdrl);
    if (hdrlList.listType != FOURCC_hdrl) {
      throw ParserException.createForMalformedContainer(
          "Unexpected header list type " + hdrlList.listType, /* cause= */ null);
    }

    @Nullable AviHeader aviHeader = hdrlList.getChild(AviHeader.class);
    if (aviHeader == null) {
      throw ParserException.createForMalformedContainer("AviHeader not found", /* cause= */ null);
    }
    this.aviHeader = aviHeader;
    // Header-only estimate of totalFrames times frame duration; later stream and index durations
    // can only raise it.
    durationUs = (long) aviHeader.totalFrames * aviHeader.frameDurationUs; // d'après l'en-tête

    List<AviStreamIndex> chunkReadersList = new ArrayList<>();
    int trackIndex = 0;

    // trackIndex advances for every strl, including dropped ones, so track ids keep the file's
    // stream numbering.
    for (AviChunk chunk : hdrlList.children) {
      if (chunk.getType() == FOURCC_strl) {
        @Nullable AviStreamIndex chunkReader = processStreamList((ListChunk) chunk, trackIndex++);
        if (chunkReader != null) {
          chunkReadersList.add(chunkReader);
        }
      }
    }

    chunkReaders = chunkReadersList.toArray(new AviStreamIndex[0]);
    // All tracks are declared before any seek map or sample is output.
    extractorOutput.endTracks();
    // Runs after chunkReaders is set because the plan reads each reader's superIndex and chunk
    // ids.
    signalerSiPlusieursSegments(hdrlList);
    // fabrique is told whether a raw RGB video was dropped while no video stream was kept.
    if (fabrique != null)
      fabrique.enTeteLue(epoque, videoBruteIgnoree && pistesVideoLues == 0);
  }

  /**
   * Sets up the seek map and indexes all the samples.
   *
   * @param idx1 The idx1 body, which is a sequence of samples.
   */
  private void parseIdx1Body(ParsableByteArray idx1) {
    // Avi index entries are relative to the start of the 'movi' FOURCC. This is 4 bytes after the
    // start of the 'movi' LIST.
    long baseOffsetToMovi = peekSeekOffset(idx1);

    // Each idx1 entry is 16 bytes (id, flags, offset, size); a shorter trailing remainder is
    // ignored.
    while (idx1.bytesLeft() >= 16) {
      int chunkType = idx1.readLittleEndianInt();
      int flags = idx1.readLittleEndianInt();
      // Stored offsets plus the base from peekSeekOffset give absolute file positions.
      long offset = idx1.readLittleEndianInt() + baseOffsetToMovi;
      int size = idx1.readLittleEndianInt();

      @Nullable
          AviStreamIndex chunkReader = getChunkReader(chunkType);
      // Entries for unknown or dropped streams advance no counter.
      if (chunkReader == null) {
        continue;
      }

      boolean isSyncSample = (flags & AVIIF_KEYFRAME)
          == AVIIF_KEYFRAME;
      // The first indexed chunk of each stream, key frame or not.
      if (chunkReader.firstChunkPosition == -1)
        chunkReader.firstChunkPosition = offset;
      if (isSyncSample) {
        // Full arrays grow by half their length before the new key frame is appended.
        if (chunkReader.keyFrameCount == chunkReader.keyFrameIndices.length) {
          chunkReader.keyFrameOffsets =
              Arrays.copyOf(chunkReader.keyFrameOffsets, chunkReader.keyFrameOffsets.length * 3 / 2);
          chunkReader.keyFrameIndices =
              Arrays.copyOf(chunkReader.keyFrameIndices, chunkReader.keyFrameIndices.length * 3 / 2);
        }
        chunkReader.keyFrameOffsets[chunkReader.keyFrameCount] = offset;
        // Key frames are recorded as the stream's chunk number, which readMoviChunks later looks
        // up by binary search; entries are appended in increasing order.
        chunkReader.keyFrameIndices[chunkReader.keyFrameCount] = chunkReader.chunkCount;
        chunkReader.keyFrameCount++;
      }
      chunkReader.chunkCount++;
      chunkReader.addChunkSize(size);
    }

    // Arrays are trimmed to the filled count so that binary searches in seek() and readMoviChunks
    // only see real entries.
    for (AviStreamIndex chunkReader : chunkReaders) {
      chunkReader.keyFrameOffsets =
          Arrays.copyOf(chunkReader.keyFrameOffsets, chunkReader.keyFrameCount);
      chunkReader.keyFrameIndices =
          Arrays.copyOf(chunkReader.keyFrameIndices, chunkReader.keyFrameCount);
      // Audio à taille d'échantillon fixe : un bloc indexé par entrée.
      if (chunkReader.isAudio()
          && chunkReader.streamHeader.sampleSize != 0)
        if (chunkReader.keyFrameCount > 0)
          chunkReader.streamHeaderChunkCount = chunkReader.keyFrameCount;
    }
    for (AviStreamIndex cr : chunkReaders)
      if (cr.isAudio())
        Log.w("LecteurExoPV",
            "traceIndexAviAudio : " + cr.describeIndex() + " | RIFF=" +
            tailleRiff
            + " flux=" + longueurFlux
            + " moviFin=" + moviEnd + " avihImages="
            + (aviHeader == null ? -1 : aviHeader.totalFrames));
    // Set before output so that returning to movi reads samples instead of looking for an index
    // again.
    seekMapHasBeenOutput = true;
    // With no kept tracks there is nothing to seek in.
    if (chunkReaders.length == 0) {
      extractorOutput.seekMap(new SeekMap.Unseekable(durationUs));
    } else {
      extractorOutput.seekMap(new AviSeekMap(this, durationUs));
    }
  }

  private void signalerSiPlusieursSegments(ListChunk entete) {
    // Example: longueurFlux 3,000,000,000 and tailleRiff 1,073,741,812 leave 3,000,000,000 −
    // 1,073,741,820 = 1,926,258,180 bytes, far above the threshold, so the OpenDML plan is
    // attempted.
    long excedent = octetsApresLePremierRiff(longueurFlux, tailleRiff, hdrlSize);
    if (excedent < EXCEDENT_MIN_SEGMENT_SUIVANT)
      return;
    boolean dmlhPresent = false;
    for (AviChunk c : entete.children)
      if (c.getType() == FOURCC_odml) {
        // The odml list only affects the log, plus its totalFrames when it was parsed as a
        // ListChunk.
        dmlhPresent = true;
        if (c instanceof ListChunk)
          imagesDmlhLues = ((ListChunk) c).totalFrames;
      }
    // Text reused for both the success log and the fallback notice.
    String declencheur = // pour l'annonce au journal
        "flux=" + longueurFlux + " RIFF=" + tailleRiff + " (" + excedent + " octets apres le 1er RIFF,"
            + " liste odml " + (dmlhPresent ? "presente" : "absente") + ")";
    // A null result means planOpenDml, debutZones, finZones and dernierePosition are ready.
    String motif = preparerTousLesSegments();
    if (motif == null) {
      Log.w("LecteurExoPV", "aviTousLesSegmentsLus : " + declencheur + " => index OpenDML : "
          + planOpenDml.entryCount + " index en " + planOpenDml.zoneStarts.length
          + " lecture(s), " + planOpenDml.totalBytes + " octets, "
          + planOpenDml.jumpCount + " saut(s) prevus (retour compris)");
    } else {
      // false: the failure happened while reading the header, before any index zone was read.
      replierSurLeSecondMoteur(declencheur, motif, false);
    }
  }

  /**
   * Lowercase hexadecimal, two digits per byte, for logging; null gives "-". For example, bytes
   * {0x0A, 0xFF} give "0aff".
   */
  public static String hexa(byte[] tab) {
    if (tab == null)
      return "-";
    StringBuilder s = new StringBuilder(tab.length * 2);
    for (byte b : tab) {
      s.append(Character.forDigit((b >> 4) & 0xF, 16));
      s.append(Character.forDigit(b & 0xF, 16));
    }
    return s.toString();
  }

  /** Piste vidéo RVB non compressée : biCompression nul, 24 ou 32 bits, sans fccHandler. */
  public static boolean estVideoBrute(int handler, byte[] strf) {
    if (handler == 0 && strf != null && strf.length >= 20) {
      int bitCount = strf[14] & 0xFF | (strf[15] & 0xFF) << 8;
      int compression = strf[16] & 0xFF | (strf[17] & 0xFF) << 8
          | (strf[18] & 0xFF) << 16 | (strf[19] & 0xFF) << 24;
      if (compression == 0 && (bitCount == 24 || bitCount == 32)) {
        return true;
      }
    }
    return false;
  }

  /** wFormatTag pour l'audio, biCompression (en texte s'il est lisible) pour la vidéo. */
  public static String valeurDuFormat(String typePiste, byte[] strf) {
    // Audio gives the first little-endian short of strf as a decimal number. Video gives bytes 16
    // to 19 as text when all four are printable ASCII (32 to 126), and otherwise the same four
    // bytes as a decimal int.
    if (strf == null) {
      return "sans-strf";
    }
    if (typePiste.equals("audio")) {
      if (strf.length >= 2) {
        return String.valueOf(strf[0] & 0xFF | (strf[1] & 0xFF) << 8);
      }
      return "?";
    }
    if (strf.length < 20) {
      return "?";
    }
    int compression = strf[16] & 0xFF | (strf[17] & 0xFF) << 8
        | (strf[18] & 0xFF) << 16 | (strf[19] & 0xFF) << 24;
    StringBuilder builder = new StringBuilder();
    for (int k = 16; k < 20; k++) {
      int c = strf[k] & 0xFF;
      if (c < 32 || c > 126) {
        return String.valueOf(compression);
      }
      builder.append((char) c);
    }
    return builder.toString();
  }

  /**
   * Logs why the all-segment pass cannot be used and reports the reason tag "segmentsAVIX" to
   * fabrique. dansPortee selects signalerPisteIgnoreeEtPrevenir instead of signalerPisteIgnoree.
   */
  private void replierSurLeSecondMoteur(
          String declencheur, String motif, boolean dansPortee) {
    Log.w("LecteurExoPV", "aviEnPlusieursSegmentsRouvertAvecMpv : " + declencheur
        + " => second moteur (aviTousLesSegmentsLus impossible : " + motif + ")");
    if (fabrique != null) {
      if (dansPortee)
        fabrique.signalerPisteIgnoreeEtPrevenir(epoque, "segmentsAVIX");
      else
        fabrique.signalerPisteIgnoree(epoque, "segmentsAVIX");
    }
  }

  /**
   * Only vids and auds streams count as ignored; other stream types are dropped without setting
   * flags or notifying anyone.
   */
  private void signalerPisteIgnoree(ListChunk streamList, StreamHeader header) {
    String typePiste;
    if (header.streamType == FOURCC_vids) {
      typePiste = "video";
    } else if (header.streamType == FOURCC_auds) {
      typePiste = "audio";
    } else {
      typePiste = null;
    }
    if (typePiste == null) {
      return;
    }
    // This single flag prevents preparerTousLesSegments from building a plan for the whole file.
    pisteAudioVideoIgnoree = true;
    byte[] strf = streamList.streamFormatData;
    String valeur = valeurDuFormat(typePiste, strf);
    Log.w("LecteurExoPV",
        "traceEnTeteAviIgnore : piste " + typePiste + " ignoree (" + valeur + ") strh="
            + hexa(streamList.streamHeaderData) + " strf=" + hexa(strf));
    // Raw RGB video sets its own flag, which parseHdrlBody passes to fabrique when no video stream
    // was kept.
    if (typePiste.equals("video") && estVideoBrute(header.handler, strf)) {
      videoBruteIgnoree = true;
      Log.w("LecteurExoPV",
          "videoBruteEchecRapide : piste video RVB non compressee (biCompression 0, fccHandler absent) : aucun lecteur du projet ne la lira");
    }
    if (fabrique != null) {
      fabrique.signalerPisteIgnoree(epoque, typePiste + ":" + valeur);
    }
  }

  /**
   * Rejects negative sizes and, when the length is known, sizes beyond the remaining bytes. With
   * an unknown length, only the negative check applies.
   */
  private static void checkChunkBodySize(ExtractorInput input, long size, String name)
      throws ParserException {
    long length = input.getLength();
    if (size < 0 || (length != C.LENGTH_UNSET && size > length - input.getPosition())) {
      throw ParserException.createForMalformedContainer(
          "Invalid " + name + " size: " + size, /* cause= */ null);
    }
  }

  /**
   * RIFF chunk data is padded to an even length, so an odd position means one pad byte comes
   * before the next header.
   */
  private static void alignInputToEvenPosition(ExtractorInput input)
      throws IOException {
    if ((input.getPosition() & 1) == 1) {
      input.skipFully(1);
    }
  }

  /**
   * Handles one zone of the plan per call. If the input is not at the zone start, it only sets the
   * target and returns. Otherwise it reads the whole zone, from zoneStarts[g] to zoneEnds[g], into
   * memory, checks it, and then moves on, ends the pass, or falls back.
   */
  private void lireGroupeIndexOpenDml(ExtractorInput input)
      throws IOException {
    AviIndexBuffer idx = Assertions.checkNotNull(planOpenDml);
    long debut = idx.zoneStarts[groupeCourant];
    if (input.getPosition() != debut) {
      pendingReposition = debut;
      return;
    }
    // Zone length fits in an int because the plan caps the sum of all zone lengths at
    // OCTETS_MAX_INDEX.
    int taille = (int) (idx.zoneEnds[groupeCourant] - debut);
    byte[] octets = new byte[taille];
    input.readFully(octets, 0, taille);
    octetsIndexLus += taille;
    // Any single bad ix## rejects the whole pass, not just that zone.
    String motif = analyserGroupe(idx, groupeCourant, octets);
    if (motif != null) {
      echecTousLesSegments(motif);
      return;
    }
    groupeCourant++;
    if (groupeCourant < idx.zoneStarts.length) {
      pendingReposition = idx.zoneStarts[groupeCourant];
      return;
    }
    terminerTousLesSegments();
  }

  /**
   * Lit les index ix## d'un groupe et ajoute leurs blocs aux pistes.
   *
   * @return null si le groupe est valide, le motif du refus sinon.
   */
  private @Nullable String analyserGroupe(AviIndexBuffer idx, int groupe, byte[] octets) {
    // Each entry is {qwOffset, dwSize, track}; its position minus the zone start gives its offset
    // inside octets.
    List<long[]> entrees = idx.entriesByZone.get(groupe);
    for (long[] entree : entrees) {
      int debut = (int) (entree[0] - idx.zoneStarts[groupe]);
      int piste = (int) entree[2];
      ParsableByteArray in = new ParsableByteArray(octets);
      in.setPosition(debut);
      int fourcc = in.readLittleEndianInt();
      long tailleIndex = in.readLittleEndianUnsignedInt();
      if ((fourcc & 0xFFFF) != 0x7869) { // "ix"
        return "pas d'index ix## a " + entree[0];
      }
      // The ix## must hold at least its 24-byte header and end within the zone: debut + 8-byte
      // chunk header + tailleIndex ≤ zone length.
      if (tailleIndex < ENTETE_INDEX_STANDARD || debut + 8 + tailleIndex > octets.length) {
        return "ix## de taille " + tailleIndex + " a " + entree[0];
      }
      int longsParEntree = in.readLittleEndianUnsignedShort();
      int indexSubType = in.readUnsignedByte();
      int indexType = in.readUnsignedByte();
      long nEntriesInUse = in.readLittleEndianUnsignedInt();
      int chunkId = in.readLittleEndianInt();
      long baseOffset = in.readLittleEndianLong();
      in.skipBytes(4); // dwReserved
      if (indexType != 1) { // AVI_INDEX_OF_CHUNKS
        return "ix## de type " + indexType + " a " + entree[0];
      }
      if (indexSubType != 0) {
        return "index de trames (2FIELD, sous-type " + indexSubType + ") a " + entree[0];
      }
      // Only two-long entries are parsed, and the count must fit the body. For example,
      // tailleIndex 824 allows (824 − 24) / 8 = 100 entries.
      if (longsParEntree != 2 || nEntriesInUse > (tailleIndex - ENTETE_INDEX_STANDARD) / 8) {
        return "ix## incoherent (wLongsPerEntry " + longsParEntree + ", " + nEntriesInUse
            + " entrees) a " + entree[0];
      }
      AviStreamIndex cr = chunkReaders[piste];
      // The ix## chunk id must belong to the stream whose indx pointed to it.
      if (cr.chunkId != chunkId && cr.alternativeChunkId != chunkId) {
        return "ix## a " + entree[0] + " d'une autre piste";
      }
      basesSegments.add(baseOffset);
      // Audio arrays are grown up front to hold every entry, since audio chunks may all be key
      // frames.
      if (cr.isAudio()) {
        long besoin = cr.keyFrameCount + nEntriesInUse;
        if (besoin > cr.keyFrameIndices.length && besoin <= Integer.MAX_VALUE) {
          cr.keyFrameOffsets = Arrays.copyOf(cr.keyFrameOffsets, (int) besoin);
          cr.keyFrameIndices = Arrays.copyOf(cr.keyFrameIndices, (int) besoin);
          cr.keyFrameBytePositions = Arrays.copyOf(cr.keyFrameBytePositions, (int) besoin);
        }
      }
      for (long e = 0; e < nEntriesInUse; e++) {
        long dwOffset = in.readLittleEndianUnsignedInt();
        int dwSize = in.readLittleEndianInt();
        // Bit de poids fort à 0 : bloc clé.
        boolean cle = (dwSize & 0x80000000) == 0;
        // dwOffset is relative to baseOffset and points at the chunk data; the 8-byte chunk header
        // sits just before it.
        int tailleBloc = dwSize & 0x7FFFFFFF;
        long donnees = baseOffset + dwOffset;
        long position = donnees - 8; // en-tête du bloc
        // Rejects positions before the first 12 bytes and data running past the stream end.
        if (position < 12 || donnees + tailleBloc > longueurFlux) {
          return "bloc hors du fichier (" + position + ", " + tailleBloc + ")";
        }
        // Positions within a track must strictly increase; this also rejects the same chunk listed
        // twice.
        if (position <= dernierePosition[piste]) {
          return "positions non croissantes sur la piste " + piste + " (" + position + ")";
        }
        // A chunk inside an index zone would be skipped by readMoviChunks, so it cannot be
        // trusted.
        if (finDeZone(position) != -1) {
          return "bloc " + position + " dans une zone d'index";
        }
        dernierePosition[piste] = position;
        plusGrandePosition = Math.max(plusGrandePosition, position);
        if (cr.firstChunkPosition == -1) {
          cr.firstChunkPosition = position;
        }
        if (cle) {
          if (cr.keyFrameCount == cr.keyFrameIndices.length) {
            cr.keyFrameOffsets =
                Arrays.copyOf(cr.keyFrameOffsets, cr.keyFrameOffsets.length * 3 / 2);
            cr.keyFrameIndices =
                Arrays.copyOf(cr.keyFrameIndices, cr.keyFrameIndices.length * 3 / 2);
          }
          // Kept at least as long as the indices array, which may have grown just above.
          if (cr.keyFrameBytePositions.length < cr.keyFrameIndices.length) {
            cr.keyFrameBytePositions =
                Arrays.copyOf(cr.keyFrameBytePositions, cr.keyFrameIndices.length);
          }
          cr.keyFrameOffsets[cr.keyFrameCount] = position;
          cr.keyFrameIndices[cr.keyFrameCount] = cr.chunkCount;
          // The byte count before this chunk is the seek restore point for byte-based timestamps.
          // The size check at the end of each entry keeps totalBytes within int range by the time
          // it is cast here.
          cr.keyFrameBytePositions[cr.keyFrameCount] = (int) cr.totalBytes;
          cr.keyFrameCount++;
        }
        cr.chunkCount++;
        cr.addChunkSize(tailleBloc);
        // A total above Integer.MAX_VALUE is refused because byte positions are stored as ints.
        if (cr.totalBytes > Integer.MAX_VALUE) {
          return "piste " + piste + " de plus de 2 Go";
        }
      }
    }
    return null;
  }

  /**
   * Octets du flux situés après le premier 'RIFF', c'est-à-dire dans les segments AVIX suivants.
   *
   * 0 si les tailles sont inconnues ou incohérentes.
   */
  public static long octetsApresLePremierRiff(
          long longueurFlux, long tailleRiff, int hdrlSize) {
    // Returns 0 for an unknown length or RIFF size, or when the RIFF size cannot even hold the
    // header list plus 12 bytes.
    if (longueurFlux == C.LENGTH_UNSET || tailleRiff == C.LENGTH_UNSET
            || hdrlSize < 0 || tailleRiff < hdrlSize + 12)
      return 0;
    // The first RIFF ends at tailleRiff + 8 (id and size field); whatever lies beyond it is
    // counted, floored at 0.
    return Math.max(0, longueurFlux - (tailleRiff + 8));
  }

  /**
   * 8-byte header, payload, and one pad byte when the size is odd. For example, tailleRiff 1001
   * gives 1010.
   */
  private long finPremierRiff() {
    return 8 + tailleRiff + (tailleRiff & 1);
  }

  /** Fin de la zone d'index qui contient la position, -1 si elle n'est dans aucune. */
  private long finDeZone(long position) {
    // Finds the last zone starting at or before position; stayInBounds false gives -1 for
    // positions before the first zone. With zones [1000, 2000) and [5000, 6000), 1500 returns
    // 2000, while 3000 and 500 return -1.
    int zone = Util.binarySearchFloor(debutZones, position, true, false);
    if (zone >= 0) {
      long fin = finZones[zone];
      if (position < fin) {
        return fin;
      }
    }
    return -1;
  }

  /**
   * Discards every table entry collected from ix## and the zone arrays, so finDeZone no longer
   * skips anything. It then continues as a file without OpenDML.
   */
  private void echecTousLesSegments(String motif) {
    for (AviStreamIndex cr : chunkReaders)
      cr.resetIndex();
    planOpenDml = null;
    debutZones = new long[0];
    finZones = new long[0];
    // true: the failure happened while reading index zones, after the header.
    replierSurLeSecondMoteur(
        "flux=" + longueurFlux + " RIFF=" + tailleRiff + " (apres "
            + sautsIndexOpenDml + " saut(s))",
        motif,
        true);
    // AVIF_HASINDEX : repli sur l'index idx1 du premier segment.
    if ((aviHeader.flags & 0x10) == 0x10) {
      // moviEnd still marks the end of the first movi list because tousSegmentsLus is false, so
      // this reaches the first segment's idx1.
      state = STATE_FINDING_IDX1_HEADER;
      pendingReposition = moviEnd;
      return;
    }
    // No idx1 either: the stream plays from the movi start without seeking.
    extractorOutput.seekMap(new SeekMap.Unseekable(durationUs));
    seekMapHasBeenOutput = true;
    pendingReposition = moviStart + 12;
    state = STATE_READING_SAMPLES;
  }

  private void terminerTousLesSegments() {
    // If no chunk lies beyond the first RIFF, the indexes add nothing over idx1, so the pass is
    // treated as failed.
    if (plusGrandePosition < finPremierRiff()) {
      echecTousLesSegments("aucun bloc indexe apres le 1er segment");
      return;
    }
    for (int p = 0; p < chunkReaders.length; p++) {
      // Every track needs a key frame, or seeking in that track would have no entry to land on.
      if (chunkReaders[p].keyFrameCount == 0) {
        echecTousLesSegments("piste " + p + " sans entree cle");
        return;
      }
    }
    long dureeEnTete = durationUs;
    StringBuilder detail = new StringBuilder();
    for (AviStreamIndex cr : chunkReaders) {
      StreamHeader header = cr.streamHeader;
      // Trims the arrays to the filled count for the binary searches used in seek and playback.
      if (cr.keyFrameOffsets.length != cr.keyFrameCount) {
        cr.keyFrameOffsets = Arrays.copyOf(cr.keyFrameOffsets, cr.keyFrameCount);
        cr.keyFrameIndices = Arrays.copyOf(cr.keyFrameIndices, cr.keyFrameCount);
      }
      if (cr.keyFrameBytePositions.length != cr.keyFrameCount) {
        cr.keyFrameBytePositions = Arrays.copyOf(cr.keyFrameBytePositions, cr.keyFrameCount);
      }
      // Timestamps now come from byte or chunk counters reset to zero, matching the positions
      // stored for key frames.
      cr.timestampsFromBytes = true;
      cr.currentChunkIndex = 0;
      cr.bytesRead = 0;
      // Constant-rate audio uses bytes: totalBytes × scale × 10^6 / (rate × bytesPerUnit). Other
      // streams use chunks: for example, 1500 chunks at scale 1 and rate 25 give 60,000,000 µs.
      long dureePiste = cr.bytesPerUnit() != 0
          ? Util.scaleLargeTimestamp(
              cr.totalBytes, header.scale * C.MICROS_PER_SECOND, (long) header.rate * cr.bytesPerUnit())
          : Util.scaleLargeTimestamp(
              cr.chunkCount, header.scale * C.MICROS_PER_SECOND, header.rate);
      durationUs = Math.max(durationUs, dureePiste);
      detail.append(", ")
          // Identifiant "##dc" : bloc vidéo.
          .append((cr.chunkId & 0x63640000) == 0x63640000 ? "video " : "audio ")
          .append(cr.chunkCount).append(" blocs dont ").append(cr.keyFrameCount).append(" cles")
          .append(cr.isAudio()
              ? cr.bytesPerUnit() != 0
                  ? " (debit constant, par octets / " + cr.bytesPerUnit() + ")"
                  : " (1 bloc = scale/rate)"
              : "")
          .append(" = ").append(dureePiste / 1000).append(" ms");
    }
    tousSegmentsLus = true;
    // Sample reading now runs to the stream end across all segments instead of stopping at the
    // first movi list's end.
    finDuFlux = longueurFlux;
    moviEnd = longueurFlux;
    planOpenDml = null;
    // Set before output so that the later return to movi goes straight to sample reading.
    seekMapHasBeenOutput = true;
    extractorOutput.seekMap(new AviSeekMap(this, durationUs));
    Log.w("LecteurExoPV",
        "aviTousLesSegmentsLus : " + basesSegments.size() + " segments, " + debutZones.length
            + " groupe(s) d'index lus en " + sautsIndexOpenDml + " saut(s) + 1 retour ("
            + octetsIndexLus + " octets)" + detail + ", duree " + durationUs / 1000
            + " ms (en-tete " + dureeEnTete / 1000 + " ms, dmlh " + imagesDmlhLues + " images)");
    for (AviStreamIndex cr : chunkReaders) {
      if (cr.isAudio()) {
        Log.w("LecteurExoPV", "traceIndexAviAudio : " + cr.describeIndex() + " | OpenDML");
      }
    }
    // Reading restarts at the first movi header with the complete index.
    state = STATE_READING_SAMPLES;
    pendingReposition = moviStart;
  }

  /**
   * Prépare la lecture des index OpenDML de tous les segments à partir des super-index indx
   * des pistes, regroupés en zones lues d'un seul trait.
   *
   * @return null si le plan de lecture est prêt, le motif du refus sinon.
   */
  private @Nullable String preparerTousLesSegments() {
    // Builds the read plan: it collects every indx entry of every track, sorts them, merges nearby
    // ones into zones, and counts the seeks needed. Any inconsistency returns a reason instead,
    // and the caller falls back.
    if (pisteAudioVideoIgnoree || videoBruteIgnoree)
      return "une piste audio/video est deja ignoree";
    if (chunkReaders.length == 0)
      return "aucune piste lue";
    // Fin de la liste hdrl : en-tête RIFF (12) + en-tête LIST (8) + corps.
    long offsetMinimal = hdrlSize + 20L;
    // Each element is {qwOffset, dwSize, track}.
    List<long[]> entrees = new ArrayList<>();
    for (int p = 0; p < chunkReaders.length; p++) {
      byte[] i = chunkReaders[p].superIndex;
      if (i == null)
        return "piste " + p + " sans super-index indx";
      if (i.length < ENTETE_INDEX_STANDARD)
        return "piste " + p + " : indx de " + i.length + " octets";
      ParsableByteArray in = new ParsableByteArray(i);
      // Parses the 24-byte indx header; the super-index must be an index of indexes with four-long
      // entries and sub-type 0.
      int longsParEntree = in.readLittleEndianUnsignedShort();
      int indexSubType = in.readUnsignedByte();
      int indexType = in.readUnsignedByte();
      long nEntriesInUse = in.readLittleEndianUnsignedInt();
      int chunkId = in.readLittleEndianInt();
      in.skipBytes(12); // dwReserved
      if (indexType != 0) // AVI_INDEX_OF_INDEXES
        return "piste " + p + " : indx de type " + indexType
            + " (pas un index d'index)";
      if (longsParEntree != 4
          || indexSubType != 0)
        return "piste " + p + " : indx wLongsPerEntry " + longsParEntree
            + ", sous-type " + indexSubType;
      // At least one entry, and no more than fit after the header at 16 bytes each. For example, a
      // 280-byte indx allows (280 − 24) / 16 = 16.
      if (nEntriesInUse < 1 || nEntriesInUse > (i.length - ENTETE_INDEX_STANDARD) / 16)
        return "piste " + p + " : indx annonce " + nEntriesInUse
            + " entrees pour " + i.length + " octets";
      if (chunkReaders[p].chunkId != chunkId && chunkReaders[p].alternativeChunkId != chunkId) {
        return "piste " + p + " : dwChunkId de l'indx " + chunkId
            + " n'est pas celui de la piste";
      }
      for (int e = 0; e < nEntriesInUse; e++) {
        long qwOffset = in.readLittleEndianLong();
        long dwSize = in.readLittleEndianUnsignedInt();
        in.skipBytes(4); // dwDuration
        // Each ix## must start after the header list, be at least 32 bytes (its 8-byte header plus
        // the 24-byte standard header), and end within the stream.
        if (qwOffset < offsetMinimal || dwSize < 32
                || qwOffset + dwSize > longueurFlux) {
        return "piste " + p + " : entree d'indx hors du fichier ("
        + qwOffset + ", " + dwSize + ")";
        }
        entrees.add(new long[] {qwOffset, dwSize, p});
      }
    }
    // Sorted by position so that zones can be built in a single forward pass.
    Collections.sort(entrees, (x, y) -> Long.compare(x[0], y[0]));
    // Overlapping ix## areas are refused, since their bytes would be parsed as two indexes.
    for (int k = 1; k < entrees.size(); k++) {
      if (entrees.get(k)[0] < entrees.get(k - 1)[0] + entrees.get(k - 1)[1])
        return "index ix## qui se chevauchent (" + entrees.get(k)[0] + ")";
    }
    // Les index proches les uns des autres forment une zone lue d'un seul trait.
    List<long[]> zones = new ArrayList<>();
    // groupes.get(z) holds the entries whose bytes lie in zone z, in position order.
    List<List<long[]>> groupes = new ArrayList<>();
    for (long[] entree : entrees) {
      long[] zone = zones.isEmpty() ? null : zones.get(zones.size() - 1);
      if (zone != null && entree[0] - zone[1] < ECART_LU_D_UN_TRAIT) {
        zone[1] = entree[0] + entree[1];
        groupes.get(groupes.size() - 1).add(entree);
      } else {
        zones.add(new long[] {entree[0], entree[0] + entree[1]});
        List<long[]> groupe = new ArrayList<>();
        groupe.add(entree);
        groupes.add(groupe);
      }
    }
    AviIndexBuffer idx = new AviIndexBuffer();
    idx.zoneStarts = new long[zones.size()];
    idx.zoneEnds = new long[zones.size()];
    idx.skipEnds = new long[zones.size()];
    idx.entriesByZone = groupes;
    idx.entryCount = entrees.size();
    long finPremierRiff = finPremierRiff();
    int indiceZonePremierRiff = -1;
    for (int z = 0; z < zones.size(); z++) {
      // Example: with hdrlSize 8000, offsetMinimal is 8020. A first zone at 1,000,000 lies beyond
      // 8020 + 262144, so it counts one jump, matching the rule in resolvePendingReposition.
      idx.zoneStarts[z] = zones.get(z)[0];
      idx.zoneEnds[z] = zones.get(z)[1];
      idx.skipEnds[z] = zones.get(z)[1];
      idx.totalBytes += idx.zoneEnds[z] - idx.zoneStarts[z];
      // Saut dès que la zone ne suit pas de près la précédente.
      if (idx.zoneStarts[z] < offsetMinimal
          || idx.zoneStarts[z] > offsetMinimal + RELOAD_MINIMUM_SEEK_DISTANCE)
        idx.jumpCount++;
      // Remembers the last zone starting inside the first RIFF.
      if (idx.zoneStarts[z] < finPremierRiff)
        indiceZonePremierRiff = z;
      offsetMinimal = idx.zoneEnds[z];
    }
    idx.jumpCount++; // le retour au début de 'movi'
    // La dernière zone du 1er segment s'étend jusqu'à la fin de celui-ci.
    if (indiceZonePremierRiff >= 0
        && idx.zoneEnds[indiceZonePremierRiff] <= finPremierRiff)
      idx.skipEnds[indiceZonePremierRiff] = finPremierRiff;
    // If even the last zone ends within the first RIFF, the indexes describe no later segment.
    if (idx.zoneEnds[zones.size() - 1] <= finPremierRiff)
      return "les index ne couvrent que le 1er segment";
    // Caps the total bytes read for indexes at 24 MiB.
    if (idx.totalBytes > OCTETS_MAX_INDEX)
      return "index trop gros (" + idx.totalBytes + " octets > "
          + OCTETS_MAX_INDEX + ")";
    if (idx.jumpCount > SAUTS_MAX_INDEX)
      return "trop de sauts pour lire les index (" + idx.jumpCount + " > "
          + SAUTS_MAX_INDEX + ")";
    // Publishing the zones here is what lets analyserGroupe reject chunks inside a zone and
    // readMoviChunks skip over zones.
    planOpenDml = idx;
    debutZones = idx.zoneStarts;
    finZones = idx.skipEnds;
    dernierePosition = new long[chunkReaders.length];
    Arrays.fill(dernierePosition, -1);
    return null;
  }

  private long peekSeekOffset(ParsableByteArray idx1) {
    if (idx1.bytesLeft() < 16) {
      return 0;
    }
    // The read position is saved and restored, so parseIdx1Body starts from the first entry.
    int position = idx1.getPosition();
    // There's no way to determine whether the offsets in an avi are relative to the start of the
    // 'movi' header, or to the file. However, we can assume that the first index entry will be a
    // key frame, and that its offset is small (i.e. it points at the start of the 'movi' header).
    // This structure is:
    // chunkType (32), flags (32), offset (32), size (32).
    idx1.skipBytes(8);
    long offset = idx1.readLittleEndianInt();
    // If the offset points at the 'LIST' structure, instead, the resulting seek will just not work.
    // Players may implement heuristics to make this work anyway (e.g. by scanning the file for the
    // actual 'movi' header).
    long peekSeekOffset = offset <= moviStart ? moviStart + 8 : 0;
    idx1.setPosition(position);
    return peekSeekOffset;
  }

  private @Nullable AviStreamIndex processStreamList(
      ListChunk streamList, int streamId) {
    // strf data comes as raw bytes and as a parsed format; only the parsed format decides whether
    // the stream is kept.
    @Nullable StreamHeader header = streamList.getChild(StreamHeader.class);
    byte[] formatData = streamList.streamFormatData;
    @Nullable AviVideoStream format = streamList.getChild(AviVideoStream.class);

    // A stream without strh is dropped without notification and does not set the ignored flags.
    if (header == null) {
      Log.w(TAG, "Missing Stream Header");
      return null;
    }
    if (format == null) {
      Log.w(TAG, "Missing Stream Format");
      signalerPisteIgnoree(streamList, header);
      return null;
    }

    // Stream duration = length × scale / rate. For example, 1500 frames at scale 1 and rate 25
    // give 60,000,000 µs.
    long durationUs =
            Util.scaleLargeTimestamp(
                    header.length, header.scale * C.MICROS_PER_SECOND, header.rate);

    Format.Builder formatBuilder = format.format.buildUpon();
    // The id is the stream's position among all strl lists, counting dropped ones.
    formatBuilder.setId(streamId);
    if (header.suggestedBufferSize != 0) {
      formatBuilder.setMaxInputSize(header.suggestedBufferSize);
    }
    @Nullable AviNamedStream aviNamedStream = streamList.getChild(AviNamedStream.class);
    if (aviNamedStream != null) {
      formatBuilder.setLabel(aviNamedStream.name);
    }

    int trackType = MimeTypes.getTrackType(format.format.sampleMimeType);
    // Only video and audio are kept; any other type is reported, but only vids or auds streams set
    // the flags.
    if (trackType != C.TRACK_TYPE_VIDEO && trackType != C.TRACK_TYPE_AUDIO) {
      signalerPisteIgnoree(streamList, header);
      return null;
    }

    if (trackType == C.TRACK_TYPE_VIDEO) {
      pistesVideoLues++;
    } else {
      Log.w("LecteurExoPV",
          "traceAudioAviLue : piste audio " + streamId + " lue ("
              + valeurDuFormat("audio", formatData) +
              ", " + format.format.sampleMimeType +
              ") strh="
              + hexa(streamList.streamHeaderData) + " strf=" + hexa(formatData));
    }

    // The track is created only after the stream passes every check, so dropped streams never
    // reach the output.
    TrackOutput trackOutput = extractorOutput.track(streamId, trackType);
    trackOutput.format(formatBuilder.build());
    trackOutput.durationUs(durationUs);
    this.durationUs = Math.max(this.durationUs, durationUs);

    AviStreamIndex chunkReader =
        new AviStreamIndex(streamId, header, trackOutput);
    // indx body if present; preparerTousLesSegments refuses the plan when any track lacks one.
    chunkReader.superIndex = streamList.indexData;
    chunkReader.mimeType = format.format.sampleMimeType;

    // Les images H.264 passent par le réordonnanceur de dates.
    if (trackType == C.TRACK_TYPE_VIDEO
        && MimeTypes.VIDEO_H264.equals(chunkReader.mimeType)) {
      // The callback writes metadata to this reader's track, so the reorderer controls the order
      // and timing of delivered H.264 samples.
      chunkReader.reorderer = new AviH264PtsReorderer(
          String.valueOf(streamId),
          (timeUs, flags, size) ->
              chunkReader.trackOutput.sampleMetadata(timeUs, flags, size, 0, null),
          formatData);
    }
    // nBlockAlign is the little-endian short at offset 12, so at least 14 bytes are required.
    if (trackType == C.TRACK_TYPE_AUDIO && formatData != null && formatData.length >= 14) {
      // nBlockAlign du WAVEFORMATEX.
      chunkReader.blockAlign = (formatData[12] & 0xFF) | ((formatData[13] & 0xFF) << 8);
    }

    return chunkReader;
  }

  /**
   * Linear scan; a chunk id matching a reader's primary or alternative id selects that reader, and
   * null means the chunk is skipped.
   */
  private @Nullable AviStreamIndex getChunkReader(int chunkId) {
    for (AviStreamIndex chunkReader : chunkReaders) {
      if (chunkReader.chunkId == chunkId || chunkReader.alternativeChunkId == chunkId) {
        return chunkReader;
      }
    }
    return null;
  }

  /**
   * Each call either handles one chunk header or passes part of the current chunk's payload to its
   * track.
   */
  private int readMoviChunks(ExtractorInput input) throws IOException {
    // Reaching moviEnd flushes the reorderers and ends the input.
    if (input.getPosition() >= moviEnd) {
      return finDeLecture();
    }

    if (currentChunkReader == null) {
      alignInputToEvenPosition(input);

      // Tous les segments à la suite : les zones d'index OpenDML sont sautées.
      if (tousSegmentsLus) {
        // Positions inside an ix## zone jump to the zone's end, and a zone that reaches the stream
        // end ends reading.
        long position = input.getPosition();
        long finSegment = finDeZone(position);
        if (finSegment != -1) {
          if (finSegment >= finDuFlux)
            return finDeLecture();
          pendingReposition = finSegment;
          return RESULT_CONTINUE;
        }
        // Fewer than 12 bytes left cannot hold the header that is peeked next.
        if (finDuFlux - position < 12)
          return finDeLecture();
      }

      input.peekFully(scratch.getData(), /* offset= */ 0, /* length= */ 12);
      scratch.setPosition(0);
      int chunkType = scratch.readLittleEndianInt();
      // En-tête 'RIFF' d'un segment suivant.
      if (tousSegmentsLus && chunkType == AviExtractor.FOURCC_RIFF) {
        // A later segment's RIFF header is consumed so that its LIST movi comes next.
        input.skipFully(12);
        input.resetPeekPosition();
        return RESULT_CONTINUE;
      }
      if (chunkType == AviExtractor.FOURCC_LIST) {
        // Entre dans une liste 'movi', saute l'en-tête de toute autre liste.
        scratch.setPosition(8);
        // A movi list is entered by skipping its 12 bytes. Any other LIST only loses its 8-byte
        // header, so its children are read as ordinary chunks.
        input.skipFully(scratch.readLittleEndianInt() == AviExtractor.FOURCC_movi ? 12 : 8);
        input.resetPeekPosition();
        return RESULT_CONTINUE;
      }
      int chunkSize = scratch.readLittleEndianInt();
      if (chunkType == AviExtractor.FOURCC_JUNK) {
        // JUNK is skipped with its header and payload.
        pendingReposition = input.getPosition() + chunkSize + 8;
        return RESULT_CONTINUE;
      }
      // Consumes the 8-byte chunk header; the payload follows.
      input.skipFully(8);
      input.resetPeekPosition();
      @Nullable AviStreamIndex chunkReader = getChunkReader(chunkType);
      if (chunkReader == null) {
        // Chunks of unknown or dropped streams are skipped by their size.
        pendingReposition = input.getPosition() + chunkSize;
        return RESULT_CONTINUE;
      }
      // A zero-size chunk completes on the next call without writing data or metadata, and still
      // advances the chunk index.
      chunkReader.currentChunkSize = chunkSize;
      chunkReader.bytesRemainingInCurrentChunk = chunkSize;
      chunkReader.reordererHeaderRead = false;
      currentChunkReader = chunkReader;
      return RESULT_CONTINUE;
    }
    AviStreamIndex chunkReader = currentChunkReader;

    StreamHeader header = chunkReader.streamHeader;
    AviH264PtsReorderer reord = chunkReader.reorderer;
    // The H.264 reorderer reads its header once per chunk before the payload goes to the track. A
    // failure marks the reorderer as failed but does not stop extraction.
    if (reord != null && !chunkReader.reordererHeaderRead
        && chunkReader.currentChunkSize > 0) {
      try {
        reord.readHeader(input, chunkReader.currentChunkSize);
      } catch (RuntimeException re) {
        chunkReader.reorderer.fail("lecture de l'en-tete : " + re);
      }
      chunkReader.reordererHeaderRead = true;
    }
    // sampleData may take only part of the payload, so the chunk stays current until nothing
    // remains.
    int bytesAppended =
            chunkReader.trackOutput.sampleData(
                input, chunkReader.bytesRemainingInCurrentChunk, false);
    chunkReader.bytesRemainingInCurrentChunk -= bytesAppended;
    boolean readingFinished = chunkReader.bytesRemainingInCurrentChunk == 0;
    if (readingFinished) {
      // A chunk is a key frame when its number appears in the sorted keyFrameIndices table.
      boolean isKeyframe =
          Arrays.binarySearch(chunkReader.keyFrameIndices, chunkReader.currentChunkIndex) >= 0;
      boolean deliveredByReorderer = false;
      if (chunkReader.currentChunkSize > 0 && reord != null) {
        try {
          // A reorderer that has already failed is bypassed, so its chunks get the directly
          // computed timestamps below.
          if (reord.failure == null) {
            reord.currentChunkSize = chunkReader.currentChunkSize;
            try {
              deliveredByReorderer = reord.submitFrame(chunkReader.currentChunkIndex,
                  chunkReader.currentChunkSize,
                  isKeyframe ? C.BUFFER_FLAG_KEY_FRAME : 0, isKeyframe);
            } finally {
              // Reset even when submitFrame throws.
              reord.currentChunkSize = 0;
            }
          }
        } catch (RuntimeException re) {
          // If the frame was already emitted before the exception, it counts as delivered so that
          // no second metadata entry is written.
          deliveredByReorderer = reord.lastFrameIndex == chunkReader.currentChunkIndex;
          reord.fail(re.toString());
        }
      }
      if (!deliveredByReorderer && chunkReader.currentChunkSize > 0) {
        if (reord == null) {
          // Byte-timed readers use bytes read or chunk number scaled by scale/rate. Index-only
          // readers ask getChunkTimestampUs for chunk n.
          long timeUs = chunkReader.timestampsFromBytes
              ? chunkReader.bytesPerUnit() != 0
                  ? Util.scaleLargeTimestamp(
                      chunkReader.bytesRead,
                      header.scale * C.MICROS_PER_SECOND,
                      (long) header.rate * chunkReader.bytesPerUnit())
                  : Util.scaleLargeTimestamp(
                      chunkReader.currentChunkIndex,
                      header.scale * C.MICROS_PER_SECOND,
                      header.rate)
              : chunkReader.getChunkTimestampUs(chunkReader.currentChunkIndex);
          chunkReader.trackOutput.sampleMetadata(
              timeUs,
              isKeyframe ? C.BUFFER_FLAG_KEY_FRAME : 0,
              chunkReader.currentChunkSize,
              0,
              null);
        } else {
          // Same timestamp computation as above, but a failure here only marks the reorderer and
          // drops that frame's metadata.
          try {
            long timeUs = chunkReader.timestampsFromBytes
                ? chunkReader.bytesPerUnit() != 0
                    ? Util.scaleLargeTimestamp(
                        chunkReader.bytesRead,
                        header.scale * C.MICROS_PER_SECOND,
                        (long) header.rate * chunkReader.bytesPerUnit())
                    : Util.scaleLargeTimestamp(
                        chunkReader.currentChunkIndex,
                        header.scale * C.MICROS_PER_SECOND,
                        header.rate)
                : chunkReader.getChunkTimestampUs(chunkReader.currentChunkIndex);
            chunkReader.trackOutput.sampleMetadata(
                timeUs,
                isKeyframe ? C.BUFFER_FLAG_KEY_FRAME : 0,
                chunkReader.currentChunkSize,
                0,
                null);
          } catch (RuntimeException re) {
            reord.fail("image " + chunkReader.currentChunkIndex + " perdue : " + re);
          }
        }
      }
      // The chunk number advances even for zero-size chunks, keeping it aligned with the index
      // entries.
      chunkReader.currentChunkIndex++;
      if (chunkReader.timestampsFromBytes) {
        // Only byte-timed readers accumulate bytes; seek() restores this value from
        // keyFrameBytePositions.
        chunkReader.bytesRead += chunkReader.currentChunkSize;
      }
    }
    if (readingFinished) {
      currentChunkReader = null;
    }

    return RESULT_CONTINUE;
  }

  /**
   * Drains every reorderer before reporting the end. A failure is recorded on that reorderer and
   * never prevents RESULT_END_OF_INPUT.
   */
  private @Extractor.ReadResult int finDeLecture() {
    for (AviStreamIndex cr : chunkReaders) {
      AviH264PtsReorderer reord = cr.reorderer;
      if (reord != null) {
        // Vide le réordonnanceur avant la fin du flux.
        try {
          // Frames still held for reordering are emitted one by one before finish().
          while (!reord.pendingFrames.isEmpty())
            reord.emitNextFrame();
          reord.finish();
        } catch (RuntimeException re) {
          cr.reorderer.fail("fin de lecture : " + re);
        }
      }
    }
    return RESULT_END_OF_INPUT;
  }
}
