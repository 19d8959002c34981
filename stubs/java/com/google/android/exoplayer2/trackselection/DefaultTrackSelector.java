// Stand-in for ExoPlayer 2.10's DefaultTrackSelector (the 2.10/2.11 API is not served on Maven
// Central): the plain player has one track, so there is nothing to select.
package com.google.android.exoplayer2.trackselection;

public class DefaultTrackSelector {
}
