/*
 * Encodes a series of bitmaps into an H.264 track inside an MP4 file. The constructor configures
 * and starts an encoder that is fed through an input surface. Each generateVideo call draws one
 * bitmap onto that surface and then moves whatever encoded output is ready into the muxer.
 * onVideoFinish must come last: it ends the input, drains the rest, and stops and releases both
 * objects.
 */
package com.obtetro.imagetovideo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Rect;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;
import android.view.Surface;

import java.nio.ByteBuffer;

public class MediaVideoGenerator {

    private int mVideoWidth;
    private int mVideoHeight;
    private String mVideoSavedPath;
    private IMediaVideoListener mediaFrameListener;
    /**
     * Read both when the encoder format is built and when captureFrame spaces sample timestamps.
     */
    private int frameRate = 15;
    private int bitrate = 512 * 4000;
    private MediaMuxer mediaMuxer;
    private MediaCodec mediaCodec;
    private boolean isMuxerStarted;
    private boolean isCodecStarted;
    /**
     * Requests a key frame about once per second of video.
     */
    private int keyFrameInterval = 1;

    private static final String OUTPUT_MIME = "video/avc";
    private static final String TAG = "cjy==";
    private static final int TIMEOUT_USEC = 10000;

    private int mVideoTrackIndex = -1;
    private Surface surface;
    private ByteBuffer[] outputBuffers;
    private MediaCodec.BufferInfo info;
    private Canvas canvas;
    /**
     * Counts the samples written so far. It is never reset, and it alone sets each sample's
     * timestamp.
     */
    private int nbEncoded;
    private int outputBufferIndex;

    public MediaVideoGenerator(IMediaVideoListener listener, int videoWidth,
                               int videoHeight, String savePath, int videoBitrate){
        mediaFrameListener = listener;
        mVideoWidth = videoWidth;
        mVideoHeight = videoHeight;
        bitrate = videoBitrate;
        mVideoSavedPath = savePath;

        mediaMuxer = null;
        mediaCodec = null;
        isMuxerStarted = false;
        isCodecStarted = false;
        // Any failure here is logged and reported to the listener, and the codec and muxer are
        // released. isCodecStarted then stays false, and later calls do nothing.
        try {
            MediaFormat mediaFormat = MediaFormat.createVideoFormat(OUTPUT_MIME, videoWidth, videoHeight);
            mediaMuxer = new MediaMuxer(savePath, MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            mediaCodec = MediaCodec.createEncoderByType(OUTPUT_MIME);
            mediaFormat.setInteger(MediaFormat.KEY_BIT_RATE, bitrate);
            mediaFormat.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
            // The surface color format means frames arrive through the Surface from
            // createInputSurface, not through input buffers.
            mediaFormat.setInteger(MediaFormat.KEY_COLOR_FORMAT,
                    MediaCodecInfo.CodecCapabilities.COLOR_FormatSurface);
            mediaFormat.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, keyFrameInterval);
            try {
                mediaCodec.configure(mediaFormat,null,null,MediaCodec.CONFIGURE_FLAG_ENCODE);
            } catch(Exception e)  {
                Log.e(TAG, e.getMessage());
                throw e;
            }
            surface = mediaCodec.createInputSurface();
            mediaCodec.start();
            // captureFrame indexes this array with the dequeued buffer index. It is refreshed when
            // the codec reports that the buffers changed.
            outputBuffers = mediaCodec.getOutputBuffers();
            info = new MediaCodec.BufferInfo();
            isCodecStarted = true;
        } catch (Exception e) {
            Log.e(TAG,"Encoding exception: " + e.toString());
            mediaFrameListener.onError(e.toString());
            onVideoFinish();
        }
    }

    /**
     * Drains the encoder, waiting at most 10 ms (the timeout is in microseconds) for each output.
     * It stops at try-again, or at the end of the stream when endOfStream is set.
     */
    private void captureFrame(boolean endOfStream){
        try{
            while (true) {
                outputBufferIndex = mediaCodec.dequeueOutputBuffer(info, TIMEOUT_USEC);
                // While finishing, try-again does not end the loop. Polling continues until a
                // buffer carries the end-of-stream flag.
                if (outputBufferIndex == MediaCodec.INFO_TRY_AGAIN_LATER) {
                    Log.d(TAG, "no output from encoder available");
                    if (!endOfStream) {
                        break;
                    }
                }else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED) {
                    outputBuffers = mediaCodec.getOutputBuffers();
                    Log.d(TAG, "encoder output buffers changed");
                } else if (outputBufferIndex == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The muxer gets a single track and is started on the first format. A second
                    // format change is treated as an error.
                    if (isMuxerStarted) {
                        throwException("format changed twice");
                    }
                    MediaFormat newFormat = mediaCodec.getOutputFormat();
                    mVideoTrackIndex = mediaMuxer.addTrack(newFormat);
                    mediaMuxer.start();
                    isMuxerStarted = true;
                } else if (outputBufferIndex < 0) {
                    throwException("unexpected result from encoder.dequeueOutputBuffer: "
                            + outputBufferIndex);
                } else {
                    ByteBuffer encodedData = outputBuffers[outputBufferIndex];
                    if (encodedData == null) {
                        throwException("encoderOutputBuffer " + outputBufferIndex
                                + " was null");
                    }
                    // The config data already reaches the muxer through the format given to
                    // addTrack. Zeroing the size keeps it out of the samples, but the buffer is
                    // still released.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) != 0) {
                        Log.d(TAG, "ignoring BUFFER_FLAG_CODEC_CONFIG");
                        info.size = 0;
                    }
                    if (info.size != 0) {
                        if (!isMuxerStarted) {
                            throwException("media muxer hasn't started");
                        }
                        // The codec's own timestamp is replaced with one derived from the sample
                        // count. For example, nbEncoded 30 at 15 fps gives 2,000,000 µs.
                        info.presentationTimeUs = computePresentationTime(nbEncoded, frameRate);
                        if(mVideoTrackIndex == -1)
                            throwException("media video track not set yet");
                        mediaMuxer.writeSampleData(mVideoTrackIndex, encodedData, info);
                        nbEncoded++;
                    }
                    mediaCodec.releaseOutputBuffer(outputBufferIndex, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                }
            }
        }catch(Exception e){
            Log.e(TAG,"Encoding exception: " + e.toString());
            mediaFrameListener.onError(e.toString());
        }
    }


    /**
     * generate one frame and add to mediamuxer
     */
    public void generateVideo(Bitmap bitmap) {
        if (!isCodecStarted) {
            return;
        }
        // The locked rect covers the whole frame. The white fill comes first, so a smaller bitmap
        // leaves white margins. The bitmap is drawn unscaled at the top-left, and any part beyond
        // the frame is clipped.
        canvas = surface.lockCanvas(new Rect(0, 0, mVideoWidth, mVideoHeight));
        canvas.drawColor(Color.WHITE);
        canvas.drawBitmap(bitmap, 0, 0, null);
        surface.unlockCanvasAndPost(canvas);
        // Drains without waiting, so this frame's output may only be written on a later call or in
        // onVideoFinish.
        captureFrame(false);
    }

    public void onVideoFinish(){
        if(mediaCodec != null){
            if(isCodecStarted){
                // End of input has to be signalled before the final drain. Without it no
                // end-of-stream buffer arrives, and captureFrame(true) keeps polling.
                mediaCodec.signalEndOfInputStream();
                captureFrame(true);
                mediaCodec.stop();
            }
            mediaCodec.release();
        }
        if(mediaMuxer != null){
            // MediaMuxer.stop is valid only after start, so a muxer that never received a format
            // is just released.
            if(isMuxerStarted){
                mediaMuxer.stop();
            }
            mediaMuxer.release();
        }
    }

    /**
     * get presentation time
     */
    private static long computePresentationTime(int frameIndex,int frameRate) {
        // The long constant makes the product 64-bit before the division. For frame 45 at 15 fps
        // this gives 3,000,000 µs.
        return 1000000L * frameIndex / frameRate;
    }

    /**
     * Inside captureFrame this is caught by the surrounding catch, logged and reported to the
     * listener.
     */
    private static void throwException(String exp) {
        throw new RuntimeException(exp);
    }

    public int getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(int frameRate) {
        // Changing this after construction affects only the timestamps from
        // computePresentationTime. The encoder keeps the rate it was configured with.
        this.frameRate = frameRate;
    }

    /**
     * set video bitrate
     */
    public void setBitrate(int bitrate) {
        this.bitrate = bitrate;
    }
}
