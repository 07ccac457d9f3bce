/*
 * Tests the capture path of VideoUtils with the shadow encoder, which stores each frame as a PNG
 * sample. The first test feeds two PNGs, splits the mp4 back into frames, checks their pixels and
 * checks the Unity message and the scan. The second test starts at a zero size and checks that an
 * error is logged under TestUnityOutput.
 */
package com.obtetro.imagetovideo;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class VideoUtilsTest {

    /**
     * Builds a PNG of one solid colour, the byte form that onVideoBufferWrite takes.
     */
    private static byte[] png(int width, int height, int color) {
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return out.toByteArray();
    }

    @Test
    public void captureWritesOneFramePerImageAndTellsUnity() throws Exception {
        VideoUtils video = new VideoUtils();
        video.initSavePath();
        File file = new File(Environment.getExternalStorageDirectory(), "Be Pixel/capture.mp4");
        // Both images are smaller than the 8x6 frame, and the checks below expect each image at
        // the top left of its frame with white everywhere else.
        video.onVideoBegin(file.getPath(), 8, 6, 2000000);
        video.onVideoBufferWrite(png(4, 3, Color.RED));
        video.onVideoBufferWrite(png(2, 5, Color.BLUE));
        video.onVideoFinish();

        // Each sample is one PNG frame, ending 8 bytes after its IEND tag.
        byte[] data = Files.readAllBytes(file.toPath());
        String text = new String(data, ISO_8859_1);
        List<Bitmap> frames = new ArrayList<>();
        // For example, an IEND tag at offset 100 gives a sample of bytes 0 to 107, and the search
        // for the next tag starts at 108. The loop stops when indexOf returns -1.
        for (int start = 0, end; (end = text.indexOf("IEND", start)) >= 0; start = end + 8) {
            frames.add(BitmapFactory.decodeByteArray(data, start, end + 8 - start));
        }
        assertEquals(2, frames.size());
        // Each row gives the image's bottom-right pixel and its colour: the 4x3 red image ends at
        // (3,2), and the 2x5 blue image ends at (1,4).
        int[][] expected = {{3, 2, Color.RED}, {1, 4, Color.BLUE}};
        for (int i = 0; i < 2; i++) {
            Bitmap frame = frames.get(i);
            assertEquals(8, frame.getWidth());
            assertEquals(6, frame.getHeight());
            assertEquals(expected[i][2], frame.getPixel(expected[i][0], expected[i][1]));
            assertEquals(Color.WHITE, frame.getPixel(expected[i][0] + 1, expected[i][1]));
            // (7,5) is the frame's last pixel and lies outside both images.
            assertEquals(Color.WHITE, frame.getPixel(7, 5));
        }
        // The message names the same path that was passed to onVideoBegin.
        assertEquals("GameController.OnCaptureEnd: " + file.getPath(), ShadowLog.getLogsForTag("Unity").get(0).msg);

        Application app = RuntimeEnvironment.getApplication();
        video.ScanMedia(app, file.getPath());
        assertEquals(Uri.fromFile(file), shadowOf(app).getBroadcastIntents().get(0).getData());
    }

    @Test
    public void sizeTheEncoderRefusesIsReported() {
        VideoUtils video = new VideoUtils();
        video.initSavePath();
        File file = new File(Environment.getExternalStorageDirectory(), "Be Pixel/capture.mp4");
        // A 0x0 size makes the start fail, and the logged error carries an empty message after the
        // colon.
        video.onVideoBegin(file.getPath(), 0, 0, 2000000);
        video.onVideoBufferWrite(png(4, 3, Color.RED));
        video.onVideoFinish();
        assertEquals("onError: ", ShadowLog.getLogsForTag("TestUnityOutput").get(0).msg);
    }
}
