/*
 * Stand-in for the Unity engine's com.unity3d.player.UnityPlayer, which needs the native Unity
 * libraries and assets/bin/Data. It is a plain view that shows, as text, the last message sent
 * to it with UnitySendMessage, so a screen dump shows the face the app asked for.
 */
package com.unity3d.player;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.lang.ref.WeakReference;

public class UnityPlayer extends FrameLayout {

    private static final Handler sMainHandler = new Handler(Looper.getMainLooper());
    private static volatile String sLastMessage = "";
    private static WeakReference<UnityPlayer> sCurrent = new WeakReference<>(null);

    private final TextView mMessageView;

    public UnityPlayer(Context context) {
        super(context);
        mMessageView = new TextView(context);
        mMessageView.setGravity(Gravity.CENTER);
        mMessageView.setText(sLastMessage);
        addView(mMessageView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        sCurrent = new WeakReference<>(this);
    }

    /**
     * Sends a message to a method of a Unity game object; here the player shows it as
     * "object.method message". May be called from any thread.
     */
    public static void UnitySendMessage(String gameObject, String methodName, String message) {
        sLastMessage = gameObject + "." + methodName + " " + message;
        sMainHandler.post(() -> {
            UnityPlayer player = sCurrent.get();
            if (player != null) {
                player.mMessageView.setText(sLastMessage);
            }
        });
    }

    public View getView() {
        return this;
    }

    /** The stand-in has no engine to pause, resume or stop. */
    public void pause() {
    }

    public void resume() {
    }

    public void quit() {
    }

    public void lowMemory() {
    }
}
