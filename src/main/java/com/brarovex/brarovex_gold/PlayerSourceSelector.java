/*
 * Implements media3's ResolvingDataSource.Resolver and MediaCodecSelector in one object. Both
 * callbacks are forwarded to members of the view (its selecteurRealtekMpeg4 and
 * redirigerVersRelais), so decoder choice and request rewriting live in that class.
 */
package com.brarovex.brarovex_gold;

import androidx.media3.datasource.DataSpec;
import androidx.media3.datasource.ResolvingDataSource;
import androidx.media3.exoplayer.mediacodec.MediaCodecSelector;
import androidx.media3.exoplayer.mediacodec.MediaCodecUtil;

import java.util.List;

/** Renvoie au lecteur le choix des décodeurs et la résolution des DataSpec. */
public final class PlayerSourceSelector implements ResolvingDataSource.Resolver, MediaCodecSelector {
    public final BrarovexExoPlayerView view;

    public PlayerSourceSelector(BrarovexExoPlayerView view) {
        this.view = view;
    }

    @Override
    public List getDecoderInfos(String mimeType, boolean requiresSecureDecoder, boolean requiresTunnelingDecoder)
            throws MediaCodecUtil.DecoderQueryException {
        // A raw List is returned without checks, and media3 reads its elements as MediaCodecInfo.
        return view.getSelecteurRealtekMpeg4().getDecoderInfos(mimeType, requiresSecureDecoder, requiresTunnelingDecoder);
    }

    @Override
    public DataSpec resolveDataSpec(DataSpec spec) {
        // ResolvingDataSource calls this before opening the wrapped source, so the returned spec
        // may replace the URI or headers.
        return view.redirigerVersRelais(spec);
    }
}
