/*
 * A callback pair that reports whether a video job succeeded or failed, with a message.
 */
package com.obtetro.imagetovideo;

public interface IMediaVideoListener {

    void onSuccess();

    void onError(String errorMessage);
}
