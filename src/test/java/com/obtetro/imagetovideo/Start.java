/*
 * Runs the whole app flow in one Robolectric test and prints what each step produced instead of
 * asserting it. The steps are launch, click, optional encoding, media scan and share. Broadcast
 * indexes 0 and 1 depend on the click running before ScanMedia.
 */
package com.obtetro.imagetovideo;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/**
 * Starts the app as Android's launcher would, clicks its button and prints the broadcast. With
 * -Dimages=a.png,b.jpg it then does Unity's part: the images become Be Pixel/capture.mp4, which is
 * scanned and shared. Run by name: mvn -q test -Dtest=Start -Dimages=...
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // Resolving the launcher from the manifest means the run follows whichever activity is
        // marked as launcher, and does not name MainActivity.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Class<? extends Activity> launcher =
                Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class);
        // Passing launch makes the activity's getIntent() return the launcher intent, as on a
        // device.
        Activity activity = Robolectric.buildActivity(launcher, launch).setup().get();
        activity.findViewById(R.id.text_video_button).performClick();
        // Index 0 is the scan that the click sent.
        System.out.println("broadcast: " + shadowOf(app).getBroadcastIntents().get(0).getData());
        if (System.getProperty("images") == null) {
            return;
        }

        String[] images = System.getProperty("images").split(",");
        // Only the first image is decoded, and its width and height set the frame size for every
        // image written after it.
        byte[] firstImage = Files.readAllBytes(Paths.get(images[0]));
        Bitmap first = BitmapFactory.decodeByteArray(firstImage, 0, firstImage.length);
        File video = new File(Environment.getExternalStorageDirectory(), "Be Pixel/capture.mp4");
        VideoUtils videoUtils = new VideoUtils();
        videoUtils.initSavePath();
        videoUtils.onVideoBegin(video.getPath(), first.getWidth(), first.getHeight(), 2000000);
        for (String image : images) {
            videoUtils.onVideoBufferWrite(Files.readAllBytes(Paths.get(image)));
        }
        videoUtils.onVideoFinish();
        // ISO-8859-1 maps each byte to one char, so the IEND tags can be counted in the text.
        // split with -1 keeps trailing empty parts, so "aIENDbIEND" gives three parts, and three
        // minus one is two samples.
        String samples = new String(Files.readAllBytes(video.toPath()), ISO_8859_1);
        System.out.println("video: " + video + ", " + video.length() + " bytes, "
                + (samples.split("IEND", -1).length - 1) + " PNG samples");
        // The UnityPlayer under test logs under tag Unity, so this prints the end-of-capture
        // message.
        System.out.println("Unity: " + ShadowLog.getLogsForTag("Unity").get(0).msg);

        videoUtils.ScanMedia(activity, video.getPath());
        // Index 1 is the scan for capture.mp4, which comes after the click's scan.
        System.out.println("broadcast: " + shadowOf(app).getBroadcastIntents().get(1).getData());
        ShareUtils.shareMore(activity, video.getPath());
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        System.out.println("share: " + chooser.getStringExtra(Intent.EXTRA_TITLE) + ", " + send.getType()
                + " " + send.getParcelableExtra(Intent.EXTRA_STREAM));
    }
}
