/*
 * An immutable record of one share target: getCustomizeApp builds it, and shareImageToCustomizeApp
 * reads it back to address the send intent to that activity with the stored type.
 */
package com.obtetro.imagetovideo;

/**
 * An installed app that takes a share: its package, the activity that takes ACTION_SEND, and the
 * MIME type it was found for.
 */
public class IAppInfo {

    public final String pkgName;
    public final String launchClassName;
    public final String mimeType;

    public IAppInfo(String pkgName, String launchClassName, String mimeType){
        this.pkgName = pkgName;
        this.launchClassName = launchClassName;
        this.mimeType = mimeType;
    }
}
