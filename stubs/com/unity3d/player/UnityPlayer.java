package com.unity3d.player;

import android.app.Activity;
import android.content.Context;
import android.widget.FrameLayout;

/**
 * Stand-in for the Unity engine's player view. The engine itself is not part of this project:
 * messages to the game are printed, one line each.
 */
public class UnityPlayer extends FrameLayout {
    public static Activity currentActivity;

    public UnityPlayer(Context context) {
        super(context);
    }

    public static void UnitySendMessage(String gameObject, String method, String data) {
        System.out.println("UnitySendMessage " + gameObject + " " + method + " " + data);
    }

    public void windowFocusChanged(boolean hasFocus) {
    }
}
