// Stand-in for ExoPlayer 2.10's DefaultDataSourceFactory (the 2.10/2.11 API is not served on Maven
// Central): the plain player opens sources itself, so nothing is kept.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public class DefaultDataSourceFactory {

    public DefaultDataSourceFactory(Context context, String userAgent) {
    }
}
