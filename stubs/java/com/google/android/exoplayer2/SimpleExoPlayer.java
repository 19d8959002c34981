// Stand-in for ExoPlayer 2.10's SimpleExoPlayer (the 2.10/2.11 API is not served on Maven
// Central). A plain player: it opens the source (asset, file, or URL by HTTP GET), fails with an
// ExoPlaybackException when it cannot, else goes READY and, once the source's duration has played,
// ENDED, all reported on the main looper. The duration of an MP3 comes from its first frame
// header (size * 8 / bitrate); any other source lasts a short default. No sound is made.
package com.google.android.exoplayer2;

import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.google.android.exoplayer2.source.LoopingMediaSource;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Plays no sound, unlike the library's SimpleExoPlayer, which decodes and renders the media:
 * prepare only reads the whole source to time it, and a timer then moves READY to ENDED. Load
 * results and the end are posted to the main looper, where the library uses the looper of the
 * thread that built the player.
 */
public class SimpleExoPlayer implements Player {
    private static final long TIME_UNSET = Long.MIN_VALUE + 1;
    private static final long DEFAULT_DURATION_MS = 500;
    private static final int HEADER_BYTES = 64 * 1024;
    private static final int[] MPEG1_L3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] MPEG2_L3_KBPS = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    private final Context context;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final CopyOnWriteArrayList<Player.EventListener> listeners = new CopyOnWriteArrayList<>();
    private final Runnable endRunnable = this::onEnded;
    private boolean playWhenReady;
    private int playbackState = STATE_IDLE;
    private long durationMs = TIME_UNSET;
    private long positionMs;
    private long playingSinceMs;
    /**
     * Bumped by prepare, stop and release, so results of an earlier source are dropped.
     */
    private int generation;

    SimpleExoPlayer(Context context) {
        this.context = context.getApplicationContext();
    }

    public void addListener(Player.EventListener listener) {
        listeners.add(listener);
    }

    public void setPlayWhenReady(boolean playWhenReady) {
        if (this.playWhenReady == playWhenReady) {
            return;
        }
        if (playbackState == STATE_READY) {
            if (playWhenReady) {
                this.playWhenReady = true;
                scheduleEnd();
            } else {
                positionMs += SystemClock.uptimeMillis() - playingSinceMs;
                handler.removeCallbacks(endRunnable);
            }
        }
        this.playWhenReady = playWhenReady;
        notifyStateChanged();
    }

    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    public int getPlaybackState() {
        return playbackState;
    }

    public long getDuration() {
        return durationMs;
    }

    public void prepare(MediaSource mediaSource) {
        int gen = ++generation;
        handler.removeCallbacks(endRunnable);
        durationMs = TIME_UNSET;
        positionMs = 0;
        int loops = 1;
        MediaSource source = mediaSource;
        if (source instanceof LoopingMediaSource) {
            loops = ((LoopingMediaSource) source).getLoopCount();
            source = ((LoopingMediaSource) source).getChildSource();
        }
        // Any other source, such as a LoopingMediaSource inside a LoopingMediaSource, fails here
        // with ClassCastException, where the library plays any MediaSource.
        ProgressiveMediaSource progressive = (ProgressiveMediaSource) source;
        Uri uri = progressive.getUri();
        int loopCount = loops;
        setState(STATE_BUFFERING);
        if (uri != null && ("http".equals(uri.getScheme()) || "https".equals(uri.getScheme()))) {
            new Thread(() -> resolve(gen, uri, loopCount)).start();
        } else {
            resolve(gen, uri, loopCount);
        }
    }

    public void seekTo(long position) {
        // A seek while IDLE or BUFFERING is dropped here, where the library accepts a seek in any
        // state.
        if (playbackState != STATE_READY && playbackState != STATE_ENDED) {
            return;
        }
        handler.removeCallbacks(endRunnable);
        positionMs = position;
        setState(STATE_READY);
        if (playWhenReady) {
            scheduleEnd();
        }
    }

    public void stop(boolean reset) {
        generation++;
        handler.removeCallbacks(endRunnable);
        positionMs = 0;
        if (reset) {
            durationMs = TIME_UNSET;
        }
        setState(STATE_IDLE);
    }

    public void release() {
        stop(true);
        listeners.clear();
    }

    private void resolve(int gen, Uri uri, int loops) {
        try {
            // The duration here covers every loop (a 2000 ms file looped 3 times reports 6000),
            // where the library's getDuration gives the current window, that is one loop.
            long duration = durationOf(uri) * loops;
            handler.post(() -> {
                if (gen == generation) {
                    durationMs = duration;
                    setState(STATE_READY);
                    if (playWhenReady) {
                        scheduleEnd();
                    }
                }
            });
        } catch (IOException e) {
            handler.post(() -> {
                if (gen == generation) {
                    setState(STATE_IDLE);
                    ExoPlaybackException error = ExoPlaybackException.createForSource(e);
                    for (Player.EventListener listener : listeners) {
                        listener.onPlayerError(error);
                    }
                }
            });
        }
    }

    private void scheduleEnd() {
        playingSinceMs = SystemClock.uptimeMillis();
        handler.postDelayed(endRunnable, Math.max(0, durationMs - positionMs));
    }

    private void onEnded() {
        positionMs = durationMs;
        setState(STATE_ENDED);
    }

    private void setState(int state) {
        if (playbackState != state) {
            playbackState = state;
            notifyStateChanged();
        }
    }

    private void notifyStateChanged() {
        for (Player.EventListener listener : listeners) {
            listener.onPlayerStateChanged(playWhenReady, playbackState);
        }
    }

    private long durationOf(Uri uri) throws IOException {
        if (uri == null) {
            throw new IOException("no source");
        }
        InputStream in;
        HttpURLConnection connection = null;
        String path = uri.getPath();
        if ("file".equals(uri.getScheme()) && path != null && path.startsWith("/android_asset/")) {
            in = context.getAssets().open(path.substring("/android_asset/".length()));
        } else if ("file".equals(uri.getScheme()) || uri.getScheme() == null) {
            in = new FileInputStream(new File(path));
        } else {
            connection = (HttpURLConnection) new URL(uri.toString()).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                connection.disconnect();
                throw new IOException("HTTP " + connection.getResponseCode() + " for " + uri);
            }
            in = connection.getInputStream();
        }
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        long size = 0;
        byte[] buffer = new byte[8192];
        try {
            int n;
            while ((n = in.read(buffer)) != -1) {
                if (size < HEADER_BYTES) {
                    head.write(buffer, 0, n);
                }
                size += n;
            }
        } finally {
            in.close();
            if (connection != null) {
                connection.disconnect();
            }
        }
        long mp3Ms = mp3DurationMs(head.toByteArray(), size);
        return mp3Ms > 0 ? mp3Ms : DEFAULT_DURATION_MS;
    }

    /**
     * Duration of a constant-bitrate MP3 from its first Layer III frame header, or -1.
     */
    private static long mp3DurationMs(byte[] data, long size) {
        int offset = 0;
        if (data.length >= 10 && data[0] == 'I' && data[1] == 'D' && data[2] == '3') {
            offset = 10 + ((data[6] & 0x7f) << 21 | (data[7] & 0x7f) << 14 | (data[8] & 0x7f) << 7 | (data[9] & 0x7f));
        }
        for (int i = offset; i + 2 < data.length; i++) {
            if ((data[i] & 0xff) != 0xff || (data[i + 1] & 0xe0) != 0xe0) {
                continue;
            }
            int version = (data[i + 1] >> 3) & 3;
            int layer = (data[i + 1] >> 1) & 3;
            int bitrateIndex = (data[i + 2] >> 4) & 0xf;
            if (version == 1 || layer != 1 || bitrateIndex == 0 || bitrateIndex == 15) {
                continue;
            }
            int kbps = version == 3 ? MPEG1_L3_KBPS[bitrateIndex] : MPEG2_L3_KBPS[bitrateIndex];
            return (size - i) * 8 / kbps;
        }
        return -1;
    }
}
