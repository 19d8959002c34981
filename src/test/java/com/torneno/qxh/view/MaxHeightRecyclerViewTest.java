/*
 * Builds a MaxHeightRecyclerView from an attribute set with maxHeight 240px, fills it with 20 rows
 * of 50px, and measures it under two AT_MOST limits.
 */
package com.torneno.qxh.view;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.view.View.MeasureSpec;
import android.view.ViewGroup;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.torneno.qxh.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The list's height: a long list stops at the configured maximum, or at a lower parent limit. */
@RunWith(RobolectricTestRunner.class)
public class MaxHeightRecyclerViewTest {

    @Test
    public void aLongListKeepsToTheParentLimitBelowTheMaximum() {
        MaxHeightRecyclerView view = new MaxHeightRecyclerView(RuntimeEnvironment.getApplication(),
                Robolectric.buildAttributeSet().addAttribute(R.attr.maxHeight, "240px").build());
        view.setLayoutManager(new LinearLayoutManager(view.getContext()));
        view.setAdapter(new RecyclerView.Adapter<RecyclerView.ViewHolder>() {
            @Override
            public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) {
                View row = new View(parent.getContext());
                row.setLayoutParams(new RecyclerView.LayoutParams(100, 50));
                return new RecyclerView.ViewHolder(row) { };
            }

            @Override
            public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) {
            }

            @Override
            public int getItemCount() {
                // Twenty 50px rows make 1000px of content, more than either limit below.
                return 20;
            }
        });
        // The width is exactly 100, the same as each row's width.
        int width = MeasureSpec.makeMeasureSpec(100, MeasureSpec.EXACTLY);

        view.measure(width, MeasureSpec.makeMeasureSpec(1000, MeasureSpec.AT_MOST));
        // A parent limit of 1000 is above the maximum, so the height stops at 240.
        assertEquals(240, view.getMeasuredHeight());
        view.measure(width, MeasureSpec.makeMeasureSpec(120, MeasureSpec.AT_MOST));
        // A parent limit of 120 is below the maximum, so the height stops at 120.
        assertEquals(120, view.getMeasuredHeight());
    }
}
