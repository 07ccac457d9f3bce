/*
 * A stand-in for the device's H.264 encoder, used by every Robolectric run (robolectric.properties).
 * Robolectric's MediaCodec has no Surface input; this one draws each frame posted to its input
 * Surface into a bitmap of the configured size and queues that frame, as PNG, as one input buffer,
 * which the codec passes through as the encoded sample. Like a device's encoder, it holds frames
 * back: each comes out after two more have come in, or at the end of the stream.
 */
package com.obtetro.imagetovideo;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.media.MediaFormat;
import android.view.Surface;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowMediaCodec;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;

@Implements(MediaCodec.class)
public class ShadowSurfaceMediaCodec extends ShadowMediaCodec {

    @RealObject
    private MediaCodec codec;
    private final ArrayDeque<byte[]> heldFrames = new ArrayDeque<>();

    @Implementation
    protected Surface createInputSurface() {
        MediaFormat format = getInputFormat();
        int width = format.getInteger(MediaFormat.KEY_WIDTH);
        int height = format.getInteger(MediaFormat.KEY_HEIGHT);
        // Room for a frame's PNG: at most four bytes a pixel, a byte a row and the headers.
        for (String name : new String[] {"inputBuffers", "outputBuffers"}) {
            ByteBuffer[] buffers = ReflectionHelpers.getField(this, name);
            for (int i = 0; i < buffers.length; i++) {
                buffers[i] = ByteBuffer.allocateDirect(5 * width * height + 1024);
            }
        }
        Bitmap frame = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        return new Surface(new SurfaceTexture(false)) {
            @Override
            public Canvas lockCanvas(Rect inOutDirty) {
                return new Canvas(frame);
            }

            @Override
            public void unlockCanvasAndPost(Canvas canvas) {
                ByteArrayOutputStream png = new ByteArrayOutputStream();
                frame.compress(Bitmap.CompressFormat.PNG, 100, png);
                heldFrames.add(png.toByteArray());
                if (heldFrames.size() > 2) {
                    queue(heldFrames.poll(), 0);
                }
            }
        };
    }

    @Implementation
    protected void signalEndOfInputStream() {
        while (!heldFrames.isEmpty()) {
            queue(heldFrames.poll(), 0);
        }
        // The real signalEndOfInputStream only marks the end of surface input. Here it also
        // flushes the held frames and queues an empty end-of-stream buffer itself.
        queue(new byte[0], MediaCodec.BUFFER_FLAG_END_OF_STREAM);
    }

    private void queue(byte[] data, int flags) {
        int index = codec.dequeueInputBuffer(0);
        codec.getInputBuffer(index).put(data);
        // Every sample has presentation time 0, unlike a real encoder, which stamps each frame
        // with the time it was posted.
        codec.queueInputBuffer(index, 0, data.length, 0, flags);
    }
}
