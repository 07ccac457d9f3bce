/*
 * Launches MainActivity under Robolectric and checks two effects. Start-up creates the Be Pixel
 * folder, and a click on the text video button sends a media scanner broadcast for tiger.mp4 in
 * that folder.
 */
package com.obtetro.imagetovideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    @Test
    public void startMakesTheFolderAndClickAsksTheScannerForTiger() {
        // setup() runs create, start and resume, so the folder must exist once it returns.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File videoDir = new File(Environment.getExternalStorageDirectory(), "Be Pixel");
        assertTrue(videoDir.isDirectory());

        activity.findViewById(R.id.text_video_button).performClick();
        // Index 0 assumes the click's scan is the first broadcast the application sent in this
        // test.
        Intent scan = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().get(0);
        assertEquals(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, scan.getAction());
        assertEquals(Uri.fromFile(new File(videoDir, "tiger.mp4")), scan.getData());
    }
}
