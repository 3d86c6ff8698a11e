/*
 * Turns an ExoPlayer playback error into a user message, falling back to a generic failure text
 * unless the cause is a decoder initialization failure.
 */
package com.melmero.reflective;

import android.util.Pair;

import com.google.android.exoplayer2.PlaybackException;
import com.google.android.exoplayer2.mediacodec.MediaCodecRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecUtil;
import com.google.android.exoplayer2.util.ErrorMessageProvider;

public class PlayerErrorMessageProvider implements ErrorMessageProvider<PlaybackException> {
	@Override
	public Pair<Integer, String> getErrorMessage(PlaybackException e) {
		String errorString = App.getAppContext().getString(R.string.error_playback_failed);
		Throwable cause = e.getCause();
		if (cause instanceof MediaCodecRenderer.DecoderInitializationException) {
			// Special case for decoder initialization failures.
			MediaCodecRenderer.DecoderInitializationException decoderInitializationException = (MediaCodecRenderer.DecoderInitializationException) cause;
			// No codec info means no decoder was picked: the message says whether querying
			// decoders failed, a secure decoder was required for the MIME type, or no decoder
			// exists for it; otherwise the named decoder failed to instantiate.
			if (decoderInitializationException.codecInfo == null) {
				if (cause.getCause() instanceof MediaCodecUtil.DecoderQueryException) {
					errorString = App.getAppContext().getString(R.string.error_querying_decoders);
				} else if (decoderInitializationException.secureDecoderRequired) {
					errorString = App.getAppContext().getString(R.string.error_no_secure_decoder, decoderInitializationException.mimeType);
				} else {
					errorString = App.getAppContext().getString(R.string.error_no_decoder, decoderInitializationException.mimeType);
				}
			} else {
				errorString = App.getAppContext().getString(R.string.error_instantiating_decoder, decoderInitializationException.codecInfo.name);
			}
		}
		// The integer half of the pair is always 0.
		return Pair.create(0, errorString);
	}
}
