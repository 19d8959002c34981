/*
 * Keeps single-line text within the view's height by shrinking the text size, and can shorten a
 * book-style title around its last 》. Each text change runs refitText, which steps a measuring
 * paint down from trySize until its ascent-to-descent fits the padded height, then applies that
 * size in pixels. trySize and availableHeight are kept between calls, so a later fit starts from
 * the last size and uses the first positive height. isBookName turns on the title shortening and
 * runs it once. The shortened text goes back through setText, so it is refitted too.
 */
package com.torneno.qxh.view;

import android.content.Context;
import android.graphics.Paint;
import android.text.TextPaint;
import android.util.AttributeSet;
import android.util.TypedValue;
import android.view.Gravity;

import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatTextView;

import com.torneno.qxh.utils.ScreenUtil;

public class FitHeightTextView extends androidx.appcompat.widget.AppCompatTextView {
    public final static String TAG = "FitHeightTextView";

    private Paint mTextPaint;
    private String oldText;
    private float height;
    private float mMaxTextSize; // 最大字体，大字体视图
    private float mMinTextSize = 8;
    private int sizeStep;

    /**
     * 原始大小
     */
    float trySize;

    public FitHeightTextView(Context context) {
        this(context, null);
    }

    public FitHeightTextView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        // Keeps the caller's horizontal gravity while centring vertically; a single line is what
        // the ascent-to-descent fit measures.
        setGravity(getGravity() | Gravity.CENTER_VERTICAL);
        setLines(1);
        initialise();

        // The step the fit loop subtracts from trySize on each pass.
        sizeStep = ScreenUtil.dip2px(context, 1);
    }


    /**
     * 初始化各个画笔问题都是在这
     */
    private void initialise() {
        mTextPaint = new TextPaint();
        mTextPaint.set(getPaint());
        // 设置画笔的时候，保存一份老的字体大小，当字体大小超出缩小范围的时候，拿此原始大小
        mMaxTextSize = getTextSize();
    }

    public void isBookName() {
        isBookName = true;
        calText();
    }

    private boolean isBookName;


    public void setTextHeight(float h) {
        this.setTrySize(h);
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onTextChanged(CharSequence text, int start, int lengthBefore, int lengthAfter) {

        super.onTextChanged(text, start, lengthBefore, lengthAfter);

        // Before layout, getHeight() is 0, so refitText returns without changing the size.
        refitText(getHeight());
    }

    // 按可用高度重新计算字体大小
    private void refitText(int h) {
        if (this.getText().length() <= 0 || getText().equals(oldText)) {
            return;
        }
        // 设置原始大小
        if (trySize == 0) {
            // With no earlier fit and no setTrySize call, the search starts from the size captured
            // at construction.
            trySize = mMaxTextSize;
        }
        if (h > 0) {


            if (availableHeight == 0) {
                // Only the first positive height is used; later resizes keep this value.
                availableHeight = h - this.getPaddingTop() - this.getPaddingBottom();
            }


            float textHeight;

            mTextPaint.setTextSize(trySize);
            while (true) {
                // The height is ascent-to-descent of the measuring paint, which starts at trySize
                // and takes each smaller size the loop sets on it.
                textHeight = mTextPaint.descent() - mTextPaint.ascent();
                if (textHeight > availableHeight) {
                    trySize -= sizeStep;
                    // Stops at mMinTextSize even if the text still does not fit, so the size never
                    // goes below 8 px.
                    if (trySize <= mMinTextSize) {
                        trySize = mMinTextSize;
                        break;
                    }
                    mTextPaint.setTextSize(trySize);
                } else {
                    break;
                }
            }
            // 最终获得到的字体
            this.setTextSize(TypedValue.COMPLEX_UNIT_PX, trySize);
        }
    }

    int availableHeight;

    @Override
    public void setTextSize(float size) {
        super.setTextSize(size);
    }

    /**
     * Converts pixels to sp by scaledDensity, e.g. 42 px at 3.0 gives 14.
     */
    public static float px2sp(Context context, float pxValue) {
        float fontScale = context.getResources().getDisplayMetrics().scaledDensity;
        return pxValue / fontScale;
    }

    /**
     * Sets the start size for the next fit and applies it at once in pixels; setTextHeight goes
     * through here with a height value.
     */
    public void setTrySize(float f) {
        this.trySize = f;
        this.setTextSize(TypedValue.COMPLEX_UNIT_PX, f);
    }

    public float getTrySize() {
        return trySize;
    }

    @Override
    public void setText(CharSequence text, BufferType type) {
        super.setText(text, type);
        // This is remembered so refitText can tell a plain setText call from other text changes.
        // A null text is shown as empty, as in a plain text view.
        oldText = text == null ? "" : text.toString();

    }

    /**
     * 计算文本的逻辑
     */
    private void calText() {
        if (getText().length() == 0 || !isBookName) {
            return;
        }
        String text = getText().toString();

        // 测量文本
        float textLength = getPaint().measureText(text);

        float width = getWidth() - getPaddingLeft() -getPaddingRight();
        // 如果文本比控件还小，直接显示文本即可. Before layout the width is 0, so the text stays whole.
        if (getWidth() == 0 || width >= textLength) {
            setText(text);
        } else {
            // 获取最后一个 “》”的下标
            int endIndex = text.lastIndexOf("》");
            if (endIndex == -1) {
                setText(text);
            } else {


                String startStr = text.substring(0, endIndex);
                // For 《Some Title》 the tail is "...》" and the head is "《Some Title", which loses
                // one character per pass until head plus tail fit.
                String endStr = "..." + text.substring(endIndex);
                // 测量左边或者右边
                float endLength = getPaint().measureText(startStr);
                float endStrLength = getPaint().measureText(endStr);

                if (width <= endStrLength) {
                    // When even the tail alone does not fit, only the tail is shown.
                    setText(endStr);
                } else {
                    while (width - endLength <= endStrLength) {
                        startStr = startStr.substring(0, startStr.length() - 1);
                        endLength = getPaint().measureText(startStr);
                    }
                    setText(startStr + endStr);
                }
            }
        }
    }
}
