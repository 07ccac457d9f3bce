package com.obtetro.imagetovideo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Environment;
import android.support.v4.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Map;

@RunWith(RobolectricTestRunner.class)
public class ShareUtilsTest {

    private Activity activity;
    private String video;

    @Before
    public void setUp() throws Exception {
        // Building MainActivity first also creates Be Pixel, which createNewFile needs, because it
        // throws when the parent folder is missing.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        File file = new File(Environment.getExternalStorageDirectory(), "Be Pixel/clip.mp4");
        file.createNewFile();
        video = file.getAbsolutePath();
        ShareUtils.initShareUtils();
        // FileProvider keeps its roots for the process; each test has its own external storage.
        ReflectionHelpers.<Map<?, ?>>getStaticField(FileProvider.class, "sCache").clear();
    }

    private void install(String packageName) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = packageName;
        info.activityInfo.name = packageName + ".ShareActivity";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_SEND).setType("video/*"), info);
    }

    private void assertSendsVideo(Intent send) {
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("video/*", send.getType());
        // The expected URI carries the app's .fileprovider authority and a path under the external
        // root, with the space in Be Pixel encoded as %20.
        assertEquals(Uri.parse("content://com.obtetro.imagetovideo.fileprovider/external/Be%20Pixel/clip.mp4"),
                send.getParcelableExtra(Intent.EXTRA_STREAM));
        // The mask checks only the read grant, so other flags on the intent do not fail the test.
        assertEquals(Intent.FLAG_GRANT_READ_URI_PERMISSION, send.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    @Test
    public void shareToInsSendsTheFileToTheInstalledApp() {
        // Facebook is registered first, so the Instagram share passes only if it matches by
        // package name and does not simply take the first app.
        install("com.facebook.katana");
        install("com.instagram.android");
        ShareUtils.shareToIns(activity, video);
        Intent send = shadowOf(activity).getNextStartedActivity();
        assertSendsVideo(send);
        assertEquals("com.instagram.android.ShareActivity", send.getComponent().getClassName());
    }

    @Test
    public void shareToastsWhenTheAppOrTheFileIsMissing() {
        install("com.instagram.android");
        // Only Instagram is installed, so the Facebook lookup finds no app and a toast appears.
        ShareUtils.shareToFacebook(activity, video);
        assertEquals("You have not installed the app.", ShadowToast.getTextOfLatestToast());
        // Here the app exists but the path names no file.
        ShareUtils.shareToIns(activity, video + ".gone");
        assertEquals("The file not found", ShadowToast.getTextOfLatestToast());
        // Neither failure may start an activity.
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void shareMoreStartsAChooser() {
        ShareUtils.shareMore(activity, video);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        assertEquals("Tell Friends", chooser.getStringExtra(Intent.EXTRA_TITLE));
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertSendsVideo(send);
        assertEquals("Tell Friends", send.getStringExtra(Intent.EXTRA_SUBJECT));
    }
}
