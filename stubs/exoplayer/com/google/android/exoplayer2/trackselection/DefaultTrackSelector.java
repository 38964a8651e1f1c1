// Stand-in for ExoPlayer 2.9 written from this app's calls; not the library.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
}
