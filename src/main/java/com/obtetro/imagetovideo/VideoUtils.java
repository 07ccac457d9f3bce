/*
 * Bridges a Unity script to the encoder. onVideoBegin creates a MediaVideoGenerator for the target
 * file, each onVideoBufferWrite decodes one encoded image into a frame, and onVideoFinish closes
 * the file and notifies the scene. onVideoBegin must come first, since the other two use the
 * generator it sets.
 */
package com.obtetro.imagetovideo;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayInputStream;
import java.io.File;

public class VideoUtils implements IMediaVideoListener
{
    private String savePath;
    private MediaVideoGenerator mediaVideoGenerator;

    public void initSavePath(){
        BitmapCache.initVideoSavePath();
    }

    public void ScanMedia(Context unityContext,String saveFile) {
        unityContext.sendBroadcast(new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE, Uri.fromFile(new File(saveFile))));
    }

    public void onVideoBegin(String saveFile, int videoWidth, int videoHeight,int bitrate) {
        savePath = saveFile;
        mediaVideoGenerator = new MediaVideoGenerator(this, videoWidth, videoHeight, saveFile,bitrate);
    }

    public void onVideoBufferWrite(byte[] buffer){
        ByteArrayInputStream imageStream = new ByteArrayInputStream(buffer);
        // BitmapFactory chooses the decoder from the bytes themselves, so any format it supports
        // can be passed in.
        Bitmap theImage = BitmapFactory.decodeStream(imageStream);
        mediaVideoGenerator.generateVideo(theImage);
    }

    public void onVideoFinish(){
        mediaVideoGenerator.onVideoFinish();
        // Sent only after the generator has stopped and released the codec and muxer. The message
        // goes to the GameController object's OnCaptureEnd method, with the path as its argument.
        UnityPlayer.UnitySendMessage("GameController", "OnCaptureEnd", savePath);
    }

    @Override
    public void onSuccess() {
        Log.d("TestUnityOutput", "onSuccess: ");
    }

    @Override
    public void onError(String errorMessage) {
        Log.d("TestUnityOutput", "onError: ");
    }
}
