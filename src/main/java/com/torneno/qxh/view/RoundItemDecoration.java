/*
 * Adds a fixed bottom gap under every RecyclerView item and a right gap beside items at even
 * adapter positions.
 */
package com.torneno.qxh.view;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class RoundItemDecoration extends RecyclerView.ItemDecoration {
    private int spaceItemLeft,spaceItemBottom;

    /**
     * The arguments come bottom first, then the side gap.
     */
    public RoundItemDecoration(int spaceItemBottom,int spaceItemLeft) {
        this.spaceItemBottom = spaceItemBottom;
        this.spaceItemLeft = spaceItemLeft;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.top = 0;
        outRect.bottom = spaceItemBottom;

        // A detached view reports position -1, and -1 % 2 is -1, so it gets no right gap.
        if (parent.getChildAdapterPosition(view) % 2 == 0) {
            outRect.right = spaceItemLeft;
        }
    }
}
