/*
 * Looks up an installed app that takes ACTION_SEND for a MIME type and shares a file either
 * straight to that app's activity or through the system chooser. The result of getCustomizeApp is
 * what shareImageToCustomizeApp expects. Both share paths build their intent in sendIntent, so the
 * FileProvider URI, type and read grant are the same for both.
 */
package com.obtetro.imagetovideo;

import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import java.io.File;

/**
 * Shares a file through ACTION_SEND. The file goes as a content URI of the app's FileProvider,
 * authority packageName + ".fileprovider", with read permission granted.
 */
public class ShareToBaseAction {

    /**
     * The first activity taking ACTION_SEND of the MIME type whose package name contains the
     * keyword, or null when no such app is installed.
     */
    public IAppInfo getCustomizeApp(Context context, String keyword, String mimeType){
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        for(ResolveInfo info : context.getPackageManager().queryIntentActivities(intent, 0)){
            // The match is a substring test, and the loop returns the first match in the package
            // manager's order, so a keyword found in several packages picks whichever resolves
            // first.
            if(info.activityInfo.packageName.contains(keyword)){
                return new IAppInfo(info.activityInfo.packageName, info.activityInfo.name, mimeType);
            }
        }
        return null;
    }

    /**
     * The component is set explicitly, so no chooser appears. app must be non-null, because
     * getCustomizeApp returns null when nothing matches and app.mimeType is read at once.
     */
    public void shareImageToCustomizeApp(Context context, IAppInfo app, String path, String packageName){
        Intent intent = sendIntent(context, app.mimeType, path, packageName);
        intent.setClassName(app.pkgName, app.launchClassName);
        context.startActivity(intent);
    }

    public static void shareWithLocal(Context context, String title, String subject, String path,
                                      String packageName){
        Intent intent = sendIntent(context, "video/*", path, packageName);
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        context.startActivity(Intent.createChooser(intent, title));
    }

    private static Intent sendIntent(Context context, String mimeType, String path, String packageName){
        // getUriForFile throws IllegalArgumentException when the path lies outside the roots
        // configured for this authority.
        Uri uri = FileProvider.getUriForFile(context, packageName + ".fileprovider", new File(path));
        Intent intent = new Intent(Intent.ACTION_SEND);
        intent.setType(mimeType);
        intent.putExtra(Intent.EXTRA_STREAM, uri);
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return intent;
    }
}
