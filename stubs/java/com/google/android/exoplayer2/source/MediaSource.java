// Stand-in for ExoPlayer 2.10's MediaSource (the 2.10/2.11 API is not served on Maven Central).
package com.google.android.exoplayer2.source;

public interface MediaSource {
    final class MediaPeriodId {
    }
}
