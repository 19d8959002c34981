/*
 * Gives each RecyclerView item a top gap of space pixels, except the item at adapter position 0,
 * with no other offsets.
 */
package com.torneno.qxh.view;

import android.graphics.Rect;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.recyclerview.widget.RecyclerView;

public class SpaceItemDecoration extends RecyclerView.ItemDecoration {
    private int space;

    public SpaceItemDecoration(int space) {
        this.space = space;
    }

    @Override
    public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
        super.getItemOffsets(outRect, view, parent, state);
        outRect.left = 0;
        outRect.right = 0;
        outRect.bottom = 0;
        // Top space above every item except the first
        if (parent.getChildAdapterPosition(view) == 0) {
            outRect.top = 0;
        }else{
            outRect.top = space;
        }
    }
}
