/*
 * Builds its single full-size SurfaceView in code, so the same view works from XML, through the
 * two-argument constructor, or from code. It registers itself as the surface's callback and
 * forwards the three surface events to one SurfaceStateCallback. Only surfaceCreated passes the
 * holder on. The change and destroy events drop the holder, format and size.
 */
package com.torneno.qxh.preview;

import android.content.Context;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.widget.FrameLayout;

/**
 * Camera preview area: a FrameLayout holding the SurfaceView the camera draws on. The surface's
 * life is reported through SurfaceStateCallback, whose owner opens and closes the camera.
 */
public class VTCameraPreview extends FrameLayout implements SurfaceHolder.Callback {

    /**
     * Null until set. Events that arrive while it is null are lost and are not replayed to a
     * callback set later.
     */
    private SurfaceStateCallback mSurfaceStateCallback;

    public VTCameraPreview(Context context) {
        this(context, null);
    }

    public VTCameraPreview(Context context, AttributeSet attrs) {
        super(context, attrs);
        SurfaceView surfaceView = new SurfaceView(context);
        surfaceView.getHolder().addCallback(this);
        addView(surfaceView, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setSurfaceStateCallback(SurfaceStateCallback callback) {
        mSurfaceStateCallback = callback;
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        if (mSurfaceStateCallback != null) {
            mSurfaceStateCallback.onSurfaceCreated(holder);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // The new format and size are not passed on, so the owner learns only that a change
        // happened.
        if (mSurfaceStateCallback != null) {
            mSurfaceStateCallback.onSurfaceChanged();
        }
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        if (mSurfaceStateCallback != null) {
            mSurfaceStateCallback.onSurfaceDestroyed();
        }
    }

    public interface SurfaceStateCallback {
        void onSurfaceCreated(SurfaceHolder holder);

        void onSurfaceChanged();

        void onSurfaceDestroyed();
    }
}
