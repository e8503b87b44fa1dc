/*
 * Records into an MP4 file: an H.264 MediaCodec encoder is fed through its input Surface, and its
 * encoded output is copied into a MediaMuxer. The constructor configures the codec, the surface
 * and the muxer. A caller draws into getInputSurface, run starts the codec, and the asynchronous
 * callback writes each encoded buffer. The muxer track is added and the muxer started only when
 * the codec reports its output format, and stop releases the codec, the surface and the muxer in
 * that order.
 */
package com.sylenia.tripod.recorder;

import android.annotation.TargetApi;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.os.Build;
import android.view.Surface;

import com.sylenia.tripod.log.BLog;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

@TargetApi(Build.VERSION_CODES.LOLLIPOP)
public class BBEncoder implements Runnable {
    private static final String MIME_TYPE = "video/avc";
    // H.264 Advanced Video
    private static final int FRAME_RATE = 30;
    private static final int BIT_RATE = 6_000_000;
    private static final String TAG = BBEncoder.class.getSimpleName();
    /**
     * These are static, so each new encoder overwrites the size seen by every instance; the
     * constructor builds the format from its own parameters.
     */
    private static int width = 1280;
    private static int height = 720;
    private Surface inputSurface;
    private MediaCodec codec;
    private MediaMuxer muxer;
    private int trackIndex;
    private boolean muxerStarted;

    private File outputFile;

    public BBEncoder(int width, int height, File outputFile) {
        BBEncoder.height = height;
        BBEncoder.width = width;
        this.outputFile = outputFile;
        try {
            MediaFormat format = MediaFormat.createVideoFormat(MIME_TYPE, width, height);
            // COLOR_FormatSurface makes the codec take frames from createInputSurface instead of
            // from input byte buffers.
            format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            format.setInteger(MediaFormat.KEY_BIT_RATE, BIT_RATE);
            format.setInteger(MediaFormat.KEY_FRAME_RATE, FRAME_RATE);
            // One key frame per second, which at 30 fps is about every 30th frame; the bit rate is
            // 6 Mbit/s.
            format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, 1);

            codec = MediaCodec.createEncoderByType(MIME_TYPE);
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            inputSurface = codec.createInputSurface();

            muxer = new MediaMuxer(this.outputFile.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            muxerStarted = false;
            // Stays -1 until onOutputFormatChanged assigns the real track.
            trackIndex = -1;
            setupCodecCallback();
        } catch (IOException e) {
            BLog.e(TAG, "BBEncoder():: ", e);
        }
    }

    public File getRecordedVideoFile() {
        return outputFile;
    }

    public void setupCodecCallback() {
        codec.setCallback(new MediaCodec.Callback() {
            @Override
            public void onInputBufferAvailable(MediaCodec codec, int index) {
                //not going to be used as using a Surface to transmit video data
            }

            @Override
            public void onOutputBufferAvailable(MediaCodec codec, int index, MediaCodec.BufferInfo info) {
                final ByteBuffer encoderOutputBuffer = codec.getOutputBuffer(index);
                if (encoderOutputBuffer == null) {
                    BLog.d(TAG, "onOutputBufferAvailable()::encoderOutputBuffer " + index
                            + " was null");
                }
                // Codec config data is not written as a sample, because the muxer receives it
                // through the format passed to addTrack.
                if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                    BLog.d(TAG, "onOutputBufferAvailable():: ignoring BUFFER_FLAG_CODEC_CONFIG");
                    info.size = 0;
                }

                if (info.size != 0) {
                    if (!muxerStarted) {
                        BLog.d(TAG, "onOutputBufferAvailable():: muxer hasn't started");
                    }

                    //adjust ByteBuffer values to match BufferInfo
                    encoderOutputBuffer.position(info.offset);
                    // The buffer is bounded to the encoded bytes; for example, offset 0 and size
                    // 4096 expose bytes 0 to 4095 to the muxer.
                    encoderOutputBuffer.limit(info.offset + info.size);

                    muxer.writeSampleData(trackIndex, encoderOutputBuffer, info);
                }
                // Every buffer goes back to the codec, whether it was written or skipped, and
                // false means it is not rendered. Without this the encoder runs out of output
                // buffers.
                BBEncoder.this.codec.releaseOutputBuffer(index, false);
            }

            @Override
            public void onError(MediaCodec codec, MediaCodec.CodecException e) {

            }

            @Override
            public void onOutputFormatChanged(MediaCodec codec, MediaFormat format) {
                // A MediaMuxer takes addTrack only before start and accepts samples only after
                // start, so both happen here, once the codec's real format is known.
                MediaFormat newFormat = codec.getOutputFormat();

                trackIndex = muxer.addTrack(newFormat);
                muxer.start();
                muxerStarted = true;
            }
        });
    }

    public Surface getInputSurface() {
        return inputSurface;
    }

    @Override
    public void run() {
        codec.start();
    }

    public void stop() {
        releaseAll();
    }

    /**
     * The codec is stopped first so no more samples reach the muxer. muxer.stop runs only if the
     * muxer was started, because stopping an unstarted MediaMuxer throws. The fields are nulled,
     * so a second call does nothing.
     */
    private void releaseAll() {
        if (codec != null) {
            codec.stop();
            codec.release();
            codec = null;
        }
        if (inputSurface != null) {
            inputSurface.release();
            inputSurface = null;
        }
        if (muxer != null) {
            if (muxerStarted) {
                muxer.stop();
            }
            muxer.release();
            muxer = null;
        }
    }

    /**
     * Only drops the file reference; isReleased reports on this, not on whether releaseAll has
     * run.
     */
    public void releaseResources() {
        this.outputFile = null;
    }

    public boolean isReleased() {
        return outputFile == null;
    }
}
