/*
 * Provides an ImageView sized by Measurement that shows a base bitmap and can mark a point on a
 * copy of it. setBitmap stores and shows the base bitmap. drawPoint clamps the point, copies the
 * base into a new mutable ARGB_8888 bitmap, draws a radius-7 point on the copy and shows the copy.
 * The base bitmap stays unmarked, so each call shows only the latest point.
 */
package com.torneno.qxh.view.ratio;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Paint;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatImageView;

import com.dravaren.basesdk.common.utils.BitmapUtils;

public class FingerDebugImageView extends AppCompatImageView {

    private static final String TAG = FingerDebugImageView.class.getSimpleName();
    private Measurement mMeasurement = new Measurement();

    /**
     * Upper limits for the x and y coordinates accepted by drawPoint.
     */
    private static final int MAX_WIDTH = 1219;
    private static final int MAX_HEIGHT = 653;

    public FingerDebugImageView(Context context) {
        super(context);
    }

    public FingerDebugImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMeasurement.init(context, attrs);
    }

    @TargetApi(11)
    public FingerDebugImageView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMeasurement.init(context, attrs);
    }


    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        int[] measuredDimension = mMeasurement.getMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        setMeasuredDimension(measuredDimension[0], measuredDimension[1]);
    }

    private Bitmap gBitmap;
    private Paint mPaint;

    public void setBitmap(Bitmap bitmap) {
        gBitmap = bitmap;
        setImageBitmap(gBitmap);
    }

    /**
     * Coordinates are clamped first, e.g. x -5 becomes 1, x 1500 becomes 1219, and y 0 becomes 1;
     * without a base bitmap the method then returns without drawing.
     */
    public void drawPoint(float circleX, float circleY) {

        if (circleX <= 0) {
            circleX = 1;
        } else if (circleX > MAX_WIDTH) {
            circleX = MAX_WIDTH;
        }

        if (circleY <= 0) {
            circleY = 1;
        } else if (circleY > MAX_HEIGHT) {
            circleY = MAX_HEIGHT;
        }

        if (gBitmap == null) return;
        // Each call allocates a fresh mutable copy, which leaves the stored base bitmap unmarked
        // for the next point.
        Bitmap bitmap = gBitmap.copy(Bitmap.Config.ARGB_8888, true);
        BitmapUtils.drawPoint(bitmap, circleX, circleY, 7);
        setImageBitmap(bitmap);
    }
}
