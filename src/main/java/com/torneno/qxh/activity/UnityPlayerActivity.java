package com.torneno.qxh.activity;

import android.content.Intent;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * Owns the Unity player of the main screen. UnityFragment shows its view and pauses, resumes and
 * quits it with the page's visibility, so this activity does not.
 */
public abstract class UnityPlayerActivity extends BRBaseActivity {

    protected UnityPlayer mUnityPlayer;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mUnityPlayer = new UnityPlayer(this);
    }

    public UnityPlayer getUnityPlayer() {
        return mUnityPlayer;
    }

    /**
     * Keeps the new intent, so that getIntent() returns it in subclasses (the pay-back result).
     */
    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
    }
}
