/*
 * Builds an ExoPlayer renderer factory around a single LevelAudioProcessor. buildAudioSink puts
 * that processor in the DefaultAudioSink's processor chain so decoded audio passes through it.
 * buildAudioRenderers replaces the first MediaCodecAudioRenderer with one that also calls the
 * processor's onStarted and onStopped, then gives the processor the sink so it can read the
 * playback position.
 */
package com.melmero.reflective;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

import java.util.ArrayList;

/**
 * Exoplayerレンダラファクトリ実装
 */
public class LevelRenderersFactory extends DefaultRenderersFactory {
    /**
     * One instance, shared by the sink's processor chain and the replaced renderer.
     */
    private LevelAudioProcessor mAudioProcessor;

    public LevelRenderersFactory(Context context, LevelAudioProcessor.LevelListener listener) {
        super(context);
        mAudioProcessor = new LevelAudioProcessor(listener);
    }

    @Override
    protected void buildAudioRenderers(Context context,
                                       @ExtensionRendererMode int extensionRendererMode,
                                       MediaCodecSelector mediaCodecSelector,
                                       boolean enableDecoderFallback,
                                       AudioSink audioSink,
                                       Handler eventHandler,
                                       AudioRendererEventListener eventListener,
                                       ArrayList<Renderer> out) {
        // 元々の処理を実行
        super.buildAudioRenderers(context, extensionRendererMode, mediaCodecSelector,
                enableDecoderFallback, audioSink, eventHandler, eventListener, out);

        // デフォルトのAudioRendererのみAudioProcessorのstateが変更されるように差し替える
        MediaCodecAudioRenderer audio = null;
        // Only the first MediaCodecAudioRenderer is replaced; its substitute is built from the
        // selector, handler, listener and sink passed in here.
        for (int i = 0; i < out.size(); i++) {
            Renderer renderer = out.get(i);
            if (renderer instanceof MediaCodecAudioRenderer) {
                // 差し替え
                audio = new MediaCodecAudioRenderer(context, mediaCodecSelector,
                        enableDecoderFallback, eventHandler, eventListener, audioSink) {
                    @Override
                    protected void onStarted() {
                        // The capture loop starts after the renderer's own start, on the thread
                        // calling onStarted, which its worker Handler binds to.
                        super.onStarted();
                        mAudioProcessor.onStarted();
                    }

                    @Override
                    protected void onStopped() {
                        super.onStopped();
                        mAudioProcessor.onStopped();
                    }
                };
                out.set(i, audio);
                break;
            }
        }

        // AudioProcessorをDefaultAudioSinkに直接紐付け
        if (audio != null) {
            // Without a replaced renderer the processor gets no sink, so handleBuffer keeps
            // nothing.
            mAudioProcessor.setAudioSink(audioSink);
        }
    }

    /**
     * 再定義:デフォルトのDefaultAudioSinkにAudioProcessorを適用する
     */
    @Override
    protected AudioSink buildAudioSink(Context context,
                                       boolean enableFloatOutput,
                                       boolean enableAudioTrackPlaybackParams,
                                       boolean enableOffload) {
        // Builds the sink from the given flags, with the level processor in its processor chain;
        // gapless offload is requested when offload is enabled.
        return new DefaultAudioSink.Builder()
                .setAudioCapabilities(AudioCapabilities.getCapabilities(context))
                .setAudioProcessorChain(new DefaultAudioSink.DefaultAudioProcessorChain(mAudioProcessor))
                .setEnableFloatOutput(enableFloatOutput)
                .setEnableAudioTrackPlaybackParams(enableAudioTrackPlaybackParams)
                .setOffloadMode(enableOffload ? DefaultAudioSink.OFFLOAD_MODE_ENABLED_GAPLESS_REQUIRED : DefaultAudioSink.OFFLOAD_MODE_DISABLED)
                .build();
    }

}
