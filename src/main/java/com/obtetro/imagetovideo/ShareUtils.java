/*
 * Shares a saved video either with one specific app or through a general chooser. initShareUtils
 * must run first, because the two app-specific methods call through the static shareToAction.
 * shareMore uses a static helper and does not need it.
 */
package com.obtetro.imagetovideo;

import android.content.Context;
import android.widget.Toast;

import java.io.File;

public class ShareUtils {

    private static ShareToBaseAction shareToAction;
    public static void initShareUtils(){
        shareToAction = new ShareToBaseAction();
    }

    public static void shareToIns(Context context,String savePath){
        // The lookup uses a package-name fragment and the video MIME type. A null result means no
        // matching app, and the user gets a toast instead.
        IAppInfo ins = shareToAction.getCustomizeApp(context,"instagram.android","video/*");
        if(ins == null){
            Toast.makeText(context, "You have not installed the app.", Toast.LENGTH_SHORT).show();
        }else{
            File file = new File(savePath);
            // The file is checked only after the app lookup, so a missing app is reported before a
            // missing file.
            if(file == null || !file.exists()) {
                Toast.makeText(context, "The file not found", Toast.LENGTH_SHORT).show();
            } else {
                shareToAction.shareImageToCustomizeApp(context,ins,file.getAbsolutePath(),context.getPackageName());
            }
        }
    }

    public static void shareToFacebook(Context context,String savePath){
        IAppInfo fb = shareToAction.getCustomizeApp(context,"facebook.katana","video/*");
        if(fb == null){
            Toast.makeText(context, "You have not installed the app.", Toast.LENGTH_SHORT).show();
        }else{
            File file = new File(savePath);
            if(file == null || !file.exists()) {
                Toast.makeText(context, "The file not found", Toast.LENGTH_SHORT).show();
            } else {
                shareToAction.shareImageToCustomizeApp(context,fb,file.getAbsolutePath(),context.getPackageName());
            }
        }
    }

    public static void shareMore(Context context, String savePath){
        File file = new File(savePath);
        if(file == null || !file.exists()){
            Toast.makeText(context, "The file not found", Toast.LENGTH_SHORT).show();
        }else {
            // Both title arguments get the same text, and the caller's own package name is passed
            // along.
            ShareToBaseAction.shareWithLocal(context, "Tell Friends", "Tell Friends",
                    file.getAbsolutePath(), context.getPackageName());
        }
    }


}
