// Stand-in for ExoPlayer 2.10's MediaSourceEventListener (the 2.10/2.11 API is not served on Maven
// Central): the plain player reports no source events.
package com.google.android.exoplayer2.source;

public interface MediaSourceEventListener {
    final class LoadEventInfo {
    }

    final class MediaLoadData {
    }
}
