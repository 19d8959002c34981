/*
 * Provides a FrameLayout whose size comes from a Measurement helper. Constructors that receive
 * attributes pass them to Measurement.init. onMeasure asks the helper for a width and height and
 * hands both to FrameLayout as EXACTLY specs, so the frame and its children are laid out in
 * exactly that box.
 */
package com.torneno.qxh.view.ratio;

import android.annotation.TargetApi;
import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class AspectRatioFrameLayout extends FrameLayout {

    private Measurement mMeasurement = new Measurement();

    /**
     * This constructor skips Measurement.init, so no XML attributes reach the helper.
     */
    public AspectRatioFrameLayout(Context context) {
        super(context);
    }

    public AspectRatioFrameLayout(Context context, AttributeSet attrs) {
        super(context, attrs);
        mMeasurement.init(context, attrs);
    }

    @TargetApi(11)
    public AspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        mMeasurement.init(context, attrs);
    }

    @TargetApi(21)
    public AspectRatioFrameLayout(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);
        mMeasurement.init(context, attrs);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int[] measuredDimension = mMeasurement.getMeasuredDimension(widthMeasureSpec, heightMeasureSpec);
        // Forcing EXACTLY specs makes FrameLayout take Measurement's size even when the parent
        // offered something looser.
        super.onMeasure(MeasureSpec.makeMeasureSpec(measuredDimension[0], MeasureSpec.EXACTLY),
                MeasureSpec.makeMeasureSpec(measuredDimension[1], MeasureSpec.EXACTLY));
    }
}
