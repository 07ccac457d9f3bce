/*
 * Creates the Be Pixel folder under external storage for saved videos; mkdirs also makes missing
 * parents and leaves an existing folder as it is.
 */
package com.obtetro.imagetovideo;

import android.os.Environment;

import java.io.File;

public class BitmapCache {

    /**
     * Makes the folder the videos are saved in, Be Pixel under external storage.
     */
    public static void initVideoSavePath(){
        new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Be Pixel").mkdirs();
    }
}
