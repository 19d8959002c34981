/*
 * Decodes encoded image frames and draws them onto a SurfaceView sized by Measurement.
 * surfaceCreated and surfaceDestroyed keep mCreatedFlag, and drawFrame does nothing while it is
 * false. onMeasure stores the forced size in width and height. Each drawFrame call decodes into
 * frameBitmap, stretches it over a rectangle of that size, posts it and recycles the bitmap. Both
 * drawing paths synchronize on the SurfaceHolder, so concurrent calls run one at a time.
 */
package com.torneno.qxh.view.ratio;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import com.google.gson.Gson;
import com.dravaren.basesdk.common.DeviceConfig;
import com.dravaren.basesdk.common.utils.BitmapUtils;
import com.dravaren.basesdk.network.entity.DeviceConfigEntity;

/**
 * SurfaceView that decodes each encoded frame, rotates and flips it using the cloud config, and
 * draws it scaled into the view. Every constructor registers the surface callback.
 */
public class AspectRatioFrameView extends SurfaceView implements SurfaceHolder.Callback {

    private static final String TAG = AspectRatioFrameView.class.getSimpleName();

    private boolean mCreatedFlag = false;

    private Measurement mMeasurement = new Measurement();

    /**
     * Holds only the frame being drawn; it is recycled at the end of each drawFrame and must not
     * be used afterwards.
     */
    private Bitmap frameBitmap = null;

    private Rect viewRect = null;

    public AspectRatioFrameView(Context context) {
        super(context);
        getHolder().addCallback(this);
    }

    public AspectRatioFrameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMeasurement.init(context, attrs);
        getHolder().addCallback(this);
    }

    @TargetApi(11)
    public AspectRatioFrameView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMeasurement.init(context, attrs);
        getHolder().addCallback(this);
    }

    @TargetApi(21)
    public AspectRatioFrameView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mMeasurement.init(context, attrs);
        getHolder().addCallback(this);
    }

    /**
     * Measured size in pixels, written by onMeasure; before the first measure both are 0 and the
     * drawing rectangle is empty.
     */
    private int width, height;

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] measuredDimension = mMeasurement.getMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        width = measuredDimension[0];
        height = measuredDimension[1];
        // The same size is passed on as EXACTLY specs, so SurfaceView's own measure keeps
        // Measurement's result.
        super.onMeasure(MeasureSpec.makeMeasureSpec(measuredDimension[0], MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredDimension[1], MeasureSpec.EXACTLY));
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        mCreatedFlag = true;
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        mCreatedFlag = false;
    }

    public void init(int width, int height) {

    }

    /**
     * frame must be non-null, because generateBitmap reads its length.
     */
    public void drawFrame(byte[] frame) {
        if (!mCreatedFlag) {
            return;
        }

        synchronized (getHolder()) {
            generateBitmap(frame);

            // The rectangle is built from the measured size and rebuilt when the view is measured
            // to another size.
            if (viewRect == null || viewRect.right != width || viewRect.bottom != height) {
                viewRect = new Rect(0, 0, width, height);
            }

            // lockCanvas gives null once the surface is gone, e.g. destroyed after the flag check.
            Canvas canvas = getHolder().lockCanvas();
            if (canvas != null) {
                // A null source rectangle draws the whole bitmap scaled into viewRect, so a frame
                // whose ratio differs from the view's is stretched.
                canvas.drawBitmap(frameBitmap, null, viewRect, null);
                getHolder().unlockCanvasAndPost(canvas);
            }
            // The bitmap is recycled even when no canvas was obtained, so each frame is freed once
            // whether or not it was shown.
            frameBitmap.recycle();
        }
    }

    /**
     * The point is drawn on the bitmap after rotation and flip, so circleX and circleY are in that
     * bitmap's pixels; they are scaled to the view only with the rest of the frame.
     */
    public void drawFrame(byte[] frame, float circleX, float circleY) {
        if (!mCreatedFlag) {
            return;
        }

        synchronized (getHolder()) {
            generateBitmap(frame);

            BitmapUtils.drawPoint(frameBitmap, circleX, circleY, 5);

            if (viewRect == null || viewRect.right != width || viewRect.bottom != height) {
                viewRect = new Rect(0, 0, width, height);
            }

            // lockCanvas gives null once the surface is gone, e.g. destroyed after the flag check.
            Canvas canvas = getHolder().lockCanvas();
            if (canvas != null) {
                canvas.drawBitmap(frameBitmap, null, viewRect, null);
                getHolder().unlockCanvasAndPost(canvas);
            }
            frameBitmap.recycle();
        }
    }

    /**
     * The cloud parameters are parsed again for every frame, so a changed config takes effect on
     * the next frame; without parameters the frame is neither rotated nor flipped.
     */
    private void generateBitmap(byte[] frame) {
        String cloudParams = DeviceConfig.getCloudParams();
        int rotate = 0;
        int fliptype = 0;

        if (cloudParams != null) {
            DeviceConfigEntity.CloudParam params = new Gson().fromJson(cloudParams, DeviceConfigEntity.CloudParam.class);
            // The configured angle is inverted, e.g. a configured 90 gives a rotation of 360 - 90
            // = 270 and a configured 0 gives 360.
            rotate = 360 - params.getRotate();
            fliptype = params.getFlip_type();
        }

        // Decoded mutable, so a point can be marked on a frame that is neither rotated nor flipped.
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inMutable = true;
        frameBitmap = BitmapUtils.rotateAndFlipBitmap(BitmapFactory.decodeByteArray(frame, 0, frame.length, options), rotate, fliptype);
    }
}
