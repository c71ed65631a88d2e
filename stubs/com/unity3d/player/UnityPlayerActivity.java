// Stand-in for Unity's own player activity, which Unity's engine gives on a phone and no registry serves.
package com.unity3d.player;

import android.app.Activity;

public class UnityPlayerActivity extends Activity
{
}
