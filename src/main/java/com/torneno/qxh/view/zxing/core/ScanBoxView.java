package com.torneno.qxh.view.zxing.core;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.TypedValue;
import android.view.View;

/**
 * Overlay of the scanner: a centred square box and a tip text below it.
 */
public class ScanBoxView extends View {

    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Rect mBoxRect = new Rect();
    private String mTipText = "将二维码/条码放入框内，即可自动扫描";
    private boolean mOnlyDecodeScanBoxArea;

    public ScanBoxView(Context context) {
        super(context);
        mPaint.setTextAlign(Paint.Align.CENTER);
        mPaint.setTextSize(TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_SP, 14,
                context.getResources().getDisplayMetrics()));
    }

    /**
     * True: only the part of the frame under the box is decoded; false: the whole frame.
     */
    public void setOnlyDecodeScanBoxArea(boolean onlyDecodeScanBoxArea) {
        mOnlyDecodeScanBoxArea = onlyDecodeScanBoxArea;
    }

    public boolean isOnlyDecodeScanBoxArea() {
        return mOnlyDecodeScanBoxArea;
    }

    public String getTipText() {
        return mTipText;
    }

    public void setTipText(String tipText) {
        mTipText = tipText == null ? "" : tipText;
        postInvalidate();
    }

    /**
     * The box in this view's coordinates: a square of 60% of the shorter side, centred.
     */
    Rect getBoxRect() {
        int side = Math.min(getWidth(), getHeight()) * 3 / 5;
        int left = (getWidth() - side) / 2;
        int top = (getHeight() - side) / 2;
        mBoxRect.set(left, top, left + side, top + side);
        return mBoxRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        Rect box = getBoxRect();
        mPaint.setStyle(Paint.Style.STROKE);
        mPaint.setStrokeWidth(4);
        mPaint.setColor(Color.WHITE);
        canvas.drawRect(box, mPaint);
        mPaint.setStyle(Paint.Style.FILL);
        float lineHeight = mPaint.getTextSize() * 1.4f;
        float y = box.bottom + lineHeight;
        for (String line : mTipText.split("\n")) {
            canvas.drawText(line, box.centerX(), y, mPaint);
            y += lineHeight;
        }
    }
}
