/*
 * Stand-in for the game engine's player class, which the engine itself provides on a device. It
 * holds only the activity that the engine runs in, as the push plug-in reads it.
 */
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayer {
    public static Activity currentActivity;
}
