/*
 * A RecyclerView whose measured height is capped by the maxHeight layout attribute. The value is
 * read once when the view is built from XML; the one-argument constructor leaves it at 0, which
 * applies no cap. onMeasure rewrites the height spec before RecyclerView measures.
 */
package com.torneno.qxh.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.recyclerview.widget.RecyclerView;

import com.torneno.qxh.R;

public class MaxHeightRecyclerView extends RecyclerView {
    private int maxHeight;

    public MaxHeightRecyclerView(@NonNull Context context) {
        super(context);
    }

    public MaxHeightRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        init(context, attrs);
    }

    public MaxHeightRecyclerView(@NonNull Context context, @Nullable AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        init(context, attrs);
    }

    private void init(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.maxHeightRecyclerView);
        // Values of 0 or below, including the negative layout constants this call can return,
        // leave the height spec unchanged.
        maxHeight = a.getLayoutDimension(R.styleable.maxHeightRecyclerView_maxHeight, maxHeight);
        a.recycle();
    }

    @Override
    protected void onMeasure(int widthSpec, int heightSpec) {
        int newHeightSpec = heightSpec;

        // AT_MOST caps the height but still lets a short list measure smaller than maxHeight. A
        // bounded parent spec that is smaller than maxHeight stays the cap.
        if (maxHeight > 0) {
            // With maxHeight 600: UNSPECIFIED gives AT_MOST 600, EXACTLY 800 gives AT_MOST 600,
            // and AT_MOST 400 gives AT_MOST 400.
            int limit = MeasureSpec.getMode(heightSpec) == MeasureSpec.UNSPECIFIED
                    ? maxHeight : Math.min(maxHeight, MeasureSpec.getSize(heightSpec));
            newHeightSpec = MeasureSpec.makeMeasureSpec(limit, MeasureSpec.AT_MOST);
        }

        super.onMeasure(widthSpec, newHeightSpec);
    }
}
