/*
 * Computes a view's measured size from its measure specs and an optional width:height ratio, which
 * init reads from layout attributes. getMeasuredDimension returns {width, height}. Until init
 * finds a positive ratio pair, the spec sizes pass through.
 */
package com.torneno.qxh.view.ratio;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View.MeasureSpec;

/**
 * Size rule of the ratio views: with a ratio (layout attributes ratio_width and ratio_height), one
 * side follows the other, fitted inside the specs; without one, the spec sizes are used as they
 * are.
 */
class Measurement {

    private int mRatioWidth;
    private int mRatioHeight;

    /**
     * Attributes are matched by bare name, whatever their namespace. A missing attribute leaves 0,
     * and 0 turns the ratio off.
     */
    void init(Context context, AttributeSet attrs) {
        if (attrs == null) {
            return;
        }
        for (int i = 0; i < attrs.getAttributeCount(); i++) {
            String name = attrs.getAttributeName(i);
            if ("ratio_width".equals(name)) {
                mRatioWidth = attrs.getAttributeIntValue(i, 0);
            } else if ("ratio_height".equals(name)) {
                mRatioHeight = attrs.getAttributeIntValue(i, 0);
            }
        }
    }

    int[] getMeasuredDimension(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        int height = MeasureSpec.getSize(heightMeasureSpec);
        if (mRatioWidth <= 0 || mRatioHeight <= 0) {
            return new int[]{width, height};
        }
        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        if (widthMode == MeasureSpec.EXACTLY && heightMode == MeasureSpec.EXACTLY) {
            return new int[]{width, height};
        }
        // Width sets the height when width is exact, or when neither side is exact and the height
        // is 0 or the width-led height fits. At 16:9 with 320 and 200: 320*9 = 2880 <= 200*16 =
        // 3200, so width leads.
        boolean widthLeads = widthMode == MeasureSpec.EXACTLY
                || (heightMode != MeasureSpec.EXACTLY && (height == 0 || width * mRatioHeight <= height * mRatioWidth));
        if (widthLeads) {
            int h = width * mRatioHeight / mRatioWidth;
            // Under an AT_MOST height the derived height must fit. With width exactly 320 at 16:9
            // the height would be 180; an at-most bound of 150 instead gives 150*16/9 = 266, so
            // the result is 266x150.
            if (heightMode != MeasureSpec.AT_MOST || h <= height) {
                return new int[]{width, h};
            }
            return new int[]{height * mRatioWidth / mRatioHeight, height};
        }
        int w = height * mRatioWidth / mRatioHeight;
        if (widthMode != MeasureSpec.AT_MOST || w <= width) {
            return new int[]{w, height};
        }
        // Mirrors the width-led case: a derived width too wide for an AT_MOST bound makes width
        // lead, with the height taken from the ratio.
        return new int[]{width, width * mRatioHeight / mRatioWidth};
    }
}
