// Stand-in for ExoPlayer 2.10's PlayerView (the 2.10/2.11 API is not served on Maven Central): a
// plain view that shows nothing of the player.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import com.google.android.exoplayer2.Player;

public class PlayerView extends FrameLayout {
    public PlayerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setPlayer(Player player) {
    }

    public void setUseController(boolean useController) {
    }

    public void hideController() {
    }
}
