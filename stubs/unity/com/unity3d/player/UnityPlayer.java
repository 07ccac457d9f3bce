/*
 * A stand-in for the Unity engine's UnityPlayer, which no registry serves: UnitySendMessage only
 * logs the message that Unity would hand to the game object.
 */
package com.unity3d.player;

import android.util.Log;

public class UnityPlayer {

    public static void UnitySendMessage(String gameObject, String methodName, String message){
        Log.d("Unity", gameObject + "." + methodName + ": " + message);
    }
}
