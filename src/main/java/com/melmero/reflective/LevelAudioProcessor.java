/*
 * Taps decoded PCM as it passes through an ExoPlayer audio sink and, every 60 ms, gives a listener
 * on the main thread a 768-point left/right snapshot of the audio now playing. queueInput passes
 * each buffer on unchanged, while handleBuffer converts a read-only view of it to floats in a
 * rolling one-second pair of arrays, tagged with the frame index of their first sample. A worker
 * Runnable, started by onStarted and stopped by onStopped, maps the sink's playback position into
 * those arrays and resamples a window around it. No samples are kept until onConfigure has run and
 * setAudioSink has been called.
 */
package com.melmero.reflective;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.BaseAudioProcessor;

import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

/**
 * ExoPlayerのAudioProcessor実装
 *
 * AudioSinkからバッファごとPCMデータとサンプル単位の再生時間を取得し
 * 一定期間のPCMデータをListenerにコールバックします。
 *
 * LevelMeterViewを更新するためだけに処理をしているため、以下の制限があります。
 *  - PCMデータが3ch以上の場合未対応(チャンネルインデックス0, 1のみ出力します)
 */
public class LevelAudioProcessor extends BaseAudioProcessor {
    // キャプチャ周期(ms)
    private static final int CAPTURE_RATE_MS = 60;
    // キャプチャのPCMデータバッファサイズ
    private static final int CAPTURE_BUFFER_SIZE = 768;
    // キャプチャ対象PCMデータを取得する際のオフセット時間
    private static final int CAPTURE_WINDOW_OFFSET_MS = -30;
    // バッファサイズ
    private static final long BUFFER_DURATION_MS = 1 * 1000;
    // メインスレッドメッセージ種別定数
    private static final int MSG_CAPTURE = 1;
    // bufferStartFrame初期値
    private static final int FRAME_NOT_SET = -1;

    /**
     * PCMデータ
     */
    public class PcmData {
        /**
         * Fixed at 768 entries; the worker refills these same arrays on each run, and the same
         * PcmData instance is posted to the listener every time.
         */
        public float[] leftBuffer = new float[CAPTURE_BUFFER_SIZE];
        public float[] rightBuffer = new float[CAPTURE_BUFFER_SIZE];
    }

    /**
     * @brief PCMデータ集計Listener
     */
    public interface LevelListener {
        /**
         * @brief キャプチャコールバック
         *
         * @note このメソッドはメインスレッド上でコールされます。
         *
         * @param pcm PCMデータを返します。再生停止の際はnullを返します。
         */
        void onCapture(PcmData pcm);
    }

    // レベルListener
    private LevelListener mListener;
    // キャプチャPCMデータ
    private PcmData mData;
    // キャプチャ用Runnable (Worker Thread)
    private Runnable mWorkerRunnable;
    // キャプチャ操作用Handler (Worker Thread)
    private Handler mWorkerHandler;
    // AudioSink
    private AudioSink mAudioSink;
    // キャプチャバッファ
    private float[] mLeftBuffer;
    /**
     * Rolling capture arrays, allocated by onConfigure; index 0 holds frame mBufferStartFrame and
     * written data ends at mPosition.
     */
    private float[] mRightBuffer;
    // PCMデータ情報
    private int mSampleRate;
    private int mChannelCount;
    private int mEncoding;
    /**
     * Capacity of the capture arrays in frames: sampleRate * 1000 ms / 1000, e.g. 48000 at 48 kHz.
     */
    private int mBufferSize;
    // 集計バッファ上のPCM位置
    private int mPosition;
    // 集計した先頭のPCMのframeインデックス
    private long mBufferStartFrame;
    // キャプチャコールバック用Handler
    private Handler mMainHandler;

    /**
     * Only builds the handlers and the Runnable; nothing is scheduled until onStarted.
     */
    public LevelAudioProcessor(LevelListener listener) {
        mListener = listener;
        // Delivers snapshots on the main thread; while the listener is null they are dropped.
        mMainHandler = new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                if (mListener == null) {
                    return;
                }

                switch (msg.what) {
                    case MSG_CAPTURE:
                        // PCMデータをコールバック
                        PcmData pcm = (PcmData) msg.obj;
                        mListener.onCapture(pcm);
                        break;
                }
            }
        };

        mData = new PcmData();

        // Each run copies one snapshot into mData, posts it to the main handler and reschedules
        // itself 60 ms later.
        mWorkerRunnable = new Runnable() {
            @Override
            public void run() {
                // 現在の再生位置に対応するバッファをキャプチャ対象バッファから検索する
                // - 再生位置が0以下、または先頭フレームが未設定の場合は
                // キャプチャ対象なし(全バッファを0埋め)とする。
                long currentPositionEstimateUs = mAudioSink.getCurrentPositionUs(false);
                if ((mBufferStartFrame == FRAME_NOT_SET) || (currentPositionEstimateUs <= 0)) {
                    // 再生されていないので0埋め
                    Arrays.fill(mData.leftBuffer, 0.0f);
                    Arrays.fill(mData.rightBuffer, 0.0f);

                } else {
                    float leftValue, rightValue;
                    int i, captureBegin, captureEnd;
                    float[] leftSrc = mLeftBuffer;
                    float[] rightSrc = mRightBuffer;

                    // 集計結果をPCMデータとして出力
                    // - キャプチャ開始位置をオフセットで補正
                    captureBegin = (int) ((currentPositionEstimateUs * mSampleRate / 1000000) -  mBufferStartFrame);
                    // captureBegin is the playing frame's index in the capture arrays, moved 30 ms
                    // back so the 60 ms window is centred on it; e.g. at 48 kHz, 2 s played and
                    // start frame 60000: 96000 - 60000 = 36000, minus 1440 gives 34560, and
                    // captureEnd is 34560 + 2879 = 37439.
                    captureBegin += (mSampleRate *  CAPTURE_WINDOW_OFFSET_MS / 1000);
                    captureEnd = captureBegin + (mSampleRate * CAPTURE_RATE_MS / 1000) - 1;
                    // Spreads 768 points evenly over the window: at 48 kHz i = 0 reads
                    // captureBegin and i = 767 reads captureEnd, about every 3.75th frame, with
                    // integer division rounding down.
                    for (i = 0; i < CAPTURE_BUFFER_SIZE; i++) {
                        // キャプチャPCMのインデックス
                        int ci = ((captureEnd - captureBegin) * i / (CAPTURE_BUFFER_SIZE - 1)) +
                                captureBegin;
                        // Indices outside the arrays, such as a window starting before the oldest
                        // kept frame, read as silence instead of throwing.
                        if (ci < 0 || leftSrc == null || rightSrc == null ||
                                ci >= leftSrc.length || ci >= rightSrc.length) {
                            // クリップ領域外
                            leftValue = 0.0f;
                            rightValue = 0.0f;
                        } else {
                            // データ分を間引いてサンプリング
                            leftValue = leftSrc[ci];
                            rightValue = rightSrc[ci];
                        }
                        mData.leftBuffer[i] = leftValue;
                        mData.rightBuffer[i] = rightValue;
                    }
                }

                // メインスレッドに通知
                mMainHandler.obtainMessage(MSG_CAPTURE, mData).sendToTarget();

                // 次の実行をスケジューリング
                synchronized (LevelAudioProcessor.this) {
                    // A snapshot is posted on every run, so the listener gets all-zero data while
                    // nothing plays; the re-post happens under the same lock that onStarted and
                    // onStopped hold while replacing or clearing the handler's queue.
                    if (mWorkerHandler != null) {
                        mWorkerHandler.postDelayed(mWorkerRunnable, CAPTURE_RATE_MS);
                    }
                }
            }
        };
    }

    /**
     * @brief AudioSinkを設定
     *
     * @param sink AudioSink
     */
    public void setAudioSink(AudioSink sink) {
        // handleBuffer keeps no samples while this is null; the worker reads the playback position
        // from it.
        mAudioSink = sink;
    }

    /**
     * @brief キャプチャ開始
     */
    public void onStarted() {
        // キャプチャスレッドを初期化
        synchronized (LevelAudioProcessor.this) {
            // Clearing the previous handler's queue first keeps a restart from leaving two capture
            // loops running.
            if (mWorkerHandler != null) {
                mWorkerHandler.removeCallbacksAndMessages(null);
            }

            // Handler() binds to the calling thread's Looper, so the worker runs on whichever
            // thread calls onStarted, and that thread needs a Looper.
            mWorkerHandler = new Handler();
            mWorkerHandler.postDelayed(mWorkerRunnable, CAPTURE_RATE_MS);
        }
        // Resetting the start frame makes the next handled buffer re-anchor to the sink position.
        mPosition = 0;
        mBufferStartFrame = FRAME_NOT_SET;
    }

    /**
     * @brief キャプチャ停止
     */
    public void onStopped() {
        // キャプチャスレッドを終了
        synchronized (LevelAudioProcessor.this) {
            // Removes pending runs, then posts a null snapshot so the listener sees that playback
            // stopped.
            mWorkerHandler.removeCallbacksAndMessages(null);
        }
        // メインスレッドに通知
        mMainHandler.obtainMessage(MSG_CAPTURE, null).sendToTarget();
    }

    /**
     * @brief [AudioProcessor] フォーマット設定
     * {@inheritDoc}
     *
     * @class AudioProcessor
     * @override
     */
    @Override
    public AudioProcessor.AudioFormat onConfigure(AudioProcessor.AudioFormat audioFormat) {
        // Stores the format for handleBuffer and returns it unchanged, since the audio itself is
        // passed through untouched.
        mSampleRate = audioFormat.sampleRate;
        mChannelCount = audioFormat.channelCount;
        mEncoding = audioFormat.encoding;

        // PCMデータバッファをクリア
        mBufferSize = (int) (mSampleRate * BUFFER_DURATION_MS / 1000);
        // Reallocating drops all captured audio; the start frame is re-anchored on the next
        // buffer.
        mLeftBuffer = new float[mBufferSize];
        mRightBuffer = new float[mBufferSize];
        mPosition = 0;
        mBufferStartFrame = FRAME_NOT_SET;

        return audioFormat;
    }

    /**
     * @brief [AudioProcessor] PCMデータ受け取り
     * {@inheritDoc}
     *
     * @class AudioProcessor
     * @override
     */
    @Override
    public void queueInput(ByteBuffer inputBuffer) {
        // Taken before handleBuffer reads anything, and equal to the byte count copied to the
        // output.
        int remaining = inputBuffer.remaining();
        if (remaining == 0) {
            // PCMデータなし
            return;
        }

        // データコピー後、入力されたバッファを返却する
        handleBuffer(inputBuffer.asReadOnlyBuffer());
        // handleBuffer read a read-only duplicate with its own position, so inputBuffer still
        // holds every remaining byte to copy here; the flip makes the output readable by the next
        // stage.
        ByteBuffer outputBuffer = replaceOutputBuffer(remaining);
        outputBuffer.put(inputBuffer);
        ((Buffer) outputBuffer).flip();
    }

    /**
     * PCMデータをパースしてキャプチャバッファに格納します。
     *
     * 先頭フレームが未設定の場合は再生位置とサンプリングレートから先頭のフレーム値を算出する。
     * PCMデータはエンコーディングごとに変換してバッファに格納する。
     * 左右バッファにはチャンネルインデックス0, 1の値を格納する(1chの場合は同じ値)。
     *
     * @param buffer PCMデータ
     */
    private void handleBuffer(ByteBuffer buffer) {
        // Without a format or sink the audio still passes through but is not captured.
        if (mSampleRate == 0 || mChannelCount == 0 || mAudioSink == null) {
            // 未設定
            return;
        }

        // PCMデータの先頭のフレーム値を計算
        if (mBufferStartFrame == FRAME_NOT_SET) {
            // Anchors the capture arrays: mLeftBuffer[0] is taken to be the frame playing now,
            // e.g. 1.5 s at 44100 Hz gives frame 66150.
            long currentPositionEstimateUs = mAudioSink.getCurrentPositionUs(false);
            if (currentPositionEstimateUs == AudioSink.CURRENT_POSITION_NOT_SET) {
                // キャプチャしても時間情報が取得できないので無視
                return;
            }
            mBufferStartFrame =
                    currentPositionEstimateUs * (long) mSampleRate / 1000000L;
        }

        // PCMデータをパースして集計
        int i, si, length;
        // Each branch converts samples to floats around -1..1, calls shiftBuffers to make room for
        // length frames, and writes channel 0 to left and channel 1 (channel 0 again when mono) to
        // right, stepping si by the channel count so further channels are skipped.
        if (mEncoding == C.ENCODING_PCM_8BIT) {
            // PCM8bit
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);

            // 集計領域を準備
            length = bytes.length / mChannelCount;
            shiftBuffers(length);

            si = 0;
            for (i = mPosition; i < mPosition + length; i++) {
                // 8-bit samples are unsigned with 128 as silence, so 0 maps to -128/127 and 255 to
                // 1.0.
                mLeftBuffer[i] = (float) ((bytes[si] & 0xff) - 128) / (float) Byte.MAX_VALUE;
                mRightBuffer[i] =
                        ((mChannelCount == 1) ? (float) ((bytes[si] & 0xff) - 128) :
                                (float) ((bytes[si + 1] & 0xff) - 128)) /
                                (float) Byte.MAX_VALUE;
                si += mChannelCount;
            }

        } else if (mEncoding == C.ENCODING_PCM_16BIT ||
                mEncoding == C.ENCODING_PCM_16BIT_BIG_ENDIAN) {
            // PCM16bit (ENCODING_PCM_16BIT:ネイティブ順, ENCODING_PCM_16BIT_BIG_ENDIAN:Big Endian)
            short[] shorts = new short[buffer.remaining() / 2];
            // ENCODING_PCM_16BIT is read in the device's byte order and the big-endian variant
            // explicitly; order() changes only this read-only duplicate.
            buffer.order(mEncoding == C.ENCODING_PCM_16BIT ? ByteOrder.nativeOrder() : ByteOrder.BIG_ENDIAN)
                    .asShortBuffer().get(shorts);

            // 集計領域を準備
            length = shorts.length / mChannelCount;
            shiftBuffers(length);

            // 各バッファに集計
            si = 0;
            for (i = mPosition; i < mPosition + length; i++) {
                mLeftBuffer[i] = (float) shorts[si] / (float) Short.MAX_VALUE;
                mRightBuffer[i] =
                        ((mChannelCount == 1) ? (float) shorts[si] : (float) shorts[si + 1]) /
                                (float) Short.MAX_VALUE;
                si += mChannelCount;
            }

        } else if (mEncoding == C.ENCODING_PCM_24BIT) {
            // PCM24bit
            int[] ints = new int[buffer.remaining() / 3];
            byte[] bytes = new byte[buffer.remaining()];
            buffer.get(bytes);

            // Packed 3-byte samples are assembled according to the device's byte order.
            if (ByteOrder.nativeOrder() == ByteOrder.BIG_ENDIAN) {
                // デバイスがBig Endian
                int bi = 0;
                for (i = 0; i < ints.length; i++) {
                    ints[i] = ((bytes[bi    ] << 16) |
                              ((bytes[bi + 1] & 0xff) <<  8) |
                              (bytes[bi + 2] & 0xff)) << 8 >> 8;
                    bi += 3;
                }
            } else {
                // デバイスがLittle Endian
                int bi = 0;
                for (i = 0; i < ints.length; i++) {
                    // The shift pair sign-extends bit 23: bytes 00 00 80 give 0x800000, then
                    // 0xFF800000, i.e. -8388608.
                    ints[i] = ((bytes[bi + 2] << 16) |
                              ((bytes[bi + 1] & 0xff) <<  8) |
                              (bytes[bi] & 0xff)) << 8 >> 8;
                    bi += 3;
                }
            }
            // Full scale is 2^23 - 1, so the most negative sample maps slightly below -1.
            final int PCM24BIT_MAX_VALUE = 0x800000 - 1;

            // 集計領域を準備
            length = ints.length / mChannelCount;
            shiftBuffers(length);

            // 各バッファに集計
            si = 0;
            for (i = mPosition; i < mPosition + length; i++) {
                mLeftBuffer[i] = (float) ints[si] / (float) PCM24BIT_MAX_VALUE;
                mRightBuffer[i] =
                        ((mChannelCount == 1) ? (float) ints[si] : (float) ints[si + 1]) /
                                (float) PCM24BIT_MAX_VALUE;
                si += mChannelCount;
            }

        } else if (mEncoding == C.ENCODING_PCM_32BIT) {
            // PCM32bit
            int[] ints = new int[buffer.remaining() / 4];
            // 32-bit integer samples are read in native byte order and scaled by
            // Integer.MAX_VALUE.
            buffer.order(ByteOrder.nativeOrder()).asIntBuffer().get(ints);

            // 集計領域を準備
            length = ints.length / mChannelCount;
            shiftBuffers(length);

            // 各バッファに集計
            si = 0;
            for (i = mPosition; i < mPosition + length; i++) {
                mLeftBuffer[i] = (float) ints[si] / (float) Integer.MAX_VALUE;
                mRightBuffer[i] =
                        ((mChannelCount == 1) ? (float) ints[si] : (float) ints[si + 1]) /
                                (float) Integer.MAX_VALUE;
                si += mChannelCount;
            }

        } else if (mEncoding == C.ENCODING_PCM_FLOAT) {
            // PCM浮動小数点
            float[] floats = new float[buffer.remaining() / 4];
            buffer.order(ByteOrder.nativeOrder()).asFloatBuffer().get(floats);

            // 集計領域を準備
            length = floats.length / mChannelCount;
            shiftBuffers(length);

            // 各バッファに集計
            si = 0;
            for (i = mPosition; i < mPosition + length; i++) {
                // Float PCM is copied as is, without scaling or clipping.
                mLeftBuffer[i] = floats[si];
                mRightBuffer[i] = (mChannelCount == 1) ? floats[si] : floats[si + 1];
                si += mChannelCount;
            }

        } else {
            // それ以外はサポートしない
            return;
        }

        // インデックスを更新
        mPosition += length;
    }

    /**
     * キャプチャバッファの空き容量が不足する場合に不要となった先頭の領域を削除します。
     */
    private void shiftBuffers(int length) {
        if (mLeftBuffer == null || mRightBuffer == null) {
            return;
        }

        // When the new frames don't fit, the oldest n are dropped and the start frame advances by
        // n so index-to-frame mapping stays right; e.g. size 48000, position 47000 and 2048 new
        // frames give n = 1048, position 45952, and the write ends exactly at 48000.
        if (length > mBufferSize - mPosition) {
            // 最初のnサンプルのバッファを捨てる
            int n = length - (mBufferSize - mPosition);
            System.arraycopy(mLeftBuffer, n, mLeftBuffer, 0, mBufferSize - n);
            System.arraycopy(mRightBuffer, n, mRightBuffer, 0, mBufferSize - n);
            mPosition -= n;
            mBufferStartFrame += n;
        }
    }

    /**
     * @brief キャプチャレートを取得
     *
     * @return キャプチャレート(miliseconds)
     */
    public static int getCaptureRate() {
        // The same 60 ms period the worker uses to reschedule itself.
        return CAPTURE_RATE_MS;
    }

}
