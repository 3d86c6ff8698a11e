/*
 * Draws a segmented stereo level meter with the left channel in a top row and the right in a
 * bottom row. setData reduces each PcmData snapshot to an RMS or peak value per channel,
 * smoothAndDisplay low-pass filters it with a factor derived from the refresh rate and converts it
 * to dB, and onDraw lights each segment whose dB threshold the level reaches. A null or silent
 * snapshot starts a Handler loop that keeps decaying the display until both channels fall below
 * the lowest threshold. init fixes segment count, colours, mode and thresholds from XML
 * attributes, and onSizeChanged lays out the rectangles.
 */
package com.melmero.reflective;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;

public final class LevelMeterView extends View {
    // 設定値が無かった時のデフォルト値
    private static final int DEFAULT_MODE = 0;
    private static final int DEFAULT_TOTAL_SEGMENT_COUNT = 14;
    private static final int DEFAULT_REFRESH_RATE_MS = 60;
    private static final int DEFAULT_HIGH_SEGMENT_COUNT = 4;
    private static final int DEFAULT_SEGMENT_WIDTH_RATIO = 4;
    private static final int DEFAULT_SEGMENT_HEIGHT_RATIO = 6;
    private static final int DEFAULT_NORMAL_COLOR = Color.GREEN;
    private static final int DEFAULT_HIGH_COLOR = Color.RED;
    /**
     * Alpha on the 0-255 scale applied to unlit segments, so they stay faintly visible.
     */
    private static final int DEFAULT_OFF_ALPHA = 30;
    // RMS測定時の最大レベル
    private static final double MAX_LEVEL_RMS_DB = -9.0f;
    // Peak測定時の最大レベル
    private static final double MAX_LEVEL_PEAK_DB = -1.0f;
    // 最小レベル
    private static final double MIN_LEVEL_DB = -60.0f;
    // スムージング係数計算用係数
    private static final int RC_TIME_CONSTANT_MS = 75;

    // 計測方式指定
    public static final int MODE_RMS = 0; /** RMS測定値を適用 */
    public static final int MODE_PEAK = 1; /** Peak測定値を適用 */

    // 全セグメント数
    private int mTotalSegmentCount;
    // リフレッシュレート(ms)
    private int mRefreshRate;
    // 警告セグメント数
    private int mHighSegmentCount;
    // セグメント幅の比率
    private int mSegmentWidthRatio;
    // セグメント高さの比率
    private int mSegmentHeightRatio;
    // スムージング係数
    private double mSmoothingFactor;
    // 計測方式
    private int mMode;
    // OFFカラー
    private Paint mNormalOffPaint;
    private Paint mHighOffPaint;
    // ONカラー
    private Paint mNormalOnPaint;
    private Paint mHighOnPaint;
    // ビューサイズとセグメント数から作成される左のセグメントの矩形群
    private RectF[] mLeftSegments;
    // ビューサイズとセグメント数から作成される右のセグメントの矩形群
    private RectF[] mRightSegments;
    // 各セグメントのレベル
    private double[] mLevelDb;
    // 現在の左レベル
    private double mLeftDb = -60.0f * 100.0f;
    // 現在の右レベル
    private double mRightDb = -60.0f * 100.0f;
    // 現在の左レベル(for スムージング処理)
    private double mLeftSmoothedLevel;
    // 現在の右レベル(for スムージング処理)
    private double mRightSmoothedLevel;
    // レベルメーター更新操作用
    private Handler mHandler;

    public LevelMeterView(Context context) {
        super(context);
        init(context, null);
    }

    public LevelMeterView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public LevelMeterView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context, attrs);
    }

    public LevelMeterView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        init(context, attrs);
    }

    /**
     * 初期化時に属性・パラメータを指定するための初期化メソッド
     *
     * @param context コンテキスト
     * @param attrs 属性
     */
    private void init(Context context, AttributeSet attrs) {
        // Handler() binds to the constructing thread's Looper; the decay loop in setData runs
        // there.
        mHandler = new Handler();

        // 描画Paintを生成
        mNormalOffPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mNormalOnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHighOffPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        mHighOnPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // 設定を読み込み
        final TypedArray ta = context.obtainStyledAttributes(attrs, R.styleable.LevelMeterView);
        mTotalSegmentCount = ta.getInteger(R.styleable.LevelMeterView_totalSegmentCount, DEFAULT_TOTAL_SEGMENT_COUNT);
        mHighSegmentCount = ta.getInteger(R.styleable.LevelMeterView_highSegmentCount, DEFAULT_HIGH_SEGMENT_COUNT);
        mSegmentWidthRatio = ta.getInteger(R.styleable.LevelMeterView_segmentWidthRatio, DEFAULT_SEGMENT_WIDTH_RATIO);
        mSegmentHeightRatio = ta.getInteger(R.styleable.LevelMeterView_segmentHeightRatio, DEFAULT_SEGMENT_HEIGHT_RATIO);
        int normalColor = ta.getColor(R.styleable.LevelMeterView_normalColor, DEFAULT_NORMAL_COLOR);
        int highColor = ta.getColor(R.styleable.LevelMeterView_highColor, DEFAULT_HIGH_COLOR);
        int offAlpha = ta.getInteger(R.styleable.LevelMeterView_offColorAlpha, DEFAULT_OFF_ALPHA);
        mMode = ta.getInt(R.styleable.LevelMeterView_levelMode, DEFAULT_MODE);
        ta.recycle();

        // カラーを設定
        mNormalOffPaint.setColor(normalColor);
        mNormalOffPaint.setAlpha(offAlpha);
        mNormalOnPaint.setColor(normalColor);
        mHighOffPaint.setColor(highColor);
        mHighOffPaint.setAlpha(offAlpha);
        mHighOnPaint.setColor(highColor);

        // セグメントパラメータを計算
        mLeftSegments = new RectF[mTotalSegmentCount];
        mRightSegments = new RectF[mTotalSegmentCount];

        // 各LEDに対応するDb値を設定
        mLevelDb = new double[mTotalSegmentCount];
        // Thresholds rise linearly in dB from -60 at segment 0 to the mode's maximum at the last;
        // with 14 segments in RMS mode the step is 51/13 ≈ 3.92 dB, so segment 13 needs -9 dB and
        // segment 12 about -12.9 dB.
        double maxLevelDb = (mMode == MODE_RMS) ? MAX_LEVEL_RMS_DB : MAX_LEVEL_PEAK_DB;
        double range = (MIN_LEVEL_DB - maxLevelDb) / (mTotalSegmentCount - 1);
        for (int i = 0; i < mTotalSegmentCount; i++) {
            mLevelDb[i] = maxLevelDb + (range * ((mTotalSegmentCount - 1) - i));
        }

        // リフレッシュレートのデフォルト値設定
        setRefreshRate(DEFAULT_REFRESH_RATE_MS);

        // ソフトウェアレイヤーで描画する
        setLayerType(LAYER_TYPE_SOFTWARE, null);
    }

    /**
     * ビュー描画リフレッシュ周期を設定
     *
     * @param refreshRate リフレッシュ周期(msec)
     */
    public void setRefreshRate(int refreshRate) {
        mRefreshRate = refreshRate;
        // The factor is e^(-rate/75): at 60 ms, e^-0.8 ≈ 0.449, so each update keeps about 45% of
        // the old smoothed level and takes about 55% of the new one.
        mSmoothingFactor = Math.exp(-((double)refreshRate / RC_TIME_CONSTANT_MS));
    }

    /**
     * 現在処理中のタスクをキャンセルし、レベルを0にリセットします。
     */
    public void reset() {
        // Dropping queued decay steps first stops them from redrawing over the reset; -6000 dB
        // keeps every segment off.
        mHandler.removeCallbacksAndMessages(null);
        mLeftSmoothedLevel = 0.0;
        mRightSmoothedLevel = 0.0;
        mLeftDb = MIN_LEVEL_DB * 100;
        mRightDb = MIN_LEVEL_DB * 100;
        invalidate();
    }

    /**
     * レベルデータをビューに設定
     *
     * @param data PCMデータ
     */
    public void setData(LevelAudioProcessor.PcmData data) {
        double leftSquaredMean = 0.0, rightSquaredMean = 0.0;
        double leftLevel = 0.0, rightLevel = 0.0;

        // A null snapshot leaves both levels at 0, which starts the decay loop below.
        if (data == null) {
            // 0固定 (初期化、再生停止時の初期化用)
        } else {
            int dataCount = data.leftBuffer.length;
            if (dataCount == 0) {
                // PCMデータなし
                return;
            }

            // RMS is the square root of the mean of the squares over all points; a constant
            // full-scale signal gives 1.0, i.e. 0 dB.
            if (mMode == MODE_RMS) {
                // 各レベルを計算
                for (int i = 0; i < dataCount; i++) {
                    double left = (double) data.leftBuffer[i];
                    double right = (double) data.rightBuffer[i];
                    leftSquaredMean += left * left;
                    rightSquaredMean += right * right;
                }
                leftLevel = Math.sqrt(leftSquaredMean / dataCount);
                rightLevel = Math.sqrt(rightSquaredMean / dataCount);

            } else /* if (mMode == MODE_PEAK) */ {
                // 各レベルを取得
                for (int i = 0; i < dataCount; i++) {
                    // Peak keeps the largest absolute sample per channel.
                    double left = Math.abs((double) data.leftBuffer[i]);
                    double right = Math.abs((double) data.rightBuffer[i]);
                    if (left > leftLevel) {
                        leftLevel = left;
                    }
                    if (right > rightLevel) {
                        rightLevel = right;
                    }
                }
            }
        }

        // 全ての処理をキャンセル
        mHandler.removeCallbacksAndMessages(null);

        // Pending decay steps were cancelled just above, so an older loop never overwrites a new
        // level; silence is decayed step by step: from a smoothed 1.0 each step multiplies by
        // about 0.449, so the ninth step, about 480 ms after the first at 60 ms, falls below -60
        // dB and ends the loop.
        if (leftLevel == 0 && rightLevel == 0) {
            // レベルが0の場合は、表示レベルが消えるまで減衰させる処理を実行
            final double finalLeftLevel = leftLevel;
            final double finalRightLevel = rightLevel;
            mHandler.post(new Runnable() {
                @Override
                public void run() {
                    // LEDレベルを更新して描画
                    smoothAndDisplay(finalLeftLevel, finalRightLevel);

                    // 計算済みレベルが表示可能な状態ではない場合
                    if (mLeftDb < mLevelDb[0] && mRightDb < mLevelDb[0]) {
                        // 全処理をキャンセルして処理を終了
                        mHandler.removeCallbacksAndMessages(null);
                    } else {
                        // 次回の更新をスケジューリング
                        mHandler.postDelayed(this, mRefreshRate);
                    }
                }
            });
        } else {
            // 本処理を実行
            smoothAndDisplay(leftLevel, rightLevel);
        }
    }

    /**
     * PCMデータが変化した時に描画アニメーションを行う
     */
    private void smoothAndDisplay(double leftLevel, double rightLevel) {
        // スムージング後のレベル(Lin)を計算
        double leftOldSmoothed = mLeftSmoothedLevel;
        // With factor 0.449, an old level of 0.5 and a new level of 0.1 give 0.5 * 0.449 + 0.1 *
        // 0.551 ≈ 0.280.
        mLeftSmoothedLevel = leftOldSmoothed * mSmoothingFactor + leftLevel * (1.0 - mSmoothingFactor);
        double rightOldSmoothed = mRightSmoothedLevel;
        mRightSmoothedLevel = rightOldSmoothed * mSmoothingFactor + rightLevel * (1.0 - mSmoothingFactor);

        // スムージング後のレベル(Db)を計算
        mLeftDb = Math.log10(mLeftSmoothedLevel) * 20;
        // 20 * log10 converts amplitude to dB; a smoothed level of 0 gives negative infinity,
        // which lights no segment.
        mRightDb = Math.log10(mRightSmoothedLevel) * 20;

        // 表示を更新
        invalidate();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // ビューサイズとセグメント数からLed矩形を生成
        float segmentRatio = mSegmentWidthRatio + 1;
        float fw = (float) w;
        float fh = (float) h;
        // Each segment is W units wide followed by a 1-unit gap, with no gap after the last, so a
        // row spans (W+1) * N - 1 units; W = 4 and N = 14 give 69 units, segments 4w/69 wide at a
        // 5w/69 pitch, and the last ends exactly at w.
        float segmentWidth = mSegmentWidthRatio * fw / (segmentRatio * mTotalSegmentCount - 1);
        float intervalWidth = segmentRatio * fw / (segmentRatio * mTotalSegmentCount - 1);
        // Each row is h/6 high by default; the left row sits at the top edge, the right at the
        // bottom.
        float gaugeHeight = fh / mSegmentHeightRatio;
        for (int i = 0; i < mTotalSegmentCount; i++) {
            float x0 = intervalWidth * i;
            float x1 = x0 + segmentWidth;
            mLeftSegments[i] = new RectF(x0, 0, x1, gaugeHeight);
            mRightSegments[i] = new RectF(x0, fh - gaugeHeight, x1, fh);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // The last mHighSegmentCount segments use the high colour; with defaults, segments 10 to
        // 13.
        int high = mTotalSegmentCount - mHighSegmentCount;
        for (int i = 0; i < mTotalSegmentCount; i++) {
            Paint left, right;
            boolean isHigh = (i >= high);
            // A segment lights once the level reaches its threshold, so the meter fills from left
            // to right.
            boolean isLeftOn = (mLeftDb >= mLevelDb[i]);
            boolean isRightOn = (mRightDb >= mLevelDb[i]);
            if (isHigh) {
                left = isLeftOn ? mHighOnPaint : mHighOffPaint;
                right = isRightOn ? mHighOnPaint : mHighOffPaint;
            } else {
                left = isLeftOn ? mNormalOnPaint : mNormalOffPaint;
                right = isRightOn ? mNormalOnPaint : mNormalOffPaint;
            }

            // 各LEDを表示
            canvas.drawRect(mLeftSegments[i], left);
            canvas.drawRect(mRightSegments[i], right);
        }
    }
}
