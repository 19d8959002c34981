/*
 * Callback that receives an item's position and its RecyclerView ViewHolder.
 */
package com.torneno.qxh.listener;

import androidx.recyclerview.widget.RecyclerView;

public interface IClickItemListener {
    void onItem(int position, RecyclerView.ViewHolder viewHolder);
}
