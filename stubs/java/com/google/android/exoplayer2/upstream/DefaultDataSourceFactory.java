// Stand-in for ExoPlayer 2.10's DefaultDataSourceFactory (the 2.10/2.11 API is not served on Maven
// Central): holds what the plain player needs to open a source, the context and the user agent.
package com.google.android.exoplayer2.upstream;

import android.content.Context;

public class DefaultDataSourceFactory {
    final Context context;
    final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent) {
        this.context = context.getApplicationContext();
        this.userAgent = userAgent;
    }

    public Context getContext() {
        return context;
    }

    public String getUserAgent() {
        return userAgent;
    }
}
