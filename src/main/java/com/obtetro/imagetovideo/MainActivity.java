/*
 * Shows a one-button screen. Each tap asks the system media scanner to index a fixed video file on
 * external storage so that gallery apps can list it. The encoder callbacks it implements only log.
 */
package com.obtetro.imagetovideo;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.View;

import java.io.File;

public class MainActivity extends AppCompatActivity implements View.OnClickListener,
        IMediaVideoListener {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        BitmapCache.initVideoSavePath();
        findViewById(R.id.text_video_button).setOnClickListener(this);
    }

    @Override
    public void onClick(View view){
        // The path is built here rather than taken from a saved value, and the scan request is
        // sent whether or not the file exists.
        File mediaStorageDir = new File(Environment.getExternalStorageDirectory().getAbsolutePath() + "/Be Pixel", "tiger.mp4");
        this.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(mediaStorageDir)));
    }

    @Override
    public void onSuccess() {
        Log.d("cjy==","onSuccess");
    }

    @Override
    public void onError(String errorMessage) {
        Log.d("cjy==","789789798"+errorMessage);
    }
}
