/*
 * Converts the first audio track of a media URI into an AAC track in an MPEG-4 file, and reports
 * percent progress under an id as samples are written. start() runs resampleAudio on a new thread,
 * joins it and rethrows whatever the worker caught. If the input track is already AAC,
 * readAndWriteTrack copies its compressed samples straight into the muxer. Otherwise a decoder
 * turns the input into raw audio, an AAC encoder compresses it, and the muxer writes the encoder
 * output. The input URI and output file name must be set before start; the bit rate has a default,
 * and progress is reported only when an id is set.
 */
package com.melmero.reflective;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import java.nio.Buffer;
import java.nio.ByteBuffer;

public class AudioResampler {

    /**
     * MIME type of the AAC output, and also the test for whether the input can be copied without
     * re-encoding.
     */
    private static final String MIME_TYPE = "audio/mp4a-latm";

    /**
     * Timeout in microseconds for every dequeue call, so each step of the codec loop waits at most
     * 2.5 ms before going on to the next step.
     */
    private static final int TIMEOUT_USEC = 2500;

    /**
     * Parsed with Uri.parse and opened through App.getAppContext().
     */
    private String mInputUri;
    /**
     * Path handed to MediaMuxer, which writes the file as MPEG-4.
     */
    private String mOutputFileName;
    /**
     * Encoder bit rate in bits per second; the default 0x20000 is 131072. It is used only when
     * re-encoding, because the copy path keeps the input's own format.
     */
    private int mBitRate = 0x20000;

    private final String TAG = getClass().getSimpleName();

    public void setInputUri(String path) {
        this.mInputUri = path;
    }

    public void setOutputFileName(String fileName) {
        this.mOutputFileName = fileName;
    }

    public void setBitRate(int bitRate) {
        mBitRate = bitRate;
    }

    /**
     * The worker thread is joined before this returns, so the caller blocks for the whole
     * conversion. A missing audio track, sample rate or channel count only logs and returns early,
     * so start then returns normally without writing anything.
     */
    public void start() throws Exception {

        AudioResampleWrapper audioResampleWrapper = new AudioResampleWrapper();
        Thread audioResampleWrapperThread = new Thread(audioResampleWrapper, AudioResampleWrapper.class.getSimpleName());
        audioResampleWrapperThread.start();
        audioResampleWrapperThread.join();

        if (audioResampleWrapper.mException != null) {
            throw audioResampleWrapper.mException;
        }
    }

    /**
     * Returns the index of the first track whose MIME type starts with "audio/", or -1 if there is
     * none; any later audio tracks are ignored.
     */
    private int findTrack(MediaExtractor extractor) {
        int numTracks = extractor.getTrackCount();
        for (int i = 0; i < numTracks; i++) {
            MediaFormat inFormat = extractor.getTrackFormat(i);
            String mime = inFormat.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("audio/")) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Key for ProgressManager; when it is null or empty, updateProgress reports nothing.
     */
    private String mId;

    public void setId(String id) {
        mId = id;
    }

    /**
     * Turns a position into a whole percent. For example, a totalDur of 8,000,000 µs and a
     * currentDur of 2,000,000 µs give 200,000,000 / 8,000,000 = 25. Values past the end are capped
     * at 100, and a zero total turns reporting off, which also avoids dividing by zero.
     */
    private void updateProgress(final long totalDur, final long currentDur) {
        if (!TextUtils.isEmpty(mId) && totalDur > 0) {
            // The one-element array lets the value be capped after it is computed and still be
            // captured by the Runnable.
            final int progress[] = {(int) ((currentDur * 100L) / totalDur)};
            progress[0] = Math.min(progress[0], 100);

            // ProgressManager is updated from the posted Runnable, not directly on the worker
            // thread.
            Utils.runOnUIThread(new Runnable() {
                @Override
                public void run() {
                    ProgressManager.setProgress(mId, progress[0]);
                }
            });
        }
    }

    /**
     * Copies compressed samples from inputTrack to outputTrack unchanged, reusing one direct
     * buffer of maxInputSize bytes. The muxer must already be started before this is called.
     */
    private void readAndWriteTrack(MediaExtractor extractor, MediaMuxer muxer, int maxInputSize,
                                   int inputTrack, int outputTrack, long totalDur) {

        ByteBuffer byteBuffer = ByteBuffer.allocateDirect(maxInputSize);
        MediaCodec.BufferInfo bufferInfo = new MediaCodec.BufferInfo();

        boolean sawEOS = false;
        // Starts below zero so that a first sample at time 0 is accepted. After that, any sample
        // whose time is not strictly later than the last written one is skipped, which keeps the
        // muxer's timestamps increasing.
        long lastSampleTime = -100;

        while (!sawEOS) {
            if (extractor.getSampleTrackIndex() == inputTrack) {
                bufferInfo.size = extractor.readSampleData(byteBuffer, 0);
                // A negative size means the extractor has no more data.
                if (bufferInfo.size < 0) {
                    bufferInfo.size = 0;
                    sawEOS = true;
                } else {
                    bufferInfo.presentationTimeUs = extractor.getSampleTime();
                }

                if (bufferInfo.size > 0 && !sawEOS &&
                        bufferInfo.presentationTimeUs > lastSampleTime) {

                    bufferInfo.offset = 0;
                    bufferInfo.flags = extractor.getSampleFlags();
                    muxer.writeSampleData(outputTrack, byteBuffer, bufferInfo);

                    lastSampleTime = bufferInfo.presentationTimeUs;
                    updateProgress(totalDur, lastSampleTime);
                }

                // The extractor is advanced only while samples remain.
                if (!sawEOS) {
                    extractor.advance();
                }
            } else if (extractor.getSampleTrackIndex() == -1) {
                sawEOS = true;
            } else {
                extractor.advance();
            }
        }
    }

    private void resampleAudio() throws Exception {

        MediaExtractor extractor = null;
        MediaMuxer muxer = null;
        boolean muxerStarted = false;

        try {
            extractor = new MediaExtractor();
            extractor.setDataSource(App.getAppContext(), Uri.parse(mInputUri), null);

            int inputTrack = findTrack(extractor);
            if (inputTrack == -1) {
                Log.e(TAG, "No audio track found");
                return;
            }

            extractor.selectTrack(inputTrack);
            MediaFormat oldFormat = extractor.getTrackFormat(inputTrack);

            if (!oldFormat.containsKey(MediaFormat.KEY_SAMPLE_RATE)) {
                Log.e(TAG, "Cannot determine sampling rate of the input audio track");
                return;
            }

            if (!oldFormat.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                Log.e(TAG, "Cannot determine channel count of the input audio track");
                return;
            }

            // Duration is optional. If the format lacks it, getLong throws, the exception is
            // swallowed and totalDuration stays 0, which turns progress reporting off.
            long totalDuration = 0;

            try {
                totalDuration = oldFormat.getLong(MediaFormat.KEY_DURATION);
            } catch (Exception e) {
            }

            muxer = new MediaMuxer(mOutputFileName, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);

            // Default read size is 64 × 1024 = 65536 bytes, replaced by the track's own maximum
            // input size when it declares one.
            int maxInputSize = 64 * 0x400;
            if (oldFormat.containsKey(MediaFormat.KEY_MAX_INPUT_SIZE)) {
                maxInputSize = oldFormat.getInteger(MediaFormat.KEY_MAX_INPUT_SIZE);
            }

            // Input is already AAC: copy the samples without re-encoding
            String mimeType = oldFormat.getString(MediaFormat.KEY_MIME);
            if (TextUtils.equals(mimeType, MIME_TYPE)) {
                // In the copy path the track keeps the input's format, and the muxer is started
                // before any sample is written.
                int outputTrack = muxer.addTrack(oldFormat);

                muxer.start();
                muxerStarted = true;
                readAndWriteTrack(extractor, muxer, maxInputSize, inputTrack, outputTrack, totalDuration);

                // This return still runs the outer finally, which releases the extractor and stops
                // the muxer.
                return;
            }

            MediaCodec decoder = null;
            MediaCodec encoder = null;

            try {
                decoder = MediaCodec.createDecoderByType(oldFormat.getString(MediaFormat.KEY_MIME));
                decoder.configure(oldFormat, null, null, 0);
                decoder.start();

                decoder.getInputBuffers();
                ByteBuffer[] decoderOutputBuffers = decoder.getOutputBuffers();
                // maxInputSize is raised to the largest decoder output buffer, because each
                // decoder output is copied whole into one encoder input buffer, whose size is
                // requested through KEY_MAX_INPUT_SIZE below.
                for (final ByteBuffer byteBuffer : decoderOutputBuffers) {
                    if (maxInputSize < byteBuffer.capacity()) {
                        maxInputSize = byteBuffer.capacity();
                    }
                }

                // The new format keeps the input's sample rate and channel count, so only the
                // codec and bit rate change.
                MediaFormat newFormat = MediaFormat.createAudioFormat(
                        MIME_TYPE,
                        oldFormat.getInteger(MediaFormat.KEY_SAMPLE_RATE),
                        oldFormat.getInteger(MediaFormat.KEY_CHANNEL_COUNT)
                );

                newFormat.setInteger(MediaFormat.KEY_BIT_RATE, mBitRate);
                // Requests the AAC Low Complexity profile from the encoder.
                newFormat.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
                newFormat.setInteger(MediaFormat.KEY_MAX_INPUT_SIZE, maxInputSize);

                encoder = MediaCodec.createEncoderByType(MIME_TYPE);
                MediaFormat outputFormat = null;
                encoder.configure(newFormat, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
                encoder.start();

                encoder.getInputBuffers();
                encoder.getOutputBuffers();

                long lastSampleTime = -100;

                // The three flags track end-of-stream at each stage. The loop ends only when the
                // encoder emits end-of-stream, and that needs the decoder's end-of-stream to be
                // passed on to it first.
                boolean sawInputEOS = false;
                boolean sawDecoderOutputEOS = false;
                boolean sawEncoderOutputEOS = false;

                boolean outputStarted = false;

                MediaCodec.BufferInfo decoderOutputBufferInfo = new MediaCodec.BufferInfo();
                MediaCodec.BufferInfo encoderOutputBufferInfo = new MediaCodec.BufferInfo();

                int outputTrack = -1;
                // Holds a decoder output buffer that has not yet been handed to the encoder, with
                // -1 meaning none is held. While one is held, no further decoder output is
                // dequeued, so data waits whenever the encoder has no free input buffer.
                int decoderOutputBufferIndex = -1;

                while (!sawEncoderOutputEOS) {

                    // Step 1: feed the next compressed sample to the decoder, but only while the
                    // output format is unknown or the muxer has started.
                    if (!sawInputEOS && (outputFormat == null || outputStarted)) {
                        int inputBufferIndex = decoder.dequeueInputBuffer(TIMEOUT_USEC);
                        if (inputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                            ByteBuffer inputBuffer = decoder.getInputBuffer(inputBufferIndex);
                            int size = extractor.readSampleData(inputBuffer, 0);

                            if (size >= 0) {
                                decoder.queueInputBuffer(inputBufferIndex, 0, size, extractor.getSampleTime(), extractor.getSampleFlags());
                                extractor.advance();
                                sawInputEOS = false;
                            } else {
                                // An empty buffer flagged end-of-stream tells the decoder that no
                                // more input follows.
                                decoder.queueInputBuffer(inputBufferIndex, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                                sawInputEOS = true;
                            }
                        }
                    }

                    if (!sawDecoderOutputEOS && decoderOutputBufferIndex == -1 &&
                            (outputFormat == null || outputStarted)) {
                        decoderOutputBufferIndex =
                                decoder.dequeueOutputBuffer(decoderOutputBufferInfo, TIMEOUT_USEC);

                        // These status codes are not buffer indexes, so the index is reset to -1
                        // to keep step 3 from using them.
                        if (decoderOutputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER ||
                                decoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                            decoderOutputBufferIndex = -1;
                        } else {
                            if (decoderOutputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                                decoder.getOutputFormat();
                                decoderOutputBufferIndex = -1;
                            } else {
                                decoder.getOutputBuffer(decoderOutputBufferIndex);

                                // Codec-config data from the decoder is not audio, so it is
                                // released and not forwarded.
                                if ((decoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                    decoder.releaseOutputBuffer(decoderOutputBufferIndex, false);
                                    decoderOutputBufferIndex = -1;
                                }
                            }
                        }
                    }

                    // Step 3: copy the held decoder output into an encoder input buffer. If the
                    // encoder has no free buffer yet, the held buffer is kept for the next pass.
                    if (decoderOutputBufferIndex != -1) {
                        int inputBufferIndex = encoder.dequeueInputBuffer(TIMEOUT_USEC);
                        if (inputBufferIndex != MediaCodec.INFO_TRY_AGAIN_LATER) {
                            int size = decoderOutputBufferInfo.size;
                            long presentationTimeUs = decoderOutputBufferInfo.presentationTimeUs;

                            if (size >= 0) {
                                // duplicate() keeps the position and limit changes off the
                                // decoder's own buffer; the window from offset to offset + size
                                // selects only the valid bytes.
                                ByteBuffer outputBuffer = decoder.getOutputBuffer(decoderOutputBufferIndex).duplicate();
                                ((Buffer) outputBuffer).position(decoderOutputBufferInfo.offset);
                                ((Buffer) outputBuffer).limit(decoderOutputBufferInfo.offset + size);

                                ByteBuffer inputBuffer = encoder.getInputBuffer(inputBufferIndex);
                                ((Buffer) inputBuffer).clear();
                                inputBuffer.put(outputBuffer);

                                // The decoder's flags are passed through, so its end-of-stream
                                // flag reaches the encoder along with the last data.
                                encoder.queueInputBuffer(inputBufferIndex, 0, size, presentationTimeUs,
                                        decoderOutputBufferInfo.flags);
                            }

                            decoder.releaseOutputBuffer(decoderOutputBufferIndex, false);
                            decoderOutputBufferIndex = -1;

                            if ((decoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                sawDecoderOutputEOS = true;
                            }
                        }
                    }

                    // Step 4: drain the encoder into the muxer.
                    if (!sawEncoderOutputEOS && (outputFormat == null || outputStarted)) {
                        int outputBufferIndex = encoder.dequeueOutputBuffer(
                                encoderOutputBufferInfo, TIMEOUT_USEC);

                        if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER ||
                                outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                        } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                            // The encoder's output format holds the codec-specific data the muxer
                            // needs when the track is added below.
                            outputFormat = encoder.getOutputFormat();
                        } else {
                            ByteBuffer outputBuffer = encoder.getOutputBuffer(outputBufferIndex);

                            // Codec-config output is not written as a sample, because the muxer
                            // gets that data through outputFormat.
                            if ((encoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                                encoder.releaseOutputBuffer(outputBufferIndex, false);
                            } else {
                                long presentationTimeUs = encoderOutputBufferInfo.presentationTimeUs;

                                if (encoderOutputBufferInfo.size != 0) {
                                    // Skips samples whose time does not move forward, as in the
                                    // copy path.
                                    if (lastSampleTime < presentationTimeUs) {
                                        muxer.writeSampleData(outputTrack, outputBuffer, encoderOutputBufferInfo);

                                        updateProgress(totalDuration, presentationTimeUs);

                                        lastSampleTime = presentationTimeUs;
                                    }
                                }

                                if ((encoderOutputBufferInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                                    sawEncoderOutputEOS = true;
                                }

                                encoder.releaseOutputBuffer(outputBufferIndex, false);
                            }
                        }
                    }

                    // The muxer track can only be added once the encoder reports its output format
                    if (!outputStarted && outputFormat != null) {
                        outputTrack = muxer.addTrack(outputFormat);
                        muxer.start();
                        muxerStarted = true;
                        outputStarted = true;
                    }
                }
            } finally {
                // The codecs are stopped and released on both normal and exceptional exit, before
                // the outer finally releases the extractor and the muxer.
                if (decoder != null) {
                    decoder.stop();
                    decoder.release();
                }

                if (encoder != null) {
                    encoder.stop();
                    encoder.release();
                }
            }
        } finally {
            if (extractor != null) {
                extractor.release();
            }

            if (muxer != null) {
                // Stopping the muxer finishes writing the MPEG-4 file.
                if (muxerStarted) {
                    muxer.stop();
                }
                muxer.release();
            }
        }
    }

    /**
     * Runnable run on the worker thread created by start; it catches any Exception from
     * resampleAudio.
     */
    private class AudioResampleWrapper implements Runnable {

        /**
         * Written by the worker and read by start only after join(), which orders the write before
         * the read.
         */
        private Exception mException;

        @Override
        public void run() {
            try {
                resampleAudio();
            } catch (Exception e) {
                mException = e;
            }
        }
    }
}
