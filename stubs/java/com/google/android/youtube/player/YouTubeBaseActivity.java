// Stand-in for the YouTube player library (a host program that is not rebuilt): the activity its player views live in.
package com.google.android.youtube.player;

import android.app.Activity;

public class YouTubeBaseActivity extends Activity {
}
